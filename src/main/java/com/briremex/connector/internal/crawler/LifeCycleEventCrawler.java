/*
 * A crawler whose parent URL is fixed at construction and never changes afterwards. The public
 * constructor goes through Builder, so the output queue and URL reach BaseCrawler the same way as
 * for the other subclass; options are never set on that builder.
 */
package com.briremex.connector.internal.crawler;

import com.briremex.connector.internal.util.ArgumentCheckUtils;

import java.util.concurrent.BlockingQueue;

import org.w3c.dom.Element;

public class LifeCycleEventCrawler extends BaseCrawler {
	private final String parentURL;
    
	public LifeCycleEventCrawler(final BlockingQueue<Element> outputQueue, final String parentUrl) {
        this(new Builder().outputQueue(outputQueue).parentURL(parentUrl));
	}
    
    private LifeCycleEventCrawler(final Builder builder) {
        super(builder);
        this.parentURL = ArgumentCheckUtils.optional(builder.parentURL);
    }

    @Override
    public String getParentURL() {
        return parentURL;
    }
    
    public static final class Builder extends BaseCrawler.BaseBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
        @Override
        public LifeCycleEventCrawler build() {
            return new LifeCycleEventCrawler(this);
        }
    }
}
