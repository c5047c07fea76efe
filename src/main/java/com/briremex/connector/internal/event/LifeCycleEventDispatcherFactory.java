package com.briremex.connector.internal.event;

import com.briremex.connector.internal.Options;

/**
 * This interface defines a method for creating a LifeCycleEventDispatcher
 * instance, given a set of configuration options.
 */
public interface LifeCycleEventDispatcherFactory {

	/**
	 * Creates an instance of LifeCycleEventDispatcher for the provided connector configuration
	 * @param options the configuration options of the connector
	 * @return a LifeCycleEventDispatcher 
	 * @throws FatalConnectorException when there is a problem creating the dispatcher
	 */
	public abstract LifeCycleEventDispatcher createDispatcherFor(Options options);

}
