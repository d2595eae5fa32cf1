/*
 * Wraps the IronSource mediation SDK for interstitial, rewarded video and banner ads, and reports
 * outcomes through the on* methods. Those methods are empty here, so they only have an effect in a
 * subclass that overrides them. initSdk must run first: it starts the SDK and creates the shared
 * listeners, which the V3 methods tag with a callback name before each request. One banner layout
 * is kept at a time. It is created and loaded, attached to the activity's content view, detached
 * to hide it, and destroyed to close it.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.seldalia.play68appsdk.iron.IBannerListener;
import com.seldalia.play68appsdk.iron.IInterstitialListener;
import com.seldalia.play68appsdk.iron.IRewardedVideoLister;

public class IronSourceManager {
    private final Activity mActivity;
    private IronSourceBannerLayout mIronSourceBannerLayout;
    private IInterstitialListener mIInterstitialListener;
    private IRewardedVideoLister mIRewardedVideoLister;
    private IBannerListener mIBannerListener;
    /**
     * Set for three seconds after a rewarded-video show attempt so that repeated taps are
     * rejected; see isTroubleClick.
     */
    private boolean troubleClick = false;

    public static String LOADED = "loaded",
            OPENED = "opened",
            CLOSED = "closed",
            HIDDEN = "hidden",
            DISPLAYED = "displayed",
            CLICKED = "clicked",
            ERROR = "error";

    public IronSourceManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Registers the interstitial and rewarded listeners with the SDK. The banner listener is
     * attached only to a banner layout, when getBannerAsyncV3 creates one.
     */
    public void initSdk(String appKey) {
        IronSource.init(mActivity, appKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);

        mIInterstitialListener = new IInterstitialListener(this);
        mIRewardedVideoLister = new IRewardedVideoLister(this);
        mIBannerListener = new IBannerListener(this);
        IronSource.setInterstitialListener(mIInterstitialListener);
        IronSource.setRewardedVideoListener(mIRewardedVideoLister);
        IronSource.shouldTrackNetworkState(mActivity, true);
    }

    //查询插页广告
    public void loadInterstitialAd() {
        IronSource.loadInterstitial();
    }

    //显示插页广告
    public void showInterstitialAd() {
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    //加载激励视频
    public void loadRewardedVideoAd() {
        // Nothing is requested from the SDK here. The loaded hook fires only when a rewarded video
        // is already available; otherwise the call does nothing.
        if (IronSource.isRewardedVideoAvailable()) {
            onLoaded(IRewardedVideoLister.name);
        }
    }

    //显示激励视频
    public void showRewardedVideoAd() {
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            onError(IRewardedVideoLister.name, -2);
        }
    }

    //显示banner广告
    public void showBannerAd() {
        // Any earlier banner is destroyed first so two banners are not left on screen. This path
        // gives the banner a fresh listener rather than the shared one that the V3 methods set
        // callback names on.
        closeBannerAd();
        // Create banner
        mIronSourceBannerLayout = IronSource.createBanner(mActivity, ISBannerSize.SMART);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mIronSourceBannerLayout.setBannerListener(new IBannerListener(this));
        IronSource.loadBanner(mIronSourceBannerLayout);
        mActivity.addContentView(mIronSourceBannerLayout, layoutParams);
    }

    //移除banner广告
    public void closeBannerAd() {
        // Detaches the banner before destroying it, then clears the field so that
        // showBannerAsyncV3 and closeBannerAsyncV3 later see that no banner exists.
        if (mIronSourceBannerLayout != null) {
            removeBannerFromParent();
            mIronSourceBannerLayout.removeAllViews();
            IronSource.destroyBanner(mIronSourceBannerLayout);
            mIronSourceBannerLayout = null;
        }
    }

    //----------------------------v3新接口--------------------------------

    //加载插页广告
    public void loadInterstitialAdV3(String cbName) {
        // An interstitial that is already ready is reported as loaded at once, without a new
        // request. Otherwise the name is stored on the listener before the load that follows.
        if (IronSource.isInterstitialReady()) {
            onLoaded(cbName);
            return;
        }
        if (mIInterstitialListener != null)
            mIInterstitialListener.setCbName(cbName);
        IronSource.loadInterstitial();
    }

    //显示插页广告
    public void showInterstitialAdV3(String cbName) {
        // The name is set before the ready check so the show is tagged with it. When nothing is
        // ready, the caller gets error 3 at once.
        if (mIInterstitialListener != null)
            mIInterstitialListener.setCbName(cbName);
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        } else
            onError(cbName, 3);
    }

    //加载激励视频
    public void loadRewardedVideoAdV3(String cbName) {

        if (mIRewardedVideoLister != null)
            mIRewardedVideoLister.setCbName(cbName);

        if (IronSource.isRewardedVideoAvailable()) {
            onLoaded(cbName);
        }
    }

    /**
     * Returns false and sets the flag on the first call; any call within the next 3000 ms returns
     * true. For example, taps at 0 s and 1 s give false then true, and a tap at 3.5 s gives false
     * again because the reset on the main thread has run. A reset is posted only on each false
     * return.
     */
    private boolean isTroubleClick() {
        if (troubleClick) return true;
        troubleClick = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> troubleClick = false, 3000);
        return false;
    }

    //显示激励视频
    public void showRewardedVideoAdV3(String cbName) {
        // A repeated tap inside the three-second window is rejected with error -8 before the
        // listener name is changed, so the pending show keeps its name.
        if (isTroubleClick()) {
            onError(cbName, -8);
            return;
        }

        if (mIRewardedVideoLister != null)
            mIRewardedVideoLister.setCbName(cbName);
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            onError(cbName, -2);
        }
    }

    //获取banner广告对象
    public void getBannerAsyncV3(String cbName) {
        // Creates and loads a new banner but does not attach it; showBannerAsyncV3 attaches it.
        // An earlier banner is detached and destroyed first.
        if (mIBannerListener != null)
            mIBannerListener.setCbName(cbName);
        closeBannerAd();
        mIronSourceBannerLayout = IronSource.createBanner(mActivity, ISBannerSize.SMART);
        mIronSourceBannerLayout.setBannerListener(mIBannerListener);
        IronSource.loadBanner(mIronSourceBannerLayout);
    }

    /**
     * Returns whether the banner was attached and has now been detached; hideBannerAsyncV3 uses
     * this result to tell a hide apart from an error.
     */
    private boolean removeBannerFromParent() {
        if (mIronSourceBannerLayout != null && mIronSourceBannerLayout.getParent() != null) {
            ((ViewGroup) mIronSourceBannerLayout.getParent()).removeView(mIronSourceBannerLayout);//先移除先前的位置
            return true;
        }
        return false;
    }

    //添加banner到App
    public void showBannerAsyncV3(String cbName, String displayOption) {
        if (mIBannerListener != null)
            mIBannerListener.setCbName(cbName);
        // -5 means no banner has been created yet, or it has been closed.
        if (mIronSourceBannerLayout == null) {
            onError(cbName, -5);
            return;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        //显示的位置 eGradle:-10 eApp:top:10
        String[] displayOptions = displayOption.split(":");

        // The option holds a prefix, a position and a signed margin, separated by colons; the
        // prefix is never read. "x:top:10" gives top gravity with a 10 px top margin, "x:center"
        // centres the banner, and "x:bottom:-20" keeps the default bottom gravity with a 20 px
        // bottom margin.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (displayOptions.length > 1) {//有设置顶部|中间
            if (displayOptions[1].equals("top"))
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            else if (displayOptions[1].equals("center"))
                layoutParams.gravity = Gravity.CENTER;
        }
        if (displayOptions.length > 2) {//距离顶部|底部
            int distance = 0;
            try {
                // A non-numeric margin is printed and leaves distance at 0, so no margin is set.
                distance = Integer.parseInt(displayOptions[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (distance > 0) {
                layoutParams.topMargin = distance;
            } else if (distance < 0) {
                layoutParams.bottomMargin = -distance;
            }
        }
        // The layout may still be attached from an earlier show, and a view can have only one
        // parent, so it is detached before being added again.
        removeBannerFromParent();
        mActivity.addContentView(mIronSourceBannerLayout, layoutParams);
        onOpened(cbName);
    }

    //将banner广告隐藏
    public void hideBannerAsyncV3(String cbName) {
        if (mIBannerListener != null) {
            mIBannerListener.setCbName(cbName);
        }
        // Hiding only detaches the layout and keeps it, so showBannerAsyncV3 can attach it again.
        // -7 is reported when there is no banner or it is not attached.
        if (removeBannerFromParent()) {
            onHidden(cbName);
        } else {
            onError(cbName, -7);
        }
    }

    //关闭banner广告
    public void closeBannerAsyncV3(String cbName) {
        if (mIBannerListener != null)
            mIBannerListener.setCbName(cbName);
        // -5 is reported when no banner has been created or it has been closed.
        if (mIronSourceBannerLayout != null) {
            removeBannerFromParent();
            mIronSourceBannerLayout.removeAllViews();
            IronSource.destroyBanner(mIronSourceBannerLayout);
            mIronSourceBannerLayout = null;
            onClosed(cbName);
        } else {
            onError(cbName, -5);//未加载
        }
    }

    /**
     * Static forwards of the activity lifecycle to the SDK, for the host to call from its own
     * onPause and onResume.
     */
    public static void onPause(Activity activity) {
        IronSource.onPause(activity);
    }

    public static void onResume(Activity activity) {
        IronSource.onResume(activity);
    }

    public void onLoaded(String cbName) {
    }

    public void onOpened(String cbName) {
    }

    public void onHidden(String cbName) {
    }

    public void onDisplayed(String cbName) {
    }

    public void onClosed(String cbName) {
    }

    public void onClicked(String cbName) {
    }

    public void onError(String cbName, int code) {
    }
}
