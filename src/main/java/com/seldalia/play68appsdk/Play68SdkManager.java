/*
 * Bridges a WebView game to native Android services: page JavaScript calls the
 * @JavascriptInterface methods for login, ads, billing, sharing, dialogs and a key-value save
 * store, and results return through sdkCallbackJson as a {code, data} JSON string evaluated via
 * JavascriptJavaBridge. The constructor fills the static package, version and device fields and
 * starts analytics before anything logs, since realLogEvent dereferences mAnalyticsManager. Login
 * runs startLogin, an upgrade check, the cache or a login screen, then _handleLoginCallback and
 * the policy check. The host must forward lifecycle and activity-result calls. Saved data is
 * cached locally, marked dirty and uploaded by a main-looper job.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.seldalia.play68appsdk.classes.Constants;
import com.seldalia.play68appsdk.classes.SelfDialog;
import com.seldalia.play68appsdk.lib.ACache;
import com.seldalia.play68appsdk.lib.AlarmTimer;
import com.seldalia.play68appsdk.lib.CrossingData;
import com.seldalia.play68appsdk.lib.CrossingVideo;
import com.seldalia.play68appsdk.lib.Device;
import com.seldalia.play68appsdk.lib.EmailApi;
import com.seldalia.play68appsdk.lib.Json;
import com.seldalia.play68appsdk.lib.LangUtils;
import com.seldalia.play68appsdk.lib.Mediation;
import com.seldalia.play68appsdk.lib.PPAlert;
import com.seldalia.play68appsdk.lib.RemoteConfig;
import com.seldalia.play68appsdk.lib.ReportApi;
import com.seldalia.play68appsdk.lib.ShortUri;
import com.seldalia.play68appsdk.lib.SnapsShotBitmap;
import com.seldalia.play68appsdk.lib.Store;
import com.seldalia.play68appsdk.lib.Upgrade;
import com.seldalia.play68appsdk.lib.UserInfoCache;
import com.seldalia.play68appsdk.lib.UserInfoParcelable;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.lib.WeakUtils;
import com.seldalia.play68appsdk.manager.AdMobExtManager;
import com.seldalia.play68appsdk.manager.AdMobManager;
import com.seldalia.play68appsdk.manager.AnalyticsManager;
import com.seldalia.play68appsdk.manager.BillingManager;
import com.seldalia.play68appsdk.manager.EmailActivity;
import com.seldalia.play68appsdk.manager.FacebookLoginManager;
import com.seldalia.play68appsdk.manager.GPLoginManager;
import com.seldalia.play68appsdk.manager.IronSourceManager;
import com.seldalia.play68appsdk.manager.LoginActivity;
import com.seldalia.play68appsdk.manager.SupportActivity;
import com.seldalia.play68appsdk.manager.WebViewManager;
import com.seldalia.play68appsdk.service.FCMService;
import com.seldalia.play68appsdk.service.Play68Request;
import com.seldalia.play68appsdk.service.SaveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Play68SdkManager extends Play68SdkBase {
    /**
     * Filled once by the constructor from _getDeviceId and reused as the guest user id, the
     * fallback id in getUserInfo, and the device value passed to Singular setup and the union-user
     * request; being static, it holds the value from the last constructed manager.
     */
    public static String DEVICE_ID = "";
    /**
     * Request code for LoginActivity, which _startLogin starts when newLogin is set;
     * onActivityResult matches it to read the returned userInfo parcelable.
     */
    private static final int LOGIN_ACTIVITY_CODE = 1018;
    private AlertDialog.Builder mAlertDialog;
    /**
     * Set by the constructor from the running application; it is also the default FileProvider
     * authority, the store target of the upgrade and rating dialogs, and the replacement for the
     * package mark in cross-promotion links.
     */
    public static String PACKAGE_NAME = "";
    /**
     * Kept as a decimal string because _loginWithUpgradeV2 parses it with Integer.parseInt and the
     * version toast prints it; it stays "0" when the package lookup fails.
     */
    public static String VERSION_CODE = "0";
    public static String VERSION_NAME = "";
    /**
     * Read only by the constructor, so it must be changed before construction; when true, initFCM
     * fetches the messaging token and subscribes to the country topic.
     */
    public static Boolean FIREBASE_ENABLE = true;
    /**
     * Login type codes stored in LOGIN_TYPE and sent with the union-user and policy requests;
     * guest is used whenever no user id is known.
     */
    private static final String LOGIN_GUEST = "0";
    public static final String LOGIN_GP = "1";
    public static final String LOGIN_FB = "3";
    /**
     * Updated from the "type" entry of each login result, and reset to guest when
     * _handleLoginCallback falls back to a device id.
     */
    public static String LOGIN_TYPE = LOGIN_GUEST;
    /**
     * Placeholder replaced by the configured email address inside the feedback and support dialog
     * messages.
     */
    public static final String MAIL_TAG = "#MAIL#";
    /**
     * Product details cached by sku id from catalog and purchase queries, so _purchaseAsync and
     * onIabPurchaseFinished can skip a second query for a product already seen.
     */
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    private BillingManager mBillingManager;
    private AdMobManager mAdMobManager;
    private IronSourceManager mIronSourceManager;
    private AnalyticsManager mAnalyticsManager;
    /**
     * Stays null until loadWebView runs; webViewCallback, setKeepScreenOn and coverConfirm check
     * for that before using it.
     */
    private WebViewManager mWebViewManager = null;
    /**
     * General cache behind setItem, getItem and removeItem; mDataCache is a separate named cache
     * holding only the synced save data, so clearing save data leaves these items in place.
     */
    private final ACache mACache;
    private final ACache mDataCache;
    private final Activity mActivity;
    /**
     * Static so the utm_content value parsed by parseInstallReferrer survives until
     * getEntryPointData reads it; it stays empty when no referrer or no utm_content arrived.
     */
    public static String entryPointData = ""; // get app open entryPointData
    /**
     * When non-empty, shareBase64 shortens the store link through ShortUri with this prefix before
     * sharing.
     */
    private String shortUriPrefix;
    private CrossingVideo mCrossingVideo;
    /**
     * Armed by unionPolicy just before it shows the policy dialog and cleared by acceptPolicy, so
     * acceptance is posted at most once per arming and not at all for a policy dialog opened
     * straight from JavaScript.
     */
    private boolean acceptPolicyCall = false;
    private String policyUid = "";
    private Boolean canCallback = false; // set after the first js callback
    private Boolean loginGuest = false; // login allow guest
    /**
     * App info from the last successful emailBind; emailPage refuses to open until it is set.
     */
    private JSONObject mailInfo = null;
    private CustomLogEventHandler mCustomLogEventHandler = null;
    private CustomLoginHandler mCustomLoginHandler = null;
    /**
     * Global JavaScript function that every sdkCallback invokes, read from a string resource and
     * replaceable through setSdkCallbackName.
     */
    private String sdkCallbackName;
    private JavascriptJavaBridge mJavascriptInterface;
    private String mWebViewLoadUrl; // webview load url
    private Boolean debugMode = false; // whether allow to debug
    private Boolean onlyGuest = false; // only guest login
    private Boolean loginOnly = true; // only login
    private Boolean loginRandom = false; // guest login random
    private Boolean enableUnionUser = false; // enable union user
    private Boolean enableCacheJob = false; // whether enable use background job to cache data
    private Map<String, String> mUserInfo = null;
    private Map<String, String> mUnionUserInfo = null;
    private Boolean newLogin = false;
    private int checkUpgradeVersion = 1; // 2, new check upgrade api; other values, version check
    /**
     * Separator placed between a purchase signature and the Base64 of its original JSON in
     * signedRequest, so a receiver can split the two parts apart.
     */
    private final String billSP = "--GP--";
    /**
     * Keys written by setData and not yet confirmed by the server; a concurrent set because bridge
     * calls arrive on a WebView thread while the upload job runs on the main looper, and _saveData
     * removes each key the server returns.
     */
    private final Set<String> dataKeyList = ConcurrentHashMap.newKeySet();
    /**
     * Both ids must be non-empty for initData to set isInitDataParams; until then setData and
     * getData answer -3.
     */
    private String setDataAppId = "";
    private String setDataUId = "";
    private boolean isInitDataParams = false;
    private Handler runHandler;
    /**
     * Delay in seconds between upload runs: reset to 10 whenever dirty keys exist and raised by
     * one on each idle run, so an idle job waits 11, 12, 13 seconds and so on.
     */
    private int jobTime = 10; // second
    /**
     * Set when the server answers 99 so the looping runnable stops rescheduling itself;
     * runBackgroundJob clears it again.
     */
    private boolean stopBackgroundJob = false;
    /**
     * Key inside mDataCache holding the data version that getDataVerCode sends with each upload.
     */
    private final String verCodeKey = "play68-data-ver-code";
    /**
     * Sent as the force flag of every upload; coverConfirm sets it to "yes" when the user keeps
     * local data, and _saveData resets it to "no" after a save that returns keys.
     */
    private String forceSetData = "no";
    /**
     * Static, so the game view registered by setGLSurfaceView is shared by all instances;
     * shareBase64 only takes snapshots when it is non-null.
     */
    private static GLSurfaceView mGLSurfaceView;
    /**
     * Authority handed to FileProvider.getUriForFile; it must match a provider declared in the
     * manifest, otherwise getUriForFile throws and shareBitmap falls back to sharing text only.
     */
    private String fileAuthority;
    private final RemoteConfig mRemoteConfig;

    /**
     * Order matters here: the activity is registered and the caches built first, the static
     * package, version and device fields are filled before initAnalyticsManager passes DEVICE_ID
     * to Singular, and analytics exists before initInstallReferrer, initAdMobV2Manager and
     * initFCM, whose callbacks may log events. The game status is then reported and the current
     * version toasted.
     */
    public Play68SdkManager(Activity activity, JavascriptJavaBridge javaBridge) {
        super(activity);
        LangUtils.checkLanguage(activity);
        this.mActivity = activity;
        WeakUtils.setMainActivity(this.mActivity);
        this.mJavascriptInterface = javaBridge;
        this.mACache = ACache.get(this.mActivity);
        this.mDataCache = ACache.get(this.mActivity, "DataCache");
        PACKAGE_NAME = activity.getApplication().getPackageName();
        VERSION_CODE = getVersionCode();
        VERSION_NAME = Device.getVersionName(activity);
        DEVICE_ID = _getDeviceId();
        AdMobManager.initMobileAds(this.mActivity);
        initAnalyticsManager();
        sdkCallbackName = this.mActivity.getString(R.string.sdk_callback_name);
        // Default authority; setFileAuthority can replace it after construction.
        fileAuthority = PACKAGE_NAME;
        initInstallReferrer();
        initAdMobV2Manager();
        if (FIREBASE_ENABLE) {
            initFCM();
        }
        mRemoteConfig = new RemoteConfig(activity);
        // Fetches once with no listener; remoteConfig asks again later with a callback.
        mRemoteConfig.getConfig(null);
        // report game status
        ReportApi.reportInThread(activity, "");
        // current version tips
        versionTips();
    }

    public void setCustomLoginHandler(CustomLoginHandler handle) {
        mCustomLoginHandler = handle;
    }

    void setFileAuthority(String authority) {
        this.fileAuthority = authority;
    }

    /**
     * Reads the install referrer once: on OK the referrer string goes to parseInstallReferrer and
     * the connection is closed; every other response code and a disconnect are ignored, leaving
     * entryPointData empty.
     */
    private void initInstallReferrer() {
        try {
            final InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(mActivity).build();
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = installReferrerClient.getInstallReferrer();
                                parseInstallReferrer(response.getInstallReferrer());
                                installReferrerClient.endConnection();
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                            break;
                    }
                }
                @Override
                public void onInstallReferrerServiceDisconnected() { }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overrides the javascript_load_url resource for the next loadWebView call; an empty or null
     * value keeps the resource URL.
     */
    public void setLoadUrl(String url) {
        this.mWebViewLoadUrl = url;
    }

    public void setEnableCacheJob(Boolean bool) {
        this.enableCacheJob = bool;
    }

    public void setDebugMode(Boolean bool) {
        this.debugMode = bool;
    }

    /**
     * Builds a fresh WebViewManager, turns on its refresh button and content debugging in debug
     * mode, and loads the chosen URL with this object exposed under the javascript_interface_name
     * resource. The periodic save-data upload starts here only if setEnableCacheJob(true) was
     * called beforehand.
     */
    public void loadWebView(JavascriptJavaBridge javaBridge) {
        this.mJavascriptInterface = javaBridge;
        String url;
        if (!TextUtils.isEmpty(this.mWebViewLoadUrl)) {
            url = this.mWebViewLoadUrl;
        } else {
            url = mActivity.getString(R.string.javascript_load_url);
        }
        this.mWebViewManager = new WebViewManager(this.mActivity);
        if (this.debugMode) {
            this.mWebViewManager.setRefreshButton(true);
            this.mWebViewManager.setWebContentDebug(true);
        }
        this.mWebViewManager.loadWebView(Play68SdkManager.this,
                this.mActivity.getString(R.string.javascript_interface_name), url);
        if (this.enableCacheJob) {
            runBackgroundJob();
        }
    }

    /**
     * Runs raw script in the loaded page; before loadWebView it only logs an error.
     */
    public void webViewCallback(final String script) {
        if (mWebViewManager != null) {
            mWebViewManager.webViewCallback(script);
        } else {
            Util.error("WebViewManager not load");
        }
    }

    public void setKeepScreenOn(Boolean bool) {
        if (mWebViewManager != null) {
            mWebViewManager.setKeepScreenOn(bool);
        }
    }

    void setSdkCallbackName(String name) {
        this.sdkCallbackName = name;
    }

    /**
     * Public and not called by the constructor, so mAdMobManager stays null until the host calls
     * it; every ad call prefers AdMob and reaches IronSource only while this has not been called.
     * Each callback reports "name:tag" with the event code to JavaScript and logs an ad analytics
     * event.
     */
    public void initAdMobManager() {
        this.mAdMobManager = new AdMobManager(this.mActivity) {
            @Override
            public void onError(String name, int errorCode) {
                sdkCallbackJson(name, ERROR, errorCode);
                adSdkEvent("code", "none", errorCode);
            }
            @Override
            public void onLoaded(String name) {
                sdkCallbackJson(name, LOADED, 0);
                adSdkEvent("code", "none", 0);
            }
            @Override
            public void onOpened(String name) {
                sdkCallbackJson(name, OPENED, 0);
                mediationLog(name, null);
            }
            @Override
            public void onOpened(String name, String adName, String adapterName) {
                sdkCallbackJson(name, OPENED, 0);
                mediationLog(adName, adapterName);
            }
            @Override
            public void onClosed(String name) {
                sdkCallbackJson(name, CLOSED, 0);
            }
            @Override
            public void onHidden(String name) {
                sdkCallbackJson(name, HIDDEN, 0);
            }

            @Override
            public void onLogEvent(String eventName) {
                // The inner event is logged one second later on the main looper rather than at
                // once.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    realLogEvent(eventName, null, null, AnalyticsManager.LOG_INNER);
                }, 1000L);
            }
        };
    }

    /**
     * Routes every event raised by the singleton AdMobExtManager into analytics as an inner event.
     */
    private void initAdMobV2Manager() {
        AdMobExtManager.getInstance().init(mActivity, (eventName, params) -> {
            realLogEvent(eventName, null, params, AnalyticsManager.LOG_INNER);
        });
    }

    /**
     * Hands the messaging token to analytics once it arrives, skipping it when analytics is
     * missing, and subscribes to a topic named by getCountryCode, for example "us".
     */
    private void initFCM() {
        FCMService.fcmToken(token -> {
            if (mAnalyticsManager != null) mAnalyticsManager.logFCMToken(token);
        });
        FCMService.subscribeTopic(getCountryCode());
    }

    /**
     * Builds a mediation label for an opened ad: an adapter name from the callback wins, otherwise
     * the manager's stored mediation name is used, and Mediation.formatName tags it BN, rw or it
     * by slot. Names other than banner, rewarded_video and interstitial give an empty label, so
     * nothing is logged.
     */
    private void mediationLog (String name, String adapterName) {
        if (name == null) {
            return;
        }
        String mediationName = "";
        switch (name) {
            case "banner":
                mediationName = Mediation.formatName(TextUtils.isEmpty(adapterName) ?
                        mAdMobManager.getBannerMediationName() : adapterName, "BN");
                break;
            case "rewarded_video":
                mediationName = Mediation.formatName(TextUtils.isEmpty(adapterName) ?
                        mAdMobManager.getRewardVideoMediationName() : adapterName, "rw");
                break;
            case "interstitial":
                mediationName = Mediation.formatName(TextUtils.isEmpty(adapterName) ?
                        mAdMobManager.getInterstitialMediationName() : adapterName, "it");
                break;
        }
        if (!TextUtils.isEmpty(mediationName)) {
            adSdkEvent ("mediation", mediationName, 0);
        }
    }

    /**
     * Package-private; IronSource serves a slot only while mAdMobManager is null, and its
     * callbacks report to JavaScript without logging ad analytics events.
     */
    void initIronSourceManager(String appKey) {
        mIronSourceManager = new IronSourceManager (this.mActivity) {
            @Override
            public void onError(String name, int errorCode) {
                sdkCallbackJson(name, ERROR, errorCode);
            }
            @Override
            public void onLoaded(String name) {
                sdkCallbackJson(name, LOADED, 0);
            }
            @Override
            public void onOpened(String name) {
                sdkCallbackJson(name, OPENED, 0);
            }
            @Override
            public void onClicked(String name) {
                sdkCallbackJson(name, CLICKED, 0);
            }
            @Override
            public void onClosed(String name) {
                sdkCallbackJson(name, CLOSED, 0);
            }
            @Override
            public void onDisplayed(String name) {
                sdkCallbackJson(name, DISPLAYED, 0);
            }
            @Override
            public void onHidden(String name) {
                sdkCallbackJson(name, HIDDEN, 0);
            }
        };
        mIronSourceManager.initSdk(appKey);
    }

    /**
     * Wraps a code and a data value as {"code":..., "data":...}; org.json drops a key whose value
     * is null, so null data leaves only the code in the JSON.
     */
    private void sdkCallbackJson(String name, int code, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdkCallback(name, json.toString());
    }

    /**
     * Overload for ad events: the slot name and tag are joined as name + ":" + tag to form the
     * callback name, and no data is sent.
     */
    private void sdkCallbackJson(String name, String tag, int code) {
        sdkCallbackJson(name + ":" + tag, code, null);
    }

    /**
     * Null or empty names are dropped. The first delivered callback sets canCallback, which gates
     * the lifecycle notifications sent from onPause, onResume and onDestroy.
     */
    private void sdkCallback(String name, String json) {
        if ((name == null) || (name.equals(""))) {
            return;
        }
        if (!canCallback) {
            canCallback = true;
        }
        // escape for the single-quoted js string literals
        String safeName = name.replace("\\", "\\\\").replace("'", "\\'");
        // Both strings are escaped the same way; backslashes are doubled before quotes are escaped
        // so the backslash added before each quote is not doubled again, e.g. a\b's becomes
        // a\\b\'s inside the quotes.
        String safeJson = json.replace("\\", "\\\\").replace("'", "\\'");
        // The resulting call is sdkCallbackName('name', 'json'), so JavaScript receives the JSON
        // as a string that it must parse itself.
        jsCallback(this.sdkCallbackName, "'" + safeName + "', '" + safeJson + "'");
    }

    /**
     * A typeof guard makes a page without the callback log a console error instead of throwing;
     * nothing runs when no bridge is set.
     */
    private void jsCallback(final String callback, final String json) {
        String javascript = "if (typeof " + callback + " !== 'undefined') {" +
                callback + "(" + json + ");} else {console.error('" + callback + " undefined')}";
        if (mJavascriptInterface != null) {
            mJavascriptInterface.evalString(javascript);
        }
    }

    /**
     * Selects the retry-or-guest dialog after a failed Google login instead of retry-or-quit.
     */
    public void setLoginGuest(Boolean bool) {
        this.loginGuest = bool;
    }

    /**
     * When set, _startLogin skips every login and answers with a guest user built from the device
     * id.
     */
    public void setOnlyGuest(Boolean bool) {
        this.onlyGuest = bool;
    }

    /**
     * When set, the quit button of the failed-login dialog gets the DIALOG_BUTTON_NONE label
     * instead of Quit.
     */
    public void setLoginOnly(Boolean bool) {
        this.loginOnly = bool;
    }

    /**
     * When set, guest ids come from _getRandomDeviceId instead of DEVICE_ID and the union-user
     * request is skipped.
     */
    public void setLoginRandom(Boolean bool) {
        this.loginRandom = bool;
    }

    /**
     * Enables the server union-user exchange in _handleLoginCallback, except in debug or
     * random-guest mode.
     */
    public void setEnableUnionUser(Boolean bool) {
        this.enableUnionUser = bool;
    }

    /**
     * Routes activity results: the Google sign-in code goes to mGPLoginManager, the LoginActivity
     * code reads the userInfo parcelable, and any other code goes to the Facebook manager when one
     * exists. A failed Google result shows either the retry-or-guest or the retry-or-quit dialog,
     * and the progress bar is finished in both cases.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mGPLoginManager != null && requestCode == GPLoginManager.REQUEST_CODE) {
            Map<String, String> userMap = mGPLoginManager.handleActivityResult(requestCode, resultCode, data);
            if (userMap != null) {
                this.mUserInfo = userMap;
                handleLoginCallback(userMap);
            } else {
                // The Guest choice passes the last known mUserInfo, which is null when no login
                // has succeeded, so _handleLoginCallback then falls back to a device-id guest.
                if (loginGuest) {
                    // retry or guest login
                    confirmNew(this.mUserInfo);
                } else {
                    // retry or quit
                    confirmQuit(this.loginOnly);
                }
            }
            finishProgressBar();
        } else if (LOGIN_ACTIVITY_CODE == requestCode) {
            Bundle bundle = null;
            if (data != null) bundle = data.getExtras();
            Map<String, String> userMap = null;
            if (bundle != null) {
                UserInfoParcelable parcelData = bundle.getParcelable("userInfo");
                if (parcelData != null) {
                    userMap = parcelData.map;
                }
            }
            if (userMap != null) {
                this.mUserInfo = userMap;
                handleLoginCallback(userMap);
            } else {
                // No user came back from LoginActivity, so login restarts after 800 ms with the
                // same JavaScript callback.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    startLogin(loginCallback);
                }, 800L);
            }
        } else {
            if (mFacebookLoginManager != null) {
                mFacebookLoginManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void confirm (final Map<String, String> userInfo) {
        if (mAlertDialog != null) { return; }
        mAlertDialog = new AlertDialog.Builder(this.mActivity);
        mAlertDialog.setTitle(this.mActivity.getString(R.string.user_login_title));
        mAlertDialog.setMessage(this.mActivity.getString(R.string.user_login_fail));
        mAlertDialog.setCancelable(false);
        mAlertDialog.setPositiveButton("Retry Login", (dialog, which) -> {
            if (!newLogin) { startLogin(loginCallback); }
            mAlertDialog = null;
        });
        mAlertDialog.setNegativeButton("Guest", (dialog, which) -> {
            handleLoginCallback(userInfo);
            mAlertDialog = null;
        });
        mAlertDialog.show();
    }

    // retry login or guest login
    private void confirmNew (final Map<String, String> userInfo) {
        // Retry restarts login only on the Google path; with newLogin set it just closes the
        // dialog. The dialog appears only while the activity is live.
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle(this.mActivity.getString(R.string.user_login_title));
        dialog.setMessage(this.mActivity.getString(R.string.user_login_fail));
        dialog.setYesOnclickListener("Retry Login", () -> {
            if (!newLogin) { startLogin(loginCallback); }
            dialog.dismiss();
        });
        dialog.setNoOnclickListener("Guest", () -> {
            handleLoginCallback(userInfo);
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    // retry login or quit
    private void confirmQuit (Boolean loginOnly) {
        // With loginOnly true the second button gets the DIALOG_BUTTON_NONE label instead of Quit;
        // Retry behaves as in confirmNew.
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle(this.mActivity.getString(R.string.user_login_title));
        dialog.setMessage(this.mActivity.getString(R.string.user_login_fail));
        dialog.setYesOnclickListener("Retry Login", () -> {
            if (!newLogin) { startLogin(loginCallback); }
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(loginOnly ? Constants.DIALOG_BUTTON_NONE : "Quit", () -> {
            quit();
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Toasts "label: name (code)" built from the pp_current_version resource, VERSION_NAME and
     * VERSION_CODE.
     */
    private void versionTips () {
        String versionName = String.format("%s: %s (%s)",
                mActivity.getString(R.string.pp_current_version),
                VERSION_NAME, VERSION_CODE);
        Util.toast(this.mActivity, versionName);
    }

    /**
     * Caches a non-null user for the next start, then hands the result to a custom login handler
     * when one is set, which ends the flow with no JavaScript callback or events. Without a
     * handler, an empty loginCallback stops here; otherwise the Google manager's result code, or 0
     * without one, is passed on.
     */
    private void handleLoginCallback (Map<String, String> userInfo) {
        if (userInfo != null) {
            UserInfoCache.save(this.mActivity, userInfo);
        }
        if (this.mCustomLoginHandler != null) {
            this.mCustomLoginHandler.onFinish(userInfo);
            return;
        }
        if (loginCallback.equals("")) {
            return;
        }
        int resultCode = 0;
        if (mGPLoginManager != null) {
            resultCode = mGPLoginManager.RESULT_CODE;
        }
        commonSdkEvent("login_call_success");
        _handleLoginCallback(userInfo, resultCode);
    }

    /**
     * Normalises the user: id, sanitised name, photo and type are read when present, and a missing
     * id turns the result into a guest with a device or random id, result code 0 and the id as
     * name. With union users enabled the server maps the user to an open id and JavaScript gets
     * that user asynchronously; otherwise it gets the local user at once.
     */
    private void _handleLoginCallback(final Map<String, String> userInfo, int resultCode) {
        String userId = null;
        String userName = null, userPhoto = "";
        if (userInfo != null) {
            try {
                userId = userInfo.get("id");
                userName = Util.safeString (userInfo.get("name"));
                userPhoto = userInfo.get("photo");
                String type = userInfo.get("type");
                if(type != null) {
                    LOGIN_TYPE = type;
                }
            } catch (Exception ee) { ee.printStackTrace(); }
        }
        if (userId == null) {
            resultCode = 0;
            if (loginRandom) {
                userId = _getRandomDeviceId();
            } else {
                userId = DEVICE_ID;
            }
            LOGIN_TYPE = LOGIN_GUEST;
            userName = userId;
        }
        JSONObject result = GPLoginManager.userJson(userId, userName, userPhoto, null);
        if (enableUnionUser && !debugMode && !loginRandom) {
            // A failed request shows the body as a tip and never calls JavaScript back; success
            // needs code 0 with data.open_id, name and avatar, a non-zero code shows data.msg, and
            // any parse error ends in a generic tip.
            SaveData.unionUser(userId, userName, userPhoto, PACKAGE_NAME, DEVICE_ID, LOGIN_TYPE, (res, body) -> {
                if (!res) {
                    PPAlert.getInstance().provideTips(this.mActivity, body);
                    return;
                }
                this.mActivity.runOnUiThread(() -> {
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                        int code = json.getInt("code");
                        JSONObject data = json.getJSONObject("data");
                        if(code == 0) {
                            String openId = data.optString("open_id", "");
                            String openName = data.optString("name", "");
                            String avatar = data.optString("avatar", "");
                            mUnionUserInfo = GPLoginManager.userMap(openId, openName, avatar, null);
                            JSONObject jsonUserInfo = new JSONObject(mUnionUserInfo);
                            commonSdkEvent("login_union");
                            sdkCallbackJson(loginCallback, 0, jsonUserInfo);
                            unionPolicy(openId);
                            return;
                        } else {
                            String message = data.getString("msg");
                            PPAlert.getInstance().provideTips(this.mActivity, message);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PPAlert.getInstance().provideTips(this.mActivity, "Parse server json data error");
                });
            });
        } else {
            // The policy check runs before the callback here, while the union branch starts it
            // with the open id instead of the local id.
            unionPolicy(userId);
            sdkCallbackJson(loginCallback, resultCode, result);
        }
        commonSdkEvent("login_callback");
        saveUserToken(userId, userName);
    }

    /**
     * Sends the current messaging token with the user id and name to the server and only logs the
     * answer; nothing is sent without a user id or before a token exists.
     */
    private void saveUserToken(String userId, String userName) {
        if (userId == null) return;
        String userPhoto = "";
        if (userName != null) userPhoto = userName;
        String token = FCMService.getFCMToken();
        if (token == null) return;
        SaveData.saveToken(token, userId, userPhoto, PACKAGE_NAME, (res, body) -> {
            Util.log("save token result: " + body);
        });
    }

    static void setGLSurfaceView(GLSurfaceView view) {
        mGLSurfaceView = view; // game surface view used for snapshots
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info; any exception counts as not debuggable.
     */
    public static boolean isApkInDebug(Context context) {
        boolean isDebug;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            isDebug = false;
        }
        return isDebug;
    }

    /**
     * Opens the ad test suite after the given number of seconds on the main looper, e.g. 5 becomes
     * a 5000 ms delay.
     */
    public void loadAdTestSuite(String deviceId, int second) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Util.log("Test Suite will be load at: " + second + "s later");
            AdMobExtManager.loadTestSuite(mActivity, deviceId);
        }, second * 1000);
    }

    /**
     * Forwards pause to each ad and promo component that exists, flushes dirty save data once when
     * the cache job is enabled, and notifies JavaScript only after a first callback has gone out.
     */
    public void onPause() {
        if (this.mAdMobManager != null) {
            mAdMobManager.onPause();
        }
        if (mIronSourceManager != null) {
            mIronSourceManager.onPause (this.mActivity);
        }
        if (mCrossingVideo != null) {
            mCrossingVideo.onPause();
        }
        AdMobExtManager.getInstance().onPause();
        PPAlert.getInstance().onPause();
        if(enableCacheJob) {
            backgroundSaveData();
        }
        if (canCallback) {
            sdkCallback("onPause", "");
        }
    }

    /**
     * Re-registers the activity with WeakUtils before resuming the ad, analytics and promo
     * components.
     */
    public void onResume() {
        WeakUtils.setMainActivity(this.mActivity);
        if (this.mAdMobManager != null) {
            mAdMobManager.onResume();
        }
        if (this.mIronSourceManager != null) {
            mIronSourceManager.onResume(this.mActivity);
        }
        if (this.mAnalyticsManager != null) {
            this.mAnalyticsManager.onResume();
        }
        if (mCrossingVideo != null) {
            mCrossingVideo.onResume();
        }
        AdMobExtManager.getInstance().onResume();
        PPAlert.getInstance().onResume();
        if (canCallback) {
            sdkCallback("onResume", "");
        }
    }

    public void onBackPressed() {
        if (this.mAdMobManager != null) {
            mAdMobManager.onBackPressed();
        }
        AdMobExtManager.getInstance().onBackPressed();
    }

    /**
     * Billing is destroyed and cleared first, so later billing calls answer -1 until onReady
     * builds a new manager; JavaScript is notified before the web view is destroyed.
     */
    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
            mBillingManager = null;
        }
        if (canCallback) {
            sdkCallback("onPause", "");
        }
        if (this.mWebViewManager != null) {
            this.mWebViewManager.destroy();
        }
        if (this.mAdMobManager != null) {
            mAdMobManager.onDestroy();
        }
        AdMobExtManager.onDestroy();
    }

    /**
     * Firebase analytics always starts; Facebook analytics only with a facebook_app_id resource,
     * and Singular only when both its key and secret resources are non-empty. sdk_init is logged
     * last because realLogEvent needs mAnalyticsManager.
     */
    private void initAnalyticsManager() {
        mAnalyticsManager = new AnalyticsManager(this.mActivity);
        mAnalyticsManager.initFireBaseAnalytics();
        if (!TextUtils.isEmpty(this.mActivity.getString(R.string.facebook_app_id))) {
            mAnalyticsManager.initFacebookAnalytics();
        }
        String sApiKey = this.mActivity.getString(R.string.singular_api_key);
        String sSecret = this.mActivity.getString(R.string.singular_secret);
        if (!TextUtils.isEmpty(sApiKey) && !TextUtils.isEmpty(sSecret)) {
            mAnalyticsManager.initSingular(sApiKey, sSecret, DEVICE_ID);
        }
        commonSdkEvent("sdk_init");
    }

    /**
     * Chooses LoginActivity over the base Google login in _startLogin, and stops the Retry buttons
     * from restarting login.
     */
    public void setNewLogin(Boolean bool) {
        newLogin = bool;
    }

    /**
     * Starts the base-class Google login directly, bypassing the cache and upgrade checks; its
     * result arrives in onActivityResult.
     */
    public void startGPLogin() {
        super.startLogin();
    }

    /**
     * Starts Facebook login through the base class; success stores and reports the user like any
     * other login, failure only toasts the error.
     */
    public void startFbLogin() {
        super.startFBLogin((userInfo, errorMsg) -> {
            finishProgressBar();
            if(userInfo != null) {
                mUserInfo = userInfo;
                handleLoginCallback(userInfo);
            } else {
                Util.toast(mActivity, errorMsg);
            }
        });
    }

    /**
     * The referrer is a query string such as utm_source=x&utm_content=abc, possibly
     * percent-encoded, so it is decoded and appended to a store URL to let Uri parse it;
     * utm_content abc then becomes entryPointData. An empty referrer or missing utm_content keeps
     * the previous value.
     */
    public static void parseInstallReferrer(String referrer) {
        if (TextUtils.isEmpty(referrer)) { return; }
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?" + Uri.decode(referrer));
        String contentData = uri.getQueryParameter("utm_content");
        if (!TextUtils.isEmpty(contentData)) {
            entryPointData = contentData;
        }
    }

    public void setShortUriPrefix(String uriPrefix) {
        shortUriPrefix = uriPrefix;
    }

    public void setCustomLogEventHandler(CustomLogEventHandler handler) {
        this.mCustomLogEventHandler = handler;
    }

    /**
     * Builds the store link that carries contentData back through the install referrer: the UTM
     * pairs are encoded into one query string, substring(1) cuts its leading '?', and the rest
     * becomes the referrer parameter beside the package id. After an install, parseInstallReferrer
     * reads utm_content from it.
     */
    private String getShareUri(String contentData) {
        Uri.Builder paramBuilder = new Uri.Builder();
        paramBuilder.appendQueryParameter("utm_source", "games-share.example");
        paramBuilder.appendQueryParameter("utm_medium", "share");
        paramBuilder.appendQueryParameter("utm_term", "share");
        paramBuilder.appendQueryParameter("utm_content", contentData);
        paramBuilder.appendQueryParameter("utm_campaign", this.mActivity.getString(R.string.app_name));
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath("https://play.google.com/store/apps/details");
        builder.appendQueryParameter("id", mActivity.getApplication().getPackageName());
        builder.appendQueryParameter("referrer", paramBuilder.toString().substring(1));
        return builder.toString();
    }

    public void setCheckUpgradeVersion(int version) {
        checkUpgradeVersion = version;
    }

    /**
     * Uses the long version code on Android P and later and the int field before that; any lookup
     * failure yields "0".
     */
    private String getVersionCode() {
        long code = 0;
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = pi.getLongVersionCode();
            } else {
                code = pi.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(code);
    }

    /**
     * A forced upgrade gives the later button the DIALOG_BUTTON_NONE label and its update button
     * opens the store without dismissing, so the dialog stays up; a soft upgrade can be dismissed
     * with the later button.
     */
    private void upgradeConfirm(final Boolean force) {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle (this.mActivity.getString(R.string.pp_new_version_title));
        dialog.setMessage(this.mActivity.getString(force ?
                R.string.pp_new_version_msg_force : R.string.pp_new_version_msg));
        dialog.setYesOnclickListener(this.mActivity.getString(R.string.pp_version_button_update), () -> {
            openMarket(PACKAGE_NAME);
        });
        dialog.setNoOnclickListener( force ? Constants.DIALOG_BUTTON_NONE :
                this.mActivity.getString(R.string.pp_version_button_later), dialog::dismiss);
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    private void _loginWithUpgrade() {
        Play68Request.checkUpgrade(PACKAGE_NAME, VERSION_CODE, (res, body) -> {
            if (res && body != null) {
                if (body.equals("force")) {
                    mActivity.runOnUiThread(() -> {
                        upgradeConfirm(true);
                    });
                    return;
                } else if (body.equals("tips")) {
                    mActivity.runOnUiThread(() -> {
                        upgradeConfirm(false);
                    });
                }
            }
            commonSdkEvent("login_check_update");
            mActivity.runOnUiThread(() -> {
                _startLogin();
            });
        });
    }

    /**
     * Logs the check, then lets Upgrade decide: its first callback continues login on the UI
     * thread, its second opens this app's store page instead.
     */
    private void _loginWithCheckVersion() {
        commonSdkEvent("login_check_update");
        Upgrade.checkVersionInThread(this.mActivity, PACKAGE_NAME, () -> {
            mActivity.runOnUiThread(() -> {
                _startLogin();
            });
        }, () -> {
            mActivity.runOnUiThread(() -> {
                openMarket(PACKAGE_NAME);
            });
        });
    }

    /**
     * Asks the server for the newest version for this country; when it is above ours, update above
     * 0 shows the blocking dialog and stops login, while update 0 shows a soft dialog and login
     * continues. E.g. local 12, server 15, update 1 blocks; update 0 warns and continues. A failed
     * request shows the body as a tip and login does not continue.
     */
    private void _loginWithUpgradeV2() {
        Play68Request.checkUpgradeV2(getCountryCode(), (res, body) -> {
            if (res && body != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                } catch (Exception e) { e.printStackTrace(); }
                int verInt = Integer.parseInt(VERSION_CODE); // 当前系统的版本
                int serverVersion = 0;
                int serverMode = 0;
                // Missing or non-numeric fields leave serverVersion at 0, which counts as no newer
                // version.
                if(json != null) {
                    try {
                        String ver = json.getString("version"); // 对应系统中的最新版本
                        String mode = json.getString("update");
                        serverVersion = Integer.parseInt(ver);
                        serverMode = Integer.parseInt(mode);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                if (serverVersion > 0 && verInt < serverVersion) {
                    if (serverMode > 0) {
                        mActivity.runOnUiThread(() -> {
                            upgradeConfirm(true);
                        });
                        return;
                    }
                    mActivity.runOnUiThread(() -> {
                        upgradeConfirm(false);
                    });
                }
                commonSdkEvent("login_check_update");
                mActivity.runOnUiThread(() -> {
                    _startLogin();
                });
                return;
            }
            PPAlert.getInstance().provideTips(this.mActivity,
                    body == null ? "body is null" : body);
        });
    }

    /**
     * Guest-only or debug mode answers at once with a guest user. Otherwise a cached user from an
     * earlier login is reported without any network login, and only when none is cached does login
     * start through LoginActivity or the base Google flow.
     */
    private void _startLogin() {
        if (onlyGuest || debugMode) {
            _handleLoginCallback (null, 0);
            return;
        }
        Map<String, String> userMap = UserInfoCache.load(this.mActivity);
        if(userMap != null) {
            this.mUserInfo = userMap;
            commonSdkEvent("login_from_cache");
            _handleLoginCallback(userMap, 0);
        } else {
            if (newLogin) {
                Intent intent = new Intent(this.mActivity, LoginActivity.class);
                intent.putExtra("name", loginCallback);
                this.mActivity.startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
            } else {
                super.startLogin();
            }
        }
    }

    /**
     * Stores the callback name that every later login result is sent to, then runs the upgrade
     * check chosen by checkUpgradeVersion unless Util.DISABLE_UPGRADE_CHECK skips it.
     */
    @JavascriptInterface
    public void startLogin(String callback) {
        this.loginCallback = callback;
        commonSdkEvent("login_start");
        if (!Util.DISABLE_UPGRADE_CHECK) {
            if (checkUpgradeVersion == 2) {
                _loginWithUpgradeV2();
            } else {
                _loginWithCheckVersion();
            }
        } else {
            _startLogin();
        }
    }

    @JavascriptInterface
    public String getEntryPointData() {
        return entryPointData;
    }

    /**
     * Answers "yes" when AdMob has initialised or an IronSource manager exists, otherwise an empty
     * string.
     */
    @JavascriptInterface
    public String isSupportAd() {
        if(Util.IS_AD_MOB_INIT) {
            return "yes";
        } else if (this.mIronSourceManager != null) {
            return "yes";
        }
        return "";
    }

    /**
     * Loading runs on the UI thread because bridge calls arrive on a WebView thread; AdMob is used
     * when its manager exists, else IronSource, else nothing happens.
     */
    @JavascriptInterface
    public void getInterstitialAdAsync(final String adId) {
        Util.log("getInterstitialAdAsync " + adId);
        adSdkEvent("get_inter", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.loadInterstitialAd(adId);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadInterstitialAd();
            }
        });
    }

    @JavascriptInterface
    public void getRewardedVideoAsync(final String adId) {
        Util.log("getRewardedVideoAsync " + adId);
        adSdkEvent("get_reward", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.loadRewardedVideoAd(adId);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadRewardedVideoAd();
            }
        });
    }

    /**
     * Only "interstitial" and "rewarded_video" do anything, and the show event is logged whichever
     * network handled the call, including none.
     */
    @JavascriptInterface
    public void showAsync(final String adType) {
        Util.log("showAsync " + adType);
        mActivity.runOnUiThread(() -> {
            if (adType.equals("interstitial")) {
                if (null != this.mAdMobManager) {
                    mAdMobManager.showInterstitialAd();
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showInterstitialAd();
                }
                adSdkEvent("show_inter", "none", 0);
            } else if (adType.equals("rewarded_video")) {
                if (null != this.mAdMobManager) {
                    mAdMobManager.showRewardedVideoAd();
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showRewardedVideoAd();
                }
                adSdkEvent("show_reward", "none", 0);
            }
        });
    }

    @JavascriptInterface
    public void getBannerAsync(final String adId) {
        Util.log("getBannerAsync " + adId);
        adSdkEvent("get_banner", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.showBannerAd(adId);
            } else if(mIronSourceManager != null) {
                mIronSourceManager.showBannerAd();
            }
        });
    }

    @JavascriptInterface
    public void closeBannerAsync() {
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.closeBannerAd();
            } else if(mIronSourceManager != null) {
                mIronSourceManager.closeBannerAd();
            }
        });
    }

    /**
     * V3 calls pass a callback name through to the manager, which uses it for its own replies.
     */
    @JavascriptInterface
    public void getInterstitialAdAsyncV3(final String cbName, final String adId) {
        Util.log("getInterstitialAdAsyncV3 " + cbName + " adId: " + adId);
        adSdkEvent("get_inter", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.loadInterstitialAdV3(cbName, adId);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadInterstitialAdV3(cbName);
            }
        });
    }

    @JavascriptInterface
    public void getRewardedVideoAsyncV3(final String cbName, final String adId) {
        Util.log("getRewardedVideoAsyncV3 " + cbName + " adId: " + adId);
        adSdkEvent("get_reward", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.loadRewardedVideoAdbV3(cbName, adId);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadRewardedVideoAdV3(cbName);
            }
        });
    }

    /**
     * Unlike showAsync, the show event is logged only on the AdMob path.
     */
    @JavascriptInterface
    public void showAsyncV3(final String cbName, final String adType) {
        Util.log("showAsyncV3 " + cbName + " adName: " + adType);
        this.mActivity.runOnUiThread(() -> {
            if (adType.equals("interstitial")) {
                if (null != this.mAdMobManager) {
                    mAdMobManager.showInterstitialAdV3(cbName);
                    adSdkEvent("show_inter", "none", 0);
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showInterstitialAdV3(cbName);
                }
            } else if (adType.equals("rewarded_video")) {
                if (null != this.mAdMobManager) {
                    mAdMobManager.showRewardedVideoAdV3(cbName);
                    adSdkEvent("show_reward", "none", 0);
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showRewardedVideoAdV3(cbName);
                }
            }
        });
    }

    @JavascriptInterface
    public void getBannerAsyncV3(final String cbName, final String adId) {
        Util.log("getBannerAsyncV3 " + cbName + " adId: " + adId);
        adSdkEvent("get_banner", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.loadBannerAdV3(cbName, adId);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.getBannerAsyncV3(cbName);
            }
        });
    }

    @JavascriptInterface
    public void showBannerAsyncV3(final String cbName, final String adName) {
        Util.log("showBannerAsyncV3 " + cbName + " position: " + adName);
        adSdkEvent("show_banner", "none", 0);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.realShowBannerAdV3(cbName, adName);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.showBannerAsyncV3(cbName, adName);
            }
        });
    }

    @JavascriptInterface
    public void hideBannerAsyncV3(final String cbName) {
        Util.log("hideBannerAsyncV3 " + cbName);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.hideBannerAdV3(cbName);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.hideBannerAsyncV3(cbName);
            }
        });
    }

    @JavascriptInterface
    public void closeBannerAsyncV3(final String cbName) {
        Util.log("closeBannerAsyncV3 " + cbName);
        this.mActivity.runOnUiThread(() -> {
            if(null != this.mAdMobManager) {
                mAdMobManager.closeBannerAdV3(cbName);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.closeBannerAsyncV3(cbName);
            }
        });
    }

    /**
     * The It, Rw and Bn methods drive the singleton AdMobExtManager directly, independent of
     * mAdMobManager and IronSource.
     */
    @JavascriptInterface
    public void initItAd(String adId) {
        AdMobExtManager.getInstance().initInterstitialAd(mActivity, adId);
    }

    /**
     * Returns the extension manager's current interstitial state synchronously as an int.
     */
    @JavascriptInterface
    public int getItAd() {
        return AdMobExtManager.getInstance().getInterstitialAd();
    }

    /**
     * The state arrives asynchronously and is sent as data with code 0.
     */
    @JavascriptInterface
    public void getItAdAsync(String cbName) {
        AdMobExtManager.getInstance().getInterstitialAdAsync(state -> {
            sdkCallbackJson(cbName, 0, state);
        });
    }

    /**
     * Showing runs on the UI thread; success reports code 0 and failure the error's code, both
     * with the error JSON as data.
     */
    @JavascriptInterface
    public void showItAdAsync(String cbName) {
        mActivity.runOnUiThread(() -> {
            AdMobExtManager.getInstance().showInterstitialAdAsync(mActivity, (state, error) -> {
                sdkCallbackJson(cbName, state ? 0 : error.getCode(), error.toJSONObject());
            });
        });
    }

    @JavascriptInterface
    public void initRwAd(String adId) {
        AdMobExtManager.getInstance().initRewardedAd(mActivity, adId);
    }

    @JavascriptInterface
    public int getRwAd() {
        return AdMobExtManager.getInstance().getRewardedAd();
    }

    @JavascriptInterface
    public void getRwAdAsync(String cbName) {
        AdMobExtManager.getInstance().getRewardedAdAsync(state -> {
            sdkCallbackJson(cbName, 0, state);
        });
    }

    @JavascriptInterface
    public void showRwAdAsync(String cbName) {
        mActivity.runOnUiThread(() -> {
            AdMobExtManager.getInstance().showRewardedAdAsync(mActivity, (state, error) -> {
                sdkCallbackJson(cbName, state ? 0 : error.getCode(), error.toJSONObject());
            });
        });
    }

    @JavascriptInterface
    public void initBnAd(String adId) {
        AdMobExtManager.getInstance().initBannerAd(mActivity, adId);
    }

    @JavascriptInterface
    public int getBnAd() {
        return AdMobExtManager.getInstance().getBannerAd();
    }

    @JavascriptInterface
    public void getBnAdAsync(String cbName) {
        AdMobExtManager.getInstance().getBannerAdAsync(state -> {
            sdkCallbackJson(cbName, 0, state);
        });
    }

    @JavascriptInterface
    public void showBnAdAsync(String cbName, String position) {
        mActivity.runOnUiThread(() -> {
            AdMobExtManager.getInstance().showBannerAdAsync(mActivity, position, (state, error) -> {
                sdkCallbackJson(cbName, state ? 0 : error.getCode(), error.toJSONObject());
            });
        });
    }

    @JavascriptInterface
    public void hideBnAdAsync(String cbName) {
        mActivity.runOnUiThread(() -> {
            AdMobExtManager.getInstance().hideBannerAdAsync((state, error) -> {
                sdkCallbackJson(cbName, state ? 0 : error.getCode(), error.toJSONObject());
            });
        });
    }

    @JavascriptInterface
    public void closeBnAdAsync(String cbName) {
        mActivity.runOnUiThread(() -> {
            AdMobExtManager.getInstance().closeBannerAdAsync((state, error) -> {
                sdkCallbackJson(cbName, state ? 0 : error.getCode(), error.toJSONObject());
            });
        });
    }

    @JavascriptInterface
    public String getDeviceId() {
        return DEVICE_ID;
    }

    /**
     * Prefers the server union user over the login user; with neither, or with no id, the device
     * id serves as both id and name.
     */
    @JavascriptInterface
    public String getUserInfo() {
        Map<String, String> userMap = mUserInfo;
        if(mUnionUserInfo != null) {
            userMap = mUnionUserInfo;
        }
        String userId = null;
        String userName = null, userPhoto = "";
        if (userMap != null) {
            try {
                userId = userMap.get("id");
                userName = Util.safeString (userMap.get("name"));
                userPhoto = userMap.get("photo");
            } catch (Exception ee) { ee.printStackTrace(); }
        }
        if (userId == null) {
            userId = DEVICE_ID;
            userName = userId;
        }
        return GPLoginManager.userJson(userId, userName, userPhoto, null).toString();
    }

    /**
     * Returns the Google id token prefixed with "GP:", or an empty string when no Google manager
     * or token exists.
     */
    @JavascriptInterface
    public String getUserSign() {
        String idToken = mGPLoginManager == null ? "" : mGPLoginManager.getIdToken();
        if(idToken.equals("")) {
            return "";
        }
        return "GP:" + idToken;
    }

    /**
     * Picks the link: a configured Singular share link wins, gaining ?_p= with the prefix resource
     * and Util.base64Encode of contentData; otherwise the getShareUri link is shortened when
     * shortUriPrefix is set, or shared as is. Only this last path keeps nameData, so only it can
     * attach an image.
     */
    @JavascriptInterface
    public void shareBase64(final String nameData, String textData, String contentData) {
        if (null == textData) textData = "";
        if (null == contentData) contentData = "";

        // singular prior support
        String singularShareLink = this.mActivity.getString(R.string.singular_share_link);
        if (!TextUtils.isEmpty(singularShareLink)) {
            // has parameter "_p" to indicate add share prefix to contentData
            if(!TextUtils.isEmpty(contentData)) {
                String shareParameter = this.mActivity.getString(R.string.singular_share_prefix);
                if(!TextUtils.isEmpty(contentData)) {
                    singularShareLink += "?_p=" + shareParameter + Util.base64Encode(contentData);
                }
            }
            Util.log("Singular Share Link: " + singularShareLink);
            shareBase64("text", (TextUtils.isEmpty(textData) ? "" : textData + "\n") + singularShareLink);
            return;
        }
        // The store link is built before the shortener branch because the shortener takes it as
        // input.
        String shareLink = getShareUri(contentData);
        // short link to share
        if (!TextUtils.isEmpty(shortUriPrefix)) {
            final String tempTextData = textData;
            // The short link arrives asynchronously here and is shared below the text on its own
            // line.
            new ShortUri(this.mActivity, shortUriPrefix, (uri) -> {
                shareBase64("text", (tempTextData.equals("") ? "" : tempTextData + "\n") + uri);
            }).getShortUri(shareLink);
            return;
        }
        // normal share
        shareBase64(nameData, (TextUtils.isEmpty(textData) ? "" : textData + "\n") + shareLink);
    }

    /**
     * nameData picks the image: four comma-separated integers such as "10,20,300,200" snapshot
     * that region when a surface view is registered, "text" shares text only, "path:" plus a file
     * path decodes that file, an empty string uses the bundled share image asset, and anything
     * else goes to stringToBitmap. Without a registered surface the coordinates fall through to
     * stringToBitmap.
     */
    @JavascriptInterface
    public void shareBase64(String nameData, final String textData) {
        Pattern pattern = Pattern.compile("^(\\d+?),(\\d+?),(\\d+?),(\\d+?)$");
        Matcher matcher = pattern.matcher(nameData);
        if(matcher.find() && mGLSurfaceView != null) {
            String sx = matcher.group(1);
            String sy = matcher.group(2);
            String sw = matcher.group(3);
            String sh = matcher.group(4);
            int x = sx == null ? 0 : Integer.parseInt(sx);
            int y = sy == null ? 0 : Integer.parseInt(sy);
            int w = sw == null ? 100 : Integer.parseInt(sw);
            int h = sh == null ? 100 : Integer.parseInt(sh);
            shareSnapsShot(x, y, w, h,textData);
        } else if(nameData.equals("text")) {
            shareBitmap(null,textData);
        } else if(nameData.startsWith("path:")) {
            String nameHttpPath = nameData.substring(5);
            Bitmap bitmap = null;
            try {
                File dir = new File(nameHttpPath);
                if (dir.exists()) {
                    bitmap = BitmapFactory.decodeFile(nameHttpPath);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // A missing file or failed decode leaves the bitmap null, which shareBitmap sends as
            // text only.
            shareBitmap(bitmap, textData);
        } else {
            Bitmap bitmap;
            if(nameData.equals("")) {
                String defaultName = this.mActivity.getString(R.string.share_img_name);
                bitmap = this.getImageFromAssetsFile(defaultName);
            } else {
                bitmap = stringToBitmap(nameData);
            }
            shareBitmap(bitmap, textData);
        }
    }

    /**
     * Maps a region given on a 1080 x 1920 design canvas onto the surface. The width-to-height
     * ratio rounded to a percent above 56 centres the canvas horizontally and scales y and h by
     * height; below 56 centres it vertically and scales x and w by width. E.g. a 1920 x 1080 view
     * gives 178, x shifted by 420, wp 1 and hp 0.5625, so y 200 becomes 113.
     */
    private void shareSnapsShot(int x, int y, int w, int h, final String contentData) {
        // use SurfaceView get snaps shot
        int src_w = mGLSurfaceView.getWidth();
        int src_h = mGLSurfaceView.getHeight();
        float realRatio = 9f / 16f;
        float percent = Math.round(realRatio * 100);
        if (src_h > 0) {
            percent = Math.round(((float) src_w / src_h) * 100);
        }
        int c_w = src_w, c_h = src_h;
        if (percent > 56) { // w > h, ex: 16 / 9 = 1.777 * 100 = 177
            c_w = 1080;
            int marginH = src_w - c_w;
            x = x + Math.round(marginH / 2f);
        } else if (percent < 56) { // w < h, ex: 9 / 16 = 0.5625 * 100 = 56
            c_h = 1920;
            int marginV = src_h - c_h;
            y = y + Math.round(marginV / 2f);
        }
        float wp = c_w / 1080f;
        float hp = c_h / 1920f;
        x = Math.round(x * wp);
        y = Math.round(y * hp);
        w = Math.round(w * wp);
        h = Math.round(h * hp);
        SnapsShotBitmap surface = new SnapsShotBitmap(this.mActivity, mGLSurfaceView);
        surface.captureBitmap(x, y, w, h, bitmap -> shareBitmap(bitmap, contentData));
    }

    private void shareBitmap(Bitmap bitmap, String textData) {
        boolean thumbIsNull = true;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.mActivity.getString(R.string.share_title));
        intent.putExtra("Kdescription", textData);
        intent.putExtra(Intent.EXTRA_TEXT, textData);
        intent.putExtra("sms_body", textData);
        if (bitmap != null) {  // 当分享的图片不存在时直接分享文字
            try {
                File cacheFile = new File(this.mActivity.getExternalCacheDir(),
                        this.mActivity.getString(R.string.share_img_name));
                this.saveMyBitmap(bitmap, cacheFile);
                // File Provider
                Uri uri = FileProvider.getUriForFile(this.mActivity, fileAuthority, cacheFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                thumbIsNull = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (thumbIsNull) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, textData);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.mActivity.startActivity(Intent.createChooser(intent, this.mActivity.getString(R.string.share_title)));
    }

    /**
     * Asks the base class's progress handler to dismiss its progress bar; without a handler it
     * does nothing.
     */
    @JavascriptInterface
    public void finishProgressBar() {
        if (progressHandler == null) {
            return;
        }
        Message message = new Message();
        message.what = PROGRESS_BAR_MSG;
        progressHandler.sendMessage(message);
    }

    // Billing starts with onReady
    @JavascriptInterface
    public void onReady(final String callback) {
        // The first call creates the BillingManager and captures this callback name for its setup
        // result, so setup results always go to that first name. Later calls answer 0 at once when
        // ready, retry the connection when the manager reports isInit, and otherwise ignore the
        // call while connecting.
        Util.log("onReady " + callback);
        if (mBillingManager != null) {
            if(mBillingManager.isReady()) {
                sdkCallbackJson(callback, 0, null);
            } else {
                if(mBillingManager.isInit()) {
                    mBillingManager.startConnection();
                } else {
                    Util.log("billing connecting, ignore!");
                }
            }
            return;
        }
        mBillingManager = new BillingManager(this.mActivity) {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                sdkCallbackJson(callback, responseCode, null);
            }
        };
    }

    /**
     * Product ids arrive comma-separated, e.g. "coins_100,coins_500" becomes two ids; the in-app
     * and subscription variants share _getCatalogAsync.
     */
    @JavascriptInterface // getCatalogAsync(skuArrayList)
    public void getCatalogAsync(String productIds, String callback) {
        _getCatalogAsync(productIds, BillingClient.SkuType.INAPP, callback);
    }

    @JavascriptInterface // getCatalogSubsAsync(skuArrayList)
    public void getCatalogSubsAsync(String productIds, String callback) {
        _getCatalogAsync(productIds, BillingClient.SkuType.SUBS, callback);
    }

    /**
     * Answers -1 before onReady. A successful query caches each SkuDetails for later purchases and
     * returns id, title, description, icon, price and currency per product; any other result
     * returns the billing code with an empty array.
     */
    private void _getCatalogAsync(String productIds, String skuType, final String callback) {
        if (mBillingManager == null) {
            sdkCallbackJson(callback, -1, null);
            return;
        }
        List<String> skuList = new ArrayList<>(Arrays.asList(productIds.split(",")));
        mBillingManager.getSkuDetailsAsync(skuList, skuType, (billingResult, skuDetailsList) -> {
            JSONArray catalogArray = new JSONArray();
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                try {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        JSONObject jsonData = new JSONObject();
                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        jsonData.put("productID", skuDetails.getSku());
                        jsonData.put("title", skuDetails.getTitle());
                        jsonData.put("description", skuDetails.getDescription());
                        jsonData.put("imageURI", skuDetails.getIconUrl());
                        jsonData.put("price", skuDetails.getPrice());
                        jsonData.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                        catalogArray.put(jsonData);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            sdkCallbackJson(callback, responseCode, catalogArray);
        });
    }

    @JavascriptInterface // purchaseAsync(productId, dData)
    public void purchaseAsync(String productId, String dData, String callback) {
        Util.log("purchaseAsync " + productId +" data:" + dData + " callback: " + callback);
        _purchaseAsync(productId, BillingClient.SkuType.INAPP, dData, callback);
    }

    @JavascriptInterface // purchaseSubsAsync(productId, dData)
    public void purchaseSubsAsync(String productId, String dData, String callback) {
        Util.log("purchaseSubsAsync " + productId +" data:" + dData + " callback: " + callback);
        _purchaseAsync(productId, BillingClient.SkuType.SUBS, dData, callback);
    }

    /**
     * Answers -1 before onReady or without an id. A product already in mSkuDetailsMap starts the
     * purchase flow at once; otherwise that one product is queried and cached first, and -3 is
     * sent when the query fails or the id is not in the result.
     */
    private void _purchaseAsync(String productId, String skuType, final String dData, final String callback) {
        if (mBillingManager == null || productId == null) {
            sdkCallbackJson(callback, -1, null);
            return;
        }
        SkuDetails skuDetails = mSkuDetailsMap.get(productId);
        if (skuDetails != null) {
            _doPurchaseFlow(skuDetails, dData, callback);
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        mBillingManager.getSkuDetailsAsync(skuList, skuType, (billingResult, skuDetailsList) -> {
            boolean notFound = true;
            int responseCode = billingResult.getResponseCode();
            if(responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                try {
                    for (SkuDetails details : skuDetailsList) {
                        mSkuDetailsMap.put(details.getSku(), details);
                        if (details.getSku().equals(productId)) {
                            notFound = false;
                            _doPurchaseFlow(details, dData, callback);
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            if(notFound) {
                // not have skuDetails
                sdkCallbackJson(callback, -3, null);
            }
        });
    }

    /**
     * Reports only PURCHASED entries, each with its first sku, time in seconds (1700000000123 ms
     * becomes 1700000000), token, signature plus billSP plus Base64 of the original JSON, order
     * id, isConsumed false and the caller's dData as developerPayload. Each reported purchase is
     * also logged to analytics, and the callback carries the flow's response code.
     */
    private void _doPurchaseFlow(SkuDetails skuDetails, final String dData, final String callback) {
        String skuType = skuDetails.getType();
        mBillingManager.initiatePurchaseFlow(skuDetails, (responseCode, purchases) -> {
            JSONArray purchasesArray = new JSONArray();
            if(responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                try {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) { continue; }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("productID", purchase.getSkus().get(0));
                        long receipt = purchase.getPurchaseTime();
                        if (receipt > 0) receipt /= 1000;
                        jsonObject.put("purchaseTime", receipt);
                        jsonObject.put("purchaseToken", purchase.getPurchaseToken());
                        jsonObject.put("signedRequest", purchase.getSignature() + billSP +
                                Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
                        jsonObject.put("paymentID", purchase.getOrderId());
                        jsonObject.put("isConsumed", false);
                        jsonObject.put("developerPayload", dData);
                        purchasesArray.put(jsonObject);
                        onIabPurchaseFinished(skuType, purchase);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            sdkCallbackJson(callback, responseCode, purchasesArray);
        });
    }

    /**
     * Finds the product's details in the cache or through a fresh query to log the purchase value;
     * when the query fails or omits the sku, the purchase is not logged.
     */
    private void onIabPurchaseFinished(String skuType, final Purchase purchase) {
        if (purchase == null) { return; }
        String skuId = purchase.getSkus().get(0);
        SkuDetails skuDetails = mSkuDetailsMap.get(skuId);
        if(skuDetails != null) {
            _onIabPurchaseFinished(skuDetails, purchase);
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add(skuId);
            mBillingManager.getSkuDetailsAsync(skuList, skuType, (billingResult, skuDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    try {
                        for (SkuDetails details : skuDetailsList) {
                            if (details.getSku().equals(purchase.getSkus().get(0))) {
                                _onIabPurchaseFinished(details, purchase);
                                break;
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Price micros divided by 10000 give hundredths of the currency unit, e.g. 990000 micros
     * (0.99) log as 99.
     */
    private void _onIabPurchaseFinished(SkuDetails skuDetails, Purchase purchase) {
        int costPrice = (int) (skuDetails.getPriceAmountMicros() / 10000);
        mAnalyticsManager.logPurchase(skuDetails.getPriceCurrencyCode(), costPrice, purchase);
    }

    @JavascriptInterface // getPurchasesAsync()
    public void getPurchasesAsync(String callback) {
        _getPurchasesAsync(BillingClient.SkuType.INAPP, callback);
    }

    @JavascriptInterface // getPurchasesSubsAsync()
    public void getPurchasesSubsAsync(String callback) {
        _getPurchasesAsync(BillingClient.SkuType.SUBS, callback);
    }

    /**
     * Reads owned purchases synchronously and reports them in the purchase-flow shape with the
     * stored developer payload; the code is 0 even when the query returns null.
     */
    private void _getPurchasesAsync(String skuType, final String callback) {
        if (mBillingManager == null) {
            sdkCallbackJson(callback, -1, null);
            return;
        }
        List<Purchase> purchasesList = mBillingManager.queryPurchases(skuType);
        JSONArray purchasesArray = new JSONArray();
        if(purchasesList != null) {
            try {
                Util.log("purchasesList count: " + purchasesList.size());
                for(Purchase purchase : purchasesList) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) { continue; }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("productID", purchase.getSkus().get(0));
                    long receipt = purchase.getPurchaseTime();
                    if (receipt > 0) receipt /= 1000;
                    jsonObject.put("purchaseTime", receipt);
                    jsonObject.put("purchaseToken", purchase.getPurchaseToken());
                    jsonObject.put("signedRequest", purchase.getSignature() + billSP +
                            Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
                    jsonObject.put("paymentID", purchase.getOrderId());
                    jsonObject.put("isConsumed", false);
                    jsonObject.put("developerPayload", purchase.getDeveloperPayload());
                    purchasesArray.put(jsonObject);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
        sdkCallbackJson(callback, 0, purchasesArray);
    }

    @JavascriptInterface // getPurchasesHistoryAsync()
    public void getPurchasesHistoryAsync(final String callback) {
        _getPurchasesHistoryAsync(BillingClient.SkuType.INAPP, callback);
    }

    @JavascriptInterface // getPurchasesHistorySubsAsync()
    public void getPurchasesHistorySubsAsync(final String callback) {
        _getPurchasesHistoryAsync(BillingClient.SkuType.SUBS, callback);
    }

    /**
     * History records are reported without the PURCHASED filter, with an empty paymentID and with
     * the query's response code.
     */
    private void _getPurchasesHistoryAsync(String skuType, final String callback) {
        if (mBillingManager == null) {
            sdkCallbackJson(callback, -1, null);
            return;
        }
        mBillingManager.queryPurchaseHistoryAsync(skuType, (billingResult, purchaseHistoryRecordList) -> {
            JSONArray purchasesArray = new JSONArray();
            int responseCode = billingResult.getResponseCode();
            if(responseCode == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                try {
                    Util.log("purchaseHistoryRecordList count: " + purchaseHistoryRecordList.size());
                    for(PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                        Util.log(record.getOriginalJson());
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("productID", record.getSkus().get(0));
                        long receipt = record.getPurchaseTime();
                        if (receipt > 0) receipt /= 1000;
                        jsonObject.put("purchaseTime", receipt);
                        jsonObject.put("purchaseToken", record.getPurchaseToken());
                        jsonObject.put("signedRequest", record.getSignature() + billSP +
                                Base64.encodeToString(record.getOriginalJson().getBytes(), Base64.NO_WRAP));
                        jsonObject.put("paymentID", "");
                        jsonObject.put("isConsumed", false);
                        jsonObject.put("developerPayload", record.getDeveloperPayload());
                        purchasesArray.put(jsonObject);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            sdkCallbackJson(callback, responseCode, purchasesArray);
        });
    }

    /**
     * Passes the token to the manager's handlePurchase and reports its response code together with
     * the token it returns.
     */
    @JavascriptInterface // consumePurchaseAsync(purchaseToken)
    public void consumePurchaseAsync(final String purchaseToken, final String callback) {
        Util.log("consumePurchaseAsync " + purchaseToken + " callback:" + callback);
        if (mBillingManager == null) {
            sdkCallbackJson(callback, -1, null);
            return;
        }
        mBillingManager.handlePurchase(purchaseToken, (billingResult, consumedToken) -> {
            sdkCallbackJson(callback, billingResult.getResponseCode(), consumedToken);
        });
    }

    @JavascriptInterface
    public String getLocale() {
        return Util.getLangCode(this.mActivity);
    }

    @JavascriptInterface
    public String getFullLocale() {
        return LOCALE(this.mActivity);
    }

    /**
     * Turns the locale's string form into a hyphenated tag, e.g. en_US becomes en-US.
     */
    public static String LOCALE(Context context) {
        String locale = Util.getLocale(context).toString();
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
        }
        return locale;
    }

    @JavascriptInterface
    public String getLanguageCode() {
        return Util.getLocale(this.mActivity).getLanguage().toLowerCase();
    }

    /**
     * Collapses any lowercase country code containing "jp" to "jp"; the same value names the
     * messaging topic and the upgrade V2 query.
     */
    @JavascriptInterface
    public String getCountryCode() {
        String countryCode = countryCode(this.mActivity);
        if(countryCode.contains("jp")) {
            return "jp";
        }
        return countryCode;
    }

    public static String languageCode(Context context) {
        return Util.getLocale(context).getLanguage().toLowerCase();
    }

    public static String countryCode(Context context) {
        return Util.getLocale(context).getCountry().toLowerCase();
    }

    @JavascriptInterface // quit()
    public void quit() {
        // Finishes the activity first and ends the process 800 ms later on the main looper, so the
        // finish is requested before the exit.
        this.mActivity.finish();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            System.exit(0);
        }, 800L);
    }

    /**
     * Inner SDK events share one event name from resources and differ only by a {"type":
     * eventName} payload.
     */
    private void commonSdkEvent(String eventName) {
        realLogEvent(mActivity.getString(R.string.sdk_event_name_common), null,
                Json.oneString("type", eventName), AnalyticsManager.LOG_INNER);
    }

    /**
     * The code is stored as a string, e.g. {"type":"code","mediation":"none","code":"3"}.
     */
    private void adSdkEvent(String type, String mediation, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("mediation", mediation);
            json.put("code", String.valueOf(code));
        } catch (Exception e) { e.printStackTrace(); }
        realLogEvent(mActivity.getString(R.string.sdk_event_name_ad), null,
                json.toString(), AnalyticsManager.LOG_INNER);
    }

    private void popupSdkEvent(String type, String state) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("state", state);
        } catch (Exception e) { e.printStackTrace(); }
        realLogEvent(mActivity.getString(R.string.sdk_event_name_popup), null,
                json.toString(), AnalyticsManager.LOG_INNER);
    }

    /**
     * Every event, inner or custom, goes to analytics and then to the custom handler when one is
     * set; typeId only reaches analytics.
     */
    private void realLogEvent(String eventName, String value, String paramData, int typeId) {
        mAnalyticsManager.logEvent(eventName, value, paramData, typeId);
        if (mCustomLogEventHandler != null) {
            mCustomLogEventHandler.logEvent(eventName, value, paramData);
        }
    }

    /**
     * JavaScript events are logged as custom events and then checked for the name that starts
     * cross-promotion.
     */
    @JavascriptInterface
    public void logEvent(String eventName, String value, String paramData) {
        Util.log("logEvent " + eventName + " value: " + value +" param: " + paramData);
        realLogEvent(eventName, value, paramData, AnalyticsManager.LOG_CUSTOM);
        eventNameHandler(eventName);
    }

    @JavascriptInterface
    public void logEvent(String eventName) {
        logEvent(eventName, null, null);
    }

    public void eventNameHandler(String eventName) {
        if (TextUtils.isEmpty(eventName)) { return; }
        if(eventName.equals(mActivity.getString(R.string.crossing_handler_event))) {
            crossingVideo();
        }
    }

    /**
     * Tries the market scheme first and the web store page second, starting whichever has a
     * handler and reporting 0 under the fixed name openMarket; when neither resolves it reports 2
     * and toasts.
     */
    @JavascriptInterface
    public void openMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        if(intent.resolveActivity(this.mActivity.getPackageManager()) != null) {
            this.mActivity.startActivity(intent);
            sdkCallbackJson("openMarket", 0, null);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (intent.resolveActivity(this.mActivity.getPackageManager()) != null) {
                this.mActivity.startActivity(intent);
                sdkCallbackJson("openMarket", 0, null);
            } else {
                sdkCallbackJson("openMarket", 2, null);
                Util.toast(this.mActivity, this.mActivity.getString(R.string.open_market_error));
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW while the activity is live; an empty URL or a failed start
     * toasts the URL instead.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && Util.isLive(mActivity)) {
            try {
                this.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Util.isLive(mActivity)) {
            Util.toast(this.mActivity, "Can't open url:" + url);
        }
    }

    /**
     * Creates a launcher shortcut to this activity labelled with the app name: below Android O
     * through the install broadcast with duplicates off, on O and later as a pinned shortcut whose
     * id is the label. It reports 1 when the label cannot be read or no shortcut service exists,
     * and 0 once the request is sent, before the user accepts it.
     */
    @JavascriptInterface
    public void createShortcutAsync() {
        ComponentName component = new ComponentName(this.mActivity, this.mActivity.getClass());
        Intent activityIntent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        String title;
        PackageManager pm;
        ApplicationInfo ai;
        try {
            pm = this.mActivity.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(this.mActivity.getPackageName(), 0);
            title = this.mActivity.getResources().getString(ai.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            sdkCallbackJson("createShortcutAsync", 1, null);
            e.printStackTrace();
            return;
        }
        // Drawn into a bitmap, since an adaptive launcher icon is no BitmapDrawable.
        Drawable appIcon = pm.getApplicationIcon(ai);
        Bitmap icon = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        appIcon.draw(canvas);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, activityIntent);
            this.mActivity.sendBroadcast(shortcutIntent);
        } else {
            final ShortcutManager shortcutManager = (ShortcutManager) this.mActivity.getSystemService(Context.SHORTCUT_SERVICE);
            if (null != shortcutManager) {
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this.mActivity, title);
                ShortcutInfo shortcutInfo = builder
                        .setShortLabel(title)
                        .setIcon(Icon.createWithBitmap(icon))
                        .setIntent(activityIntent)
                        .setLongLabel(title)
                        .build();
                PendingIntent successCallback = PendingIntent.getActivity(this.mActivity, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            } else {
                sdkCallbackJson("createShortcutAsync", 1, null);
                return;
            }
        }
        sdkCallbackJson("createShortcutAsync", 0, null);
    }

    @JavascriptInterface
    public void addNotification(String asyncName, String Id, String title, String text, String time) {
        // A missing field answers -1 when a callback name was given. time goes through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException before the alarm
        // is set.
        if(Id == null || title == null || text == null || time == null) {
            if(asyncName != null) sdkCallbackJson(asyncName, -1, null);
            return;
        }
        int triggerTime = Integer.parseInt(time);
        AlarmTimer.setAlarmTimer(this.mActivity, triggerTime, Id, title, text);
        sdkCallbackJson(asyncName, 0, null);
    }

    @JavascriptInterface
    public void removeNotification(String asyncName, String Id) {
        // A null Id answers -1; otherwise the alarm for that Id is cancelled and 0 reported.
        if(Id == null) {
            sdkCallbackJson(asyncName, -1, null);
            return;
        }
        AlarmTimer.cancelAlarmTimer(this.mActivity, Id);
        sdkCallbackJson(asyncName, 0, null);
    }

    /**
     * The yes slot carries the give_marking_no label and opens feedback, while the no slot carries
     * give_marking_yes and opens this app's store page; both close the dialog.
     */
    @JavascriptInterface
    public void giveMarking() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle(this.mActivity.getString(R.string.give_marking_title));
        dialog.setMessage(this.mActivity.getString(R.string.give_marking_msg));
        dialog.setYesOnclickListener(this.mActivity.getString(R.string.give_marking_no), () -> {
            feedback();
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(this.mActivity.getString(R.string.give_marking_yes), () -> {
            openMarket(PACKAGE_NAME);
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * The message has MAIL_TAG replaced by the feedback address. The mail button gets the
     * DIALOG_BUTTON_NONE label when the address is empty or lacks '@'; the other button copies the
     * address to the clipboard.
     */
    @JavascriptInterface
    public void feedback() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle (this.mActivity.getString(R.string.give_marking_feed_title));
        String defaultEmail = this.mActivity.getString(R.string.give_marking_feed_email);
        String defaultMessage = this.mActivity.getString(R.string.give_marking_feed_msg);
        if (defaultMessage.contains(MAIL_TAG)) {
            defaultMessage = defaultMessage.replace(MAIL_TAG, defaultEmail);
        }
        dialog.setMessage(defaultMessage);
        String yesTips = this.mActivity.getString(R.string.give_marking_feed_ok);
        dialog.setYesOnclickListener((TextUtils.isEmpty(defaultEmail) ||
                !defaultEmail.contains("@")) ? Constants.DIALOG_BUTTON_NONE : yesTips, () -> {
            if (!TextUtils.isEmpty(defaultEmail)) {
                sendMailTo(defaultEmail, "Feedback: ");
            }
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(this.mActivity.getString(R.string.give_marking_feed_no), () -> {
            if (!TextUtils.isEmpty(defaultEmail)) {
                clipboardText(defaultEmail);
            }
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Works like feedback with the support resources and flipped buttons; with an empty address
     * both buttons only close the dialog.
     */
    @JavascriptInterface
    public void support() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setFlipButton(true);
        dialog.setTitle(this.mActivity.getString(R.string.support_title));
        String defaultEmail = this.mActivity.getString(R.string.support_email);
        String defaultMessage = this.mActivity.getString(R.string.support_msg);
        if (defaultMessage.contains(MAIL_TAG)) {
            defaultMessage = defaultMessage.replace(MAIL_TAG, defaultEmail);
        }
        dialog.setMessage(defaultMessage);
        String yesTips = this.mActivity.getString(R.string.support_button_yes);
        dialog.setYesOnclickListener(yesTips, () -> {
            if (!TextUtils.isEmpty(defaultEmail)) {
                sendMailTo(defaultEmail, "Support: ");
            }
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(this.mActivity.getString(R.string.support_button_no), () -> {
            if (!TextUtils.isEmpty(defaultEmail)) {
                clipboardText(defaultEmail);
            }
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Remembers the id for acceptPolicy and asks the server whether this user must accept the
     * policy. code 0 with is_show above 0 shows the dialog and logs it; any other answer,
     * including a parse failure since code starts at 1, schedules cross-promotion 10 seconds
     * later. A failed request does neither.
     */
    public void unionPolicy (String unionId) {
        if (TextUtils.isEmpty(unionId)) return;
        policyUid = unionId;
        SaveData.policy(unionId, LOGIN_TYPE, "", (res, body) -> {
            if (!res) { return; }
            int code = 1;
            int isShow = 0;
            try {
                JSONObject json = new JSONObject(body);
                code = json.getInt("code");
                JSONObject data = json.getJSONObject("data");
                isShow = data.getInt("is_show");
            } catch (Exception e) { e.printStackTrace(); }
            if(code == 0 && isShow > 0) {
                this.mActivity.runOnUiThread(() -> {
                    acceptPolicyCall = true;
                    policy();
                    popupSdkEvent("tos", "show");
                });
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(this::crossingVideo, 10000L);
            }
        });
    }

    /**
     * Disarms acceptPolicyCall before posting "yes" for the stored user, so a second tap sends
     * nothing.
     */
    protected void acceptPolicy () {
        if (TextUtils.isEmpty(policyUid) || !acceptPolicyCall) return;
        acceptPolicyCall = false;
        SaveData.policy(policyUid, LOGIN_TYPE, "yes", null);
        popupSdkEvent("tos", "accepted");
    }

    /**
     * Renders the policy text as HTML, passing the legacy mode flag on Android N and later;
     * accepting calls acceptPolicy and refusing quits the app.
     */
    @JavascriptInterface
    public void policy() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle(this.mActivity.getString(R.string.policy_title));
        String defaultMessage = this.mActivity.getString(R.string.policy_message);
        Spanned spanned;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(defaultMessage,Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(defaultMessage);
        }
        dialog.setMessage(spanned);
        dialog.setYesOnclickListener(this.mActivity.getString(R.string.policy_button_yes), () -> {
            acceptPolicy();
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(this.mActivity.getString(R.string.policy_button_no), () -> {
            quit();
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Stored in the general cache, not in the synced save data.
     */
    @JavascriptInterface
    public void setItem(String key, String value) {
        this.mACache.put(key, value);
    }

    @JavascriptInterface
    public String getItem(String key) {
        return this.mACache.getAsString(key);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        this.mACache.remove(key);
    }

    /**
     * Each call builds a new Facebook manager and keeps it for onActivityResult; with a user id it
     * fetches friends and reports {fb_id, list}, otherwise -1.
     */
    @JavascriptInterface
    public void getConnectedPlayers(final String cbName) {
        mFacebookLoginManager = new FacebookLoginManager(this.mActivity, (userInfo, errorMsg) -> {
            if(userInfo != null) {
                String fbId = userInfo.get("id");
                if(fbId != null) {
                    mFacebookLoginManager.friends(fbId, (data) -> {
                        final JSONObject ret = new JSONObject();
                        try {
                            ret.put("fb_id", fbId);
                            ret.put("list", data);
                        } catch (JSONException e) { e.printStackTrace(); }
                        sdkCallbackJson(cbName, 0, ret);
                    });
                    return;
                }
            }
            sdkCallbackJson(cbName, -1, null);
        });
    }

    /**
     * Stores the app and user ids for every save-data request; isInitDataParams turns true only
     * when both are non-empty, but the full download starts either way.
     */
    @JavascriptInterface
    public void initData(String appId, String uId) {
        this.setDataAppId = appId;
        this.setDataUId = uId;
        if(this.setDataAppId != null && this.setDataAppId.length() > 0) {
            if(this.setDataUId != null && this.setDataUId.length() > 0) {
                this.isInitDataParams = true;
            }
        }
        loadDataToCacheWithHttp();
    }

    /**
     * Answers -3 before initData and -4 for invalid JSON. Each value is read as a string (a number
     * 3 becomes "3"), written to mDataCache and marked dirty for upload; the reply echoes the
     * stored pairs as a JSON string.
     */
    @JavascriptInterface
    public void setData(String cbName, String params) {
        if(!isInitDataParams) {
            sdkCallbackJson(cbName, -3, null);
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json == null) {
            sdkCallbackJson(cbName, -4, null);
            return;
        }
        Iterator<String> iterator = json.keys();
        JSONObject retJson = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = null;
            try {
                value = json.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (value != null) {
                mDataCache.put(key, value);
                dataKeyList.add(key);
                try {
                    retJson.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sdkCallbackJson(cbName, 0, retJson.toString());
    }

    /**
     * Starts a main-looper loop: the first upload runs after one second, later ones after jobTime
     * seconds, until stopBackgroundJob is set. Each call creates a new handler and runnable, all
     * sharing that stop flag.
     */
    private void runBackgroundJob() {
        stopBackgroundJob = false;
        runHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
               if(!stopBackgroundJob) {
                   backgroundSaveData();
                   runHandler.postDelayed(this, jobTime * 1000);
               }
            }
        };
        runHandler.postDelayed(runnable, 1000L);
    }

    /**
     * Returns the version to send next: a stored "5" yields and stores "6", a stored "0" yields
     * "1" without storing, and nothing stored yields "-1". Non-numeric stored text makes parseInt
     * throw.
     */
    private String getDataVerCode() {
        String verCode = mDataCache.getAsString(verCodeKey);
        String newVerCode = "-1";
        if(verCode != null && !verCode.equals("")) {
            int code = Integer.parseInt(verCode);
            newVerCode = String.valueOf(code + 1);
            if(code > 0) {
                setDataVerCode(newVerCode);
            }
        }
        return newVerCode;
    }

    private void setDataVerCode(String verCode) {
        if(verCode != null) {
            mDataCache.put(verCodeKey, verCode);
        }
    }

    /**
     * Collects the cached value of each dirty key into one JSON object and uploads it; an idle run
     * only raises jobTime. Keys whose cached value is gone are left out but stay dirty.
     */
    private void backgroundSaveData() {
        if(dataKeyList.size() == 0) {
            jobTime++;
            return;
        }
        jobTime = 10;
        Iterator<String> iterator = dataKeyList.iterator();
        JSONObject dataJson = new JSONObject();
        while(iterator.hasNext()) {
            String key = iterator.next();
            String value = mDataCache.getAsString(key);
            if(value != null) {
                try {
                    dataJson.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(dataJson.length() > 0) {
            _saveData(dataJson);
        }
    }

    /**
     * Shown when the server answers 99. Yes clears local save data and reloads the page, so later
     * reads fetch from the server; No keeps local data and marks the next upload as forced. Either
     * way the stopped job restarts.
     */
    private void coverConfirm() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle(this.mActivity.getString(R.string.cover_title));
        dialog.setMessage(this.mActivity.getString(R.string.cover_body));
        dialog.setYesOnclickListener("Yes", () -> {
            mDataCache.clear();
            if (null != mWebViewManager) {
                mWebViewManager.reload();
            }
            runBackgroundJob();
            dialog.dismiss();
        });
        dialog.setNoOnclickListener("No", () -> {
            forceSetData = "yes";
            runBackgroundJob();
            dialog.dismiss();
        });
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Shown when the initial download fails; Quit clears local save data and exits, and the other
     * button gets the DIALOG_BUTTON_NONE label.
     */
    private void restartConfirm() {
        final SelfDialog dialog = new SelfDialog(this.mActivity);
        dialog.setTitle("Load Data Fail");
        dialog.setMessage("load data fail, please check your network.");
        dialog.setYesOnclickListener("Quit", () -> {
            mDataCache.clear();
            quit();
            dialog.dismiss();
        });
        dialog.setNoOnclickListener(Constants.DIALOG_BUTTON_NONE, dialog::dismiss);
        if (Util.isLive(this.mActivity)) {
            dialog.show();
        }
    }

    /**
     * Uploads dirty data with the ids, next version and force flag. 99 stops the job, stores the
     * server version and asks the user; 98 only stores the version; otherwise each key in
     * data.keys stops being dirty and the force flag resets. A failed request or unparsable body
     * changes nothing, so the keys go again next run.
     */
    private void _saveData(JSONObject dataJson) {
        Play68Request.setData(setDataAppId, setDataUId, getDataVerCode(), dataJson.toString(), forceSetData, (res, body) -> {
            if(!res) {
                return;
            }
            JSONObject retJson = null;
            try {
                retJson = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(retJson == null) {
                return;
            }
            Util.log(retJson.toString());
            int code = 0;
            String verCode = null;
            JSONArray keys = null;
            JSONObject data = null;
            try {
                code = retJson.getInt("code");
                data = retJson.getJSONObject("data");
                verCode = data.getString("ver_code");
                keys = data.getJSONArray("keys");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if(code == 99) {
                stopBackgroundJob = true;
                if(verCode != null) {
                    setDataVerCode(verCode);
                }
                this.mActivity.runOnUiThread(() -> {
                    coverConfirm();
                });
                return;
            } else if(code == 98) {
                if(data != null && verCode != null) {
                    setDataVerCode(verCode);
                }
                return;
            }
            if(keys != null) { // success save data
                for (int i = 0; i < keys.length(); i++) {
                    String key = null;
                    try {
                        key = keys.getString(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (key != null) {
                        dataKeyList.remove(key);
                    }
                }
                if (forceSetData.equals("yes")) {
                    forceSetData = "no";
                }
            }
        });
    }

    /**
     * Answers -3 before initData and -4 when params is not a JSON array. Cached keys are answered
     * locally; if any is missing, only those are fetched and merged in, so one callback carries
     * every value found.
     */
    @JavascriptInterface
    public void getData(final String cbName, String params) {
        if (!isInitDataParams) {
            sdkCallbackJson(cbName, -3, null);
            return;
        }
        JSONArray keys = null;
        try {
            keys =  new JSONArray(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (keys == null) {
            sdkCallbackJson(cbName, -4, null);
            return;
        }
        JSONObject retJson = new JSONObject();
        JSONArray needKeys = new JSONArray();
        for(int i = 0; i < keys.length(); i++) {
            String key = null;
            try {
                key = keys.getString(i);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if(key != null) {
                String value = mDataCache.getAsString(key);
                if(value != null) {
                    try {
                        retJson.put(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    needKeys.put(key);
                }
            }
        }
        if(needKeys.length() == 0) {
            sdkCallbackJson(cbName, 0, retJson.toString());
        } else {
            getDataWithHttp(cbName, needKeys, retJson);
        }
    }

    /**
     * A network or parse failure answers -2, and a non-zero server code is passed on with the raw
     * data text. On success each returned value is added to the reply and cached locally.
     */
    private void getDataWithHttp(final String cbName, JSONArray needKeys, final JSONObject retJson) {
        Play68Request.getData(setDataAppId, setDataUId, needKeys.toString(), (res, body) -> {
            if(!res) {
                sdkCallbackJson(cbName, -2, null);
                return;
            }
            int code = 0;
            String value = null;
            try {
                JSONObject json = new JSONObject(body);
                code = json.getInt("code");
                value = json.getString("data");
            } catch (Exception e) {
                sdkCallbackJson(cbName, -2, null);
                e.printStackTrace();
                return;
            }
            if(code != 0) {
                sdkCallbackJson(cbName, code, value);
                return;
            }
            JSONObject getRetJson = null;
            try {
                Object object = new JSONTokener(value).nextValue();
                if (object instanceof JSONObject) {
                    getRetJson = (JSONObject) object;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if(getRetJson != null) {
                Iterator<String> iterator = getRetJson.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String getValue = null;
                    try {
                        getValue = getRetJson.getString(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(getValue != null) {
                        try {
                            retJson.put(key, getValue);
                            mDataCache.put(key,getValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            sdkCallbackJson(cbName, 0, retJson.toString());
        });
    }

    /**
     * Downloads all keys after initData; a failed request shows the restart dialog. Server values
     * only fill keys absent from the local cache, so local values, including unsynced edits, take
     * precedence.
     */
    private void loadDataToCacheWithHttp() {
        Play68Request.getData(setDataAppId, setDataUId, "all", (res, body) -> {
            if(!res) {
                this.mActivity.runOnUiThread(() -> {
                    restartConfirm();
                });
                return;
            }
            int code = 0;
            String value = null;
            try {
                JSONObject json = new JSONObject(body);
                code = json.getInt("code");
                value = json.getString("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(code != 0) {
                return;
            }
            JSONObject getRetJson = null;
            try {
                Object object = new JSONTokener(value).nextValue();
                if (object instanceof JSONObject) {
                    getRetJson = (JSONObject) object;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if(getRetJson != null) {
                Iterator<String> iterator = getRetJson.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String getValue = null;
                    try {
                        getValue = getRetJson.getString(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (getValue != null) {
                            if (mDataCache.getAsString(key) == null) {
                                mDataCache.put(key, getValue);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the home_page resource URL and reports 0.
     */
    @JavascriptInterface
    public void openHomePage(String cbName) {
        String url = this.mActivity.getString(R.string.home_page);
        this.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        sdkCallbackJson(cbName, 0, null);
    }

    /**
     * Builds a deep link from a fixed encoded prefix and the qq_key resource; when no app handles
     * it, startActivity throws and openHomePage runs instead, sending its own callback.
     */
    @JavascriptInterface
    public void joinQQGroup(String cbName) {
        Intent intent = new Intent();
        String link = "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                + this.mActivity.getString(R.string.qq_key);
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="+link));
        try {
            this.mActivity.startActivity(intent);
            sdkCallbackJson(cbName, 0, null);
        } catch (Exception e) {
             // not install qq app
            openHomePage(cbName);
        }
    }

    @JavascriptInterface
    public void clipboardText(String text) {
        clipboardText(mActivity, text);
    }

    /**
     * Empty text is only logged. The success toast shows the text even when setPrimaryClip threw;
     * a missing clipboard service toasts the failure message.
     */
    public static void clipboardText (Activity activity, String text) {
        if(TextUtils.isEmpty(text)) {
            Util.log("clipboardText text empty");
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText("text", text);
            try {
                clipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Util.toast(activity, text + "\n" + activity.getString(R.string.copy_success));
        } else {
            Util.toast(activity,activity.getString(R.string.copy_fail));
        }
    }

    @JavascriptInterface
    public void sendMailTo(String mail, String subject) {
        sendMailTo(mActivity, mail, subject);
    }

    /**
     * An empty address toasts and stops; an empty subject becomes the package name plus "
     * Feedback!". The mailto intent starts only when a mail app resolves it.
     */
    public static void sendMailTo (Activity activity, String mail, String subject) {
        if(TextUtils.isEmpty(mail)) {
            Util.toast(activity, activity.getString(R.string.mail_empty));
            return;
        }
        if(TextUtils.isEmpty(subject)) {
            subject = PACKAGE_NAME + " Feedback!";
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + mail));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Util.toast(activity, activity.getString(R.string.mail_error));
        }
    }

    /**
     * Fetches the config again and reports its entries as a flat JSON object of strings, empty
     * when the config is null.
     */
    @JavascriptInterface
    public void remoteConfig(String cbName) {
        if (mRemoteConfig != null) {
            mRemoteConfig.getConfig((config) -> {
                JSONObject jsonObject = new JSONObject();
                if (config != null) {
                    try {
                        for (Map.Entry<String, String> entry : config.entrySet()) {
                            jsonObject.put(entry.getKey(), entry.getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sdkCallbackJson(cbName, 0, jsonObject);
            });
            return;
        }
        sdkCallbackJson(cbName, -1, null);
    }

    /**
     * Creates the promo view once and reuses it. While a promo is showing the call is ignored;
     * otherwise the promo list for the full locale is fetched and looped when the interval since
     * the last show has passed and the list is non-empty.
     */
    @JavascriptInterface
    public void crossingVideo() {
        if (mCrossingVideo == null) {
            mCrossingVideo = new CrossingVideo (this.mActivity) {
                @Override
                public void onShowListener(int times) {
                    // Only the first show of a loop is logged.
                    if (times == 1) {
                        popupSdkEvent("xpromo", "show");
                    }
                }

                @Override
                public void onClickListener(String pkgName, String jumpUrl) {
                    // A jump URL wins over a package name; the package_name_mark placeholder in it
                    // is replaced with this app's package before opening.
                    if (!TextUtils.isEmpty(jumpUrl)) {
                        String linkMark = mActivity.getString(R.string.package_name_mark);
                        if (jumpUrl.contains(linkMark)) {
                            jumpUrl = jumpUrl.replace(linkMark, PACKAGE_NAME);
                        }
                        openUrl(jumpUrl); // may open ads link to google play or browser
                    } else if (!TextUtils.isEmpty(pkgName)) {
                        openMarket(pkgName);
                    }
                    popupSdkEvent("xpromo", "click");
                }
            };
        }
        if (mCrossingVideo.isShow()) {
            Util.log("Crossing video is showing");
            return;
        }
        Play68Request.crossing(mActivity, getFullLocale(), (res, body) -> {
            if (res) {
                List<CrossingData> dataList = CrossingData.parseApiData(body, PACKAGE_NAME);
                if (mCrossingVideo.inInterval(CrossingData.INTERVAL)) {
                    Util.log("Crossing video in interval");
                    return;
                }
                if (dataList.size() > 0 && !mCrossingVideo.isShow()) {
                    mCrossingVideo.loopShow(dataList.toArray(new CrossingData[0]));
                }
            }
        });
    }

    /**
     * Keeps the four supported language codes and maps any other non-null code to the system
     * setting; after the user confirms, the code is saved under LangUtils.LANG_KEY and a toast
     * shown. A null code shows nothing.
     */
    @JavascriptInterface
    public void setLang (String langCode) {
        if (langCode != null) {
            switch (langCode) {
                case Constants.LANG_CODE_HANS:
                case Constants.LANG_CODE_HANT:
                case Constants.LANG_CODE_EN:
                case Constants.LANG_CODE_JA:
                    break;
                default: langCode = Constants.LANG_CODE_SYSTEM;
            }
        }
        if (langCode != null) {
            String title = mActivity.getString(R.string.set_lang_title);
            String message = mActivity.getString(R.string.set_lang_message);
            String yes = mActivity.getString(R.string.set_lang_yes);
            String no = mActivity.getString(R.string.set_lang_no);
            String finalLangCode = langCode;
            PPAlert.getInstance().simpleDialog(mActivity, title, message, yes, no,
                    false, () -> {
                        Store.sp(mActivity).edit().putString(LangUtils.LANG_KEY, finalLangCode).apply();
                        Util.toast(mActivity, mActivity.getString(R.string.set_lang_toast));
                    }, null);
        }
    }

    @JavascriptInterface
    public void vibrate (String millis) {
        // An empty or "0" value vibrates for 150 ms; otherwise the parsed milliseconds are used,
        // e.g. "300".
        int vibrateTime = TextUtils.isEmpty(millis) ? 0 : Integer.parseInt(millis);
        vibrateTime = vibrateTime == 0 ? 150 : vibrateTime;
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrateTime);
    }

    /**
     * Logs in to the email service with the current user or an empty user map. On success the
     * appInfo is kept for emailPage and the reply becomes {step: rewardStatus}; on failure the raw
     * data is sent. The code is 0 in both cases.
     */
    @JavascriptInterface
    public void emailBind(String cbName) {
        Map<String, String> userInfo = mUserInfo;
        if (userInfo == null) {
            userInfo = GPLoginManager.userMap("", "", "", null);
        }
        EmailApi.userLogin(mActivity, userInfo, (isOk, data) -> {
            if (isOk) {
                JSONObject appInfo = data.optJSONObject("appInfo");
                int step = 0;
                if (appInfo != null) {
                    mailInfo = appInfo;
                    step = appInfo.optInt("rewardStatus", 0);
                }
                data = Json.one("step", step);
            } else {
                Util.log(data.toString());
            }
            sdkCallbackJson(cbName, 0, data);
        });
    }

    /**
     * Requires emailBind first, otherwise -1 with a message. In landscape it adds
     * orientation_landscape to mailInfo before passing it to EmailActivity.
     */
    @JavascriptInterface
    public void emailPage(String cbName) {
        if (mailInfo == null) {
            JSONObject msgJson = Json.messageJson("mail info is null, call email bind first.");
            Util.log(msgJson.toString());
            sdkCallbackJson(cbName, -1, msgJson);
            return;

        }
        if (Util.isLandscape(mActivity)) {
            try {
                mailInfo.put("orientation_landscape", "yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(mActivity, EmailActivity.class);
        intent.putExtra("mail_info", mailInfo.toString());
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_up_right, 0);
        sdkCallbackJson(cbName, 0, null);
    }

    /**
     * Reports 0 with no data on success, and -1 with the failure data otherwise.
     */
    @JavascriptInterface
    public void emailFinished(String cbName) {
        EmailApi.emailFinished(mActivity, (isOk, data) -> {
            int code = 0;
            if (!isOk) {
                code = -1;
                Util.log(data.toString());
            }
            sdkCallbackJson(cbName, code, isOk ? null : data);
        });
    }

    @JavascriptInterface
    public void supportPage() {
        Intent intent = new Intent(mActivity, SupportActivity.class);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    /**
     * Both insets are fixed at "0".
     */
    @JavascriptInterface
    public String getSafeBottom() {
        return "0";
    }

    @JavascriptInterface
    public String getSafeTop() {
        return "0";
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Lets the host run script in the page; jsCallback sends every callback through it.
     */
    public interface JavascriptJavaBridge {
        void evalString(final String script);
    }

    /**
     * Receives every event realLogEvent logs, in addition to analytics.
     */
    public interface CustomLogEventHandler {
        void logEvent(String eventName, String value, String paramData);
    }

    /**
     * Replaces the JavaScript login callback: when set, handleLoginCallback hands it the user map,
     * which is null for a guest chosen without any login, and stops there.
     */
    public interface CustomLoginHandler {
        void onFinish(Map<String, String> userInfo);
    }

}
