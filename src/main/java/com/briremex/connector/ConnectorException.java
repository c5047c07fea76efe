package com.briremex.connector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConnectorException extends Exception {

  private static Logger LOGGER = Logger.getLogger(ConnectorException.class);
  
  private static final long serialVersionUID = 1L;
  
  private String reason;
  
  private static File messageFile;
  
  private Element element;

  private static final List<String> TYPES = Arrays.asList("string","int","long","big-num","double","xmlnode");
  private static final List<String> NODES = Arrays.asList("fatal-error","exception","error","warning","msg","debug");
  /**
   * Children with these names are removed from the message text but kept in the exception's
   * element.
   */
  private static final List<String> FILTER = Arrays.asList("system-error","vdoc:cause","vdoc:solution");

  /**
   * Constructor
   */
  public ConnectorException() {
  }

  /**
   * Constructor to specify the reason for the exception
   */
  public ConnectorException(final String message, final String reason) {
    super(message);
    this.reason = reason;
  }

  /**
   * Constructor to specify the cause for the exception
   */
  public ConnectorException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor to specify the cause String.
   */
  public ConnectorException(final String message) {
    super(message);
  }

  /**
   * Constructor to specify a Throwable as the cause
   */
  public ConnectorException(final Throwable cause) {
    super(cause);
  }

  /**
   * Get the reason passed in the constructor. If a cause exists, the cause's message is
   * returned instead.
   * @return The reason
   */
  public String getReason() {
    // A cause's message wins over the reason and may be null.
    if (getCause() != null) {
      return getCause().getMessage();
    }

    return reason;
  }

  public Element getElement() {
    return element;
  }

  public void setElement(final Element element) {
    this.element = element;
  }

  private static Map<String, Element> parametersByName = new HashMap<String, Element>();

  /**
   * This is the path to the message file
   */
  private static final String MESSAGE_FILE_PATH = "../../lib/java/connectormessages.xml";

  /**
   * Builds a <code>ConnectorException</code> from the message with the given id in the message
   * file, filled in with the given parameters. The message is the text of the filled-in message
   * element without its filtered children. Synchronized, because the parameter map and the message
   * file are shared by every worker thread.
   * @param cause The cause of the <code>ConnectorException</code>
   * @param id The name of the message
   * @param params The parameters for the message, as name and value pairs
   * @return A <code>ConnectorException</code> with the message and the filled-in element
   */
  public static synchronized ConnectorException getDocumentedConnectorException(final Throwable cause,final String id,Object...params){
    // The path is relative to the working directory and is reset on every call.
    messageFile = new File(MESSAGE_FILE_PATH);
    // Without the id in a readable message file, the id itself is the message.
    final Element element = getElement(id);
    if (element == null) {
      return new ConnectorException(id, cause);
    }
    // This fills in the element itself, so the element stored on the exception carries the
    // parameter values.
    generateFinalElement(element,params);

    // The copy is filtered so the stored element keeps its system-error and vdoc children.
    final Element filtered = (Element)element.cloneNode(true);
    filterElement(filtered);
    // The text of all descendants is joined, including the filled-in parameter values.
    final String message = filtered.getTextContent().trim();
    final ConnectorException connectorException = new ConnectorException(message,cause);
    connectorException.setElement(element);
    return connectorException;
  }

  private static void filterElement(final Element element) {
    final NodeList children = element.getChildNodes();
    // walk backwards so removals do not skip the following child
    for(int i = children.getLength() - 1;i>=0;i--){
      final Node holder = children.item(i);
      if(holder instanceof Element){
        if(FILTER.contains(holder.getNodeName())){
          element.removeChild(holder);
        }
      }
    }
  }
  /**
   * This method takes in the input XML and the parameters to be dumped into the message. The
   * params hold pairs of a parameter name followed by its value; the text of the parameter
   * element with that name is set to the value, or to "null" if the value is null.
   * @param root The input XML with the name attributes
   * @param params The parameters
   */
  private static void generateFinalElement(final Element root,final Object... params) {
    for(int i = 0;i<params.length;i++){
      // Params must alternate name and value, for example ("file", "a.txt", "size", 3). An odd
      // count overruns the array.
      final String name = params[i++].toString();
      final String val = params[i]==null?"null":params[i].toString();

      // The static map holds parameters from every message read so far, so a name that is not a
      // parameter of this message is skipped.
      final Element holder = parametersByName.get(name);
      if (holder == null || holder.getParentNode() != root) {
        continue;
      }
      holder.setTextContent(val);
    }
  }

  /**
   * Only direct children whose names are in NODES are returned.
   */
  private static List<Element> getTopLevelNodes(final Node root){
    final List<Element> topLevelElements = new ArrayList<Element>();
    final NodeList topLevelNodeList = root.getChildNodes();
    for(int i = 0;i<topLevelNodeList.getLength();i++){
      final Node holder = topLevelNodeList.item(i);
      if(holder instanceof Element){
        final Element topLevelElement = (Element)holder;
        if(NODES.contains(topLevelElement.getNodeName())){
          topLevelElements.add(topLevelElement);
        }
      }
    }
    return topLevelElements;
  }
  /**
   * Returns the last top-level message element in the message file whose name attribute
   * matches, registering its parameter elements. Returns null if there is none or the file
   * can't be read.
   *
   * @param name
   * @return the message element or null
   */
  private static Element getElement(final String name) {
    Element topLevelElement = null;
    // A missing file returns null without logging anything.
    if ((messageFile != null) && messageFile.isFile()) {

      DocumentBuilder db = null;
      Document doc;

        try {
          final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
          // keep external entities and DTDs out of the parse
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          dbf.setExpandEntityReferences(false);
          db = dbf.newDocumentBuilder();
          // The file is parsed again on every call.
          doc = db.parse(messageFile);
          final NodeList mainNodes = doc.getElementsByTagName("messages");
          // Only the first messages element is searched; if there is none, the item is null and
          // the instanceof check fails.
          final Node mainNode = mainNodes.item(0);
          if(mainNode instanceof Element){
            final List<Element> topLevelElements = getTopLevelNodes(mainNode);
            for(final Element element : topLevelElements){
              // There is no break, so the last matching message wins, and every match registers
              // its parameters.
              if(element.getAttribute("name").equals(name)){
                findParameters(element);
                topLevelElement = element;
              }
            }
          }
        } catch (final ParserConfigurationException e) {
          LOGGER.error("Failed to parse document",e);
        } catch (final SAXException e) {
          LOGGER.error("Failed to parse document",e);
        } catch (final IOException e) {
          LOGGER.error("Failed to read file",e);
        }
    }
    return topLevelElement;
  }

  /**
   * Only direct children whose tag is in TYPES are registered. They are keyed by their name
   * attribute, so a later element with the same name replaces an earlier one.
   */
  private static void findParameters(final Element element){
    final NodeList nodeList = element.getChildNodes();
    for(int i = 0 ;i < nodeList.getLength();i++){
      final Node n = nodeList.item(i);
      if(n instanceof Element){
        final Element elem = (Element)n;
        if(TYPES.contains(elem.getNodeName())){
          parametersByName.put(elem.getAttribute("name"), elem);
        }
      }
    }
  }
}
