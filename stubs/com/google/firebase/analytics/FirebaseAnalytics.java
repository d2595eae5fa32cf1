// Stand-in for Firebase Analytics: not served here; it keeps each logged event, as
// "name {param=value, ...}", in events for the tests and the log to read.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Unlike Firebase Analytics, which batches and uploads events, logEvent here only writes "name
 * {params}", keys sorted, to logcat and events.
 */
public class FirebaseAnalytics {
    public static final List<String> events = new ArrayList<>();
    private static FirebaseAnalytics sInstance;

    public static final class Event {
        public static final String PURCHASE = "purchase";
    }

    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String TRANSACTION_ID = "transaction_id";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> map = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) map.put(key, params.get(key));
        }
        String event = name + " " + map;
        Log.i("FirebaseAnalytics", event);
        synchronized (events) {
            events.add(event);
        }
    }
}
