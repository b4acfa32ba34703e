/* Stand-in for the Amplitude analytics SDK: keeps its key and events in memory, sends nothing. */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AmplitudeClient {
    public String apiKey;
    public Application trackedApplication;
    public final List<String> events = new ArrayList<String>();

    public AmplitudeClient initialize(Context context, String apiKey) {
        // The context is ignored, unlike in the Amplitude SDK, which needs it.
        this.apiKey = apiKey;
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        trackedApplication = application;
        return this;
    }

    public void logEvent(String event) {
        events.add(event);
    }
}
