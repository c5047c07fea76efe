package com.briremex.connector;

/**
 * This enum defines reasons why a URL some framework thought needed to be
 * (re)crawled was not crawled by the connector.
 */
public enum Uncrawled
{
    /**
     * This URL reported a change id which indicates no change to the underlying document has occurred.
     * Therefore, it was not crawled.
     */
    unchanged,
    /**
     * For this URL, the connector could not determine if it existed.
     * Therefore, it was not crawled. We also do not know whether it changed.
     * Therefore, to be on the safe side, its old data has been kept intact.
     */
    missing
}
