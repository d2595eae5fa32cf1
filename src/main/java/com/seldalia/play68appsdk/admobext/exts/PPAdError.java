/*
 * Wraps an ad outcome as an integer code plus a message, built from a bare code, from a Google
 * Mobile Ads AdError, or as the zero-code success value. The negative codes are defined here,
 * while the positive ones use the numbers the Google Mobile Ads SDK gives its own error codes.
 * Messages come from string resources looked up through the main activity when the code has one,
 * otherwise from a fallback text. toJSONObject turns the code and message into a JSON object.
 */
package com.seldalia.play68appsdk.admobext.exts;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.WeakUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPAdError {

    public static final int ERROR_AD_NOT_FINISH = -1;
    public static final int ERROR_AD_NOT_INIT = -2;
    public static final int ERROR_AD_ID_EMPTY = -4;
    public static final int ERROR_AD_NOT_EXISTS = -5;
    public static final int ERROR_AD_NOT_LOAD = -6;
    public static final int ERROR_AD_NOT_SHOW = -7;
    public static final int ERROR_AD_LOADING = -8;
    public static final int ERROR_AD_LIMIT = -9;
    public static final int ERROR_AD_SERVER = -10;
    public static final int ERROR_AD_SPEED = -11;

    public static int ERROR_AD_INVALID_REQUEST = 1;
    public static int ERROR_AD_NETWORK_ERROR = 2;
    public static int ERROR_AD_NO_FILL = 3;
    public static int ERROR_AD_APP_ID_MISSING = 8;
    public static int ERROR_AD_MEDIATION_NO_FILL = 9;
    public static int NO_ERROR = 0;
    public static String NO_ERROR_MSG = "OK";

    /**
     * Maps each code to a string resource id; ERROR_AD_SPEED has no entry, so its message is
     * always the fallback text.
     */
    private static final Map<Integer, Integer> errorMsg = new HashMap<Integer, Integer>() {{
        put(ERROR_AD_NOT_FINISH, R.string.error_ad_not_finish);
        put(ERROR_AD_NOT_INIT, R.string.error_ad_not_init);
        put(ERROR_AD_ID_EMPTY, R.string.error_ad_id_empty);
        put(ERROR_AD_NOT_EXISTS, R.string.error_ad_not_exists);
        put(ERROR_AD_NOT_LOAD, R.string.error_ad_not_load);
        put(ERROR_AD_NOT_SHOW, R.string.error_ad_not_show);
        put(ERROR_AD_LOADING, R.string.error_ad_loading);
        put(ERROR_AD_LIMIT, R.string.error_ad_limit);
        put(ERROR_AD_SERVER, R.string.error_ad_server);
        put(ERROR_AD_INVALID_REQUEST, R.string.error_ad_invalid_request);
        put(ERROR_AD_NETWORK_ERROR, R.string.error_ad_network_error);
        put(ERROR_AD_NO_FILL, R.string.error_ad_no_fill);
        put(ERROR_AD_APP_ID_MISSING, R.string.error_ad_app_id_missing);
        put(ERROR_AD_MEDIATION_NO_FILL, R.string.error_ad_mediation_no_fill);
    }};

    private final int code;
    private final String message;

    public PPAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PPAdError noError() {
        return new PPAdError(PPAdError.NO_ERROR, NO_ERROR_MSG);
    }

    public static PPAdError init(int code, String message) {
        return new PPAdError(code, message);
    }

    /**
     * An AdError with code 0 is reported as ERROR_AD_SERVER, so a failure never carries the
     * success code. Code 3, for example, gets the localized no-fill text when the main activity is
     * reachable, otherwise the SDK's own message.
     */
    public static PPAdError init(AdError error) {
        int code = error.getCode();
        if (code == NO_ERROR) {
            code = PPAdError.ERROR_AD_SERVER;
        }
        String msg = code2Msg(code, error.getMessage());
        return new PPAdError(code, msg);
    }

    /**
     * The resource text is used only when the code is mapped and WeakUtils.getMainActivity returns
     * an activity; an unmapped code, a missing activity or an empty resource string all give
     * defMessage.
     */
    private static String code2Msg(int code, String defMessage) {
        Integer msgRes = errorMsg.get(code);
        String msg = "";
        Context context = WeakUtils.getMainActivity();
        if (msgRes != null && context != null) {
            msg = context.getString(msgRes);
        }
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return defMessage;
    }

    /**
     * The fallback names the code, so for example ERROR_AD_SPEED yields "Unknown ad error -11".
     */
    public static PPAdError error(int code) {
        String msg = code2Msg(code, "Unknown ad error " + code);
        return new PPAdError(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The code is written as a string, for example "-6" rather than -6. If put throws, the trace
     * is printed and the object is returned with whatever was stored before the failure.
     */
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", String.valueOf(code));
            jo.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
