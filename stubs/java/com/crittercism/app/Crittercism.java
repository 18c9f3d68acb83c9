/*
 * Stand-in for the Crittercism crash-reporting SDK, whose service can't be reached here. It writes
 * what it would send to the log under the tag "Crittercism".
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    public static void initialize(Context context, String appId) {
        Log.i("Crittercism", "initialize " + appId);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i("Crittercism", "breadcrumb " + breadcrumb);
    }
}
