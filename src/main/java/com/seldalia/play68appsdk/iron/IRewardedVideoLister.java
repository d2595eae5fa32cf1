/*
 * Adapts IronSource rewarded-video events to the IronSourceManager it is built with, under the key
 * in cbName, and uses isFinished to track whether the current showing ran to completion.
 * Availability turning true is reported as loaded and a reward as displayed. A close is reported
 * as either closed or an error, depending on that flag.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IRewardedVideoLister implements RewardedVideoListener {
    public static String name = "rewarded_video";
    private final IronSourceManager mIronSourceManager;
    private String cbName = name;
    /**
     * Cleared when an ad opens or fails to show, and set when playback ends or a reward arrives.
     * For example, opened, ended, closed yields onClosed, while opened then closed yields onError
     * with -1.
     */
    private boolean isFinished;

    public IRewardedVideoLister(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    public void setCbName(String cbName) {
        this.cbName = cbName;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        mIronSourceManager.onOpened(cbName);
        isFinished = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (isFinished) {
            mIronSourceManager.onClosed(cbName);
        } else {
            // closed before the video finished or was rewarded
            mIronSourceManager.onError(cbName, -1);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // Losing availability sends nothing to the manager.
        if (available) {
            mIronSourceManager.onLoaded(cbName);
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        // Invoked when the RewardedVideo ad view has started playing.
        Util.log("IronSource test start");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        // Invoked when the RewardedVideo ad view has finished playing.
        Util.log("IronSource test end");
        isFinished = true;
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        mIronSourceManager.onDisplayed(cbName);
        isFinished = true;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Reset so a later close after this failure is not mistaken for a finished view.
        isFinished = false;
        mIronSourceManager.onError(cbName, ironSourceError.getErrorCode());
        Util.error("Iron Source Rewarded" + ironSourceError.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        mIronSourceManager.onClicked(cbName);
    }
}
