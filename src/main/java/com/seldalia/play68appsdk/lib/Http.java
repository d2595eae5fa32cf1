/*
 * Wraps OkHttp for GET, JSON POST and form POST, and turns every outcome into one HttpResponse
 * call with a flag and a JSONObject. Each request is enqueued on a new OkHttpClient, so results
 * arrive on OkHttp's callback threads, not on the caller's thread. An empty or unparsable URL, a
 * network error, an unreadable body or a body that is not a JSON object is reported as isOk false
 * with a Json.messageJson payload. Any body that parses as a JSON object gives isOk true whatever
 * the HTTP status. pullErrorMsg pulls readable error text out of such bodies.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class Http {
    /**
     * Used both as the Content-Type header and as the request body's media type in postJson.
     */
    public static final String JSON_TYPE = "application/json; charset=utf-8";

    interface HttpResponse {
        void onResponse(boolean isOk, JSONObject json);
    }

    /**
     * Does nothing when no listener is given; otherwise reports isOk false with the message
     * wrapped by Json.messageJson, passing 1 as its skipLine.
     */
    public static void responseError(HttpResponse response, String message) {
        if (response == null) {
            return;
        }
        response.onResponse(false, Json.messageJson(message, 1));
    }

    /**
     * Either map may be null; entries with an empty key are skipped in both the query string and
     * the headers.
     */
    public static void get(String url, @Nullable Map<String, String> queryParams, @Nullable Map<String, String> headerParams, HttpResponse httpResponse) {
        if (TextUtils.isEmpty(url)) {
            responseError(httpResponse, "url is empty");
            return;
        }

        // parse returns null for a string it cannot read as an http or https URL, and that case is
        // reported before any request is made.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseError(httpResponse, "url is invalid");
            return;
        }

        HttpUrl.Builder httpBuild = httpUrl.newBuilder();

        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                final String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    httpBuild.addQueryParameter(key, entry.getValue());
                }
            }
        }

        Headers.Builder headerBuild = new Headers.Builder();

        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                final String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    headerBuild.add(key, entry.getValue());
                }
            }
        }

        Request.Builder builder = new Request.Builder()
                .url(httpBuild.build())
                .headers(headerBuild.build());

        Request request = builder.build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                responseError(httpResponse, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // With no listener the response is closed at once so its connection is released.
                if (httpResponse == null) {
                    response.close();
                    return;
                }

                ResponseBody body = response.body();
                // A missing body is treated as "{}", which yields isOk true with an empty object. A
                // body cut off while it is read fails through the callback.
                String responseStr;
                try {
                    responseStr = body != null ? body.string() : "{}";
                } catch (IOException e) {
                    responseError(httpResponse, e.getLocalizedMessage());
                    return;
                }
                JSONObject json = null;
                try {
                    // Anything other than a JSON object, such as an array, HTML or an empty body,
                    // fails here and is reported as "invalid json".
                    json = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json != null) {
                    httpResponse.onResponse(true, json);
                } else {
                    responseError(httpResponse, "invalid json: " + responseStr);
                }
            }
        });
    }

    /**
     * Adds Content-Type to the caller's header map, so a passed map must be mutable; jsonObject
     * must not be null, since its toString builds the body.
     */
    public static void postJson(String url, JSONObject jsonObject, Map<String, String> headerParams, HttpResponse httpResponse) {
        if (headerParams == null) {
            headerParams = new HashMap<>();
        }
        headerParams.put("Content-Type", JSON_TYPE);

        post(url, RequestBody.create(jsonObject.toString(), MediaType.parse(JSON_TYPE)), headerParams, httpResponse);
    }

    /**
     * postParams may be null and entries with an empty key are left out of the form; headersParams
     * goes to post unchanged and may be null.
     */
    public static void postForm(String url, @Nullable Map<String, String> postParams, Map<String, String> headersParams, HttpResponse httpResponse) {
        FormBody.Builder builder = new FormBody.Builder();

        if (postParams != null) {
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                final String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    builder.add(key, entry.getValue());
                }
            }
        }

        post(url, builder.build(), headersParams, httpResponse);
    }

    /**
     * Same URL checks and header filtering as get; the body is required and is sent as a POST.
     */
    public static void post(String uri, RequestBody body, @Nullable Map<String, String> headerParams, HttpResponse httpResponse) {

        if (TextUtils.isEmpty(uri)) {
            responseError(httpResponse, "url is empty");
            return;
        }

        HttpUrl httpUrl = HttpUrl.parse(uri);
        if (httpUrl == null) {
            responseError(httpResponse, "url is invalid");
            return;
        }

        HttpUrl.Builder httpBuild = httpUrl.newBuilder();

        Headers.Builder headerBuild = new Headers.Builder();

        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                final String key = entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    headerBuild.add(key, entry.getValue());
                }
            }
        }

        Request.Builder build = new Request.Builder()
                .url(httpBuild.build())
                .headers(headerBuild.build())
                .post(body);

        Request request = build.build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                responseError(httpResponse, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (httpResponse == null) {
                    response.close();
                    return;
                }

                ResponseBody body = response.body();
                String responseStr;
                try {
                    responseStr = body != null ? body.string() : "{}";
                } catch (IOException e) {
                    responseError(httpResponse, e.getLocalizedMessage());
                    return;
                }
                JSONObject json = null;
                try {
                    // Parsing is tried only when the text contains "{" or "["; for example "OK"
                    // gives "invalid json string: OK". A JSON array still fails JSONObject parsing
                    // and is reported the same way.
                    if (responseStr.contains("{") || responseStr.contains("[")) {
                        json = new JSONObject(responseStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json != null) {
                    httpResponse.onResponse(true, json);
                } else {
                    responseError(httpResponse, "invalid json string: " + responseStr);
                }
            }
        });
    }

    /**
     * Example: {"errorMsg":{"email":"bad"}} gives "bad"; {"errorMsg":"denied"} gives "denied"; a
     * missing or non-text value gives the whole body as text. An empty nested object also falls
     * back to the whole body.
     */
    public static String pullErrorMsg(JSONObject json, String key) {
        String errMsg = null;

        Object errObj = json.opt(key);

        if (errObj instanceof JSONObject) {
            errMsg = Json.firstError((JSONObject) errObj, json.toString());
        } else if (errObj instanceof String) {
            errMsg = (String) errObj;
        } else {
            errMsg = json.toString();
        }

        return errMsg;
    }
}
