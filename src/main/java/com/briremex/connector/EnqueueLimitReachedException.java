package com.briremex.connector;

/**
 * EnqueueLimitReachedException - this exception is thrown in any enqueue call
 * if the Connector test infrastructure has no further data to receive. This
 * indicates to the connector that it should gracefully shutdown.
 */
public class EnqueueLimitReachedException extends ProcessNodeException {

  /**
   * Because this extends ProcessNodeException, ConnectorWorker.run must catch it first so that it
   * is only logged and the node is not marked failed.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   */
  public EnqueueLimitReachedException() {
    super();
  }

  /**
   * Constructor
   */
  public EnqueueLimitReachedException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor
   */
  public EnqueueLimitReachedException(String message) {
    super(message);
  }

  /**
   * Constructor
   */
  public EnqueueLimitReachedException(Throwable cause) {
    super(cause);
  }
}
