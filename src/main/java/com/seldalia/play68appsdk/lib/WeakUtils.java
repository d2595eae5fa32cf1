/*
 * Holds the app's main Activity in a static weak reference, so the library can reach it without
 * keeping it alive.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class WeakUtils {
    private static WeakReference<Activity> sActivityWeakReference;

    public static void setMainActivity(Activity activity) {
        sActivityWeakReference = new WeakReference<>(activity);
    }

    public static Activity getMainActivity() {
        if (sActivityWeakReference != null) {
            final Activity activity = sActivityWeakReference.get();
            // Returns null if the activity was never set, has been garbage collected or is
            // destroyed.
            if (activity != null && !activity.isDestroyed()) {
                return activity;
            }
        }

        return null;
    }
}
