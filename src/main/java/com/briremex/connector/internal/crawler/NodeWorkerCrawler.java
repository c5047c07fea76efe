/*
 * A crawler whose parent URL can change during the run. setParentURL replaces it, and
 * ParentURLUpdatingBlockingQueue calls it each time it hands out a node, so later enqueues and
 * statuses refer to that node's URL.
 */
package com.briremex.connector.internal.crawler;

import java.util.concurrent.BlockingQueue;

import org.w3c.dom.Element;

public class NodeWorkerCrawler extends BaseCrawler implements CrawlerWithParentURL {
    private String parentURL;

	public NodeWorkerCrawler(final BlockingQueue<Element> outputQueue) {
        this(new Builder().outputQueue(outputQueue));
	}
    
    private NodeWorkerCrawler(final Builder builder) {
        super(builder);
        // Through the public constructor the builder's parentURL is never set, so the URL stays
        // null until setParentURL is called.
        this.parentURL = builder.parentURL;
    }
    
    @Override
    public String getParentURL() {
        return parentURL;
    }
    
    @Override
    public void setParentURL(final String parentUrl) {
        this.parentURL = parentUrl;
    }
    
    public static final class Builder extends BaseCrawler.BaseBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
        @Override
        public NodeWorkerCrawler build() {
            return new NodeWorkerCrawler(this);
        }
    }
}
