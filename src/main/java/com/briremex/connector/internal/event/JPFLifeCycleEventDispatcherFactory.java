/*
 * Builds a StandardLifeCycleEventDispatcher for one connector configuration. The plugin ID is read
 * from the options and normalized, then the plugin bridge for the configured collection and
 * protocol lists that plugin's LifeCycleEventListener classes, and the public no-argument
 * constructor of each class is collected. Each listener is then created and registered with the
 * builder according to the listener interfaces it implements, next to a crawler that writes to the
 * queue given at construction. A missing or failing constructor becomes a FatalConnectorException,
 * while a plugin ID the bridge rejects only logs a warning and yields no listeners.
 */
package com.briremex.connector.internal.event;

import com.briremex.connector.BeforeCrawlStartedListener;
import com.briremex.connector.CrawlStoppedListener;
import com.briremex.connector.FatalConnectorException;
import com.briremex.connector.LifeCycleEventListener;
import com.briremex.connector.internal.Options;
import com.briremex.connector.internal.crawler.LifeCycleEventCrawler;
import com.briremex.connector.internal.util.PluginUtils;
import com.briremex.libmisc.PluginBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A factory for creating instances of LifeCycleEventDispatcher. Using the provided Options, this 
 * class will locate and instantiate any LifeCycleEventListeners that are available to it 
 * with the help of the Java Plugin Framework. 
 */
public class JPFLifeCycleEventDispatcherFactory implements LifeCycleEventDispatcherFactory {
	private static final Logger LOGGER = Logger.getLogger(JPFLifeCycleEventDispatcherFactory.class.getName());
	/**
	 * Handed to every crawler this factory builds, so all dispatchers from one factory write to
	 * the same queue.
	 */
	private final BlockingQueue<Element> outputQueue;
	
	/**
	 * Creates a new instance of JPFLifeCycleEventDispatcherFactory that writes to the provided
	 * output queue.
	 * @param outputQueue the output queue to write to.
	 */
	public JPFLifeCycleEventDispatcherFactory(final BlockingQueue<Element> outputQueue) {
		this.outputQueue = outputQueue;
	}
	
	/**
	 * Creates an instance of LifeCycleEventDispatcher for the provided connector configuration.
	 * 
	 * @param options the configuration options of the connector
	 * @return a LifeCycleEventDispatcher 
	 * @throws IllegalArgumentException when there is a problem finding plugin information in the options
	 * @throws FatalConnectorException when there is a problem loading the listeners
	 */
	public StandardLifeCycleEventDispatcher createDispatcherFor(final Options options) {
		if(LOGGER.isTraceEnabled()) { LOGGER.trace("Creating a LifeCycleEventDispatcher."); }
		
		// The plugin ID is parsed here, outside any try block, so a missing ID escapes to the
		// caller as an IllegalArgumentException.
		final List<Constructor<LifeCycleEventListener>> listenerConstructors = findListenerConstructors(options);
		final StandardLifeCycleEventDispatcher.Builder builder = 
			new StandardLifeCycleEventDispatcher.Builder()
				.crawler(new LifeCycleEventCrawler.Builder().outputQueue(outputQueue).options(options).build());
		
		// A listener implementing both interfaces is registered twice, once per event, while one
		// implementing neither is created but never notified.
		addListenersTo(builder, listenerConstructors);
		
		return builder.build();
	}


	private List<Constructor<LifeCycleEventListener>> findListenerConstructors(final Options options) {
		String pluginId = parsePluginId(options);		
		return findConstructorsForPlugin(pluginId, options);
	}

