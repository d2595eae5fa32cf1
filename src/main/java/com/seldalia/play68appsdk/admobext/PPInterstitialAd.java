/*
 * Loads one full-screen interstitial through the AdMob static loader and shows it, translating SDK
 * callbacks into PPAdEvent calls. load keeps the loaded ad and reports to its callback. show
 * attaches a full-screen callback, displays the ad, and reports opened, failed or closed to the
 * show callback. After a show failure or a dismissal the ad is dropped, so each loaded ad is shown
 * at most once.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdError;
import com.seldalia.play68appsdk.admobext.exts.PPAdEvent;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class PPInterstitialAd {
    private PPAdCallback mAdCallbackLoad;
    private PPAdCallback mAdCallbackShow;
    private InterstitialAd mInterstitialAd = null;
    /**
     * False after each successful load, and set true once the ad's full-screen content appears.
     */
    private boolean isReward = false;
    public String identify;

    public PPInterstitialAd() {
        identify = Util.randomName( "it_");
    }

    public void load(Context context, String adId, PPAdCallback adCallback) {
        mAdCallbackLoad = adCallback;
        // The callback field is read only when the SDK answers, so if load is called again before
        // the first answer, both outcomes go to the newer callback.
        InterstitialAd.load(context, adId, AdMobManager.getAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        isReward = false;
                        Util.log("PPInterstitialAd load mediation: " + mediationName());
                        mAdCallbackLoad.onCallback(PPAdEvent.ON_LOADED, PPAdError.noError());
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mAdCallbackLoad.onCallback(PPAdEvent.ON_FAILED, PPAdError.init(loadAdError));
                    }
                });
    }

    public void show(Activity activity, PPAdCallback adCallback) {
        // Stored before the null check, so full-screen events always go to the latest show
        // callback.
        mAdCallbackShow = adCallback;
        if (mInterstitialAd == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }

        // The callback is attached before show so that no full-screen event is missed.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isReward = true;
                mAdCallbackShow.onCallback(PPAdEvent.ON_OPENED, PPAdError.noError());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mAdCallbackShow.onCallback(PPAdEvent.ON_FAILED, PPAdError.init(adError));
                // Clearing the ad makes later show calls report ERROR_AD_NOT_LOAD until a new load
                // succeeds.
                mInterstitialAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                mAdCallbackShow.onCallback(PPAdEvent.ON_CLOSED, PPAdError.noError());
                mInterstitialAd = null;
            }

        });
        mInterstitialAd.show(activity);
    }

    /**
     * True once the ad was displayed, even if the user closed it at once, since interstitials
     * raise no reward event.
     */
    public boolean getIsReward() {
        return isReward;
    }

    /**
     * Adapter class name for the loaded ad's response, or null when no ad is held.
     */
    public String mediationName() {
        if (mInterstitialAd != null) {
            return mInterstitialAd.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Util.log("PPInterstitialAd finalize");
    }

}
