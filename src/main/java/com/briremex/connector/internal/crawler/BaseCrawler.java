/*
 * Implements the Crawler calls on top of one output queue. Each enqueue or state call builds an
 * XML element with a shared NodeBuilder, and enqueueNodes wraps elements in a
 * crawl-extender-enqueue element carrying the subclass's parent URL before sendRawXML puts it on
 * the queue. Crawl and connector options are read through the Options object, and connector state
 * lives in the map that Options.getData returns, which setData updates. Subclasses supply
 * getParentURL and a builder extending BaseBuilder.
 */
package com.briremex.connector.internal.crawler;

import com.briremex.connector.ConnectorNode;
import com.briremex.connector.Crawler;
import com.briremex.connector.ProcessNodeException;
import com.briremex.connector.internal.Options;
import com.briremex.connector.internal.util.ArgumentCheckUtils;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class BaseCrawler  implements Crawler {
	private static Logger LOGGER = Logger.getLogger(NodeWorkerCrawler.class);
	/**
	 * One NodeBuilder serves every crawler; its methods keep no state between calls, and each
	 * builds its element in a fresh document.
	 */
	private static final NodeBuilder NODE_BUILDER = new NodeBuilder();
    private final BlockingQueue<Element> outputQueue;
    private final Options options;
    private final ConcurrentMap<String, String> dataByKey;
		 
	protected BaseCrawler(final BaseBuilder<?> builder) {
        ArgumentCheckUtils.require("outputQueue",builder.outputQueue);
        this.outputQueue = builder.outputQueue;
        this.options = ArgumentCheckUtils.optional(builder.options, Options.EMPTY_OPTIONS);
        // setData writes into this map and getData reads from it, so state set during the run is
        // visible to later getData calls on this crawler.
        this.dataByKey = this.options.getData();
	}
    
    public BlockingQueue<Element> getOutputQueue() {
        return outputQueue;
    }
    public abstract String getParentURL();
    private String parentURL() {
        return getParentURL();
    }
    
    // Option methods
	@Override
	public String getCrawlOption(final String name) {
		return options.getCrawlOption(name);
	}

	@Override
	public Set<String> getCrawlOptionNames() {
		return options.getCrawlOptionNames();
	}

	@Override
	public String getConnectorOption(String name) {
		return options.getConnectorOption(name);
	}

	@Override
	public Set<String> getConnectorOptionNames() {
		return options.getConnectorOptionNames();
	}
	
	// Connector State Methods
	@Override
	public String getData(final String key) {
	  // A key that was never set yields an empty string rather than null.
	  if (dataByKey.get(key) == null) {
	    return "";
	  } else {
	    return dataByKey.get(key);
	  }
	}
	
	@Override
	public void setData(final String name, final String value) {
	  if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug(String.format("Updating state node [%s] to [%s]",name,value));
	  }
		// The state element goes through enqueueNode, so it is sent wrapped in
		// crawl-extender-enqueue with the parent URL, and it is queued before the local map is
		// updated.
		enqueueNode(NODE_BUILDER.buildCrawlStateFor(name, value));
		dataByKey.put(name, value);
	}

	@Override
	public Set<String> getDataNames() {
		// The key set is a view of the map, so names added later by setData appear in it.
		return this.dataByKey.keySet();
	}

    // Enqueuing methods
	@Override
	public ConnectorNode createConnectorNode(final String url) {
		return new ConnectorNode(this,NODE_BUILDER.buildCrawlURLFor(url));
	}

	@Override
	public void enqueueNode(final ConnectorNode node) {
		enqueueNode(NODE_BUILDER.buildCrawlURLFrom(node));
	}
    
    @Override
    public void enqueueNode(final Element node) {
        // Example: enqueueURL(u) builds crawl-url with url=u, this line wraps it in a one-element
        // array, and enqueueNodes sends a crawl-extender-enqueue element holding a copy of it.
        enqueueNodes(new Element[] {node});
    }

	@Override
	public void enqueueNodes(final Element[] nodes) {
		sendRawXML(NODE_BUILDER.wrapNodesInCrawlExtenderEnqueue(nodes,parentURL()));
	}
	
	@Override
    public void enqueueNeverModifiedURL(final String url) {
        enqueueNode(NODE_BUILDER.buildNeverModifiedCrawlURLFor(url));
	}
	
	@Override
	public void enqueueURL(final String url) {
		enqueueNode(NODE_BUILDER.buildCrawlURLFor(url));
	}
	
	@Override
	public void enqueueURLWithChangeID(final String url, final String changeId) {
		enqueueNode(NODE_BUILDER.buildCrawlURLWithChangeIDFor(url,changeId));
	}

	@Override
    public void enqueueURLWithLastModified(final String url, final long lastModifiedDateInSec) {
		enqueueNode(NODE_BUILDER.buildCrawlURLWithLastModifiedFor(url, lastModifiedDateInSec));
    }

	@Override
	public void enqueueDeleteURL(final String url) {
    	enqueueDeleteURL(url, false);
    }
	
    @Override
    public void enqueueDeleteURL(final String url, final boolean recursive) {
    	enqueueNode(NODE_BUILDER.buildCrawlDeleteFor(url,recursive));
    }

	@Override
	public void sendStatus(String status) {
        // A null or empty parent URL leaves no URL to report against, so the status is only logged
        // as a warning.
        if(parentURL() != null && !parentURL().isEmpty()) {
            sendRawXML(NODE_BUILDER.buildStatusWith(status,parentURL()));
        }
        else {
          LOGGER.warn(String.format("An attempt to send a status of [%s] to the crawler without a URL was made. The status was not sent.",status));
        }
    }

	@Override
    public void sendRawXML(Element node) {
        try {
            // put blocks while a bounded queue is full; an interrupt during that wait becomes a
            // ProcessNodeException with the cause attached.
            outputQueue.put(node);
        } catch (InterruptedException e) {
            throw new ProcessNodeException(
                    "Thread interrupted while trying to enqueue a node.", e);
        }
    }

    /**
     * The self-typed parameter lets each setter return the concrete subclass builder, so calls
     * chain without casts.
     */
    public static abstract class BaseBuilder<T extends BaseBuilder<T>> {
        private BlockingQueue<Element> outputQueue;
        private Options options = null;
        protected String parentURL;
        
        protected abstract T self();
        public abstract BaseCrawler build();
        
        public T reset() {
            outputQueue = null;
            options = null;
            // reset leaves parentURL empty rather than null, unlike a fresh builder, whose
            // parentURL starts as null.
            parentURL = "";
            return self();
        }

        public T outputQueue(BlockingQueue<Element> outputQueue) {
            this.outputQueue = outputQueue;
            return self();
        }

        public T options(Options options) {
            this.options = options;
            return self();
        }
        
        public T parentURL(String parentURL) {
            this.parentURL = parentURL;
            return self();
        }
    }
}
