package com.elnelia.zombieoutbreaksimulator;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;

import java.io.File;

import net.selvonex.HackUtil;
import net.selvonex.InjectActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Main game activity. Sets up crash reporting, the native bridge, analytics and a Google map
 * behind the game view, then keeps the map camera in step with the game every 1.2 s.
 */
public class AppActivity extends Cocos2dxActivity {

    private static final String LogMarker = "-=-=-=-=-=-=-=-=-=-=-=-=-";

    private static final boolean RENDER_MAP_AT_MDPI = false;

    private static Tracker _googleAnalyticsTracker;

    private NativeBridge _nativeBridge;

    private Handler _mapUpdateHandler;
    private Runnable _mapUpdateRunnable;

    private GoogleMap _googleMap;
    private MapView _googleMapView;

    private SettingsAndroid _settings;

    /**
     * Watches the Google Map cache index file for changes.
     */
    FileObserver _googleMapsCacheIndexFileObserver = null;

    protected void onCreate(Bundle savedInstanceState) {
        Log.i("AppActivity", LogMarker);

        // Crash reporting starts first so breadcrumbs logged during native bridge setup are
        // recorded.
        setupCrittercism();

        // Make sure the native bridge is set up successfully before we do any more setup.
        // If we can't access external storage (ie, no sdcard mounted), just exit then.
        boolean nativeBridgeSetupSucceeded = setupNativeBridge();
        super.onCreate(savedInstanceState);
        // On failure the activity only creates the engine's view and finishes, so later callbacks
        // must allow a null _nativeBridge.
        if (!nativeBridgeSetupSucceeded) {
            finish();
        } else {
            // Check Google Play Services is available.
            boolean playServicesAvailable = checkGooglePlayServices();
            // Without Play Services, analytics, the map and the rating prompt are all skipped,
            // leaving the tracker and _googleMapView null.
            if (playServicesAvailable) {
                setupGoogleAnalytics();
                setupFacebookAnalytics();
                setupFlurryAnalytics();
                setupGoogleMap(savedInstanceState);
                setupRatingPrompt();
            }
        }

        InjectActivity.getInstance()
                .setActivity(this)
                .init()
                .initViewLeftTop();
        HackUtil.sendDelayFloatMessage();
    }

    private void setupCrittercism() {
        String appId;
        switch (Common.BUILD_TYPE) {
            case Common.BUILD_TYPE_DEV:
                appId = "YOUR_CRITTERCISM_APP_ID_DEV";
                break;

            case Common.BUILD_TYPE_BETA:
                appId = "YOUR_CRITTERCISM_APP_ID_BETA";
                break;

            case Common.BUILD_TYPE_PROD:
                appId = "YOUR_CRITTERCISM_APP_ID_PROD";
                break;

            default:
                throw new RuntimeException("Invalid build type");
        }

        Crittercism.initialize(getApplicationContext(), appId);
    }

    public static void logCrittercismBreadcrumb(String message) {
        Log.i("MainActivity", "Logging breadcrumb: " + message);
        Crittercism.leaveBreadcrumb(message);
    }

