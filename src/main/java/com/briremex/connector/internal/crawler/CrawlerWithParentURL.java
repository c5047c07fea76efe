/*
 * A Crawler whose parent URL can be read and replaced.
 */
package com.briremex.connector.internal.crawler;

import com.briremex.connector.Crawler;

public interface CrawlerWithParentURL extends Crawler{
    public void setParentURL(final String parentURL);
    public String getParentURL();
}
