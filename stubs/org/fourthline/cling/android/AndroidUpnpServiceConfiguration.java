/* Stand-in for cling (no registry serves it): searches go out on the interface of the address in
   the system property upnp.interface (loopback when unset) and gather answers for a few seconds. */
package org.fourthline.cling.android;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AndroidUpnpServiceConfiguration {
    public InetAddress getInterfaceAddress() throws UnknownHostException {
        return InetAddress.getByName(System.getProperty("upnp.interface", "127.0.0.1"));
    }

    public int getSearchMilliseconds() {
        return 3000;
    }
}
