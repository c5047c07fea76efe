package com.briremex.example;

import com.briremex.connector.BeforeCrawlStartedListener;
import com.briremex.connector.CrawlStoppedListener;
import com.briremex.connector.Crawler;

import org.apache.log4j.Logger;

/**
 * An example life-cycle listener: before the crawl it records when it started in the crawl state;
 * after the crawl it logs that value.
 */
public class ExampleListener implements BeforeCrawlStartedListener, CrawlStoppedListener {

    private static final Logger LOGGER = Logger.getLogger(ExampleListener.class);

    public void beforeCrawlStarted(final Crawler crawler) {
        crawler.setData("example-started", String.valueOf(System.currentTimeMillis() / 1000));
    }

    public void crawlStopped(final Crawler crawler) {
        LOGGER.info("The example crawl stopped; it started at " + crawler.getData("example-started"));
    }
}
