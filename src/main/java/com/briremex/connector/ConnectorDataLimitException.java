/*
 * IOException subtype thrown by ConnectorData's stream when written bytes exceed a nonzero
 * maximum; it carries only a message.
 */
package com.briremex.connector;

import java.io.IOException;

public class ConnectorDataLimitException extends IOException
{
    /**
     * <code>serialVersionUID</code> for <code>Serializable</code>
     * classes requires one.
     */
    private static final long serialVersionUID = 1044940L;


    public ConnectorDataLimitException (String msg)
  {
      super (msg);
  }
}
