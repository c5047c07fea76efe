// Stand-in: a small working replacement for the outside socket class that carries XML nodes
// between the crawler and the connector. Its framing is its own: each node is sent as UTF-8 XML
// text ended by a NUL byte. The crawler stand-in uses the same class on its side.
package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class XMLSocket {

    private static final int END_OF_NODE = 0;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public XMLSocket(final InetAddress host, final int port) throws IOException {
        this(new Socket(host, port));
    }

    /** Wraps a socket that is already connected, such as one a server socket accepted. */
    public XMLSocket(final Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public synchronized void writeXMLNode(final Element node) throws IOException {
        out.write(XmlUtils.nodeToString(node).getBytes(StandardCharsets.UTF_8));
        out.write(END_OF_NODE);
        out.flush();
    }

    /** Blocks for the next node; an IOException once the peer has closed. */
    public Element readXMLNode() throws IOException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        synchronized (in) {
            int b;
            while ((b = in.read()) != END_OF_NODE) {
                if (b == -1) {
                    throw new EOFException("The peer closed the connection");
                }
                text.write(b);
            }
        }
        try {
            return XmlUtils.stringToElement(text.toString(StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
