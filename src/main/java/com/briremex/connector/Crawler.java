package com.briremex.connector;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * The interface a connector uses to talk to the crawl. Through it the connector reads crawl-wide
 * and connector options, reads and writes named crawl data, creates and enqueues nodes, URLs and
 * deletes, and sends status messages or raw XML. None of the methods declare checked exceptions.
 * An implementation that limits enqueues, such as a test crawl, signals the limit by throwing the
 * unchecked EnqueueLimitReachedException from the enqueue calls. ConnectorWorker turns that into
 * TestLimitException for its older API, and ConnectorWorkerCrawlerAdaptor turns it back.
 * Implementations may also refuse methods they do not support by throwing
 * UnsupportedOperationException.
 */
public interface Crawler {

  /**
   * Get a global option from the crawl record. Retrieves a specific element
   * from global options of the crawl.
   * 
   * @param name The name of the global option to return.
   * 
   * @return <CODE>String</CODE> with the value of the specified global option.
   */
  public String getCrawlOption(String name);

  /**
   * Get all global option names.
   * 
   * @return A Set with all the global option names.
   */
  public Set<String> getCrawlOptionNames();

  /**
   * Get a connector option from the crawl record. Retrieves a specific element
   * from the connector information stored in global options of the crawl.
   * 
   * @return <CODE>String</CODE> with the value of the specified connector
   *         option.
   * @param name The name of the connector option to return.
   */
  public String getConnectorOption(String name);

  /**
   * Get all connector option names.
   * 
   * @return A Set with all the connector option names.
   */
  public Set<String> getConnectorOptionNames();

  /**
   * Get a datum from the Crawl. Retrieves the value of a specified datum from
   * the crawl.
   * 
   * @param name The name of the datum to retrieve.
   * 
   * @return <CODE>String</CODE> with the value of the specified datum.
   */
  public String getData(String name);

  /**
   * Set a datum from the Crawl. Sets the value of a specified datum from the
   * crawl.
   * 
   * @param name The name of the datum to set.
   * @param value The new value of the datum.
   */
  public void setData(String name, String value);

  /**
   * @return Set of datum names
   */
  public Set<String> getDataNames();

  /**
   * Creates a connector node, which can be modified and then sent to the
   * crawler using enqueueNode(ConnectorNode node). Since the node is
   * constructed independently of the crawler, changes made to this
   * ConnectorNode are not reflected in the state of the crawler. All changes
   * to the creation crawl data are performed through the interface on this
   * connector node.
   * 
   * @return ConnectorNode Not connected to a crawl
   */
  public ConnectorNode createConnectorNode(String url);

  /**
   * Enqueue a connector node for further processing.
   * 
   * @param node The connector node to be enqueued.
   */
  public void enqueueNode(ConnectorNode node);

  /**
   * Enqueue a node for further processing.
   * 
   * @param node The node to be enqueued.
   */
  public void enqueueNode(Element node);

  /**
   * Enqueue an array of nodes for further processing.
   * 
   * @param nodes An array of <CODE>Element</CODE>'s to be enqueued.
   */
  public void enqueueNodes(Element[] nodes);

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>. This method should be used if
   * there is reason to believe that the URL will never have changed.
   * 
   * @param url The URL to enqueue.
   */
  public void enqueueNeverModifiedURL(String url);

  /**
   * Enqueue a URL for crawling. The new node is sent through the crawler, so
   * enqueueing operations may block if different conditions are satisfied.
   * 
   * @param url The URL to be enqueued.
   */
  public void enqueueURL(String url);

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>.
   * 
   * @param url The URL to enqueue.
   * @param change_id The value of the change ID
   */
  public void enqueueURLWithChangeID(String url, String change_id);

  /**
   * Same as <CODE>enqueueURL(String url)</CODE>.
   * 
   * @param url The URL to enqueue.
   * @param last_modified The value of the last modified date.
   */
  public void enqueueURLWithLastModified(String url, long last_modified);

  /**
   * Deletes the record from the index where it is currently located.
   * 
   * @param url URL that will be deleted.
   */
  public void enqueueDeleteURL(String url);

  /**
   * Deletes the record from the index where it is currently located. All
   * children of this record will be deleted also if <CODE>recursive</CODE>
   * is specified.
   * 
   * @param url URL that will be deleted.
   * @param recursive Determines if all children are deleted also.
   */
  public void enqueueDeleteURL(String url, boolean recursive);

  /**
   * Send a status message to the crawler, it will be handled by the crawl
   * status listeners.
   * 
   * @param status The status message.
   */
  public void sendStatus(String status);

  /**
   * Send raw XML to the crawler.
   * 
   * @param node The XML to send.
   */
  public void sendRawXML(Element node);
}
