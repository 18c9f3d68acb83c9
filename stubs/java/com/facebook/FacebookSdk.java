/*
 * Stand-in for the Facebook SDK's entry point, whose service can't be reached here. It writes what
 * it would do to the log under the tag "FacebookSdk".
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
