/* Stand-in for cling (no registry serves it): the devices found, by description URL, and the
   listeners told of them. */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.HashMap;
import java.util.Map;

public class Registry {
    private final RegistryListener[] listeners;
    private final Map<String, RemoteDevice> devices = new HashMap<String, RemoteDevice>();

    public Registry(RegistryListener... listeners) {
        this.listeners = listeners;
    }

    /** False when a device with this description URL is already known or being fetched. */
    public synchronized boolean startDiscovery(RemoteDevice device) {
        String url = device.getIdentity().getDescriptorURL().toString();
        if (devices.containsKey(url)) {
            return false;
        }
        devices.put(url, device);
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
        }
        return true;
    }

    public synchronized void addDevice(RemoteDevice device) {
        devices.put(device.getIdentity().getDescriptorURL().toString(), device);
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public synchronized void discoveryFailed(RemoteDevice device, Exception ex) {
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryFailed(this, device, ex);
        }
    }
}
