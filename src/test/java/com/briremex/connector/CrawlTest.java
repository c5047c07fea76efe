package com.briremex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briremex.connector.internal.ImportantMessengerProvider;
import com.briremex.crawler.CrawlerStandIn;
import com.briremex.libmisc.Encoding;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Whole crawls: ConnectorRunner runs in its own process, as the crawler starts it, and the
 * crawler's side is played over a loopback socket. The connectors below are what the crawls run.
 */
public class CrawlTest {

    private static final String WORKER = "class:" + ScriptedWorker.class.getName();
    /** The connector's working folder, as the crawler stand-in makes it for the collection. */
    private static final File WORK_DIR = new File("target/test-crawl");
    private static final File EVENTS = new File(WORK_DIR, "events.txt");

    @Before
    public void clearEvents() {
        EVENTS.delete();
    }

    // ---- start and handshake

    @Test
    public void theOptionsNodeReachesTheConnector() throws Exception {
        final Crawl crawl = crawl(options(WORKER,
                "<crawl-extender-option name='extra'>x</crawl-extender-option>"
                        + "<crawl-option name='depth' value='3'/><crawl-state name='seen'>before</crawl-state>"),
                url("test:options"));
        final Element node = crawl.completed("test:options");
        assertEquals("x", node.getAttribute("connector-option"));
        assertEquals("3", node.getAttribute("crawl-option"));
        assertEquals("before", node.getAttribute("state"));
        assertEquals(0, crawl.exitCode);
    }

