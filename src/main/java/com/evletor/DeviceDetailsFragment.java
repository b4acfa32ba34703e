/*
 * Renders a report with one labelled line per known field of a device. The device is looked up by
 * IP in ScannerService's shared scanner when the view is created, so the report shows that
 * moment's data and never refreshes. Opening it is also what clears the device's new mark in
 * storage. Fields that are null or false are left out.
 */
package com.evletor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Every known field of one device of the shared scanner, found by its IP address.
 */
public class DeviceDetailsFragment extends Fragment {

    /**
     * The IP travels in the arguments bundle, which the fragment keeps across recreation, rather
     * than in a field.
     */
    public static DeviceDetailsFragment newInstance(String ipAddress) {
        DeviceDetailsFragment fragment = new DeviceDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ip", ipAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        String ip = getArguments().getString("ip");
        // A device the scanner no longer holds, for example after a network change cleared the
        // list, gets the not-found message below.
        Device device = ScannerService.networkScanner.devices.get(ip);
        StringBuilder text = new StringBuilder();
        if (device == null) {
            text.append("No device with IP address ").append(ip);
        } else {
            // Clearing and saving the mark here means that later visits, and the device list, no
            // longer show the device as new.
            if (device.isNew()) {
                // Seen now, so it is no longer new.
                device.deviceModel.isNew = false;
                device.deviceModel.save();
            }
            line(text, "UPnP name", device.upnpName);
            line(text, "NetBIOS name", device.netbiosName);
            line(text, "DNS name", device.dnsName);
            line(text, "Host name", device.hostName);
            line(text, "IP address", device.ipAddress);
            line(text, "MAC address", device.macAddress);
            line(text, "Vendor", device.vendor);
            line(text, "Model", device.model);
            line(text, "Manufacturer", device.manufacturer);
            line(text, "Website", device.manufacturerWebsite);
            line(text, "Serial number", device.serialNumber);
            // The UPnP types are joined with commas; a null set leaves the line out.
            line(text, "UPnP types", device.upnpServices == null ? null : String.join(", ", device.upnpServices));
            // Flags are passed as "yes" or null, so only the true ones appear.
            line(text, "This device", device.thisDevice ? "yes" : null);
            line(text, "Router", device.router ? "yes" : null);
            line(text, "Offline", device.offline ? "yes" : null);
        }
        ((TextView) view.findViewById(R.id.text)).setText(text);
        return view;
    }

    /**
     * Skipping null values keeps unknown fields off the report; the lines keep the order of the
     * calls above.
     */
    private static void line(StringBuilder text, String label, String value) {
        if (value != null) {
            text.append(label).append(": ").append(value).append('\n');
        }
    }
}
