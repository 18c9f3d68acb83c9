/*
 * Small working replacement for the RateMeMaybe library (not served by any registry here), written
 * from its caller. Each run counts a launch; once the launches and the days since the first counted
 * launch reach the minimums, it asks the player to rate the app: "Rate now" opens the store page
 * and stops asking, "Later" counts anew toward the next-prompt minimums, "Never" stops asking.
 */
package com.kopfgeldjaeger.ratememaybe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateMeMaybe {

    private static final String PREFERENCES = "RateMeMaybe";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first.launch";
    private static final String KEY_PROMPTED_BEFORE = "prompted.before";
    private static final String KEY_STOPPED = "stopped";
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences preferences;
    private String dialogTitle = "";
    private String dialogMessage = "";
    private int minLaunchesUntilInitialPrompt = 0;
    private int minDaysUntilInitialPrompt = 0;
    private int minLaunchesUntilNextPrompt = 0;
    private int minDaysUntilNextPrompt = 0;

    public RateMeMaybe(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        this.minLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        this.minDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    /**
     * Unlike the library, which by default does nothing on a device without the Play Store, this
     * never checks for a store app.
     */
    public void run() {
        if (preferences.getBoolean(KEY_STOPPED, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        int launches = preferences.getInt(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = preferences.getLong(KEY_FIRST_LAUNCH, now);
        preferences.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        boolean promptedBefore = preferences.getBoolean(KEY_PROMPTED_BEFORE, false);
        int minLaunches = promptedBefore ? minLaunchesUntilNextPrompt : minLaunchesUntilInitialPrompt;
        int minDays = promptedBefore ? minDaysUntilNextPrompt : minDaysUntilInitialPrompt;
        if (launches >= minLaunches && now - firstLaunch >= minDays * MILLIS_PER_DAY) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        stopAsking();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit()
                                .putInt(KEY_LAUNCHES, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .putBoolean(KEY_PROMPTED_BEFORE, true)
                                .apply();
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopAsking();
                    }
                })
                .show();
    }

    private void stopAsking() {
        preferences.edit().putBoolean(KEY_STOPPED, true).apply();
    }
}
