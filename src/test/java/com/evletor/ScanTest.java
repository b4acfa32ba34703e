/*
 * Robolectric tests of the scan machinery on a loopback Wi-Fi. They cover the sweep's ordering,
 * flags, wake packets and offline marks; adding to the list while it is being walked; the guard
 * against overlapping scans; the reset on a new BSSID; and each finder. UPnP, Bonjour and ARP each
 * run against real sockets, an HTTP server, an mDNS advertiser or a table file on 127.0.0.x. Every
 * test starts from the scanner that Start.connectWifi sets up.
 */
package com.evletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    NetworkScanner scanner;

    @Before
    public void connect() throws Exception {
        // All tests start on this BSSID; one test changes it to stand for joining another network.
        scanner = Start.connectWifi("02:00:00:00:00:02");
    }

    private List<String> listedIps() {
        List<String> ips = new ArrayList<String>();
        for (Device device : scanner.deviceList) {
            ips.add(device.ipAddress);
        }
        return ips;
    }

    private Device device(String ip) {
        return (Device) scanner.devices.get(ip);
    }

    @Test
    public void scanFindsLoopbackHostsInOrderWakesKnownOnesAndMarksTheUnseenOffline() throws Exception {
        scanner.arpScanner.arpTablePath = Start.arpTable("127.0.0.9 0x1 0x2 00:00:0c:00:00:09 * lo");
        DatagramPacket wake = new DatagramPacket(new byte[200], 200);
        try (DatagramSocket wakeOnLan = new DatagramSocket(new InetSocketAddress("127.0.0.9", 9))) {
            scanner.resetForNewNetwork();
            // Known before the scan, with its MAC taken from the ARP row, so the scan tries to
            // wake it.
            scanner.getOrCreateDevice("127.0.0.9");
            scanner.startScan();
            Start.idleUntil(scanner::isScanComplete);
            // Blocks until the packet is read; it was queued on the socket during the scan.
            wakeOnLan.receive(wake);
        }
        byte[] magic = new byte[102];
        // Six 0xff bytes, then the MAC 00:00:0c:00:00:09 sixteen times, for 6 + 16 × 6 = 102
        // bytes. Because 6 is divisible by 6, i % 6 walks the MAC's bytes from index 0; for
        // example, i = 11 gives 9.
        for (int i = 0; i < magic.length; i++) {
            magic[i] = i < 6 ? (byte) 0xff : new byte[]{0, 0, 0x0c, 0, 0, 9}[i % 6];
        }
        assertArrayEquals(magic, Arrays.copyOf(wake.getData(), wake.getLength()));
        // Listed in address order, and the known device is still present.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.9"), listedIps());
        assertTrue(device("127.0.0.1").thisDevice);
        assertTrue(device("127.0.0.2").router);
        assertFalse(device("127.0.0.3").thisDevice || device("127.0.0.3").router || device("127.0.0.3").offline);
        // The device was known but not found by this scan, so it stays listed and is marked
        // offline.
        assertTrue(device("127.0.0.9").offline);
    }

    @Test
    public void aFinderMayAddADeviceWhileTheListIsWalked() {
        scanner.getOrCreateDevice("127.0.0.9");
        // Adding a device while iterating must not throw, and the new device takes its place in
        // address order.
        for (Device device : scanner.deviceList) {
            scanner.getOrCreateDevice("127.0.0.8");
        }
        assertEquals(Arrays.asList("127.0.0.8", "127.0.0.9"), listedIps());
    }

    @Test
    public void twoStartsInARowRunOneScan() {
        AtomicInteger started = new AtomicInteger();
        scanner.setOnNetworkUpdatedListener(new NetworkScanner.OnNetworkUpdatedListener() {
            public void onNetworkUpdated() {}
            public void onConnectivityChanged() {}
            public void onScanFinished() {}
            public void onScanStarted() {
                started.incrementAndGet();
            }
        });
        scanner.startScan();
        // The second call comes while the first scan runs and starts nothing, so onScanStarted
        // fires once.
        scanner.startScan();
        Start.idleUntil(scanner::isScanComplete);
        assertEquals(1, started.get());
    }

    @Test
    public void newBssidClearsTheListAndScansAgain() {
        scanner.resetForNewNetwork();
        scanner.getOrCreateDevice("127.0.0.9");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A different BSSID plus a connectivity broadcast stands for joining another network.
        Shadows.shadowOf(info).setBSSID("02:00:00:00:00:03");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.idleUntil(scanner::isScanComplete);
        // The old list is cleared, and the new scan finds only the six loopback hosts.
        assertNull(device("127.0.0.9"));
        assertEquals(6, scanner.deviceList.size());
    }

    @Test
    public void upnpDeviceGetsItsDescription() throws Exception {
        String description = "<root><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Living room</friendlyName><manufacturer>Acme</manufacturer>"
                + "<manufacturerURL>http://acme.example/</manufacturerURL><modelName>TV 3000</modelName>"
                + "<serialNumber>42</serialNumber></device></root>";
        // Port 0 picks a free port, which is read back below for the LOCATION header.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.3", 0), 0);
        http.createContext("/device.xml", exchange -> {
            exchange.sendResponseHeaders(200, description.length());
            exchange.getResponseBody().write(description.getBytes());
            exchange.close();
        });
        http.start();
        try (MulticastSocket ssdp = new MulticastSocket(1900)) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // Joins the SSDP multicast group on the loopback interface so the scanner's search is
            // seen.
            ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(loopback));
            // After ten seconds receive fails, instead of hanging, if no search is sent.
            ssdp.setSoTimeout(10000);
            new UpnpScanner(scanner).startScanning();
            DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
            ssdp.receive(search);
            // The scanner's search asks for all service types.
            assertTrue(new String(search.getData(), 0, search.getLength()).contains("ST: ssdp:all"));
            byte[] answer = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.3:"
                    + http.getAddress().getPort() + "/device.xml\r\n\r\n").getBytes();
            // Replies straight to the search's source address with a LOCATION that points at the
            // description.
            ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
            // Waits until fetching the description has filled in the name.
            Start.idleUntil(() -> device("127.0.0.3") != null && device("127.0.0.3").upnpName != null);
        } finally {
            // Stops the server even when the wait fails.
            http.stop(0);
        }
        Device device = device("127.0.0.3");
        assertEquals("Living room", device.upnpName);
        assertEquals("TV 3000", device.model);
        assertEquals("Acme", device.manufacturer);
        assertEquals("http://acme.example/", device.manufacturerWebsite);
        assertEquals("42", device.serialNumber);
        // Of the deviceType URN, only "MediaRenderer" is kept as the service type.
        assertEquals(Collections.singleton("MediaRenderer"), device.upnpServices);
    }

    @Test
    public void bonjourServiceMakesItsHostADevice() throws Exception {
        try (JmDNS advertiser = JmDNS.create(InetAddress.getByName("127.0.0.1"))) {
            advertiser.registerService(ServiceInfo.create("_http._tcp.local.", "printer", 8080, "test"));
            // Uses the scanner's own connection, so the browse binds to the address that
            // connectWifi set.
            new BonjourScanner(scanner.getConnection(), scanner).startScanning();
            Start.idleUntil(() -> device("127.0.0.1") != null);
        }
        // Only the advertiser's host is listed, since no sweep ran.
        assertEquals(Collections.singletonList("127.0.0.1"), listedIps());
    }

    @Test
    public void arpKeepsCompleteEntriesAndTheVendorComesFromOuis() throws Exception {
        scanner.arpScanner.arpTablePath = Start.arpTable("127.0.0.3 0x1 0x2 00:00:0c:12:34:56 * lo",
                "127.0.0.4 0x1 0x0 00:00:00:00:00:00 * lo");
        // Creating the device fills in its MAC from the ARP table.
        Device device = scanner.getOrCreateDevice("127.0.0.3");
        assertEquals(Collections.singletonMap("127.0.0.3", "00:00:0c:12:34:56"), scanner.arpScanner.getArpEntries());
        assertEquals("00:00:0c:12:34:56", device.macAddress);
        // The vendor comes from OUILookup for the stored MAC.
        assertEquals("Cisco Systems, Inc", device.vendor);
    }
}
