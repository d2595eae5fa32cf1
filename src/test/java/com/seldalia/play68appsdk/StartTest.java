/*
 * Checks that creating the manager toasts the app version and that loadWebView shows a WebView
 * loading the configured URL, with the manager as its JavaScript interface. It also checks that
 * pause and resume reach the page as callbacks, and that a page loaded after onDestroy has its
 * WebView timers running. TimersShadow records the timer state for that last check.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** WebView's timers: one switch for the whole process. */
    @Implements(WebView.class)
    public static class TimersShadow extends ShadowWebView {
        /**
         * Static because the WebView timers are process-wide; it holds the effect of the last
         * pause or resume call.
         */
        static boolean paused;

        @Implementation
        protected void pauseTimers() {
            paused = true;
        }

        @Implementation
        protected void resumeTimers() {
            paused = false;
        }
    }

    @Test
    @Config(shadows = TimersShadow.class)
    public void managerLoadsTheGamePageWithItsInterfaceAndForwardsTheLifecycle() {
        Harness h = new Harness();
        // The version toast reads 1.0 (1) in the test build.
        assertEquals(h.activity.getString(R.string.pp_current_version) + ": 1.0 (1)", ShadowToast.getTextOfLatestToast());

        // Passing webViewCallback as the script sink evaluates the callbacks in the WebView
        // instead of recording them in the Harness.
        h.manager.loadWebView(h.manager::webViewCallback);
        h.idle();
        WebView webView = Harness.shown(h.activity, WebView.class);
        assertEquals(h.activity.getString(R.string.javascript_load_url), shadowOf(webView).getLastLoadedUrl());
        assertSame(h.manager, shadowOf(webView).getJavascriptInterface(h.activity.getString(R.string.javascript_interface_name)));

        // onPause and onResume reach the page once it has had its first answer
        h.manager.removeNotification("first", "none");
        // removeNotification of id none gives the page its first answer, which must be evaluated
        // before onPause and onResume are forwarded.
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('first'"));
        h.manager.onPause();
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('onPause'"));
        h.manager.onResume();
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('onResume'"));

        // The page loaded after a destroy has its timers running.
        h.manager.onDestroy();
        // paused reads false only if no pause came after the last resume, so the load after
        // onDestroy must leave the timers running.
        h.manager.loadWebView(h.manager::webViewCallback);
        h.idle();
        assertFalse(TimersShadow.paused);
    }
}
