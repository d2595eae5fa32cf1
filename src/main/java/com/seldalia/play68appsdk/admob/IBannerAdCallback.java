/*
 * Relays banner load and open events from an AdMob AdView to AdMobManager, tagging each event with
 * the callback name given at construction. On load, the manager is notified before the view is
 * registered under that name. Load failures go to the base listener, and closes are ignored.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class IBannerAdCallback extends AdListener {
    final private AdMobManager mAdMobManager;
    final private AdView mBannerAdView;
    final private String mCbName;
    public static String POSITION_TOP = "top";
    public static String POSITION_CENTER = "center";

    public IBannerAdCallback(AdMobManager cbManager, String cbName, AdView bannerAdView) {
        mAdMobManager = cbManager;
        mCbName = cbName;
        mBannerAdView = bannerAdView;
    }

    @Override
    public void onAdLoaded() {
        mAdMobManager.onLoaded(mCbName);
        mAdMobManager.putAdViewMap(mCbName, mBannerAdView);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
    }

    @Override
    public void onAdOpened() {
        String className = "unknown";
        // Response info is read only when both the view and its response exist, so the adapter
        // class reported is "unknown" otherwise.
        if (mBannerAdView != null && mBannerAdView.getResponseInfo() != null) {
            className = mBannerAdView.getResponseInfo().getMediationAdapterClassName();
        }
        mAdMobManager.onOpened(mCbName, "banner", className);
    }

    @Override
    public void onAdClosed() {
    }
}
