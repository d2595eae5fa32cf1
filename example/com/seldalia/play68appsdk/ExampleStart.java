/*
 * Drives ExampleActivity under Robolectric. The backend server runs only for the span of the
 * single test method. The activity is built through create, start and resume, and the main looper
 * is drained. It then prints the URL the shown WebView last loaded, the class bound as its
 * JavaScript interface, and the text of the latest toast.
 */
package com.seldalia.play68appsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Runs the example game under Robolectric with the stand-in backend, and prints what it shows:
 * mvn -P start test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Test
    public void start() {
        BackendServer.start();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().start().resume().get();
        // Idling the main looper runs the tasks posted so far, so the page load and the toast
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = Harness.shown(activity, WebView.class);
        String name = activity.getString(R.string.javascript_interface_name);
        System.out.println("game page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript interface '" + name + "' bound to: "
                + shadowOf(webView).getJavascriptInterface(name).getClass().getName());
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
        BackendServer.stop();
    }
}
