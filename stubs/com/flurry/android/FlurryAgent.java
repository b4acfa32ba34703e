/* Stand-in for the Flurry analytics SDK: keeps its key and events in memory, sends nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
    public static String apiKey;
    public static boolean logEnabled;
    public static final List<String> events = new ArrayList<String>();

    public static void logEvent(String event) {
        events.add(event);
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * The context is ignored, though Flurry's build starts its agent with it.
         */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            FlurryAgent.apiKey = apiKey;
        }
    }
}
