/*
 * A thread that drains the output queue and writes each node to the crawler connection, until it
 * takes a stop-working node or is interrupted. Before forwarding a crawl-extender-complete node it
 * tells the node worker manager, which lowers the in-flight count. An interrupted take or a failed
 * write makes it ask the runner to disconnect.
 */
package com.briremex.connector.internal;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class OutputWorker extends Thread {
    private static final Logger LOGGER = Logger.getLogger(OutputWorker.class
            .getName());
    private final NodeWorkerManager nodeManager;
    private final BlockingQueue<Element> outputQueue;
    private final Runner runner;
    private final CrawlerConnection connection;

    public OutputWorker(Runner runner, CrawlerConnection connection,
            BlockingQueue<Element> outputQueue, NodeWorkerManager nodeManager) {
        super("Output Worker");

        this.runner = runner;
        this.connection = connection;
        this.outputQueue = outputQueue;
        this.nodeManager = nodeManager;
    }

    @Override
    public void run() {
        Element node;

        // A stop node ends the loop without being sent to the crawler, and null means the take was
        // interrupted.
        while (((node = getNode()) != null) && isNot(stopMessage(node))) {
            if (isCrawlExtenderCompleteMessage(node)) {
                // The in-flight count is lowered before the completion message itself is
                // forwarded.
                nodeManager.nodeCompletedProcessing();
            }

            sendToCrawler(node);
        }

        LOGGER.info("The output worker thread has shut down.");
    }

    private Element getNode() {
        Element node;

        try {
            node = outputQueue.take();
        } catch (InterruptedException e) {
            LOGGER.warn(
                    "Output worker was interrupted while taking a node from "
                            + "the output queue. Initiating a controlled "
                            + "framework shutdown by disconnecting from "
                            + "Velocity.", e);
            // Null ends run's loop after the runner has been told to disconnect.
            node = null;
            runner.disconnect();
        }

        return node;
    }

    private static boolean isNot(boolean bool) {
        return !bool;
    }

    private boolean stopMessage(Element node) {
        if ("stop-working".equals(node.getNodeName())) {
            LOGGER.debug("Output worker saw a stop node and is shutting down.");
            return true;
        }
        return false;
    }

    private boolean isCrawlExtenderCompleteMessage(Element node) {
        return "crawl-extender-complete".equals(node.getNodeName());
    }

    private void sendToCrawler(Element node) {
        try {
            connection.writeOrDiscard(node);
        } catch (IOException e) {
            LOGGER.debug("An IOException was encountered while writing data "
                    + "to the crawler: " + e.getMessage() + ".  "
                    + "Initiating a controlled framework shutdown by "
                    + "disconnecting from Velocity.");
            // The loop keeps taking nodes after this; only a stop node or an interrupt ends it.
            runner.disconnect();
        }
    }
}
