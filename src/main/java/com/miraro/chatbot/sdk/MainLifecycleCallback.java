/*
 * Sets the engine flags from the class names of activities as they are created or resumed. inited
 * turns true only when CheckTime is called at least INIT_WAIT_MS after the latest instance was
 * constructed.
 */
package com.miraro.chatbot.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the host's activities to tell a Unity or Cocos host from a plain Android one. Such
 * engine hosts cannot hand in a Java init callback, so for them the SDK counts as initialized once
 * INIT_WAIT_MS have passed since init registered this callback.
 */
public class MainLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private static final long INIT_WAIT_MS = 5000;

    public static volatile boolean isUnity;
    public static volatile boolean isCocos;
    public static volatile boolean inited;
    private static volatile long registeredAt;

    /**
     * registeredAt is static, so each new instance restarts the wait.
     */
    public MainLifecycleCallback() {
        registeredAt = System.currentTimeMillis();
    }

    /**
     * CheckTime has to be polled, since nothing else here sets inited. Before any instance exists,
     * registeredAt is 0 and the check fails. For example, with registration at t, a call at t+4999
     * ms leaves inited false and a call at t+5000 ms sets it.
     */
    public static void CheckTime() {
        if (registeredAt > 0 && System.currentTimeMillis() - registeredAt >= INIT_WAIT_MS) {
            inited = true;
        }
    }

    private static void detectEngine(Activity activity) {
        String name = activity.getClass().getName();
        // unity3d is checked first, so a name containing both sets only isUnity. Nothing in this
        // class clears either flag.
        if (name.contains("unity3d")) {
            isUnity = true;
        } else if (name.contains("cocos2dx")) {
            isCocos = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        detectEngine(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        detectEngine(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