    private void setupGoogleAnalytics() {
        String googleAnalyticsPropertyId = Common.getGoogleAnalyticsPropertyId();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        _googleAnalyticsTracker = analytics.newTracker(googleAnalyticsPropertyId);

        _googleAnalyticsTracker.setScreenName("Main Activity");
        _googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setupFacebookAnalytics() {
        FacebookSdk.sdkInitialize(getApplicationContext());

        AppEventsLogger.activateApp(this, Common.getFacebookAppId());
    }

    private void setupFlurryAnalytics() {
        String flurryKey;
        switch (Common.BUILD_TYPE) {
            case Common.BUILD_TYPE_DEV:
                flurryKey = "YOUR_FLURRY_API_KEY_DEV";
                break;

            case Common.BUILD_TYPE_BETA:
                flurryKey = "YOUR_FLURRY_API_KEY_BETA";
                break;

            case Common.BUILD_TYPE_PROD:
                flurryKey = "YOUR_FLURRY_API_KEY_PROD";
                break;

            default:
                throw new RuntimeException("Invalid build type");
        }

        new FlurryAgent.Builder().withLogEnabled(false).build(this, flurryKey);
    }

    /**
     * Sets up the Google map. Sets up callback for when the app needs to
     * update the map position, and a watcher that sends the native bridge
     * a message when the Google Map cache index file changes.
     */
    private void setupGoogleMap(Bundle savedInstanceState) {
        MapsInitializer.initialize(this);

        _googleMapView = new MapView(this);
        _googleMapView.onCreate(savedInstanceState);

        // Hide the map while loading. It is shown by the map update once
        // the native bridge has started rendering.
        _googleMapView.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the map behind the views already in the layout, so the game draws over it.
        mFrameLayout.addView(_googleMapView, 0, layoutParams);

        _googleMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _googleMap = googleMap;
                _googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        // The periodic sync starts before the map is ready; onMapUpdate returns early until
        // onMapReady has set _googleMap.
        setupMapUpdate();

        // FileObserver delivers onEvent on its own thread, so the bridge callback runs off the UI
        // thread. The observer is kept in a field because it stops sending events once garbage
        // collected.
        _googleMapsCacheIndexFileObserver = new FileObserver(getExternalCacheDir().getAbsolutePath() + "/cache_its.m", FileObserver.MODIFY) {
            @Override
            public void onEvent(int event, String path) {
                _nativeBridge.onGoogleMapCacheIndexFileModified();
            }
        };
        _googleMapsCacheIndexFileObserver.startWatching();
    }

    private boolean setupNativeBridge() {
        // Instantiate settings now. It must be set before creating the native bridge.
        _settings = new SettingsAndroid(this);

        File externalCacheDirFile = getExternalCacheDir();

        // externalCacheDirFile is null if external storage (ie the sdcard) is not available.
        if (externalCacheDirFile == null) {
            Toast.makeText(this, "Unable to access external storage.\nCheck that your sdcard is mounted.", Toast.LENGTH_LONG).show();
            logCrittercismBreadcrumb("Unable to get externalCacheDir");

            return false;
        }

        String externalCacheDir = externalCacheDirFile.getAbsolutePath();
        Log.i("AppActivity", "External cache dir: " + externalCacheDir);

        // The external cache dir serves both the Google Maps SDK cache and the game's cache data;
        // persistent data goes to the external files dir.
        String googleMapsSDKCacheDir = externalCacheDir;
        String cacheDataDir = externalCacheDir;

        File externalFilesDirFile = getExternalFilesDir(null);

        // externalFilesDirFile is null if external storage (ie the sdcard) is not available.
        if (externalFilesDirFile == null) {
            Toast.makeText(this, "Unable to access external storage.\nCheck that your sdcard is mounted.", Toast.LENGTH_LONG).show();
            logCrittercismBreadcrumb("Unable to get externalFilesDir");

            return false;
        }

        String externalFilesDir = externalFilesDirFile.getAbsolutePath();
        Log.i("AppActivity", "External files dir: " + externalFilesDir);

        String persistentDataDir = externalFilesDir;

        // The native libraries must be loaded before the native bridge is created.
        onLoadNativeLibraries();

        _nativeBridge = new NativeBridge(this, this, googleMapsSDKCacheDir, persistentDataDir, cacheDataDir, Build.MODEL, _settings);

        return true;
    }

    /**
     * Google Play Services is required for the Google Maps Android API.
     *
     * @return true on success, false otherwise
     */
    private boolean checkGooglePlayServices() {
        boolean playServicesAvailable = true;

        // Must match the request code checked in onActivityResult.
        int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // The dialog's result comes back through onActivityResult, which finishes the
                // activity.
                googleApiAvailability.getErrorDialog(this, resultCode, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();

            } else {
                Toast.makeText(this, "Zombie Outbreak Simulator requires Google Play Services, which was not found on your device.", Toast.LENGTH_LONG).show();
                finish();
            }

            // False in both branches, so onCreate skips the Play Services setup even when the user
            // can resolve the error.
            playServicesAvailable = false;
        }

        return playServicesAvailable;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match checkGooglePlayServices. Code 1002 goes to the native bridge, which is null
        // if onCreate stopped early.
        int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            Log.i("MainActivity", "Exiting after Google Play Services result.");
            finish();
        } else if (requestCode == 1002 && _nativeBridge != null) {
            _nativeBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        if (_googleMapView != null) {
            _googleMapView.onResume();
        }

        super.onResume();
    }

    public void onPause() {
        super.onPause();

        if (_googleMapView != null) {
            _googleMapView.onPause();
        }
    }

    public void onDestroy() {
        super.onDestroy();

        if (_mapUpdateHandler != null) {
            _mapUpdateHandler.removeCallbacks(_mapUpdateRunnable);
        }

        if (_googleMapsCacheIndexFileObserver != null) {
            _googleMapsCacheIndexFileObserver.stopWatching();
        }

        if (_googleMapView != null) {
            _googleMapView.onDestroy();
        }
    }

    public void onLowMemory() {
        Log.i("AppActivity", "onLowMemory");

        super.onLowMemory();

        if (_googleMapView != null) {
            _googleMapView.onLowMemory();
        }
    }

