/*
 * Builds node worker threads from connector options, finding the worker class through reflection.
 * setOptions must run first: it stores the options and resolves one constructor, and it records
 * any failure in loadError instead of throwing. Each createWorker call then builds a fresh
 * crawler, wrapped in a TestItCrawler in test-it mode. It creates the worker with or without that
 * crawler, or an error worker after a failed load, then wires in collection, protocol, the crawler
 * and a crawler-bound wrapper around the shared input queue. Every crawler is built with the one
 * output queue given to the constructor.
 */
package com.briremex.connector.internal;

import com.briremex.connector.ConnectorWorker;
import com.briremex.connector.Crawler;
import com.briremex.connector.NodeWorker;
import com.briremex.connector.internal.crawler.CrawlerWithParentURL;
import com.briremex.connector.internal.crawler.NodeWorkerCrawler;
import com.briremex.connector.internal.crawler.ParentURLUpdatingBlockingQueue;
import com.briremex.connector.internal.crawler.TestItCrawler;
import com.briremex.connector.internal.util.PluginUtils;
import com.briremex.libmisc.PluginBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class JPFWorkerFactory implements NodeWorkerFactory {

    private static Logger LOGGER = Logger.getLogger(JPFWorkerFactory.class);

    /**
     * Test-it mode is on only when the crawl option equals this string exactly; any other value,
     * or no value, leaves it off.
     */
    private static final String TEST_IT_MODE_ENABLED_VALUE = "1";

    private final BlockingQueue<Element> inputQueue;
    private final BlockingQueue<Element> outputQueue;
    /**
     * Set by setOptions and required before createWorker, since createCrawler and the option
     * getters read it.
     */
    private Options options;
    /**
     * Resolved once for each setOptions call; it is either a public (Crawler) constructor or a
     * public no-argument one.
     */
    private Constructor<? extends NodeWorker> workerConstructor;
    /**
     * Holds whatever stopped the class or constructor from loading; once set, constructWorker
     * returns error workers instead of using workerConstructor.
     */
    private Throwable loadError;

    public JPFWorkerFactory(
            BlockingQueue<Element> inputQueue,
            BlockingQueue<Element> outputQueue) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
    }

    /**
     * The constructor is loaded right away so later createWorker calls reuse it; despite the
     * throws clause, load failures end up in loadError rather than reaching the caller.
     */
    public void setOptions(Options options)
            throws ClassNotFoundException {
        this.options = options;

        loadWorkerConstructor();
    }

    /**
     * Throws exceptions that can occur while it invokes the loaded constructor.
     *
     * @throws IllegalArgumentException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @see Constructor#newInstance(Object...)
     */
    public NodeWorker createWorker()
            throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // One new crawler per worker, and the same instance goes to the constructor, setCrawler
        // and the input queue wrapper.
        CrawlerWithParentURL crawler = createCrawler();

        NodeWorker worker = constructWorker(crawler);

        // Points the thread's context class loader at the loader that defined the worker class,
        // which for a plugin worker can differ from this factory's loader.
        worker.setContextClassLoader(worker.getClass().getClassLoader());

        worker.setCollection(getCollection());
        worker.setProtocol(getProtocol());
        worker.setCrawler(crawler);
        // Each worker gets its own wrapper bound to its own crawler, while the queue inside is the
        // one input queue shared by every worker from this factory.
        worker.setInputQueue(new ParentURLUpdatingBlockingQueue(inputQueue,
                crawler));

        return worker;
    }

    private NodeWorker constructWorker(CrawlerWithParentURL crawler)
            throws InstantiationException, IllegalAccessException,
            InvocationTargetException {
        // After a load failure, every call returns a new error worker, since a worker thread
        // starts only once, and never passes it the crawler.
        if (wasAnErrorGettingTheConstructor()) {
            return new ConnectorErrorWorker(loadError);
        } else {
            // The constructor that findConstructorFor chose decides the call: either no arguments,
            // or the crawler as the single argument.
            if (isZeroArgument(workerConstructor)) {
                return workerConstructor.newInstance();
            }
            return workerConstructor.newInstance(crawler);
        }
    }

    private CrawlerWithParentURL createCrawler() {
        CrawlerWithParentURL crawler =
                new NodeWorkerCrawler.Builder().outputQueue(outputQueue)
                        .options(options).build();

        if (inTestItMode()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Running in test-it mode. "
                        + "Wrapping crawler in a TestItCrawler.");
            }
            // The wrapper replaces the plain crawler, so the worker, setCrawler and the input
            // queue wrapper all receive the TestItCrawler.
            crawler = new TestItCrawler(crawler);
        }

        return crawler;
    }

    private void loadWorkerConstructor() throws ClassNotFoundException {
        // Every failure, including ClassCastException, LinkageError and any other Throwable, is
        // recorded instead of thrown, so a bad worker class produces error workers instead of
        // stopping setup.
        try {
            Class<? extends NodeWorker> workerClass =
                    findWorkerClass();

            try {
                workerConstructor = findConstructorFor(workerClass);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Using " + workerConstructor
                            + " to construct connector workers.");
                }
            } catch (NoSuchMethodException nsme) {
                // Reached only when the class has neither a public (Crawler) constructor nor a
                // public no-argument one; the failure is reported as a ClassNotFoundException
                // naming the class.
                recordLoadError(new ClassNotFoundException(
                        "The " + workerClass
                                + " does not have an appropriate constructor."));
            }
        } catch (ClassNotFoundException e) {
            recordLoadError(e);
        } catch (LinkageError e) {
            recordLoadError(e);
        } catch (Throwable e) {
            recordLoadError(e);
        }
    }

    private Class<? extends NodeWorker> findWorkerClass()
            throws ClassNotFoundException {
        String workerId = getWorkerId();
        String pluginName = getPluginName(workerId);
        Class<? extends NodeWorker> workerClass;
        // A non-empty plugin name selects the plugin route; an empty one means the worker id is
        // treated as a class name.
        if (workerIdIsAPluginName(pluginName)) {
            workerClass = getClassFromPlugin(pluginName);
        } else {
            workerClass = getClassFromClassName(workerId);
        }
        return workerClass;
    }

    private Class<? extends NodeWorker> getClassFromClassName(String workerId)
            throws ClassNotFoundException {
        String className = getClassName(workerId);
        if (className == null) {
            throw new ClassNotFoundException("No class or plugin specified.");
        }
        // The cast is unchecked; findConstructorFor checks the NodeWorker type afterwards.
        return (Class<? extends NodeWorker>) Class.forName(className);
    }

    private Class<? extends NodeWorker> getClassFromPlugin(String pluginName)
            throws ClassNotFoundException {
        // The plugin bridge is picked by collection and protocol, then asked for the named plugin
        // of type ConnectorWorker.
        String pluginBridgeName =
                PluginUtils.buildPluginBridgeName(getCollection(),
                        getProtocol());
        PluginBridge.Plugin<? extends NodeWorker> connectorWrapper =
                PluginBridge.getInstance(pluginBridgeName).getPlugin(
                        ConnectorWorker.class, pluginName);
        return connectorWrapper.getPlugin();
    }

    private String getWorkerId() {
        return options.getConnectorOption("classname");
    }

    private Constructor<? extends NodeWorker> findConstructorFor(
            Class<? extends NodeWorker> workerClass)
            throws NoSuchMethodException {
        // The class came from Class.forName or a plugin, so its generic type proves nothing; this
        // ClassCastException is caught and recorded by loadWorkerConstructor.
        if (doesNotImplementNodeWorker(workerClass)) {
            throw new ClassCastException(workerClass.getName() + " is not a "
                    + NodeWorker.class.getName());
        }
        try {
            // Matches only a public constructor whose single parameter is declared exactly as
            // Crawler. If that lookup fails or is denied, the public no-argument constructor is
            // tried, and a NoSuchMethodException from that goes to the caller.
            return workerClass.getConstructor(Crawler.class);
        } catch (NoSuchMethodException e) {
            return workerClass.getConstructor();
        } catch (SecurityException e) {
            return workerClass.getConstructor();
        }
    }

    private void recordLoadError(Throwable e) {
        LOGGER.error(
                "An error occurred while trying to find the connector's class or constructor: "
                        + e.getMessage(), e);
        // loadError is never reset in this class, so once it is set it decides every later
        // constructWorker call.
        loadError = e;
    }

    private boolean inTestItMode() {
        return options.getCrawlOption("test-it-mode") != null
                && options.getCrawlOption("test-it-mode").equals(
                        TEST_IT_MODE_ENABLED_VALUE);
    }

    private boolean wasAnErrorGettingTheConstructor() {
        return loadError != null;
    }

    private boolean isZeroArgument(Constructor<? extends NodeWorker> workerConstructor) {
        return workerConstructor.getParameterTypes().length == 0;
    }

    private boolean workerIdIsAPluginName(String pluginName) {
        return !pluginName.isEmpty();
    }

    private boolean doesNotImplementNodeWorker(
            Class<? extends NodeWorker> clazz) {
        return !NodeWorker.class.isAssignableFrom(clazz);
    }

    private String getProtocol() {
        return options.getConnectorOption("protocol");
    }

    private String getCollection() {
        return options.getConnectorOption("collection");
    }

    private String getPluginName(String workerId) {
        // A missing id or a class: prefix gives no plugin name; plugin:abc gives abc; any other id
        // is passed through translateIfLegacy and becomes a plugin name only if the result is not
        // empty.
        if (workerId == null || workerId.startsWith("class:")) {
            return "";
        }
        if (workerId.startsWith("plugin:")) {
            return workerId.substring("plugin:".length());
        }
        return PluginUtils.translateIfLegacy(workerId);
    }

    private String getClassName(String workerId) {
        // Strips the prefix, so class:com.x.W becomes com.x.W; other values pass through
        // unchanged, and a null id later raises the "No class or plugin specified." error.
        if (workerId != null && workerId.startsWith("class:")) {
            return workerId.substring("class:".length());
        }
        return workerId;
    }
}
