/* Stand-in for the Batch push SDK (see Batch): the SDK's configuration, its API key. */
package com.batch.android;

public class Config
{
    public final String apiKey;

    public Config(String apiKey)
    {
        this.apiKey = apiKey;
    }
}
