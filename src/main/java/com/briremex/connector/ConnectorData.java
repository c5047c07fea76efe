package com.briremex.connector;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.libmisc.EncodedNode;
import com.briremex.libmisc.Encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class is designed to send the output stream of data from the connector
 * back to VSE
 */
public class ConnectorData {

  /**
   * The size of this stream drives the byte limit, the rate limit and the status messages.
   */
  private ConnectorDataStream data;
  private long total_size;
  private long start_time;
  /**
   * The rate is in bytes per second; zero or a negative value turns rate limiting off.
   */
  private long rate = 0;
  /**
   * Zero means there is no byte limit.
   */
  private long max_size = 0;
  private String error;
  private String content_type;
  private String url;

  private String cache_id;

  private String vse_key;
  private boolean vse_key_normalized;
  private Set<String> acls;

  /**
   * The crawler this data is being sent to
   */
  private final Crawler crawler;

  //==========================================================
  // Constructor
  //==========================================================

  /**
   * Create a new ConnectorData for writing the output
   */
  public ConnectorData(final Crawler crawler) {
    // The rate budget is measured from construction, so idle time before the first append counts
    // toward it.
    start_time = System.currentTimeMillis();
    data = new ConnectorDataStream();
    this.crawler = crawler;
  }

  /**
   * Create a new ConnectorData for writing the output
   */
  @Deprecated
  public ConnectorData(final ConnectorWorker worker) {
    // Wraps the worker so status messages go through the Crawler interface.
    this(new ConnectorWorkerCrawlerAdaptor(worker));
  }

  //==========================================================
  // Private Classes
  //==========================================================

  private class ConnectorDataStream extends EncodedNode {

    /**
     * A status message is sent when more than 10 s or more than 128 KiB have passed since the last
     * one.
     */
    private final static long UPDATE_TIME = 10000;
    private final static long UPDATE_SIZE = 128 * 1024;

    private long last_update_time;
    private long last_update_size;

    private ConnectorDataStream() {
      last_update_time = System.currentTimeMillis();
      last_update_size = 0;
    }

    private String prettySize(final long size) {
      final String[] words = { "B", "KB", "MB", "GB" };

      int index = 0;
      float real_size = size;

      // For example, 1536 gives "1.50 KB", while exactly 1024 stays "1024.00 B". Sizes above GB
      // are still shown in GB.
      while (real_size > 1024.0f && index < words.length - 1) {
        real_size /= 1024.0f;
        index++;
      }

      return String.format("%.2f %s", real_size, words[index]);
    }

    // Sleep as needed to keep the transfer within the configured rate.
    private void maintainRate() throws IOException {
      if (rate > 0) {
        final long now = System.currentTimeMillis();
        final long elapsed = now - start_time;
        // The bytes are scaled to milliseconds before the division. With 150000 bytes at
        // 100000 B/s this allows 1500 ms, so the wait is 1500 ms minus the time already elapsed.
        final long wait = data.size() * 1000 / rate - elapsed;

        try {
          if (wait > 0) {
            Thread.sleep(wait);
          }
        } catch (final InterruptedException ie) {
          // The interrupt surfaces as an IOException so it fits the write signatures.
          final IOException ioe = new IOException("Interrupted while rate limiting");
          ioe.initCause(ie);
          throw ioe;
        }
      }
    }

    private void doUpdate() throws IOException, ConnectorDataLimitException {
      final long now = System.currentTimeMillis();
      final long size = size();

      // This check runs after the bytes are stored, so the stream already holds more than max_size
      // when the exception is thrown.
      if (max_size != 0 && size > max_size) {
        throw new ConnectorDataLimitException(
            "The data transferred exceeded the maximum allowed (" + max_size + " bytes)");
      }

      if (now - last_update_time > UPDATE_TIME || size - last_update_size > UPDATE_SIZE) {

        String text = null;
        final String read_string = prettySize(size);
        // A total of zero means the total is unknown; otherwise the status reads like "1.50 KB of
        // 2.00 MB".
        if (total_size != 0) {
          final String total_string = prettySize(total_size);
          text = read_string + " of " + total_string;
        } else {
          text = read_string;
        }

        crawler.sendStatus("transferred " + text);

        last_update_time = now;
        last_update_size = size;
      }

      // this comes last because we want to send the
      // status first.
      maintainRate();
    }

    /**
     * Every write variant stores the bytes first, then checks the limit, sends any status and
     * throttles.
     */
    @Override
    public void write(int b) throws IOException {
      super.write(b);
      doUpdate();
    }

    @Override
    public void write(byte[] b) throws IOException {
      super.write(b);
      doUpdate();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      super.write(b, off, len);
      doUpdate();
    }
  }

