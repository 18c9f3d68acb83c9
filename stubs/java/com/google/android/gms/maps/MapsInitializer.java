/*
 * Stand-in for the Google Maps SDK's initializer (the map renderer is not available here).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public class MapsInitializer {

    public static int initialize(Context context) {
        Log.i("MapsInitializer", "initialize");
        // Always 0, SUCCESS, whatever the device.
        return 0;
    }
}
