// Stand-in for the Singular SDK: not served here; once initialized it keeps each event and revenue
// it is given in events, and the push token in fcmDeviceToken.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Singular {
    public static final List<String> events = new ArrayList<>();
    public static String fcmDeviceToken;
    private static SingularConfig sConfig;

    public static boolean init(Context context, SingularConfig config) {
        sConfig = config;
        Log.i("Singular", "init " + config.apiKey + " user " + config.customUserId);
        return true;
    }

    public static void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return record(name + " " + args);
    }

    public static boolean revenue(String currency, double amount) {
        return record("revenue " + amount + " " + currency);
    }

    private static boolean record(String event) {
        if (sConfig == null) return false;
        Log.i("Singular", event);
        synchronized (events) {
            events.add(event);
        }
        return true;
    }
}
