/*
 * Backs the device list. Position 0 is the protection switch row, and every later position maps to
 * the device at index position-1. refreshDevices swaps in a new snapshot of the scanner's
 * deviceList and redraws. setScanner must run before the first getView or refresh, since both read
 * the scanner. Each device row names the host by its first known name, adds its flags, and shows
 * its IP, MAC and vendor beneath.
 */
package com.evletor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The network protection row (type 1) at the top, then a row (type 0) for each device. Keeps its
 * own copy of the scanner's list, taken on the UI thread by refreshDevices.
 */
public class DevicesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final CompoundButton.OnCheckedChangeListener protectionListener;
    private List<Device> devices;
    private NetworkScanner scanner;

    public DevicesAdapter(Context context, List<Device> devices, CompoundButton.OnCheckedChangeListener protectionListener) {
        this.inflater = LayoutInflater.from(context);
        // Copied so the row count only changes when refreshDevices replaces the list.
        this.devices = new ArrayList<Device>(devices);
        this.protectionListener = protectionListener;
    }

    public void setScanner(NetworkScanner scanner) {
        this.scanner = scanner;
    }

    public void refreshDevices() {
        // A fresh copy, so devices that finders add later don't change the rows until the next
        // refresh.
        devices = new ArrayList<Device>(scanner.deviceList);
        notifyDataSetChanged();
    }

    public Device getDeviceAt(int position) {
        // Shifts past the protection row: position 1 is devices[0], and position 0 would throw.
        return devices.get(position - 1);
    }

    @Override
    public int getCount() {
        // One extra row for protection, so with no devices the list shows only the switch.
        return devices.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : getDeviceAt(position);
    }

    @Override
    public long getItemId(int position) {
        // These ids are row positions, not device identities, so after a refresh the same id can
        // point at another device.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The types 0 and 1 stay below getViewTypeCount's 2, so recycled views never cross between
        // the two layouts.
        return position == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_protection, parent, false);
            }
            Switch protectNetworkSwitch = (Switch) view.findViewById(R.id.protect_network_switch);
            // Shows the stored state without reporting it as the user's flip.
            protectNetworkSwitch.setOnCheckedChangeListener(null);
            // Read again on every bind, so the switch follows the stored monitoring state even
            // after it changes elsewhere.
            protectNetworkSwitch.setChecked(scanner.isCurrentNetworkMonitored());
            protectNetworkSwitch.setOnCheckedChangeListener(protectionListener);
            return view;
        }
        if (view == null) {
            view = inflater.inflate(R.layout.item_device, parent, false);
        }
        Device device = getDeviceAt(position);
        // The name is taken in the order UPnP, NetBIOS, DNS, host name, then IP, so a device with
        // no names is listed under its IP.
        String name = firstKnown(device.upnpName, device.netbiosName, device.dnsName, device.hostName, device.ipAddress);
        if (device.thisDevice) {
            name += " (this device)";
        }
        if (device.router) {
            name += " (router)";
        }
        if (device.offline) {
            name += " (offline)";
        }
        if (device.isNew()) {
            name += " (new)";
        }
        ((TextView) view.findViewById(R.id.device_name)).setText(name);
        ((TextView) view.findViewById(R.id.device_info)).setText(device.ipAddress
                + (device.macAddress != null ? "  " + device.macAddress : "")
                + (device.vendor != null ? "\n" + device.vendor : ""));
        return view;
    }

    /**
     * Returns null when every name is null.
     */
    private static String firstKnown(String... names) {
        for (String name : names) {
            if (name != null) {
                return name;
            }
        }
        return null;
    }
}
