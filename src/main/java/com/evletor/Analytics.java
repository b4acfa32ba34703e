/*
 * Sends each named event to all three analytics SDKs in turn, with no batching or filtering; the
 * last SDK needs the application's context.
 */
package com.evletor;

import com.amplitude.api.Amplitude;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

/**
 * Hands events to the analytics SDKs that WiFiGuardApplication and MainActivity set up.
 */
public class Analytics {
    public static void logEvent(String name) {
        Amplitude.getInstance().logEvent(name);
        FlurryAgent.logEvent(name);
        AppEventsLogger.newLogger(WiFiGuardApplication.getContext()).logEvent(name);
    }
}
