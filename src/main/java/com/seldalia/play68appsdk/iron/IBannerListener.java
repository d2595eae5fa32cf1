/*
 * Adapts IronSource banner events to the IronSourceManager it is built with, passing each event
 * under the key held in cbName. Loads, failures and clicks are forwarded, and a failure also logs
 * the SDK's message. The screen-presented, dismissed and left-application events do nothing.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IBannerListener implements BannerListener {
    public static String name = "banner";
    private final IronSourceManager mIronSourceManager;
    /**
     * Starts as the shared default name; setCbName changes the key used by every later callback.
     */
    private String cbName = name;

    public IBannerListener(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    public void setCbName(String cbName) {
        this.cbName = cbName;
    }

    @Override
    public void onBannerAdLoaded() {
        mIronSourceManager.onLoaded(cbName);
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
        mIronSourceManager.onError(cbName, ironSourceError.getErrorCode());
        Util.log(ironSourceError.getErrorMessage());
    }

    @Override
    public void onBannerAdClicked() {
        mIronSourceManager.onClicked(cbName);
    }

    @Override
    public void onBannerAdScreenPresented() {
    }

    @Override
    public void onBannerAdScreenDismissed() {
        // triggered when the user is about to return to the application after clicking on a banner
    }

    @Override
    public void onBannerAdLeftApplication() {
        // triggered when the user leaves the app
    }
}
