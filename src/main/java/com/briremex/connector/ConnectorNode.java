package com.briremex.connector;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.internal.Options;
import com.briremex.libmisc.Encryption;
import com.briremex.libmisc.URL;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** ConnectorNode represents a node being crawled by the connector.
 */
public class ConnectorNode {
   /** the crawler this node belongs to */
   private final Crawler crawler;

   /** the XML Element of the node */
   private Element node;

   /**
    * Per-node overrides read from the node's curl-options child. Never null: it is EMPTY_OPTIONS
    * when that child is absent, so lookups fall through to the crawler.
    */
   private final Options  nodeOptions;

   /** url of the node */
   private String url;

   /** ip of the node */
   private String ip;
   
   /** the time this node started */
   private long start_time;

   /** the total time for the node */
   private double elapsed_time;

   /** the last time this node was modified */
   private Date last_modified;

   /** uncrawled type */
   private String uncrawled_type;

   /** True if and only if this node was crawled locally. */
   private boolean crawled_locally = false;

   /** True if and only if this node is complete. */
   private boolean is_complete = false;

   /** the warning text or null if no warning */
   private String warning_text;

   /** the error text or null if no error */
   private String error_text;

   /** indicates whether we instructed the Briremex crawler to not follow
       links from this node */
   private boolean no_follow;

   /** name of the groups that have access to this node */
   private Set<String> acl_list;
   
   /** set of the previous acl's */
   private Set<String> previous_acl_list;
   
   /** the key of the connector that crawled this node */
   private String vse_key;

   /** is the vse key normalized */
   private boolean is_vse_key_normalized = false;

   /**
    * When set, finishNode writes the key as forced-vse-key and the normalized marker as
    * forced-vse-key-normalized, instead of vse-key and vse-key-normalized.
    */
   private boolean is_vse_key_forced = false;

   /** the children that will be appended to the node */
   private List<Element> children;
   
   /** all of the data for the node */
   private ArrayList<ConnectorData> all_data;

   /** should the data be associated with the url */
   private boolean associate_data;
   
   /** the Windows SharePoint Services change-id **/
   private String changeID;
   
   /** The full path of the parent node **/
   private String parentURL;
   
   /** flag that indicates if the parent URL was normalized **/
   private boolean isParentURLNormalized;
   
   /**
    * Set at the very end of finishNode so that later calls return at once. Without it, children
    * and crawl-data would be appended to the element a second time.
    */
   private boolean nodeFinished = false;

   /** Create a node for the connector for the given worker.
       @param worker the worker for this node
       @param node the xml element, nodes are only to be created by workers
    */
   @Deprecated
   public ConnectorNode(ConnectorWorker worker, Element node){
      this(new ConnectorWorkerCrawlerAdaptor(worker),node);
   }
   
   /** Create a node for the connector for the given crawler.
       @param crawler the crawler for this node
       @param node the xml element, nodes are only to be created by workers
    */
   public ConnectorNode(Crawler crawler, Element node) {
      this.crawler = crawler;
      this.node = node;

      all_data = new ArrayList<ConnectorData>();
      start_time = System.currentTimeMillis();
      // Defaults to true, so finishNode adds the robots no-follow curl-option unless
      // setNoFollow(false) is called first.
      no_follow = true;
      
      Element optionsNode = XmlUtils.getFirstChildByName(node, "curl-options");
      // Seeded from the attribute's presence. finishNode then writes or removes that attribute to
      // match this flag.
      this.isParentURLNormalized = node.hasAttribute("parent-url-normalized");
      if ( optionsNode == null ){
         this.nodeOptions = Options.EMPTY_OPTIONS;
      } else {
         this.nodeOptions = new Options(optionsNode);
      }
   }

   /** Get the xml element that is this node */
   public Element getElement() {
      return node;
   }

