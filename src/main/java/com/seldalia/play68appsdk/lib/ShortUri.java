package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.play68appsdk.R;

import org.json.JSONObject;

/**
 * Asks the backend for a short link, under the given prefix, that leads to a long link. The listener
 * gets the short link on the main thread, or the long link when that fails.
 */
public class ShortUri {
    private final Activity mActivity;
    private final String mPrefix;
    private final ShortUriListener mListener;

    public interface ShortUriListener {
        void onUri(String uri);
    }

    public ShortUri(Activity activity, String prefix, ShortUriListener listener) {
        this.mActivity = activity;
        this.mPrefix = prefix;
        this.mListener = listener;
    }

    public void getShortUri(String longLink) {
        JSONObject params = new JSONObject();
        try {
            params.put("prefix", mPrefix);
            params.put("link", longLink);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Http.postJson(mActivity.getString(R.string.short_link_uri), params, null, (isOk, response) -> {
            String uri = null;
            JSONObject data = isOk && response.optInt("code", -1) == 0 ? response.optJSONObject("data") : null;
            if (data != null) {
                uri = data.optString("short_link");
            }
            if (TextUtils.isEmpty(uri)) {
                Util.log("short link fail: " + response);
                uri = longLink;
            }
            final String answer = uri;
            mActivity.runOnUiThread(() -> mListener.onUri(answer));
        });
    }
}
