/*
 * Acts as a thread's uncaught-exception handler. Construction pre-fills a fatal error file with
 * spaces. When a thread dies, the handler overwrites that file with the stack trace, logs the
 * failure and asks the runner to disconnect. The exit code chosen from the exception type is
 * shared state guarded by the instance lock, so another thread can read it through getExitCode.
 */
package com.briremex.connector.internal;

import com.briremex.connector.ConnectorRunner;
import com.briremex.connector.FatalConnectorException;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * Handles uncaught exceptions by logging them to a custom fatal error file. Also aware of
 * the exit code that the consumer of the framework should return when the framework shuts down.
 */
public class ConnectorUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger LOGGER = Logger.getLogger(ConnectorUncaughtExceptionHandler.class.getName());
    
    private static final int BUFFER_SIZE = 8192;
    
    private static final String BASE_FILE_NAME = "connector-fatal-error";

    private final String fileName;

    private final Runner connectorRunner;

    private int exitCode = ConnectorRunner.EXIT_CODE_NORMAL;
    
    public ConnectorUncaughtExceptionHandler(final Runner connectorRunner, final String protocol)
    {
        // A null protocol gives the bare base name; otherwise protocol x yields
        // connector-fatal-error-x, one file per protocol.
        if (protocol != null)
            this.fileName = BASE_FILE_NAME + "-" + protocol;
        else
            this.fileName = BASE_FILE_NAME;
        
        this.connectorRunner = connectorRunner;
        
        // Writes 8192 spaces now, so the file exists with content before any failure happens.
        reserveDiskSpaceForFatalErrorFile(BUFFER_SIZE);
    }
    
    private void reserveDiskSpaceForFatalErrorFile(int numCharactersToReserve)
    {
        PrintStream fatal = null;
        
        try
        {
            // Opening a PrintStream on a file name creates the file or truncates what it held.
            fatal = new PrintStream(fileName);
            
            for (int i = 0; i < numCharactersToReserve; i++)
                fatal.print(" ");
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            if (fatal != null)
                fatal.close();
        }
    }
    
    public void uncaughtException(final Thread thread, final Throwable error)
    {
        // The exit code is recorded before any file or logging work.
        setExitCodeBasedOn(error);
        
        PrintStream fatal = null;
        
        try
        {
            fatal = new PrintStream(fileName);
            error.printStackTrace(fatal);
        }
        catch (IOException ioe)
        {
            LOGGER.fatal("Problem writing an uncaught exception to the fatal error file " + fileName + ":", ioe);
        }
        finally
        {
            if (fatal != null)
                fatal.close();
        }
        
        LOGGER.fatal("Thread " + thread.getId() + ": " + thread.getName() + " threw a fatal uncaught exception: " + error.getMessage() + 
            ". Attempting to initiate a controlled framework shutdown by disconnecting from Velocity. " + 
            "NOTE: this will generate an IOException. This is normal.",
            error);
        
        error.printStackTrace();

        // Disconnecting starts the framework shutdown; as the log line says, it is expected to
        // cause an IOException elsewhere.
        connectorRunner.disconnect();
    }
    
    private synchronized void setExitCodeBasedOn(final Throwable error)
    {
        // Only the direct cause is checked. A FatalConnectorException caused by
        // InterruptedException gives EXIT_CODE_INTERRUPTED, other FatalConnectorExceptions give
        // EXIT_CODE_FATAL_CONNECTOR_EXCEPTION, and any other Throwable gives
        // EXIT_CODE_UNKNOWN_EXCEPTION.
        if (error instanceof FatalConnectorException)
        {
            exitCode = ConnectorRunner.EXIT_CODE_FATAL_CONNECTOR_EXCEPTION;
            
            if (error.getCause() instanceof InterruptedException)
                exitCode = ConnectorRunner.EXIT_CODE_INTERRUPTED;
        }
        else
        {
            exitCode = ConnectorRunner.EXIT_CODE_UNKNOWN_EXCEPTION;
        }
    }
    
    public synchronized int getExitCode()
    {
        return exitCode;
    }
    
}
