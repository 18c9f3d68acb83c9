/*
 * Checks when the rating prompt appears, based on the launch count and elapsed days kept across
 * launches, and that choosing to rate opens the store page and stops further prompts.
 */
package com.elnelia.zombieoutbreaksimulator;

import static com.elnelia.zombieoutbreaksimulator.Start.idle;
import static com.elnelia.zombieoutbreaksimulator.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private AppActivity activity;

    /** Launches the game 9 times without a prompt, then once more after 7 days, and returns the prompt. */
    private AlertDialog promptAfterTheMinimums() {
        // Prompts are compared by identity, so the dialog seen before this round tells whether a
        // new one appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int launch = 1; launch < 10; launch++) {
            launch();
        }
        // After nine launches and six days the tenth launch is still too early; one more day makes
        // the eleventh launch show the prompt.
        ShadowSystemClock.advanceBy(Duration.ofDays(6));
        launch();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        activity = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, prompt);
        return prompt;
    }

    @Test
    public void promptComesAfterTenLaunchesAndSevenDaysAndStopsOnceRated() {
        AlertDialog prompt = promptAfterTheMinimums();
        assertEquals("Rate Zombie Outbreak Simulator", shadowOf(prompt).getTitle().toString());
        assertEquals("If you like Zombie Outbreak Simulator, it would be great if you took a moment to rate it in the Play Store. Thank you!",
                shadowOf(prompt).getMessage().toString());

        // The neutral choice lets the prompt return, but only after the full launch count and days
        // have passed again.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        prompt = promptAfterTheMinimums();

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive choice sends the user to the market page of this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.elnelia.zombieoutbreaksimulator", store.getDataString());

        for (int launch = 0; launch < 10; launch++) {
            launch();
        }
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        launch();
        // Rating ended the prompts, so the latest dialog is still the one that was answered.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