	@SuppressWarnings("unchecked")
	private List<Constructor<LifeCycleEventListener>> findConstructorsForPlugin(final String pluginId, final Options options) {
		final List<Constructor<LifeCycleEventListener>> constructors = new LinkedList<Constructor<LifeCycleEventListener>>(); 
		if(LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Looking up lifecycle listener constructors for pluginId [%s]", pluginId)); }
			
		String protocol = options.getConnectorOption("protocol");
		String collection = options.getConnectorOption("collection");
		// For example, collection "CrawlIntegrate" and protocol "HTTP" give "CrawlIntegrate-HTTP";
		// if both are null the bridge name is "CONNECTOR".
		String pluginBridgeName = PluginUtils.buildPluginBridgeName(collection, protocol);
		
		PluginBridge pluginBridge = PluginBridge.getInstance(pluginBridgeName);
		try {
			// The unchecked cast is why the method carries the suppression annotation.
			List<Class<LifeCycleEventListener>> listenerClasses = 
				(List<Class<LifeCycleEventListener>>) pluginBridge.getAllClassesForExtensionPoint(
						LifeCycleEventListener.class, 
						pluginId);
			
			for(Class<LifeCycleEventListener> listenerClass : listenerClasses) {
				try {
					// getConstructor() finds only a public no-argument constructor; one class
					// without it aborts the whole lookup instead of being skipped.
					constructors.add(listenerClass.getConstructor());
				}
				catch(SecurityException e) {
					throw fatalException(listenerClass, e);
				}
				catch(NoSuchMethodException e) {
					throw fatalException(listenerClass, e);
				}
			}
		}
		catch(IllegalArgumentException e) {
			// The warning is logged either way, but the stack trace is attached only when debug
			// logging is on; the returned list stays empty.
			if(LOGGER.isDebugEnabled()) {
				LOGGER.warn(
						"No plugin with the name [" + pluginId + "] was found. " +
						"No life cycle event listeners will be loaded.", e
						);
			}
			else {
				LOGGER.warn(
						"No plugin with the name [" + pluginId + "] was found. " +
						"No life cycle event listeners will be loaded."
						);
			}
		}

		return constructors;
	}

	
	private void addListenersTo(
			final StandardLifeCycleEventDispatcher.Builder builder,
			List<Constructor<LifeCycleEventListener>> listenerConstructors) {
		
		if(LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Found [%d] life cycle event listeners.", listenerConstructors.size())); }
		
		for(Constructor<LifeCycleEventListener> constructor : listenerConstructors) {
			LifeCycleEventListener listener = createListener(constructor);
			if(LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Created listener of type [%s]", listener.getClass())); }
			if(listener instanceof BeforeCrawlStartedListener) {
				builder.addListener((BeforeCrawlStartedListener)listener);
				if(LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Listener [%s] implements the %s interface. It will be notified of before crawl started events.", listener.getClass(), BeforeCrawlStartedListener.class)); }
			}
			if(listener instanceof CrawlStoppedListener) {
				// Builder.addListener inserts crawl-stopped listeners at the front, so they are
				// notified in reverse discovery order, unlike before-crawl listeners.
				builder.addListener((CrawlStoppedListener)listener);
				if(LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Listener [%s] implements the %s interface. It will be notified of crawl stopped events.", listener.getClass(), CrawlStoppedListener.class)); }
			}
		}
	}

	private LifeCycleEventListener createListener(
			Constructor<LifeCycleEventListener> constructor) {
		try {
			// No arguments are passed, matching the no-argument constructor chosen earlier;
			// anything the listener's constructor throws arrives wrapped in
			// InvocationTargetException.
			return constructor.newInstance();
		}
		catch(IllegalArgumentException e) {
			throw fatalException(constructor.getDeclaringClass(), e);
		}
		catch(InstantiationException e) {
			throw fatalException(constructor.getDeclaringClass(), e);
		}
		catch(IllegalAccessException e) {
			throw fatalException(constructor.getDeclaringClass(), e);
		}
		catch(InvocationTargetException e) {
			throw fatalException(constructor.getDeclaringClass(), e);
		}
		catch(ClassCastException e) {
			throw fatalException(constructor.getDeclaringClass(), e);
		}
	}
	
	private String parsePluginId(final Options options) {
		String mainPluginName = options.getConnectorOption(PluginUtils.WORKER_ID_OPTION);
		// A null or empty option stops dispatcher creation, unlike a plugin ID the bridge does not
		// know.
		if(mainPluginName == null || mainPluginName.isEmpty()) {
			throw new IllegalArgumentException(
				"A plugin ID (" +
				PluginUtils.WORKER_ID_OPTION +
				") was not provided in the <crawl-extender> element " + 
				"provided by Velocity. Check that the connector seed "+ 
				"references the correct plugin ID.");
		}
		
		//if the mainPluginName starts with "plugin:" we need to strip that off
		if(mainPluginName.startsWith(PluginUtils.PLUGIN_ID_PREFIX)) {
			// For example, "plugin:foo@bar" becomes "foo@bar" here and "foo" after the base-name
			// step.
			mainPluginName = removePluginIdPrefix(mainPluginName);
		}
		else {
			//check if the classname needs to be translated...
			mainPluginName = PluginUtils.translateIfLegacy(mainPluginName);
		}
		// A legacy class name such as "com.briremex.connector.HTTPConnector" translates to
		// "http.plugin@http" and ends as "http.plugin"; an unrecognized name without the prefix
		// translates to an empty string and stays empty.
		mainPluginName = extractBasePluginName(mainPluginName);
			
		return mainPluginName;
	}

	private String removePluginIdPrefix(String mainPluginName) {
		return mainPluginName.substring(PluginUtils.PLUGIN_ID_PREFIX.length());
	}

	private String extractBasePluginName(String mainPluginName) {
		// The limit of 2 means only the first "@" splits; a name with no "@" is returned whole.
		return mainPluginName.split("@", 2)[0];
	}

	private FatalConnectorException fatalException(
			Class<?> listenerClass, Exception e) {
		// The message joins the listener class name with the cause's message, and the cause is
		// kept for the stack trace.
		return new FatalConnectorException(
				"Unable to create a lifecycle listener for " + listenerClass.getName() + ": " + e.getMessage(),
				e);
	}


}
