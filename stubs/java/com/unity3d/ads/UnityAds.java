/*
 * Stand-in for the Unity Ads SDK (the ad service is not available here). Once initialised every
 * placement is ready; show plays no video and, later on the main thread, tells the listener that
 * the placement started and then finished as COMPLETED.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    private static IUnityAdsListener listener = null;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener, boolean testMode) {
        Log.i("UnityAds", "initialize " + gameId + (testMode ? " in test mode" : ""));
        listener = unityAdsListener;
    }

    public static boolean isReady(String placementId) {
        return listener != null;
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener shownTo = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shownTo.onUnityAdsStart(placementId);
                shownTo.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
