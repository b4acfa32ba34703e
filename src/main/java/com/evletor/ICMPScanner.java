/*
 * Finds hosts with ICMP through native methods. A listener thread waits on the socket while the
 * calling thread sends three rounds of requests, each followed by Wake-on-LAN packets to the MACs
 * already known. foundIpCallback adds a responding IP to the NetworkScanner and notifies its
 * listener.
 */
package com.evletor;

import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ICMPScanner {

    public native int create_socket();
    public native void icmp_sender(int sock, int process_id, int netmask, int broadcast);
    public native void icmp_listener(int sock, int process_id, int broadcast);

    /**
     * Created once in the constructor and reused by every scan.
     */
    int socket;
    /**
     * A random int; the same value goes to both the sender and the listener as process_id.
     */
    int identifier;
    Connection connection;
    NetworkScanner scanner;
    public ICMPScanner(Connection connection, NetworkScanner scanner) {
        this.connection = connection;
        this.scanner = scanner;
        Random rand = new Random();
        this.identifier = rand.nextInt();
        this.socket = create_socket();
    }

    /**
     * Blocks the caller for at least five seconds of sleeps and then until the native listener
     * returns, so it belongs off the main thread.
     */
    public void scan() {
        Thread listener_thread = new Thread(() -> {
            Log.d("ICMPScanner", String.format("Start ICMP broadcast: %d", connection.broadcast));
            icmp_listener(this.socket, this.identifier, connection.broadcast);
        });
        listener_thread.start();

        // Three rounds of ICMP requests and Wake-on-LAN packets while the listener collects replies
        SystemClock.sleep(1000);
        icmp_sender(this.socket, this.identifier, connection.netmask, connection.broadcast);
        // The MAC map is built fresh each round, so any MAC added to deviceList during the scan is
        // included in later rounds.
        WakeOnLAN.sendWakeToNetwork(knownMacs());
        SystemClock.sleep(2000);
        icmp_sender(this.socket, this.identifier, connection.netmask, connection.broadcast);
        WakeOnLAN.sendWakeToNetwork(knownMacs());
        SystemClock.sleep(2000);
        icmp_sender(this.socket, this.identifier, connection.netmask, connection.broadcast);
        WakeOnLAN.sendWakeToNetwork(knownMacs());
        try {
            // If the join is interrupted, the trace is printed and scan returns without waiting
            // for the listener.
            listener_thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * IP to MAC of every device the scanner already knows with a MAC.
     */
    private ConcurrentHashMap<String, String> knownMacs() {
        ConcurrentHashMap<String, String> macs = new ConcurrentHashMap<String, String>();
        for (Device device : scanner.deviceList) {
            if (device.macAddress != null) {
                macs.put(device.ipAddress, device.macAddress);
            }
        }
        return macs;
    }

    @Keep
    void foundIpCallback(String ip) {
        Log.v("ICMPScanner", "Got ICMP Response from IP: " + ip);
        scanner.getOrCreateDevice(ip);
        scanner.notifyListener();
    }
}
