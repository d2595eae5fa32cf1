/*
 * Posts JSON bodies to backend endpoints whose URLs are string resources. Each public call builds
 * key/value pairs with body, resolves the URL with url, and hands both to post. post runs the
 * request on one shared OkHttpClient and reports through answer. A URL that cannot be resolved or
 * built is answered at once on the caller's thread. Network outcomes are answered later on an
 * OkHttp thread. The package-private url, body and post are also used by SaveData.
 */
package com.seldalia.play68appsdk.service;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.lib.WeakUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the SDK's backend. Each posts a JSON body to the URL setting of its call and answers
 * (ok, body) on an OkHttp thread: ok means the server answered with HTTP 2xx, body is its text (or the
 * error message). A null listener is allowed.
 */
public class Play68Request {
    /**
     * The charset is declared so the server decodes the JSON text as UTF-8.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client for every call, so connections and dispatcher threads are shared instead of
     * being created per request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface OnResponseListener {
        void onResponse(boolean ok, String body);
    }

    /** Answers "force", "tips" or anything else as plain text. */
    public static void checkUpgrade(String packageName, String versionCode, OnResponseListener listener) {
        post(url(null, R.string.upgrade_uri), body("package_name", packageName, "version_code", versionCode), listener);
    }

    /** Answers {"version":"N","update":"0|1"}. */
    public static void checkUpgradeV2(String country, OnResponseListener listener) {
        post(url(null, R.string.upgrade_v2_uri),
                body("package_name", Play68SdkManager.PACKAGE_NAME, "country", country), listener);
    }

    /** verCode is the stored version + 1, or -1 when there is none; force is "yes" or "no". */
    public static void setData(String appId, String uid, String verCode, String dataJson, String force,
                               OnResponseListener listener) {
        post(url(null, R.string.set_data_uri), body("app_id", appId, "uid", uid, "ver_code", verCode,
                "data", dataJson, "force", force), listener);
    }

    /** keys is a JSON array of names, or "all". */
    public static void getData(String appId, String uid, String keys, OnResponseListener listener) {
        post(url(null, R.string.get_data_uri), body("app_id", appId, "uid", uid, "keys", keys), listener);
    }

    public static void crossing(Context context, String locale, OnResponseListener listener) {
        post(url(context, R.string.crossing_uri),
                body("package_name", Play68SdkManager.PACKAGE_NAME, "locale", locale), listener);
    }

    static String url(Context context, int id) {
        // Only crossing passes a Context. Every other call depends on WeakUtils.getMainActivity,
        // and gets a null URL when that is null.
        Context ctx = context != null ? context : WeakUtils.getMainActivity();
        return ctx == null ? null : ctx.getString(id);
    }

    static JSONObject body(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Reads arguments as key, value pairs. The i + 1 bound drops a trailing unpaired key,
            // so ("a", "1", "b") gives {"a":"1"}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A null value is stored as "" so the key is still sent. A null key makes put
                // throw, and the catch then returns the pairs added before it.
                json.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static void post(String url, JSONObject body, OnResponseListener listener) {
        // Answered synchronously with ok false, before any network work starts.
        if (url == null) {
            answer(listener, false, "no activity to read the server url");
            return;
        }
        Request request;
        try {
            // The builder rejects a string that is not an http or https URL with
            // IllegalArgumentException. That case is turned into a false answer instead of a
            // crash.
            request = new Request.Builder().url(url)
                    .post(RequestBody.create(body.toString(), JSON_TYPE)).build();
        } catch (IllegalArgumentException e) {
            answer(listener, false, "url is invalid: " + url);
            return;
        }
        // enqueue returns at once. Both callbacks below run on an OkHttp dispatcher thread, not on
        // the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Util.log("request fail: " + url + " " + e);
                answer(listener, false, e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String text;
                try {
                    // The whole body is read into a string. A response without a body counts as
                    // "".
                    text = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    // A failure while reading the body reports ok false with the exception text as
                    // the body.
                    answer(listener, false, e.toString());
                    return;
                }
                response.close();
                // isSuccessful covers codes 200 to 299. The body text is passed on for other codes
                // too, so the listener can show the server's error text.
                answer(listener, response.isSuccessful(), text);
            }
        });
    }

    /**
     * A null listener turns any call into fire-and-forget, because the result is simply dropped.
     */
    private static void answer(OnResponseListener listener, boolean ok, String body) {
        if (listener != null) {
            listener.onResponse(ok, body);
        }
    }
}
