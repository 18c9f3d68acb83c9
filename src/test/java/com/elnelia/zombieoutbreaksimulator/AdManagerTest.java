/*
 * Checks how the rewarded-video flow reports to the game and to the Flurry log, depending on
 * whether a video is offered, and that only a completed view earns a reward.
 */
package com.elnelia.zombieoutbreaksimulator;

import static com.elnelia.zombieoutbreaksimulator.Start.game;
import static com.elnelia.zombieoutbreaksimulator.Start.idle;
import static com.elnelia.zombieoutbreaksimulator.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Keeps only Flurry event lines and drops the six-character prefix, so a logged "event
     * ad_requested.p" becomes "ad_requested.p".
     */
    private static List<String> flurryEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("event ")) {
                events.add(item.msg.substring(6));
            }
        }
        return events;
    }

    @Test
    public void rewardedVideoPlaysOnlyWhenOfferedAndRewardsOnlyACompletedView() {
        AppActivity activity = launch();
        NativeBridge bridge = Start.bridge(activity);
        ShadowNativeBridge game = game(activity);

        bridge.setupAdManagerOS(false, false);
        assertFalse(bridge.showRewardedVideo("p"));
        assertEquals(List.of("ad_requested.p"), flurryEvents());

        // Clearing the log keeps the first attempt's request out of the next expected list.
        ShadowLog.clear();
        bridge.setupAdManagerOS(false, true);
        assertTrue(bridge.showRewardedVideo("p"));
        assertEquals(List.of("ad_requested.p", "ad_started.p"), flurryEvents());
        assertEquals(0, game.adStopped.get());
        // The finish is posted to the main looper, so the reward and the stop reach the game only
        // once it runs.
        idle(0);
        assertEquals(List.of("p"), game.rewardedVideoSucceeded);
        assertEquals(List.of("ad_requested.p", "ad_started.p", "ad_succeeded.p"), flurryEvents());
        assertEquals(1, game.adStopped.get());

        // A second manager on the same bridge shares the game's counters, so the skipped finish
        // raises the stop count to 2 without adding a reward.
        new AdManagerAndroid(activity, activity, bridge, false, true).onUnityAdsFinish("q", UnityAds.FinishState.SKIPPED);
        assertEquals(List.of("p"), game.rewardedVideoSucceeded);
        assertEquals(2, game.adStopped.get());
    }
}
