/*
 * Gathers the element names, attribute names, fixed attribute values and option names of the XML
 * exchanged by the connector, plus two enqueue limit values and the test-it-mode option name.
 * ConnectorData, for one, writes the crawl-data attributes below onto a node in applyToElement,
 * and takes the url and error names from the crawl-url group. Every field is a compile-time
 * constant, so other classes inline its value when they are compiled and must be rebuilt after a
 * change. The private constructor means the class is used only through its static fields.
 */
package com.briremex.connector;

/**
 * The constants for communicating with VSE
 *
 */
public final class ConnectorConstants {
  // ----------------------------------------------------------------------

  /**
   * Default enqueue limit for connectors.
   */
  public static final int CONNECTOR_ENQUEUE_LIMIT = 25;

  /**
   * Value meaning that there is no enqueue limit.
   */
  public static final int NO_ENQUEUE_LIMIT = -1;

  /**
   * Constant for the name of test it mode option for the crawlers.
   */
  public static final String TEST_IT_MODE_OPTION = "test-it-mode";

  // ----------------------------------------------------------------------
  /**
   * Tags and attributes of crawl-url and crawl-delete nodes.
   */
  public static final String CRAWL_URL_TAG = "crawl-url";
  /**
   * ConnectorData.applyToElement also puts this attribute on crawl-data nodes, so renaming it
   * changes both element kinds.
   */
  public static final String CRAWL_URL_URL_ATTR = "url";
  public static final String CRAWL_URL_IP_ATTR = "ip";
  public static final String CRAWL_URL_I_IP_ATTR = "i-ip";
  public static final String CRAWL_URL_STATUS_ATTR = "status";
  /**
   * A value for the status attribute, not an attribute name.
   */
  public static final String CRAWL_URL_STATUS_COMPLETE = "complete";
  public static final String CRAWL_URL_WARNING_ATTR = "warning";
  /**
   * ConnectorData also writes this on crawl-data nodes; setError(error, reason) joins its
   * arguments as "error: reason", so ("fetch failed", "timeout") becomes "fetch failed: timeout".
   */
  public static final String CRAWL_URL_ERROR_ATTR = "error";
  public static final String CRAWL_URL_FILETIME_ATTR = "filetime";
  public static final String CRAWL_URL_SIZE_ATTR = "size";
  public static final String CRAWL_URL_SPEED_ATTR = "speed";
  public static final String CRAWL_URL_AT_ATTR = "at";
  public static final String CRAWL_URL_UNCRAWLED_ATTR = "uncrawled";
  /**
   * The two constants after the uncrawled attribute are values it may hold, not attribute names.
   */
  public static final String CRAWL_URL_UNCRAWLED_UNCHANGED = "unchanged";
  public static final String CRAWL_URL_UNCRAWLED_MISSING = "missing";

  public static final String CRAWL_URL_CRAWLED_LOCALLY_ATTR = "crawled-locally";
  public static final String CRAWL_URL_PREVIOUS_ACL_ATTR = "previous-acl";

  public static final String CRAWL_URL_FORCED_VSE_KEY_ATTR = "forced-vse-key";
  public static final String CRAWL_URL_FORCED_VSE_KEY_NORMALIZED_ATTR = "forced-vse-key-normalized";
  public static final String CRAWL_URL_VSE_KEY_ATTR = "vse-key";
  public static final String CRAWL_URL_VSE_KEY_NORMALIZED_ATTR = "vse-key-normalized";
  /**
   * Holds the same string as C_OPTION_DEFAULT_ACL_OPT, yet the two are separate constants, so
   * changing one leaves the other.
   */
  public static final String CRAWL_URL_DEFAULT_ACL = "default-acl";
  public static final String CRAWL_URL_NEVER_MODIFIED_ATTR = "never-modified";
  public static final String CRAWL_URL_LAST_MODIFIED_TIME_ATTR = "last-modified-time";
  public static final String CRAWL_URL_CHANGE_ID_ATTR = "change-id";

  public static final String CRAWL_URL_PARENT_URL_ATTR = "parent-url";
  public static final String CRAWL_URL_PARENT_URL_NORMALIZED_ATTR = "parent-url-normalized";

  public static final String CRAWL_DELETE_TAG = "crawl-delete";
  /**
   * Same strings as the crawl-url and crawl-data vse-key names but declared apart, so each
   * element's name can change alone.
   */
  public static final String CRAWL_DELETE_VSE_KEY_ATTR = "vse-key";
  public static final String CRAWL_DELETE_VSE_KEY_NORMALIZED_ATTR = "vse-key-normalized";
  public static final String CRAWL_DELETE_RECURSIVE_ATTR = "recursive";
  /**
   * Attribute and value share the text "recursive", so a recursive delete carries
   * recursive="recursive".
   */
  public static final String CRAWL_DELETE_RECURSIVE_VALUE = "recursive";
  // ----------------------------------------------------------------------

