/*
 * Stand-in for Firebase Analytics, which no reachable registry serves: it holds only the members
 * that AppActivity calls and writes each logged event, name and params, to the Android log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        // This returns a new instance on each call, unlike Firebase, which returns a shared
        // singleton.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }
}
