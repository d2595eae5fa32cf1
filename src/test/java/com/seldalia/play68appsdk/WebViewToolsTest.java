/*
 * Checks two web view aids on a page loaded in debug mode. A Refresh button is added as the web
 * view's first child and reloads the page once per click. The chrome client turns a JavaScript
 * alert into a native dialog titled "JS Alert", whose positive button completes the JsResult.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewToolsTest {
    @Test
    public void debugRefreshAndJsAlert() {
        Harness h = new Harness();
        h.manager.setDebugMode(true);
        h.manager.loadWebView(h.manager::webViewCallback);
        h.idle();
        WebView web = Harness.shown(h.activity, WebView.class);
        Button refresh = (Button) web.getChildAt(0);
        assertEquals("Refresh", refresh.getText().toString());
        refresh.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        boolean[] confirmed = {false};
        // The receiver runs when the result completes, so the flag becomes true only after the
        // dialog's button has finished the alert.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        // Returning true tells the web view that the client shows the alert itself and will
        // complete the result later.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///android_asset/index.html", "hello", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("JS Alert", shadowOf(alert).getTitle().toString());
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        assertTrue(confirmed[0]);
    }
}
