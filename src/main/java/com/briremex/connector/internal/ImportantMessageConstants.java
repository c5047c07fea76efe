/*
 * Holds the names for the pipeline-size exchange: the request tag, the reply tag, and the
 * document-count attribute.
 */
package com.briremex.connector.internal;

public class ImportantMessageConstants
{
    
    private ImportantMessageConstants()
    {
        super();
    }
    
    public static class PipelineSize
    {
        public static final String REQUEST_TAG = "get-pipeline-size";
        public static final String REPLY_TAG = "pipeline-size-reply";
        public static final String SIZE_ATTRIBUTE = "n-documents";
    }

}
