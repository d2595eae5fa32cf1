/*
 * Tests the login flows of Play68SdkManager under Robolectric: guest, Google sign-in, the separate
 * LoginActivity screen, union users, and Facebook login with friends, plus the spinner that
 * ProgressBar draws from another thread. Each test builds a Harness and drives the manager. The
 * sign-in results that the system would deliver are passed back by hand through onActivityResult.
 * The answers sent to the page are read with Harness.await or last. Answers and dialogs arrive
 * from worker threads, so the helpers at the bottom poll the main looper for started intents and
 * shown dialogs, giving up after about 5 s.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessaging;
import com.seldalia.play68appsdk.classes.ProgressBar;
import com.seldalia.play68appsdk.manager.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Resets BackendServer before each test so that an error, a user or a policy acceptance
        // set by one test cannot change what the next one is answered.
        BackendServer.reset();
    }

    /** The visible spinners over the activity's content. */
    private static int spinners(Activity activity) {
        // Only direct children of the content view are counted, and only visible ProgressBar
        // instances, so a spinner nested deeper or merely hidden does not count.
        ViewGroup content = activity.findViewById(android.R.id.content);
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof android.widget.ProgressBar && child.getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    /** The login spinner started and ended from the page's own thread, as startLogin starts it. */
    @Test
    public void spinnerFromThePageThread() throws Exception {
        Harness h = new Harness();
        // A single-thread executor plays the page's thread, so start and end run off the main
        // thread and their view changes land only when the main looper idles.
        ExecutorService page = Executors.newSingleThreadExecutor();
        // two starts before the UI thread runs: one spinner
        page.submit(() -> {
            // Both starts run on the executor; get() on the submitted future blocks until they
            // have run, so both are queued before h.idle() runs the UI work.
            ProgressBar.start(h.activity);
            ProgressBar.start(h.activity);
        }).get();
        h.idle();
        assertEquals(1, spinners(h.activity));
        // a start while it shows replaces it; an end before the UI thread runs still hides the new one
        page.submit(() -> ProgressBar.start(h.activity)).get();
        page.submit(ProgressBar::end).get();
        h.idle();
        assertEquals(0, spinners(h.activity));
        // Releases the executor's thread once both checks are done.
        page.shutdown();
    }

    @Test
    public void loginAsGuestWithGoogleAndFromTheKeptUser() throws Exception {
        Harness h = new Harness();
        // Only-guest mode skips any sign-in screen, so the answer carries the device id as both id
        // and name, an empty photo and an empty sign.
        h.manager.setOnlyGuest(true);
        h.manager.startLogin("onLogin");
        assertUser(h.await("onLogin"), 0, Play68SdkManager.DEVICE_ID, Play68SdkManager.DEVICE_ID, "");
        assertEquals("", h.manager.getUserSign());
        // the policy shows for a new user; accepted, it is recorded
        click(dialog(h, "Terms of service"), R.id.self_dialog_yes);

        // Dropping the recorded calls makes the next await see the Google answer rather than the
        // earlier guest one.
        h.calls.clear();
        h.manager.setOnlyGuest(false);
        h.manager.startLogin("onLogin");
        // With guest off, startLogin launches Google sign-in for result under request code 100,
        // and the spinner stays up until that result is handed back.
        IntentForResult signIn = started(h.activity);
        assertEquals(100, signIn.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        assertTrue(progressShown(h.activity));
        // Robolectric starts nothing, so the test hands the result to the manager itself; account
        // g1 carries id token token-g1, which becomes the sign GP:token-g1.
        h.manager.onActivityResult(100, Activity.RESULT_OK, account("g1", "Ann"));
        assertUser(h.await("onLogin"), 0, "g1", "Ann", "https://photo.example/g1");
        assertFalse(progressShown(h.activity));
        assertUser(info(h), 0, "g1", "Ann", "https://photo.example/g1");
        assertEquals("GP:token-g1", h.manager.getUserSign());
        click(dialog(h, "Terms of service"), R.id.self_dialog_yes);
        h.settle(500); // the acceptance reaches the server
        // the push token of the install is saved to the server for the user
        String token = FirebaseMessaging.getInstance().getToken().getResult(RuntimeException.class);
        // The push token is sent from another thread, so waitFor polls BackendServer until the
        // token stored for g1 matches this install's token.
        h.waitFor(() -> token.equals(BackendServer.pushToken("g1")));
        assertEquals(token, BackendServer.pushToken("g1"));

        // the next start answers the kept user, with no sign-in and no policy (accepted)
        Harness next = new Harness();
        // A fresh Harness, with a new activity and manager, still answers g1 at once: no sign-in
        // intent is started and no policy dialog shows.
        next.manager.startLogin("onLogin");
        assertUser(next.await("onLogin"), 0, "g1", "Ann", "https://photo.example/g1");
        // Giving a late sign-in or dialog time to appear keeps the two null checks below
        // meaningful.
        next.settle(300);
        assertNull(shadowOf(next.activity).getNextStartedActivityForResult());
        assertNull(showing(next.activity, "Terms of service"));

        // with no web client id setting the sign-in asks no id token: no sign
        ActivityController<?> controller = Robolectric.buildActivity(NoWebClientIdActivity.class).setup();
        // The cast is needed because buildActivity returns a controller typed to the subclass;
        // this activity returns an empty gp_web_client_id.
        @SuppressWarnings("unchecked")
        Harness plain = new Harness((ActivityController<Activity>) controller);
        // startGPLogin goes straight to Google sign-in; its intent must lack
        // EXTRA_SERVER_CLIENT_ID, and the same account result then leaves the sign empty.
        plain.manager.startGPLogin();
        assertFalse(started(plain.activity).intent.hasExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        plain.manager.onActivityResult(100, Activity.RESULT_OK, account("g1", "Ann"));
        plain.idle();
        assertEquals("", plain.manager.getUserSign());
    }

    @Test
    public void cancelledSignInOffersRetryGuestOrRetryOnly() throws Exception {
        Harness h = new Harness();
        // With setLoginGuest(true), a cancelled sign-in offers Guest as the second button of the
        // Login dialog.
        h.manager.setLoginGuest(true);
        h.manager.startLogin("onLogin");
        started(h.activity);
        // A cancel with null data must show the login_user_cancel toast and then the Login dialog.
        h.manager.onActivityResult(100, Activity.RESULT_CANCELED, null);
        h.idle();
        assertEquals(h.activity.getString(R.string.login_user_cancel), ShadowToast.getTextOfLatestToast());
        Dialog retry = dialog(h, "Login");
        assertEquals("Guest", text(retry, R.id.self_dialog_no));
        // Retry starts sign-in again under the same request code 100.
        click(retry, R.id.self_dialog_yes);
        assertEquals(100, started(h.activity).requestCode);
        // This second cancel passes an empty Intent rather than null; choosing Guest then answers
        // the device-id user.
        h.manager.onActivityResult(100, Activity.RESULT_CANCELED, new Intent());
        click(dialog(h, "Login"), R.id.self_dialog_no);
        assertUser(h.await("onLogin"), 0, Play68SdkManager.DEVICE_ID, Play68SdkManager.DEVICE_ID, "");

        // without the guest choice: retry only
        h.manager.setLoginGuest(false);
        // Without the guest choice, the same cancel leaves a single Retry Login button, and the
        // second button is GONE rather than just empty.
        h.manager.startLogin("onLogin");
        started(h.activity);
        h.manager.onActivityResult(100, Activity.RESULT_CANCELED, null);
        Dialog retryOnly = dialog(h, "Login");
        assertEquals("Retry Login", text(retryOnly, R.id.self_dialog_yes));
        assertEquals(View.GONE, retryOnly.findViewById(R.id.self_dialog_no).getVisibility());
    }

    @Test
    public void unionUserAnswersTheServerUserOrShowsItsError() throws Exception {
        Harness h = new Harness();
        h.manager.setOnlyGuest(true);
        h.manager.setEnableUnionUser(true);
        // BackendServer answers the union request with this error, which the manager shows as the
        // message of an untitled dialog; no onLogin answer is sent.
        BackendServer.setUnionError("This account is blocked");
        h.manager.startLogin("onLogin");
        assertEquals("This account is blocked", text(dialog(h, ""), R.id.self_dialog_message));
        assertNull(h.last("onLogin"));

        // With the error cleared, the server makes a union user whose id starts with union, while
        // the name stays the device id and the photo stays empty, in both the answer and
        // getUserInfo.
        BackendServer.setUnionError(null);
        h.manager.startLogin("onLogin");
        JSONObject user = h.await("onLogin").getJSONObject("data");
        assertTrue(user.getString("id").startsWith("union"));
        assertUser(info(h), 0, user.getString("id"), Play68SdkManager.DEVICE_ID, "");
    }

    @Test
    public void loginScreenAnswersTheCaller() throws Exception {
        Harness h = new Harness();
        // setNewLogin sends startLogin to LoginActivity under request code 1018 instead of
        // straight to Google sign-in.
        h.manager.setNewLogin(true);
        h.manager.startLogin("onLogin");
        IntentForResult screen = started(h.activity);
        assertEquals(1018, screen.requestCode);
        assertEquals(LoginActivity.class.getName(), screen.intent.getComponent().getClassName());

        // The login screen is built from the very intent the manager started; its Google button
        // starts its own sign-in, whose result the screen receives directly.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, screen.intent).setup();
        LoginActivity login = loginScreen.get();
        login.findViewById(R.id.gp_login).performClick();
        IntentForResult signIn = started(login);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, account("g2", "Bea"));
        h.idle();
        // Once it has an account, the screen finishes itself; its result code and intent are
        // handed to the manager under 1018, as the system would do.
        assertTrue(login.isFinishing());
        h.manager.onActivityResult(1018, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertUser(h.await("onLogin"), 0, "g2", "Bea", "https://photo.example/g2");

        // the screen is gone and the game is back: its server calls work and it knows the user
        Dialog policy = dialog(h, "Terms of service");
        // The login screen is torn down and the manager resumed as on return to the game; after
        // that, the policy acceptance must still reach the server for g2.
        loginScreen.pause().stop().destroy();
        h.manager.onResume();
        click(policy, R.id.self_dialog_yes);
        h.waitFor(() -> BackendServer.policyAccepted(Play68SdkManager.LOGIN_TYPE, "g2"));
        assertTrue(BackendServer.policyAccepted(Play68SdkManager.LOGIN_TYPE, "g2"));
        // Seeds app1's cloud data for g2 with gems = 3 while holding the BackendServer class lock.
        synchronized (BackendServer.class) {
            BackendServer.cloud("app1", "g2").values.put("gems", "3");
        }
        // initData binds app1 and g2, so getData for the key list ["gems"] answers code 0 with
        // data as a JSON string, here {"gems":"3"}.
        h.manager.initData("app1", "g2");
        h.manager.getData("g", "[\"gems\"]");
        JSONObject got = h.await("g");
        assertEquals(0, got.getInt("code"));
        assertEquals("3", new JSONObject(got.getString("data")).getString("gems"));
        assertUser(info(h), 0, "g2", "Bea", "https://photo.example/g2");
    }

    @Test
    public void facebookLoginAndFriends() throws Exception {
        Harness h = new Harness();
        // A guest login gives the manager a user first; its answer is then cleared so that later
        // awaits see only the Facebook answers.
        h.manager.setOnlyGuest(true);
        h.manager.startLogin("onLogin");
        h.await("onLogin");
        h.calls.clear();

        h.manager.startFbLogin();
        IntentForResult fb = started(h.activity);
        assertEquals(LoginManager.ACTION_LOGIN, fb.intent.getAction());
        // The result goes back under whatever request code the manager chose; fbUser describes
        // user f1, Bob, with a picture and one friend, f2.
        h.manager.onActivityResult(fb.requestCode, Activity.RESULT_OK, fbUser());
        assertUser(h.await("onLogin"), 0, "f1", "Bob", "https://graph.example/f1.png");
        // LOGIN_TYPE is static, so after this login it reads LOGIN_FB for the whole process.
        assertEquals(Play68SdkManager.LOGIN_FB, Play68SdkManager.LOGIN_TYPE);
        assertUser(info(h), 0, "f1", "Bob", "https://graph.example/f1.png");

        h.manager.startFbLogin();
        // A cancelled Facebook login shows the same login_user_cancel toast as a cancelled Google
        // one.
        h.manager.onActivityResult(started(h.activity).requestCode, Activity.RESULT_CANCELED, null);
        h.idle();
        assertEquals(h.activity.getString(R.string.login_user_cancel), ShadowToast.getTextOfLatestToast());

        // getConnectedPlayers starts its own Facebook login; on success, fr answers the user's
        // fb_id and a list built from the friends extra, whose first entry is f2.
        h.manager.getConnectedPlayers("fr");
        h.manager.onActivityResult(started(h.activity).requestCode, Activity.RESULT_OK, fbUser());
        JSONObject friends = h.await("fr");
        assertEquals(0, friends.getInt("code"));
        assertEquals("f1", friends.getJSONObject("data").getString("fb_id"));
        assertEquals("f2", friends.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("id"));

        // After the clear, a cancelled login must answer fr with code -1 rather than leave it
        // unanswered.
        h.calls.clear();
        h.manager.getConnectedPlayers("fr");
        h.manager.onActivityResult(started(h.activity).requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(-1, h.await("fr").getInt("code"));
    }

    /** An activity whose web client id setting is empty. */
    public static class NoWebClientIdActivity extends Activity {
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The wrapper is built once and cached; only gp_web_client_id becomes an empty string,
            // and every other id is read from the base resources captured on the first call.
            if (resources == null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.gp_web_client_id ? "" : base.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * The photo URL and id token are derived from the id, so g2 gives token-g2 and a photo path
     * ending in g2.
     */
    private static Intent account(String id, String name) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "https://photo.example/" + id)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + id);
    }

    /**
     * The friends extra is a JSON array string holding one friend, f2, named Cy.
     */
    private static Intent fbUser() {
        return new Intent().putExtra(LoginManager.EXTRA_USER_ID, "f1").putExtra(LoginManager.EXTRA_NAME, "Bob")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_PICTURE_URL, "https://graph.example/f1.png")
                .putExtra(LoginManager.EXTRA_FRIENDS, "[{\"id\":\"f2\",\"name\":\"Cy\"}]");
    }

    /**
     * Checks an answer in {code, data} form; data must hold exactly these id, name and photo
     * strings, and getString throws if one is missing.
     */
    private static void assertUser(JSONObject answer, int code, String id, String name, String photo) throws Exception {
        assertNotNull(answer);
        assertEquals(code, answer.getInt("code"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(id, data.getString("id"));
        assertEquals(name, data.getString("name"));
        assertEquals(photo, data.getString("photo"));
    }

    /** Waits (at most 5 s, the upgrade check comes first) for the next intent the activity started for result. */
    private static IntentForResult started(Activity activity) throws InterruptedException {
        // 100 rounds with a 50 ms sleep bound the wait; the looper is idled each round so that
        // posted work can start the intent.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) return next;
            Thread.sleep(50);
        }
        // Failing here makes a missing sign-in or screen a test failure rather than a null later.
        throw new AssertionError("nothing started for result");
    }

    /**
     * Wraps getUserInfo's JSON in code 0 so that assertUser can check it like a callback answer.
     */
    private static JSONObject info(Harness h) throws Exception {
        return new JSONObject().put("code", 0).put("data", new JSONObject(h.manager.getUserInfo()));
    }

    /**
     * Same scan as spinners, but it returns true at the first visible ProgressBar among the direct
     * children.
     */
    private static boolean progressShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof android.widget.ProgressBar && view.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /** Waits (at most 5 s) for a showing dialog with that title. */
    private static Dialog dialog(Harness h, String title) {
        // Each round idles, looks, then settles 50 ms, so 100 rounds give about 5 s before
        // failing.
        for (int i = 0; i < 100; i++) {
            h.idle();
            Dialog dialog = showing(h.activity, title);
            if (dialog != null) return dialog;
            h.settle(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** A showing dialog of that activity (not one a former test's late answer opened) with that title. */
    private static Dialog showing(Activity activity, String title) {
        // The list is walked from the newest; a match must still be showing, belong to this
        // activity, and have a title equal to the one given, so an empty title matches only a
        // dialog whose title text is empty.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // The dialog's context wraps the activity, so its base context is compared by identity
            // with the activity.
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity
                    && title.equals(text(dialog, R.id.self_dialog_title))) return dialog;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null when the id is missing or not a TextView, so a title check on such a dialog simply
        // does not match.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static void click(Dialog dialog, int id) {
        // Idling after the click runs whatever the button posted to the main thread.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
