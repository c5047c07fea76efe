/*
 * Holds three name-to-value tables for the connector: connector options, crawl options and
 * crawl-state data. The public constructor fills them from an XML element: connector options come
 * from its attributes and crawl-extender-option elements, crawl options from crawl-option and
 * curl-option elements, and data from crawl-state elements. Builder sets the tables directly
 * instead. The two option tables are read-only, while the data table is a concurrent map that
 * callers can update through getData.
 */
package com.briremex.connector.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Options {
    /**
     * Built from empty builder maps, so every lookup on it returns null.
     */
    public static final Options EMPTY_OPTIONS = new Builder().build();

    private final Map<String, String> connectorOptionsByName;
    private final Map<String, String> crawlOptionsByName;
    /**
     * Concurrent, so crawl state can be read and updated from several threads through getData.
     */
    private final ConcurrentMap<String, String> dataByName;

    public Options(Element optionsNode) {
        connectorOptionsByName = parseConnectorOptions(optionsNode);
        crawlOptionsByName = parseCrawlOptions(optionsNode);
        // Copied into a ConcurrentHashMap so the data stays writable while the two option maps
        // stay read-only.
        dataByName = new ConcurrentHashMap<String, String>(parseData(
                optionsNode));
    }

    private Options(Builder builder) {
        // Unmodifiable views over the builder's maps, not copies, so later puts on the same
        // builder show through.
        connectorOptionsByName =
                Collections.unmodifiableMap(builder.connectorOptionsByName);
        crawlOptionsByName =
                Collections.unmodifiableMap(builder.crawlOptionsByName);
        // ConcurrentHashMap rejects null keys and values, so build throws a NullPointerException
        // if the data map holds one.
        dataByName = new ConcurrentHashMap<String, String>(
                builder.dataByName);
    }

    public String getConnectorOption(String key) {
        return connectorOptionsByName.get(key);
    }

    public Set<String> getConnectorOptionNames() {
        return connectorOptionsByName.keySet();
    }

    public String getCrawlOption(String key) {
        return crawlOptionsByName.get(key);
    }

    public Set<String> getCrawlOptionNames() {
        return crawlOptionsByName.keySet();
    }

    /**
     * Returns the live map, so writes by callers change this Options.
     */
    public ConcurrentMap<String, String> getData() {
        return dataByName;
    }

    public Set<String> getDataNames() {
        return dataByName.keySet();
    }

    private Map<String, String> parseConnectorOptions(Element crawlExtenderNode) {
        Map<String, String> optionsMap = new HashMap<String, String>();

        // Attributes go in first, so a crawl-extender-option of the same name replaces the
        // attribute: classname="a" on the element plus a crawl-extender-option named classname
        // with text b gives b.
        parseAttributes(crawlExtenderNode, optionsMap);

        parseOptions(crawlExtenderNode, "crawl-extender-option", optionsMap);

        return Collections.unmodifiableMap(optionsMap);
    }

    private Map<String, String> parseCrawlOptions(Element crawlExtenderNode) {
        Map<String, String> optionsMap = new HashMap<String, String>();

        parseOptions(crawlExtenderNode, "crawl-option", optionsMap);
        // curl-option is read after crawl-option, so when both use a name the curl-option value
        // wins.
        parseOptions(crawlExtenderNode, "curl-option", optionsMap);

        return Collections.unmodifiableMap(optionsMap);
    }

    private Map<String, String> parseData(Element crawlExtenderNode) {
        Map<String, String> optionsMap = new HashMap<String, String>();

        parseOptions(crawlExtenderNode, "crawl-state", optionsMap);

        return Collections.unmodifiableMap(optionsMap);
    }

    private void parseOptions(Element optionsContainer,
            String optionElementName, Map<String, String> optionsMap) {
        // Matches all descendants in document order, not only direct children, and a later element
        // with a repeated name overwrites the earlier one.
        NodeList optionNodes =
                optionsContainer.getElementsByTagName(optionElementName);

        for (int i = 0; i < optionNodes.getLength(); i++) {
            if (optionNodes.item(i) instanceof Element) {
                Element option = (Element) optionNodes.item(i);

                // A missing name attribute gives the empty string as the key.
                String optionName = option.getAttribute("name");
                String value = option.getTextContent();

                // A value attribute, even an empty one, takes precedence over the element's text.
                if (option.hasAttribute("value")) {
                    value = option.getAttribute("value");
                }

                optionsMap.put(optionName, value);
            }
        }
    }

    private void
            parseAttributes(Element crawlExtenderNode, Map<String, String> optionsMap) {
        NamedNodeMap attributes = crawlExtenderNode.getAttributes();
        for (int j = 0; j < attributes.getLength(); j++) {
            Node attribute = attributes.item(j);
            optionsMap.put(attribute.getNodeName(), attribute.getNodeValue());
        }
    }

    public static class Builder {
        private Map<String, String> connectorOptionsByName =
                new HashMap<String, String>();
        private Map<String, String> crawlOptionsByName =
                new HashMap<String, String>();
        private Map<String, String> dataByName = new HashMap<String, String>();

        public Options build() {
            return new Options(this);
        }

        public Builder connectorOptionsByName(
                Map<String, String> connectorOptionsByName) {
            // Replaces the map by reference; later put calls write into the given map and fail if
            // it is unmodifiable.
            this.connectorOptionsByName = connectorOptionsByName;
            return this;
        }

        public Builder crawlOptionsByName(
                Map<String, String> crawlOptionsByName) {
            this.crawlOptionsByName = crawlOptionsByName;
            return this;
        }

        public Builder dataByName(Map<String, String> dataByName) {
            this.dataByName = dataByName;
            return this;
        }

        public Builder putConnectorOption(String name, String value) {
            this.connectorOptionsByName.put(name, value);
            return this;
        }

        public Builder putCrawlOption(String name, String value) {
            this.crawlOptionsByName.put(name, value);
            return this;
        }

        public Builder putData(String name, String value) {
            this.dataByName.put(name, value);
            return this;
        }
    }
}
