// Stand-in: a plain replacement for the crawler's side of one crawl, so that a crawl runs on this
// machine. The crawler itself is another program; this one only starts ConnectorRunner the way
// the crawler does, hands it the options and crawl-urls of a crawl file, prints every node it
// sends back, answers pipeline-size requests, and exits with the connector's exit code.
package com.briremex.crawler;

import com.ibm.dataexplorer.xml.XmlUtils;
import com.briremex.libmisc.XMLSocket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CrawlerStandIn {

    private CrawlerStandIn() {
    }

    /** Usage: CrawlerStandIn CRAWL-FILE, run from the project root. */
    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: crawl-file");
            System.exit(64);
        }
        final Element crawl = XmlUtils.stringToElement(Files.readString(new File(args[0]).toPath()));
        Element options = null;
        final List<Element> crawlUrls = new ArrayList<Element>();
        for (Node child = crawl.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("crawl-extender".equals(child.getNodeName())) {
                options = (Element) child;
            } else if ("crawl-url".equals(child.getNodeName())) {
                crawlUrls.add((Element) child);
            }
        }
        if (options == null) {
            System.err.println("The crawl file holds no crawl-extender element");
            System.exit(64);
        }
        System.exit(crawl(options, crawlUrls, node -> System.out.println(XmlUtils.nodeToString(node))));
    }

    /**
     * Runs one crawl in a new connector process and hands each node the connector sends to sink;
     * returns the connector's exit code.
     */
    public static int crawl(final Element options, final List<Element> crawlUrls, final Consumer<Element> sink)
            throws IOException, InterruptedException {
        final String token = UUID.randomUUID().toString();
        final String collection = options.getAttribute("collection").isEmpty()
                ? "default" : options.getAttribute("collection");
        final File workDir = new File("target", collection);
        workDir.mkdirs();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Process connector = startConnector(options.getAttribute("protocol"),
                    server.getLocalPort(), token, workDir);
            final XMLSocket socket = accept(server, connector);
            if (socket == null) {
                return report(connector);
            }
            final Element tokenNode = socket.readXMLNode();
            if (!"crawl-extender-token".equals(tokenNode.getNodeName())
                    || !token.equals(tokenNode.getAttribute("token"))) {
                System.out.println("refused: " + XmlUtils.nodeToString(tokenNode));
                socket.close();
                connector.waitFor();
                return 1;
            }
            socket.writeXMLNode(options);
            for (final Element crawlUrl : crawlUrls) {
                socket.writeXMLNode(crawlUrl);
            }
            int completed = 0;
            try {
                while (completed < crawlUrls.size()) {
                    final Element node = socket.readXMLNode();
                    sink.accept(node);
                    if ("crawl-extender-complete".equals(node.getNodeName())) {
                        completed++;
                    } else if ("get-pipeline-size".equals(node.getNodeName())) {
                        final Element reply = XmlUtils.newDocument().createElement("pipeline-size-reply");
                        reply.setAttribute("n-documents", String.valueOf(crawlUrls.size() - completed));
                        socket.writeXMLNode(reply);
                    }
                }
            } catch (final IOException e) {
                System.out.println("the connector closed the connection: " + e.getMessage());
            }
            socket.close();
            return report(connector);
        }
    }

    /** The child JVM, as the crawler starts it, in the crawl's working folder. */
    private static Process startConnector(final String protocol, final int port, final String token,
            final File workDir) throws IOException {
        final List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Dviv.protocol=" + protocol);
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("viv.") && !name.equals("viv.protocol")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        final StringBuilder classPath = new StringBuilder();
        for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(classPath.length() == 0 ? "" : File.pathSeparator)
                    .append(new File(entry).getAbsolutePath());
        }
        command.add("-cp");
        command.add(classPath.toString());
        command.add("com.briremex.connector.ConnectorRunner");
        command.add(String.valueOf(port));
        command.add(token);
        return new ProcessBuilder(command).directory(workDir).inheritIO().start();
    }

    /** The connector's connection, or null when it ended without connecting. */
    private static XMLSocket accept(final ServerSocket server, final Process connector) throws IOException {
        server.setSoTimeout(500);
        while (connector.isAlive()) {
            try {
                return new XMLSocket(server.accept());
            } catch (final SocketTimeoutException e) {
                // check that the connector is still starting
            }
        }
        return null;
    }

    private static int report(final Process connector) throws InterruptedException {
        final int exitCode = connector.waitFor();
        System.out.println("connector exit code: " + exitCode);
        return exitCode;
    }
}
