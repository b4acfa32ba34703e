/* Stand-in for cling (no registry serves it): SSDP search. An M-SEARCH goes to 239.255.255.250:1900;
   on its own thread the answers are gathered, and each new LOCATION's device description is fetched
   over HTTP and read. */
package org.fourthline.cling.controlpoint;

import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
    private final AndroidUpnpServiceConfiguration configuration;
    private final Registry registry;

    public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
        this.configuration = configuration;
        this.registry = registry;
    }

    public void search(final STAllHeader header) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress address = configuration.getInterfaceAddress();
                    try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, 0))) {
                        socket.setNetworkInterface(NetworkInterface.getByInetAddress(address));
                        // MX is fixed at 2 here, while cling's search defaults to 3 and lets the
                        // caller choose.
                        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                                + header.getString() + "\r\n\r\n").getBytes("US-ASCII");
                        socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("239.255.255.250"), 1900));
                        long end = System.currentTimeMillis() + configuration.getSearchMilliseconds();
                        byte[] buffer = new byte[4096];
                        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                            socket.setSoTimeout((int) left);
                            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                            socket.receive(answer);
                            Matcher location = LOCATION.matcher(new String(buffer, 0, answer.getLength(), "US-ASCII"));
                            if (location.find()) {
                                // Each description is fetched on this thread before the next
                                // answer is read, unlike cling, which retrieves descriptions on
                                // separate executor threads.
                                discover(new URL(location.group(1)));
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // the search time is over
                } catch (IOException e) {
                    Log.w("ControlPoint", "UPnP search failed", e);
                }
            }
        }).start();
    }

    private void discover(URL url) {
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(url);
        RemoteDevice device = new RemoteDevice(identity, null, null);
        if (!registry.startDiscovery(device)) {
            return;
        }
        try (InputStream in = url.openStream()) {
            // Only the first device element is read, without the services, icons and embedded
            // devices that cling also reads.
            Element root = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("device").item(0);
            String website = text(root, "manufacturerURL");
            registry.addDevice(new RemoteDevice(identity, new DeviceType(text(root, "deviceType")),
                    new DeviceDetails(text(root, "friendlyName"),
                            new ManufacturerDetails(text(root, "manufacturer"), website == null ? null : URI.create(website)),
                            new ModelDetails(text(root, "modelName")), text(root, "serialNumber"))));
        } catch (Exception e) {
            registry.discoveryFailed(device, e);
        }
    }

    private static String text(Element device, String tag) {
        Node node = device.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent().trim();
    }
}
