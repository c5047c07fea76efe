/*
 * Unit tests for the connector's crawler side. Each test builds crawlers that write into one
 * shared queue, drives them through options parsing, enqueue and status calls, filters and the
 * adaptor for the old worker API, and then compares what reached the queue as XML text. JUnit
 * makes a new instance for each test, so the queue starts empty every time.
 */
package com.briremex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briremex.connector.internal.Options;
import com.briremex.connector.internal.crawler.NodeWorkerCrawler;
import com.briremex.connector.internal.crawler.TestItCrawler;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.w3c.dom.Element;

/** The crawlers a connector talks to: options, the nodes they build, filters and the old API's adaptor. */
public class CrawlerTest {

    /**
     * Every crawler built by crawler() writes here, so the tests can inspect everything they sent
     * in order.
     */
    private final BlockingQueue<Element> output = new LinkedBlockingQueue<Element>();

    private NodeWorkerCrawler crawler(final String parentURL) {
        return new NodeWorkerCrawler.Builder().outputQueue(output).parentURL(parentURL).build();
    }

    /**
     * Iterating the queue does not remove anything, so sent() can be called more than once and
     * returns the same list each time.
     */
    private List<String> sent() {
        final List<String> sent = new ArrayList<String>();
        for (final Element node : output) {
            sent.add(XmlUtils.nodeToString(node));
        }
        return sent;
    }

    /** Drops nodes whose url is "drop", marks the others, and drops raw XML named "secret". */
    private static class MarkingFilter extends FilterCrawler {
        MarkingFilter(final Crawler delegate) {
            super(delegate);
        }

        @Override
        public boolean acceptAndAlterEnqueue(final Element node) {
            // The mark is set before the drop decision, so dropped nodes are marked too. Only kept
            // nodes show it in the output.
            node.setAttribute("filtered", "yes");
            return !"drop".equals(node.getAttribute("url"));
        }

        @Override
        public boolean acceptAndAlterRawXML(final Element xml) {
            return !"secret".equals(xml.getNodeName());
        }
    }

    // ---- Options

    @Test
    public void theOptionsNodeIsParsedIntoConnectorAndCrawlOptionsAndData() {
        // The expectations show the precedence rules. The crawl-extender-option classname 'b' wins
        // over the attribute 'a'. A value attribute wins over element text. For y, the curl-option
        // wins over the crawl-option. crawl-state entries go into the data map.
        final Options options = new Options(XmlUtils.stringToElement("<crawl-extender classname='a' protocol='p'>"
                + "<crawl-extender-option name='classname'>b</crawl-extender-option>"
                + "<crawl-option name='x' value='attribute'>text</crawl-option>"
                + "<crawl-option name='y'>crawl</crawl-option><curl-option name='y'>curl</curl-option>"
                + "<crawl-state name='s'>state</crawl-state></crawl-extender>"));
        assertEquals("b", options.getConnectorOption("classname"));
        assertEquals("p", options.getConnectorOption("protocol"));
        assertEquals("attribute", options.getCrawlOption("x"));
        assertEquals("curl", options.getCrawlOption("y"));
        assertEquals("state", options.getData().get("s"));
    }

    // ---- the nodes a crawler builds

    @Test
    public void enqueuesAndStatusCarryTheParentURLOnlyWhenThereIsOne() {
        crawler("").enqueueURL("u");
        crawler("").sendStatus("dropped");
        crawler("P").enqueueURL("");
        crawler("P").enqueueDeleteURL("d");
        // Only three nodes are expected. With no parent URL, the status sends nothing and the
        // enqueue has no url attribute. An empty URL gives a crawl-url with no url attribute.
        assertEquals(Arrays.asList("<crawl-extender-enqueue><crawl-url url=\"u\"/></crawl-extender-enqueue>",
                "<crawl-extender-enqueue url=\"P\"><crawl-url/></crawl-extender-enqueue>",
                "<crawl-extender-enqueue url=\"P\"><crawl-delete url=\"d\"/></crawl-extender-enqueue>"), sent());
    }

    @Test
    public void crawlStateIsSentAndReadBack() {
        final NodeWorkerCrawler crawler = crawler("P");
        // An unset key reads as the empty string, not null.
        assertEquals("", crawler.getData("k"));
        crawler.setData("k", "v");
        assertEquals("v", crawler.getData("k"));
        // setData both stores the value and sends it as a crawl-state node, which is the first and
        // only node in the queue.
        assertTrue(sent().get(0), sent().get(0).contains("<crawl-state name=\"k\">v</crawl-state>"));
    }

    // ---- filtering

    @Test
    public void aFilterAltersOrDropsWhatIsEnqueuedAndSent() {
        final Crawler filter = new MarkingFilter(crawler("P"));
        filter.enqueueNodes(new Element[] { XmlUtils.stringToElement("<crawl-url url='keep'/>"),
                XmlUtils.stringToElement("<crawl-url url='drop'/>") });
        filter.enqueueURL("drop");
        filter.sendRawXML(XmlUtils.stringToElement("<secret/>"));
        filter.sendRawXML(XmlUtils.stringToElement("<open/>"));
        // The batch loses only its dropped node, not the whole batch. The direct
        // enqueueURL("drop") and the <secret/> raw XML send nothing.
        assertEquals(Arrays.asList(
                "<crawl-extender-enqueue url=\"P\"><crawl-url filtered=\"yes\" url=\"keep\"/></crawl-extender-enqueue>",
                "<open/>"), sent());
    }

    @Test
    public void aFiltersStatusUsesTheParentURLDownTheDelegateChain() {
        new MarkingFilter(new MarkingFilter(crawler("P"))).sendStatus("busy");
        new MarkingFilter(new ConnectorWorkerCrawlerAdaptor(null)).sendStatus("no parent");
        // The two filters pass the status down to "P", which formats it as "P - busy". The adaptor
        // over a null worker has no parent, so its status sends nothing.
        assertEquals(Arrays.asList("<crawl-extender-status status=\"P - busy\" url=\"P\"/>"), sent());
    }

    // ---- enqueue and test-it mode through the old API: ConnectorWorker and its adaptor

    @Test
    @SuppressWarnings("deprecation")
    public void theAdaptorReachesTheWorkersCrawlerAndKeepsTheTestLimit() throws Exception {
        final ConnectorWorker worker = new ConnectorWorker() {
            @Override
            public void processNode(final ConnectorNode node, final ConnectorNode oldNode) {
            }
        };
        worker.setCrawler(new TestItCrawler(crawler("P")));
        final Crawler adaptor = new ConnectorWorkerCrawlerAdaptor(worker);
        adaptor.enqueueDeleteURL("d", true);
        assertTrue(sent().get(0), sent().get(0).contains("<crawl-delete recursive=\"recursive\" url=\"d\"/>"));
        // The delete plus these 24 enqueues make 25 nodes, the test-it limit checked below.
        for (int i = 2; i <= 25; i++) {
            adaptor.enqueueURL("u" + i);
        }
        try {
            adaptor.enqueueURL("u26");
            fail("the 26th enqueue in test-it mode");
        } catch (final EnqueueLimitReachedException expected) {
        }
        try {
            worker.enqueueURL("u27");
            fail("the old API's limit");
        } catch (final TestLimitException expected) {
        }
        // Neither refused enqueue put anything in the queue.
        assertEquals(25, output.size());
        try {
            // The adaptor wraps this same worker, so the worker is refused as its own crawler.
            worker.setCrawler(adaptor);
            fail("a worker can't be its own crawler");
        } catch (final IllegalArgumentException expected) {
        }
    }
}
