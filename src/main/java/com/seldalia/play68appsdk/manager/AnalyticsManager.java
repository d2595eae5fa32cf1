/*
 * Each sink is switched on by its own init call. Firebase and Facebook keep a logger instance,
 * while Singular only records whether its init succeeded. logEvent turns the JSON text plus value
 * into one Bundle of string parameters for Firebase and Facebook, while Singular receives the JSON
 * object itself. logPurchase sends the amount to all three sinks, and onResume marks the app
 * active for Facebook. Every method may run before the inits and simply skips sinks not yet set
 * up.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.play68appsdk.lib.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

/**
 * Sends the game's and the SDK's events to the analytics SDKs: every event to Firebase Analytics,
 * the game's own (LOG_CUSTOM) also to Facebook app events and Singular when they are set up.
 */
public class AnalyticsManager {
    public static final int LOG_INNER = 1; // the SDK's own events
    public static final int LOG_CUSTOM = 2; // the game's events
    private final Activity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger mFacebookLogger;
    private boolean mSingularInit = false;

    public AnalyticsManager(Activity activity) {
        this.mActivity = activity;
    }

    public void initFireBaseAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public void initFacebookAnalytics() {
        mFacebookLogger = AppEventsLogger.newLogger(mActivity);
    }

    public void initSingular(String apiKey, String secret, String deviceId) {
        mSingularInit = Singular.init(mActivity, new SingularConfig(apiKey, secret).withCustomUserId(deviceId));
    }

    public void logEvent(String name, String value, String jsonParams, int type) {
        JSONObject json = new JSONObject();
        try {
            // Bad JSON text is logged and the event still goes out without those parameters. For
            // example, params {oops with value 5 sends only value=5.
            if (!TextUtils.isEmpty(jsonParams)) json = new JSONObject(jsonParams);
        } catch (JSONException e) {
            Util.error("logEvent " + name + " params: " + e.getMessage());
        }
        try {
            // The value is stored under Firebase's VALUE key, replacing any entry of that key that
            // came from jsonParams.
            if (!TextUtils.isEmpty(value)) json.put(FirebaseAnalytics.Param.VALUE, value);
        } catch (JSONException e) {
            Util.error("logEvent " + name + " value: " + e.getMessage());
        }
        Bundle params = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every parameter is sent as a string, so numbers lose their type and nested objects
            // arrive as their JSON text.
            params.putString(key, json.optString(key));
        }
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(name, params);
        }
        // LOG_INNER events stop here and reach Firebase only.
        if (type != LOG_CUSTOM) {
            return;
        }
        if (mFacebookLogger != null) {
            mFacebookLogger.logEvent(name, params);
        }
        if (mSingularInit) {
            Singular.eventJSON(name, json);
        }
    }

    public void logFCMToken(String token) {
        if (mFacebookLogger != null) {
            // Although the call is static, the token goes to Facebook only after
            // initFacebookAnalytics has run.
            AppEventsLogger.setPushNotificationsRegistrationId(token);
        }
        if (mSingularInit) {
            Singular.setFCMDeviceToken(token);
        }
    }

    public void logPurchase(String currency, int cents, Purchase purchase) {
        // For example, 199 cents becomes 1.99 for Firebase and Singular. Facebook gets the same
        // 1.99 as an exact BigDecimal with scale 2.
        double amount = cents / 100.0;
        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putDouble(FirebaseAnalytics.Param.VALUE, amount);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.getOrderId());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
        }
        if (mFacebookLogger != null) {
            // Currency.getInstance throws for a code that is not an ISO 4217 currency, so currency
            // must be a valid code whenever Facebook logging is on.
            mFacebookLogger.logPurchase(BigDecimal.valueOf(cents, 2), Currency.getInstance(currency));
        }
        if (mSingularInit) {
            Singular.revenue(currency, amount);
        }
    }

    public void onResume() {
        if (mFacebookLogger != null) {
            AppEventsLogger.activateApp(mActivity.getApplication());
        }
    }
}
