/*
 * Starts ScannerService when background scanning is enabled and it is not running, whatever
 * broadcast arrives; the intent is only logged.
 */
package com.evletor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WiFiGuardBroadcastReceiver extends BroadcastReceiver {
    /**
     * A public no-argument constructor lets the system create this receiver itself.
     */
    public WiFiGuardBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadcastReceiver", "onReceive + " + intent);
        ScannerService.startIfEnabled(context);
    }
}
