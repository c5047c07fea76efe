package com.briremex.connector.internal;

import com.briremex.connector.ConnectorNode;
import com.briremex.connector.ConnectorWorker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A Connector that returns an error
 */
public class ConnectorErrorWorker extends ConnectorWorker
{
    /** Text of underlying error */
    private final String errorText;

    /**
     * Constructor
     * @param error thrown during failed initiation
     */
    public ConnectorErrorWorker(Throwable error)
    {
        // The full stack trace is captured as text once, at construction. Every node processed
        // later reports the same detail.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);

        errorText = sw.toString();
    }

    /**
     * Every node is marked as failed, whatever it contains. old_node is ignored.
     */
    @Override
    public void processNode(ConnectorNode node, ConnectorNode old_node)
    {
        // Mark that connector initiation has failed
        node.setError("The connector could not initialize", errorText);
    }
}
