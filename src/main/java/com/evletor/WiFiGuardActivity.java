/*
 * Ties the Batch SDK's session to the time each activity is started; screens that extend this
 * class get that behaviour.
 */
package com.evletor;

import android.support.v7.app.AppCompatActivity;

import com.batch.android.Batch;

/**
 * The app's base activity: Batch runs while an activity is started.
 */
public class WiFiGuardActivity extends AppCompatActivity {
    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: the SDK starts after the activity starts and stops before it stops.
        Batch.onStop(this);
        super.onStop();
    }
}
