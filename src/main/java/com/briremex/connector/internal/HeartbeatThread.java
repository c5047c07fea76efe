/*
 * Runs a daemon thread that logs a debug heartbeat about every 30 seconds. It stops when
 * stopRunning sets the flag under the shared lock and signals the condition, or when the thread is
 * interrupted.
 */
package com.briremex.connector.internal;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Implements the thread monitor
 *
 */
public class HeartbeatThread extends Thread
{
    /** Log4j Logger instance */
    private static final Logger LOGGER = Logger.getLogger(HeartbeatThread.class.getName());

    private ReentrantLock lock;
    private Condition stopCondition;
    
    /** Stop indicator */
    private boolean shouldStop = false;
    
    /**
     * Constructor
     */
    public HeartbeatThread()
    {
        super("HeartbeatThread");
        lock = new ReentrantLock();
        stopCondition = lock.newCondition();
        // As a daemon, it never keeps the JVM running on its own.
        setDaemon(true);
    }
    
    /**
     * Runs thread
     */
    public void run()
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Thread monitor starting");
        lock.lock();
        try
        {
            // The flag is rechecked after every wake, so a timed-out or spurious await just loops.
            // Because stopRunning sets the flag under the same lock, the loop ends promptly.
            while (!shouldStop)
            {
                LOGGER.debug("Heartbeat...");
                try
                { 
                    stopCondition.await(30, TimeUnit.SECONDS);
                }
                catch (InterruptedException ie)
                {
                    // Interruption ends the thread at once, and the finally block still releases
                    // the lock.
                    return;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Set flag that will cause thread to shutdown
     */
    public void stopRunning()
    {
        lock.lock();
        try
        {
            shouldStop = true;
            stopCondition.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }
}
