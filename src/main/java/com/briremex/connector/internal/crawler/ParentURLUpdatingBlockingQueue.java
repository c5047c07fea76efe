/*
 * Wraps a BlockingQueue of elements and keeps a crawler's parent URL in step with what is taken
 * from it. take, both forms of poll, and remove() hand back the head and first copy its url
 * attribute onto the crawler. Every other method, including peek, element, remove(Object) and
 * drainTo, just forwards to the wrapped queue and leaves the parent URL unchanged.
 */
package com.briremex.connector.internal.crawler;

import com.briremex.connector.Crawler;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ParentURLUpdatingBlockingQueue  implements BlockingQueue<Element> {
    private static final Logger LOGGER = Logger.getLogger(ParentURLUpdatingBlockingQueue.class.getName());
    private final BlockingQueue<Element> inputQueue;
    private final CrawlerWithParentURL crawler;

    public ParentURLUpdatingBlockingQueue(final BlockingQueue<Element> inputQueue, final CrawlerWithParentURL crawler) {
        this.inputQueue = inputQueue;
        this.crawler = crawler;
    }

    public BlockingQueue<Element> getQueue() {
        return inputQueue;
    }

    public Crawler getCrawler() {
        return crawler; 
    }
    
    public Element take() throws InterruptedException {
        // The URL is set after the element has left the queue, so the crawler changes only for an
        // element actually handed to the caller.
        Element head = inputQueue.take();
        setParentUrlOnCrawlerUsingUrlFrom(head);
        return head;
    }

    public Element poll() {
        Element head = inputQueue.poll();
        setParentUrlOnCrawlerUsingUrlFrom(head);
        return head;
    }

    public Element poll(final long timeout, final TimeUnit unit) throws InterruptedException{
        // On timeout poll returns null, and the crawler keeps its previous parent URL.
        Element head = inputQueue.poll(timeout,unit);
        setParentUrlOnCrawlerUsingUrlFrom(head);
        return head;
    }

    public Element remove() {
        // remove() throws on an empty queue before the crawler is touched.
        Element head = inputQueue.remove();
        setParentUrlOnCrawlerUsingUrlFrom(head);
        return head;
    }

    private void setParentUrlOnCrawlerUsingUrlFrom(final Element head) {
        // Null means nothing was retrieved, as from poll on an empty queue, so the crawler is left
        // as it was.
        if (head == null) {
            return;
        }
        // DOM getAttribute returns an empty string when the attribute is missing, so such a node
        // clears the parent URL; BaseCrawler then omits the url attribute on enqueues and drops
        // statuses.
        final String url = head.getAttribute("url");
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Setting parent URL [%s] on crawler [%s]",url,crawler));
        }
        crawler.setParentURL(url);
    }

    /**
     * Removing a specific element does not update the parent URL.
     */
    public boolean remove(final Object o) {
        return inputQueue.remove(o);
    }
    
    public int size() {
        return inputQueue.size();
    }
    public boolean isEmpty() {
        return inputQueue.isEmpty();
    }
    public boolean add(final Element e) { return inputQueue.add(e); }
    public Iterator<Element> iterator() { return inputQueue.iterator(); }
    public Object[] toArray() { return inputQueue.toArray(); }
    public boolean offer(final Element e) { return inputQueue.offer(e); }
    public Element element() { return inputQueue.element(); }
    public <T> T[] toArray(final T[] array) { return inputQueue.toArray(array); }
    public Element peek() { return inputQueue.peek(); }
    public void put(final Element e) throws InterruptedException { inputQueue.put(e); }
    public boolean offer(final Element e, final long timeout, final TimeUnit unit) throws InterruptedException {
        return inputQueue.offer(e, timeout, unit);
    }
    public int remainingCapacity() { return inputQueue.remainingCapacity(); }
    public boolean contains(final Object o) { return inputQueue.contains(o); }
    public int drainTo(final Collection<? super Element> c) { return inputQueue.drainTo(c); }
    public boolean containsAll(final Collection<?> c) { return inputQueue.containsAll(c); }
    public boolean addAll(final Collection<? extends Element> c) { return inputQueue.addAll(c); }
    public int drainTo(final Collection<? super Element> c, final int maxElements) { return inputQueue.drainTo(c, maxElements); }
    public boolean removeAll(final Collection<?> c) { return inputQueue.removeAll(c); }
    public boolean retainAll(final Collection<?> c) { return inputQueue.retainAll(c); }
    public void clear() {  inputQueue.clear(); }
}
