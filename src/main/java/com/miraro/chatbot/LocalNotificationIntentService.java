/*
 * Turns a tapped local notification into an activity start: the extra under
 * MAIN_ACTIVITY_CLASS_NAME_KEY names the activity, and without it the package's launch intent is
 * used.
 */
package com.miraro.chatbot;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs when a local notification is tapped: it brings the host app to the front, on the activity
 * the notification names or else the host's launcher activity.
 */
public class LocalNotificationIntentService extends IntentService {
    private static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.miraro.mainActivityClassNameKey";

    public LocalNotificationIntentService() {
        super("LocalNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent and an empty class name both fall back to the launch intent.
        String className = intent == null ? null : intent.getStringExtra(MAIN_ACTIVITY_CLASS_NAME_KEY);
        Intent launch;
        if (className != null && className.length() > 0) {
            launch = new Intent().setClassName(this, className);
        } else {
            launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then nothing is started.
        if (launch != null) {
            // A service has no task of its own, so NEW_TASK is required; RESET_TASK_IF_NEEDED
            // brings an existing task of the app forward.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
    }
}
