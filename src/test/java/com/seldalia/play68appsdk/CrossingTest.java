package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalia.play68appsdk.classes.DragDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CrossingTest {
    private static JSONObject entry(String pkg, String title, String jumpUrl) throws Exception {
        return new JSONObject().put("package_name", pkg).put("video_url", "http://127.0.0.1:18068/promo.mp4")
                .put("video_pic", "").put("title", title).put("message", "Try it").put("jump_url", jumpUrl);
    }

    private static Dialog awaitDialog(Harness h) {
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof DragDialog); i++) {
            h.settle(50);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promotesAnotherGameOpensItsLinkAndStaysClosedWithinTheInterval() throws Exception {
        BackendServer.reset();
        Harness h = new Harness();
        BackendServer.addCrossing(entry("com.seldalia.play68appsdk", "This game", ""));
        BackendServer.addCrossing(entry("com.other.game", "Other game", "https://example.com/go?from={package_name}"));

        h.manager.logEvent(h.activity.getString(R.string.crossing_handler_event));
        Dialog dialog = awaitDialog(h);
        assertEquals("Other game", ((TextView) dialog.findViewById(R.id.crossing_title)).getText().toString());
        assertEquals("Try it", ((TextView) dialog.findViewById(R.id.crossing_message)).getText().toString());

        dialog.findViewById(R.id.crossing_play).performClick();
        Intent opened = shadowOf(h.activity).getNextStartedActivity();
        assertEquals("https://example.com/go?from=com.seldalia.play68appsdk", opened.getDataString());

        Harness.find(dialog.getWindow().getDecorView(), ImageView.class).performClick(); // the close button
        h.idle();
        assertFalse(dialog.isShowing());

        h.manager.crossingVideo();
        h.settle(500);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
