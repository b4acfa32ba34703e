/*
 * Shows the hosts found by the shared NetworkScanner in a swipe-to-refresh list. The progress bar
 * and the activity title follow the Wi-Fi and scan state. Scanner events come through a listener
 * that onResume registers and onPause removes, and each event is posted to the UI thread before it
 * touches views. A scan starts on view creation when the scanner reports it incomplete, on a
 * swipe, or from the floating button. Device rows are handed to the host activity, and the
 * protection row drives the scanner's monitored flag.
 */
package com.evletor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

public class DevicesFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so the item click handler checks it for null.
     */
    OnFragmentInteractionListener listener;
    /**
     * Read once from the static field when the fragment is constructed; reassigning that static
     * later is not seen by this fragment.
     */
    NetworkScanner scanner = ScannerService.networkScanner;
    DevicesAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;

    public interface OnFragmentInteractionListener {
        void onDeviceSelected(Device device);
    }

    public DevicesFragment() {
    }

    /**
     * Also stops the swipe spinner, because a scan started by a swipe ends here through
     * onScanFinished.
     */
    void hideProgress() {
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        updateTitle();
    }

    /**
     * Leaves refreshLayout alone; a swipe turns on its own spinner, and only hideProgress turns it
     * off.
     */
    void showProgress() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        updateTitle();
    }

    /**
     * Rebuilds the list, title and progress from the scanner's current state. onResume calls it
     * because the event listener is removed while the fragment is paused, so any changes made
     * during the pause would otherwise be missed.
     */
    void refreshState() {
        adapter.refreshDevices();
        updateTitle();

        if (scanner.isScanning()) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Wi-Fi is checked first, then scan state. For example, when connected and idle with 5
     * devices, the title is "Wi-Fi " plus the SSID plus ", 5 devices".
     */
    private void updateTitle() {
        if (!scanner.connection.isWifiConnected()) {
            getActivity().setTitle("You are not connected to Wi-Fi");
        } else if (scanner.isScanning()) {
            getActivity().setTitle("Scanning Wi-Fi " + scanner.connection.getConnectionInfo().getSSID());
        } else {
            getActivity().setTitle("Wi-Fi " + scanner.connection.getConnectionInfo().getSSID() + ", " + scanner.devices.size() + " devices");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host activity that does not implement the interface fails here at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before onCreateView binds it. It wraps the scanner's
        // deviceList and receives the switch listener for the protection row.
        adapter = new DevicesAdapter(getContext(), scanner.deviceList, new NetworkProtectionStatusChangeListener());
        Analytics.logEvent("Show Devices");
    }

    /**
     * Each callback wraps its work in runOnUiThread because views may only be changed on the main
     * thread.
     */
    private class NetworkUpdatedListener implements NetworkScanner.OnNetworkUpdatedListener {
        @Override
        public void onNetworkUpdated() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refreshDevices();
                }
            });
        }

        @Override
        public void onScanStarted() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Scan has started");
                    showProgress();
                }
            });
        }

        @Override
        public void onScanFinished() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Scan has finished");
                    hideProgress();
                }
            });
        }

        @Override
        public void onConnectivityChanged() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Network status changed");
                    refreshState();
                    // After a connectivity change, a scan is started again only if the scanner
                    // does not report it complete.
                    if(!scanner.isScanComplete()) {
                        scanner.startScan();
                    }
                }
            });
        }
    }

    private class FabScanRequestListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The checks run in order: a scan already running wins, then a missing Wi-Fi
            // connection, and only then does a new scan start.
            if (scanner.isScanning()) {
                Snackbar.make(view, "Scanning in progress...", Snackbar.LENGTH_SHORT).show();
            } else if (!scanner.getConnection().isWifiConnected()) {
                Snackbar.make(view, "You are not connected to Wi-Fi", Snackbar.LENGTH_SHORT).show();
            } else {
                scanner.startScan();
                Snackbar.make(view, "Scanning your network...", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private class NetworkProtectionStatusChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Without Wi-Fi, setMonitored is not called and the flag keeps its value; redrawing
            // the rows lets the adapter bind the switch again from its data.
            if (!scanner.getConnection().isWifiConnected()) {
                Snackbar.make(getView(), "You are not connected to Wi-Fi", Snackbar.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            } else {
                scanner.setMonitored(isChecked);
                Snackbar.make(getView(), isChecked ? "Network protection was enabled" : "Network protection was disabled", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Type 0 rows are devices and type 1 is the row holding the protection switch.
            final int itemViewType = adapter.getItemViewType(position);
            switch (itemViewType) {
                case 0:
                    if (listener != null) {
                        Device item = adapter.getDeviceAt(position);
                        listener.onDeviceSelected(item);
                    }
                    break;
                case 1: {
                    // Tapping the row toggles the network protection switch
                    Switch protectNetworkSwitch = (Switch) view.findViewById(R.id.protect_network_switch);
                    // setChecked fires the switch's OnCheckedChangeListener just as a direct tap
                    // on the switch would.
                    protectNetworkSwitch.setChecked(!protectNetworkSwitch.isChecked());
                    break;
                }
                default:
                    // Any other view type from the adapter is treated as an error.
                    throw new RuntimeException("Unknown item type");
            }
        }
    }

    private class OnSwipeListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Starts a scan with none of the button's checks; hideProgress clears the spinner once
            // the scan finishes.
            scanner.startScan();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_devices_refresh_layout);
        refreshLayout.setOnRefreshListener(new OnSwipeListener());

        progressBar = (ProgressBar) view.findViewById(R.id.listview_devices_progress_bar);
        progressBar.setY(progressBar.getY() - 13);


        ListView listView = (ListView) view.findViewById(R.id.listview_devices);
        listView.setAdapter(adapter);
        // The scanner must be given to the adapter before the first refreshDevices call reads from
        // it.
        adapter.setScanner(scanner);
        adapter.refreshDevices();
        listView.setOnItemClickListener(new OnItemClickListener());

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new FabScanRequestListener());

        // Returning to this tab does not rescan a network whose scan the scanner reports complete.
        if(!scanner.isScanComplete()) {
            scanner.startScan();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so scanner callbacks never reach a paused fragment.
        scanner.removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.setOnNetworkUpdatedListener(new NetworkUpdatedListener());
        refreshState();
    }
}
