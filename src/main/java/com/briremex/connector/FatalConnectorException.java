package com.briremex.connector;

/**
 * FatalConnectorException - This type of exception is logged and rethrown by
 * the connector worker instead of being recorded on the node.
 */
public class FatalConnectorException extends RuntimeException {

  /**
   * Unchecked, so a connector can raise it from any method. run() logs it and rethrows it, which
   * ends the worker thread.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   */
  public FatalConnectorException() {
    super();
  }

  /**
   * Constructor
   */
  public FatalConnectorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor
   */
  public FatalConnectorException(String message) {
    super(message);
  }

  /**
   * Constructor
   */
  public FatalConnectorException(Throwable cause) {
    super(cause);
  }
}
