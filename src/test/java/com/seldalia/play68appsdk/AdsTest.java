/*
 * Robolectric tests that drive the ad calls of Play68SdkManager through Harness and read back the
 * callbacks it records. Each entry of h.calls starts with the callback name, and h.last(name)
 * gives that callback's JSON. Tests check callback codes, relative order and banner placement
 * through FrameLayout params. They cover the AdMob and ironSource paths, the name-keyed V3 calls,
 * the counted queue calls, the delayed test suite launch and the AdMob error codes. Delayed work
 * is reached by advancing the main looper's clock with idleFor.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.seldalia.play68appsdk.admobext.PPRewardedAd;
import com.seldalia.play68appsdk.admobext.exts.PPAdCallback;
import com.seldalia.play68appsdk.lib.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A well-formed ad unit id for the loads that should succeed. The tests use "" and "ad-unit-1"
     * where a load should fail, with codes -4 and 1.
     */
    private static final String ID = "ca-app-pub-1/2";
    private static final int TOP = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    private static final int BOTTOM = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that time,
     * such as delayed loads and timeouts.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The code of the last callback of that name. */
    private static int code(Harness h, String name) {
        JSONObject json = h.last(name);
        // The failure message lists every recorded name, so a missing callback shows what came
        // instead.
        assertNotNull(name + " in " + names(h), json);
        return json.optInt("code");
    }

    private static List<String> names(Harness h) {
        List<String> names = new ArrayList<>();
        for (String[] call : h.calls) names.add(call[0]);
        return names;
    }

    /** The callbacks came in this order (others may come between them). */
    private static void assertOrder(Harness h, String... expected) {
        List<String> got = names(h);
        // Each search starts after the previous match. Example: got [a, x, b, a], expected (a, b).
        // a is found at 0, so from becomes 1. b is at 1 in [x, b, a], so from becomes 3. Other
        // callbacks may sit between the expected ones.
        int from = 0;
        for (String name : expected) {
            int i = got.subList(from, got.size()).indexOf(name);
            assertTrue(name + " in order in " + got, i >= 0);
            from += i + 1;
        }
    }

    private static void assertPlaced(View view, int gravity, int topMargin) {
        assertNotNull(view);
        // The cast assumes the ad view sits in a FrameLayout. Placement is read from its gravity
        // and top margin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(gravity, params.gravity);
        assertEquals(topMargin, params.topMargin);
    }

    @Test
    public void adMobAdsByType() {
        Harness h = new Harness();
        List<String> events = new ArrayList<>();
        // Captures each logged event as name plus params, so the ad events can be checked after
        // the calls.
        h.manager.setCustomLogEventHandler((name, value, params) -> events.add(name + params));
        h.manager.initAdMobManager();
        assertEquals("yes", h.manager.isSupportAd());

        h.manager.getInterstitialAdAsync(ID);
        h.idle();
        assertEquals(0, code(h, "interstitial:loaded"));
        h.manager.showAsync("interstitial");
        h.idle();
        assertOrder(h, "interstitial:loaded", "interstitial:opened", "interstitial:closed");
        String ad = h.activity.getString(R.string.sdk_event_name_ad);
        String logged = events.toString();
        // The event name comes from R.string.sdk_event_name_ad. The params JSON must start with
        // the type key: get_inter for the load and show_inter for the show.
        assertTrue(logged, logged.contains(ad + "{\"type\":\"get_inter\""));
        assertTrue(logged, logged.contains(ad + "{\"type\":\"show_inter\""));
        // The init call itself logs which mediation is in use.
        assertTrue(logged, logged.contains(ad + "{\"type\":\"mediation\",\"mediation\":\"admob\""));

        h.manager.getRewardedVideoAsync(ID);
        h.idle();
        h.manager.showAsync("rewarded_video");
        h.idle();
        assertOrder(h, "rewarded_video:loaded", "rewarded_video:opened", "rewarded_video:closed");

        h.manager.getBannerAsync(ID);
        // Two loads before any idle. After closeBannerAsync no AdView is found, so the second load
        // does not leave a stray banner behind.
        h.manager.getBannerAsync(ID); // asked again before closing: closing leaves none
        h.idle();
        assertEquals(0, code(h, "banner:loaded"));
        assertPlaced(Harness.shown(h.activity, AdView.class), BOTTOM, 0);
        h.manager.closeBannerAsync();
        h.idle();
        assertNull(Harness.shown(h.activity, AdView.class));
    }

    @Test
    public void adMobAdsByName() {
        Harness h = new Harness();
        h.manager.initAdMobManager();
        String sep = h.activity.getString(R.string.string_split_char);
        h.manager.getBannerAsyncV3("bn1", ID);
        h.idle();
        assertEquals(0, code(h, "bn1:loaded"));
        h.manager.showBannerAsyncV3("bn1", "x");
        // The second load happens while the first banner is shown. The check below finds a single
        // AdView, placed by the later show.
        h.manager.getBannerAsyncV3("bn1", ID); // asked again while shown: the new one takes its place
        h.idle();
        // The position argument is three fields joined by R.string.string_split_char. Here "top"
        // and "20" give top-center gravity with a 20 px top margin.
        h.manager.showBannerAsyncV3("bn1", "x" + sep + "top" + sep + "20");
        h.idle();
        assertEquals(0, code(h, "bn1:opened"));
        assertPlaced(Harness.shown(h.activity, AdView.class), TOP, 20);
        h.manager.hideBannerAsyncV3("bn1");
        h.idle();
        assertEquals(0, code(h, "bn1:hidden"));
        assertNull(Harness.shown(h.activity, AdView.class));
        h.manager.hideBannerAsyncV3("bn1");
        h.idle();
        // Hiding a banner that is already hidden answers code -7 instead of hiding again.
        assertEquals(-7, code(h, "bn1:error"));
        h.manager.closeBannerAsyncV3("bn1");
        h.idle();
        assertEquals(0, code(h, "bn1:closed"));
        h.manager.showBannerAsyncV3("bn1", "x");
        h.idle();
        // After closing, a show finds no banner under that name and answers -5.
        assertEquals(-5, code(h, "bn1:error"));

        h.manager.getInterstitialAdAsyncV3("it1", ID);
        h.manager.getRewardedVideoAsyncV3("rw1", ID);
        h.idle();
        h.manager.showAsyncV3("it1", "interstitial");
        h.manager.showAsyncV3("rw1", "rewarded_video");
        h.idle();
        assertOrder(h, "it1:loaded", "it1:opened", "it1:closed");
        assertOrder(h, "rw1:loaded", "rw1:opened", "rw1:closed");
        h.manager.showAsyncV3("it1", "interstitial");
        h.manager.showAsyncV3("rw1", "rewarded_video");
        h.idle();
        // Each loaded interstitial and rewarded ad is used up by one show, so a second show
        // without a new load answers -5.
        assertEquals(-5, code(h, "it1:error"));
        assertEquals(-5, code(h, "rw1:error"));
    }

    @Test
    public void adQueues() throws Exception {
        // The game's earlier activity went away; the queues keep working for the new one.
        new Harness().manager.onDestroy();
        Harness h = new Harness();
        h.manager.showRwAdAsync("rwShow");
        h.idle();
        assertEquals(-8, code(h, "rwShow"));
        // Showing a rewarded ad before initRwAd answers -8. The code appears twice: as the
        // top-level int and as a string under data.code.
        assertEquals("-8", h.last("rwShow").getJSONObject("data").getString("code"));

        h.manager.initItAd(ID);
        h.manager.getItAdAsync("itNum");
        // Nothing is answered until the looper runs, so the count call is asynchronous.
        assertNull(h.last("itNum"));
        h.idle();
        assertEquals(1, h.last("itNum").getInt("data"));
        // Two minutes of looper time let the interstitial queue fill. It reaches the cap read from
        // R.string.am_interstitial_ad_limit.
        idleFor(120_000);
        int limit = Integer.parseInt(h.activity.getString(R.string.am_interstitial_ad_limit));
        assertEquals(limit, h.manager.getItAd());
        h.manager.showItAdAsync("itShow");
        h.idle();
        assertEquals(0, code(h, "itShow"));
        // One show consumes one queued interstitial, so the count drops from the limit to limit -
        // 1.
        assertEquals(limit - 1, h.manager.getItAd());

        h.manager.initRwAd(ID);
        h.manager.getRwAdAsync("rwNum");
        h.idle();
        assertEquals(1, h.last("rwNum").getInt("data"));
        h.manager.showRwAdAsync("rwShow");
        h.idle();
        assertEquals(0, code(h, "rwShow"));
        // A rewarded wrapper loaded again after a rewarded viewing starts unrewarded.
        PPRewardedAd rw = new PPRewardedAd();
        PPAdCallback none = (event, error) -> { };
        rw.load(h.activity, ID, none);
        h.idle();
        rw.show(h.activity, none);
        h.idle();
        assertTrue(rw.getIsReward());
        rw.load(h.activity, ID, none);
        h.idle();
        assertFalse(rw.getIsReward());

        h.manager.initBnAd(ID);
        h.idle();
        // After initBnAd and one idle, one banner is queued.
        assertEquals(1, h.manager.getBnAd());
        // The same position form as the V3 banner, written with ":" here. This gives top-center
        // gravity and a 5 px margin.
        h.manager.showBnAdAsync("bnShow", "x:top:5");
        h.idle();
        assertEquals(0, code(h, "bnShow"));
        assertPlaced(Harness.shown(h.activity, AdView.class), TOP, 5);
        h.manager.hideBnAdAsync("bnHide");
        h.idle();
        assertEquals(0, code(h, "bnHide"));
        h.manager.hideBnAdAsync("bnHide");
        h.idle();
        assertEquals(-7, code(h, "bnHide"));
        h.manager.closeBnAdAsync("bnClose");
        h.idle();
        assertEquals(0, code(h, "bnClose"));
        // closeBnAdAsync empties the banner queue, so the count returns to 0.
        assertEquals(0, h.manager.getBnAd());
    }

    @Test
    public void ironSourceAds() {
        Harness h = new Harness();
        h.manager.initIronSourceManager("app-key");
        h.idle();
        assertEquals("yes", h.manager.isSupportAd());

        // The ironSource path accepts an empty id. With AdMob, an empty id fails with -4 (see
        // adMobErrorCodes).
        h.manager.getInterstitialAdAsync("");
        h.idle();
        h.manager.showAsync("interstitial");
        h.idle();
        // ironSource adds a displayed callback after closed for interstitials.
        assertOrder(h, "interstitial:loaded", "interstitial:opened", "interstitial:closed", "interstitial:displayed");

        // Earlier entries are cleared so the order check below sees only the rewarded run.
        h.calls.clear();
        h.manager.getRewardedVideoAsync("");
        h.manager.showAsync("rewarded_video");
        h.idle();
        // Letting the video play for IronSource.VIDEO_MILLIS ends it normally. The rewarded ad
        // then loads again by itself, which is the second loaded.
        idleFor(IronSource.VIDEO_MILLIS);
        assertOrder(h, "rewarded_video:loaded", "rewarded_video:opened", "rewarded_video:displayed",
                "rewarded_video:closed", "rewarded_video:loaded");
        // Leaving the video before its end: no reward.
        h.manager.showAsync("rewarded_video");
        h.idle();
        // Pressing back on the video dialog ends the video early. The rewarded callback then
        // reports -1 instead of a reward.
        ShadowDialog.getLatestDialog().onBackPressed();
        h.idle();
        assertEquals(-1, code(h, "rewarded_video:error"));

        h.manager.getBannerAsync("");
        h.manager.getBannerAsync("");
        h.idle();
        assertEquals(0, code(h, "banner:loaded"));
        assertPlaced(Harness.shown(h.activity, IronSourceBannerLayout.class), BOTTOM, 0);
        h.manager.closeBannerAsync();
        h.idle();
        assertNull(Harness.shown(h.activity, IronSourceBannerLayout.class));

        h.manager.getBannerAsyncV3("ib", "");
        h.idle();
        assertEquals(0, code(h, "ib:loaded"));
        h.manager.showBannerAsyncV3("ib", "x:top:10");
        h.idle();
        assertEquals(0, code(h, "ib:opened"));
        h.manager.getBannerAsyncV3("ib", "");
        h.idle();
        h.manager.showBannerAsyncV3("ib", "x:top:10");
        assertPlaced(Harness.shown(h.activity, IronSourceBannerLayout.class), TOP, 10);
        h.manager.hideBannerAsyncV3("ib");
        h.idle();
        assertEquals(0, code(h, "ib:hidden"));
        assertNull(Harness.shown(h.activity, IronSourceBannerLayout.class));
        h.manager.closeBannerAsyncV3("ib");
        h.idle();
        assertEquals(0, code(h, "ib:closed"));
        h.manager.showBannerAsyncV3("ib", "x");
        // Read without idling, so this error is answered within the show call itself.
        assertEquals(-5, code(h, "ib:error"));

        // The V3 interstitial and rewarded calls answer under their own names.
        h.manager.showAsyncV3("cbA", "interstitial");
        h.idle();
        // A V3 interstitial shown before any load answers code 3 under its own name, not under
        // "interstitial".
        assertEquals(3, code(h, "cbA:error"));
        h.manager.getInterstitialAdAsyncV3("cbA", "");
        h.idle();
        h.manager.showAsyncV3("cbA", "interstitial");
        h.idle();
        assertOrder(h, "cbA:error", "cbA:loaded", "cbA:opened", "cbA:closed");
        h.manager.getRewardedVideoAsyncV3("cbB", "");
        h.idle();
        h.manager.showAsyncV3("cbB", "rewarded_video");
        h.idle();
        idleFor(IronSource.VIDEO_MILLIS);
        // A rewarded video played to its end reports displayed before closed.
        assertOrder(h, "cbB:loaded", "cbB:displayed", "cbB:closed");
    }

    @Test
    public void adTestSuite() {
        Harness h = new Harness();
        while (shadowOf(h.activity).getNextStartedActivity() != null) ;
        h.manager.loadAdTestSuite("dev1", 1);
        idleFor(999);
        // Launches at exactly 1000 ms of looper time: nothing has started at 999 ms, and the
        // launch appears after 1 ms more.
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        idleFor(1);
        Intent suite = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(MediationTestSuite.ACTION_LAUNCH, suite.getAction());
        // The device id passed in becomes the suite's list of test device ids.
        assertEquals(Collections.singletonList("dev1"),
                suite.getStringArrayListExtra(MediationTestSuite.EXTRA_TEST_DEVICE_IDS));
    }

    @Test
    public void adMobErrorCodes() {
        Harness h = new Harness();
        h.manager.initAdMobManager();
        h.manager.getInterstitialAdAsync("");
        h.idle();
        assertEquals(-4, code(h, "interstitial:error"));
        h.manager.showAsync("rewarded_video");
        h.idle();
        assertEquals(-5, code(h, "rewarded_video:error"));
        h.manager.getInterstitialAdAsync("ad-unit-1");
        h.idle();
        // A well-formed but unknown ad unit fails later with the load error code 1, not with -4.
        assertEquals(1, code(h, "interstitial:error"));

        // With MobileAds not ready, the rewarded load waits instead of failing at once.
        Util.IS_AD_MOB_INIT = false; // MobileAds has not finished initialising yet
        h.manager.getRewardedVideoAsync(ID);
        idleFor(4999);
        // The last rewarded error is still the -5 from the earlier show, so nothing new has been
        // reported by 4999 ms.
        assertEquals(-5, code(h, "rewarded_video:error"));
        idleFor(1);
        // At exactly 5000 ms the wait gives up and reports -11.
        assertEquals(-11, code(h, "rewarded_video:error"));
    }
}