  //==========================================================
  // Public Methods
  //==========================================================

  /**
   * Create a limit on the data transfer rate in bytes per second
   */
  public void setMaxBytesPerSecond(final long rate) {
    this.rate = rate;
  }

  public void setMaxBytes(final long max) {
    max_size = max;
  }

  /**
   * Set a total size that will be transferred for the update method
   * @param size
   */
  public void setTotalSize(final long size) {
    total_size = size;
  }

  /**
   * Call this method each time a ACL entry is added
   */
  public void appendACLEntry(final String entry) {
    if (entry == null) {
      return;
    }

    if (acls == null) {
      // The HashSet collapses duplicate entries and does not keep insertion order in getACL.
      acls = new HashSet<String>();
    }

    acls.add(entry);
  }

  public void setACLSet(final Set<String> acls) {
    // The set is kept by reference and later appendACLEntry calls add to it, so an immutable set
    // such as getACLSet("") makes them throw.
    this.acls = acls;
  }

  public String getACL() {
    return ACLHelper.getACLString(acls);
  }

  public void setContentType(final String content_type) {
    this.content_type = content_type;
  }

  public void setCacheID(final String cacheID) {
    cache_id = cacheID;
  }

  public void setVSEKey(final String key) {
    vse_key = key;
  }

  public void setVSEKeyNormalized(final boolean normalized) {
    vse_key_normalized = normalized;
  }

  public void setURL(final String url) {
    this.url = url;
  }

  public void setError(final String error) {
    this.error = error;
  }

  public void setError(final String error, final String reason) {
    if (reason != null) {
      // For example, "fetch failed" with reason "timeout" stores "fetch failed: timeout".
      setError(error + ": " + reason);
    } else {
      setError(error);
    }
  }

  public void setEncoding(final Encoding encoding) {
    data.setEncoding(encoding);
  }

  /**
   * Append data from a byte array to the output of the this class
   * @param data
   * @param length
   * @throws IOException
   */
  public void append(final byte[] data, final int length) throws IOException {
    this.data.write(data, 0, length);
  }

  /**
   * Append data from a byte array to the output of the this class
   * @param data
   * @throws IOException
   */
  public void append(final byte[] data) throws IOException {
    append(data, data.length);
  }

  /**
   * Append data from a string to the output of the this class
   * @param str
   * @throws IOException
   */
  public void append(final String str) throws IOException {
    // The string is always encoded as UTF-8 bytes here.
    append(str.getBytes("UTF-8"));
  }

  /**
   * Append data from an XML element to the output of the this class
   * @param element
   * @throws IOException
   */
  public void append(final Element element) throws IOException {
    append(XmlUtils.nodeToString(element));
  }

  /**
   * Read the data from the input stream until it is completed
   * @param input
   * @throws IOException
   */
  public void readStream(final InputStream input) throws IOException {

    // The chunk is the same size as UPDATE_SIZE. A zero-byte read appends nothing, and the input
    // is left open.
    final byte[] chunk = new byte[128 * 1024];

    while (true) {
      final int read_size = input.read(chunk);
      if (read_size == -1) {
        break;
      }

      append(chunk, read_size);
    }
  }

  public OutputStream getOutputStream() {
    return data;
  }

  /**
   * Apply the data and the collected attributes to the node
   * @param node
   * @return the size of the data
   * @throws IOException
   */
  public long applyToElement(final Element node) throws IOException {
    data.setNode(node);

    if (content_type != null) {
      node.setAttribute(ConnectorConstants.CRAWL_DATA_CONTENT_TYPE_ATTR, content_type);
    }

    if (cache_id != null) {
      node.setAttribute(ConnectorConstants.CRAWL_DATA_CACHE_ID_ATTR, cache_id);
    }

    if (vse_key != null) {
      node.setAttribute(ConnectorConstants.CRAWL_DATA_VSE_KEY_ATTR, vse_key);

      if (vse_key_normalized) {
        node.setAttribute(ConnectorConstants.CRAWL_DATA_VSE_KEY_NORMALIZED_ATTR,
            ConnectorConstants.CRAWL_DATA_VSE_KEY_NORMALIZED_ATTR);
      }
    }

    if (url != null) {
      node.setAttribute(ConnectorConstants.CRAWL_URL_URL_ATTR, url);
    }

    if (error != null) {
      node.setAttribute(ConnectorConstants.CRAWL_URL_ERROR_ATTR, error);
    }

    final String acl = getACL();
    if (acl != null) {
      node.setAttribute(ConnectorConstants.CRAWL_DATA_ACL_ATTR, acl);
    }
    // This is the number of bytes written to the stream, not the size of the attributes.
    return data.size();
  }
}