  public static final String CRAWL_DATA_TAG = "crawl-data";
  /**
   * ConnectorData writes this only when a content type was set; a null type leaves the attribute
   * off.
   */
  public static final String CRAWL_DATA_CONTENT_TYPE_ATTR = "content-type";

  /**
   * ConnectorData fills this with its ACL entries joined by newlines through ACLHelper, and leaves
   * it off when there are no entries; entries a and b give a, a newline, then b, in the set's
   * iteration order.
   */
  public static final String CRAWL_DATA_ACL_ATTR = "acl";
  public static final String CRAWL_DATA_ANCHOR_ATTR = "anchor";
  public static final String CRAWL_DATA_CACHE_ID_ATTR = "cache-id";

  public static final String CRAWL_DATA_VSE_KEY_ATTR = "vse-key";

  /**
   * Set only when a vse-key is present and flagged normalized, and its value is this same name,
   * vse-key-normalized, in place of a boolean.
   */
  public static final String CRAWL_DATA_VSE_KEY_NORMALIZED_ATTR = "vse-key-normalized";

  // -------------------------------------------------------------------
  /**
   * Tags for crawl and curl options.
   */
  public static final String CRAWL_OPTIONS_TAG = "crawl-options";
  public static final String CRAWL_OPTION_TAG = "crawl-option";
  public static final String CURL_OPTIONS_TAG = "curl-options";
  public static final String CURL_OPTION_TAG = "curl-option";

  // -----------------------------------------------------------------------
  public static final String CRAWL_STATE_TAG = "crawl-state";

  public static final String C_OPTION_NAME_ATTR = "name";
  public static final String C_OPTION_VALUE_ATTR = "value";

  public static final String C_OPTION_USER_PASSWORD_OPT = "user-password";
  public static final String C_OPTION_TIMEOUT_OPT = "timeout";
  public static final String C_OPTION_DEFAULT_ALLOW_OPT = "default-allow";
  public static final String C_OPTION_ALLOW = "allow";
  public static final String C_OPTION_ENABLE_ACL_OPT = "enable-acl";
  public static final String C_OPTION_ENABLE_CACHING_OPT = "enable-cache";
  public static final String C_OPTION_CONNECT_TIMEOUT_OPT = "connect-timeout";
  public static final String C_OPTION_DEFAULT_ACL_OPT = "default-acl";

  public static final String C_OPTION_ROBOTS_OPT = "robots";
  public static final String C_OPTION_NO_FOLLOW = "no-follow";
  public static final String C_OPTION_EXPIRES_OPT = "expires";
  // -----------------------------------------------------------------------

  /**
   * Tags and attributes of the crawl extender configuration.
   */
  public static final String EXTENDER_TAG = "crawl-extender";
  public static final String EXTENDER_PROTOCOL_ATTR = "protocol";
  public static final String EXTENDER_COLLECTION_NAME_ATTR = "collection";
  public static final String TOKEN_TAG = "crawl-extender-token";
  public static final String TOKEN_TOKEN_ATTR = "token";
  // -----------------------------------------------------------------------
  public static final String OPTION_TAG = "crawl-extender-option";
  public static final String OPTION_NAME_ATTR = "name";
  // -----------------------------------------------------------------------
  public static final String ENQUEUE_TAG = "crawl-extender-enqueue";

  public static final String COMPLETE_TAG = "crawl-extender-complete";

  public static final String STATUS_TAG = "crawl-extender-status";
  /**
   * Same text as CRAWL_URL_STATUS_ATTR but a separate constant tied to the status tag.
   */
  public static final String STATUS_STATUS_ATTR = "status";

  /**
   * Tag for the crawl state of the old crawl.
   */
  public static final String OLD_CRAWL_TAG = "old-crawl";

  // -----------------------------------------------------------------------
  /**
   * Tag and node for stopping work.
   */
  public static final String STOP_TAG = "stop-working";
  /**
   * Built from STOP_TAG at compile time, it reads "<stop-working/>": a self-closing element with
   * no attributes, which follows any rename of STOP_TAG.
   */
  public static final String STOP_NODE = "<" + STOP_TAG + "/>";

  /**
   * Option naming the cache location.
   */
  public static final String C_OPTION_CACHE_LOCATION = "cache-location";
//====================================================================
  // Constructor
//====================================================================
  private ConnectorConstants() {
    // prevent instantiation
  }
}
