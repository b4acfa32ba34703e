/*
 * Hosts three tabs (devices, preferences and about) in one fragment container. It swaps fragments
 * when a tab is selected and pushes a device details fragment onto the back stack when a device is
 * picked. It starts ScannerService and uses Icepick to keep the current tab index across activity
 * recreation.
 */
package com.evletor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.amplitude.api.Amplitude;

import icepick.Icepick;
import icepick.State;

public class MainActivity extends WiFiGuardActivity
        implements DevicesFragment.OnFragmentInteractionListener {

    /**
     * Null until a tab has been selected; Icepick restores it after recreation.
     */
    @State
    Integer currentTab;

    /**
     * Created once per activity instance and reused on every tab switch.
     */
    DevicesFragment devicesFragment = new DevicesFragment();
    AboutFragment aboutFragment = new AboutFragment();
    PreferencesFragment preferencesFragment = new PreferencesFragment();

    private class OnTabSelectedListener implements TabLayout.OnTabSelectedListener {
        private void selectTab(int position) {
            currentTab = position;

            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = devicesFragment;
                    break;
                case 1:
                    fragment = preferencesFragment;
                    break;
                case 2:
                    fragment = aboutFragment;
                    break;
                default:
                    throw new RuntimeException("Unknown tab position");
            }
            // Pops the details entry and everything above it, so a tab change, including
            // reselecting the same tab, never leaves details on the back stack.
            getSupportFragmentManager().popBackStack("Device Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }

        /**
         * Both onTabSelected and onTabReselected run selectTab; onTabUnselected does nothing.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectTab(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            selectTab(tab.getPosition());
        }
    }

    @Override
    public void onDeviceSelected(Device device) {
        // Only the device's IP address is passed to the details fragment.
        DeviceDetailsFragment deviceDetailsFragment = DeviceDetailsFragment.newInstance(device.ipAddress);
        // The first two animations play on push and the last two play when Back pops the entry.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, deviceDetailsFragment)
                .addToBackStack("Device Details")
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before currentTab is read below.
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_main);
        ScannerService.start(this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (currentTab != null) {
            // The tab is selected before the listener is added, so this runs no fragment
            // transaction; the fragment manager has already restored the container.
            tabLayout.getTabAt(currentTab).select();
        }
        tabLayout.addOnTabSelectedListener(new OnTabSelectedListener());

        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(getApplication());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on first creation; after recreation the fragment manager restores the container
        // contents itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, devicesFragment)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the @State fields, here currentTab, into the bundle that onCreate restores.
        Icepick.saveInstanceState(this, outState);
    }
}
