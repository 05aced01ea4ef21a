/*
 * Stand-in for the Flurry analytics SDK, whose served versions no longer offer these static
 * calls. It keeps what it is given and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    private static boolean sLogEnabled;
    private static String sApiKey;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }
}
