// Stand-in: a small working replacement for the outside class that names how crawl-data content
// is written into its element (the encoding attribute).
package com.briremex.libmisc;

public enum Encoding {
    /** the bytes as Base64 text */
    BASE64,
    /** the bytes as UTF-8 text */
    TEXT,
    /** the bytes parsed as XML, written as child nodes */
    XML
}
