/* Stand-in for the Batch push SDK: keeps its settings and the started activity in memory, sends
   nothing. */
package com.batch.android;

import android.app.Activity;

public class Batch {
    public static Config config;
    public static Activity startedActivity;

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    public static void onStart(Activity activity) {
        startedActivity = activity;
    }

    public static void onStop(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
    }

    public static class Push {
        public static String gcmSenderId;

        public static void setGCMSenderId(String senderId) {
            gcmSenderId = senderId;
        }
    }
}
