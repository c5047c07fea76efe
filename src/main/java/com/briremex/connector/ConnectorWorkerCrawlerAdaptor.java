/*
 * Presents a ConnectorWorker as a Crawler by forwarding each option, node-creation and enqueue
 * call to the worker's deprecated method of the same purpose. Those worker methods forward in turn
 * to the worker's own crawler, so this adaptor must not become that crawler;
 * ConnectorWorker.setCrawler rejects that pairing, which would otherwise recurse without end.
 * Checked TestLimitException from the worker is rethrown as the unchecked
 * EnqueueLimitReachedException, the reverse of the worker's own translation. Crawl data access and
 * raw XML sending have no worker counterpart and throw UnsupportedOperationException.
 */
package com.briremex.connector;

import com.briremex.connector.internal.crawler.NodeBuilder;

import java.util.Set;

import org.w3c.dom.Element;

public class ConnectorWorkerCrawlerAdaptor implements Crawler {

  /**
   * ConnectorWorker.thisWorkerWrappedBy compares this by identity, so it is fixed at construction.
   */
  private final ConnectorWorker worker;

  public ConnectorWorkerCrawlerAdaptor(ConnectorWorker worker) {
    this.worker = worker;
  }

  public ConnectorWorker getConnectorWorker() {
    return worker;
  }

  @Override
  public String getCrawlOption(String name) {
    return worker.getGlobalOption(name);
  }

  @Override
  public Set<String> getCrawlOptionNames() {
    return worker.getGlobalOptionNames();
  }

  @Override
  public String getConnectorOption(String name) {
    return worker.getGlobalConnectorOption(name);
  }

  @Override
  public Set<String> getConnectorOptionNames() {
    return worker.getGlobalConnectorOptionNames();
  }

  /**
   * The worker offers no per-crawl data store, so all three data methods refuse rather than return
   * an empty value.
   */
  @Override
  public String getData(String name) {
    throw new UnsupportedOperationException(
        "A ConnectorWorkerCrawlerAdaptor does not support the getData method.");
  }

  @Override
  public void setData(String name, String value) {
    throw new UnsupportedOperationException(
        "A ConnectorWorkerCrawlerAdaptor does not support the setData method.");
  }

  @Override
  public Set<String> getDataNames() {
    throw new UnsupportedOperationException(
        "A ConnectorWorkerCrawlerAdaptor does not support the getDataNames method.");
  }

  @Override
  public ConnectorNode createConnectorNode(String url) {
    return worker.createConnectorNode(url);
  }

  @Override
  public void enqueueNode(ConnectorNode node) {
    try {
      worker.enqueueNode(node);
    } catch (TestLimitException e) {
      // Crawler declares no checked exceptions, so the worker's TestLimitException is carried as
      // EnqueueLimitReachedException with the same message; every enqueue method below does the
      // same.
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueNode(Element node) {
    try {
      worker.enqueueNode(node);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueNodes(Element[] nodes) {
    try {
      worker.enqueueNodes(nodes);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueNeverModifiedURL(String url) {
    try {
      worker.enqueueNeverModifiedURL(url);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueURL(String url) {
    try {
      worker.enqueueURL(url);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueURLWithChangeID(String url, String changeId) {
    try {
      worker.enqueueURLWithChangeID(url, changeId);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueURLWithLastModified(String url, long lastModifiedDateInSec) {
    try {
      worker.enqueueURLWithLastModified(url, lastModifiedDateInSec);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueDeleteURL(String url) {
    try {
      worker.enqueueDeleteURL(url);
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void enqueueDeleteURL(String url, boolean recursive) {
    try {
      // The worker has no recursive delete, so the delete record is built here and sent through
      // the Element enqueue path.
      worker.enqueueNode(new NodeBuilder().buildCrawlDeleteFor(url, recursive));
    } catch (TestLimitException e) {
      throw new EnqueueLimitReachedException(e.getMessage());
    }
  }

  @Override
  public void sendStatus(String status) {
    try {
      worker.sendStatus(status);
    } catch (InterruptedException e) {
      // Interruption is wrapped unchecked because Crawler.sendStatus declares no checked
      // exceptions.
      throw new ProcessNodeException("Thread interrupted while trying to enqueue a status update.", e);
    }
  }

  @Override
  public void sendRawXML(Element node) {
    throw new UnsupportedOperationException(
        "A ConnectorWorkerCrawlerAdaptor does not support the sendRawXml method.");
  }
}
