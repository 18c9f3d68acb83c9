/*
 * Tests how the settings keep a list of installed version codes and derive from it whether the
 * tutorial counts as viewed.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences saved = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    /**
     * Each call builds a fresh bridge and settings, which reruns the start-up update of the
     * version list.
     */
    private NativeBridge bridge() {
        return new NativeBridge(app, null, "", "", "", "", new SettingsAndroid(app));
    }

    @Test
    public void freshInstallHasNotSeenTheTutorialUntilItIsSet() {
        assertFalse(bridge().getTutorialViewed());
        // A fresh install records only the running version code.
        assertEquals("35", saved.getString("installed.version.codes", null));

        bridge().setTutorialViewed();
        assertTrue(bridge().getTutorialViewed());
    }

    @Test
    public void versionHistoryCountsAsSeenUnlessAFlagIsSaved() {
        saved.edit().putString("installed.version.codes", "29").commit();
        // A history of 29 or 30 counts as viewed while 40 alone does not, and a saved flag
        // overrides the history.
        assertTrue(bridge().getTutorialViewed());

        saved.edit().putString("installed.version.codes", "30").commit();
        assertTrue(bridge().getTutorialViewed());

        saved.edit().putString("installed.version.codes", "40").commit();
        assertFalse(bridge().getTutorialViewed());

        saved.edit().putString("installed.version.codes", "29").putBoolean("tutorial.viewed", false).commit();
        assertFalse(bridge().getTutorialViewed());
    }

    @Test
    public void runningVersionIsAddedToTheHistoryOnceAndSorted() {
        // The running code 35 is inserted before 40 and is not added a second time.
        saved.edit().putString("installed.version.codes", "40").commit();
        bridge();
        bridge();
        assertEquals("35,40", saved.getString("installed.version.codes", null));
    }

    @Test
    public void updateOverAnInstallOlderThan101AddsTheEarlierVersions() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // An install time earlier than the update time makes the settings treat this as an update,
        // which adds earlier version codes and so counts the tutorial as viewed.
        info.firstInstallTime = new GregorianCalendar(2014, 5, 1).getTimeInMillis();
        info.lastUpdateTime = new GregorianCalendar(2015, 0, 1).getTimeInMillis();

        assertTrue(bridge().getTutorialViewed());
        assertEquals("29,30,35", saved.getString("installed.version.codes", null));
    }
}
