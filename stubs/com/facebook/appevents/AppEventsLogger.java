// Stand-in for Facebook app events: not served here; it keeps each logged event, as
// "name {param=value, ...}", in events, and the push registration id it was given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {
    public static final List<String> events = new ArrayList<>();
    public static String pushRegistrationId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Records one event only, unlike the Facebook SDK, which watches the application's activity
     * lifecycle to log activations.
     */
    public static void activateApp(Application application) {
        record("activate_app");
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> map = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) map.put(key, parameters.get(key));
        }
        record(eventName + " " + map);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record("purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    private static void record(String event) {
        Log.i("AppEventsLogger", event);
        synchronized (events) {
            events.add(event);
        }
    }
}
