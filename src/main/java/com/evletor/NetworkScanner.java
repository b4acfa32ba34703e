/*
 * Keeps a live table of hosts on the current Wi-Fi network and tells one listener whenever it
 * changes. startScan runs a single background task that hides every known device, starts Bonjour
 * and UPnP discovery, runs the ICMP sweep, copies ARP MAC entries onto devices, and marks devices
 * not seen as offline. Hosts are registered through getOrCreateDevice, which creates an entry on
 * first sight, keeps the devices map and the sorted deviceList in step, and, on monitored
 * networks, stores per-network device models. A connectivity receiver clears all state when the
 * BSSID changes and starts a scan if none has completed for the network.
 */
package com.evletor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;

import com.evletor.model.DeviceModel;
import com.evletor.model.NetworkModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.netbios.NbtAddress;

/**
 * This is the main scanner class
 *
 * It will provide a map of devices and call onNetworkUpdated when a change occurs
 */
public class NetworkScanner {

    /**
     * Callbacks run on whatever thread raised them: the scan task thread, the per-device name
     * lookup threads or the UPnP library threads. Receivers that touch UI must switch threads
     * themselves.
     */
    public interface OnNetworkUpdatedListener {
        void onNetworkUpdated();
        void onConnectivityChanged();
        void onScanFinished();
        void onScanStarted();
    }

    Connection connection;
    /**
     * Its entries are read after the ICMP sweep and on every getOrCreateDevice call to attach MAC
     * addresses by IP.
     */
    ARPScanner arpScanner = new ARPScanner();

    /**
     * Keyed by the dotted IP text, which getOrCreateDevice receives from the scanners. Holds the
     * same Device objects as deviceList, so any insert or clear must touch both.
     */
    HashMap<String, Device> devices = new HashMap<String, Device>();
    /**
     * Copy-on-write lets the scan task iterate the list while lookup threads and UPnP callbacks
     * add devices, with no ConcurrentModificationException. Kept in numeric address order by
     * sortDevices.
     */
    CopyOnWriteArrayList<Device> deviceList = new CopyOnWriteArrayList<Device>();

    Context context;
    /**
     * BSSID of the network the current device table belongs to. It starts null, so bssidChanged is
     * true before the first reset.
     */
    private String bssid;

    /**
     * scanning is set when startScan is entered and cleared when its task ends.
     */
    Boolean scanning = false;
    /**
     * Set at the end of a full scan and cleared by resetForNewNetwork. The connectivity receiver
     * starts a scan only while this is false.
     */
    Boolean scanComplete = false;

    /**
     * Null when no UI is attached. getOrCreateDevice and scanIfMonitored treat that as background
     * mode.
     */
    OnNetworkUpdatedListener listener;

