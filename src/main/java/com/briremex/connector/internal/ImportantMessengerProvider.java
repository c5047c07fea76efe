/*
 * Each get call builds a messenger over QueueHolder's shared queues.
 */
package com.briremex.connector.internal;

public class ImportantMessengerProvider
{
    
    public ImportantMessenger get()
    {
        return new ImportantMessenger(QueueHolder.getImportantMessagesQueue(), QueueHolder.getOutputDeque());
    }
}
