package com.evletor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi state as last read by updateNetworkInfo. Addresses are ints in DhcpInfo's byte order.
 */
public class Connection {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private WifiInfo connectionInfo;
    private DhcpInfo dhcpInfo;
    int netmask;
    int broadcast;

    public Connection(Context context) {
        // The Wi-Fi service is taken from the application context, not from the caller's context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo();
    }

    public void updateNetworkInfo() {
        networkInfo = connectivityManager.getActiveNetworkInfo();
        connectionInfo = wifiManager.getConnectionInfo();
        dhcpInfo = wifiManager.getDhcpInfo();
        // Without DHCP info, a blank DhcpInfo keeps the getters returning strings instead of
        // throwing.
        if (dhcpInfo == null) {
            dhcpInfo = new DhcpInfo();
        }
        netmask = dhcpInfo.netmask;
        broadcast = (dhcpInfo.ipAddress & netmask) | ~netmask;
    }

    public boolean isWifiConnected() {
        // True only for an active network that is Wi-Fi and connected; with no active network it
        // is false.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
    }

    public WifiInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String getHostAddress() {
        return toDotted(dhcpInfo.ipAddress);
    }

    public String getGatewayAddress() {
        return toDotted(dhcpInfo.gateway);
    }

    private static String toDotted(int address) {
        // Reads the low byte first. The top byte uses >>>, so it needs no mask against sign
        // extension.
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >>> 24);
    }
}
