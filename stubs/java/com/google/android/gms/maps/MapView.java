/*
 * Stand-in for the Google Maps SDK's map view (the renderer is not available here): an empty
 * FrameLayout that draws no map. Its lifecycle calls are written to the log under the tag
 * "MapView", and getMapAsync hands its one GoogleMap to the callback later on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i("MapView", "onCreate");
    }

    public void onResume() {
        Log.i("MapView", "onResume");
    }

    public void onPause() {
        Log.i("MapView", "onPause");
    }

    public void onDestroy() {
        Log.i("MapView", "onDestroy");
    }

    public void onLowMemory() {
        Log.i("MapView", "onLowMemory");
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
