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

/**
 * Feeds devices found by a UPnP search into the shared NetworkScanner.
 */
public class UpnpScanner {
    NetworkScanner networkScanner;

    public UpnpScanner(NetworkScanner networkScanner) {
        this.networkScanner = networkScanner;
    }

    /**
     * Returns right after sending the search, and devices arrive later through the registry
     * callbacks. Each call creates a new UPnP service.
     */
    public void startScanning() {
        Log.d("UpnpScanner", "Start scanning...");
        AndroidUpnpServiceConfiguration cfg = new AndroidUpnpServiceConfiguration();
        UpnpService service = new UpnpServiceImpl(cfg, new RegistryListener() {

            public void a(Registry registry, RemoteDevice device) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryStarted");
            }

            public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryFailed");
            }

            public void b(Registry registry, final RemoteDevice device) {
                Log.v("UpnpScanner", "Remote device added: " + device);
                DeviceDetails details = device.d();
                ModelDetails modelDetails = details.d();
                ManufacturerDetails manufacturerDetails = details.c();

                String name = details.b();
                String serialNumber = details.e();

                String modelName = modelDetails.a();
                String manufacturerName = manufacturerDetails.a();
                URI manufacturerWebsite = manufacturerDetails.b();

                RemoteDeviceIdentity identity = device.a();
                URL url = identity.d();
                // The host from the device URL is resolved to a numeric address so it matches the
                // IP keys used by the other finders. An unresolvable host is only logged.
                String host = url.getHost();
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(host);
                    // Marks the device visible and refreshes its MAC, the same as for a ping
                    // reply.
                    Device usDevice = networkScanner.getOrCreateDevice(addr.getHostAddress());
                    usDevice.upnpName = name;
                    usDevice.serialNumber = serialNumber;
                    usDevice.model = modelName;
                    usDevice.manufacturer = manufacturerName;
                    if(manufacturerWebsite != null) {
                        usDevice.manufacturerWebsite = manufacturerWebsite.toString();
                    }
                    // Created on first use. It accumulates across discoveries, and the set drops
                    // duplicates.
                    if(usDevice.upnpServices == null) {
                        usDevice.upnpServices = new HashSet<String>();
                    }
                    usDevice.upnpServices.add(device.c().b());

                    networkScanner.notifyListener();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            public void c(Registry registry, RemoteDevice device) {
                Log.v("UpnpScanner", "remoteDeviceUpdated");
            }

            public void d(Registry registry, final RemoteDevice device) {
            }

        });
        // Sends one search with the all-targets ST header.
        service.b().a(new STAllHeader());
    }
}
