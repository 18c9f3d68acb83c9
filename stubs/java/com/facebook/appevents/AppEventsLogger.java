/*
 * Stand-in for the Facebook SDK's app events logger, whose service can't be reached here. It writes
 * each event it would send to the log under the tag "AppEventsLogger".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        StringBuilder text = new StringBuilder("event " + eventName + " " + valueToSum);
        // A null parameters Bundle throws here, unlike the Facebook SDK, which takes null as no
        // parameters.
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i("AppEventsLogger", text + " app " + applicationId);
    }
}
