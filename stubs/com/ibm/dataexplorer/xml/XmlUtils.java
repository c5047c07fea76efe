// Stand-in: a small working replacement for the outside XML helper that the framework imports.
// Only the members that the framework calls; the work is done by the JDK's DOM and transformer.
package com.ibm.dataexplorer.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlUtils {

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    private XmlUtils() {
    }

    /** Thrown when no document builder can be made. */
    public static class ParserConfigurationRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ParserConfigurationRuntimeException(final ParserConfigurationException cause) {
            super(cause.getMessage(), cause);
        }

        public ParserConfigurationException getParserConfigurationException() {
            return (ParserConfigurationException) getCause();
        }
    }

    public static Document newDocument() {
        try {
            synchronized (FACTORY) {
                return FACTORY.newDocumentBuilder().newDocument();
            }
        } catch (final ParserConfigurationException e) {
            throw new ParserConfigurationRuntimeException(e);
        }
    }

    /** The node as XML text, without an XML declaration. */
    public static String nodeToString(final Node node) {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (final TransformerException e) {
            throw new IllegalArgumentException("Unable to write the node as text: " + e.getMessage(), e);
        }
    }

    /** Parses the text into a new document and returns its root element. */
    public static Element stringToElement(final String xml) {
        try {
            synchronized (FACTORY) {
                return FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                        .getDocumentElement();
            }
        } catch (final ParserConfigurationException e) {
            throw new ParserConfigurationRuntimeException(e);
        } catch (final SAXException | IOException e) {
            throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    /** The first direct child element with the given tag, or null. */
    public static Element getFirstChildByName(final Element parent, final String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /** A new document whose root element, named tag, holds deep copies of the nodes. */
    public static Element wrapNodesIn(final String tag, final Element[] nodes) {
        final Document doc = newDocument();
        final Element container = doc.createElement(tag);
        doc.appendChild(container);
        for (final Element node : nodes) {
            container.appendChild(doc.importNode(node, true));
        }
        return container;
    }
}
