package com.briremex.connector;

import com.briremex.connector.internal.CrawlerConnection;
import com.briremex.connector.internal.Runner;
import com.briremex.libmisc.LoggingUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The Connector that can be run by the Briremex crawler uses this
 * class for it's main method. Basically, this main method is the
 * method that the Briremex crawler runs to start the Connector Java
 * program. The main method is responsible for creating the working
 * threads defined and will also set up a connection with the Briremex
 * crawler.
 */
public class ConnectorRunner {
   private static Logger LOGGER = Logger.getLogger(ConnectorRunner.class);

   private static final String CMD_LINE_PROTOCOL     = "viv.protocol";
   private static final String CMD_LINE_BOOTSTRAP_LOG = "viv.bootstrap.logging";
   private static final String BOOTSTRAP_LOG_FILE_NAME = "viv_connector-log";

   /* The connector exited normally */
   public static final int EXIT_CODE_NORMAL = 0;

   /* An unknown exception was not caught */
   public static final int EXIT_CODE_UNKNOWN_EXCEPTION = 1;

   /* The connector was interrupted */
   public static final int EXIT_CODE_INTERRUPTED = 2;

   /* A fatal exception is caught */
   public static final int EXIT_CODE_FATAL_CONNECTOR_EXCEPTION = 3;

   private ConnectorRunner(){
      // no instances
   }
   
   /** The main method of the connector. Responsible for creating all of
       the worker threads */
   public static void main(String argv[]) {
      try {
         // get the protocol name
         String argProtocol = System.getProperty(CMD_LINE_PROTOCOL);
      
         // get bootstrap logging configuration
         String logConfig = System.getProperty(CMD_LINE_BOOTSTRAP_LOG);

         // Configured before the argument checks, so usage and connection errors reach the
         // bootstrap log.
         configureBootstrapLogging(logConfig);
         
         // get the port and token
         int port = 8088; // default port
         String token = null;
         // Exactly two arguments are required: the crawler's port and its authentication token.
         // The default port is always replaced.
         if ( argv.length != 2 ){
            LOGGER.error("Usage: port token");
            return;
         }
         port = Integer.parseInt(argv[0]);
         token = argv[1];
         if ( token == null ) {
            LOGGER.error("Token required for connection");
            return;
         }

         CrawlerConnection connection;
         try {
            // Connects only over loopback, so the crawler must run on the same host.
            InetAddress localhost = InetAddress.getByName("127.0.0.1");
            connection = new CrawlerConnection(localhost,port,token);
         } catch (CrawlerConnection.FailedToSendAuthenticationTokenException e) {
            LOGGER.error("Token not accepted");
            return;
         } catch(IOException ioe) {
            LOGGER.error("Problem in main, could not connect to port "+port,ioe);
            return;
         }

         // retrieve the options for this crawl
         Runner connectorRunner = new Runner(argProtocol, connection);
         try {
            // Options must be retrieved before runThreads. Any failure here ends main without
            // starting threads.
            connectorRunner.retrieveOptions();
         } catch(IOException ioe) {
            LOGGER.error("Problem in main, could not retrieve configuration options",ioe);
            return;
         } catch(ClassNotFoundException cnfe) {
            LOGGER.error("Problem in main, class to create was not found or could not be instantiated",cnfe);
            return;
         }

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting up threads");
         }

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Running threads...");
         }
         // run threads until they're done and communicate with the Briremex crawler
         connectorRunner.runThreads();

         // disconnect the connection
         connectorRunner.disconnect();

         // die!
         System.exit(connectorRunner.getExitCode());
      } catch (FatalConnectorException e) {
         // Caught before the general Throwable handler so that fatal errors get exit code 3
         // instead of 1.
         LOGGER.fatal("The connector encountered a fatal error and is "
                      +"shutting down immediately: "+e.getMessage(), e);
         e.printStackTrace();
         System.exit(EXIT_CODE_FATAL_CONNECTOR_EXCEPTION);
      } catch (Throwable t) {
         LOGGER.fatal("Problem in main thread: "+t.getMessage(),t);
         t.printStackTrace();
         System.exit(EXIT_CODE_UNKNOWN_EXCEPTION);
      }
   }

   // Strictly for bootstrap logging
   private static void configureBootstrapLogging(String logConfig) {
      if (logConfig != null) {
         try {
            // Expects "loggerName,level". An empty logger name selects the root logger, so
            // ",DEBUG" sets the root logger to DEBUG. Any other field count leaves logging
            // untouched. An unrecognized level falls back to DEBUG in log4j.
            String params[] = logConfig.split(",");
            if (params == null || params.length != 2) {
               return;
            }
            File dir = LoggingUtils.getLoggingDir();
            // Without a logging directory, the configuration is left as it was.
            if (dir != null) {
               File logFile = new File(dir, BOOTSTRAP_LOG_FILE_NAME);
               // Drops all existing appenders and settings, so this file appender becomes the only
               // output.
               LogManager.resetConfiguration();
               Logger baseLogger = null;
               if (params[0] == null || params[0].equals("")) {
                  baseLogger = Logger.getRootLogger();
               } else {
                  baseLogger = Logger.getLogger(params[0]);
               }
               Appender defaultAppender = new FileAppender(
                     new PatternLayout("%d [%t] %-5p %c %m%n"),
                     logFile.getCanonicalPath());
               baseLogger.addAppender(defaultAppender);
               baseLogger.setLevel(Level.toLevel(params[1]));
            }
         } catch (IOException e) {
            // An IOException after the reset above leaves logging without any appender, so the
            // reason goes to standard error.
            e.printStackTrace();
            return;
         }
      }
   }

}
