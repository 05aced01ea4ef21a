/*
 * Stand-in for the AppsFlyer analytics SDK, whose served versions no longer offer these static
 * calls. It keeps what it is given and sends nothing.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static String sKey;
    private static Context sTrackedContext;

    public static void setAppsFlyerKey(String key) {
        sKey = key;
    }

    public static void sendTracking(Context context) {
        sTrackedContext = context;
    }
}
