/*
 * Life-cycle callback that receives the crawler whose crawl has stopped.
 */
package com.briremex.connector;

public interface CrawlStoppedListener extends LifeCycleEventListener {
  public void crawlStopped(Crawler crawler);
}
