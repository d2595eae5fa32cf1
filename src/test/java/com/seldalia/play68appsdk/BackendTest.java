/*
 * Robolectric tests that run the backend-calling jobs against BackendServer, which is started and
 * reset before each test. They cover cloud data with its local cache and conflict dialogs, remote
 * config caching, the email reward flow through EmailActivity, the upgrade check before login, the
 * device report with the crossing dialog, and short share links. Server answers arrive off the
 * main thread, so tests wait with the Harness waitFor and await calls, or step the looper clock
 * with runJobUntil. BackendServer state is read and changed only inside
 * synchronized(BackendServer.class).
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalia.play68appsdk.classes.DragDialog;
import com.seldalia.play68appsdk.lib.ACache;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.EmailActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The jobs that call the SDK's backend, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        // A static flag, reset before every test so each one starts with the upgrade check
        // switched on.
        Util.DISABLE_UPGRADE_CHECK = false;
    }

    /** Idles the main looper until the condition holds (server answers come on other threads), at most 5 s. */
    private static String text(Dialog dialog, int id) {
        // Reads a dialog's text by view id. The id must name a TextView in that dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The shown dialogs with that title, oldest first. */
    private static List<Dialog> dialogs(String title) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without the SDK's title view are skipped, so other dialogs never match a
            // title.
            if (d.findViewById(R.id.self_dialog_title) != null && text(d, R.id.self_dialog_title).equals(title)) {
                found.add(d);
            }
        }
        return found;
    }

    private static String serverValue(String key) {
        // Taken under the same class lock as the other server-state accesses in this file.
        synchronized (BackendServer.class) {
            return BackendServer.cloud("app1", "u1").values.get(key);
        }
    }

    /** Runs the background save job (main-looper clock) until the condition holds. */
    private static void runJobUntil(Harness h, BooleanSupplier condition) {
        // At most 60 rounds. Each round advances the looper by one second of clock time, then lets
        // Harness settle, so the save job's timed runs happen.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            h.settle(40);
        }
    }

    @Test
    public void cloudData() throws Exception {
        synchronized (BackendServer.class) {
            BackendServer.cloud("app1", "u1").version = 1;
            BackendServer.cloud("app1", "u1").values.put("gems", "7");
        }
        Harness h = new Harness();
        // Turns on the background job that later pushes setData values to the server.
        h.manager.setEnableCacheJob(true);
        h.loadWebView();
        ACache cache = ACache.get(h.activity, "DataCache");
        // before initData: only -3, nothing kept
        h.manager.setData("early", "{\"early\":\"1\"}");
        assertEquals(-3, h.last("early").getInt("code"));
        // Before initData, setData answers -3 exactly once and nothing reaches the cache or, as
        // checked later, the server.
        assertEquals(1, h.calls.stream().filter(call -> call[0].equals("early")).count());
        assertNull(cache.getAsString("early"));
        h.manager.initData("app1", "u1");
        // initData pulls the server's values into the "DataCache" cache, so gems becomes "7"
        // locally.
        h.waitFor(() -> "7".equals(cache.getAsString("gems")));

        // server down: the cache still answers; a new initData shows the fail dialog
        BackendServer.stop();
        h.manager.getData("g0", "[\"gems\"]");
        // Read with last and no wait: with the server down, getData answers from the cache within
        // the call.
        assertEquals("7", new JSONObject(h.last("g0").getString("data")).getString("gems"));
        h.manager.initData("app1", "u1");
        h.waitFor(() -> dialogs("Load Data Fail").size() == 1);
        BackendServer.start();

        // setData answers at once with code 0 and the new values. The server write happens later
        // through the job.
        h.manager.setData("s", "{\"coins\":\"5\",\"level\":\"2\"}");
        JSONObject set = h.last("s");
        assertEquals(0, set.getInt("code"));
        assertEquals("5", new JSONObject(set.getString("data")).getString("coins"));
        runJobUntil(h, () -> "5".equals(serverValue("coins")) && "2".equals(serverValue("level")));
        assertNull(serverValue("early"));

        // another device wrote meanwhile: the cover dialog; No forces this device's write
        String cover = h.activity.getString(R.string.cover_title);
        synchronized (BackendServer.class) {
            // Raising the server version by 5 makes this device's stored version stale. The job
            // then shows the cover dialog instead of writing, so coins stays "5" until a choice is
            // made.
            BackendServer.cloud("app1", "u1").version += 5;
        }
        h.manager.setData("s2", "{\"coins\":\"9\"}");
        runJobUntil(h, () -> dialogs(cover).size() == 1);
        assertEquals("5", serverValue("coins"));
        // No forces this device's write, and coins on the server becomes "9".
        dialogs(cover).get(0).findViewById(R.id.self_dialog_no).performClick();
        runJobUntil(h, () -> "9".equals(serverValue("coins")));

        // again stale: Yes clears the cache and reloads the page; getData then asks the server
        synchronized (BackendServer.class) {
            BackendServer.cloud("app1", "u1").version += 5;
        }
        h.manager.setData("s3", "{\"coins\":\"11\"}");
        runJobUntil(h, () -> dialogs(cover).size() == 2);
        // Yes clears the local cache and reloads the WebView once. getData must then ask the
        // server and waits with await.
        dialogs(cover).get(1).findViewById(R.id.self_dialog_yes).performClick();
        assertNull(cache.getAsString("coins"));
        assertEquals(1, shadowOf(Harness.shown(h.activity, WebView.class)).getReloadInvocations());
        h.manager.getData("g", "[\"coins\",\"level\",\"nope\"]");
        JSONObject got = new JSONObject(h.await("g").getString("data"));
        assertEquals("9", got.getString("coins"));
        assertEquals("2", got.getString("level"));
        // Keys the server does not have are left out, so asking for coins, level and nope gives
        // two entries.
        assertEquals(2, got.length());

        h.manager.setData("m1", "not json");
        // Malformed JSON answers -4 for both setData and getData.
        assertEquals(-4, h.last("m1").getInt("code"));
        h.manager.getData("m2", "{");
        assertEquals(-4, h.last("m2").getInt("code"));
    }

    @Test
    public void remoteConfigFetchedOnce() throws Exception {
        BackendServer.putConfig("level_cap", "40");
        BackendServer.putConfig("ads", "on");
        Harness h = new Harness();
        h.manager.remoteConfig("rc");
        JSONObject data = h.await("rc").getJSONObject("data");
        assertEquals("40", data.getString("level_cap"));
        assertEquals("on", data.getString("ads"));
        BackendServer.putConfig("ads", "off");
        h.manager.remoteConfig("rc2");
        // The second call still answers "on" after the server switched to "off", so the config is
        // fetched only once.
        assertEquals("on", h.await("rc2").getJSONObject("data").getString("ads"));
    }

    @Test
    @Config(qualifiers = "land")
    public void emailReward() throws Exception {
        Harness h = new Harness();
        h.manager.emailPage("p0");
        assertEquals(-1, h.last("p0").getInt("code"));
        // Before emailBind, emailPage answers -1 with an errMsg about email binding.
        assertTrue(h.last("p0").getJSONObject("data").getString("errMsg").contains("email bind"));

        h.manager.emailBind("b");
        JSONObject bind = h.await("b");
        assertEquals(0, bind.getInt("code"));
        assertEquals(1, bind.getJSONObject("data").getInt("step"));

        h.manager.emailPage("p");
        assertEquals(0, h.last("p").getInt("code"));
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(EmailActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent emailPage started, so the page reads the same extras.
        EmailActivity page = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());

        EditText input = page.findViewById(R.id.email_input);
        TextView tips = page.findViewById(R.id.email_tips);
        View submit = page.findViewById(R.id.email_submit);
        submit.performClick();
        // The message shown under the field comes from the server's reply, not from checks on the
        // device.
        h.waitFor(() -> tips.getText().length() > 0);
        assertEquals("The email is required.", tips.getText().toString());
        input.setText("player.example");
        submit.performClick();
        h.waitFor(() -> tips.getText().toString().equals("The email is not valid."));
        input.setText("player@example.com");
        submit.performClick();
        // An accepted address finishes the page and shows the email_accepted toast.
        h.waitFor(page::isFinishing);
        assertEquals(page.getString(R.string.email_accepted), ShadowToast.getTextOfLatestToast());

        h.manager.emailFinished("f");
        assertEquals(0, h.await("f").getInt("code"));
    }

    @Test
    public void upgradeBeforeLogin() throws Exception {
        // Newest version 2 with the V1 check. The report test shows the installed version_code is
        // "1", so an upgrade is offered.
        BackendServer.setNewestVersion(2, "0");
        Harness h = new Harness();
        String title = h.activity.getString(R.string.pp_new_version_title);
        h.manager.setOnlyGuest(true);
        h.manager.startLogin("login");
        h.waitFor(() -> dialogs(title).size() == 1);
        // Yes opens the market and the login is never answered.
        dialogs(title).get(0).findViewById(R.id.self_dialog_yes).performClick();
        h.idle();
        assertNotNull(h.last("openMarket"));
        assertNull(h.last("login"));

        h.manager.startLogin("login");
        h.waitFor(() -> dialogs(title).size() == 2);
        // No lets the login go on, and it answers code 0.
        dialogs(title).get(1).findViewById(R.id.self_dialog_no).performClick();
        assertEquals(0, h.await("login").getInt("code"));

        // the V2 check: "1" forces (no later button, no login), "0" offers and goes on
        h.manager.setCheckUpgradeVersion(2);
        BackendServer.setNewestVersion(2, "1");
        h.manager.startLogin("login2");
        h.waitFor(() -> dialogs(title).size() == 3);
        // A forced upgrade hides the No button. login2 stays unanswered even after settling.
        assertEquals(View.GONE, dialogs(title).get(2).findViewById(R.id.self_dialog_no).getVisibility());
        h.settle(200);
        assertNull(h.last("login2"));

        BackendServer.setNewestVersion(2, "0");
        h.manager.startLogin("login3");
        assertEquals(0, h.await("login3").getInt("code"));
        // A non-forced V2 upgrade still shows a dialog, with No visible, and the login completes:
        // the count goes from 3 to 4.
        assertEquals(4, dialogs(title).size());
        assertEquals(View.VISIBLE, dialogs(title).get(3).findViewById(R.id.self_dialog_no).getVisibility());

        BackendServer.setNewestVersion(1, "1");
        h.manager.startLogin("login4");
        assertEquals(0, h.await("login4").getInt("code"));
        // Newest version 1 equals the installed one, so no dialog is added and the count stays 4.
        assertEquals(4, dialogs(title).size());
    }

    @Test
    public void crossingListAndStatusReport() throws Exception {
        Harness h = new Harness();
        // The status report is sent during Harness setup without any call. It carries package,
        // version, device id and Build fields.
        h.waitFor(() -> !BackendServer.reports().isEmpty());
        JSONObject report = BackendServer.reports().get(0);
        assertEquals(Play68SdkManager.PACKAGE_NAME, report.getString("package_name"));
        assertEquals("1", report.getString("version_code"));
        assertEquals(Play68SdkManager.DEVICE_ID, report.getString("device_id"));
        assertEquals(Build.MODEL, report.getString("model"));
        assertEquals(Build.BRAND, report.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, report.getString("system_version"));

        BackendServer.addCrossing(new JSONObject().put("package_name", "com.example.other")
                .put("video_url", "http://127.0.0.1:18068/v.mp4").put("video_pic", "")
                .put("title", "Other Game").put("message", "Play it").put("jump_url", ""));
        h.manager.crossingVideo();
        // crossingVideo shows a DragDialog filled from the crossing entry's title and message.
        h.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DragDialog);
        assertEquals("Other Game", text(ShadowDialog.getLatestDialog(), R.id.crossing_title));
        assertEquals("Play it", text(ShadowDialog.getLatestDialog(), R.id.crossing_message));
    }

    @Test
    public void shareWithShortLink() throws Exception {
        Harness h = new Harness();
        // Points short links at the local server so the redirect can be fetched below.
        h.manager.setShortUriPrefix("http://127.0.0.1:18068/s");
        h.manager.shareBase64("", "hi", "lvl3");
        Intent[] chooser = {null};
        h.waitFor(() -> (chooser[0] = shadowOf(h.activity).getNextStartedActivity()) != null);
        // The chooser wraps the send intent. Its text is the message, a newline, then the short
        // link.
        String[] lines = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("hi", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("http://127.0.0.1:18068/s/"));

        HttpURLConnection connection = (HttpURLConnection) new URL(lines[1]).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String longLink = connection.getHeaderField("Location");
        connection.disconnect();
        // The short link leads to the Play Store page with a referrer that carries the shared
        // "lvl3" value, and not back to the local server.
        assertTrue(longLink, longLink.startsWith("https://play.google.com/store/apps/details?id="
                + Play68SdkManager.PACKAGE_NAME + "&referrer="));
        assertTrue(longLink, longLink.contains("lvl3"));
        assertFalse(longLink.contains("127.0.0.1"));
    }
}
