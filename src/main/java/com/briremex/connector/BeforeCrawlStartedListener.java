/*
 * Declares one lifecycle callback that is handed the Crawler instance.
 */
package com.briremex.connector;

public interface BeforeCrawlStartedListener extends LifeCycleEventListener {
  public void beforeCrawlStarted(final Crawler crawler);
}