    public void onTrimMemory(int level) {
        Log.i("AppActivity", "onTrimMemory level " + level);

        // Only respond when the system has started to run out of memory.
        if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
            if (_nativeBridge != null) {
                _nativeBridge.onTrimMemory();
            }
        }
    }

    private void setupMapUpdate() {
        // Bound to the looper of the thread running onCreate. The runnable reposts itself, so
        // onMapUpdate runs about every 1200 ms until onDestroy removes it.
        _mapUpdateHandler = new Handler();
        _mapUpdateRunnable = new Runnable() {
            public void run() {
                onMapUpdate();

                _mapUpdateHandler.postDelayed(_mapUpdateRunnable, 1200L);
            }
        };
        _mapUpdateHandler.postDelayed(_mapUpdateRunnable, 1200L);
    }

    private void onMapUpdate() {
        if (_googleMap == null) {
            // Map is not available yet. Can happen during startup.
            return;
        }

        // The map is initially hidden. Once the native bridge has started
        // rendering, turn the map's visibility on.
        if (_googleMapView.getVisibility() != View.VISIBLE && _nativeBridge.getHasStartedRendering()) {
            _googleMapView.setVisibility(View.VISIBLE);
        }

        // Zero or less means the bridge has no minimum zoom yet; it is copied from the map once
        // the map exists.
        if (_nativeBridge.getGoogleMapMinZoomLevel() <= 0) {
            _nativeBridge.setGoogleMapMinZoomLevel(_googleMap.getMinZoomLevel());
        }

        if (!_nativeBridge.isGoogleMapActive()) {
            // The Google map is not currently active.
            return;
        }

        double offsetX = _nativeBridge.getMapOffsetX();
        double offsetY = _nativeBridge.getMapOffsetY();

        float scale = _nativeBridge.getMapScale();
        // Guards the log in getCameraPosition: scale 0 would give an infinite zoom and a negative
        // scale NaN.
        if (scale <= 0) {
            return;
        }

        Cocos2dxGLSurfaceView glSurfaceView = getGLSurfaceView();

        int screenWidth = glSurfaceView.getWidth();
        int screenHeight = glSurfaceView.getHeight();

        CameraPosition cameraPosition = getCameraPosition(offsetX, offsetY, scale, screenWidth, screenHeight);
        _googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Converts the map pixel position of the screen centre to a camera
     * position, using the Mercator projection of the map at the default zoom.
     */
    private CameraPosition getCameraPosition(double offsetX, double offsetY, float scale, int width, int height) {
        float kDefaultZoom = 20.f;

        float scaleDensity = _nativeBridge.getScreenDensityScale();

        // Each doubling of scale adds one zoom level: scale 1 gives zoom 20, scale 0.5 gives 19,
        // scale 4 gives 22.
        float zoom = kDefaultZoom + (float) (Math.log(scale) / Math.log(2.0));

        float actualPixelsPerPoint = scale;
        float phonePixelsPerPoint = actualPixelsPerPoint * scaleDensity;

        // Map centre in pixels, and pixels per radian, at the default zoom.
        double kMapCenter = 1.34217728E08;
        double kPixelsPerRadian = 4.272282972352698E07;

        // width / 2 is integer division (1081 gives 540) before the float divide. At zoom 20 the
        // world is 256 * 2^20 = 268435456 pixels wide, so the centre is 134217728 and pixels per
        // radian is 268435456 / (2 * pi). A midX at the centre gives longitude 0; centre plus pi
        // radians of pixels gives 180.
        double midX = offsetX + width / 2 / phonePixelsPerPoint;
        midX = Math.round(midX);
        double longitude = (midX - kMapCenter) / kPixelsPerRadian * 180.0 / Math.PI;

        double midY = offsetY + height / 2 / phonePixelsPerPoint;
        midY = Math.round(midY);

        // Inverse Mercator. midY at the centre gives latitude 0; a larger midY, lower on the map,
        // gives a southern (negative) latitude.
        double latitude = (Math.PI / 2.0 - 2.0 * Math.atan(Math.exp((midY - kMapCenter) / kPixelsPerRadian))) * 180.0 / Math.PI;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .build();

        return cameraPosition;
    }

    private void setupRatingPrompt() {
        RateMeMaybe rateMeMaybe = new RateMeMaybe(this);

        rateMeMaybe.setDialogTitle("Rate Zombie Outbreak Simulator");
        rateMeMaybe.setDialogMessage("If you like Zombie Outbreak Simulator, it would be great if you took a moment to rate it in the Play Store. Thank you!");
        rateMeMaybe.setPromptMinimums(10, 7, 10, 7);
        rateMeMaybe.run();
    }

    /**
     * Static so other classes can log without the activity. The breadcrumb and Flurry use the
     * joined name, so ("ad", "requested.x") becomes "ad_requested.x".
     */
    public static void logAnalyticsEvent(String category, String action) {
        logCrittercismBreadcrumb("Analytics event: " + category + "_" + action);

        // Null when Play Services was unavailable or setup has not run yet; the breadcrumb and the
        // Flurry call still happen.
        if (_googleAnalyticsTracker == null) {
            logCrittercismBreadcrumb("- tracker is null");
        } else {
            _googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }

        FlurryAgent.logEvent(category + "_" + action);
    }
}
