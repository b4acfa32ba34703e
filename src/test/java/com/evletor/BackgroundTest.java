/*
 * Robolectric tests of what runs while the device list is not in view. They cover the settings
 * switches that stop, start and reschedule ScannerService, the reset dialog that wipes stored
 * networks and devices, background scans that notify only on monitored networks, and the boot
 * receiver. Preferences are written straight to the default SharedPreferences and the
 * running-service list is faked, so each test sets exactly the state the code reads.
 */
package com.evletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.evletor.model.DeviceModel;
import com.evletor.model.NetworkModel;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the settings screen writes; editing them here fires the app's
     * change listeners as a user change would.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void offWifi() {
        ScannerService.networkScanner = new NetworkScanner();
    }

    /**
     * Pops the next recorded service start; null means no start was requested since the last pop
     * or clear.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Fakes ActivityManager's running-services list, which the code consults before starting or
     * stopping ScannerService.
     */
    private void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ScannerService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * A network is matched by its router BSSID, so passing the BSSID given to Start.connectWifi
     * makes the current network monitored.
     */
    private NetworkModel monitoredNetwork(String bssid) {
        NetworkModel network = new NetworkModel();
        network.routerBSSID = bssid;
        network.isMonitored = true;
        network.save();
        return network;
    }

    /**
     * Opens MainActivity and switches to tab 1 to reach the live settings fragment.
     */
    private PreferencesFragment settings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.selectTab(activity, 1);
        return (PreferencesFragment) AppTest.shown(activity);
    }

    @Test
    public void serviceSwitchStopsAndStartsTheServiceAndFrequencyReschedules() {
        PreferencesFragment settings = settings();
        // Drops the start made during MainActivity's setup, so the next assertion sees only what
        // the switch does.
        shadowOf(app).clearStartedServices();
        serviceRunning(true);
        prefs.edit().putBoolean("scanning_service_enabled", false).commit();
        assertEquals(ScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The frequency setting is disabled while the service is off.
        assertFalse(settings.findPreference("scan_frequency").isEnabled());

        serviceRunning(false);
        prefs.edit().putBoolean("scanning_service_enabled", true).commit();
        assertEquals(ScannerService.class.getName(), nextStartedService());
        assertTrue(settings.findPreference("scan_frequency").isEnabled());

        ServiceController<ScannerService> controller = Robolectric.buildService(ScannerService.class).create().startCommand(0, 1);
        ScannerService service = controller.get();
        // Keeps the current timer to show that a frequency change replaces it instead of reusing
        // it.
        Timer timer = service.timer;
        prefs.edit().putString("scan_frequency", "15").commit();
        assertNotSame(timer, service.timer);

        controller.destroy();
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
        // that destroying the service cancelled its current timer.
        assertThrows(IllegalStateException.class, () -> service.timer.schedule(new TimerTask() {
            public void run() {}
        }, 1));
    }

    @Test
    public void resetAsksThenDeletesEveryNetworkAndItsDevices() {
        // One stored device on a monitored network, to show that the reset removes devices along
        // with networks.
        DeviceModel device = new DeviceModel();
        device.macAddress = "00:00:0c:12:34:56";
        device.isNew = false;
        device.network = monitoredNetwork("02:00:00:00:00:02");
        device.save();
        PreferencesFragment settings = settings();

        settings.findPreference("reset_settings_button").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reset settings", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // Cancelling must leave the stored network in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, new Select().from(NetworkModel.class).execute().size());

        settings.findPreference("reset_settings_button").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the confirmation snackbar before checking the tables, since the snackbar is
        // the sign that the reset has finished.
        Start.idleUntil(() -> settings.getActivity().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("All network settings have been removed", DevicesScreenTest.snackbar((MainActivity) settings.getActivity()));
        assertTrue(new Select().from(NetworkModel.class).execute().isEmpty());
        assertTrue(new Select().from(DeviceModel.class).execute().isEmpty());
    }

    @Test
    public void backgroundScanOfAMonitoredNetworkNotifiesANewDevice() throws Exception {
        // connectWifi returns the shared scanner on a loopback Wi-Fi with this BSSID.
        NetworkScanner scanner = Start.connectWifi("02:00:00:00:00:02");
        scanner.arpScanner.arpTablePath = Start.arpTable("127.0.0.5 0x1 0x2 00:00:0c:00:00:05 * lo");
        monitoredNetwork("02:00:00:00:00:02");
        scanner.scanIfMonitored();
        Start.idleUntil(scanner::isScanComplete);
        // Id 2 is the new-device notification, and tapping it opens MainActivity.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("New device", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        DeviceModel stored = new Select().from(DeviceModel.class).where("macAddress = ?", "00:00:0c:00:00:05").executeSingle();
        // A device found in the background is stored with isNew true, unlike one found while the
        // device screen is listening.
        assertTrue(stored.isNew);
    }

    @Test
    public void unmonitoredNetworkIsNotScanned() throws Exception {
        NetworkScanner scanner = Start.connectWifi("02:00:00:00:00:02");
        scanner.scanIfMonitored();
        // Gives any scan that did start time to show up before the check that none ran.
        Thread.sleep(500);
        assertFalse(scanner.isScanning());
        assertTrue(scanner.deviceList.isEmpty());
    }

    @Test
    public void bootStartsTheServiceOnlyWhileTheSettingIsOnAndItIsNotRunning() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idleUntil(() -> true);
        // A boot with the default setting and no running service starts ScannerService.
        assertEquals(ScannerService.class.getName(), nextStartedService());

        serviceRunning(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idleUntil(() -> true);
        serviceRunning(false);
        prefs.edit().putBoolean("scanning_service_enabled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idleUntil(() -> true);
        // Null here covers both later broadcasts: a start while the service was running, or one
        // with the setting off, would have been queued and popped here.
        assertNull(nextStartedService());
    }
}
