/* Stand-in for the Facebook SDK: keeps its context in memory, sends nothing. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
