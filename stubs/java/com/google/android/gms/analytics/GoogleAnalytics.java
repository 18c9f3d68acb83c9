/*
 * Stand-in for Google Analytics (Play Services), whose service can't be reached here. Its trackers
 * write each hit they would send to the log under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
