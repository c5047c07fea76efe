package com.briremex.connector;

import java.util.concurrent.BlockingQueue;

import org.w3c.dom.Element;

/**
 * An object implementing this interface is capable of taking an XML node
 * encoding the parameters of a crawl URL, and do the required processing to
 * crawl the URL. During execution, implementations may poll a flag (or
 * otherwise attempt to detect a fatal error has occurred) and should halt
 * execution in an orderly fashion in this case.
 * 
 */
public interface NodeWorker
{
    /**
     * The method set mirrors Thread (start, join, getId, interrupt, setContextClassLoader), so a
     * Thread subclass can satisfy most of it directly.
     */
    public void setProtocol(String protocol);

    public void setCollection(String collection);

    /**
     * This is the queue the worker takes crawl-url elements from.
     */
    public void setInputQueue(BlockingQueue<Element> inputQueue);

    public void setCrawler(final Crawler crawler);

    public void shutDown() throws ConnectorException;

    public void start();

    public void join() throws InterruptedException;

    public void setContextClassLoader(ClassLoader ccl);

    public long getId();

    public void interrupt();
}
