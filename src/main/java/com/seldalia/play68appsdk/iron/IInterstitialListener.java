/*
 * Adapts IronSource interstitial events to the IronSourceManager it is built with, reporting each
 * under the key in cbName. Ready, opened, clicked and closed are forwarded, and both load and show
 * failures become onError with the SDK's error code.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IInterstitialListener implements InterstitialListener {
    public static String name = "interstitial";
    private final IronSourceManager mIronSourceManager;
    /**
     * Default key, which setCbName can replace before events arrive.
     */
    private String cbName = name;

    public IInterstitialListener(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    public void setCbName(String cbName) {
        this.cbName = cbName;
    }

    @Override
    public void onInterstitialAdReady() {
        mIronSourceManager.onLoaded(cbName);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        mIronSourceManager.onError(cbName, ironSourceError.getErrorCode());
        Util.error("Iron Source interstitial" + ironSourceError.getErrorMessage());
    }

    @Override
    public void onInterstitialAdOpened() {
        mIronSourceManager.onOpened(cbName);
    }

    /**
     * A close is reported as closed first and then as displayed. The show-succeeded event is
     * ignored, so the manager hears of a display only once the ad is dismissed.
     */
    @Override
    public void onInterstitialAdClosed() {
        mIronSourceManager.onClosed(cbName);
        mIronSourceManager.onDisplayed(cbName);
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        mIronSourceManager.onError(cbName, ironSourceError.getErrorCode());
        Util.error(ironSourceError.getErrorMessage());
    }

    @Override
    public void onInterstitialAdClicked() {
        mIronSourceManager.onClicked(cbName);
    }
}
