/*
 * Drives AppActivity through launch, failed starts, map syncing, Play Services checks, analytics,
 * memory and lifecycle callbacks, and sharing. Results are read from the shadowed bridge, the
 * Robolectric log and toasts. Most tests start through Start.launch, while the failure cases build
 * the activity only through create so the start-up checks can stop it. The map tests advance the
 * paused main looper's clock with idle, so the activity's repeating map update runs a known number
 * of times.
 */
package com.elnelia.zombieoutbreaksimulator;

import static com.elnelia.zombieoutbreaksimulator.Start.game;
import static com.elnelia.zombieoutbreaksimulator.Start.idle;
import static com.elnelia.zombieoutbreaksimulator.Start.installPlayServices;
import static com.elnelia.zombieoutbreaksimulator.Start.launch;
import static com.elnelia.zombieoutbreaksimulator.Start.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Game map offset that the tests treat as the world's centre point; the map test measures its
     * shifts from here.
     */
    private static final double MAP_CENTRE = 1.34217728E08;

    /**
     * Reads the activity's private root layout, which holds the map view first and the game's GL
     * view second.
     */
    private static FrameLayout frameLayout(AppActivity activity) {
        return ReflectionHelpers.getField(activity, "mFrameLayout");
    }

    @Test
    public void startHandsTheGameItsFoldersAndPutsTheHiddenMapBehindIt() {
        AppActivity activity = launch();

        assertTrue(activity.isResumed());
        ShadowNativeBridge game = game(activity);
        // Both cache paths and the persistent path are the activity's external storage folders,
        // which is why the storage test below can stop the start.
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), game.googleMapsSDKCacheDir);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), game.cacheDataDir);
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), game.persistentDataDir);
        assertEquals(Build.MODEL, game.deviceModel);
        assertTrue(frameLayout(activity).getChildAt(0) instanceof MapView);
        assertTrue(frameLayout(activity).getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        // The map sits below the GL view and stays invisible until the game reports that it
        // renders.
        assertEquals(View.INVISIBLE, frameLayout(activity).getChildAt(0).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("&t=screenview"));
        assertTrue(logged("AppEventsLogger", "activateApp YOUR_FACEBOOK_APP_ID_PROD"));
        assertTrue(logged("FlurryAgent", "session YOUR_FLURRY_API_KEY_PROD"));
    }

    @Test
    public void withoutExternalStorageTheGameSaysSoAndFinishes() {
        installPlayServices(true);
        // An unknown storage state leaves the external files folder unavailable, which is the case
        // the start checks for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);

        // Only create is run, because the check happens in onCreate and the activity is already
        // finishing when it returns.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

        assertEquals("Unable to access external storage.\nCheck that your sdcard is mounted.", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Crittercism", "breadcrumb Unable to get externalFilesDir"));
        assertTrue(activity.isFinishing());
        // Android throws unless onCreate calls through to Activity.onCreate.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mCalled"));
    }

    @Test
    public void mapFollowsTheGame() {
        AppActivity activity = launch();
        ShadowNativeBridge game = game(activity);
        MapView mapView = (MapView) frameLayout(activity).getChildAt(0);
        // 1300 ms gives the map time to become ready and the first update time to run before the
        // camera is read.
        idle(1300);
        GoogleMap map = ReflectionHelpers.getField(activity, "_googleMap");
        CameraPosition start = map.getCameraPosition();

        // The map's minimum zoom is copied to a game that has none, and the map stays hidden and
        // still while the game neither renders nor shows its map.
        assertEquals(map.getMinZoomLevel(), game.googleMapMinZoomLevel, 0);
        assertEquals(View.INVISIBLE, mapView.getVisibility());
        // A non-zero game minimum must survive the next update. Rendering plus a scale shows the
        // map while googleMapActive is still false, so the camera must not move.
        game.googleMapMinZoomLevel = 5;
        game.hasStartedRendering = true;
        game.mapScale = 2;
        idle(1200);
        assertEquals(5, game.googleMapMinZoomLevel, 0);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertSame(start, map.getCameraPosition());

        // An active map with no scale leaves the camera where it was.
        game.googleMapActive = true;
        game.mapScale = 0;
        idle(1200);
        assertSame(start, map.getCameraPosition());

        // Scale 2 is zoom 21; the screen's centre a quarter of the world east of the map's centre
        // is longitude 90 on the equator.
        Cocos2dxGLSurfaceView view = activity.getGLSurfaceView();
        // Pixels per map point are the scale times the display density, so half the view's pixel
        // size divided by this is half the screen in map points.
        float pixelsPerPoint = 2 * activity.getResources().getDisplayMetrics().density;
        game.mapScale = 2;
        // Subtracting half the screen from the offset puts the point under the screen's centre at
        // MAP_CENTRE plus 67108864 across and at MAP_CENTRE down; the width is halved with integer
        // division before the float division.
        game.mapOffsetX = MAP_CENTRE + 67108864 - view.getWidth() / 2 / pixelsPerPoint;
        game.mapOffsetY = MAP_CENTRE - view.getHeight() / 2 / pixelsPerPoint;
        idle(1200);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(0, camera.target.latitude, 1e-4);
        assertEquals(90, camera.target.longitude, 1e-4);
        assertEquals(21, camera.zoom, 1e-6);
    }

    @Test
    public void changedMapCacheIndexReachesTheGame() throws IOException, InterruptedException {
        AppActivity activity = launch();
        // The watched index file is created in the external cache folder that was handed to the
        // game at start.
        try (FileWriter writer = new FileWriter(new File(activity.getExternalCacheDir(), "cache_its.m"))) {
            writer.write("tiles");
        }

        // The change notice arrives off the main looper, so the test sleeps on real time and gives
        // up after five seconds, letting the next assertion fail instead of hanging.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (game(activity).cacheIndexFileModified.get() == 0 && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(game(activity).cacheIndexFileModified.get() > 0);
    }

    @Test
    public void withoutPlayServicesTheGameSaysSoAndFinishes() {
        // No Play Services package is installed here, so the start stops before the map is added
        // and before any analytics hit.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

        assertEquals("Zombie Outbreak Simulator requires Google Play Services, which was not found on your device.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1, frameLayout(activity).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }

    @Test
    public void disabledPlayServicesAsksTheUserAndFinishesOnTheResult() {
        // Installed but disabled Play Services leads to a dialog rather than an immediate finish.
        installPlayServices(false);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(1, frameLayout(activity).getChildCount());

        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's result is posted, so the looper must run before the settings request is
        // recorded.
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning from settings with a cancel ends the activity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsEventsReachEveryService() {
        // Clearing the static tracker reproduces a call made before any activity has started.
        ReflectionHelpers.setStaticField(AppActivity.class, "_googleAnalyticsTracker", null);
        AppActivity.logAnalyticsEvent("c", "a");
        assertTrue(logged("Crittercism", "breadcrumb Analytics event: c_a"));
        assertTrue(logged("Crittercism", "breadcrumb - tracker is null"));
        assertTrue(logged("FlurryAgent", "event c_a"));

        launch();
        // Clearing the log leaves only the hit made after launch set the tracker.
        ShadowLog.clear();
        AppActivity.logAnalyticsEvent("c", "a");
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        assertTrue(hit, hit.contains("&ea=a") && hit.contains("&ec=c") && hit.contains("&t=event"));
        assertFalse(logged("Crittercism", "breadcrumb - tracker is null"));
    }

    @Test
    public void memoryAndLifecycleReachTheGameAndTheMap() {
        installPlayServices(true);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        // Level 4 does not reach the game and level 5 does, so the forwarding threshold lies
        // between them.
        activity.onTrimMemory(4);
        assertEquals(0, game(activity).trimMemory.get());
        activity.onTrimMemory(5);
        assertEquals(1, game(activity).trimMemory.get());

        ShadowLog.clear();
        controller.pause().resume();
        activity.onLowMemory();
        controller.pause().stop().destroy();
        // The expected list has no stop entry: the two pauses, the resume, the low-memory call and
        // destroy reach the map view, but stopping the activity does not.
        assertEquals("[onPause, onResume, onLowMemory, onPause, onDestroy]", ShadowLog.getLogsForTag("MapView").stream().map(item -> item.msg).toList().toString());

        // The destroyed activity's map no longer follows the game.
        idle(1300);
        // The game's minimum zoom staying at zero shows that no update ran after destroy, since a
        // running update copies the map's minimum into a game that has none.
        assertEquals(0, game(activity).googleMapMinZoomLevel, 0);
    }

    @Test
    public void shareOpensAChooserAndShutdownShowsTheMessage() {
        AppActivity activity = launch();
        NativeBridge bridge = Start.bridge(activity);

        bridge.openShare();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text carries the game's store page link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.elnelia.zombieoutbreaksimulator"));
        assertTrue(logged("FlurryAgent", "event share_open"));

        bridge.shutdownWithMessage("x");
        // The message is shown after a fixed failure prefix, and the activity finishes.
        assertEquals("Zombie Outbreak Simulator failed:\n\nx", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
