// Stand-in for com.ironsource.mediationsdk.IronSource (the IronSource mediation SDK). Initialised with
// an app key it serves ads itself; each event is posted to the main looper, in the SDK's order:
// - interstitial: loads on request (ready); a show reports opened, show succeeded, closed;
// - rewarded video: loads by itself after init and after each show (availability true); a shown video
//   plays on its own full-screen screen (a dialog) for VIDEO_MILLIS: opened, availability false,
//   started, then at its end ended, rewarded, closed. Leaving the screen early (Back) closes it with
//   no reward;
// - banner: loads into its layout; destroyBanner takes the layout off the screen.
// Without an app key nothing loads (error ERROR_CODE_INIT_FAILED).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

/**
 * Unlike the IronSource SDK, which fetches ads over the network, this stub serves no ads: a
 * non-empty app key makes loads succeed on the main looper, and a null or empty key makes
 * interstitial and banner loads fail. showInterstitial displays nothing and reports opened, show
 * succeeded and closed at once. A rewarded video is a blank full-screen Dialog that rewards after
 * VIDEO_MILLIS unless dismissed first. shouldTrackNetworkState and onPause do nothing.
 */
public class IronSource {
    public enum AD_UNIT {OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER}

    public static final long VIDEO_MILLIS = 5000;
    public static final int ERROR_CODE_INIT_FAILED = 508;
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;

    private static Activity sActivity;
    private static boolean sInitialized;
    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static boolean sInterstitialReady;
    private static boolean sRewardedVideoAvailable;

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sActivity = activity;
        sInitialized = !TextUtils.isEmpty(appKey);
        sInterstitialReady = false;
        sRewardedVideoAvailable = false;
        if (Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO)) {
            loadRewardedVideo();
        }
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void onResume(Activity activity) {
        sActivity = activity;
    }

    public static void onPause(Activity activity) {
    }

    public static void loadInterstitial() {
        post(() -> {
            if (sInitialized) {
                sInterstitialReady = true;
                if (sInterstitialListener != null) sInterstitialListener.onInterstitialAdReady();
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_CODE_INIT_FAILED, "Not initialised"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial() {
        boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        post(() -> {
            InterstitialListener listener = sInterstitialListener;
            if (listener == null) return;
            if (!ready) {
                listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }

    private static void loadRewardedVideo() {
        post(() -> {
            if (!sInitialized || sRewardedVideoAvailable) return;
            sRewardedVideoAvailable = true;
            if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        boolean available = sRewardedVideoAvailable;
        sRewardedVideoAvailable = false;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            RewardedVideoListener listener = sRewardedVideoListener;
            if (listener == null) return;
            if (!available) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            Dialog screen = new Dialog(sActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            Runnable end = () -> {
                if (screen.isShowing()) {
                    listener.onRewardedVideoAdEnded();
                    listener.onRewardedVideoAdRewarded(new Placement());
                    screen.dismiss();
                }
            };
            screen.setOnDismissListener(dialog -> {
                main.removeCallbacks(end);
                listener.onRewardedVideoAdClosed();
                loadRewardedVideo();
            });
            screen.show();
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAvailabilityChanged(false);
            listener.onRewardedVideoAdStarted();
            main.postDelayed(end, VIDEO_MILLIS);
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        post(() -> {
            BannerListener listener = banner.getBannerListener();
            if (banner.isDestroyed() || listener == null) return;
            if (sInitialized) {
                listener.onBannerAdLoaded();
            } else {
                listener.onBannerAdLoadFailed(new IronSourceError(ERROR_CODE_INIT_FAILED, "Not initialised"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroy();
    }
}