    @Test
    public void aWrongArgumentCountIsLoggedToTheBootstrapLogWithoutConnecting() throws Exception {
        final File logDir = Files.createTempDirectory("bootstrap").toFile();
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dviv.bootstrap.logging=,INFO", "-Dviv.logging.dir=" + logDir,
                "-cp", System.getProperty("java.class.path"), ConnectorRunner.class.getName(), "1")
                .inheritIO().start();
        assertEquals(0, process.waitFor());
        final String log = Files.readString(new File(logDir, "viv_connector-log").toPath());
        assertTrue(log, log.contains("Usage: port token"));
    }

    // ---- crawl URLs

    @Test
    public void eachNodeComesBackCompleteWithItsData() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""), url("test:content"),
                "<crawl-url url='test:old' filetime='100'><old-crawl><crawl-url url='test:old' filetime='100'/></old-crawl></crawl-url>");
        final Element node = crawl.completed("test:content");
        final Element data = XmlUtils.getFirstChildByName(node, "crawl-data");
        assertEquals("hello", data.getTextContent());
        assertEquals("text", data.getAttribute("encoding"));
        assertEquals("text/plain", data.getAttribute("content-type"));
        assertEquals("+group", data.getAttribute("acl"));
        assertEquals("k1", data.getAttribute("vse-key"));
        assertEquals("5", node.getAttribute("size"));
        assertEquals("5", node.getAttribute("filetime"));
        assertEquals("careful", node.getAttribute("warning"));
        assertFalse(node.getAttribute("at").isEmpty());
        assertFalse(node.getAttribute("speed").isEmpty());
        assertEquals("false", crawl.completed("test:old").getAttribute("was-modified"));
    }

    @Test
    public void everyClassnameFormFindsTheConnector() throws Exception {
        for (final String classname : Arrays.asList(WORKER, ScriptedWorker.class.getName(), "plugin:test-plugin",
                "plugin:test-plugin@ext", "com.briremex.connector.HTTPConnector")) {
            final Crawl crawl = crawl(options(classname, ""), url("test:echo"));
            assertEquals(classname, "true", crawl.completed("test:echo").getAttribute("scripted"));
        }
    }

    @Test
    public void thePoolGrowsWithTheNodesInFlight() throws Exception {
        // each node waits until three workers are in processNode at once
        final Crawl crawl = crawl(options(WORKER, ""), url("test:barrier"), url("test:barrier"), url("test:barrier"));
        assertEquals(3, crawl.named("crawl-extender-complete").size());
        for (final Element complete : crawl.named("crawl-extender-complete")) {
            assertFalse(XmlUtils.nodeToString(complete), crawlUrlOf(complete).hasAttribute("error"));
        }
    }

    // ---- a connector that can't be loaded

    @Test
    public void everyNodeFailsWhenTheConnectorCannotBeLoaded() throws Exception {
        for (final String classname : Arrays.asList("class:no.such.Worker", "plugin:no-such-plugin",
                "class:java.lang.String", "class:" + NoConstructorWorker.class.getName())) {
            final Crawl crawl = crawl(options(classname, ""), url("test:a"), url("test:b"));
            for (final String url : Arrays.asList("test:a", "test:b")) {
                final String error = crawl.completed(url).getAttribute("error");
                assertTrue(classname + ": " + error, error.startsWith("The connector could not initialize: java.lang."));
            }
            assertEquals(0, crawl.exitCode);
        }
    }

    // ---- enqueue, delete, status, crawl state

    @Test
    public void enqueuesStatusAndStateReachTheCrawler() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""), url("test:enqueue"));
        final List<String> enqueued = new ArrayList<String>();
        for (final Element enqueue : crawl.named("crawl-extender-enqueue")) {
            assertEquals("test:enqueue", enqueue.getAttribute("url"));
            for (Element child = (Element) enqueue.getFirstChild(); child != null;
                    child = (Element) child.getNextSibling()) {
                enqueued.add(XmlUtils.nodeToString(child));
            }
        }
        assertEquals(10, enqueued.size());
        assertTrue(enqueued.get(9), enqueued.remove(9).contains("vse-key=\"key1\""));
        assertTrue(enqueued.get(4), enqueued.remove(4).contains("url=\"u5\""));
        assertEquals(Arrays.asList(
                "<crawl-url url=\"u1\"/>",
                "<crawl-url change-id=\"c\" url=\"u2\"/>",
                "<crawl-url last-modified-time=\"5\" url=\"u3\"/>",
                "<crawl-url never-modified=\"never-modified\" url=\"u4\"/>",
                "<crawl-delete recursive=\"recursive\" url=\"u6\"/>",
                "<crawl-state name=\"k\">v</crawl-state>",
                "<crawl-url url=\"u7\"/>",
                "<crawl-delete url=\"u8\"/>"), enqueued);
        final Element status = crawl.named("crawl-extender-status").get(0);
        assertEquals("test:enqueue - working", status.getAttribute("status"));
        assertEquals("v", crawl.completed("test:enqueue").getAttribute("read-back"));
    }

    // ---- test-it mode

    @Test
    public void testItModeStopsTheTwentySixthEnqueueWithoutFailingTheNode() throws Exception {
        final Crawl crawl = crawl(options(WORKER, "<crawl-option name='test-it-mode'>1</crawl-option>"),
                url("test:limit"));
        assertEquals(25, crawl.named("crawl-extender-enqueue").size());
        final Element node = crawl.completed("test:limit");
        assertEquals("26", node.getAttribute("new-limit-at"));
        assertEquals("thrown", node.getAttribute("old-limit"));
        assertFalse(node.hasAttribute("error"));
    }

    // ---- life-cycle listeners

    @Test
    public void listenersRunBeforeAndAfterTheCrawl() throws Exception {
        final Crawl crawl = crawl(options("plugin:test-plugin", ""), url("test:options"));
        assertEquals("test:from-listener", crawlUrlOf(crawl.named("crawl-extender-enqueue").get(0)).getAttribute("url"));
        assertEquals("listener", crawl.completed("test:options").getAttribute("state"));
        assertEquals(Arrays.asList("created First 1", "created Second 1", "shutDown", "stopped Second", "stopped First"),
                Files.readAllLines(EVENTS.toPath()));
        assertEquals(0, crawl.exitCode);
    }

    @Test
    public void aListenerWithoutANoArgumentConstructorIsFatal() throws Exception {
        final Crawl crawl = crawl(options("plugin:test-bad-listener", ""), url("test:echo"));
        assertEquals(3, crawl.exitCode);
        assertTrue(crawl.named("crawl-extender-complete").isEmpty());
    }

    // ---- per-node limits

    @Test
    public void aNodeOverItsTimeIsInterruptedAndTheWorkerGoesOn() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""),
                "<crawl-url url='test:sleep'><curl-options><curl-option name='timeout'>1</curl-option></curl-options></crawl-url>",
                url("test:echo"));
        assertEquals("The connector framework is shutting down or the connector exceeded the time limit (1000 ms)",
                crawl.completed("test:sleep").getAttribute("error"));
        assertEquals("true", crawl.completed("test:echo").getAttribute("scripted"));
    }

    @Test
    public void dataOverMaxBytesIsAWarningOnceDataExistsAndAnErrorBefore() throws Exception {
        final String maxBytes = "<curl-options><curl-option name='max-bytes'>1000</curl-option></curl-options>";
        final Crawl crawl = crawl(options(WORKER, ""), "<crawl-url url='test:over'>" + maxBytes + "</crawl-url>",
                "<crawl-url url='test:over-no-data'>" + maxBytes + "</crawl-url>");
        final Element over = crawl.completed("test:over");
        assertEquals("The connector exceeded the size limit (1000 bytes)", over.getAttribute("warning"));
        assertFalse(over.hasAttribute("error"));
        assertEquals("The connector exceeded the size limit (1000 bytes)",
                crawl.completed("test:over-no-data").getAttribute("error"));
    }

    @Test
    public void throttledWritesKeepToTheRateAndReportTheirProgress() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""),
                "<crawl-url url='test:data'><curl-options><curl-option name='throttle-kbs-in'>256</curl-option></curl-options></crawl-url>",
                "<crawl-url url='test:data?free'/>");
        final double rate = 256 * 1024;
        assertTrue(Double.parseDouble(crawl.completed("test:data").getAttribute("speed")) <= rate);
        assertTrue(Double.parseDouble(crawl.completed("test:data?free").getAttribute("speed")) > rate);
        final List<String> statuses = new ArrayList<String>();
        for (final Element status : crawl.named("crawl-extender-status")) {
            statuses.add(status.getAttribute("status"));
        }
        assertTrue(statuses.toString(), statuses.contains("test:data - transferred 192.00 KB"));
    }

    // ---- pipeline size

    @Test
    public void thePipelineSizeRequestIsAnswered() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""), url("test:pipeline"));
        assertEquals(1, crawl.named("get-pipeline-size").size());
        assertEquals("1", crawl.completed("test:pipeline").getAttribute("pipeline"));
    }

    // ---- shutdown and exit codes

    @Test
    public void uncaughtThrowablesSetTheExitCode() throws Exception {
        assertEquals(3, crawl(options(WORKER, ""), url("test:fatal")).exitCode);
        final String trace = Files.readString(new File(WORK_DIR, "connector-fatal-error-test").toPath());
        assertTrue(trace, trace.contains("FatalConnectorException: boom"));
        assertEquals(2, crawl(options(WORKER, ""), url("test:fatal-interrupted")).exitCode);
        assertEquals(1, crawl(options(WORKER, ""), url("test:error")).exitCode);
    }

    @Test
    public void whatCrawlStoppedListenersSendIsNotDroppedAtShutdown() throws Exception {
        // the second node needs a second worker, which can't be made, so input ends with the crawler still there
        final Crawl crawl = crawl(options("plugin:test-one-worker", ""), url("test:sleep"), url("test:echo"));
        assertEquals(20, crawl.named("crawl-extender-enqueue").size());
    }

    // ---- connector logging

    @Test
    public void theLog4jConfigOptionSendsConnectorLogsToTheLoggingFolder() throws Exception {
        final File logDir = Files.createTempDirectory("connector-logs").toFile();
        final String config = "log4j.rootLogger=INFO, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=${logging-dir}/connector-${protocol}.log\n"
                + "log4j.appender.file.Append=false\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n";
        crawl(options(WORKER, "<crawl-extender-option name='log4j-config'>" + config + "</crawl-extender-option>"
                + "<crawl-extender-option name='logging-dir'>" + logDir + "</crawl-extender-option>"),
                url("test:log?1"), url("test:log?2"));
        // the same configuration is not applied again on the second node, so the file is not emptied
        final String log = Files.readString(new File(logDir, "connector-test.log").toPath());
        assertTrue(log, log.contains("logged test:log?1") && log.contains("logged test:log?2"));
    }

    // ---- documented errors

    @Test
    public void documentedErrorsComeFromTheMessageFile() throws Exception {
        final Crawl crawl = crawl(options(WORKER, ""), url("test:documented"), url("test:undocumented"));
        assertEquals("The path x does not exist.", crawl.completed("test:documented").getAttribute("error"));
        // an id that the file lacks gives the id itself as the message
        assertEquals("NO_SUCH_MESSAGE", crawl.completed("test:undocumented").getAttribute("error"));
    }

    // ---- the crawls

    private static String options(final String classname, final String children) {
        return "<crawl-extender protocol='test' collection='test-crawl' classname='" + classname + "'>"
                + children + "</crawl-extender>";
    }

    private static String url(final String url) {
        return "<crawl-url url='" + url + "'/>";
    }

    private static Element crawlUrlOf(final Element container) {
        return XmlUtils.getFirstChildByName(container, "crawl-url");
    }

    private static Crawl crawl(final String options, final String... crawlUrls) throws Exception {
        final List<Element> urls = new ArrayList<Element>();
        for (final String crawlUrl : crawlUrls) {
            urls.add(XmlUtils.stringToElement(crawlUrl));
        }
        final Crawl crawl = new Crawl();
        crawl.exitCode = CrawlerStandIn.crawl(XmlUtils.stringToElement(options), urls, crawl.nodes::add);
        return crawl;
    }

    private static final class Crawl {
        private final List<Element> nodes = Collections.synchronizedList(new ArrayList<Element>());
        private int exitCode;

        List<Element> named(final String name) {
            final List<Element> named = new ArrayList<Element>();
            for (final Element node : nodes) {
                if (node.getNodeName().equals(name)) {
                    named.add(node);
                }
            }
            return named;
        }

        Element completed(final String url) {
            for (final Element complete : named("crawl-extender-complete")) {
                if (url.equals(crawlUrlOf(complete).getAttribute("url"))) {
                    return crawlUrlOf(complete);
                }
            }
            throw new AssertionError("No complete node for " + url + " in " + nodes.size() + " nodes");
        }
    }

    private static synchronized void event(final String line) {
        try (FileWriter out = new FileWriter("events.txt", true)) {
            out.write(line + "\n");
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the connectors and listeners that the crawls run

    /** Does what the URL after "test:" names. */
    public static class ScriptedWorker extends ConnectorWorker {
        private static final Logger LOGGER = Logger.getLogger(ScriptedWorker.class);
        private static final CyclicBarrier THREE_AT_ONCE = new CyclicBarrier(3);
        private final Crawler crawler;

        public ScriptedWorker(final Crawler crawler) {
            this.crawler = crawler;
        }

        @Override
        public void processNode(final ConnectorNode node, final ConnectorNode oldNode)
                throws InterruptedException, ConnectorException, ConnectorDataLimitException, TestLimitException {
            node.setAttribute("scripted", "true");
            final String action = node.getURL().substring("test:".length()).replaceAll("\\?.*", "");
            try {
                switch (action) {
                case "options":
                    node.setAttribute("connector-option", String.valueOf(crawler.getConnectorOption("extra")));
                    node.setAttribute("crawl-option", node.getOption("depth"));
                    node.setAttribute("state", crawler.getData("seen"));
                    break;
                case "content":
                    final ConnectorData data = node.currentData();
                    data.setContentType("text/plain");
                    data.setVSEKey("k1");
                    data.appendACLEntry("+group");
                    data.setEncoding(Encoding.TEXT);
                    data.append("hello");
                    node.setLastModified(new Date(5000));
                    node.setWarning("careful");
                    break;
                case "old":
                    node.setAttribute("was-modified", String.valueOf(wasModified()));
                    break;
                case "enqueue":
                    crawler.enqueueURL("u1");
                    crawler.enqueueURLWithChangeID("u2", "c");
                    crawler.enqueueURLWithLastModified("u3", 5);
                    crawler.enqueueNeverModifiedURL("u4");
                    crawler.enqueueNode(crawler.createConnectorNode("u5"));
                    crawler.enqueueDeleteURL("u6", true);
                    crawler.sendStatus("working");
                    crawler.setData("k", "v");
                    node.setAttribute("read-back", crawler.getData("k"));
                    enqueueURL("u7");
                    enqueueDeleteURL("u8");
                    enqueueDeleteFromKeys(Collections.singleton("key1"));
                    break;
                case "limit":
                    for (int i = 1; i <= 30; i++) {
                        try {
                            crawler.enqueueURL("limited-" + i);
                        } catch (final EnqueueLimitReachedException e) {
                            node.setAttribute("new-limit-at", String.valueOf(i));
                            break;
                        }
                    }
                    try {
                        enqueueURL("limited-old");
                    } catch (final TestLimitException e) {
                        node.setAttribute("old-limit", "thrown");
                        throw e;
                    }
                    break;
                case "barrier":
                    THREE_AT_ONCE.await(20, TimeUnit.SECONDS);
                    break;
                case "sleep":
                    Thread.sleep(60000);
                    break;
                case "data":
                    for (int i = 0; i < 4; i++) {
                        node.currentData().append(new byte[64 * 1024]);
                    }
                    break;
                case "over":
                    node.currentData().append(new byte[2000]);
                    break;
                case "over-no-data":
                    throw new ConnectorDataLimitException("too big");
                case "pipeline":
                    final Element reply = new ImportantMessengerProvider().get()
                            .sendAndAwaitResponse(XmlUtils.stringToElement("<get-pipeline-size/>"));
                    node.setAttribute("pipeline", reply.getAttribute("n-documents"));
                    break;
                case "documented":
                    throw ConnectorException.getDocumentedConnectorException(null, "EXAMPLE_PATH_NOT_FOUND", "path", "x", "not-in-message", 1);
                case "undocumented":
                    throw ConnectorException.getDocumentedConnectorException(null, "NO_SUCH_MESSAGE");
                case "fatal":
                    throw new FatalConnectorException("boom");
                case "fatal-interrupted":
                    throw new FatalConnectorException(new InterruptedException());
                case "error":
                    throw new Error("uncaught");
                case "log":
                    LOGGER.info("logged " + node.getURL());
                    break;
                default:
                }
            } catch (final BrokenBarrierException | TimeoutException e) {
                throw new ConnectorException("not three at once", e);
            } catch (final ConnectorDataLimitException e) {
                throw e;
            } catch (final IOException e) {
                throw new ConnectorException(e);
            }
        }

        @Override
        public void shutDown() {
            event("shutDown");
        }
    }

    public static class OneWorkerOnly extends ScriptedWorker {
        private static int created;

        public OneWorkerOnly(final Crawler crawler) {
            super(crawler);
            if (++created > 1) {
                throw new IllegalStateException("one worker only");
            }
        }
    }

    public static class NoConstructorWorker extends ConnectorWorker {
        private NoConstructorWorker() {
        }

        @Override
        public void processNode(final ConnectorNode node, final ConnectorNode oldNode) {
        }
    }

    public static class FirstListener implements BeforeCrawlStartedListener, CrawlStoppedListener {
        private static int created;

        public FirstListener() {
            event("created First " + ++created);
        }

        public void beforeCrawlStarted(final Crawler crawler) {
            crawler.enqueueURL("test:from-listener");
            crawler.setData("seen", "listener");
        }

        public void crawlStopped(final Crawler crawler) {
            event("stopped First");
        }
    }

    public static class SecondListener implements BeforeCrawlStartedListener, CrawlStoppedListener {
        private static int created;

        public SecondListener() {
            event("created Second " + ++created);
        }

        public void beforeCrawlStarted(final Crawler crawler) {
        }

        public void crawlStopped(final Crawler crawler) {
            event("stopped Second");
        }
    }

    public static class StateOnStopListener implements CrawlStoppedListener {
        public void crawlStopped(final Crawler crawler) {
            for (int i = 1; i <= 20; i++) {
                crawler.setData("stopped-" + i, "v");
            }
        }
    }

    public static class BadListener implements BeforeCrawlStartedListener {
        public BadListener(final String unusable) {
        }

        public void beforeCrawlStarted(final Crawler crawler) {
        }
    }
}
