// Stand-in: a small working replacement for the outside logging helper. The logging folder is
// the system property viv.logging.dir; a connector's log4j-config option is applied as log4j
// properties text, with ${logging-dir}, ${protocol} and ${collection} available in it.
package com.briremex.libmisc;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class LoggingUtils {

    private static final Logger LOGGER = Logger.getLogger(LoggingUtils.class);

    private static final String LOGGING_DIR_PROPERTY = "viv.logging.dir";

    /** The configuration text last applied; the same text is not applied again. */
    private static String appliedConfig;

    private LoggingUtils() {
    }

    /** The logging folder, or null when none is set. */
    public static File getLoggingDir() {
        final String dir = System.getProperty(LOGGING_DIR_PROPERTY);
        return dir == null ? null : new File(dir);
    }

    /** Applies config unless it is null or the one applied last. */
    public static synchronized void configureConnectorLogging(final String config,
            final String loggingDir, final String protocol, final String collection) {
        if (config == null || config.equals(appliedConfig)) {
            return;
        }
        final Properties properties = new Properties();
        try {
            properties.load(new StringReader(config));
        } catch (final IOException e) {
            LOGGER.error("Unable to read the connector's logging configuration", e);
            return;
        }
        putIfSet(properties, "logging-dir", loggingDir);
        putIfSet(properties, "protocol", protocol);
        putIfSet(properties, "collection", collection);
        PropertyConfigurator.configure(properties);
        appliedConfig = config;
    }

    private static void putIfSet(final Properties properties, final String name, final String value) {
        if (value != null) {
            properties.setProperty(name, value);
        }
    }
}
