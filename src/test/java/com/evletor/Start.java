/*
 * Runs the app once under Robolectric and prints what its first scan finds. connectWifi gives the
 * shadow WifiManager and ConnectivityManager a connected Wi-Fi link whose address, mask and
 * gateway come from system properties. It also puts a new NetworkScanner in the static
 * ScannerService.networkScanner before MainActivity is built. start then pumps the main looper
 * through idleUntil until that scanner reports the scan complete. It prints the title and, through
 * rows, each device row, and draws the window to target/start.png.
 */
package com.evletor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The README's start, not part of the test run: the host's part (a connected Wi-Fi network on this
 * machine, each value overridable by a system property), then MainActivity and its first scan.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Sets the shadow Wi-Fi and connectivity state and builds the shared scanner on it.
     */
    static NetworkScanner connectWifi(String bssid) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(System.getProperty("wifi.ssid", "Loopback"));
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address(System.getProperty("wifi.ip", "127.0.0.1"));
        dhcp.netmask = address(System.getProperty("wifi.netmask", "255.255.255.248"));
        dhcp.gateway = address(System.getProperty("wifi.gateway", "127.0.0.2"));
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The scanner is kept in the static field that is also returned, so the test and any
        // reader of ScannerService.networkScanner share one object; each call replaces it.
        ScannerService.networkScanner = new NetworkScanner();
        return ScannerService.networkScanner;
    }

    /** In DhcpInfo's byte order: the first byte lowest. */
    private static int address(String dotted) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested before each wait; if 30 s pass first, the loop just ends without
        // failing.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock on by 100 ms and runs what falls due; the real
            // sleep lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever is still queued, even after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An ARP table file with these entries, for ARPScanner.arpTablePath. */
    static String arpTable(String... entries) throws Exception {
        File file = File.createTempFile("arp", ".txt");
        file.deleteOnExit();
        // The first line is the column header of /proc/net/arp; with no entries, the file holds
        // only that header.
        Files.write(file.toPath(), ("IP address HW type Flags HW address Mask Device\n" + String.join("\n", entries)).getBytes());
        return file.getPath();
    }

    /** The text of each list row, its TextViews joined by " | ". */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build each row anew; a row that is not a
            // ViewGroup fails the cast.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                if (child instanceof TextView) {
                    // Line breaks inside a text become spaces, keeping each row on one line.
                    out.append(j == 0 ? "" : " | ").append(((TextView) child).getText().toString().replace('\n', ' '));
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        NetworkScanner scanner = connectWifi(System.getProperty("wifi.bssid", "02:00:00:00:00:02"));
        // setup takes the activity through create, start, postCreate, resume and visible in one
        // call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(scanner::isScanComplete);
        // the name lookups answer after the sweep
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getTitle());
        System.out.print(rows((ListView) activity.findViewById(R.id.listview_devices)));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
