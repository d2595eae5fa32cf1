package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void managerLoadsTheGamePageWithItsInterfaceAndForwardsTheLifecycle() {
        Harness h = new Harness();
        assertEquals(h.activity.getString(R.string.pp_current_version) + ": 1.0 (1)", ShadowToast.getTextOfLatestToast());

        h.manager.loadWebView(h.manager::webViewCallback);
        h.idle();
        WebView webView = Harness.shown(h.activity, WebView.class);
        assertEquals(h.activity.getString(R.string.javascript_load_url), shadowOf(webView).getLastLoadedUrl());
        assertSame(h.manager, shadowOf(webView).getJavascriptInterface(h.activity.getString(R.string.javascript_interface_name)));

        // onPause and onResume reach the page once it has had its first answer
        h.manager.removeNotification("first", "none");
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('first'"));
        h.manager.onPause();
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('onPause'"));
        h.manager.onResume();
        h.idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("sdkCallback('onResume'"));
    }
}