    /**
     * Relies on WiFiGuardApplication.onCreate having stored the application context. The receiver
     * is registered on that context, so it lives as long as the process.
     */
    public NetworkScanner() {
        context = WiFiGuardApplication.getContext();
        connection = new Connection(context);
        context.registerReceiver(new ConnectivityChangeReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Marks the entry for the phone itself. Its MAC comes from the Wi-Fi connection info and its
     * name from ThisDevice.
     */
    private void setupThisDevice(Device device) {
        device.thisDevice = true;

        String deviceName = ThisDevice.getDeviceName();
        device.hostName = deviceName;

        String macAddress = connection.getConnectionInfo().getMacAddress();
        device.setMacAddress(macAddress);
    }

    /**
     * Both name lookups start on their own threads before the device is stored, and they fill in
     * names later. Each insertion re-sorts the whole list, so deviceList stays in address order.
     */
    private Device createDevice(String ip) {
        Device device = new Device();
        device.ipAddress = ip;
        startNetbiosLookup(device);
        startDnsLookup(device);

        if(device.ipAddress.equals(connection.getHostAddress())) {
            setupThisDevice(device);
        }

        if(device.ipAddress.equals(connection.getGatewayAddress())) {
            markRouter(device);
        }

        devices.put(ip, device);

        deviceList.add(device);
        sortDevices();

        return device;
    }

    private void markRouter(Device device) {
        device.router = true;
    }

    private void startNetbiosLookup(final Device device) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    NbtAddress netbiosName = NbtAddress.getByName(device.ipAddress);
                    String netbiosHostname = netbiosName.getHostName();

                    if(!netbiosHostname.equals(device.ipAddress) && !netbiosHostname.equals("0.0.0.0")) {
                        device.netbiosName = netbiosHostname;
                        notifyListener();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * InetAddress.getHostName returns the literal address text when reverse DNS finds no name,
     * hence the comparison.
     */
    private void startDnsLookup(final Device device) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String dnsName = InetAddress.getByName(device.ipAddress).getHostName();
                    if(!dnsName.equals(device.ipAddress)) {
                        device.dnsName = dnsName;
                        notifyListener();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns null when Wi-Fi is not connected. A connected Wi-Fi link with no BSSID throws
     * instead, and the callers here only handle the null case.
     */
    private String getCurrentBssid() {
        String bssid = null;

        if(connection.isWifiConnected()) {
            bssid = connection.getConnectionInfo().getBSSID();
            if(bssid == null) {
                throw new RuntimeException("BSSID is null while Wi-Fi is connected");
            }
        }

        return bssid;
    }

    private boolean hasListener() {
        return listener != null;
    }

    /**
     * Compares against the live BSSID, so moving to another access point counts as a new network
     * even when the SSID is the same.
     */
    final boolean bssidChanged() {
        return bssid == null || !bssid.equals(connection.getConnectionInfo().getBSSID());
    }

    /**
     * Drops every device and the completed flag, so the next scan starts from an empty table. The
     * listener is told so the UI can clear its list.
     */
    final void resetForNewNetwork() {
        bssid = connection.getConnectionInfo().getBSSID();
        devices.clear();
        deviceList.clear();
        scanComplete = false;
        if(listener != null) {
            listener.onNetworkUpdated();
        }
    }

    private void sortDevices() {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                int result = 0;
                try {
                    int addr1 = ByteBuffer.wrap(InetAddress.getByName(o1.ipAddress).getAddress()).getInt();
                    int addr2 = ByteBuffer.wrap(InetAddress.getByName(o2.ipAddress).getAddress()).getInt();

                    if(addr1 > addr2) {
                        result = 1;
                    } else if (addr1 < addr2) {
                        result = -1;
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                return result;
            }

            // Comparator.equals is not consulted by Collections.sort.
            @Override
            public boolean equals(Object object) {
                return false;
            }
        });
    }

    /**
     * Only updates devices already in the map. ARP entries for unknown IPs are skipped, not turned
     * into devices. One notification is sent after the whole pass.
     */
    final void applyArpEntries() {
        for(String ip: arpScanner.getArpEntries().keySet()) {
            Device device = devices.get(ip);
            if(device != null) {
                device.setMacAddress(arpScanner.arpEntries.get(ip));
            }
        }

        notifyListener();
    }

    private void showNewDeviceNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, the same default ScannerService and PreferencesFragment use for this
        // key.
        if(prefs.getBoolean("scanning_service_enabled", true)) {
            Intent notificationIntent = new Intent(context, MainActivity.class);

            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle("New device")
                    .setContentText("A new device in your WiFi network")
                    .setContentIntent(pendingNotificationIntent)
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .build();

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 2, so a later new-device notice replaces the earlier one. ScannerService's
            // foreground notification uses id 1.
            manager.notify(2, notification);
        }
    }

    /**
     * Synchronized, so concurrent discovery callbacks for one IP cannot create two entries. Every
     * call, new or existing, refreshes the MAC from ARP and marks the device visible and online,
     * and this is what keeps it from being set offline at the end of a scan.
     */
    public synchronized Device getOrCreateDevice(String ip) {
        Device device;
        if(devices.containsKey(ip)) {
            device = devices.get(ip);
        } else {
            device = createDevice(ip);
        }

        String mac = arpScanner.getArpEntries().get(ip);
        device.setMacAddress(mac);

        device.visible = true;
        device.offline = false;

        // The network record is looked up by the live BSSID on each call.
        NetworkModel networkModel = NetworkModel.findByRouterBssid(connection.getConnectionInfo().getBSSID());

        if(networkModel != null && networkModel.isMonitored) {
            // Device models are keyed by MAC, so a device with no MAC yet is skipped and is
            // checked again on a later call.
            if(device.macAddress != null) {
                DeviceModel deviceModel = device.findDeviceModel(networkModel);
                device.deviceModel = deviceModel;
                // No stored model means the device was not known on this network. The model is
                // then created, but it is flagged and announced only when no listener is attached,
                // which means during background scans. With the UI open it is recorded silently.
                if(deviceModel == null) {
                    deviceModel = device.getOrCreateDeviceModel(networkModel);
                    device.deviceModel = deviceModel;
                    // New device detected: flag it and send a notification
                    if(deviceModel != null && !hasListener()) {
                        deviceModel.isNew = true;
                        deviceModel.save();
                        showNewDeviceNotification();
                    }
                }
            }
        }

        return device;
    }

    /**
     * Called from lookup threads, the scan task and UPnP callbacks alike.
     */
    protected void notifyListener() {
        if(listener != null) {
            listener.onNetworkUpdated();
        }
    }

    public void setOnNetworkUpdatedListener(OnNetworkUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Enabling first records a model for every device already listed, so the devices present when
     * monitoring is switched on are not reported as new later. Disabling only clears the flag and
     * keeps stored models.
     */
    public void setMonitored(Boolean monitored) {
        if(monitored) {
            NetworkModel networkModel = getOrCreateNetworkModel();
            networkModel.isMonitored = true;
            networkModel.save();

            // Create models for all current devices so they are not reported as new later
            for(Device device: deviceList) {
                device.getOrCreateDeviceModel(networkModel);
            }
        } else {
            NetworkModel networkModel = getNetworkModel();
            if(networkModel != null) {
                networkModel.isMonitored = false;
                networkModel.save();
            }
        }
    }

    public boolean isScanComplete() {
        return scanComplete;
    }

    public void removeListener() {
        this.listener = null;
    }

    public Boolean isScanning() {
        return scanning;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Lookup only. Returns null when not on Wi-Fi or when the network has never been stored.
     */
    public NetworkModel getNetworkModel() {
        NetworkModel networkModel = null;

        String bssid = getCurrentBssid();
        if(bssid != null) {
            networkModel = NetworkModel.findByRouterBssid(bssid);
        }

        return networkModel;
    }

    /**
     * Creates and saves a record keyed by BSSID the first time a network is seen. Returns null
     * when not on Wi-Fi.
     */
    public NetworkModel getOrCreateNetworkModel() {
        NetworkModel networkModel = null;

        String bssid = getCurrentBssid();

        if(bssid != null) {
            networkModel = NetworkModel.findByRouterBssid(bssid);
            if (networkModel == null) {
                networkModel = new NetworkModel();
                networkModel.routerBSSID = bssid;
                networkModel.save();
            }
        }

        return networkModel;
    }

    public Boolean isCurrentNetworkMonitored() {
        NetworkModel networkModel = getNetworkModel();

        return networkModel != null && networkModel.isMonitored;
    }

    /**
     * With a UI listener any Wi-Fi network is scanned. Without one, such as on a ScannerService
     * timer tick, only monitored networks are scanned.
     */
    public void scanIfMonitored() {
        if(connection.isWifiConnected()) {
            if(hasListener()) {
                startScan();
            } else {
                String bssid = connection.getConnectionInfo().getBSSID();
                NetworkModel networkModel = NetworkModel.findByRouterBssid(bssid);
                if(networkModel != null && networkModel.isMonitored) {
                    startScan();
                }
            }
        }
    }

    /**
     * The synchronized check-and-set lets only one scan run at a time, and calls made during a
     * scan are ignored. scanning is cleared at the end of the task even when Wi-Fi is down, so a
     * later call can start again.
     */
    public synchronized void startScan() {
        if(!scanning) {
            scanning = true;
            // A fresh single-thread executor for each scan. shutdown right after execute lets the
            // queued task finish, and the thread then ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if(connection.isWifiConnected()) {
                        if (bssidChanged()) {
                            resetForNewNetwork();
                        }

                        // Every device starts hidden, so only devices that answer in this scan
                        // through getOrCreateDevice are shown as online afterwards.
                        for (Device device : deviceList) {
                            device.visible = false;
                        }

                        if (listener != null) {
                            listener.onScanStarted();
                        }

                        ICMPScanner icmpScanner = new ICMPScanner(connection, NetworkScanner.this);

                        BonjourScanner bonjourScanner = new BonjourScanner(connection, NetworkScanner.this);
                        UpnpScanner upnpScanner = new UpnpScanner(NetworkScanner.this);

                        // UPnP startScanning only sends a search and returns. Replies that arrive
                        // after the offline pass below call getOrCreateDevice, which sets the
                        // device online again.
                        bonjourScanner.startScanning();
                        upnpScanner.startScanning();

                        icmpScanner.scan();

                        applyArpEntries();

                        // A device that did not answer during this scan is offline; it stays in
                        // the list.
                        for (Device device : deviceList) {
                            device.offline = !device.visible;
                        }

                        if (listener != null) {
                            listener.onScanFinished();
                        }

                        scanComplete = true;
                    }
                    scanning = false;
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Refreshes the connection info first, so the Wi-Fi and BSSID checks reflect the broadcast.
     * After a network change the reset clears scanComplete, so the final check starts a scan
     * unless one is already running.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        final NetworkScanner networkScanner;

        ConnectivityChangeReceiver(NetworkScanner scanner) {
            networkScanner = scanner;
        }

        public void onReceive(Context context, Intent intent) {
            networkScanner.connection.updateNetworkInfo();

            if (networkScanner.connection.isWifiConnected() && networkScanner.bssidChanged()) {
                networkScanner.resetForNewNetwork();
            }

            if (networkScanner.listener != null) {
                networkScanner.listener.onConnectivityChanged();
            }

            if (networkScanner.connection.isWifiConnected() && !networkScanner.scanComplete) {
                networkScanner.startScan();
            }
        }
    }
}
