/*
 * Defines an unchecked exception for failures while processing a node; each constructor passes its
 * message and cause straight to RuntimeException.
 */
package com.briremex.connector;

/**
 * Thrown when an error occurs while processing a node.
 */
public class ProcessNodeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProcessNodeException()
    {
    }

    public ProcessNodeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ProcessNodeException(String message)
    {
        super(message);
    }

    public ProcessNodeException(Throwable cause)
    {
        super(cause);
    }
}
