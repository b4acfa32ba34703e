/* Stand-in for cling (no registry serves it): a device found by a search; its type and details
   are null until its description is read. */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice {
    private final RemoteDeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details) {
        this.identity = identity;
        this.type = type;
        this.details = details;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return identity.getDescriptorURL() + (details != null ? " " + details.getFriendlyName() : "");
    }
}
