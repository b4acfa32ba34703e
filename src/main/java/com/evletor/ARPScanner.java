/*
 * Parses the kernel's ARP table file into an IP-to-MAC map, the map from which the scanner's
 * devices get their MACs. getArpEntries rereads the file on every call, skips the header and
 * incomplete rows, and also keeps its result in arpEntries.
 */
package com.evletor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the kernel's ARP table: IP address to MAC address.
 */
public class ARPScanner {
    /**
     * Package-visible so tests can point it at a table file of their own; the file is opened again
     * on each call.
     */
    String arpTablePath = "/proc/net/arp";
    HashMap<String, String> arpEntries = new HashMap<String, String>();

    /**
     * Incomplete entries (flags 0x0, an all-zero MAC) are left out. An unreadable table gives an
     * empty map.
     */
    public HashMap<String, String> getArpEntries() {
        HashMap<String, String> entries = new HashMap<String, String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            // Drops the header row, which would otherwise be parsed as an entry.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !fields[2].equals("0x0") && !fields[3].equals("00:00:00:00:00:00")) {
                    entries.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            Log.w("ARPScanner", "Cannot read " + arpTablePath, e);
        }
        // Replaces the old map rather than filling it, so a map returned earlier never changes.
        arpEntries = entries;
        return entries;
    }
}
