/*
 * Loads and shows one AdMob rewarded ad, translating SDK callbacks into PPAdEvent calls. load
 * keeps the ad and resets the reward flag. show registers full-screen callbacks and a reward
 * listener, then reports opened, reward, failed or closed to the show callback. A dismissal counts
 * as success only if the reward listener set the flag beforehand, and the ad is dropped after a
 * failure or dismissal so that every show needs a fresh load.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdError;
import com.seldalia.play68appsdk.admobext.exts.PPAdEvent;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class PPRewardedAd {
    private PPAdCallback mAdCallbackLoad;
    private PPAdCallback mAdCallbackShow;
    private RewardedAd mRewardedAd = null;
    /**
     * Reset on each successful load and set by the reward listener; it decides what a dismissal
     * reports.
     */
    private boolean mIsRewarded = false;
    public String identify;


    public PPRewardedAd() {
        identify = Util.randomName("rw_");
    }

    public void load(Context context, String adId, PPAdCallback adCallback) {
        mAdCallbackLoad = adCallback;
        // The load callback field is read when the SDK answers, so overlapping loads report to the
        // most recent callback.
        RewardedAd.load(context, adId, AdMobManager.getAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                mIsRewarded = false;
                Util.log("RewardedAd load mediation: " + mediationName());
                mAdCallbackLoad.onCallback(PPAdEvent.ON_LOADED, PPAdError.noError());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mAdCallbackLoad.onCallback(PPAdEvent.ON_FAILED, PPAdError.init(loadAdError));
            }
        });
    }


    public void show(Activity activity, PPAdCallback adCallback) {
        // Stored before the null check, so the reward and full-screen events go to the latest show
        // callback.
        mAdCallbackShow = adCallback;
        if (mRewardedAd == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }

        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + mediationName());
                mAdCallbackShow.onCallback(PPAdEvent.ON_OPENED, PPAdError.noError());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mAdCallbackShow.onCallback(PPAdEvent.ON_FAILED, PPAdError.init(adError));
                mRewardedAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // If the user watches to the end, the caller gets ON_REWARD and then ON_CLOSED. If
                // the user skips early, it gets ON_FAILED with ERROR_AD_NOT_FINISH and no
                // ON_REWARD.
                if (mIsRewarded) {
                    mAdCallbackShow.onCallback(PPAdEvent.ON_CLOSED, PPAdError.noError());
                } else {
                    mAdCallbackShow.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));
                }
                // Only the ad is cleared; the flag keeps its value until the next load, so
                // getIsReward still reports this show's result.
                mRewardedAd = null;
            }
        });
        // The reward is reported as its own ON_REWARD event, separate from the close event that
        // follows dismissal.
        mRewardedAd.show(activity, rewardItem -> {
            Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
            mIsRewarded = true;
            mAdCallbackShow.onCallback(PPAdEvent.ON_REWARD, PPAdError.noError());
        });
    }

    /**
     * True when a reward has been earned since the last successful load.
     */
    public boolean getIsReward() {
        return mIsRewarded;
    }

    public String mediationName() {
        if (mRewardedAd != null) {
            return mRewardedAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Util.log("PPRewardedAd finalize");
    }
}
