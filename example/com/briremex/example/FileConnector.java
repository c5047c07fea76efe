package com.briremex.example;

import com.briremex.connector.ConnectorException;
import com.briremex.connector.ConnectorNode;
import com.briremex.connector.ConnectorWorker;
import com.briremex.connector.Crawler;
import com.briremex.libmisc.Encoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

/**
 * An example connector for file: URLs. A folder's entries are enqueued with their last-modified
 * times; a file's bytes become the node's data. A relative URL such as file:../../example/
 * resolves from the connector's working folder.
 */
public class FileConnector extends ConnectorWorker {

    private final Crawler crawler;

    public FileConnector(final Crawler crawler) {
        this.crawler = crawler;
    }

    @Override
    public void processNode(final ConnectorNode node, final ConnectorNode oldNode)
            throws ConnectorException {
        final File file = new File(URI.create(node.getURL()).getSchemeSpecificPart());
        if (!file.exists()) {
            throw ConnectorException.getDocumentedConnectorException(null, "EXAMPLE_PATH_NOT_FOUND",
                    "path", file.getPath());
        }
        node.setLastModified(new Date(file.lastModified()));
        if (file.isDirectory()) {
            final String folderURL = node.getURL().endsWith("/") ? node.getURL() : node.getURL() + "/";
            for (final File entry : file.listFiles()) {
                crawler.enqueueURLWithLastModified(folderURL + entry.getName(), entry.lastModified() / 1000);
            }
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            node.currentData().setContentType("text/plain");
            node.currentData().setEncoding(Encoding.TEXT);
            node.currentData().readStream(in);
        } catch (final IOException e) {
            throw new ConnectorException("Unable to read " + file, e);
        }
    }
}
