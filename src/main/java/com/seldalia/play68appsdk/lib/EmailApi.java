/*
 * Drives a backend flow for a login, then an email submission, then a finish call. Each public
 * call first runs assertToken, which keeps a cached access token. It then posts JSON with an
 * Authorization header made of "JWT " plus that token. The token, its expiry and the user uuid are
 * static fields shared by all calls. userLogin must succeed first, because it stores the uuid;
 * submitEmail and emailFinished fail at once with "UUID is empty" until then. Results reach the
 * caller through Callback from Http's asynchronous response handlers.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.text.TextUtils;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailApi {

    public static final int STATE_FINISHED = 0;
    /**
     * A response counts as a success only when its errorCode equals 0; a missing errorCode is read
     * as -1 and counts as a failure.
     */
    private static final int SUCCESS_CODE = 0;
    /**
     * Set from data.uuid by a successful userLogin, or "" when data has no uuid; empty until then.
     */
    private static String UUID = "";

    private static String mApiToken = "";
    /**
     * Util.timestamp() value after which the token is refetched; 0 means no token has been fetched
     * yet.
     */
    private static long tokenExpire = 0;
    private static final String JWT = "JWT ";
    /**
     * 24*60*60 = 86400, which is one day when Util.timestamp() counts seconds.
     */
    private static final int tokenLife = 24 * 60 * 60;

    /**
     * On failure data is a message object from Json.messageJson; on success it is the server's
     * data object.
     */
    public interface Callback {
        void onFinish(boolean isOk, JSONObject data);
    }

    /**
     * Calls back at once with "OK" when a cached token has not expired. Otherwise it posts
     * packageName and accessKey to the token URI and caches access_token. An empty access key
     * resource fails without sending a request.
     */
    protected static void assertToken(Context context, Callback callback) {
        if (!TextUtils.isEmpty(mApiToken) && !isTokenExpire()) {
            callback.onFinish(true, Json.messageJson("OK"));
            return;
        }

        final String apiTokenUri = context.getString(R.string.api_token_uri);
        final String apiAccessKey = context.getString(R.string.api_access_key);

        if (TextUtils.isEmpty(apiAccessKey)) {
            callback.onFinish(false, Json.messageJson("access key empty"));
            return;
        }

        Map<String, String> params = new HashMap<String, String>() {
            {
                put("packageName", Play68SdkManager.PACKAGE_NAME);
                put("accessKey", apiAccessKey);
            }
        };

        JSONObject jsonParams = new JSONObject(params);

        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("Accept-Language", Util.getLangCode(context));
            }
        };

        // Http reports isOk true for any body that parses as a JSON object, so a reply without
        // access_token is turned into a failure here, carrying the server's errorMsg text.
        Http.postJson(apiTokenUri, jsonParams, headers, (isOk, response) -> {
            if (isOk) {
                String token = response.optString("access_token");
                if (TextUtils.isEmpty(token)) {
                    isOk = false;
                    response = Json.messageJson(Http.pullErrorMsg(response, "errorMsg"));
                } else {
                    mApiToken = token;
                    // Example: a timestamp of 1000 gives an expiry of 87400.
                    tokenExpire = Util.timestamp() + tokenLife;
                }
            }

            callback.onFinish(isOk, response);
        });
    }

    /**
     * True before any token has been fetched (expiry 0) or once the current time has passed the
     * expiry; at exactly the expiry time the token is still used.
     */
    private static boolean isTokenExpire() {
        return tokenExpire <= 0 || Util.timestamp() > tokenExpire;
    }

    /**
     * params supplies "id", "name" and "photo", which are sent as the third-party uuid, name and
     * avatar. The other fields come from static values in Play68SdkManager, read when the body is
     * built.
     */
    public static void userLogin(Context context, Map<String, String> params, Callback callback) {

        final String uri = context.getString(R.string.api_login_uri);

        Map<String, String> body = new HashMap<String, String>() {
            {
                put("platform", "Android");
                put("packageName", Play68SdkManager.PACKAGE_NAME);
                put("lang", Util.getLangCode(context));
                put("version", Play68SdkManager.VERSION_CODE);
                put("loginType", Play68SdkManager.LOGIN_TYPE);
                put("deviceId", Play68SdkManager.DEVICE_ID);
                put("thirdUuid", params.get("id"));
                put("thirdUserName", params.get("name"));
                put("thirdUserAvatar", params.get("photo"));
            }
        };

        // The body is built before the token check, so its values are fixed at call time, not when
        // the token arrives.
        assertToken(context, (isOk, response) -> {
            if (!isOk) {
                callback.onFinish(false, response);
                return;
            }

            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("Accept-Language", Util.getLangCode(context));
                    put("Authorization", JWT + mApiToken);
                }
            };

            // On errorCode 0 the "data" object is returned, and its uuid is stored and passed to
            // ReportApi.reportInThread; any other code becomes a message object built from
            // errorMsg.
            Http.postJson(uri, new JSONObject(body), headers, (success, json) -> {
                boolean ok = false;
                if (success) {
                    int errorCode = json.optInt("errorCode", -1);
                    if (errorCode == SUCCESS_CODE) {
                        ok = true;
                        json = json.optJSONObject("data");
                        if (json != null) {
                            UUID = json.optString("uuid", "");
                            ReportApi.reportInThread(context, UUID);
                        }
                    } else {
                        json = Json.messageJson(Http.pullErrorMsg(json, "errorMsg"));
                    }
                }

                // Covers a success reply with no data object, so the callback never receives a
                // null JSON.
                if (json == null) {
                    json = Json.messageJson("empty json data");
                }

                callback.onFinish(ok, json);
            });
        });
    }


    /**
     * Needs the uuid from an earlier successful userLogin; sends it with the email, using the same
     * token and response handling as userLogin.
     */
    public static void submitEmail(Context context, String email, Callback callback) {
        if (TextUtils.isEmpty(UUID)) {
            callback.onFinish(false, Json.messageJson("UUID is empty"));
            return;
        }

        final String uri = context.getString(R.string.api_submit_uri);

        Map<String, String> body = new HashMap<String, String>() {
            {
                put("uuid", UUID);
                put("email", email);
            }
        };

        assertToken(context, (isOk, response) -> {
            if (!isOk) {
                callback.onFinish(false, response);
                return;
            }

            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("Accept-Language", Util.getLangCode(context));
                    put("Authorization", JWT + mApiToken);
                }
            };

            Http.postJson(uri, new JSONObject(body), headers, (success, json) -> {
                boolean ok = false;
                if (success) {
                    int errorCode = json.optInt("errorCode", -1);
                    if (errorCode == SUCCESS_CODE) {
                        ok = true;
                        json = json.optJSONObject("data");
                    } else {
                        json = Json.messageJson(Http.pullErrorMsg(json, "errorMsg"));
                    }
                }

                if (json == null) {
                    json = Json.messageJson("empty json data");
                }

                callback.onFinish(ok, json);
            });
        });
    }

    /**
     * Sends only the stored uuid to the finish URI; the token, error mapping and null-data
     * handling match submitEmail.
     */
    public static void emailFinished(Context context, Callback callback) {
        if (TextUtils.isEmpty(UUID)) {
            callback.onFinish(false, Json.messageJson("UUID is empty"));
            return;
        }

        final String uri = context.getString(R.string.api_finish_uri);

        Map<String, String> body = new HashMap<String, String>() {
            {
                put("uuid", UUID);
            }
        };

        assertToken(context, (isOk, response) -> {
            if (!isOk) {
                callback.onFinish(false, response);
                return;
            }

            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("Accept-Language", Util.getLangCode(context));
                    put("Authorization", JWT + mApiToken);
                }
            };

            Http.postJson(uri, new JSONObject(body), headers, (success, json) -> {
                boolean ok = false;
                if (success) {
                    int errorCode = json.optInt("errorCode", -1);
                    if (errorCode == SUCCESS_CODE) {
                        ok = true;
                        json = json.optJSONObject("data");
                    } else {
                        json = Json.messageJson(Http.pullErrorMsg(json, "errorMsg"));
                    }
                }

                if (json == null) {
                    json = Json.messageJson("empty json data");
                }

                callback.onFinish(ok, json);
            });
        });
    }
}
