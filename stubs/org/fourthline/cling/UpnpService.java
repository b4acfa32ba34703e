/* Stand-in for cling (no registry serves it): a UPnP service with its control point. */
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;

public interface UpnpService {
    /**
     * Only the control point is offered; cling's UpnpService also gives its registry, router and
     * shutdown.
     */
    ControlPoint getControlPoint();
}
