/*
 * Sends a Wake-on-LAN request through a native method for each entry of a map from IP address to
 * MAC address.
 */
package com.evletor;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class WakeOnLAN {

    /**
     * Iteration over a ConcurrentHashMap is weakly consistent. An entry removed between the key
     * walk and get yields a null MAC.
     */
    public static void sendWakeToNetwork(ConcurrentHashMap<String, String> devices) {
        Log.v("WakeOnLAN", "sendWakeToNetwork call:");
        for(String ipAddress: devices.keySet()) {
            Log.v("WakeOnLAN", "Send wake to " + ipAddress + " with mac " + devices.get(ipAddress));
            sendWake(devices.get(ipAddress), ipAddress);
        }
    }

    /**
     * Implemented in the native library that WiFiGuardApplication loads in its static initializer.
     */
    public static native void sendWake(String mac, String ip);

}
