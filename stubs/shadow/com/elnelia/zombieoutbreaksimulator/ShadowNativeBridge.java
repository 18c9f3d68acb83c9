/*
 * Stand-in for the game's native half (the C++ game is not rebuilt here): a Robolectric shadow that
 * answers NativeBridge's native methods. Per bridge it keeps the values the game would hold, starts
 * with the map not active, and records what the Java side tells the game, so that a test can set
 * the game's values as a player would and read what reached it.
 */
package com.elnelia.zombieoutbreaksimulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {

    private static final AtomicInteger handles = new AtomicInteger();

    public String googleMapsSDKCacheDir;
    public String persistentDataDir;
    public String cacheDataDir;
    public String deviceModel;

    public volatile boolean googleMapActive = false;
    public volatile double mapOffsetX = 0;
    public volatile double mapOffsetY = 0;
    public volatile float mapScale = 0;
    public volatile float googleMapMinZoomLevel = 0;
    public volatile boolean hasStartedRendering = false;

    public final AtomicInteger cacheIndexFileModified = new AtomicInteger();
    public final AtomicInteger trimMemory = new AtomicInteger();
    public final AtomicInteger adStopped = new AtomicInteger();
    public final List<String> rewardedVideoSucceeded = Collections.synchronizedList(new ArrayList<String>());
    public volatile String[] prices;
    public volatile boolean[] purchases;
    public volatile int[] numRemainingActions;

    @Implementation
    protected long onConstructorNative(String googleMapsSDKCacheDir, String persistentDataDir, String cacheDataDir, String deviceModel) {
        this.googleMapsSDKCacheDir = googleMapsSDKCacheDir;
        this.persistentDataDir = persistentDataDir;
        this.cacheDataDir = cacheDataDir;
        this.deviceModel = deviceModel;
        return handles.incrementAndGet();
    }

    @Implementation
    protected float getScreenDensityScaleNative(long nativeHandle) {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    @Implementation
    protected boolean isGoogleMapActiveNative(long nativeHandle) {
        return googleMapActive;
    }

    @Implementation
    protected double getMapOffsetXNative(long nativeHandle) {
        return mapOffsetX;
    }

    @Implementation
    protected double getMapOffsetYNative(long nativeHandle) {
        return mapOffsetY;
    }

    @Implementation
    protected float getMapScaleNative(long nativeHandle) {
        return mapScale;
    }

    @Implementation
    protected void onGoogleMapCacheIndexFileModifiedNative(long nativeHandle) {
        cacheIndexFileModified.incrementAndGet();
    }

    @Implementation
    protected void onTrimMemoryNative(long nativeHandle) {
        trimMemory.incrementAndGet();
    }

    @Implementation
    protected void setGoogleMapMinZoomLevelNative(long nativeHandle, float googleMapMinZoomLevel) {
        this.googleMapMinZoomLevel = googleMapMinZoomLevel;
    }

    @Implementation
    protected float getGoogleMapMinZoomLevelNative(long nativeHandle) {
        return googleMapMinZoomLevel;
    }

    @Implementation
    protected void setHasStartedRenderingNative(long nativeHandle, boolean hasStartedRendering) {
        this.hasStartedRendering = hasStartedRendering;
    }

    @Implementation
    protected boolean getHasStartedRenderingNative(long nativeHandle) {
        return hasStartedRendering;
    }

    @Implementation
    protected void updateIAPPricesNative(long nativeHandle, String priceOnlineOfflineMaps,
                                         String pricePlayerAmericasMaps, String pricePlayerEuropeAfricaMaps,
                                         String pricePlayerAsiaAusMaps, String pricePlayerAllMaps,
                                         String priceOutbreakSettings, String priceUnlimitedActionSoldiers,
                                         String priceUnlimitedActionMk81Bombs, String priceUnlimitedActionMk82Bombs,
                                         String priceUnlimitedActionHelicopters, String priceUnlimitedActionsAll,
                                         String priceEverything, String priceTotalIndividual) {
        prices = new String[] {priceOnlineOfflineMaps, pricePlayerAmericasMaps, pricePlayerEuropeAfricaMaps,
                pricePlayerAsiaAusMaps, pricePlayerAllMaps, priceOutbreakSettings, priceUnlimitedActionSoldiers,
                priceUnlimitedActionMk81Bombs, priceUnlimitedActionMk82Bombs, priceUnlimitedActionHelicopters,
                priceUnlimitedActionsAll, priceEverything, priceTotalIndividual};
    }

    @Implementation
    protected void updateIAPPurchasesNative(long nativeHandle, boolean purchasedOnlineOfflineMaps,
                                            boolean purchasedPlayerAmericasMaps, boolean purchasedPlayerEuropeAfricaMaps,
                                            boolean purchasedPlayerAsiaAusMaps, boolean purchasedPlayerAllMaps,
                                            boolean purchasedOutbreakSettings, boolean purchasedUnlimitedActionSoldiers,
                                            boolean purchasedUnlimitedActionMk81Bombs, boolean purchasedUnlimitedActionMk82Bombs,
                                            boolean purchasedUnlimitedActionHelicopters, boolean purchasedUnlimitedActionsAll,
                                            boolean purchasedEverything) {
        purchases = new boolean[] {purchasedOnlineOfflineMaps, purchasedPlayerAmericasMaps, purchasedPlayerEuropeAfricaMaps,
                purchasedPlayerAsiaAusMaps, purchasedPlayerAllMaps, purchasedOutbreakSettings, purchasedUnlimitedActionSoldiers,
                purchasedUnlimitedActionMk81Bombs, purchasedUnlimitedActionMk82Bombs, purchasedUnlimitedActionHelicopters,
                purchasedUnlimitedActionsAll, purchasedEverything};
    }

    @Implementation
    protected void setNumRemainingActionsNative(long nativeHandle, int numRemainingActionSoldiers,
                                                int numRemainingActionMk81Bombs, int numRemainingActionMk82Bombs,
                                                int numRemainingActionHelicopters) {
        numRemainingActions = new int[] {numRemainingActionSoldiers, numRemainingActionMk81Bombs,
                numRemainingActionMk82Bombs, numRemainingActionHelicopters};
    }

    @Implementation
    protected void onShowAdStoppedNative(long nativeHandle) {
        adStopped.incrementAndGet();
    }

    @Implementation
    protected void onShowRewardedVideoSucceededNative(long nativeHandle, String placementName) {
        rewardedVideoSucceeded.add(placementName);
    }
}
