package com.briremex.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briremex.connector.internal.Options;
import com.briremex.connector.internal.crawler.NodeWorkerCrawler;
import com.briremex.libmisc.Encoding;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.w3c.dom.Element;

/** Credentials, node options, ACLs and what finishNode writes into a node's element. */
public class ConnectorNodeTest {

    private static ConnectorNode node(final String xml, final String... crawlOptions) {
        final Options.Builder options = new Options.Builder();
        for (int i = 0; i < crawlOptions.length; i += 2) {
            options.putCrawlOption(crawlOptions[i], crawlOptions[i + 1]);
        }
        final Crawler crawler = new NodeWorkerCrawler.Builder().outputQueue(new LinkedBlockingQueue<Element>())
                .options(options.build()).build();
        return new ConnectorNode(crawler, XmlUtils.stringToElement(xml));
    }

    private static String finished(final ConnectorNode node) {
        node.finishNode();
        return XmlUtils.nodeToString(node.getElement());
    }

    // ---- credentials

    @Test
    public void credentialsComeFromTheURLsUserInfoUnescaped() {
        final ConnectorNode node = node("<crawl-url url='smb://CORP%5Cjsmith:p%3Aw@host/share'/>",
                "user-password", "other:ignored");
        assertEquals("CORP\\jsmith", node.getUsername());
        assertEquals("p:w", node.getPassword());
        assertArrayEquals(new String[] { "CORP", "jsmith" }, node.getDomainAndUsername());
    }