   /** Return the url of the node as it entered the Briremex crawler */
   public String getURL() {
      // Cached on first call. A missing url attribute yields the empty string, per DOM
      // getAttribute, and that empty string is cached too.
      if(null == url){
         url = node.getAttribute("url");
      }
      return url;
   }

   /** Return the ip of the node selected by the i-ip index, or null if not set */
   public String getIP() {
      if(null == ip){
         boolean valid = node.hasAttribute("i-ip");
         if(valid){
            String val = node.getAttribute("i-ip");
            int i = Integer.parseInt(val);
            val = node.getAttribute("ip");
            String[] ip_list = val.split(" ");
            ip = ip_list[i];
         }
      }
      return ip;
   }

   /** Set an attribute in the node */
   public void setAttribute(String name, String value) {
      node.setAttribute(name, value);
   }

   /** Get an attribute in the node, or null if not found */
   public String getAttribute(String name) {
      if (node.hasAttribute(name)) {
         return node.getAttribute(name);
      }
      return null;
   }

   /**
    * Set the Windows SharePoint Services change-id.
    *
    * @param changeID the Windows SharePoint Services change-id
    */
   public void setChangeID(String changeID) {
      this.changeID = changeID;
   }

   /**
    * Return the Windows SharePoint Services change-id.
    * <p>
    * Returns null if the node has not explicitly 
    * set the change-id and has no change-id attribute.
    *
    * @return the Windows SharePoint Services change-id
    */
   public String getChangeID() {
      // A value set through setChangeID takes precedence over the change-id attribute.
      if (null == changeID && node.hasAttribute("change-id")) {
         changeID = node.getAttribute("change-id");
      }
      return changeID;
   }

