/*
 * Stand-in for the Flurry analytics SDK, whose service can't be reached here. It writes each event
 * it would send to the log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", "event " + eventId);
    }

    public static class Builder {

        private boolean logEnabled = true;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i("FlurryAgent", "session " + apiKey + (logEnabled ? " with log" : ""));
        }
    }
}
