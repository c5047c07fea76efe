package com.briremex.connector;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.internal.crawler.LifeCycleEventCrawler;
import com.briremex.libmisc.LoggingUtils;
import com.briremex.libmisc.TimedSet;
import com.briremex.libmisc.TimedSetListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Worker thread that takes crawl nodes from an input queue one at a time, hands each to
 * processNode, and reports the outcome through the crawler. Per-node state (node, oldNode,
 * isInterrupted, testItMode) holds only for one pass of the run loop and is cleared after each
 * node.
 */
public abstract class ConnectorWorker extends Thread implements NodeWorker {
  /**
   * The instance variable <CODE>LOG4J_CONFIG</CODE> is the name of the option
   * to configure logging.
   */
  private static final String LOG4J_CONFIG = "log4j-config";

  /**
   * The instance variable <CODE>LOGGING_DIR</CODE> is the name of the option
   * to define the directory for the logs.
   */
  private static final String LOGGING_DIR = "logging-dir";

  /**
   * The instance variable <CODE>LOGGER</CODE> is a pointer to a log4j logging
   * object.
   */
  private static Logger LOGGER = Logger.getLogger(ConnectorWorker.class);

  /**
   * The Connector Worker number.
   */
  private static int connectorNum = 0;

  /**
   * Synchronized so that workers built at the same time never get the same id. Ids start at 0 and
   * rise by one per worker.
   */
  private static synchronized int getConnectorNumber() {
    int number = connectorNum;
    connectorNum++;
    return number;
  }

  /**
   * Shared by every worker. A worker is added only while it processes a node with a positive
   * maximum running time. When that time expires, the listener below interrupts it.
   */
  private static TimedSet<ConnectorWorker> runningThreads;

