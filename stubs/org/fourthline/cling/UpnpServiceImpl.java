/* Stand-in for cling (no registry serves it): a UPnP service whose control point tells the given
   listeners of the devices its searches find. */
package org.fourthline.cling;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {
    private final ControlPoint controlPoint;

    public UpnpServiceImpl(AndroidUpnpServiceConfiguration configuration, RegistryListener... listeners) {
        // Nothing starts here, unlike cling, whose constructor starts its network router.
        controlPoint = new ControlPoint(configuration, new Registry(listeners));
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }
}
