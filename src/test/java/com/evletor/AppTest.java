/*
 * Robolectric tests of MainActivity's shell: the three tabs and the fragment each one shows, the
 * scanner service the activity starts and that service's foreground notification, device details
 * closing on a tab change, and the selected tab surviving recreation. Each test starts with a
 * fresh shared scanner that has no Wi-Fi. The helpers shown and selectTab are reused by the other
 * screen tests.
 */
package com.evletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void offWifi() {
        // Replaces the static shared scanner so that no devices or Wi-Fi state carry over from a
        // previous test.
        ScannerService.networkScanner = new NetworkScanner();
    }

    static Fragment shown(MainActivity activity) {
        // Runs pending main-looper work so that fragment transactions from the last action are
        // committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Selecting the tab drives the activity's fragment switch, as a user tap would.
     */
    static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    @Test
    public void startsWithToolbarTabsDevicesAndTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Devices", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        assertEquals("About", tabs.getTabAt(2).getText());
        assertTrue(shown(activity) instanceof DevicesFragment);
        assertNotNull(activity.findViewById(R.id.listview_devices));

        // Setting up the activity has already asked to start ScannerService; this reads that
        // request.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ScannerService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is created and started by
        // hand here.
        ScannerService service = Robolectric.buildService(ScannerService.class, started).create().startCommand(0, 1).get();
        // The service runs in the foreground under notification id 1. The new-device notification
        // uses id 2, so the two don't replace each other.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("WiFi Guard", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tabsShowSettingsAndAboutAndCloseDeviceDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device device = new Device();
        // The fresh scanner has no device with this IP, so the details screen shows its not-found
        // text; the test only needs the screen open.
        device.ipAddress = "127.0.0.3";
        activity.onDeviceSelected(device);
        assertTrue(shown(activity) instanceof DeviceDetailsFragment);

        selectTab(activity, 1);
        assertTrue(shown(activity) instanceof PreferencesFragment);
        // Changing tabs leaves nothing on the back stack, so the details screen is gone rather
        // than hidden behind Settings.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        selectTab(activity, 2);
        assertTrue(shown(activity) instanceof AboutFragment);
        // The text is the app name, a newline, then the version name, as AboutFragment builds it.
        assertEquals("WiFi Guard\nVersion 1.0", ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void selectedTabSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        selectTab(controller.get(), 2);
        // Recreation goes through the saved state, which must carry both the tab position and the
        // fragment that tab shows.
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(shown(activity) instanceof AboutFragment);
    }
}
