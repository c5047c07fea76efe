package com.briremex.connector.internal.event;

/**
 * This interface defines a method of dispatching events to a set of registered listeners.
 * Listeners will only receive events that they have expressed interest in via the 
 * Java Plugin Framework's extension points. The {@link com.briremex.connector.Crawler} 
 * object passed to each listener will represent a specific entity that has fired the life 
 * cycle event.
 */
public interface LifeCycleEventDispatcher {

	/**
	 * Fires an event indicating that a connector instance is about to 
	 * begin a crawl. 
	 */
	public void fireBeforeCrawlStartedEvent();
	
	/**
	 * Fires an event indicating that a connector instance has just finished
	 * crawling an entity (either successfully or unsuccessfully).
	 */
	public void fireCrawlStoppedEvent();  
}