    /**
    * Set the Parent URL.
    *
    * @param parentURL The full path of the parent node
    */
    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }
    
    /** 
    * Return the full path of the parent node.
    * <p>
    * Returns null if the node has not explicitly 
    * set the parent URL and has no parent-url attribute.
    * 
    * @return The full path of the parent node.
    */
    public String getParentURL() {
        if (null == parentURL && node.hasAttribute("parent-url")) {
            parentURL = node.getAttribute("parent-url");
        }
        return parentURL;
    }

    public boolean isParentURLNormalized() {
        return this.isParentURLNormalized;
    }
    
   public void setParentURLNormalized(boolean isNormalized) {
       this.isParentURLNormalized = isNormalized;
   }

   /** Set the last modified date in the node */
   public void setLastModified(Date date) {
      last_modified = date;
   }

   /** Return the last modified date, or null if not set */
   public Date getLastModified() {
      if (null == last_modified && node.hasAttribute("filetime")) {
         String val = node.getAttribute("filetime");
         long modified_date = Long.parseLong(val);
         // filetime holds seconds since the epoch, so 1500 becomes 1,500,000 ms. finishNode writes
         // it back in whole seconds, dropping any milliseconds.
         last_modified = new Date(modified_date*1000);
		}
      return last_modified;
   }

   /** 
    * Return the last modified date, or null if not set.
    *
    * This method searches the node's attributes for
    * the last modified date. Analyzing the list of possible
    * attribute names in order of appearance in the possible
    * attribute names list.
    *
    * @param possibleAttributeNames a list of possible attribute names
    * that may contain the last modified date
    */
    public Date getLastModified(List<String> possibleAttributeNames) {
        // Only the first listed name present on the node is parsed. A date already set, or cached
        // by either getLastModified, skips the search.
        if (null == last_modified) {
            String possibleAttributeName;
            Iterator<String> it = possibleAttributeNames.iterator();
            while (it.hasNext()) {
                possibleAttributeName = it.next();
                if (node.hasAttribute(possibleAttributeName)) {
                    String val = node.getAttribute(possibleAttributeName);
                    long modified_date = Long.parseLong(val);
                    last_modified = new Date(modified_date*1000);
                    break;
                }
            }
        }
        return last_modified;
    }

    /** Sets the status of this node to uncrawled and set the type. */
    public void setUncrawled(Uncrawled uncrawled) {
        uncrawled_type = uncrawled.toString();
    }

	  public void setIsComplete(boolean is_complete) {
       this.is_complete = is_complete;
	  }
   
    /** Set the vse key of the node */
    public void setVSEKey(String vse_key) {
       this.vse_key = vse_key;
    }

   /** Set whether or not the vse key was normalized */
    public void setIsVSEKeyNormalized(boolean is_vse_key_normalized) {
       this.is_vse_key_normalized = is_vse_key_normalized;
    }

    public void setIsVSEKeyForced(boolean is_vse_key_forced){
       this.is_vse_key_forced = is_vse_key_forced;
    }
    
	/** Set if the node was crawled by this connector */
    public void setCrawledLocally(boolean crawled_locally) {
        this.crawled_locally = crawled_locally;
    }
    
   /** Set the warning text in the node */
   public void setWarning(String warning) {
      warning_text = warning;
   }

   /** Set the error text in the node */
   public void setError(String error) {
      error_text = error;
   }

   /** Set the error text in the node, appending given message */
   public void setError(String error, String reason) {
      if(null != reason){
         error_text = error+": "+reason;
      } else {
         error_text = error;
      }
   }

   /**
    * Gets substring between ':' separators, where field designates
    * function argument
    */
   private String getUserInfo(int field) {
      try {
         // A URL that does not parse as a URI is treated like one with no user info, and the
         // option is used instead.
         URI uri = new URI(getURL());
         String userpass = uri.getRawUserInfo();

         if (userpass != null) {
            // Field 0 is the user name and field 1 the password. Splitting happens before
            // unescaping, so an escaped colon survives: "u:p%3Aw" gives password "p:w".
            String[] parts = userpass.split(":");
            if (parts.length > field) {
               return URL.unescape(parts[field]);
            }
         }
      } catch (URISyntaxException e) {}

      // If nothing found in URI, must be in defaults
      String userpass = getOption("user-password");
      if (userpass == null) {
         return null;
      }
      String[] parts = userpass.split(":");

      if (parts.length > field) {
         if (field == 1) {
            String decrypted = null;
            try {
               // The password in the user-password option is stored encrypted. A decrypt failure
               // is fatal to the whole connector. A null result falls back to the unescaped raw
               // text.
               decrypted = Encryption.decrypt(parts[field]);
            } catch (IOException e) {
               throw new FatalConnectorException("Unable to decrypt username and password", e);
            }
            if (decrypted != null) {
               // a decrypted password is returned without unescaping
               return decrypted;
            }
         }
         return URL.unescape(parts[field]);
      }
      return null;
   }

   /**
    * Gets username found in a Briremex style url, or in the
    * user-password option.
    * 
    * @return  The username found, or null if none.
    */
   public String getUsername() {
      return getUserInfo(0);
   }
   
   /**
    * Gets domain and username separately, if found in a
    * Briremex style url or the user-password option.
    *
    * @return  The domain and username as array of length 2,
    *          null if no domain and username separated by
    *          a backslash.
    */
   public String[] getDomainAndUsername() {
      String username = getUsername();
      if (username == null) {
         return null;
      }
      // The regex matches a single backslash. "CORP\jsmith" gives {"CORP", "jsmith"}. No
      // backslash, or more than one, gives null.
      String[] parts = username.split("\\\\");
      if (parts.length != 2) {
         return null; // Doesn't look like DOMAIN\Account
      }
      return parts;
   }

   
   /**
    * Gets password found in a Briremex style url, or in the
    * user-password option.
    * 
    * @return  The password found, or null if none.
    */
   public String getPassword() {
      return getUserInfo(1);
   }

   /** 
    * Get the option by name for this node.
    * Returns node override otherwise general option from options.xml.
    * Returns null if neither node or options.xml have the option.
    */
   public String getConnectorOption(String name) {
      // The node's curl-options override wins over the crawler-wide connector option of the same
      // name.
      if( nodeOptions != null && nodeOptions.getConnectorOption(name) != null)
         return nodeOptions.getConnectorOption(name);
      return crawler.getConnectorOption(name);
   }
   
   /** Get the option as a long. Return the default if not set. */
   public long getConnectorOptionLong(String name, long def) {
      return parseLong(getConnectorOption(name), def);
   }

   /**
    * Get the option as a boolean.
    * Returns the default if not set.
    */
   public boolean getConnectorOptionBoolean(String name, boolean def) {
      return parseBoolean(name, getConnectorOption(name), def);
   }

   /**
    * Get the combined set of connector option names for the node.
    */
   public Set<String> getConnectorOptionNames(){
      Set<String> nameSet = new HashSet<String>();
      // Node and crawler names are merged, so a name overridden on the node appears once.
      nameSet.addAll(nodeOptions.getConnectorOptionNames());
      nameSet.addAll(crawler.getConnectorOptionNames());
      return nameSet;
   }

   /**
    * Get the option by name for this current node.
    * return the node override if set, otherwise return the general option.
    * If neither are set, null is returned.
    */
   public String getOption(String name) {
      if( nodeOptions != null && nodeOptions.getCrawlOption(name) != null)
         return nodeOptions.getCrawlOption(name);
      return crawler.getCrawlOption(name);
   }

   /** Get the option as a long. Return the default if not set. */
   public long getOptionLong(String name, long def) {
      return parseLong(getOption(name), def);
   }

   /**
    * Get the option as a boolean.
    * Returns the default if not set.
    */
   public boolean getOptionBoolean(String name, boolean def) {
      return parseBoolean(name, getOption(name), def);
   }

   public Set<String> getOptionNames(){
      Set<String> nameSet = new HashSet<String>();
      nameSet.addAll(nodeOptions.getCrawlOptionNames());
      nameSet.addAll(crawler.getCrawlOptionNames());
      return nameSet;
   }

   /** Utility function for parsing a long */
   private long parseLong(String val, long def) {
      if (val == null) {
         return def;
      }
      // A non-numeric value throws NumberFormatException rather than returning the default.
      return Long.parseLong(val);
   }

   /** Utility function for parsing a boolean */
   private boolean parseBoolean(String name, String val, boolean def) {
      // Rules: a null or blank value gives the default; "true" (any case, trimmed) is true; a
      // value equal to the option's own name, such as robots="robots", is true; "false" is false;
      // anything else must be an integer, where non-zero means true. The name match and the
      // integer parse use the untrimmed value.
      if (val == null || val.isEmpty() || val.trim().isEmpty()) {
         return def;
      }
      if (val.trim().equalsIgnoreCase("true")) {
         return true;
      } else if (val.equalsIgnoreCase(name)) { 
         return true;
      } else if (val.trim().equalsIgnoreCase("false")) {
         return false;
      } else {
         int i_val = Integer.parseInt(val);
         return i_val != 0;
      }
   }
   
   /**
    *  Return in milliseconds the greatest amount of time the individual
    *  ConnectorNode can run before being cancelled. Or <= 0 if no limit.
    */
   protected long getMaximumRunningTime() {
      long val = getOptionLong("timeout", -1);
      // Leave non-positive values (no limit) unchanged
      if (val > 0) {
         // The option is in seconds, so timeout=30 gives 30000 ms.
         val *= 1000;
      }
      return val;
   }

   /** Return the maximum number of bytes per second that can be downloaded */
   protected long getMaximumBytesPerSecond() {
      // The option is in KB/s, so throttle-kbs-in=64 gives 65536 bytes per second. Unset gives 0.
      return 1024 * getOptionLong("throttle-kbs-in",0);
   }

   /** Return the maximum number of bytes that can be downloaded */
   protected long getMaximumBytes() {
      return getOptionLong("max-bytes", 0);
   }

   /**
    * To get access to a new ConnectorData object that will have it's
    * data returned back to the Briremex crawler to be indexed. This
    * method should be called just after writing to the previous data
    * object has been completely written.
    * If this method is never called by the Connector, getting the data
    * object is done implicitly.
    * @return a new data object
    * @see #currentData()
    */
   public ConnectorData nextData() {
      // Limits are copied when the object is created. Options changed afterwards do not affect
      // data objects that already exist.
      ConnectorData new_data = new ConnectorData(crawler);
      new_data.setMaxBytesPerSecond(getMaximumBytesPerSecond());
      new_data.setMaxBytes(getMaximumBytes());
      all_data.add(new_data);
      return new_data;
   }

   /**
    * Get access to the current ConnectorData object that will have it's
    * data returned back to the Briremex crawler to be indexed. If
    * no data object exists yet, a new one is created. This method
    * should be called just before any data for a ConnectorData object is
    * written.
    * If this method is never called by the Connector, getting the data
    * object is done implicitly.
    * @return the current data object
    * @see #nextData()
    */
   public ConnectorData currentData() {
      if(all_data.isEmpty()){
         return nextData();
      }
      // The most recently created data object is the current one.
      return all_data.get(all_data.size()-1);
   }

   public int getDataCount(){
      return all_data.size();
   }
   
   /**
    * Whether data written to ConnectorData objects should have the
    * anchor attribute set equal to this url.
    * @param a whether or not to put the anchor attribute for this url
    */
   public void associateDataWithURL(boolean a) {
      associate_data = a;
   }

   /**
    * Set that the vse crawler's links should not follow this link.
    */
   public void setNoFollow(boolean a) {
      no_follow = a;
   }

   /**
    * Call this method when the node is finished. Writes the collected
    * state into the node's element; later calls do nothing.
    */
   public void finishNode() {
       if (nodeFinished) {
           return;
       }
      // get the total elapsed time, using one second if none elapsed
      elapsed_time = System.currentTimeMillis();
      elapsed_time -= start_time;
      elapsed_time /= 1000;
      if (elapsed_time == 0) elapsed_time = 1;
      // append any children that may needed to be appended
      if (null != children) {
         Iterator<Element> i = children.iterator();
         Element child;

         while (i.hasNext()) {
            child = i.next();

            // Deep-imported because a child may belong to another document, and appending a
            // foreign node would throw. Changes made to the original child afterwards are not
            // reflected.
            Node newChild =
               node.getOwnerDocument().importNode(child, true);

            node.appendChild(newChild);
         }
      }
      
      // set various items in the element
      if (null != uncrawled_type) {
         node.setAttribute("uncrawled", uncrawled_type);
      }
      
      if (crawled_locally) {
         node.setAttribute("crawled-locally", "crawled-locally");
      }
      
      if (is_complete) {
         node.setAttribute("status", "complete");
      }
      
      if (null != vse_key) {
         if(is_vse_key_forced){
            node.setAttribute("forced-vse-key", vse_key);
         }else{
            node.setAttribute("vse-key", vse_key);
         }
         if (is_vse_key_normalized){
            if(is_vse_key_forced){
               node.setAttribute("forced-vse-key-normalized","forced-vse-key-normalized");
            }else{
               node.setAttribute("vse-key-normalized","vse-key-normalized");
            }
         }
      }
      
      // Start time in whole seconds since the epoch.
      node.setAttribute("at", String.valueOf(start_time / 1000));

      if (null != last_modified) {
         long time = last_modified.getTime();
         time/=1000; // 1000 milliseconds per second
         String val = String.valueOf(time);
         node.setAttribute("filetime", val);
      }
      if (null != changeID) {
         node.setAttribute("change-id", changeID);
      }
      
      if (null != parentURL) {
         node.setAttribute("parent-url", parentURL);
      }
      
      if (isParentURLNormalized) {
          node.setAttribute("parent-url-normalized", "parent-url-normalized");
      } else {
          // Removed so that a flag cleared with setParentURLNormalized(false) does not leave the
          // attribute from the incoming element.
          node.removeAttribute("parent-url-normalized");
      }
      
      if (no_follow) {
         // Has no effect when the node has no curl-options element.
         setNoFollow();
      }
      String previous_acl = getPreviousACLString();
      if ( previous_acl != null ){
         node.setAttribute("previous-acl", previous_acl);
      }
      String acl = getACLString();
      if ( acl != null ){
         node.setAttribute("default-acl", acl);
      }
      // Must run before the error attribute is written, because a crawl-data failure sets
      // error_text here.
      appendDataNodes();

      if (null != error_text) {
         node.setAttribute("error", error_text);
      }

      if (null != warning_text) {
         node.setAttribute("warning", warning_text);
      }

      nodeFinished = true;
   }

   /**
    * Set the no follow option by adding a "robots" option to the
    * curl-options for the node.
    */
   private void setNoFollow() {
      Element options = XmlUtils.getFirstChildByName(node, "curl-options");

      if (null == options) {
         return;
      }

      Document doc = options.getOwnerDocument();
      Element option = doc.createElement("curl-option");
      option.setAttribute("name", "robots");
      Text tn = doc.createTextNode("no-follow");
      option.appendChild(tn);

      Node first_child = options.getFirstChild();
      // The robots option goes first. With no existing children, insertBefore with null simply
      // appends.
      options.insertBefore(option, first_child);
   }

   /**
    * construct the crawl-data nodes from the connector's data objects and
    * append them, along with size and speed, to the node.
    */
   private boolean appendDataNodes() {
      
      // make sure we have data to append
      if (all_data.isEmpty()) {
         // With no data, neither size nor speed is written.
         return true;
      }

      // get data information and append it to the xml element
      long total_data_size = 0;

      for (int i = 0; i < all_data.size(); i++) {
         Document document = node.getOwnerDocument();
         ConnectorData data = all_data.get(i);
         Element crawl_data =
            document.createElement("crawl-data");
         try{
            total_data_size +=  data.applyToElement(crawl_data);
         }catch(IOException ioe){
            setError("Could not create the crawl-data",ioe.getMessage());
            // Stops at the first failure. Crawl-data elements already appended stay in place, the
            // failing one is not added, and size and speed are not set.
            return false;
         }
         if (associate_data) {
            crawl_data.setAttribute("anchor", getURL());
         }
         node.appendChild(crawl_data);
      }

      // append the size information to the node
      node.setAttribute("size", String.valueOf(total_data_size));
      // calculate the speed and append it to the node
      String speed = String.valueOf(total_data_size / elapsed_time);
      node.setAttribute("speed", speed);
      return true;
   }
   
   /**
    * Written as the previous-acl attribute by finishNode.
    */
   public void setPreviousACLSet(Set<String> acls){
      previous_acl_list = acls;
   }
   
   public String getPreviousACLString(){
      return ACLHelper.getACLString(previous_acl_list);
   }
   
   /**
    * set the list of groups that can access this file
    */
   public void setACLSet(Set<String> acls){
      acl_list = acls;
   }
      
   public String getACLString() {
      // With no set assigned, any existing default-acl attribute is passed through and rewritten
      // unchanged by finishNode.
      if(null == acl_list){
         if(node.hasAttribute("default-acl")){
            return node.getAttribute("default-acl");
         }
         return null;
      }
      return ACLHelper.getACLString(acl_list);
   }

   /**
    * Add a cnode to be the child of this one.
    */
   public void appendChild(Element child) {
      if(null == children){
         children = new ArrayList<Element>();
      }

      // Held here and copied into the element by finishNode, in insertion order.
      children.add(child);
   }
   
   /** returns a representation of this node */
   @Override
   public String toString(){
      return XmlUtils.nodeToString(node);
   }
}
