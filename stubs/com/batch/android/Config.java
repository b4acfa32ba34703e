/* Stand-in for the Batch push SDK's settings. */
package com.batch.android;

public class Config {
    public final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
