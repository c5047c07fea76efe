/*
 * Wraps an XMLSocket to the crawler. Construction immediately writes an authentication token
 * element; after that, callers write nodes with writeOrDiscard and read them with readNode until
 * close. If the token write fails, the constructor throws an unchecked FatalConnectorException
 * subclass.
 */
package com.briremex.connector.internal;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.connector.FatalConnectorException;
import com.briremex.libmisc.XMLSocket;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Represents a connection to the crawler through which XML nodes can be exchanged. 
 */
public class CrawlerConnection implements Closeable
{
    private static final Logger LOGGER = Logger.getLogger(CrawlerConnection.class.getName());
    
    private final XMLSocket socket;
    
    public CrawlerConnection(final InetAddress host, final int port, final String token) throws IOException
    {
        this(new XMLSocket(host, port), token);
    }
    
    /**
     * Accepts an existing socket. The token is written before the constructor returns, so every
     * instance has either sent its token or thrown.
     */
    CrawlerConnection(final XMLSocket socket, final String token)
    {
        this.socket = socket;
        
        sendToken(token);
    }
    
    private void sendToken(final String token)
    {
        final Element tokenMessage = createTokenMessage(token);
        
        try
        {
            socket.writeXMLNode(tokenMessage);
        }
        catch (final IOException ioe)
        {
            LOGGER.error("Problem in sendToken", ioe);
            throw new FailedToSendAuthenticationTokenException(token, ioe);
        }
    }

    public static class FailedToSendAuthenticationTokenException extends FatalConnectorException
    {
        public FailedToSendAuthenticationTokenException(final String token, final IOException e)
        {
            super("Problem in sendToken", e);
        }
    }
    
    private Element createTokenMessage(final String token)
    {
        // Builds the message in a new standalone document as a crawl-extender-token element whose
        // token attribute holds the given token.
        final Element node = XmlUtils.newDocument().createElement("crawl-extender-token");
        node.setAttribute("token", token);

        return node;
    }
    
    public void close() throws IOException
    {
        socket.close();
    }
    
    public boolean isConnected()
    {
        return socket.isConnected();
    }
    
    /**
     * Writes only while the socket is open. Once it is closed, nodes are dropped with a debug log
     * instead of an exception, so a caller can still drain its queue during a stop.
     */
    public void writeOrDiscard(final Element nodeToWrite) throws IOException
    {
        if (!socket.isClosed())
        {
            socket.writeXMLNode(nodeToWrite);
        }
        else
        {
            LOGGER.debug("Crawler socket is closed for writing, most likely due to a stop.  " +
                    "Discarding the node to empty the queue.");
        }
    }
    
    public Element readNode() throws IOException
    {
        // Blocks until a whole node arrives and logs the elapsed wall-clock time at debug level.
        // An IOException propagates, and InputWorker treats it as the end of input.
        long t = System.currentTimeMillis();
        Element node = socket.readXMLNode();
        t = System.currentTimeMillis() - t;
        LOGGER.debug("Waited " + t + " ms for input");
        return node;
    }

}
