/*
 * Maps a MAC address to its vendor name by looking up its first three octets in the bundled OUI
 * table. The database helper and a readable connection are opened once, when the class loads, and
 * shared by all calls.
 */
package com.evletor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class OUILookup {

    private static OuisDbHelper dbHelper = new OuisDbHelper(WiFiGuardApplication.getContext());
    private static SQLiteDatabase database = dbHelper.getReadableDatabase();

    /**
     * For example, "ac:de:48:00:11:22" gives the prefix "acde48", which is queried as "ACDE48".
     * LIKE with no wildcard matches that code exactly, ignoring ASCII case. Fewer than three
     * colon-separated parts throws. Returns null when no row matches. The company_name blob of the
     * first row is decoded with the default charset.
     */
    public static String getVendor(String mac) {
        String[] parts = mac.split(":");
        String prefix = "";
        for(int i = 0; i < 3; i++) {
            prefix = prefix + parts[i];
        }
        String vendor = null;
        Cursor cursor = database.rawQuery("select * from ouis where code like ?", new String[]{prefix.toUpperCase()});
        if(cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("company_name"));
            vendor = new String(blob);
        }
        cursor.close();
        return vendor;
    }

}
