/*
 * Holds the process-wide queues, created once when the class loads: an input queue, an
 * important-messages queue and an output deque, each bounded at QUEUE_SIZE elements. Every caller
 * of the getters gets these same instances.
 */
package com.briremex.connector.internal;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Element;

public class QueueHolder {
    /**
     * Capacity of each queue; put blocks and offer fails once a queue holds this many elements.
     */
    private static final int QUEUE_SIZE = 1000;
    private static final BlockingQueue<Element> inputQueue = createQueue();
    private static final BlockingQueue<Element> importantMessagesQueue =
            createQueue();
    private static final BlockingDeque<Element> outputDeque = createDeque();

    private QueueHolder() {
    }

    public static BlockingQueue<Element> getInputQueue() {
        return inputQueue;
    }

    public static BlockingQueue<Element> getImportantMessagesQueue() {
        return importantMessagesQueue;
    }

    public static BlockingDeque<Element> getOutputDeque() {
        return outputDeque;
    }

    private static BlockingQueue<Element> createQueue() {
        return new LinkedBlockingQueue<Element>(QUEUE_SIZE);
    }

    private static BlockingDeque<Element> createDeque() {
        return new LinkedBlockingDeque<Element>(QUEUE_SIZE);
    }
}
