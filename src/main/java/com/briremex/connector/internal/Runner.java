/*
 * Drives one connector run over a CrawlerConnection. The constructor wires an input worker, an
 * output worker and a heartbeat thread around the input and output queues, and installs a
 * process-wide uncaught-exception handler that later supplies the exit code. retrieveOptions reads
 * the options node from the connection and must be called before runThreads, because the life
 * cycle dispatcher is only assigned there. runThreads starts output, fires the before-crawl event,
 * then starts input and heartbeat. It then shuts down in order: input finishes, node workers stop,
 * the crawl-stopped event fires, a stop element is queued behind all pending output, and output
 * and heartbeat are joined.
 */
package com.briremex.connector.internal;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.ConnectorException;
import com.briremex.connector.FatalConnectorException;
import com.briremex.connector.internal.event.JPFLifeCycleEventDispatcherFactory;
import com.briremex.connector.internal.event.LifeCycleEventDispatcher;
import com.briremex.connector.internal.event.LifeCycleEventDispatcherFactory;

import java.io.IOException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Runner {

  private static Logger LOGGER = Logger.getLogger(Runner.class);

  private final BlockingDeque<Element> outputQueue;
  private final ConnectorUncaughtExceptionHandler uncaughtExceptionHandler;
  private final InputWorker inputWorker;
  private final OutputWorker outputWorker;
  private final HeartbeatThread heartbeatThread;
  private final Document document;
  private final NodeWorkerFactory workerFactory;
  private final LifeCycleEventDispatcherFactory dispatcherFactory;
  private final NodeWorkerManager nodeWorkerManager;
  private final CrawlerConnection connection;
  private LifeCycleEventDispatcher dispatcher;
  
  /**
   * Takes its queues from QueueHolder rather than creating them.
   */
  public Runner(final String protocol, final CrawlerConnection connection) {
  this(protocol, connection, QueueHolder.getInputQueue(), QueueHolder.getOutputDeque());
  }
  
  private Runner(final String protocol, final CrawlerConnection connection,
          final BlockingQueue<Element> inputQueue,
          final BlockingDeque<Element> outputQueue) {
      this(protocol, connection, inputQueue, outputQueue, new JPFWorkerFactory(inputQueue,outputQueue),
              new JPFLifeCycleEventDispatcherFactory(outputQueue));
  }

  /**
   * Package-visible so the worker and dispatcher factories can be supplied directly; the other
   * constructors fill them with the JPF implementations built on the same queues.
   */
  Runner(final String protocol, final CrawlerConnection connection,
          final BlockingQueue<Element> inputQueue,
          final BlockingDeque<Element> outputQueue,
          final NodeWorkerFactory workerFactory,
          final LifeCycleEventDispatcherFactory dispatcherFactory) {
    this.document = XmlUtils.newDocument();
    this.connection = connection;
    this.outputQueue = outputQueue;
    this.uncaughtExceptionHandler = new ConnectorUncaughtExceptionHandler(this, protocol);
    // This sets the JVM-wide default handler, so an uncaught exception in any thread without its
    // own handler reaches this runner's handler, not only in the threads created here.
    Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    this.workerFactory = workerFactory;
    this.nodeWorkerManager = new NodeWorkerManager(inputQueue, workerFactory);
    this.dispatcherFactory = dispatcherFactory;
    this.heartbeatThread = new HeartbeatThread();
    // Input and output workers share nodeWorkerManager, the same manager whose node workers
    // runThreads stops once input has ended.
    this.inputWorker = new InputWorker(connection, inputQueue, QueueHolder.getImportantMessagesQueue(), nodeWorkerManager);
    inputWorker.setPriority(Thread.MAX_PRIORITY);
    this.outputWorker = new OutputWorker(this, connection, outputQueue, nodeWorkerManager);
    outputWorker.setPriority(Thread.MAX_PRIORITY);
  }

  public void runThreads() {

    // Output starts before the before-crawl event, so the output deque handed to the dispatcher
    // factory is already being drained while listeners react.
    outputWorker.start();
    LOGGER.debug("Started output");

    try {
    dispatcher.fireBeforeCrawlStartedEvent();
    } catch (FatalConnectorException fex) {
	// On a fatal error the stopped event still fires, so listeners see the crawl end; input and
	// heartbeat are never started and the exception propagates to the caller.
	dispatcher.fireCrawlStoppedEvent();
        throw fex;
    }

    inputWorker.start();
    LOGGER.debug("Started input");
    
    heartbeatThread.start();
    LOGGER.debug("Started heartbeat thread");

    try {
      // wait for the inputWorker to be done
      inputWorker.join();
      // Node workers are stopped only after input has finished supplying them, and before the
      // stopped event announces the end.
      nodeWorkerManager.stopNodeWorkers();

      // announce that no more nodes will be supplied
      dispatcher.fireCrawlStoppedEvent();
      
      // a node that tells output to stop processing
      LOGGER.debug("Injecting a STOP node in the output queue.");
      // The stop node goes behind what the workers and listeners put, so all of it is sent first.
      outputQueue.put(createStopNode());
     
      // wait for the outputWorker to be done
      LOGGER.debug("Joining to output");
      outputWorker.join();
      
      LOGGER.debug("Stopping heartbeat thread");
      heartbeatThread.stopRunning();
      
      LOGGER.debug("Joining heartbeat thread");
      heartbeatThread.join();

    } catch (final InterruptedException ie) {
      // ignored during shutdown; only logged for debugging
      if (LOGGER.isDebugEnabled()) {
        // An interruption or ConnectorException anywhere in the sequence skips the remaining
        // steps, so later joins, the stop element or the heartbeat stop may not happen.
        LOGGER.debug(ie);
      }
    } catch (final ConnectorException ce) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(ce);
          }
    }
    LOGGER.debug("Threads finished");
  }

  private Element createStopNode() {
    // A new element is made on each call from the runner's own document and is never appended to
    // it.
    return document.createElement("stop-working");
  }

  public void disconnect() {
    try {
    	// A failed close is logged and swallowed, so disconnect never passes the IOException to
    	// its caller.
    	connection.close();
    } catch (final IOException ioe) {
      LOGGER.error("Problem in disconnect", ioe);
    }
  }

  /**
   * Reads the crawler options from the connection and sets up the worker
   * factory and the life cycle event dispatcher with them.
   */
  public void retrieveOptions() throws IOException, ClassNotFoundException {

    // The next node read from the connection must carry the crawler options; it is read here,
    // before any worker runs.
    final Element crawlExtenderNode = connection.readNode();
    final Options options = new Options(crawlExtenderNode);
    workerFactory.setOptions(options);
    dispatcher = dispatcherFactory.createDispatcherFor(options);
    
  }
  
  /**
   * Returns whatever the handler has recorded, so it reflects failures only after runThreads has
   * returned.
   */
  public int getExitCode() {
      return uncaughtExceptionHandler.getExitCode();
  }
}
