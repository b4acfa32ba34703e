/*
 * Builds a display name for the phone from the build's maker and model, skipping the maker when
 * the model already starts with it in any letter case: maker "foo" with model "Foo X1" gives "Foo
 * X1".
 */
package com.evletor;

import android.os.Build;

public class ThisDevice {

    /**
     * The maker and model, without the maker twice when the model already starts with it.
     */
    public static String getDeviceName() {
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