    @Test
    public void credentialsComeFromTheUserPasswordOptionWithTheDecryptedPassword() {
        final String encrypted = "{b64}" + Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8));
        final ConnectorNode node = node("<crawl-url url='smb://host/share'/>", "user-password", "bob:" + encrypted);
        assertEquals("bob", node.getUsername());
        assertEquals("s3cret", node.getPassword());
        assertNull(node.getDomainAndUsername());
        // a password that is not encrypted is unescaped
        assertEquals("pa ss", node("<crawl-url url='x'/>", "user-password", "bob:pa%20ss").getPassword());
        // nothing in the URL and no option
        assertNull(node("<crawl-url url='smb://host/share'/>").getUsername());
        assertNull(node("<crawl-url url='smb://host/share'/>").getDomainAndUsername());
    }

    @Test(expected = FatalConnectorException.class)
    public void aPasswordThatCannotBeDecryptedIsFatal() {
        node("<crawl-url url='x'/>", "user-password", "bob:{b64}not base64!").getPassword();
    }

    // ---- node options

    @Test
    public void aNodesOwnCurlOptionsOverrideTheCrawlWideOptions() {
        final ConnectorNode node = node("<crawl-url url='u'><curl-options c='node'>"
                + "<curl-option name='timeout'>5</curl-option></curl-options></crawl-url>", "timeout", "9", "depth", "2");
        assertEquals("5", node.getOption("timeout"));
        assertEquals("2", node.getOption("depth"));
        assertEquals(5, node.getOptionLong("timeout", -1));
        assertEquals(-1, node.getOptionLong("missing", -1));
        assertEquals("node", node.getConnectorOption("c"));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("timeout", "depth")), node.getOptionNames());
    }

    @Test
    public void booleanOptionsFollowTheirRules() {
        final ConnectorNode node = node("<crawl-url url='u'/>", "a", " TRUE ", "robots", "robots", "b", "false",
                "c", "0", "d", "2", "e", " ", "f", "yes");
        assertTrue(node.getOptionBoolean("a", false));
        assertTrue(node.getOptionBoolean("robots", false));
        assertFalse(node.getOptionBoolean("b", true));
        assertFalse(node.getOptionBoolean("c", true));
        assertTrue(node.getOptionBoolean("d", false));
        assertTrue(node.getOptionBoolean("e", true));
        assertTrue(node.getOptionBoolean("unset", true));
        try {
            node.getOptionBoolean("f", false);
            fail("not a number");
        } catch (final NumberFormatException expected) {
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void parseNVPOptionsKeepsTheTagsInUse() {
        final ConnectorWorker worker = new ConnectorWorker() {
            @Override
            public void processNode(final ConnectorNode node, final ConnectorNode oldNode) {
            }
        };
        final Element options = XmlUtils.stringToElement(
                "<o><a name='x' value='1'>ignored</a><b name='y'>2</b><a>no name</a></o>");
        final Hashtable<String, String> all = new Hashtable<String, String>();
        all.put("x", "1");
        all.put("y", "2");
        assertEquals(all, worker.parseNVPOptions(options, null));
        all.remove("y");
        assertEquals(all, worker.parseNVPOptions(options, new String[] { "a" }));
        assertTrue(worker.parseNVPOptions(options, new String[0]).isEmpty());
    }

    // ---- ACLs

    @Test
    public void aclSetsAreWrittenNewlineJoined() {
        final ConnectorNode node = node("<crawl-url url='u'/>");
        node.setACLSet(ACLHelper.getACLSet("+a\n-b\n+a\n"));
        node.setPreviousACLSet(new LinkedHashSet<String>(Arrays.asList("old")));
        node.currentData().appendACLEntry("+c");
        node.currentData().appendACLEntry(null);
        node.finishNode();
        final Element element = node.getElement();
        assertEquals("+a\n-b", element.getAttribute("default-acl"));
        assertEquals("old", element.getAttribute("previous-acl"));
        assertEquals("+c", XmlUtils.getFirstChildByName(element, "crawl-data").getAttribute("acl"));
        assertNull(ACLHelper.getACLString(ACLHelper.getACLSet("")));
        // with no set, the node's own default-acl passes through
        assertEquals("kept", node("<crawl-url url='u' default-acl='kept'/>").getACLString());
    }

    // ---- finishNode

    @Test
    public void finishNodeWritesTheNodesStateOnce() throws Exception {
        final ConnectorNode node = node("<crawl-url url='u' parent-url-normalized='parent-url-normalized'>"
                + "<curl-options><curl-option name='x'>1</curl-option></curl-options></crawl-url>");
        node.setVSEKey("key");
        node.setIsVSEKeyNormalized(true);
        node.setIsVSEKeyForced(true);
        node.setUncrawled(Uncrawled.unchanged);
        node.setCrawledLocally(true);
        node.setIsComplete(true);
        node.setChangeID("c1");
        node.setParentURL("p");
        node.setParentURLNormalized(false);
        node.setLastModified(new Date(7500));
        node.setError("failed", "because");
        node.appendChild(XmlUtils.stringToElement("<extra/>"));
        node.currentData().append("abc");
        node.nextData().append("de");
        final String xml = finished(node);
        assertEquals(xml, finished(node));
        final Element element = node.getElement();
        assertEquals("key", element.getAttribute("forced-vse-key"));
        assertEquals("forced-vse-key-normalized", element.getAttribute("forced-vse-key-normalized"));
        assertFalse(element.hasAttribute("vse-key"));
        assertEquals("unchanged", element.getAttribute("uncrawled"));
        assertEquals("crawled-locally", element.getAttribute("crawled-locally"));
        assertEquals("complete", element.getAttribute("status"));
        assertEquals("c1", element.getAttribute("change-id"));
        assertEquals("p", element.getAttribute("parent-url"));
        assertFalse(element.hasAttribute("parent-url-normalized"));
        assertEquals("7", element.getAttribute("filetime"));
        assertEquals("failed: because", element.getAttribute("error"));
        assertEquals("5", element.getAttribute("size"));
        assertEquals(1, element.getElementsByTagName("extra").getLength());
        assertEquals(2, element.getElementsByTagName("crawl-data").getLength());
        // no-follow is on by default: robots goes first in the node's curl-options
        final Element robots = (Element) XmlUtils.getFirstChildByName(element, "curl-options").getFirstChild();
        assertEquals("robots", robots.getAttribute("name"));
        assertEquals("no-follow", robots.getTextContent());
    }

    @Test
    public void finishNodeWithoutDataOrNoFollowLeavesThemOut() {
        final ConnectorNode node = node("<crawl-url url='u'><curl-options/></crawl-url>");
        node.setNoFollow(false);
        node.setVSEKey("key");
        node.finishNode();
        final Element element = node.getElement();
        assertEquals("key", element.getAttribute("vse-key"));
        assertFalse(element.hasAttribute("size"));
        assertFalse(element.hasAttribute("speed"));
        assertFalse(XmlUtils.getFirstChildByName(element, "curl-options").hasChildNodes());
    }

    @Test
    public void crawlDataThatCannotBeWrittenFailsTheNode() throws Exception {
        final ConnectorNode node = node("<crawl-url url='u'/>");
        node.currentData().append("fine");
        node.nextData().setEncoding(Encoding.XML);
        node.currentData().append("not <xml");
        node.finishNode();
        final Element element = node.getElement();
        assertTrue(element.getAttribute("error"), element.getAttribute("error").startsWith("Could not create the crawl-data: "));
        assertEquals(1, element.getElementsByTagName("crawl-data").getLength());
        assertFalse(element.hasAttribute("size"));
    }
}
