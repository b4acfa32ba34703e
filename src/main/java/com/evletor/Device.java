/*
 * Holds what the finders learn about one host and links it to a stored DeviceModel by network and
 * MAC. Setting the MAC also sets the vendor. The stored model carries the new-device flag that
 * isNew reads, and getOrCreateDeviceModel leaves that flag false on the rows it creates.
 */
package com.evletor;

import com.activeandroid.query.Select;
import com.evletor.model.DeviceModel;
import com.evletor.model.NetworkModel;

import java.util.Set;

/**
 * A host found on the current network. Finders fill in what they learn; null means unknown.
 */
public class Device {
    public String ipAddress;
    public String macAddress;
    public String vendor;
    public String hostName;
    public String netbiosName;
    public String dnsName;
    public String upnpName;
    public String serialNumber;
    public String model;
    public String manufacturer;
    public String manufacturerWebsite;
    public Set<String> upnpServices;
    public boolean thisDevice;
    public boolean router;
    /**
     * These are boxed but start as false rather than null.
     */
    public Boolean visible = false;
    public Boolean offline = false;
    public DeviceModel deviceModel;

    /**
     * Null is ignored, since the ARP table has no entry for this device itself.
     */
    public void setMacAddress(String mac) {
        if (mac != null) {
            macAddress = mac;
            // The vendor always follows the latest MAC, so it is looked up again on every non-null
            // set.
            vendor = OUILookup.getVendor(mac);
        }
    }

    /**
     * True while the stored model is marked new.
     */
    public boolean isNew() {
        // Boolean.TRUE.equals also treats a null flag as not new.
        return deviceModel != null && Boolean.TRUE.equals(deviceModel.isNew);
    }

    /**
     * Matches on network id and MAC, so the same MAC on another network is a separate row; gives
     * null when none is stored.
     */
    public DeviceModel findDeviceModel(NetworkModel network) {
        return new Select().from(DeviceModel.class)
                .where("network_id = ? AND macAddress = ?", network.getId(), macAddress).executeSingle();
    }

    /**
     * Null while the MAC is unknown.
     */
    public DeviceModel getOrCreateDeviceModel(NetworkModel network) {
        if (macAddress == null) {
            return null;
        }
        DeviceModel model = findDeviceModel(network);
        if (model == null) {
            model = new DeviceModel();
            model.macAddress = macAddress;
            // Rows created here start as not new; a device is only marked new by code that sets
            // isNew itself.
            model.isNew = false;
            model.network = network;
            // Saved at once, so the next findDeviceModel for this network and MAC returns this row
            // instead of creating another.
            model.save();
        }
        return model;
    }
}
