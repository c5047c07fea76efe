package com.briremex.connector;

import com.briremex.connector.internal.crawler.CrawlerWithParentURL;
import com.briremex.connector.internal.crawler.NodeBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A Decorator for the Crawler interface, allowing one to intercept crawler
 * activity and either take other action or alter the data being sent to the
 * crawler. Implementations should override the {@link #acceptAndAlterEnqueue}
 * and {@link #acceptAndAlterRawXML} methods. These methods allow access to the
 * actual data being sent to the crawler and allow one to intercept and alter
 * the data being sent to the crawler.
 * 
 */
public abstract class FilterCrawler implements Crawler
{
	private static final Logger LOGGER = Logger.getLogger(FilterCrawler.class.getName());

	private static final NodeBuilder NODE_BUILDER = new NodeBuilder();

	/**
	 * Subclasses can reach the delegate directly through this field, which skips both filter
	 * hooks.
	 */
	protected final Crawler delegateCrawler;

	/**
	 * The implementation defined constructor for the decorator. The delegate
	 * crawler will be called after processing the data has completed.
	 * 
	 * @param delegateCrawler
	 *            The crawler to call after data has been accepted for sending.
	 */
	public FilterCrawler(final Crawler delegateCrawler)
	{
		this.delegateCrawler = delegateCrawler;
	}

	/**
	 * An implementation of this method should return true if the crawler should
	 * continue and attempt to send the data to the crawler, or false if the
	 * crawler should not send the data to the crawler (presumably because it
	 * has been handled in a different manner.) Data can be replaced or altered
	 * by using a set method of the provided element.
	 * 
	 * @param crawlURLNode
	 *            The element that was returned from the data originator
	 * @return true if the delegate crawler should receive the node that this
	 *         method is inspecting
	 */
	public boolean acceptAndAlterEnqueue(final Element crawlURLNode)
	{
		// The default accepts every node, so a subclass only needs to override the hook it cares
		// about.
		return true;
	}

	/**
	 * An implementation of this method should return true if the crawler should
	 * continue and attempt to send the data to the crawler, or false if the
	 * crawler should not send the data to the crawler (presumably because it
	 * has been handled in a different manner.) Data can be replaced or altered
	 * by using a set method of the provided element.
	 * 
	 * @param xmlNode
	 *            The element that was returned from the data originator
	 * @return true if the delegate crawler should receive the node that this
	 *         method is inspecting
	 */
	public boolean acceptAndAlterRawXML(final Element xmlNode)
	{
		// The default accepts every node, so a subclass only needs to override the hook it cares
		// about.
		return true;
	}

	/**
	 * Not part of this class's interface, this method simply returns the
	 * decorated crawler.
	 * 
	 * @return The Crawler that was delegated to when this class was
	 *         instantiated.
	 */
	public Crawler getDelegateCrawler()
	{
		return delegateCrawler;
	}

	/**
	 * Each node is passed to acceptAndAlterEnqueue in array order, and only the accepted ones are
	 * forwarded, in the same order. The filter may change a node in place before it is forwarded.
	 */
	public final void enqueueNodes(final Element[] nodes)
	{
		final List<Element> acceptedNodes = new LinkedList<Element>();
		for (final Element node : nodes)
		{
			if (acceptAndAlterEnqueue(node))
				acceptedNodes.add(node);
		}
		// When every node is rejected, or the input array is empty, the delegate is not called at
		// all. It never receives an empty batch.
		if (acceptedNodes.size() > 0)
			delegateCrawler.enqueueNodes(acceptedNodes.toArray(new Element[0]));
	}

	public final void sendRawXML(final Element xml)
	{
		if (acceptAndAlterRawXML(xml))
			delegateCrawler.sendRawXML(xml);
	}

	/**
	 * This overload and all the URL variants below build one element and route it through
	 * enqueueNodes. That way acceptAndAlterEnqueue sees every enqueued node.
	 */
	public final void enqueueNode(final ConnectorNode node)
	{
		enqueueNode(NODE_BUILDER.buildCrawlURLFrom(node));
	}

	public final void enqueueNode(final Element crawlURLNode)
	{
		enqueueNodes(new Element[] { crawlURLNode });
	}

	public final void enqueueNeverModifiedURL(final String url)
	{
		enqueueNode(NODE_BUILDER.buildNeverModifiedCrawlURLFor(url));
	}

	public final void enqueueURL(final String url)
	{
		enqueueNode(NODE_BUILDER.buildCrawlURLFor(url));
	}

	public final void enqueueURLWithChangeID(final String url, final String changeID)
	{
		enqueueNode(NODE_BUILDER.buildCrawlURLWithChangeIDFor(url, changeID));
	}

	public final void enqueueURLWithLastModified(final String url, final long lastModifiedDateInSec)
	{
		enqueueNode(NODE_BUILDER.buildCrawlURLWithLastModifiedFor(url, lastModifiedDateInSec));
	}

	public final void enqueueDeleteURL(final String url)
	{
		enqueueDeleteURL(url, false);
	}

	public final void enqueueDeleteURL(final String url, final boolean recursive)
	{
		enqueueNode(NODE_BUILDER.buildCrawlDeleteFor(url, recursive));
	}

	public final void sendStatus(final String status)
	{
		final String parentURL = getParentURL();

		// A status needs the parent URL found by walking the delegate chain. Without one the
		// status is logged and dropped. When it is sent, it goes through sendRawXML, so
		// acceptAndAlterRawXML can also filter it.
		if (parentURL == null || parentURL.isEmpty())
			LOGGER.warn(String.format("An attempt to send a status of [%s] to the crawler without a URL was made. The status was not sent.", status));
		else
			sendRawXML(NODE_BUILDER.buildStatusWith(status, getParentURL()));
	}

	public final String getCrawlOption(final String key)
	{
		return delegateCrawler.getCrawlOption(key);
	}

	/**
	 * Unlike getCrawlOption, the name-set getters are not final, so subclasses may override them.
	 */
	public Set<String> getCrawlOptionNames()
	{
		return delegateCrawler.getCrawlOptionNames();
	}

	public final String getConnectorOption(final String key)
	{
		return delegateCrawler.getConnectorOption(key);
	}

	public Set<String> getConnectorOptionNames()
	{
		return delegateCrawler.getConnectorOptionNames();
	}

	public final String getData(final String key)
	{
		return delegateCrawler.getData(key);
	}

	public final void setData(final String key, final String value)
	{
		delegateCrawler.setData(key, value);
	}

	public Set<String> getDataNames()
	{
		return delegateCrawler.getDataNames();
	}

	public final ConnectorNode createConnectorNode(final String url)
	{
		return delegateCrawler.createConnectorNode(url);
	}
	
	// Walks down the chain of delegates until a crawler that knows its
	// parent URL is found; returns null if there is none.
	private String getParentURL()
	{
		if (delegateCrawler instanceof FilterCrawler)
			return ((FilterCrawler) delegateCrawler).getParentURL();
		
		if (delegateCrawler instanceof CrawlerWithParentURL)
			return ((CrawlerWithParentURL) delegateCrawler).getParentURL();
		
		return null;
	}

}
