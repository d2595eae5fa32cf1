/*
 * Wraps the Google Mobile Ads SDK for one Activity. It loads and shows interstitial, rewarded and
 * banner ads, and reports each outcome through overridable hook methods. Two call styles share
 * state: the V1 methods keep one ad of each kind in plain fields, while the V3 methods keep many
 * ads in three maps keyed by a caller-chosen cbName. V1 interstitial and rewarded loads also store
 * their ad in the V3 map under the fixed tag, and V3 shows clear the V1 field when they show that
 * same object. Every loader, and the V1 banner show, first checks the flag that initMobileAds sets
 * on completion; if it is not set, error -11 is reported five seconds later.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admob.IBannerAdCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdError;
import com.seldalia.play68appsdk.classes.Constants;
import com.seldalia.play68appsdk.lib.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobManager {
    /**
     * Cap used by the three V3 loaders. Each compares with size() > 10, so a load is refused only
     * once its map already holds eleven or more entries; with ten stored, a load still proceeds
     * and makes eleven.
     */
    private static final int MAX_AD_OBJECT_NUM = 10;
    /**
     * Each tag is the callback name for its V1 events. The interstitial and rewarded tags are also
     * the map keys under which V1 loads are mirrored, so a V3 call with cbName "interstitial" or
     * "rewarded_video" reaches the V1 ad.
     */
    public static final String bannerTag = "banner";
    public static final String interstitialTag = "interstitial";
    public static final String rewardedVideoTag = "rewarded_video";

    public static String ERROR = "error";
    public static String LOADED = "loaded";
    public static String OPENED = "opened";
    public static String CLOSED = "closed";
    public static String HIDDEN = "hidden";

    // FOR V1
    private InterstitialAd mInterstitialAd;
    /**
     * This field and mInterstitialAd above stay non-null from a successful V1 load until that ad
     * is shown by either path. While one is set, further V1 loads of that kind skip the request
     * and report loaded at once.
     */
    private RewardedAd mRewardedAd;
    private final Activity mActivity;
    /**
     * The only V1 banner. Each showBannerAd destroys and replaces it, and closeBannerAd nulls it.
     */
    private AdView mBannerAdView;

    // FOR V3
    private final Map<String, InterstitialAd> mInterstitialAdMap = new HashMap<>();
    /**
     * Entries are added when a load succeeds, including V1 loads under their tag, and removed as
     * soon as the ad is shown. A load under an existing name replaces the earlier ad.
     */
    private final Map<String, RewardedAd> mRewardedAdMap = new HashMap<>();
    /**
     * Written only through putAdViewMap. An entry stays in place while its banner is hidden, and
     * goes only through closeBannerAdV3 or a new loadBannerAdV3 under the same name.
     */
    private final Map<String, AdView> mAdViewMap = new HashMap<>();

    /**
     * These point at the ad most recently taken from a map by a V3 show. The full-screen callbacks
     * read these fields when they fire, and the show methods compare them with the V1 fields.
     */
    private InterstitialAd mInterstitialAdV3;
    private RewardedAd mRewardedAdV3;

    /**
     * Keeps the activity for every load, show and view attachment, and registers the test device
     * id from a string resource. An empty resource leaves the request configuration untouched.
     */
    public AdMobManager(Activity activity) {
        this.mActivity = activity;
        mInterstitialAdV3 = null;
        mRewardedAdV3 = null;
        initDeviceId(activity.getString(R.string.gms_ads_test_device_id));
    }

    /**
     * Static and separate from the constructor. The completion callback logs each adapter's
     * description and latency and only then sets Util.IS_AD_MOB_INIT, which the loaders check
     * before requesting.
     */
    public static void initMobileAds(Context context) {
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null) {
                    Util.log("Admob Adapter: " + String.format(Locale.ENGLISH, "name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }
            }
            Util.IS_AD_MOB_INIT = true;
        });
    }

    /**
     * MobileAds.setRequestConfiguration applies process-wide to later requests, not just to this
     * manager's.
     */
    private void initDeviceId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(id);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Every load gets a fresh request with no targeting, whatever the ad kind.
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns the mediation adapter class name of an interstitial, a rewarded ad or a banner view.
     * It returns "unknown" for null, any other type, a banner without response info, or a null
     * adapter name. Only the banner branch checks ResponseInfo for null.
     */
    private String mediationName(Object adObject) {
        String mediationName = "unknown";

        if (adObject != null) {
            if (adObject instanceof InterstitialAd) {
                mediationName = ((InterstitialAd) adObject).getResponseInfo().getMediationAdapterClassName();
            } else if (adObject instanceof RewardedAd) {
                mediationName = ((RewardedAd) adObject).getResponseInfo().getMediationAdapterClassName();
            } else if (adObject instanceof AdView) {
                ResponseInfo info = ((AdView) adObject).getResponseInfo();
                if (info != null) {
                    mediationName = info.getMediationAdapterClassName();
                }
            }
        }

        return mediationName != null ? mediationName : "unknown";
    }

    /**
     * Checks run in this order: SDK initialized, adId present, no ad already held. When an ad is
     * held the request is skipped and loaded is reported at once, so two load calls give two
     * loaded events but only one request.
     */
    public void loadInterstitialAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(interstitialTag);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("InterstitialAd require adId");
            onError(interstitialTag, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        if (mInterstitialAd != null) {
            onLoaded(interstitialTag);
            return;
        }

        InterstitialAd.load(mActivity, adId, getAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The field is set before onLoaded, so a hook that calls showInterstitialAd
                // straight away finds the ad.
                mInterstitialAd = interstitialAd;
                Util.log("InterstitialAd load mediation: " + mediationName(interstitialAd));
                onLoaded(interstitialTag);
                // Mirrors the ad under the "interstitial" key, so
                // showInterstitialAdV3("interstitial") can show it.
                putInterstitialAdMap(interstitialTag, mInterstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onError(interstitialTag, loadAdError.getCode());
            }
        });
    }

    /**
     * Reports ERROR_AD_NOT_EXISTS unless a V1 load has completed. The callback is attached before
     * show(), and the field and mirrored entry are cleared right after show(). The ad is therefore
     * spent even if showing it later fails.
     */
    public void showInterstitialAd() {
        if (mInterstitialAd == null) {
            onError(interstitialTag, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        // Held here so the content callback can read its mediation name after the field is cleared.
        InterstitialAd interstitialAd = mInterstitialAd;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(interstitialTag);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                onOpened(interstitialTag, interstitialTag, mediationName(interstitialAd));
                // The V1 path logs the finish event when the ad opens; the V3 interstitial path
                // logs it on dismissal instead.
                onLogEvent(Constants.AD_FINISH_EVENT_IT);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(interstitialTag, adError.getCode());
            }
        });
        mInterstitialAd.show(mActivity);
        removeInterstitialAdMap(interstitialTag);
        mInterstitialAd = null;
    }

    /**
     * Same check order and reuse rule as loadInterstitialAd: a held rewarded ad is reported as
     * loaded without a new request.
     */
    public void loadRewardedVideoAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(rewardedVideoTag);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("RewardedVideoAd require adId");
            onError(rewardedVideoTag, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        if (mRewardedAd != null) {
            onLoaded(rewardedVideoTag);
            return;
        }

        RewardedAd.load(mActivity, adId, getAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                Util.log("RewardedAd load mediation: " + mediationName(rewardedAd));
                onLoaded(rewardedVideoTag);
                // Mirrors the ad under the "rewarded_video" key for the V3 show path.
                putRewardedAdMap(rewardedVideoTag, rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onError(rewardedVideoTag, loadAdError.getCode());
            }
        });
    }

    public void showRewardedVideoAd() {
        if (mRewardedAd == null) {
            onError(rewardedVideoTag, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        // Set only by the reward listener passed to show(). The dismissal callback reads it to
        // choose between closed and ERROR_AD_NOT_FINISH, so a dismissal with no reward is reported
        // as an error, not a close.
        AtomicBoolean userEarnedReward = new AtomicBoolean(false);
        // Captured because mRewardedAd is nulled right after show(), while the callbacks fire
        // later.
        RewardedAd rewardedAd = mRewardedAd;
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + mediationName(rewardedAd));
                onOpened(rewardedVideoTag, rewardedVideoTag, mediationName(rewardedAd));
                onLogEvent(Constants.AD_FINISH_EVENT_RW);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(rewardedVideoTag, adError.getCode());
            }

            @Override
            public void onAdDismissedFullScreenContent() {

                if (userEarnedReward.get()) {
                    onClosed(rewardedVideoTag);
                } else {
                    onError(rewardedVideoTag, PPAdError.ERROR_AD_NOT_FINISH);
                }
            }
        });

        mRewardedAd.show(mActivity, rewardItem -> {
            Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            userEarnedReward.set(true);
        });
        // Cleared after show() like the interstitial path, so the next loadRewardedVideoAd sends a
        // fresh request.
        removeRewardedAdMap(rewardedVideoTag);
        mRewardedAd = null;
    }

    /**
     * Destroys any previous V1 banner, builds a SMART_BANNER view and starts its load. It then
     * attaches the view at bottom centre at once, so the view sits in the layout while the ad
     * loads.
     */
    public void showBannerAd(String adId) {
        if (!Util.IS_AD_MOB_INIT) {
            lazyError(bannerTag);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("BannerAd require adId");
            onError(bannerTag, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        closeBannerAd();
        mBannerAdView = new AdView(mActivity);
        mBannerAdView.setAdSize(AdSize.SMART_BANNER);
        mBannerAdView.setAdUnitId(adId);
        // IBannerAdCallback receives this manager, the "banner" tag and the view, so banner events
        // are named by that tag.
        mBannerAdView.setAdListener(new IBannerAdCallback(this, bannerTag, mBannerAdView));
        mBannerAdView.loadAd(getAdRequest());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (mBannerAdView.getParent() != null) {
            ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        }
        mActivity.addContentView(mBannerAdView, layoutParams);
    }

    /**
     * Does nothing when no banner is held, which lets showBannerAd call it unconditionally.
     * Otherwise it detaches, empties and destroys the view and nulls the field.
     */
    public void closeBannerAd() {
        if (null != mBannerAdView) {
            if (mBannerAdView.getParent() != null) {
                ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
            }
            mBannerAdView.removeAllViews();
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
    }

    /**
     * These getters return null when nothing is held, unlike mediationName's "unknown". The
     * rewarded and interstitial ones read only the V1 fields.
     */
    public String getRewardVideoMediationName() {
        return mRewardedAd != null ? mRewardedAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    public String getInterstitialMediationName() {
        return mInterstitialAd != null ? mInterstitialAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    /**
     * Also returns null while the banner view has no response info.
     */
    public String getBannerMediationName() {
        return mBannerAdView != null && mBannerAdView.getResponseInfo() != null ? mBannerAdView.getResponseInfo().getMediationAdapterClassName() : null;
    }

    // ------------------------FOR V3--------------------------------------------

    public void loadInterstitialAdV3(String cbName, String adId) {
        // An empty cbName is only logged, since there is no name to report an error under. Unlike
        // V1 there is no reuse check: loading again under a held name replaces the stored ad when
        // the new one arrives.
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        if (mInterstitialAdMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, PPAdError.ERROR_AD_LIMIT);
            return;
        }

        InterstitialAd.load(mActivity, adId, getAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Stored before onLoaded, so the hook can show it by cbName immediately.
                putInterstitialAdMap(cbName, interstitialAd);
                onLoaded(cbName);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onError(cbName, loadAdError.getCode());
            }
        });
    }

    public void showInterstitialAdV3(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        // A missing entry reports ERROR_AD_NOT_EXISTS under cbName and leaves the V1 fields alone.
        mInterstitialAdV3 = mInterstitialAdMap.get(cbName);
        if (mInterstitialAdV3 == null) {
            onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        mInterstitialAdV3.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed(cbName);
                onLogEvent(Constants.AD_FINISH_EVENT_IT);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Passes cbName as the event name and interstitialTag as the ad kind, so listeners
                // can tell the kind apart from the caller's name.
                onOpened(cbName, interstitialTag, mediationName(mInterstitialAdV3));
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(cbName, adError.getCode());
            }
        });
        mInterstitialAdV3.show(mActivity);
        // The entry is removed as soon as show() is called, so a second show for the same cbName
        // reports -5 until it is loaded again. A V1 ad shown here is spent for V1 too.
        removeInterstitialAdMap(cbName);
        // A reference comparison, true only when the shown entry is the ad a V1 load mirrored
        // under "interstitial".
        if (mInterstitialAdV3 == mInterstitialAd) {
            mInterstitialAd = null;
        }
    }

    /**
     * Works like loadInterstitialAdV3 for rewarded ads, with the same check order, cap and
     * replacement on a repeated cbName.
     */
    public void loadRewardedVideoAdbV3(String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        if (mRewardedAdMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, PPAdError.ERROR_AD_LIMIT);
            return;
        }

        RewardedAd.load(mActivity, adId, getAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                Util.log("RewardedAd load mediation: " + mediationName(rewardedAd));
                putRewardedAdMap(cbName, rewardedAd);
                onLoaded(cbName);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onError(cbName, loadAdError.getCode());
            }
        });
    }

    public void showRewardedVideoAdV3(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        // Same flow as showRewardedVideoAd but keyed by cbName. The finish event is logged only on
        // a dismissal after the reward was earned.
        mRewardedAdV3 = mRewardedAdMap.get(cbName);
        if (mRewardedAdV3 == null) {
            onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        AtomicBoolean userEarnedReward = new AtomicBoolean(false);
        mRewardedAdV3.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + mediationName(mRewardedAdV3));
                onOpened(cbName, rewardedVideoTag, mediationName(mRewardedAdV3));
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onError(cbName, adError.getCode());
            }

            @Override
            public void onAdDismissedFullScreenContent() {

                if (userEarnedReward.get()) {
                    onClosed(cbName);
                    onLogEvent(Constants.AD_FINISH_EVENT_RW);
                } else {
                    onError(cbName, PPAdError.ERROR_AD_NOT_FINISH);
                }
            }
        });

        mRewardedAdV3.show(mActivity, rewardItem -> {
            Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            userEarnedReward.set(true);
        });
        removeRewardedAdMap(cbName);
        // Clears the V1 field when the shown ad is the one mirrored under "rewarded_video", so
        // showRewardedVideoAd cannot reuse a spent ad.
        if (mRewardedAdV3 == mRewardedAd) {
            mRewardedAd = null;
        }
    }

    /**
     * Converts the screen width from pixels to dp for an anchored adaptive banner. For example,
     * 1080 px at density 2.625 gives 411.4, which is truncated to 411 dp.
     */
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The check order differs from the other V3 loaders: adId and the cap come before
     * initialization, so an empty adId is reported at once even before the SDK is ready. The view
     * is only created and loaded here. The V3 show, hide and close methods find it once
     * putAdViewMap stores it under cbName.
     */
    public void loadBannerAdV3(String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
            return;
        }

        // The cap is counted before the old entry for this cbName is removed, so a replaced banner
        // still counts toward it.
        if (mAdViewMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, PPAdError.ERROR_AD_LIMIT);
            return;
        }

        if (!Util.IS_AD_MOB_INIT) {
            lazyError(cbName);
            return;
        }

        // A banner already held under this name is detached and destroyed first, so it cannot
        // stay orphaned on screen when the new one takes its place in the map.
        AdView earlierView = mAdViewMap.remove(cbName);
        if (earlierView != null) {
            if (earlierView.getParent() != null) {
                ((ViewGroup) earlierView.getParent()).removeView(earlierView);
            }
            earlierView.destroy();
        }
        AdView bannerAdView = new AdView(mActivity);
        // Util.isLive selects the adaptive size from getAdSize; otherwise the fixed SMART_BANNER
        // size is used.
        if (Util.isLive(mActivity)) {
            bannerAdView.setAdSize(getAdSize(mActivity));
        } else {
            bannerAdView.setAdSize(AdSize.SMART_BANNER);
        }
        bannerAdView.setAdUnitId(adId);
        bannerAdView.setAdListener(new IBannerAdCallback(this, cbName, bannerAdView));
        bannerAdView.loadAd(getAdRequest());
    }

    /**
     * Places the stored banner using a position string split with the string_split_char resource.
     * Part 0 is ignored, part 1 chooses top or center (anything else keeps bottom centre), and
     * part 2 is a pixel margin. For parts [x, top, 30] the banner sits top centre with topMargin
     * 30; for [x, bottom, -20] it sits bottom centre with bottomMargin 20.
     */
    public void realShowBannerAdV3(String cbName, String position) {
        AdView bannerAdView = mAdViewMap.get(cbName);
        if (null == bannerAdView) {
            onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        String[] positionParts = position.split(mActivity.getString(R.string.string_split_char));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (positionParts.length > 1) {
            if (positionParts[1].equals(IBannerAdCallback.POSITION_TOP)) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else if (positionParts[1].equals(IBannerAdCallback.POSITION_CENTER)) {
                layoutParams.gravity = Gravity.CENTER;
            }
        }

        if (positionParts.length > 2) {
            int offset = 0;
            // A non-numeric offset is logged and stays zero, which adds no margin.
            try {
                offset = Integer.parseInt(positionParts[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (offset > 0) {
                layoutParams.topMargin = offset;
            } else if (offset < 0) {
                layoutParams.bottomMargin = -offset;
            }
        }

        // Detaching first lets a banner already on screen move to a new position; addContentView
        // refuses a view that still has a parent.
        if (bannerAdView.getParent() != null) {
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        }

        mActivity.addContentView(bannerAdView, layoutParams);
        // Uses the one-argument onOpened, unlike the full-screen paths, which also pass the kind
        // and mediation name.
        onOpened(cbName);
    }

    /**
     * Removes the view from the layout but keeps it in the map, so realShowBannerAdV3 can show it
     * again without reloading. A banner that is not on screen reports ERROR_AD_NOT_SHOW.
     */
    public void hideBannerAdV3(String cbName) {
        AdView bannerAdView = mAdViewMap.get(cbName);
        if (null == bannerAdView) {
            onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }
        if (bannerAdView.getParent() != null) {
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
            onHidden(cbName);
        } else {
            onError(cbName, PPAdError.ERROR_AD_NOT_SHOW);
        }
    }

    /**
     * Unlike hide, this drops the map entry and destroys the view, so the name needs a new load
     * before it can be shown.
     */
    public void closeBannerAdV3(String cbName) {
        AdView bannerAdView = mAdViewMap.get(cbName);
        if (null == bannerAdView) {
            onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }
        removeAdViewMap(cbName);

        if (bannerAdView.getParent() != null) {
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        }
        bannerAdView.removeAllViews();
        bannerAdView.destroy();
        onClosed(cbName);
    }

    /**
     * Lifecycle calls go to IronSource only. onDestroy below does nothing, so banners are released
     * only through the close methods.
     */
    public void onPause() {
        IronSource.onPause(mActivity);
    }

    public void onResume() {
        IronSource.onResume(mActivity);
    }

    public void onDestroy() {
    }

    /**
     * The put helpers ignore an empty name or a null ad. A put under an existing name replaces the
     * earlier entry.
     */
    private void putInterstitialAdMap(String cbName, InterstitialAd interstitialAd) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        if (interstitialAd == null) {
            return;
        }
        mInterstitialAdMap.put(cbName, interstitialAd);
    }

    private void removeInterstitialAdMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        mInterstitialAdMap.remove(cbName);
    }

    private void putRewardedAdMap(String cbName, RewardedAd rewardedAd) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        if (rewardedAd == null) {
            return;
        }
        mRewardedAdMap.put(cbName, rewardedAd);
    }

    private void removeRewardedAdMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        mRewardedAdMap.remove(cbName);
    }

    /**
     * Public so code outside this class can register a banner view; it is the only writer of
     * mAdViewMap.
     */
    public void putAdViewMap(String cbName, AdView bannerAdView) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        if (bannerAdView == null) {
            return;
        }
        mAdViewMap.put(cbName, bannerAdView);
    }

    private void removeAdViewMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            return;
        }
        mAdViewMap.remove(cbName);
    }

    // Reports an init error after a delay when the SDK is not initialized yet
    private void lazyError(final String name) {
        // Posted on the main looper whatever thread calls this. It fires after 5000 ms even if
        // initialization finishes meanwhile, and each call posts its own message.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onError(name, -11), 5000);
    }

    /**
     * These hooks have empty bodies, so outcomes reach the app only through a subclass that
     * overrides them. Every path reports with its cbName, or the fixed tag for V1.
     */
    public void onLoaded(String cbName) {

    }

    public void onError(String cbName, int code) {

    }

    public void onOpened(String name) {

    }

    public void onOpened(String cbName, String name, String mediationName) {

    }

    public void onClosed(String name) {

    }

    public void onLogEvent(String name) {

    }

    public void onHidden(String cbName) {

    }

    /**
     * Forwards the back press to Chartboost and does nothing else.
     */
    public void onBackPressed() {
        Chartboost.onBackPressed();
    }
}
