/*
 * Jumps a message ahead of all queued output by putting it at the head of the output deque, then
 * blocks until the important-message queue yields an element and returns it. Replies are not
 * matched to requests.
 */
package com.briremex.connector.internal;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;

import org.w3c.dom.Element;

public class ImportantMessenger
{
    
    private final BlockingQueue<Element> importantMessageQueue;
    
    private final BlockingDeque<Element> outputDeque;
    
    ImportantMessenger(final BlockingQueue<Element> importantMessageQueue, final BlockingDeque<Element> outputDeque)
    {
        this.importantMessageQueue = importantMessageQueue;
        
        this.outputDeque = outputDeque;
    }
    
    public Element sendAndAwaitResponse(Element message) throws InterruptedException
    {
        outputDeque.putFirst(message);
        
        return importantMessageQueue.take();
    }

}
