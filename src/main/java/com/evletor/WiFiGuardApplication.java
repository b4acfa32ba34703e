/*
 * Application subclass that keeps the application Context in a static field for classes with no
 * Context of their own. It loads the native library when the class loads and sets up the analytics
 * and push SDKs in onCreate.
 */
package com.evletor;

import android.content.Context;

import com.activeandroid.app.Application;
import com.batch.android.Batch;
import com.batch.android.Config;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

/**
 * The first class created when app starts
 *
 * Used to create analytics engines and some context sharing
 */
public class WiFiGuardApplication extends Application {

    /**
     * Null until onCreate runs. NetworkScanner and OUILookup read it through getContext.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    static {
        // Runs when the class loads, before onCreate, so WakeOnLAN.sendWake can be linked.
        System.loadLibrary("native");
    }

    @Override
    public void onCreate() {
        // The base Application's onCreate runs first, before the static context is set and the
        // SDKs are started.
        super.onCreate();
        WiFiGuardApplication.context = getApplicationContext();

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        FacebookSdk.sdkInitialize(this.getApplicationContext());

        AppEventsLogger.activateApp(this);

        Batch.Push.setGCMSenderId("YOUR_GCM_SENDER_ID");
        Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
    }

}
