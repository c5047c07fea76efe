/*
 * A filter crawler that counts enqueues and aborts with EnqueueLimitReachedException once their
 * number exceeds ConnectorConstants.CONNECTOR_ENQUEUE_LIMIT. It forwards parent URL calls to the
 * wrapped crawler when that crawler supports them.
 */
package com.briremex.connector.internal.crawler;

import com.briremex.connector.ConnectorConstants;
import com.briremex.connector.Crawler;
import com.briremex.connector.EnqueueLimitReachedException;
import com.briremex.connector.FilterCrawler;

import org.w3c.dom.Element;

public class TestItCrawler extends FilterCrawler implements CrawlerWithParentURL {
    
    private int totalItemsEnqueued = 0;

    public TestItCrawler(final Crawler toWrap) {
		super(toWrap);
	}

	@Override
	public boolean acceptAndAlterEnqueue(final Element node) {
		throwExceptionIfTooManyEnqueues();
		return true;
	}

	private synchronized void throwExceptionIfTooManyEnqueues() {
        // The count goes up before the check and is never reset. With a limit of 3, the fourth
        // call throws, and so does every call after it. synchronized keeps concurrent increments
        // from being lost.
        totalItemsEnqueued++;
        if(tooManyEnqueues()) {
			throw new EnqueueLimitReachedException("The maximum number of nodes have been enqueued.");        	
        }
	}

	private boolean tooManyEnqueues() {
		return totalItemsEnqueued > ConnectorConstants.CONNECTOR_ENQUEUE_LIMIT;
	}
	
	@Override
	public Crawler getDelegateCrawler() {
		return this.delegateCrawler;
	}

    @Override
    public void setParentURL(String url) {
        if (this.delegateCrawler instanceof CrawlerWithParentURL) {
            ((CrawlerWithParentURL) this.delegateCrawler).setParentURL(url);
        }
    }
    
    @Override
    public String getParentURL() {
        if (this.delegateCrawler instanceof CrawlerWithParentURL) {
            return ((CrawlerWithParentURL) this.delegateCrawler).getParentURL();
        }
        // A delegate without a parent URL reports an empty string here, and setParentURL on it is
        // ignored.
        return "";
    }

}
