/*
 * Finds hosts by browsing mDNS for ten seconds. A background thread opens a JmDNS bound to the
 * Wi-Fi address, and one TypeListener chains the callbacks: from each announced service type to
 * its services, and from each service to its resolved addresses. Each IPv4 address becomes, or
 * refreshes, a device in the shared NetworkScanner, whose listener is told at once. Nothing
 * repeats on its own: each startScanning call is one browse.
 */
package com.evletor;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Feeds the hosts of Bonjour (mDNS) services into the shared NetworkScanner.
 */
public class BonjourScanner {
    /**
     * How long each browse listens before it closes.
     */
    static final int BROWSE_MILLISECONDS = 10000;

    Connection connection;
    NetworkScanner scanner;

    public BonjourScanner(Connection connection, NetworkScanner scanner) {
        this.connection = connection;
        this.scanner = scanner;
    }

    /**
     * Returns at once; the browse runs on its own thread, bound to the Wi-Fi address.
     */
    public void startScanning() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Binding to the address that Connection last read keeps the browse on that
                    // interface.
                    JmDNS jmdns = JmDNS.create(InetAddress.getByName(connection.getHostAddress()));
                    jmdns.addServiceTypeListener(new TypeListener(jmdns));
                    // Callbacks only arrive while jmdns is open, so this sleep is the browse
                    // window; services that resolve after close are missed.
                    Thread.sleep(BROWSE_MILLISECONDS);
                    jmdns.close();
                } catch (IOException | InterruptedException e) {
                    // A failed or interrupted browse is only logged, and devices already added
                    // stay in the scanner.
                    Log.e("BonjourScanner", "Bonjour scan failed", e);
                }
            }
        }).start();
    }

    private class TypeListener implements ServiceTypeListener, ServiceListener {
        final JmDNS jmdns;

        TypeListener(JmDNS jmdns) {
            this.jmdns = jmdns;
        }

        public void serviceTypeAdded(ServiceEvent event) {
            // Subscribing the same listener to every new type is what makes the browse cover all
            // service types, not just the first.
            jmdns.addServiceListener(event.getType(), this);
        }

        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }

        public void serviceAdded(ServiceEvent event) {
            // Asks for the service's details; the answer comes back through serviceResolved.
            jmdns.requestServiceInfo(event.getType(), event.getName());
        }

        public void serviceRemoved(ServiceEvent event) {
        }

        public void serviceResolved(ServiceEvent event) {
            // Only IPv4 addresses are used, so a service with IPv6 addresses alone adds nothing.
            for (Inet4Address address : event.getInfo().getInet4Addresses()) {
                // Marks the device visible and refreshes its MAC, the same as for a ping reply.
                scanner.getOrCreateDevice(address.getHostAddress());
                // The listener is notified per address, so a host with two addresses triggers two
                // updates.
                scanner.notifyListener();
            }
        }
    }
}
