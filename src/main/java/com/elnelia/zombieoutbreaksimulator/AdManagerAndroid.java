package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Wraps Unity Ads rewarded videos for the game. The constructor picks a game id and test mode from
 * Common.BUILD_TYPE and registers this object as the SDK listener. showRewardedVideo checks that
 * the placement is ready, shows it and logs analytics. The SDK then calls back this listener, and
 * onUnityAdsFinish forwards a completed view to NativeBridge as a reward before sending the stop
 * notice.
 */
public class AdManagerAndroid implements IUnityAdsListener {
    private Activity _activity = null;
    private NativeBridge _nativeBridge = null;

    public AdManagerAndroid(Context context, Activity activity, NativeBridge nativeBridge, boolean offerRewardedVideoOutbreakSettings, boolean offerRewardedVideoActions) {
        Log.i("AdManagerAndroid", "Setting up ad manager...");
        _activity = activity;
        _nativeBridge = nativeBridge;

        String unityAdsAppId;
        boolean unityAdsTestMode;
        // Dev and beta builds run in test mode and prod runs live ads; any other BUILD_TYPE
        // throws.
        switch (Common.BUILD_TYPE) {
            case Common.BUILD_TYPE_DEV:
                unityAdsAppId = "YOUR_UNITY_ADS_GAME_ID_DEV";
                unityAdsTestMode = true;
                break;

            case Common.BUILD_TYPE_BETA:
                unityAdsAppId = "YOUR_UNITY_ADS_GAME_ID_BETA";
                unityAdsTestMode = true;
                break;

            case Common.BUILD_TYPE_PROD:
                unityAdsAppId = "YOUR_UNITY_ADS_GAME_ID_PROD";
                unityAdsTestMode = false;
                break;

            default:
                throw new RuntimeException("Invalid build type");
        }

        // With both offers off, the SDK is never initialized, so this listener never receives
        // callbacks.
        if (offerRewardedVideoOutbreakSettings || offerRewardedVideoActions) {
            UnityAds.initialize(_activity, unityAdsAppId, this, unityAdsTestMode);
        }
    }

    /**
     * Returns true only when the placement was ready and show was called. The reward arrives later
     * through onUnityAdsFinish, not through this return value.
     */
    public boolean showRewardedVideo(String placementName) {
        Log.i("AdManagerAndroid", "Showing rewarded video for " + placementName);

        AppActivity.logAnalyticsEvent("ad", "requested." + placementName);

        boolean succeeded = false;

        if (!UnityAds.isReady(placementName)) {
            Log.i("AdManagerAndroid", "No rewarded video ready");

        } else {
            UnityAds.show(_activity, placementName);

            AppActivity.logAnalyticsEvent("ad", "started." + placementName);

            succeeded = true;
        }

        return succeeded;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        Log.i("AdManagerAndroid", "onUnityAdsReady " + placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Log.i("AdManagerAndroid", "onUnityAdsStart " + placementId);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        Log.i("AdManagerAndroid", "onUnityAdsFinish " + placementId + " " + result.toString());

        // Only a COMPLETED view grants the reward; a skipped or errored view still reaches the
        // stop notice below.
        if (result == UnityAds.FinishState.COMPLETED) {
            Log.i("AdManagerAndroid", String.format("Rewarded video succeeded for placement %s", placementId));

            AppActivity.logAnalyticsEvent("ad", "succeeded." + placementId);

            _nativeBridge.onShowRewardedVideoSucceeded(placementId);
        }

        // Notify native bridge that ad has stopped.
        _nativeBridge.onShowAdStopped();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Errors are only logged; NativeBridge is not told here, so onShowAdStopped comes only
        // from onUnityAdsFinish.
        Log.i("AdManagerAndroid", "onUnityAdsError: " + message);
    }
}
