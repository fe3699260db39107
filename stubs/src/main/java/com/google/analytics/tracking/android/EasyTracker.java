/*
 * Stand-in for Google Analytics v3's EasyTracker, an analytics service that can't be had here.
 * Only the members the app calls; hits are logged and sent nowhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "hit " + params);
    }

    /**
     * Does nothing here; the real EasyTracker starts tracking the activity when this is called.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
