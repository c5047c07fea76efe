package com.briremex.connector.internal;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.FatalConnectorException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Implements a thread that takes input from the crawler and places nodes
 * in the Connector's input queue
 */
public class InputWorker extends Thread
{
    final static Logger LOGGER = Logger.getLogger(InputWorker.class.getName());

    private final BlockingQueue<Element> inputQueue;
    
    private final BlockingQueue<Element> importantMessageQueue;

    private final CrawlerConnection connection;

    private final NodeWorkerManager nodeManager;

    /**
     * Constructor
     * @param connection delivers input from the crawler
     * @param inputQueue is where input nodes are stored
     * @param importantMessageQueue is where important messages are stored 
     * @param nodeManager is called when a node is added to the input queue
     */
    public InputWorker(final CrawlerConnection connection, final BlockingQueue<Element> inputQueue, 
            final BlockingQueue<Element> importantMessageQueue, final NodeWorkerManager nodeManager)
    {
        super("Input Worker");
        this.connection = connection;
        this.inputQueue = inputQueue;
        this.importantMessageQueue = importantMessageQueue;
        this.nodeManager = nodeManager;
    }

    /**
     * Runs InputWorker
     */
    @Override
    public void run()
    {
        Element node;
        
        // The loop ends when a read fails (getNode returns null), on interrupt, or when a node
        // worker cannot be created. Ending this thread triggers a framework shutdown.
        while ((node = getNode()) != null)
        {
            try
            {
                sendToAppropriateQueue(node);
            }
            catch (InterruptedException e)
            {
                LOGGER.error("Input worker interrupted (probably due to a framework shutdown).", e);
                break;
            }
            catch (NodeWorkerManager.UnableToCreateNodeWorkerException e)
            {
                LOGGER.error(e.getMessage(), e);
                break;
            }
        }

        LOGGER.info("The input worker thread has shut down (which will trigger a framework shutdown).");
    }
    
    private void sendToAppropriateQueue(final Element node) throws InterruptedException
    {
        // crawl-url goes to the input queue; pipeline-size-reply goes to the important queue;
        // anything else is logged and dropped.
        if (isRecognizedMessage(node))
        {
            // put blocks while the input queue is full, so no more is read from the crawler until
            // workers catch up. The node is queued before the manager is notified, so it is
            // already available when processing is requested.
            inputQueue.put(node);
            // A failure to create a worker here ends the read loop in run.
            nodeManager.nodeReadyForProcessing();
        }
        else if (isImportantMessage(node))
        {
            tryToSendImportantMessage(node);
        }
        else
        {
            LOGGER.warn("Ignoring unrecognized message from the crawler: [" + XmlUtils.nodeToString(node) + "]");
        }
    }
    
    private void tryToSendImportantMessage(final Element node) throws InterruptedException
    {
         // Waits up to 5 seconds for room. The timeout exception is not caught by run, so it
         // propagates out of this thread.
         if (!importantMessageQueue.offer(node, 5, TimeUnit.SECONDS))
             throw new TimedOutWaitingToWriteToImportantMessageQueue(node);
    }
    
    /** 
     * Get and return the next element from the input stream, or null if an error occurred.
     * We'll get null when the server has shut down the socket, either because
     * we're shutting down the connector or for some error.
     */
    private Element getNode()
    {
        try
        {
            return connection.readNode();
        }
        catch (IOException e)
        {
            LOGGER.warn("An IOException occurred while reading data from the crawler: " + e.getMessage() + ". " +
                    "This simply may be the crawler signaling to the connector that the crawler has shutdown. " +
                    "If so, then this error can be safely ignored.",
                    e);
            
            // null tells run that input has ended.
            return null;
        }
    }
    
    private boolean isRecognizedMessage(final Element node)
    {
        // The node name is compared exactly and case-sensitively.
        return "crawl-url".equals(node.getNodeName());
    }
    
    private boolean isImportantMessage(final Element node)
    {
        // This must equal ImportantMessageConstants.PipelineSize.REPLY_TAG.
        return "pipeline-size-reply".equals(node.getNodeName());
    }
    
    public static class TimedOutWaitingToWriteToImportantMessageQueue extends FatalConnectorException
    {
        public TimedOutWaitingToWriteToImportantMessageQueue(final Element message)
        {
            // The message includes the full text of the rejected node.
            super(String.format("Unable to put message [%s] on the important message queue because it is full and " + 
                    "space did not become available within the allotted time.", XmlUtils.nodeToString(message)));
        }
    }
}
