/*
 * Builds small JSONObjects: error payloads with the text under errMsg and an optional position
 * under errPos, and single key/value objects or strings. It also reads the first value from an
 * error object, which Http.pullErrorMsg relies on.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    public static final String MESSAGE_KEY = "errMsg";
    public static final String POSITION_KEY = "errPos";

    public static JSONObject messageJson(String message) {
        return messageJson(message, 0);
    }

    /**
     * skipLine and this class's name go to Util.codeLine; errPos is added only when that returns a
     * non-empty string, and the message passes through Util.safeString.
     */
    public static JSONObject messageJson(String message, int skipLine) {
        String fileLine = Util.codeLine(Json.class.getName(), skipLine);

        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(fileLine)) {
                json.put(POSITION_KEY, fileLine);
            }
            json.put(MESSAGE_KEY, Util.safeString(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject one(String key, int val) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String oneString(String key, String val) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns defaultError for a null or empty object; otherwise the first key given by keys() is
     * read with optString, so a nested object comes back as its JSON text.
     */
    public static String firstError(JSONObject json, String defaultError) {
        String result = defaultError;

        if (json != null) {
            Iterator<String> iterator = json.keys();
            if (iterator.hasNext()) {
                result = json.optString(iterator.next());
            }
        }

        return result;
    }
}
