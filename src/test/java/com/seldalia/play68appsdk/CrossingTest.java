/*
 * Tests the cross-promotion dialog, a DragDialog. The first test serves two entries from
 * BackendServer, fires the crossing event through the manager and checks that the host's own
 * package is skipped, that the play button opens the jump URL with {package_name} filled in, and
 * that a new request within the interval shows no new dialog. The second drags the dialog far off
 * screen, lets the scroll steps run on a moving clock, and checks that it ends on screen and that
 * only a later tap counts as a click. The third, on an xlarge screen, holds a poster download open
 * to check that a poster arriving after the next entry shows does not replace that entry's
 * background.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.play68appsdk.classes.DragDialog;
import com.seldalia.play68appsdk.lib.CrossingData;
import com.seldalia.play68appsdk.lib.CrossingVideo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CrossingTest {
    /**
     * Builds one entry with the field names the backend serves, each sharing one video URL and
     * message.
     */
    private static JSONObject entry(String pkg, String title, String jumpUrl) throws Exception {
        return new JSONObject().put("package_name", pkg).put("video_url", "http://127.0.0.1:18068/promo.mp4")
                .put("video_pic", "").put("title", title).put("message", "Try it").put("jump_url", jumpUrl);
    }

    /**
     * Settles up to 100 times, 50 ms each, until a DragDialog is the latest dialog; if none
     * appears it returns whatever dialog is latest, so the checks that follow fail.
     */
    private static Dialog awaitDialog(Harness h) {
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof DragDialog); i++) {
            h.settle(50);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promotesAnotherGameOpensItsLinkAndStaysClosedWithinTheInterval() throws Exception {
        // Backend entries persist between tests, so they are reset before the harness is built.
        BackendServer.reset();
        Harness h = new Harness();
        BackendServer.addCrossing(entry("com.seldalia.play68appsdk", "This game", ""));
        BackendServer.addCrossing(entry("com.other.game", "Other game", "https://example.com/go?from={package_name}"));

        h.manager.logEvent(h.activity.getString(R.string.crossing_handler_event));
        Dialog dialog = awaitDialog(h);
        // The first entry names this app's own package, so the dialog shows the second one.
        assertEquals("Other game", ((TextView) dialog.findViewById(R.id.crossing_title)).getText().toString());
        assertEquals("Try it", ((TextView) dialog.findViewById(R.id.crossing_message)).getText().toString());

        dialog.findViewById(R.id.crossing_play).performClick();
        Intent opened = shadowOf(h.activity).getNextStartedActivity();
        // {package_name} in the jump URL is replaced by the host app's package.
        assertEquals("https://example.com/go?from=com.seldalia.play68appsdk", opened.getDataString());

        Harness.find(dialog.getWindow().getDecorView(), ImageView.class).performClick(); // the close button
        h.idle();
        assertFalse(dialog.isShowing());

        // Asked again right after closing, no new dialog shows: the latest dialog is still the
        // closed one.
        h.manager.crossingVideo();
        h.settle(500);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private static CrossingData data(String title, String pic) {
        // Builds entry data directly for CrossingVideo, with the other game's package and no jump
        // URL.
        return new CrossingData("http://127.0.0.1:18068/promo.mp4", pic, title, "Try it", "", "com.other.game", 200, 200, 0, 0);
    }

    private static void touch(Dialog dialog, int action, float x, float y) {
        // Both the down and event times are 0; the dialog only sees the action and position.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aDraggedVideoStaysOnScreenAndATapAfterwardsClicks() {
        Harness h = new Harness();
        List<String> clicks = new ArrayList<>();
        // The overridden listener records each click, so a drag that clicked would show up here.
        new CrossingVideo(h.activity) {
            @Override
            public void onClickListener(String packageName, String jumpUrl) {
                clicks.add(packageName);
            }
        }.show(data("Other game", ""));
        h.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        touch(dialog, MotionEvent.ACTION_DOWN, 10, 10);
        // A 5000-pixel move carries the dialog far past any screen edge, so the checks below need
        // it brought back.
        touch(dialog, MotionEvent.ACTION_MOVE, 5010, 5010);
        touch(dialog, MotionEvent.ACTION_UP, 5010, 5010);
        // each scroll step posts the next at once, so the clock is moved on between steps
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        View window = dialog.getWindow().getDecorView();
        Point screen = new Point();
        h.activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        int x = ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).x;
        // The window's left edge ends inside the screen and its right edge no further than the
        // screen width.
        assertTrue(x > 0 && x + window.getWidth() <= screen.x);
        // The drag ended with ACTION_UP but did not count as a click.
        assertTrue(clicks.isEmpty());

        touch(dialog, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and up at the same point, after the drag, counts as exactly one click.
        touch(dialog, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, clicks.size());
    }

    @Test
    @Config(qualifiers = "xlarge-xhdpi")
    public void showingEntriesOneByOneOnALargeScreen() throws Exception {
        Harness h = new Harness();
        // release holds the poster response until the test lets it go; served signals it has been
        // sent.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch served = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back when building the poster URL.
        HttpServer posters = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        posters.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Interrupted while held, the handler returns without answering.
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // Length 1 matches the single byte written next.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
            served.countDown();
        });
        posters.start();
        try {
            CrossingVideo video = new CrossingVideo(h.activity);
            video.show(data("First", "http://127.0.0.1:" + posters.getAddress().getPort() + "/first"));
            h.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.crossing_title);
            // On an xlarge-xhdpi screen the title takes the crossing_title_p size.
            assertEquals(h.activity.getResources().getDimension(R.dimen.crossing_title_p), title.getTextSize(), 0.01);

            // without a list from loopShow, the end of the video leads nowhere
            VideoView view = dialog.findViewById(R.id.crossing_video_view);
            shadowOf(view).getOnCompletionListener().onCompletion(null);

            // the first poster comes only once the second entry shows: it stays off
            video.show(data("Second", ""));
            h.idle();
            // The background after the second entry shows is kept, to compare once the first
            // poster has arrived.
            Drawable shown = view.getBackground();
            release.countDown();
            served.await();
            // Settling gives the late poster time to reach the view if it were going to.
            h.settle(500);
            assertSame(shown, view.getBackground());
        } finally {
            // Counted down again so a handler still held after a failure is released before the
            // server stops; stop(0) does not wait.
            release.countDown();
            posters.stop(0);
        }
    }
}
