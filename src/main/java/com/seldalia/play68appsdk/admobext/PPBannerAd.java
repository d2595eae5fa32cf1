/*
 * Wraps a single AdMob banner view per instance. load builds a fresh AdView with this object as
 * its listener, so load outcomes reach the callback passed to load through onAdLoaded and
 * onAdFailedToLoad. show, hide and close attach, detach or destroy that view, and each reports
 * synchronously through the callback passed to that call. A show, hide or close before any load
 * reports a not-loaded failure.
 */
package com.seldalia.play68appsdk.admobext;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admobext.exts.PPAdCallback;
import com.seldalia.play68appsdk.admobext.exts.PPAdError;
import com.seldalia.play68appsdk.admobext.exts.PPAdEvent;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class PPBannerAd extends AdListener {
    /**
     * Random name with the "bn_" prefix, fixed for the life of the instance.
     */
    public String identify;
    private PPAdCallback mAdCallbackLoad;
    private AdView mBannerAdView;
    public static String POSITION_TOP = "top";
    public static String POSITION_CENTER = "center";

    public PPBannerAd() {
        identify = Util.randomName( "bn_");
    }

    public void load(Context context, String adId, PPAdCallback adCallback) {
        mAdCallbackLoad = adCallback;
        // A banner loaded earlier is closed first, so it cannot stay on screen unreachable.
        if (mBannerAdView != null) {
            // The no-op callback swallows the old banner's ON_CLOSED, so only events from the new
            // load reach the caller.
            close((event, adError) -> { });
        }
        mBannerAdView = new AdView(context);
        // The adaptive size is computed from an Activity; any other Context falls back to the
        // smart banner size.
        if (context instanceof Activity) {
            mBannerAdView.setAdSize(AdMobManager.getAdSize((Activity) context));
        } else {
            mBannerAdView.setAdSize(AdSize.SMART_BANNER);
        }
        mBannerAdView.setAdUnitId(adId);
        mBannerAdView.setAdListener(this);
        mBannerAdView.loadAd(AdMobManager.getAdRequest());
    }

    public void show(Activity activity, String placement, PPAdCallback adCallback) {
        if (mBannerAdView == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }
        if (!Util.isLive(activity)) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW));
            return;
        }
        FrameLayout.LayoutParams bannerAdParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // A null or empty placement becomes "", which splits into one element, so the default bottom
        // placement applies.
        if (TextUtils.isEmpty(placement)) {
            placement = "";
        }
        // Fields are separated by the resource split character: field 1 is the position and field
        // 2 a pixel offset, and field 0 is not read here. For example, "name<sep>top<sep>20"
        // places the banner at the top with a top margin of 20.
        String[] args = placement.split(activity.getString(R.string.string_split_char));

        // The banner is bottom-centered unless field 1 is exactly "top" or "center"; any other
        // value keeps this default.
        bannerAdParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

        if (args.length > 1) {
            String position = args[1];
            if (position.equals(POSITION_TOP)) {
                bannerAdParams.gravity = Gravity.TOP | Gravity.CENTER;
            } else if (position.equals(POSITION_CENTER)) {
                bannerAdParams.gravity = Gravity.CENTER;
            }
        }

        if (args.length > 2) {
            int offset = 0;
            // A non-numeric offset is logged and stays 0, so no margin is applied.
            try {
                offset = Integer.parseInt(args[2]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The sign picks the margin: 20 gives topMargin 20, -20 gives bottomMargin 20, and 0
            // sets neither.
            if (offset > 0) {
                bannerAdParams.topMargin = offset;
            } else if (offset < 0) {
                bannerAdParams.bottomMargin = -offset;
            }
        }

        // A view can have only one parent, so it is detached from any earlier container first;
        // adding a view that still has a parent throws IllegalStateException.
        if (mBannerAdView.getParent() != null) {
            ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        }
        activity.addContentView(mBannerAdView, bannerAdParams);
        // ON_OPENED is sent as soon as the view is added, without waiting for any SDK event.
        adCallback.onCallback(PPAdEvent.ON_OPENED, PPAdError.noError());
    }

    public void hide(PPAdCallback adCallback) {
        if (mBannerAdView == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }
        // A view without a parent was either never shown or has already been hidden.
        if (mBannerAdView.getParent() == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW));
            return;
        }
        ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        adCallback.onCallback(PPAdEvent.ON_HIDDEN, PPAdError.noError());
    }

    public void close(PPAdCallback adCallback) {
        if (mBannerAdView == null) {
            adCallback.onCallback(PPAdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }
        if (mBannerAdView.getParent() != null) {
            ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        }
        mBannerAdView.removeAllViews();
        // Destroying releases the AdView's ad resources, so showing a banner again needs another
        // load.
        mBannerAdView.destroy();
        adCallback.onCallback(PPAdEvent.ON_CLOSED, PPAdError.noError());
    }

    /**
     * Adapter class name from the last response, or null when there is no view or no response yet.
     */
    public String mediationName() {
        if (mBannerAdView != null && mBannerAdView.getResponseInfo() != null) {
            return mBannerAdView.getResponseInfo().getMediationAdapterClassName();
        }
        return null;
    }


    @Override
    public void onAdLoaded() {
        Util.log("PPInterstitialAd load mediation: " + mediationName());
        // The listener is set only in load, so these events always go to the callback from the
        // most recent load call.
        mAdCallbackLoad.onCallback(PPAdEvent.ON_LOADED, PPAdError.noError());
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        mAdCallbackLoad.onCallback(PPAdEvent.ON_FAILED, PPAdError.init(loadAdError));
    }

    /**
     * Banner open and close events are not forwarded, because show reports ON_OPENED itself.
     */
    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClosed() {

    }
}