  static {
    class ConnectorWorkerKiller implements TimedSetListener<ConnectorWorker> {
      public void objectExpired(ConnectorWorker thread) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Interrupting " + thread);
        }
        // This goes through the overridden interrupt, so isInterrupted is set as well and run
        // reports the time limit on the node.
        thread.interrupt();
      }
    }

    runningThreads = new TimedSet<ConnectorWorker>(new ConnectorWorkerKiller());
  }

  /**
   * The isInterrupted Flag is set to <CODE>true</CODE> if the Thread is
   * interrupted.
   */
  private volatile boolean isInterrupted = false;

  /**
   * The Unique ConnectorWorker Id
   */
  private int connectorId;

  /**
   * The queue to get new nodes to process
   */
  private BlockingQueue<Element> inputQueue;

  /**
   * The current node.
   */
  private ConnectorNode node;

  /**
   * The old node, might be null if not exists.
   */
  private ConnectorNode oldNode;

  /**
   * The interface to crawler functions: enqueue, logging, etc.
   */
  private Crawler crawler;

  /**
   * The protocol this worker is crawling.
   */
  private String protocol;

  /**
   * The collection this worker is crawling.
   */
  private String collection;

  /**
   * The testItMode Flag is set to <CODE>true</CODE> if the Crawl is a test
   * crawl.
   */
  private boolean testItMode;

  /**
   * Test crawls cap enqueues at 25. A value of -1 means no cap.
   */
  public int getEnqueueLimit() {
    if (testItMode) {
      return ConnectorConstants.CONNECTOR_ENQUEUE_LIMIT;
    }
    return ConnectorConstants.NO_ENQUEUE_LIMIT;
  }

  /**
   * Constructor
   */
  public ConnectorWorker() {
    // Ids come from a counter shared by the whole process, so each worker instance has a distinct
    // id.
    this.connectorId = getConnectorNumber();
    // Until setCrawler is called, the worker talks to a LifeCycleEventCrawler over its own private
    // queue.
    this.crawler = new LifeCycleEventCrawler(
        new LinkedBlockingQueue<Element>(), "");
    reset();
  }

  private void setup() {
    // Read again for each node, because each node carries its own options. It runs after the node
    // is loaded and before processNode.
    testItMode = node.getOptionBoolean("test-it-mode", false);
  }

  /**
   * Clears all per-node state, including the interrupt flag, so nothing from one node carries into
   * the next.
   */
  private void reset() {
    this.node = null;
    this.oldNode = null;
    this.isInterrupted = false;
    this.testItMode = false;
  }

  public final void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public final void setCollection(String collection) {
    this.collection = collection;
  }

  public final void setInputQueue(BlockingQueue<Element> input_queue) {
    this.inputQueue = input_queue;
  }

  /**
   * @deprecated
   * 
   * Output is now sent through the crawler. There is no need to enqueue nodes
   * onto the output queue.
   */
  @Deprecated
  public final void setOutputQueue(BlockingQueue<Element> output_queue) {
  }

  /**
   * @deprecated
   * 
   * All options are now sent through the crawler, not the connector directly.
   */
  @Deprecated
  public final void setConnectorOptions(Element options) {
  }

  /**
   * @deprecated
   * 
   * All options are now sent through the crawler, not the connector directly.
   */
  @Deprecated
  public final void setGlobalOptions(Element options) {
  }

  /**
   * Rejects an adaptor that wraps this same worker. The adaptor forwards each Crawler call to this
   * worker, which would forward it back to the adaptor without end.
   */
  public final void setCrawler(Crawler crawler) {
    if (thisWorkerWrappedBy(crawler)) {
      throw new IllegalArgumentException("Feedback loop detected: "
          + "this connector worker is wrapped in a "
          + "ConnectorWorkerCrawlerAdaptor, which was passed "
          + "as the crawler to the same ConnectorWorker.");
    }
    this.crawler = crawler;
  }

  private boolean thisWorkerWrappedBy(Crawler crawler) {
    return crawler instanceof ConnectorWorkerCrawlerAdaptor &&
        ((ConnectorWorkerCrawlerAdaptor) crawler).getConnectorWorker() == this;
  }

  /**
   * This method overrides the java.lang.Thread.interrupt() method.
   */
  public final void interrupt() {
    // The flag is set before the thread is interrupted, so code woken by the interrupt already
    // sees it. The flag also survives when a blocking call consumes the thread's interrupt status.
    isInterrupted = true;
    super.interrupt();
  }

  public final boolean workerInterrupted() {
    return isInterrupted;
  }

  /**
   * Meant for processNode code to poll in long loops. It reads the flag set by interrupt, not the
   * thread's interrupt status.
   */
  protected final void checkForInterrupt() throws InterruptedException {
    if (workerInterrupted()) {
      throw new InterruptedException();
    }
  }

  /**
   * Blocks until an element arrives. Returns false for a "stop-working" element, which ends the
   * run loop; any other element becomes the current node.
   */
  private boolean getNextNode() throws InterruptedException {
    Element new_node = inputQueue.take();
    if (new_node.getNodeName().compareTo("stop-working") == 0) {
      return false;
    }

    node = new ConnectorNode(crawler, new_node);
    // A previous version of the node arrives as old-crawl/crawl-url inside the new element.
    // Without an old-crawl child, oldNode keeps the null that reset left.
    Element container = XmlUtils.getFirstChildByName(new_node, "old-crawl");
    if (container != null) {
      Element old_node = XmlUtils.getFirstChildByName(container, "crawl-url");
      if (old_node != null) {
        oldNode = new ConnectorNode(crawler, old_node);
      } else {
        oldNode = null;
      }
    }
    return true;
  }

  /**
   * Get the current node being processed.
   * 
   * @return The current node being processed.
   */
  protected final ConnectorNode getNode() {
    return node;
  }

  /**
   * Get the old node, might be null, if it doesn't exist. The old node is the
   * version of this node in the current crawl.
   * 
   * @return The old node, might be null if it doesn't exist.
   */
  protected final ConnectorNode getOldNode() {
    return oldNode;
  }

  /**
   * Given a "name-value-pair" parent node with child tags of the form
   * 
   * <CODE> <child-tag name="param-name" value="param-value"/> ... </CODE> or<BR>
   * <CODE> <child-tag name="param-name">param-value</child-tag> ... </CODE>
   * <BR>
   * 
   * This method will return key/value pairs in the table using the "name" and
   * "value" or body of the <CODE>child-tag</CODE> as key.
   * <P>
   * The instance variable <CODE>use</CODE> is an array of tag names to look
   * for and to include in the table. If this parameter is <CODE>null</CODE>,
   * all options are added to the table.
   * 
   * @param options The XML node with the parameters.
   * @param use An array of tag names for parameters which should be put in the
   *          table.
   * @deprecated
   * 
   * New connectors now receive options through the crawler, not from an option
   * element.
   */
  @Deprecated
  public final Hashtable<String, String> parseNVPOptions(
      Element options,
      String[] use) {
    // All options go into one table, so a later option with the same name overwrites an earlier
    // one.
    Node node = null;
    Hashtable<String, String> result = new Hashtable<String, String>();
    for (node = options.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element option = (Element) node;

        // The filter matches tag names, not the name attribute.
        if (use != null) {
          // include only if in the use list
          String name = option.getTagName();
          boolean matched = false;
          // The assignment inside the condition stops the scan at the first match. With an empty
          // use array, matched stays false and every option is skipped.
          for (int i = 0; i < use.length && !(matched = name.compareTo(use[i]) == 0); i++) {
          }
          if (!matched) {
            continue;
          }
        }

        // Elements without a name attribute are skipped without notice.
        if (option.hasAttribute("name")) {
          String name = option.getAttribute("name");
          String value;
          // A value attribute takes precedence over the body text, even when the attribute is
          // empty.
          if (option.hasAttribute("value")) {
            value = option.getAttribute("value");
          } else {
            value = option.getTextContent();
          }
          result.put(name, value);
        }
      }
    }
    return result;
  }

  /**
   * Get a connector option from the crawl record. Retrieves a specific element
   * from the connector information stored in global options of the crawl.
   * 
   * @deprecated
   * 
   * This method is part of the old interface to the crawler, and has been
   * replaced
   * 
   * @see getConnectorOption(String name)
   * 
   * @return <CODE>String</CODE> with the value of the specified connector
   *         option.
   * @param name The name of the connector option to return.
   */
  @Deprecated
  protected final String getGlobalConnectorOption(String name) {
    return crawler.getConnectorOption(name);
  }

  /**
   * @return Set of option names
   * 
   * @deprecated
   * 
   * This method is part of the old interface to the crawler, and has been
   * replaced
   * 
   * @see getConnectorOptionNames()
   */
  @Deprecated
  public Set<String> getGlobalConnectorOptionNames() {
    return crawler.getConnectorOptionNames();
  }

  /**
   * Get a global option from the crawl record. Retrieves a specific element
   * from global options of the crawl.
   * 
   * @deprecated
   * 
   * This method is part of the old interface to the crawler, and has been
   * replaced
   * 
   * @see getCrawlOption(String name)
   * 
   * @return <CODE>String</CODE> with the value of the specified global option.
   * @param name The name of the global option to return.
   */
  @Deprecated
  public String getGlobalOption(String name) {
    return crawler.getCrawlOption(name);
  }

  /**
   * Get all global options from the crawl record.
   * 
   * @deprecated
   * 
   * This method is part of the old interface to the crawler, and has been
   * replaced
   * 
   * @see getCrawlOptionNames()
   * 
   * @return A Set with all the global option tags.
   */
  @Deprecated
  public Set<String> getGlobalOptionNames() {
    return crawler.getCrawlOptionNames();
  }

  /**
   * Enqueue a new set of nodes for further processing.
   * 
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueNodes(Element[] nodes)
   * 
   * @param nodes An array of nodes to be enqueued.
   */
  @Deprecated
  protected final void enqueueNodes(Element[] nodes)
      throws TestLimitException {
    try {
      crawler.enqueueNodes(nodes);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Enqueue a node through the crawler for further processing.
   * 
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueNode(Element node)
   * 
   * @param node The node to be enqueued.
   */
  @Deprecated
  protected final void enqueueNode(Element node) throws TestLimitException {
    try {
      crawler.enqueueNode(node);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Enqueue a node through the crawler for further processing.
   * 
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueNode(ConnectorNode)
   * 
   * @param node The node to be enqueued.
   */
  @Deprecated
  public final void enqueueNode(ConnectorNode node) throws TestLimitException {
    try {
      crawler.enqueueNode(node);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  @Deprecated
  protected final void enqueueDeleteURL(String url) throws TestLimitException {
    try {
      crawler.enqueueDeleteURL(url);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Utility method to create VXML crawl-delete records for each given key. This
   * wraps the list of crawl-delete tags in a complex crawl-data tag.
   * 
   * @param keys - The briremex.vse.key's to remove
   */
  @Deprecated
  public final void enqueueDeleteFromKeys(Set<String> keys) throws TestLimitException {
    try {
      // An empty set enqueues nothing.
      if (keys.isEmpty()) { return; };
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Had " + keys.size() + " deleted records");
      }
    
      // First create and populate the basic 'crawl-url'
      Element crawlUrl = createCrawlUrlFor("delete://");
      markAsComplete(crawlUrl);
      setDefaultAllowTo("allow", crawlUrl);
    
      // Now add the crawl-data and scope for each vse-key
      appendVseKeyDeletesTo(crawlUrl, keys);
    
      // All done creating, now add it
      crawler.enqueueNode(crawlUrl);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  private void markAsComplete(Element crawlUrl) {
    crawlUrl.setAttribute("status", "complete");
  }

  private void setDefaultAllowTo(String allowValue, Element crawlUrl) {
    Document doc = crawlUrl.getOwnerDocument();
    Element curlOptions = doc.createElement("curl-options");
    curlOptions.appendChild(createDefaultAllowCurlOption(allowValue, doc));
    crawlUrl.appendChild(curlOptions);
  }

  private Element createDefaultAllowCurlOption(String allowValue, Document doc) {
    Element option = doc.createElement("curl-option");
    option.setAttribute("name", "default-allow");
    option.appendChild(doc.createTextNode(allowValue));
    return option;
  }

  /**
   * Each call builds a fresh DOM document with the new tag as its root. Any children must
   * therefore be created from crawlUrl.getOwnerDocument().
   */
  private Element createCrawlUrlFor(String url) {
    return createTagWithUrl("crawl-url", url);
  }

  private Element createTagWithUrl(String tagName, String url)
      throws ProcessNodeException {
    try {
      Document doc = XmlUtils.newDocument();
      Element tagWithUrl = doc.createElement(tagName);
      doc.appendChild(tagWithUrl);

      // A null or empty url leaves the url attribute off.
      if (url != null && !url.isEmpty()) {
        tagWithUrl.setAttribute("url", url);
      }
      return tagWithUrl;
    } catch (XmlUtils.ParserConfigurationRuntimeException e) {
      throw new ProcessNodeException("Unable to create new DOM document: "
          + e.getMessage());
    }
  }

  /**
   * curl-options is appended before this step, so crawl-data follows it inside the crawl-url.
   */
  private void appendVseKeyDeletesTo(Element crawlUrl, Set<String> keys) {
    Document doc = crawlUrl.getOwnerDocument();
    Element dataNode = createCrawlDataNodeForVxml(doc);
    Element scope = createScopeAndAddDeletesFor(keys, doc);
    dataNode.appendChild(scope);
    crawlUrl.appendChild(dataNode);
  }

  private Element createCrawlDataNodeForVxml(Document doc) {
    Element dataNode = doc.createElement("crawl-data");
    dataNode.setAttribute("encoding", "xml");
    dataNode.setAttribute("content-type", "application/vxml-unnormalized");
    return dataNode;
  }

  /**
   * One crawl-delete is added per key, in the set's iteration order.
   */
  private Element createScopeAndAddDeletesFor(Set<String> keys, Document doc) {
    Element scope = doc.createElement("scope");
    for (String key : keys) {
      Element deleteUrl = createVseCrawlDeleteFor(key, doc);
      scope.appendChild(deleteUrl);
    }
    return scope;
  }

  private Element createVseCrawlDeleteFor(String key, Document doc) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Deleting: " + key);
    }

    Element deleteUrl = doc.createElement("crawl-delete");
    deleteUrl.setAttribute("vse-key", key);
    deleteUrl.setAttribute("vse-key-normalized", "vse-key-normalized");
    return deleteUrl;
  }

  /**
   * Enqueue a URL for crawling. The new crawl node is sent through the crawler,
   * so enqueueing operations may block if different conditions are satisfied.
   * 
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueURL(String url)
   * 
   * @param url The URL to be enqueued.
   */
  @Deprecated
  public void enqueueURL(String url) throws TestLimitException {
    try {
      crawler.enqueueURL(url);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>
   * 
   * @param url The URL to enqueue.
   * @param last_modified The value of the last modified date.
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueURLWithLastModified(String url, long last_modified)
   */
  @Deprecated
  public void enqueueURLWithLastModified(String url, long last_modified)
      throws TestLimitException {
    try {
      crawler.enqueueURLWithLastModified(url, last_modified);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>
   * 
   * @param url The URL to enqueue.
   * @param change_id The values for the change id (usually an ETag).
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueURLWithChangeID(String url, String change_id)
   */
  @Deprecated
  public void enqueueURLWithChangeID(String url, String change_id)
      throws TestLimitException {
    try {
      crawler.enqueueURLWithChangeID(url, change_id);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>
   * 
   * @param url The URL to enqueue.
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see enqueueNeverModifiedURL(String url)
   */
  @Deprecated
  public void enqueueNeverModifiedURL(String url) throws TestLimitException {
    try {
      crawler.enqueueNeverModifiedURL(url);
    } catch (EnqueueLimitReachedException e) {
      throw new TestLimitException(e.getMessage());
    }
  }

  /**
   * Creates a connector node, which can be modified and then sent to the
   * crawler using enqueueNode(ConnectorNode node).
   * 
   * Since the node is constructed independently of the crawler, changes made to
   * this ConnectorNode are not reflected in the state of the crawler. All
   * changes to the creation crawl data are performed through the interface on
   * this connector node.
   * 
   * @return Connector Node (not connected to a crawl);
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see createConnectorNode(String url)
   */
  @Deprecated
  public ConnectorNode createConnectorNode(String url) {
    return crawler.createConnectorNode(url);
  }

  /**
   * Send a status message to the crawler, it will be handled by the
   * LifeCycleEventListeners
   * 
   * @deprecated
   * 
   * This method is part of the new interface to the crawler, so this method is
   * still supported.
   * 
   * @see sendStatus(String status)
   * @param status The status message.
   * @exception InterruptedException If the <CODE>enqueue</CODE> to the output
   *            queue is interrupted.
   */
  @Deprecated
  protected final void sendStatus(String status) throws InterruptedException {
    crawler.sendStatus(status);
  }

  /**
   * Finish the current node, wrap it in a crawl-extender-complete element and
   * send it to the crawler as raw XML.
   */
  protected final void finishNode() throws InterruptedException {
    // Called by run once for every node, including nodes that failed, so errors and warnings set
    // on the node reach the crawler.
    try {
      // This runs first so that the element sent afterwards reflects the node's final state. The
      // element is sent wrapped in a crawl-extender-complete element.
      node.finishNode();

      Element[] nodes = { node.getElement() };
      Element container = XmlUtils.wrapNodesIn("crawl-extender-complete", nodes);
      crawler.sendRawXML(container);
    } catch (XmlUtils.ParserConfigurationRuntimeException e) {
      throw new ProcessNodeException("Unable to create new DOM document: "
          + e.getMessage());
    }
  }

  /**
   * Utility method to handle Throwables, setting the error for the node.
   */
  private void printThrowableToNode(Throwable t) {
    // Builds text in the style of printStackTrace: each throwable followed by its frames, with a
    // "Caused by:" line between links of the chain.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    Throwable cause = t;
    ArrayList<Throwable> causes = new ArrayList<Throwable>();
    while (cause != null) {
      StackTraceElement[] trace = cause.getStackTrace();
      pw.println(cause.toString());
      for (int i = 0; i < trace.length; i++) {
        pw.println(trace[i]);
      }
      causes.add(cause);
      cause = cause.getCause();
      // sanity check in case the cause loops
      if (causes.contains(cause)) {
        break;
      }
      if (cause != null) {
        pw.println("Caused by:");
      }
    }
    node.setError("The connector did not catch an exception: " + sw.toString());
  }

  /**
   * The Method <CODE>run()</CODE> is invoked by the Java Thread manager when
   * the Thread is started.
   */
  public void run() {
    // These locals shadow the fields and hold this pass's nodes for the catch blocks and the log
    // messages.
    ConnectorNode node = null;
    ConnectorNode old_node = null;
    for (;;) {
      try {
        // The loop ends on a stop-working element or when the thread is interrupted while waiting
        // for input.
        if (!getNextNode()) {
          break;
        }
      } catch (InterruptedException ie) {
        break;
      }

      node = getNode();
      old_node = getOldNode();

      // The thread name shows the URL being processed and goes back to "idle worker" after the
      // node is done.
      setName(node.getURL());

      // Logging is reconfigured for each node from that node's connector options.
      String logConfigString = node.getConnectorOption(LOG4J_CONFIG);
      String loggingDir = node.getConnectorOption(LOGGING_DIR);
      LoggingUtils.configureConnectorLogging(logConfigString, loggingDir,
          protocol,
          collection);

      long max_time = node.getMaximumRunningTime();
      // A limit of zero or less means no time limit and no entry in runningThreads.
      if (max_time > 0) {
        runningThreads.add(this, max_time);
      }

      try {
        setup();
        processNode(node, old_node);
      } catch (ConnectorDataLimitException cdle) {
        // Exceeding the size limit becomes a warning if the node already holds data, and an error
        // otherwise.
        setWarningOrError("The connector exceeded the size limit ("
            + node.getMaximumBytes() + " bytes)");
        LOGGER.error("The connector exceeded the size limit ("
            + node.getMaximumBytes() + " bytes)", cdle);
      } catch (TestLimitException tle) {
        // Reaching a test limit is only logged. The node gets no error.
        LOGGER.info("The connector hit the enqueue limit during a test", tle);
      } catch (EnqueueLimitReachedException e) {
        // EnqueueLimitReachedException is a ProcessNodeException, so this catch must stay ahead of
        // that one. Otherwise the node would be marked failed.
        LOGGER.info("The connector hit the enqueue limit during a test", e);
      } catch (ConnectorException ce) {
        node.setError(ce.getMessage(), ce.getReason());
        LOGGER.error("There was a problem in the connector, node = " + node +
            " oldNode = " + old_node, ce);
      } catch (ProcessNodeException e) {
        node.setError(e.getMessage());
        LOGGER.error("There was a problem in the connector, node = " + node +
            " oldNode = " + old_node, e);
      } catch (InterruptedException ie) {
        // The flag is set here because processNode can throw this without interrupt having been
        // called. The node then gets the shutdown or time-limit error below.
        isInterrupted = true;
        LOGGER.error("ProcessNode was interrupted.", ie);
      } catch (FatalConnectorException e) {
        // Connectors indicate a fatal error by raising this runtime exception.
        // We catch, log, and rethrow.
        LOGGER.fatal("A fatal error was encountered in the connector when processing node = "
            + node + " oldNode = "
            + old_node, e);
        // The rethrow leaves run, so this worker thread ends and the node is not finished.
        throw e;
      } catch (Exception e) {
        // Any other exception is recorded on the node with its full stack trace, and the worker
        // moves on to the next node.
        printThrowableToNode(e);
        LOGGER.error("Exception in processNode", e);
      } catch (LinkageError le) {
        // LinkageError is caught as well, so a missing or mismatched class in a connector fails
        // only this node. Other Errors propagate.
        printThrowableToNode(le);
        LOGGER.error("LinkageError in processNode", le);
      }

      if (max_time > 0) {
        // The timer entry is dropped before the interrupt state is cleared. An expiry up to this
        // point is reported on this node and then cleared.
        runningThreads.remove(this);
      }

      // Deal with interrupts, clean up the node
      if (isInterrupted) {
        // Covers both a shutdown interrupt and an expiry from runningThreads. max_time is zero or
        // negative when no limit applied.
        node.setError("The connector framework is shutting down or the connector exceeded the time limit ("
            + max_time + " ms)");
      }
      isInterrupted = false;
      // Thread.interrupted clears this thread's interrupt status, so the next take() on the input
      // queue does not throw at once.
      interrupted();
      try {
        finishNode();
      } catch (InterruptedException ie) {
        // An interrupt while finishing the node stops the worker.
        break;
      }
      // getNextNode relies on this step to clear oldNode when the next node has no old-crawl.
      reset();
      setName("idle worker");
    }
  }

  private void setWarningOrError(String msg) {
    setWarningOrError(msg, null);
  }

  private void setWarningOrError(String msg, String reason) {
    // Once the node has produced data, a failure becomes a warning and any earlier error is
    // cleared, so the partial data is not reported as failed.
    if (node.getDataCount() != 0) {
      node.setError(null);
      node.setWarning(msg);
    } else if (reason == null) {
      node.setError(msg);
    } else {
      node.setError(msg, reason);
    }
  }

  /**
   * getConnectorId returns the unique id of this connector object
   * 
   * @return The Connector Worker Id
   */
  public int getConnectorWorkerId() {
    return connectorId;
  }

  /**
   * This method is a utility method to access the Document Factory and create a
   * new instance of a Document. The method throws an Exception if there is an
   * error in creation.
   */
  public Document getNewXMLDocument() throws ConnectorException {
    try {
      return XmlUtils.newDocument();
    } catch (XmlUtils.ParserConfigurationRuntimeException e) {
      throw new ProcessNodeException("Unable to create new DOM document: "
          + e.getMessage());
    }
  }

  /**
   * Allow the connector to know if this document was modified since the last
   * crawl. If the last_modified date is available for both the new document and
   * the old document, this method returns a boolean value.
   * <P>
   * If this is an add node and there was no old node, of if the last_modified
   * date is missing, this method always returns <CODE>true</CODE>.
   * 
   * @return <CODE>true</CODE> if the document was modified since the last
   *         crawl.
   */
  public boolean wasModified() {
    // Returns false only when both dates exist and the new one is not later. Example: new 10:00
    // against old 10:00 gives false, while 10:01 against 10:00 gives true. A missing old node or a
    // missing date counts as modified.
    if (oldNode != null) {
      Date lmd = node.getLastModified();
      Date old_lmd = oldNode.getLastModified();

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("wasModified: Old = " + old_lmd + " new = " + lmd);
      }

      if (lmd != null && old_lmd != null) {
        if (lmd.compareTo(old_lmd) <= 0) {
          return false;
        }
      }
    } else if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("wasModified: Old is null");
    }

    return true;
  }

  /**
   * Called once per node on this worker thread. Exceptions it throws are recorded on the node by
   * run, except FatalConnectorException, which ends the worker.
   */
  abstract public void processNode(ConnectorNode node,
      ConnectorNode oldNode) throws InterruptedException, ConnectorException,
      ConnectorDataLimitException, TestLimitException;

  /**
   * The default does nothing.
   */
  public void shutDown() throws ConnectorException {
    /* Override to add cleanup code */
  }
}
