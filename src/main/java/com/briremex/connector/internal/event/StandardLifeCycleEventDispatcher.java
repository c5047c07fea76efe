package com.briremex.connector.internal.event;

import com.briremex.connector.BeforeCrawlStartedListener;
import com.briremex.connector.CrawlStoppedListener;
import com.briremex.connector.Crawler;
import com.briremex.connector.FatalConnectorException;
import com.briremex.connector.internal.util.ArgumentCheckUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A basic implementation of a LifeCycleEventDispatcher.
 */
public class StandardLifeCycleEventDispatcher implements LifeCycleEventDispatcher {
	private static final Logger LOGGER = Logger.getLogger(StandardLifeCycleEventDispatcher.class.getName());
	private final List<BeforeCrawlStartedListener> beforeCrawlListeners;
	private final List<CrawlStoppedListener> crawlStoppedListeners;
	private final Crawler crawler;
	
	private StandardLifeCycleEventDispatcher(Builder builder) {
		// build() fails here when no crawler was set.
		ArgumentCheckUtils.require("crawler", builder.crawler);
		crawler = builder.crawler;
		beforeCrawlListeners = 
			ArgumentCheckUtils.anImmutableLinkedListCopyOf(
				ArgumentCheckUtils.optional(builder.beforeCrawlListeners));
		crawlStoppedListeners = 
			ArgumentCheckUtils.anImmutableLinkedListCopyOf(
				ArgumentCheckUtils.optional(builder.crawlStoppedListeners));
	}
	
	public void fireBeforeCrawlStartedEvent() {
		if(LOGGER.isDebugEnabled()) { LOGGER.debug("Firing Before Crawl Started Event."); }
		
		// The caller's context class loader is captured once, so it can be restored after each
		// listener.
		ClassLoader frameworkClassLoader = Thread.currentThread().getContextClassLoader();
		for(BeforeCrawlStartedListener listener : beforeCrawlListeners) {
			try {
				if(LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Notifying [%s] of the before crawl started event.", listener)); }
				// Each listener runs with its own class's loader as the context loader, so lookups
				// it makes through the context loader resolve against its plugin.
				Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
				listener.beforeCrawlStarted(crawler);
			}
			catch(FatalConnectorException e) {
				// A FatalConnectorException stops notification of the remaining listeners. Any
				// other Exception is logged and the loop moves on. Errors are not caught and also
				// end the loop.
				throw e;
			}
			catch(Exception e) {
				LOGGER.error(
					String.format(
						"Listener [%s] generated an error while processing the before crawl started event: %s. Other listeners will still be notified of the event.", 
						listener, e.getMessage()),
					e);
			}
			finally {
				// This runs on every exit, including a rethrown exception, so the thread never
				// keeps a listener's loader after this method.
				Thread.currentThread().setContextClassLoader(frameworkClassLoader);
			}
		}
	}

	public void fireCrawlStoppedEvent() {
		if(LOGGER.isDebugEnabled()) { LOGGER.debug("Firing Crawl Stopped Event."); }
		
		ClassLoader frameworkClassLoader = Thread.currentThread().getContextClassLoader();
		// The rules here match fireBeforeCrawlStartedEvent. Listeners run in reverse order of
		// registration, because the builder inserts them at the front.
		for(CrawlStoppedListener listener : crawlStoppedListeners) {
			try {
				if(LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Notifying [%s] of the crawl stopped event.", listener)); }
				Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
				listener.crawlStopped(crawler);
			}
			catch(FatalConnectorException e) {
				throw e;
			}
			catch(Exception e) {
				LOGGER.error(
					String.format(
						"Listener [%s] generated an error while processing the crawl stopped event: %s. Other listeners will still be notified of the event.", 
						listener, e.getMessage()),
					e);
			}
			finally {
				Thread.currentThread().setContextClassLoader(frameworkClassLoader);
			}
		}
	}
	
	List<BeforeCrawlStartedListener> getBeforeCrawlListeners() {
		return beforeCrawlListeners;
	}
	
	List<CrawlStoppedListener> getCrawlStoppedListeners() {
		return crawlStoppedListeners;
	}
	
	Crawler getCrawler() {
		return crawler;
	}

	
	/**
	 * This is a Builder class for Standard Life Cycle Event Dispatchers
	 */
	public static final class Builder {
		private List<BeforeCrawlStartedListener> beforeCrawlListeners = new LinkedList<BeforeCrawlStartedListener>();
		private List<CrawlStoppedListener> crawlStoppedListeners = new LinkedList<CrawlStoppedListener>();
		private Crawler crawler = null;
		
		/**
		 * @return the dispatcher instance that has been constructed.
		 */
		public StandardLifeCycleEventDispatcher build() {
			return new StandardLifeCycleEventDispatcher(this);
		}
		
		/**
		 * Sets the crawler that will be provided to the listeners when they receive an event notification.
		 * @param crawler the crawler that provided context for the event.
		 * @return this
		 */
		public Builder crawler(Crawler crawler) {
			this.crawler = crawler;
			return this;
		}
		
		/**
		 * Adds a listener whose beforeCrawlStarted method will be called when an event is dispatched.
		 * @param listener A listener whose beforeCrawlStarted method will be called when an event is dispatched
		 * @return this
		 */
		public Builder addListener(BeforeCrawlStartedListener listener) {
			beforeCrawlListeners.add(listener);
			return this;
		}
		
		/**
		 * Adds a listener whose crawlStopped method will be called when an event is dispatched.
		 * @param listener A listener whose crawlStopped method will be called when an event is dispatched
		 * @return this
		 */
		public Builder addListener(CrawlStoppedListener listener) {
			// Listeners are inserted at the front, so crawl-stopped listeners are notified in
			// reverse order of addition, unlike before-crawl listeners.
			crawlStoppedListeners.add(0, listener);
			return this;
		}
		
		/**
		 * Sets the list of listeners whose beforeCrawlStarted method will be called when an event is dispatched.
		 * @param beforeCrawlListeners A list of listeners whose beforeCrawlStarted method will be called when an event is dispatched
		 * @return this
		 */
		public Builder beforeCrawlStartedListeners(final List<BeforeCrawlStartedListener> beforeCrawlListeners) {
			// This replaces the list outright. Listeners added earlier are dropped, and later
			// addListener calls add to the caller's list.
			this.beforeCrawlListeners = beforeCrawlListeners;
			return this;
		}
		
		/**
		 * Sets the list of listeners whose crawlStopped method will be called when an event is dispatched.
		 * @param crawlStoppedListeners A list of listeners whose crawlStopped method will be called when an event is dispatched
		 * @return this
		 */
		public Builder crawlStoppedListeners(final List<CrawlStoppedListener> crawlStoppedListeners) {
			// As with beforeCrawlStartedListeners, later addListener calls insert at index 0 of
			// the caller's list.
			this.crawlStoppedListeners = crawlStoppedListeners;
			return this;
		}
	}
}
