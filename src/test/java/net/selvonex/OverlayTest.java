/*
 * Checks the overlay added to the launched activity: its placement and delayed show, the asset
 * copy's written bytes and shown progress, and the log and debug helpers. Progress is watched by
 * running the main looper one task at a time, because running it all at once would hide the
 * overlay before any label could be read.
 */
package net.selvonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnelia.zombieoutbreaksimulator.Start;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * The overlay is added to the content view after the game's own views, so it is the last
     * child.
     */
    private static TextView overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void overlaySitsTopLeftHiddenAndShowsAfterTheDelay() {
        Activity activity = Start.launch();
        TextView overlay = overlay(activity);

        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).gravity);
        assertEquals(View.GONE, overlay.getVisibility());
        // Three seconds covers the delay the show message is posted with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void assetCopyWritesTheBytesAndReportsItsProgress() throws Exception {
        Activity activity = Start.launch();
        TextView overlay = overlay(activity);
        File out = new File(activity.getFilesDir(), "copied/assets/sample.txt");

        // get waits for the background copy, which leaves its progress and end messages queued on
        // the paused main looper.
        new AssetCopyTask(activity).execute("sample.txt", out.getPath()).get();
        List<String> shown = new ArrayList<String>();
        // Recording the label after each single task captures "100%" before the end message hides
        // the overlay.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (overlay.getVisibility() == View.VISIBLE) {
                shown.add(overlay.getText().toString());
            }
        }

        try (InputStream asset = activity.getAssets().open("sample.txt")) {
            // The copied file must be byte-for-byte equal to the packaged asset.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(out.toPath()));
        }
        assertTrue(shown.toString(), shown.contains("100%"));
        assertEquals(View.GONE, overlay.getVisibility());

        // A copy that fails, such as of a missing asset, leaves the overlay showing.
        HackHandler.instance().sendEmptyMessage(HackHandler.MSG_FLOAT);
        new AssetCopyTask(activity).execute("missing.txt", out.getPath()).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void tipsLogTheirNumberAndCrashHelpReadsTheAppsDebugFlag() {
        HackLog.tip0();
        HackLog.tip49();
        List<String> tips = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SRX")) {
            // Every tip is a verbose line under this tag whose text is just the tip's number.
            assertEquals(Log.VERBOSE, item.type);
            tips.add(item.msg);
        }
        assertEquals(List.of("0", "49"), tips);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // instance returns the same object however it is called, even with nulls.
        assertSame(CrashHelp.instance(null, null, null), CrashHelp.instance(RuntimeEnvironment.getApplication(), Activity.class, "id"));
        // The debug check follows the application's debuggable flag, so setting and clearing the
        // flag flips the result.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(CrashHelp.isApkDebugable());
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(CrashHelp.isApkDebugable());
    }
}
