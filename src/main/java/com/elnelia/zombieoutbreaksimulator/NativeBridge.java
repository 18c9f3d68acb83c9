/*
 * Connects an Android activity to a native engine through JNI. The constructor asks the native
 * side for a handle, stores it in _nativeHandle, and passes it back on every later native call so
 * the engine can find its own state. Map, rendering and memory calls pass straight through to
 * native code. Purchase and rewarded-video work goes to the purchase and ad managers, and each one
 * receives this bridge. The managers must be created by setupInAppPurchaseManagerOS and
 * setupAdManagerOS before the methods that use them, and any UI work is posted to the activity's
 * UI thread.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NativeBridge {
  // members
  private InAppPurchaseManagerAndroid _inAppPurchaseManagerAndroid = null;
  /**
   * Stays null until setupAdManagerOS runs, and showRewardedVideo dereferences it without a check,
   * so rewarded videos need that setup call first.
   */
  private AdManagerAndroid _adManagerAndroid = null;
  private Activity _activity = null;
  private Context _context = null;
  /**
   * Backs only the tutorial-viewed flag; every other bit of persisted state in this class lives on
   * the native side.
   */
  private SettingsAndroid _settings = null;
  /**
   * Holds the opaque value returned by onConstructorNative; it is 0 only until the constructor's
   * native call returns, and Java code never reads its contents.
   */
  private long _nativeHandle = 0;


  // methods
  public NativeBridge(Context context, Activity activity, String googleMapsSDKCacheDir, String persistentDataDir,
                      String cacheDataDir, String deviceModel, SettingsAndroid settings) {
    _context = context;
    _activity = activity;
    _settings = settings;

    // Runs after the context, activity and settings fields are assigned, and the returned handle
    // is the only link from this object to its native state.
    _nativeHandle = onConstructorNative(googleMapsSDKCacheDir, persistentDataDir, cacheDataDir, deviceModel);
  }

  public float getScreenDensityScale() {
    return getScreenDensityScaleNative(_nativeHandle);
  }

  public boolean isGoogleMapActive() {
    return isGoogleMapActiveNative(_nativeHandle);
  }

  public double getMapOffsetX() {
    return getMapOffsetXNative(_nativeHandle);
  }

  public double getMapOffsetY() {
    return getMapOffsetYNative(_nativeHandle);
  }

  public float getMapScale() {
    return getMapScaleNative(_nativeHandle);
  }

  public void onGoogleMapCacheIndexFileModified() {
    onGoogleMapCacheIndexFileModifiedNative(_nativeHandle);
  }

  public void onTrimMemory() {
    onTrimMemoryNative(_nativeHandle);
  }

  public void setGoogleMapMinZoomLevel(float googleMapMinZoomLevel) {
    setGoogleMapMinZoomLevelNative(_nativeHandle, googleMapMinZoomLevel);
  }

  public float getGoogleMapMinZoomLevel() {
    return getGoogleMapMinZoomLevelNative(_nativeHandle);
  }

  /**
   * The flag is stored natively, not in a Java field, so getHasStartedRendering reads back
   * whatever the native side holds, including changes made there.
   */
  public void setHasStartedRendering(boolean hasStartedRendering) {
    setHasStartedRenderingNative(_nativeHandle, hasStartedRendering);
  }

  public boolean getHasStartedRendering(){
    return getHasStartedRenderingNative(_nativeHandle);
  }
  
  // IAP

  public void setupInAppPurchaseManagerOS() {
    // Each call builds a fresh manager and replaces any earlier one; start receives this bridge,
    // which gives the manager access to public methods such as updateIAPPrices, updateIAPPurchases
    // and setNumRemainingActions.
    _inAppPurchaseManagerAndroid = new InAppPurchaseManagerAndroid();
    _inAppPurchaseManagerAndroid.start(_activity, _context, this);
  }

  /**
   * Prices arrive as display strings and are forwarded unchanged; the native call matches
   * arguments by position, so a new product must be added at the same place here, in the call
   * below and in updateIAPPricesNative.
   */
  public void updateIAPPrices(String priceOnlineOfflineMaps,
                              String pricePlayerAmericasMaps, String pricePlayerEuropeAfricaMaps,
                              String pricePlayerAsiaAusMaps, String pricePlayerAllMaps,
                              String priceOutbreakSettings,
                              String priceUnlimitedActionSoldiers,
                              String priceUnlimitedActionMk81Bombs, String priceUnlimitedActionMk82Bombs,
                              String priceUnlimitedActionHelicopters,
                              String priceUnlimitedActionsAll,
                              String priceEverything,
                              String priceTotalIndividual) {
    // Thirteen price strings follow the handle, with priceTotalIndividual as the only one that has
    // no matching flag in updateIAPPurchases.
    updateIAPPricesNative(_nativeHandle,
                          priceOnlineOfflineMaps,
                          pricePlayerAmericasMaps, pricePlayerEuropeAfricaMaps, pricePlayerAsiaAusMaps, pricePlayerAllMaps,
                          priceOutbreakSettings,
                          priceUnlimitedActionSoldiers,
                          priceUnlimitedActionMk81Bombs, priceUnlimitedActionMk82Bombs,
                          priceUnlimitedActionHelicopters,
                          priceUnlimitedActionsAll,
                          priceEverything,
                          priceTotalIndividual);
  }

  /**
   * Passes the product id straight to the purchase manager; with no manager set up yet this
   * throws.
   */
  public void initiatePurchase(String productId) {
    _inAppPurchaseManagerAndroid.initiatePurchase(productId);
  }

  public void saveNumRemainingActions(int actionType, int numRemainingActions) {
    _inAppPurchaseManagerAndroid.saveNumRemainingActions(actionType, numRemainingActions);
  }

  /**
   * Takes twelve ownership flags in the same order as the prices in updateIAPPrices, minus the
   * total, and forwards them by position just as prices are.
   */
  public void updateIAPPurchases(boolean purchasedOnlineOfflineMaps,
                                 boolean purchasedPlayerAmericasMaps, boolean purchasedPlayerEuropeAfricaMaps,
                                 boolean purchasedPlayerAsiaAusMaps, boolean purchasedPlayerAllMaps,
                                 boolean purchasedOutbreakSettings,
                                 boolean purchasedUnlimitedActionSoldiers,
                                 boolean purchasedUnlimitedActionMk81Bombs, boolean purchasedUnlimitedActionMk82Bombs,
                                 boolean purchasedUnlimitedActionHelicopters,
                                 boolean purchasedUnlimitedActionsAll,
                                 boolean purchasedEverything) {
    updateIAPPurchasesNative(_nativeHandle,
                             purchasedOnlineOfflineMaps,
                             purchasedPlayerAmericasMaps, purchasedPlayerEuropeAfricaMaps, purchasedPlayerAsiaAusMaps,
                             purchasedPlayerAllMaps,
                             purchasedOutbreakSettings,
                             purchasedUnlimitedActionSoldiers,
                             purchasedUnlimitedActionMk81Bombs, purchasedUnlimitedActionMk82Bombs,
                             purchasedUnlimitedActionHelicopters,
                             purchasedUnlimitedActionsAll,
                             purchasedEverything);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1002 goes to the purchase manager and all other codes are ignored; the
    // null check covers a result arriving before setupInAppPurchaseManagerOS has run.
    if (requestCode == 1002) {
      if (_inAppPurchaseManagerAndroid != null) {
        _inAppPurchaseManagerAndroid.onActivityResult(requestCode, resultCode, data);
      }
    }
  }
  
  /**
   * Forwards the four per-action counts for soldiers, the two bomb types and helicopters, in that
   * order, to the native side.
   */
  public void setNumRemainingActions(int numRemainingActionSoldiers,
                                     int numRemainingActionMk81Bombs,
                                     int numRemainingActionMk82Bombs,
                                     int numRemainingActionHelicopters) {
    setNumRemainingActionsNative(_nativeHandle,
                                 numRemainingActionSoldiers,
                                 numRemainingActionMk81Bombs, numRemainingActionMk82Bombs,
                                 numRemainingActionHelicopters);
  }

  // Rewarded videos
  void setupAdManagerOS(boolean offerRewardedVideoOutbreakSettings, boolean offerRewardedVideoActions) {
    // The two flags decide which rewarded-video offers the ad manager makes; it also receives this
    // bridge, giving it access to onShowAdStopped and onShowRewardedVideoSucceeded.
    _adManagerAndroid = new AdManagerAndroid(_context, _activity, this,
                                             offerRewardedVideoOutbreakSettings, offerRewardedVideoActions);
  }
  
  /**
   * Returns whatever the ad manager reports for the placement; calling this before
   * setupAdManagerOS throws NullPointerException.
   */
  public boolean showRewardedVideo(String placementName) {
    return _adManagerAndroid.showRewardedVideo(placementName);
  }

  public void onShowAdStopped() {
    onShowAdStoppedNative(_nativeHandle);
  }

  /**
   * Passes the placement name through, so the native side can tell which offer the reward belongs
   * to.
   */
  public void onShowRewardedVideoSucceeded(String placementName) {
    onShowRewardedVideoSucceededNative(_nativeHandle, placementName);
  }

  public void openShare() {
    // The intent is posted to the UI thread, so this method returns before the chooser opens and
    // may be called from any thread.
    _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.putExtra(Intent.EXTRA_TEXT,
                              "I'm playing Zombie Outbreak Simulator for Android!\n" +
                              "\nhttps://play.google.com/store/apps/details?id=com.elnelia.zombieoutbreaksimulator");
          sendIntent.setType("text/plain");
          // Wrapping the intent in a chooser shows the share-target picker every time instead of
          // reusing a default app.
          _activity.startActivity(Intent.createChooser(sendIntent, "I'm playing Zombie Outbreak Simulator for Android!"));
          // The analytics event is logged once the chooser is launched, not when the user actually
          // shares.
          AppActivity.logAnalyticsEvent("share", "open");
        }});
  }

  /**
   * Unlike the other getters this one reads Java-side settings, not native state.
   */
  public boolean getTutorialViewed() {
    return _settings.getTutorialViewed();
  }

  public void setTutorialViewed() {
    _settings.setTutorialViewed();
  }

  public void shutdownWithMessage(String message) {
    // Posted to the UI thread, because both the toast and finishing the activity need it; the
    // caller's thread returns at once.
    _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The message is appended after a fixed failure prefix and a blank line, and is shown
          // for the long toast duration.
          Toast.makeText(_context,
                         "Zombie Outbreak Simulator failed:\n\n" +
                         message,
                         Toast.LENGTH_LONG).show();
          // The activity is finished right after the toast is queued, and the toast is shown apart
          // from the activity window, so it still appears.
          _activity.finish();
        }});
  }

  // native methods
  private native long onConstructorNative(String googleMapsSDKCacheDir, String persistentDataDir,
                                          String cacheDataDir, String deviceModel);
  /**
   * Every native method declared after onConstructorNative takes the handle that call returned as
   * its first argument.
   */
  private native float getScreenDensityScaleNative(long nativeHandle);
  private native boolean isGoogleMapActiveNative(long nativeHandle);
  private native double getMapOffsetXNative(long nativeHandle);
  private native double getMapOffsetYNative(long nativeHandle);
  private native float getMapScaleNative(long nativeHandle);
  private native void onGoogleMapCacheIndexFileModifiedNative(long nativeHandle);
  private native void onTrimMemoryNative(long nativeHandle);
  private native void setGoogleMapMinZoomLevelNative(long nativeHandle, float googleMapMinZoomLevel);
  private native float getGoogleMapMinZoomLevelNative(long nativeHandle);
  private native void setHasStartedRenderingNative(long nativeHandle, boolean hasStartedRendering);
  private native boolean getHasStartedRenderingNative(long nativeHandle);

  // IAP
  private native void updateIAPPricesNative(long nativeHandle,
                                            String priceOnlineOfflineMaps,
                                            String pricePlayerAmericasMaps, String pricePlayerEuropeAfricaMaps,
                                            String pricePlayerAsiaAusMaps, String pricePlayerAllMaps,
                                            String priceOutbreakSettings,
                                            String priceUnlimitedActionSoldiers,
                                            String priceUnlimitedActionMk81Bombs, String priceUnlimitedActionMk82Bombs,
                                            String priceUnlimitedActionHelicopters,
                                            String priceUnlimitedActionsAll,
                                            String priceEverything,
                                            String priceTotalIndividual);
  /**
   * Twelve flags in the same positions as the matching price strings in updateIAPPricesNative;
   * both declarations must keep the same order as their Java callers.
   */
  private native void updateIAPPurchasesNative(long nativeHandle,
                                               boolean purchasedOnlineOfflineMaps,
                                               boolean purchasedPlayerAmericasMaps, boolean purchasedPlayerEuropeAfricaMaps,
                                               boolean purchasedPlayerAsiaAusMaps, boolean purchasedPlayerAllMaps,
                                               boolean purchasedOutbreakSettings,
                                               boolean purchasedUnlimitedActionSoldiers,
                                               boolean purchasedUnlimitedActionMk81Bombs, boolean purchasedUnlimitedActionMk82Bombs,
                                               boolean purchasedUnlimitedActionHelicopters,
                                               boolean purchasedUnlimitedActionsAll,
                                               boolean purchasedEverything);

  /**
   * The four counts follow the same action order as setNumRemainingActions.
   */
  private native void setNumRemainingActionsNative(long nativeHandle,
                                                   int numRemainingActionSoldiers,
                                                   int numRemainingActionMk81Bombs, int numRemainingActionMk82Bombs,
                                                   int numRemainingActionHelicopters);  

  /**
   * Both ad callbacks enter the native side through the stored handle, so they depend on the
   * constructor having run.
   */
  private native void onShowAdStoppedNative(long nativeHandle);
  private native void onShowRewardedVideoSucceededNative(long nativeHandle, String placementName);
}
