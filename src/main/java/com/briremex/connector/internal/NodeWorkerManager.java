/*
 * Keeps the number of node worker threads at least equal to the number of nodes in flight. Each
 * nodeReadyForProcessing raises the count under a lock and starts workers from the factory until
 * there is one per node. nodeCompletedProcessing only lowers the count, so the pool grows to its
 * peak and stays that size. stopNodeWorkers shuts the pool down by clearing the input queue,
 * queuing one stop node per worker, then interrupting, joining and shutting down each worker.
 */
package com.briremex.connector.internal;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.ConnectorException;
import com.briremex.connector.FatalConnectorException;
import com.briremex.connector.NodeWorker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class NodeWorkerManager {

    private static final Logger LOGGER = Logger
            .getLogger(NodeWorkerManager.class.getName());

    /**
     * Nodes handed in but not yet reported complete; changed only while progressLock is held.
     */
    private int nodesInProgress = 0;
    private final ReentrantLock progressLock = new ReentrantLock();
    private final NodeWorkerFactory workerFactory;
    /**
     * Every worker ever started; entries are only added, and stopNodeWorkers relies on that to
     * reach each one.
     */
    private final Collection<NodeWorker> connectorWorkers =
            new ArrayList<NodeWorker>();
    private final BlockingQueue<Element> inputQueue;

    public NodeWorkerManager(BlockingQueue<Element> inputQueue,
            NodeWorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
        this.inputQueue = inputQueue;
    }

    public void nodeReadyForProcessing() {
        // The node is counted first, so the worker calculation that follows includes it.
        incrementNodesInProgress();
        startAnyNewWorkers();
    }

    /**
     * Lowers the in-flight count only; running workers are kept, so the pool does not shrink.
     */
    public void nodeCompletedProcessing() {
        decrementNodesInProgress();
    }

    private void incrementNodesInProgress() {
        progressLock.lock();
        try {
            nodesInProgress++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(nodesInProgress + " in flight");
                LOGGER.debug(connectorWorkers.size() + " workers");
            }
        } finally {
            progressLock.unlock();
        }
    }

    private void decrementNodesInProgress() {
        progressLock.lock();
        try {
            nodesInProgress--;
        } finally {
            progressLock.unlock();
        }
    }

    private void startAnyNewWorkers() {
        int numberOfWorkersToStart = calcNumberOfWorkersToStart();

        if (LOGGER.isDebugEnabled()) {
            if (numberOfWorkersToStart > 0) {
                LOGGER.debug("Starting " + numberOfWorkersToStart
                        + " thread(s)");
            }
        }

        try {
            for (int i = 0; i < numberOfWorkersToStart; i++) {
                startNewWorker();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Started #" + i);
                }
            }
        } catch (InvocationTargetException e) {
            // startAnyNewWorkers declares no checked exceptions, so
            // UnableToCreateNodeWorkerException must be unchecked; workers started earlier in the
            // loop stay in the list when one fails.
            throw new UnableToCreateNodeWorkerException(e);
        } catch (IllegalArgumentException e) {
            throw new UnableToCreateNodeWorkerException(e);
        } catch (InstantiationException e) {
            throw new UnableToCreateNodeWorkerException(e);
        } catch (IllegalAccessException e) {
            throw new UnableToCreateNodeWorkerException(e);
        }
    }

    private int calcNumberOfWorkersToStart() {
        // The number of workers still needed for one per node in flight: with 3 in flight and 2
        // workers it starts 1, while 1 in flight with 2 workers gives -1 and the loop starts none.
        return nodesInProgress - connectorWorkers.size();
    }

    private void startNewWorker() throws InstantiationException,
            IllegalAccessException, InvocationTargetException {
        NodeWorker newWorker = workerFactory.createWorker();

        // Added before start, so the next calculation and stopNodeWorkers both count this worker.
        connectorWorkers.add(newWorker);

        newWorker.start();
    }

    public void stopNodeWorkers() throws InterruptedException,
            ConnectorException {
        // Pending nodes are dropped first so the stop nodes are not queued behind them; put can
        // still block if the queue is full.
        inputQueue.clear();

        int count = connectorWorkers.size();

        // One stop node per worker, so each worker can take one.
        for (int i = 0; i < count; i++) {
            LOGGER.debug(this + " injecting a STOP");
            inputQueue.put(createStopNode());
        }

        for (NodeWorker worker : connectorWorkers) {
            worker.interrupt();
        }

        LOGGER.debug("Joining to converters");

        Iterator<NodeWorker> iter = connectorWorkers.iterator();

        while (iter.hasNext()) {
            NodeWorker worker = iter.next();

            LOGGER.debug("Joined");
            try {
                // The finally runs shutDown even when join is interrupted; the
                // InterruptedException then leaves the loop and later workers are not joined.
                worker.join();
            } finally {
                LOGGER.debug("Shutting down worker: " + worker.getId());
                worker.shutDown();
            }
        }
    }

    private Element createStopNode() {
        // A new element for each call, so every stop node put on the queue is a separate object.
        return XmlUtils.stringToElement("<stop-working/>");
    }

    public static final class UnableToCreateNodeWorkerException extends
            FatalConnectorException {

        public UnableToCreateNodeWorkerException(Throwable cause) {
            // The cause's message is repeated here, so cause must not be null or getMessage
            // throws.
            super("Problem creating a new node worker: " + cause.getMessage(),
                    cause);
        }
    }
}
