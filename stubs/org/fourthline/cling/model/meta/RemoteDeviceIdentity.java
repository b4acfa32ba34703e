/* Stand-in for cling (no registry serves it): where a device's description is. */
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) {
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
