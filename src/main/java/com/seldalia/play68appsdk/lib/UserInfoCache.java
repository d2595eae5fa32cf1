package com.seldalia.play68appsdk.lib;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the logged-in user map in the SDK's SharedPreferences, so the next start can log in from it.
 */
public class UserInfoCache {
    private static final String KEY = "user_info";

    public static void save(Context context, Map<String, String> userInfo) {
        Store.sp(context).edit().putString(KEY, new JSONObject(userInfo).toString()).apply();
    }

    /**
     * Null when no user is kept or the kept text does not parse.
     */
    public static Map<String, String> load(Context context) {
        String text = Store.sp(context).getString(KEY, null);
        if (text == null) return null;
        try {
            JSONObject json = new JSONObject(text);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
