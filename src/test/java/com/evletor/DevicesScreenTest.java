/*
 * Robolectric tests of the device list screen. They cover its title and floating button during a
 * scan, after a scan and off Wi-Fi; the protection row that turns monitoring on and off and stores
 * devices; and a tap on a device that opens its details and clears its new mark. listed() builds a
 * screen over two hand-made devices, so those checks need no real scan.
 */
package com.evletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.evletor.model.DeviceModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesScreenTest {
    NetworkScanner scanner;

    /**
     * Idles the main looper so that a snackbar just queued is shown, then returns its text.
     */
    static String snackbar(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** The screen over two listed devices, 127.0.0.3 with a MAC and 127.0.0.4 without. */
    private MainActivity listed() throws Exception {
        scanner = Start.connectWifi("02:00:00:00:00:02");
        scanner.arpScanner.arpTablePath = Start.arpTable("127.0.0.3 0x1 0x2 00:00:0c:12:34:56 * lo",
                "127.0.0.6 0x1 0x2 00:00:0c:00:00:06 * lo");
        scanner.getOrCreateDevice("127.0.0.3");
        scanner.getOrCreateDevice("127.0.0.4");
        // Marks the scan as finished, so the screen treats the two devices as the whole result.
        scanner.scanComplete = true;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheScannedDevicesAndTheFabWaitsForTheScan() throws Exception {
        scanner = Start.connectWifi("02:00:00:00:00:02");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts a scan by itself when it is set up on Wi-Fi.
        Start.idleUntil(scanner::isScanning);
        assertEquals("Scanning Wi-Fi \"Loopback\"", activity.getTitle());
        activity.findViewById(R.id.fab).performClick();
        // A second scan is refused while one runs, and this message says so.
        assertEquals("Scanning in progress...", snackbar(activity));
        Start.idleUntil(scanner::isScanComplete);
        assertEquals("Wi-Fi \"Loopback\", 6 devices", activity.getTitle());
        String rows = Start.rows((ListView) activity.findViewById(R.id.listview_devices));
        assertTrue(rows, rows.startsWith("Protect this network"));
        // A device with no name is titled by its IP.
        assertTrue(rows, rows.contains("\n127.0.0.6 | 127.0.0.6\n"));
    }

    @Test
    public void offWifiTheTitleAndTheFabSaySo() {
        ScannerService.networkScanner = new NetworkScanner();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("You are not connected to Wi-Fi", activity.getTitle());
        activity.findViewById(R.id.fab).performClick();
        assertEquals("You are not connected to Wi-Fi", snackbar(activity));
    }

    @Test
    public void protectionRowMonitorsTheNetworkAndStoresDevicesWithAMac() throws Exception {
        MainActivity activity = listed();
        ListView list = activity.findViewById(R.id.listview_devices);
        // Row 0 is the protection switch, and clicking it flips monitoring.
        shadowOf(list).performItemClick(0);
        assertEquals("Network protection was enabled", snackbar(activity));
        assertTrue(scanner.isCurrentNetworkMonitored());
        List<DeviceModel> stored = new Select().from(DeviceModel.class).execute();
        assertEquals(1, stored.size());
        assertEquals("00:00:0c:12:34:56", stored.get(0).macAddress);

        // found while the screen listens: stored, neither flagged nor notified
        scanner.getOrCreateDevice("127.0.0.6");
        // Asking again returns the same device, whose stored model was created while monitoring
        // and so is not new.
        assertFalse(scanner.getOrCreateDevice("127.0.0.6").deviceModel.isNew);
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2));

        shadowOf(list).performItemClick(0);
        // A second click turns monitoring off again.
        assertEquals("Network protection was disabled", snackbar(activity));
        assertFalse(scanner.isCurrentNetworkMonitored());
    }

    @Test
    public void tappingANewDeviceOpensItsDetailsAndClearsTheMark() throws Exception {
        MainActivity activity = listed();
        DeviceModel model = new DeviceModel();
        model.isNew = true;
        model.save();
        ((Device) scanner.devices.get("127.0.0.3")).deviceModel = model;
        ListView list = activity.findViewById(R.id.listview_devices);
        assertTrue(Start.rows(list).contains("\n127.0.0.3 (new) | "));
        shadowOf(list).performItemClick(1);
        assertTrue(AppTest.shown(activity) instanceof DeviceDetailsFragment);
        String details = ((TextView) activity.findViewById(R.id.text)).getText().toString();
        assertTrue(details, details.contains("IP address: 127.0.0.3\n"));
        assertTrue(details, details.contains("Vendor: Cisco Systems, Inc\n"));
        // The model above is the only one stored, so its flag shows that the details screen
        // cleared it and saved it.
        assertFalse(new Select().from(DeviceModel.class).<DeviceModel>executeSingle().isNew);
    }
}
