/*
 * Finds UPnP devices with the Cling library and copies their description data onto the scanner's
 * device entries. startScanning builds a UPnP service with a registry listener, sends a search for
 * all targets and returns at once. Results arrive later on library threads through
 * remoteDeviceAdded. That callback resolves the host of the device's descriptor URL to an IP and
 * passes it to getOrCreateDevice, which marks the device visible. It then stores the friendly
 * name, serial number, model, manufacturer, website and device type, and notifies the listener.
 * The other callbacks only log or do nothing.
 */
package com.evletor;

import android.util.Log;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpScanner {
    NetworkScanner networkScanner;

    public UpnpScanner(NetworkScanner networkScanner) {
        this.networkScanner = networkScanner;
    }

    public void startScanning() {
        Log.d("UpnpScanner", "Start scanning...");
        AndroidUpnpServiceConfiguration cfg = new AndroidUpnpServiceConfiguration();
        // A new UPnP service is built on each call.
        UpnpService service = new UpnpServiceImpl(cfg, new RegistryListener() {

            public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryStarted");
            }

            public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryFailed");
            }

            public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
                Log.v("UpnpScanner", "Remote device added: " + device);
                DeviceDetails details = device.getDetails();
                ModelDetails modelDetails = details.getModelDetails();
                ManufacturerDetails manufacturerDetails = details.getManufacturerDetails();

                String name = details.getFriendlyName();
                String serialNumber = details.getSerialNumber();

                String modelName = modelDetails.getModelName();
                String manufacturerName = manufacturerDetails.getManufacturer();
                URI manufacturerWebsite = manufacturerDetails.getManufacturerURI();

                RemoteDeviceIdentity identity = device.getIdentity();
                URL url = identity.getDescriptorURL();
                // The descriptor URL's host is the address the device served its description from.
                // getHostAddress turns it into the dotted text used as the key of the devices map.
                String host = url.getHost();
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(host);
                    Device usDevice = networkScanner.getOrCreateDevice(addr.getHostAddress());
                    usDevice.upnpName = name;
                    usDevice.serialNumber = serialNumber;
                    usDevice.model = modelName;
                    usDevice.manufacturer = manufacturerName;
                    if(manufacturerWebsite != null) {
                        usDevice.manufacturerWebsite = manufacturerWebsite.toString();
                    }
                    // The set is created on first use and gathers type names across discoveries. A
                    // repeated type is stored once.
                    if(usDevice.upnpServices == null) {
                        usDevice.upnpServices = new HashSet<String>();
                    }
                    // DeviceType.getType gives the short type name, such as MediaRenderer from
                    // urn:schemas-upnp-org:device:MediaRenderer:1.
                    usDevice.upnpServices.add(device.getType().getType());

                    networkScanner.notifyListener();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
                Log.v("UpnpScanner", "remoteDeviceUpdated");
            }

            public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
            }

        });
        // STAllHeader sends an SSDP search with target ssdp:all, asking every UPnP device on the
        // network to reply.
        service.getControlPoint().search(new STAllHeader());
    }
}
