/*
 * Shared start-up helpers for the tests, plus a runnable start. launch installs an enabled Play
 * Services package and brings AppActivity up to resumed; bridge and game reach the activity's
 * bridge and its Robolectric shadow; idle advances the paused main looper's clock; and logged
 * searches the shadow log. Tests must launch before calling bridge or game, since both read the
 * activity's private field.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (mvn test -Pstart): launches AppActivity as Android would on a device with external
 * storage and Google Play Services, then lets the game run past several map updates. The tests
 * start the game the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static void installPlayServices(boolean enabled) {
        // A package with this name is what the activity's Play Services check looks up; passing
        // false gives the disabled case.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    public static AppActivity launch() {
        installPlayServices(true);
        // setup runs the full start through resume and makes the activity visible.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static NativeBridge bridge(AppActivity activity) {
        return ReflectionHelpers.getField(activity, "_nativeBridge");
    }

    static ShadowNativeBridge game(AppActivity activity) {
        // The shadow records what the activity passes to the game and holds the fields the tests
        // set as the game's state.
        return Shadow.extract(bridge(activity));
    }

    static void idle(long millis) {
        // Runs every main-looper task due within the given time while moving the clock forward;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Needs an exact match of the whole message.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void start() {
        AppActivity activity = launch();
        // The first three seconds let the map become ready before the game state changes, and the
        // second idle lets later map updates apply it.
        idle(3000);

        // The game starts rendering and shows its map near the centre of the world, at scale 1.
        ShadowNativeBridge game = game(activity);
        game.hasStartedRendering = true;
        game.googleMapActive = true;
        game.mapScale = 1;
        game.mapOffsetX = 1.34217728E08;
        game.mapOffsetY = 1.34217728E08;
        idle(3000);
        MapView mapView = ReflectionHelpers.getField(activity, "_googleMapView");
        CameraPosition camera = ReflectionHelpers.<GoogleMap>getField(activity, "_googleMap").getCameraPosition();
        Log.i("Start", "map visible " + (mapView.getVisibility() == View.VISIBLE)
                + ", camera at " + camera.target.latitude + ", " + camera.target.longitude + ", zoom " + camera.zoom);
    }
}
