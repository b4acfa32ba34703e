/* Stand-in for the Facebook app events logger: keeps its events in memory, sends nothing. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static Application activatedApplication;
    public static final List<String> events = new ArrayList<String>();

    public static void activateApp(Application application) {
        activatedApplication = application;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String event) {
        events.add(event);
    }
}
