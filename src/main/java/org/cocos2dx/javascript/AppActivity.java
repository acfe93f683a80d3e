package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The game's launcher activity. The cocos2d-x engine that it hosts on a device is not part of
 * this build, so it extends Activity and keeps only what the share code calls.
 */
public class AppActivity extends Activity {
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // analyticsShare reads this static field, so it hands getInstance whichever AppActivity
        // was created last, or null before any onCreate.
        app = this;
    }

    /** Reports a share that WeChat confirmed; toTimeline is the share mode. */
    public static void analyticsShare(int toTimeline) {
        Bundle params = new Bundle();
        params.putInt("mode", toTimeline);
        FirebaseAnalytics.getInstance(app).logEvent("share", params);
    }
}
