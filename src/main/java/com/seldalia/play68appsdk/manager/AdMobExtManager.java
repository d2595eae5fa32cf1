/*
 * Keeps pools of preloaded interstitial, rewarded and banner ads in a process-wide singleton and
 * hands them out to show calls. Each init method stores a context and ad id, then starts a load
 * loop on a main-looper handler. Each pass of the loop starts one load and reschedules itself.
 * Loaded ads join a list until a per-type limit is reached, and then the loop marks itself
 * stopped. Show and close calls, and onResume, restart a loop that is stopped or stale through
 * runnableKeepLife. Callers waiting for a count register one-shot listeners, and load results and
 * mediation names are reported through the event listener given to init.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admobext.PPBannerAd;
import com.seldalia.play68appsdk.admobext.PPInterstitialAd;
import com.seldalia.play68appsdk.admobext.PPRewardedAd;
import com.seldalia.play68appsdk.admobext.exts.PPAdContext;
import com.seldalia.play68appsdk.admobext.exts.PPAdError;
import com.seldalia.play68appsdk.admobext.exts.PPAdLogEvent;
import com.seldalia.play68appsdk.classes.Constants;
import com.seldalia.play68appsdk.interfaces.OnAdCompleteListener;
import com.seldalia.play68appsdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.play68appsdk.lib.Mediation;
import com.seldalia.play68appsdk.lib.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobExtManager {

    /**
     * Stored in a life field when a load loop returns without rescheduling; isLoopStop always
     * treats it as stopped.
     */
    private static final int STOP_FLAG = -1;
    /**
     * Static defaults shared by all instances; init replaces each one with a positive value read
     * from string resources.
     */
    private static int sInterstitialAdLimit = 5;
    private static int sRewardedAdLimit = 3;
    private static int sBannerAdLimit = 2;
    /**
     * A loop counts as stalled once the difference between Util.timestamp() and its last recorded
     * pass exceeds this value.
     */
    private static final int STOP_SECOND = 60 * 2; //stop auto load seconds
    /**
     * volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile AdMobExtManager sAdMobExtManager;

    private PPAdLogEvent mLogEventListener;
    /**
     * Load loops and restarts are all posted here, so every autoLoad pass runs on the main thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Default event name, replaced by a string resource in init.
     */
    private String sdkEventName = "pp_sdk_ad";

    /**
     * ppads
     * **/
    private PPAdContext mItContext;
    /**
     * Set only after a valid init call, so a second init call is ignored and a call with a null
     * context or empty id can be retried.
     */
    private boolean mInterstitialAdIsInit = false;
    /**
     * Last load failure, returned by showInterstitialAdAsync when the pool is empty; a later
     * successful load clears it.
     */
    private PPAdError mLastInterstitialAdError = null;
    /**
     * FIFO pool of loaded ads; show takes from index 0.
     */
    private final List<PPInterstitialAd> mPPInterstitialAdList = new ArrayList<>();
    /**
     * Callers of getInterstitialAdAsync that found the pool empty and wait for the next successful
     * load.
     */
    private final List<OnAdNumCompleteListener> mInterstitialAdListeners = new ArrayList<>();
    /**
     * 0 means the loop has not run yet, STOP_FLAG means it ended, and any other value is the
     * Util.timestamp() of its latest pass.
     */
    private long mInterstitialAdLife = 0;

    private PPAdContext mRwContext;
    private boolean mRewardedAdIsInit = false;
    private PPAdError mLastRewardedAdError = null;
    private final List<PPRewardedAd> mPPRewardedAdList = new ArrayList<>();
    private final List<OnAdNumCompleteListener> mRewardedAdListeners = new ArrayList<>();
    /**
     * Same encoding as mInterstitialAdLife, for the rewarded loop.
     */
    private long mRewardedAdLife = 0;

    private PPAdContext mBnContext;
    private boolean mBannerAdIsInit = false;
    private PPAdError mLastBannerAdError = null;
    private final List<PPBannerAd> mPPBannerAdList = new ArrayList<>();
    private final List<OnAdNumCompleteListener> mBannerAdListeners = new ArrayList<>();
    /**
     * Same encoding as mInterstitialAdLife, for the banner loop.
     */
    private long mBannerAdLife = 0;


    public static AdMobExtManager getInstance() {
        if (sAdMobExtManager == null) {
            synchronized (AdMobExtManager.class) {
                if (sAdMobExtManager == null) {
                    sAdMobExtManager = new AdMobExtManager();
                }
            }
        }
        return sAdMobExtManager;
        
    }

    /**
     * Until this runs, mLogEventListener is null and every event helper skips logging. The limits
     * read here take effect on the next pass of each loop.
     */
    public void init(Context context, PPAdLogEvent logEvent) {
        mLogEventListener = logEvent;
        sInterstitialAdLimit = configLimit(context, R.string.am_interstitial_ad_limit, sInterstitialAdLimit);
        sRewardedAdLimit = configLimit(context, R.string.am_rewarded_ad_limit, sRewardedAdLimit);
        sBannerAdLimit = configLimit(context, R.string.am_banner_ad_limit, sBannerAdLimit);
        sdkEventName = context.getString(R.string.sdk_event_name_ad);
    }

    public void onPause() {

    }

    /**
     * Restarts only loops whose type was initialised and that isLoopStop reports as ended or
     * stalled.
     */
    public void onResume() {
        if (mInterstitialAdIsInit) {
            runnableKeepLife(mInterstitialAdLife, this::autoLoadInterstitialAd);
        }
        if (mRewardedAdIsInit) {
            runnableKeepLife(mRewardedAdLife, this::autoLoadRewardedAd);
        }
        if (mBannerAdIsInit) {
            runnableKeepLife(mBannerAdLife, this::autoLoadBannerAd);
        }
    }

    public void onBackPressed() {

    }

    /**
     * Builds a JSON string such as {"type":"it","mediation":"none","code":"3"}; the code is stored
     * as a string. If put throws, the partly filled object is still returned.
     */
    private String adEventParam(String type, String mediationName, int errCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("mediation", mediationName);
            jsonObject.put("code", String.valueOf(errCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Reported with type "mediation" and code 0, using the name formatted by Mediation.formatName
     * for the given ad type.
     */
    private void adMediationEvent(String mediationName, String type) {
        if (mLogEventListener != null) {
            String mediation = Mediation.formatName(mediationName, type);
            mLogEventListener.logEvent(sdkEventName, adEventParam("mediation", mediation, 0));
        }
    }

    /**
     * Puts the ad type in the "type" key and "none" as the mediation, so load results and
     * mediation events share one event name.
     */
    private void adCodeEvent(int code, String type) {
        if (mLogEventListener != null) {
            mLogEventListener.logEvent(sdkEventName, adEventParam(type, "none", code));
        }
    }

    /**
     * Uses a new main-looper handler rather than sHandler, so onDestroy's
     * removeCallbacksAndMessages does not cancel a finish event that is already pending.
     */
    private void finishEvent(String eventName) {
        if (mLogEventListener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> mLogEventListener.logEvent(eventName, null), 1000);
        }
    }

    /**
     * nextInt(second + 1) gives 0..second, so the result lies between second and 2*second seconds,
     * in milliseconds. For example, randomMillis(12) gives 12000 to 24000. second must be at least
     * 0, because nextInt needs a positive bound.
     */
    public static int randomMillis(int second) {
        return (new Random().nextInt(second + 1) + second) * 1000;
    }

    /**
     * parseInt throws NumberFormatException on a non-numeric resource. A value of zero or below
     * keeps the default; for example, "0" for interstitials leaves the limit at 5.
     */
    private int configLimit(Context context, int resId, int defaultVal) {
        int limit = Integer.parseInt(context.getString(resId));
        if (limit > 0) {
            defaultVal = limit;
        }
        return defaultVal;
    }

    /**
     * A life of 0 (loop never ran) always returns false. Otherwise the loop is stalled when more
     * than STOP_SECOND has passed since its last pass; for example, a last pass at 1000 and a
     * timestamp of 1121 give a diff of 121, which is over 120, so this returns true.
     */
    private boolean isLoopStop(long keepLife) {
        if (keepLife == STOP_FLAG) {
            return true;
        } else {
            long diff = Util.timestamp() - keepLife;
            return keepLife > 0 && diff > STOP_SECOND;
        }
    }

    /**
     * Posts the loop one second later, and only when isLoopStop reports it stopped, so a loop that
     * is still alive is not started twice.
     */
    private void runnableKeepLife(long keepLife, Runnable runnable) {
        if (isLoopStop(keepLife)) {
            sHandler.postDelayed(runnable, 1000);
        }
    }

    /**
     * The first valid call wins; later calls with a different adId are ignored. The first pass is
     * posted, not called directly, so it runs on the main looper.
     */
    public void initInterstitialAd(Context context, String adId) {
        if (mInterstitialAdIsInit) return;
        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("adId is empty");
            return;
        }
        mItContext = new PPAdContext(context, adId);
        sHandler.post(this::autoLoadInterstitialAd);
        mInterstitialAdIsInit = true;
    }

    /**
     * Only a missing context or a full pool ends the loop; both set STOP_FLAG so runnableKeepLife
     * can restart it after a show frees a slot.
     */
    private void autoLoadInterstitialAd() {
        if (mItContext == null) {
            Util.log("InterstitialAdContext is null");
            mInterstitialAdLife = STOP_FLAG;
            return;
        }
        if (mPPInterstitialAdList.size() >= sInterstitialAdLimit) {
            Util.log("InterstitialAdList size is reach limit: " + sInterstitialAdLimit);
            mInterstitialAdLife = STOP_FLAG;
            return;
        }
        // Recording the pass time keeps isLoopStop from treating a running loop as stalled.
        mInterstitialAdLife = Util.timestamp();

        PPInterstitialAd ad = new PPInterstitialAd();
        ad.load(mItContext.getContext(), mItContext.getAdId(), (event, adError) -> {
            // adError is dereferenced on every event, so the load callback must pass a non-null error
            // even on ON_LOADED.
            Util.log("InterstitialAd load: " + event + " error:" + adError.getMessage());
            switch (event) {
                case ON_FAILED:
                    mLastInterstitialAdError = adError;
                    break;
                case ON_LOADED:
                    mLastInterstitialAdError = null;
                    // Ads join the queue only when their load finishes; attempts still in flight
                    // are not counted against sInterstitialAdLimit.
                    mPPInterstitialAdList.add(ad);
                    notifyInterstitialAdNumListener();
                    break;
            }
            // The load result code is logged for both failed and loaded outcomes.
            adCodeEvent(adError.getCode(), "it");
        });

        // loop load
        int randomMillis = randomMillis(12);
        Util.log("autoLoadInterstitialAd delay: " + randomMillis);
        // Reschedules whatever the load outcome, 12 to 24 seconds later.
        sHandler.postDelayed(this::autoLoadInterstitialAd, randomMillis);
    }

    /**
     * Listeners are one-shot: each receives the current pool size and the list is then cleared.
     */
    private void notifyInterstitialAdNumListener() {
        if (mInterstitialAdListeners.size() == 0) return;
        for (OnAdNumCompleteListener listener : mInterstitialAdListeners) {
            listener.onComplete(mPPInterstitialAdList.size());
        }
        mInterstitialAdListeners.clear();
    }

    /**
     * Returns the number of loaded interstitials, not an ad.
     */
    public int getInterstitialAd() {
        return mPPInterstitialAdList.size();
    }

    /**
     * Answers at once when ads are ready. Otherwise the listener waits for the next successful
     * load and is called only once.
     */
    public void getInterstitialAdAsync(OnAdNumCompleteListener listener) {
        int size = mPPInterstitialAdList.size();
        if (size > 0) {
            listener.onComplete(size);
        } else {
            mInterstitialAdListeners.add(listener);
        }
    }

    /**
     * The loop is revived first, because taking an ad frees a slot under the limit. With an empty
     * pool the caller gets the last load error, or ERROR_AD_LOADING if none is recorded.
     */
    public void showInterstitialAdAsync(Activity activity, OnAdCompleteListener listener) {
        if (mInterstitialAdIsInit) {
            runnableKeepLife(mInterstitialAdLife, this::autoLoadInterstitialAd);
        }
        if (mPPInterstitialAdList.size() == 0) {
            listener.onComplete(false, mLastInterstitialAdError == null ?
                    PPAdError.error(PPAdError.ERROR_AD_LOADING) : mLastInterstitialAdError);
            return;
        }
        // The ad leaves the pool before show, so each loaded ad is shown at most once, even if
        // showing fails.
        PPInterstitialAd ad = mPPInterstitialAdList.remove(0);
        ad.show(activity, (event, adError) -> {
            switch (event) {
                case ON_OPENED:
                    adMediationEvent(ad.mediationName(), "it");
                    break;
                case ON_CLOSED:
                    // Closing counts as success only when the ad reports getIsReward; otherwise
                    // the caller gets ERROR_AD_NOT_FINISH.
                    if (ad.getIsReward()) {
                        listener.onComplete(true, adError);
                        finishEvent(Constants.AD_FINISH_EVENT_IT);
                    } else {
                        listener.onComplete(false, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));
                    }
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adError);
                    break;
            }
        });
    }

    /**
     * Mirrors initInterstitialAd, using the rewarded context, pool and loop.
     */
    public void initRewardedAd(Context context, String adId) {
        if (mRewardedAdIsInit) return;
        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("adId is empty");
            return;
        }
        mRwContext = new PPAdContext(context, adId);
        sHandler.post(this::autoLoadRewardedAd);
        mRewardedAdIsInit = true;
    }

    /**
     * Same loop as autoLoadInterstitialAd, bounded by sRewardedAdLimit and rescheduled 15 to 30
     * seconds later.
     */
    private void autoLoadRewardedAd() {
        if (mRwContext == null) {
            Util.log("RewardedAdContext is null");
            mRewardedAdLife = STOP_FLAG;
            return;
        }
        if (mPPRewardedAdList.size() >= sRewardedAdLimit) {
            Util.log("RewardedAdList size is reach limit: " + sRewardedAdLimit);
            mRewardedAdLife = STOP_FLAG;
            return;
        }
        mRewardedAdLife = Util.timestamp();

        PPRewardedAd ad = new PPRewardedAd();
        ad.load(mRwContext.getContext(), mRwContext.getAdId(), (event, adError) -> {
            Util.log("RewardedAd load: " + event + " error:" + adError.getMessage());
            switch (event) {
                case ON_FAILED:
                    mLastRewardedAdError = adError;
                    break;
                case ON_LOADED:
                    mLastRewardedAdError = null;
                    mPPRewardedAdList.add(ad);
                    notifyRewardedAdNumListener();
                    break;
            }
            adCodeEvent(adError.getCode(), "rw");
        });

        // loop load
        int randomMillis = randomMillis(15);
        Util.log("autoLoadRewardedAd delay: " + randomMillis);
        sHandler.postDelayed(this::autoLoadRewardedAd, randomMillis);
    }

    private void notifyRewardedAdNumListener() {
        if (mRewardedAdListeners.size() == 0) return;
        for (OnAdNumCompleteListener listener : mRewardedAdListeners) {
            listener.onComplete(mPPRewardedAdList.size());
        }
        mRewardedAdListeners.clear();
    }

    public int getRewardedAd() {
        return mPPRewardedAdList.size();
    }

    public void getRewardedAdAsync(OnAdNumCompleteListener listener) {
        int size = mPPRewardedAdList.size();
        if (size > 0) {
            listener.onComplete(size);
        } else {
            mRewardedAdListeners.add(listener);
        }
    }

    /**
     * Same flow as showInterstitialAdAsync. The caller gets success only if the rewarded ad
     * reports getIsReward when it closes, and the finish event uses AD_FINISH_EVENT_RW.
     */
    public void showRewardedAdAsync(Activity activity, OnAdCompleteListener listener) {
        if (mRewardedAdIsInit) {
            runnableKeepLife(mRewardedAdLife, this::autoLoadRewardedAd);
        }
        if (mPPRewardedAdList.size() == 0) {
            listener.onComplete(false, mLastRewardedAdError == null ?
                    PPAdError.error(PPAdError.ERROR_AD_LOADING) : mLastRewardedAdError);
            return;
        }
        PPRewardedAd ad = mPPRewardedAdList.remove(0);
        ad.show(activity, (event, adError) -> {
            switch (event) {
                case ON_OPENED:
                    adMediationEvent(ad.mediationName(), "rw");
                    break;
                case ON_CLOSED:
                    if (ad.getIsReward()) {
                        listener.onComplete(true, adError);
                        finishEvent(Constants.AD_FINISH_EVENT_RW);
                    } else {
                        listener.onComplete(false, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));
                    }
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adError);
                    break;
            }
        });
    }

    /**
     * Mirrors initInterstitialAd, using the banner context, pool and loop.
     */
    public void initBannerAd(Context context, String adId) {
        if (mBannerAdIsInit) return;
        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            Util.log("adId is empty");
            return;
        }
        mBnContext = new PPAdContext(context, adId);
        sHandler.post(this::autoLoadBannerAd);
        mBannerAdIsInit = true;
    }

    /**
     * Same loop as autoLoadInterstitialAd, bounded by sBannerAdLimit and rescheduled 20 to 40
     * seconds later.
     */
    private void autoLoadBannerAd() {
        if (mBnContext == null) {
            Util.log("BannerAdContext is null");
            mBannerAdLife = STOP_FLAG;
            return;
        }
        if (mPPBannerAdList.size() >= sBannerAdLimit) {
            Util.log("BannerAdList size is reach limit: " + sBannerAdLimit);
            mBannerAdLife = STOP_FLAG;
            return;
        }
        mBannerAdLife = Util.timestamp();

        PPBannerAd ad = new PPBannerAd();
        ad.load(mBnContext.getContext(), mBnContext.getAdId(), (event, adError) -> {
            Util.log("BannerAd load: " + event + " error:" + adError.getMessage());
            switch (event) {
                case ON_FAILED:
                    mLastBannerAdError = adError;
                    break;
                case ON_LOADED:
                    mLastBannerAdError = null;
                    mPPBannerAdList.add(ad);
                    notifyBannerAdNumListener();
                    break;
            }
            adCodeEvent(adError.getCode(), "BN");
        });

        // loop load
        int randomMillis = randomMillis(20);
        Util.log("autoLoadBannerAd delay: " + randomMillis);
        sHandler.postDelayed(this::autoLoadBannerAd, randomMillis);
    }

    private void notifyBannerAdNumListener() {
        if (mBannerAdListeners.size() == 0) return;
        for (OnAdNumCompleteListener listener : mBannerAdListeners) {
            listener.onComplete(mPPBannerAdList.size());
        }
        mBannerAdListeners.clear();
    }

    public int getBannerAd() {
        return mPPBannerAdList.size();
    }

    public void getBannerAdAsync(OnAdNumCompleteListener listener) {
        int size = mPPBannerAdList.size();
        if (size > 0) {
            listener.onComplete(size);
        } else {
            mBannerAdListeners.add(listener);
        }
    }

    /**
     * Reads the first banner without removing it, so repeated shows reuse the same banner until
     * closeBannerAdAsync removes it. The loop is not revived here, and success is reported on
     * ON_OPENED.
     */
    public void showBannerAdAsync(Activity activity, String placement, OnAdCompleteListener listener) {
        if (mPPBannerAdList.size() == 0) {
            listener.onComplete(false, mLastBannerAdError == null ?
                    PPAdError.error(PPAdError.ERROR_AD_LOADING) : mLastBannerAdError);
            return;
        }
        PPBannerAd ad = mPPBannerAdList.get(0);
        ad.show(activity, placement, (event, adError) -> {
            switch (event) {
                case ON_OPENED:
                    listener.onComplete(true, adError);
                    adMediationEvent(ad.mediationName(), "BN");
                    finishEvent(Constants.AD_FINISH_EVENT_BN);
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adError);
                    break;
            }
        });
    }

    /**
     * Also reads the first banner without removing it. With an empty pool and no recorded error,
     * the caller gets ERROR_AD_NOT_SHOW instead of ERROR_AD_LOADING.
     */
    public void hideBannerAdAsync(OnAdCompleteListener listener) {
        if (mPPBannerAdList.size() == 0) {
            listener.onComplete(false, mLastBannerAdError == null ?
                    PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW) : mLastBannerAdError);
            return;
        }
        PPBannerAd ad = mPPBannerAdList.get(0);
        ad.hide((event, adError) -> {
            switch (event) {
                case ON_HIDDEN:
                    listener.onComplete(true, adError);
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adError);
                    break;
            }
        });
    }

    /**
     * Removes the first banner and revives the loop, so the next show uses the next loaded banner.
     */
    public void closeBannerAdAsync(OnAdCompleteListener listener) {
        if (mBannerAdIsInit) {
            runnableKeepLife(mBannerAdLife, this::autoLoadBannerAd);
        }
        if (mPPBannerAdList.size() == 0) {
            listener.onComplete(false, mLastBannerAdError == null ?
                    PPAdError.error(PPAdError.ERROR_AD_LOADING) : mLastBannerAdError);
            return;
        }
        PPBannerAd ad = mPPBannerAdList.remove(0);
        ad.close((event, adError) -> {
            switch (event) {
                case ON_CLOSED:
                    listener.onComplete(true, adError);
                    break;
                case ON_FAILED:
                    listener.onComplete(false, adError);
                    break;
            }
        });
    }

    /**
     * Sets a request configuration that lists only this one device as a test device.
     */
    private static void addTestDeviceId(String deviceId) {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(deviceId);
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * An empty deviceId falls back to the gms_ads_test_device_id resource; if that is also empty,
     * no test device is set. The suite is then launched with the request built by AdMobManager.
     */
    public static void loadTestSuite(Context context, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = context.getString(R.string.gms_ads_test_device_id);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            addTestDeviceId(deviceId);
        }
        MediationTestSuite.setAdRequest(AdMobManager.getAdRequest());
        MediationTestSuite.launch(context);
    }

    /**
     * Drops all pending loads. sHandler is static and only assigned when the class loads, so it is
     * kept for the next instance (a new activity in the same process).
     */
    public static void onDestroy() {
        if (sHandler != null) {
            sHandler.removeCallbacksAndMessages(null);
        }
        // The next getInstance builds a fresh manager with empty pools and cleared init flags,
        // while the static limits keep the values set by init.
        sAdMobExtManager = null;
    }
}
