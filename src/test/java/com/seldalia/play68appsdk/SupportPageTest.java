/*
 * Drives the support page from start to finish. The manager call must start SupportActivity, which
 * the test then builds from that same intent. On that page, the WebView loads the support URL and
 * sits below a header whose height becomes its top margin. The progress bar hides once the page
 * reports it has finished, and the back button finishes the page.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seldalia.play68appsdk.manager.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SupportPageTest {
    @Test
    public void supportPage() {
        Harness h = new Harness();
        h.manager.supportPage();
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        SupportActivity page = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();

        WebView web = Harness.shown(page, WebView.class);
        assertEquals("https://www.example.com/support", shadowOf(web).getLastLoadedUrl());
        int header = page.findViewById(R.id.support_layout).getLayoutParams().height;
        // A positive height keeps the next check from passing only because both the header height
        // and the margin are zero.
        assertTrue(header > 0);
        assertEquals(header, ((FrameLayout.LayoutParams) web.getLayoutParams()).topMargin);
        ProgressBar progress = Harness.shown(page, ProgressBar.class);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.example.com/support");
        // Idling the main looper for 100 ms lets any hide step that was posted or delayed up to
        // that time run before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, progress.getVisibility());

        page.findViewById(R.id.support_back).performClick();
        assertTrue(page.isFinishing());
    }
}
