// Stand-in: a small working replacement for the outside stream that collects crawl-data content
// and writes it into a crawl-data element in the chosen encoding (base64 by default).
package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.w3c.dom.Element;

public class EncodedNode extends OutputStream {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Encoding encoding = Encoding.BASE64;

    @Override
    public void write(final int b) throws IOException {
        bytes.write(b);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        bytes.write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        bytes.write(b, off, len);
    }

    /** The number of bytes written so far. */
    public long size() {
        return bytes.size();
    }

    public void setEncoding(final Encoding encoding) {
        this.encoding = encoding;
    }

    /** Writes the content into the element, with its encoding attribute. */
    public void setNode(final Element node) throws IOException {
        node.setAttribute("encoding", encoding.name().toLowerCase());
        final String text = bytes.toString(StandardCharsets.UTF_8);
        switch (encoding) {
        case TEXT:
            node.setTextContent(text);
            break;
        case XML:
            final Element content;
            try {
                content = XmlUtils.stringToElement(text);
            } catch (final IllegalArgumentException e) {
                throw new IOException("The content is not well-formed XML: " + e.getMessage(), e);
            }
            node.appendChild(node.getOwnerDocument().importNode(content, true));
            break;
        default:
            node.setTextContent(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }
    }
}
