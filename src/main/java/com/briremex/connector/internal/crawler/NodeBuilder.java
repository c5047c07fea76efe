/*
 * Builds the XML elements a crawler sends: crawl-url variants, crawl-delete,
 * crawl-extender-status, crawl-state and a crawl-extender-enqueue wrapper. Each element is created
 * as the root of its own new document, and a url attribute is added only for a non-null, non-empty
 * URL. Parser setup failures surface as ProcessNodeException.
 */
package com.briremex.connector.internal.crawler;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.ConnectorNode;
import com.briremex.connector.ProcessNodeException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeBuilder {
	public Element buildCrawlURLFrom(final ConnectorNode node) {
		// finishNode runs first so the node's element is complete; the element returned is the
		// node's own, not a copy.
		node.finishNode();
		return node.getElement();
	}
	
	public Element buildNeverModifiedCrawlURLFor(final String url) {
		final Element crawlUrl = buildCrawlURLFor(url);
		crawlUrl.setAttribute("never-modified", "never-modified");
		return crawlUrl;
	}
	
	public Element buildCrawlURLFor(final String url) {
		return createTagWithURL("crawl-url",url);
	}
	
	public Element buildCrawlURLWithChangeIDFor(final String url, final String changeId) {
		final Element crawlUrl = buildCrawlURLFor(url);
		crawlUrl.setAttribute("change-id", changeId);
		return crawlUrl;
	}
	
	public Element buildCrawlURLWithLastModifiedFor(final String url, final long lastModifiedDateInSec) {
		final Element crawlUrl = buildCrawlURLFor(url);
		// The seconds are written as a decimal string, so 1700 becomes last-modified-time="1700".
		crawlUrl.setAttribute("last-modified-time", String.valueOf(lastModifiedDateInSec));
		return crawlUrl;
	}
	
	public Element buildCrawlDeleteFor(final String url, final boolean recursive) {
        final Element crawlDelete = createTagWithURL("crawl-delete",url);
        if (recursive) {
            markRecursive(crawlDelete);
        }
		return crawlDelete;
	}
	
	public Element buildStatusWith(final String status, final String parentURL) {
		// Example: status "done" with parentURL "p" gives url="p" and status="p - done"; with an
		// empty parentURL there is no url attribute and the status is just "done".
		final Element crawlExtenderStatus = createTagWithURL("crawl-extender-status",parentURL);
        String statusMessage = status;
        if(parentURL != null && !parentURL.isEmpty()) {
            statusMessage = parentURL + " - " + status;
        }
		crawlExtenderStatus.setAttribute("status", statusMessage);
		return crawlExtenderStatus;
	}

	public Element buildCrawlStateFor(final String name, final String value) {
		final Document doc = createDocument();
    	final Element stateNode = doc.createElement("crawl-state");
    	doc.appendChild(stateNode);
    	stateNode.setAttribute("name", name);  
    	// The value goes into the element's text rather than an attribute.
    	stateNode.setTextContent(value);
	    return stateNode;
	}

	private Element wrapNodesIn(final Element[] nodes, final String containerTagName)
			throws ParserConfigurationException {
		try {
			// Calls XmlUtils directly rather than createDocument, so the runtime exception can be
			// unwrapped into the checked ParserConfigurationException declared here.
			final Document doc = XmlUtils.newDocument();
			final Element container = doc.createElement(containerTagName);
			doc.appendChild(container);
			for (final Element node : nodes) {
				// A deep import copies each node into the new document, so nodes from any document
				// can be wrapped and the originals stay unchanged.
				final Node imported = doc.importNode(node, true);
				container.appendChild(imported);
			}
			return container;
		}
	    catch (XmlUtils.ParserConfigurationRuntimeException e) {
	    	throw e.getParserConfigurationException();
	    }
	}
	
	public Element wrapNodesInCrawlExtenderEnqueue(final Element[] nodes, final String parentURL) {
		final Element crawlExtenderEnqueueNode = wrapNodes(nodes,"crawl-extender-enqueue");
		if(parentURL != null && !parentURL.isEmpty()) {
			crawlExtenderEnqueueNode.setAttribute("url", parentURL);
		}
		return crawlExtenderEnqueueNode;
	}

	// Private helper methods
	
	private Document createDocument() {
		try {
			return XmlUtils.newDocument();
		} catch (XmlUtils.ParserConfigurationRuntimeException e) {
			throw new ProcessNodeException("Unable to create a new DOM Document: "
					+ e.getParserConfigurationException().getMessage(),
					e.getParserConfigurationException());
		}
	}

	private Element wrapNodes(final Element[] nodes, final String tagName) {
		try {
	        return wrapNodesIn(nodes, tagName);
	    } catch (ParserConfigurationException e) {
	        // Turns the checked exception back into a ProcessNodeException, so callers of
	        // wrapNodesInCrawlExtenderEnqueue need not handle a checked exception.
	        throw new ProcessNodeException("Unable to wrap elements in an enqueue tag: "
	          + e.getMessage(), e);
	    }
	}

    private void markRecursive(final Element crawlDelete) {
		crawlDelete.setAttribute("recursive", "recursive");
	}
	
	private Element createTagWithURL(final String tagName, final String url) {
		final Document doc = createDocument();
    	final Element tagWithUrl = doc.createElement(tagName);
	    doc.appendChild(tagWithUrl);
	    if (url != null && !url.isEmpty()) {
	    	tagWithUrl.setAttribute("url", url);
	    }
        return tagWithUrl;
	}

}
