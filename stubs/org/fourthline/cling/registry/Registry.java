/* Stand-in for cling (no registry serves it): the description URLs of the devices found, and the
   listeners told of them. */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.HashSet;
import java.util.Set;

public class Registry {
    private final RegistryListener[] listeners;
    private final Set<String> descriptorURLs = new HashSet<String>();

    public Registry(RegistryListener... listeners) {
        this.listeners = listeners;
    }

    /** False when a device with this description URL is already known. */
    public synchronized boolean startDiscovery(RemoteDevice device) {
        if (!descriptorURLs.add(device.getIdentity().getDescriptorURL().toString())) {
            return false;
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
        }
        return true;
    }

    /**
     * Listeners hear of every device passed here, even a repeat, whereas cling's registry ignores
     * adding a device it already holds.
     */
    public void addDevice(RemoteDevice device) {
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public void discoveryFailed(RemoteDevice device, Exception ex) {
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryFailed(this, device, ex);
        }
    }
}
