/* Stand-in for cling (no registry serves it): a device type such as
   urn:schemas-upnp-org:device:MediaRenderer:1, whose type is MediaRenderer. */
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String type;

    public DeviceType(String urn) {
        String[] parts = urn.split(":");
        // A type string without five colon-separated parts is kept whole here, where cling's
        // DeviceType.valueOf throws InvalidValueException.
        type = parts.length == 5 ? parts[3] : urn;
    }

    public String getType() {
        return type;
    }
}
