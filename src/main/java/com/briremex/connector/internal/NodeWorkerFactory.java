/*
 * Contract for supplying node workers: setOptions configures the factory, then each createWorker
 * call builds one new worker.
 */
package com.briremex.connector.internal;

import com.briremex.connector.NodeWorker;

import java.lang.reflect.InvocationTargetException;

public interface NodeWorkerFactory {
    void setOptions(Options options) throws ClassNotFoundException;

    NodeWorker createWorker()
            throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException;
}
