/*
 * Stand-in for a Google Analytics tracker: each hit is written to the log under the tag
 * "GoogleAnalytics" with the tracker's own values, instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> values = new TreeMap<String, String>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(values);
        sent.putAll(hit);
        Log.i("GoogleAnalytics", "hit " + sent);
    }
}
