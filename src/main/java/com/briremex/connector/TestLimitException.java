package com.briremex.connector;

/**
 * Signals that the test crawl URL limit has been reached.
 */
public class TestLimitException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public TestLimitException()
    {
    }

    public TestLimitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TestLimitException(String message)
    {
        super(message);
    }

    public TestLimitException(Throwable cause)
    {
        super(cause);
    }
}
