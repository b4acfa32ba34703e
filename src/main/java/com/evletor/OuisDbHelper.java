/*
 * Opens the ouis.db database bundled with the app through SQLiteAssetHelper, at schema version 1.
 */
package com.evletor;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class OuisDbHelper extends SQLiteAssetHelper {
    public OuisDbHelper(Context context) {
        super(context, "ouis.db", null, 1);
    }
}
