/*
 * Caches one fetched config map per instance and merges concurrent requests into one fetch. The
 * first call without a map posts package_name to remote_config_uri, and calls made while that
 * fetch runs only queue their listener. onFetched stores the result, clears the flag and answers
 * the whole queue together on the UI thread. Fields are guarded by the instance lock, which
 * onFetched holds only to swap state and copy the queue, so listeners run outside it.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game's remote key/values: fetched from the backend once, later calls answered from them. A
 * failed fetch answers null and is tried again at the next call. Answers come on the main thread.
 */
public class RemoteConfig {
    private final Activity mActivity;
    private Map<String, String> mConfig = null;
    private boolean fetching = false;
    private final List<ConfigListener> waiting = new ArrayList<>();

    public interface ConfigListener {
        void onConfig(Map<String, String> config);
    }

    public RemoteConfig(Activity activity) {
        this.mActivity = activity;
    }

    /** A null listener only fetches (prefetch). */
    public synchronized void getConfig(ConfigListener listener) {
        if (mConfig != null) {
            if (listener != null) {
                // Copied to a local so the posted task uses the map held at this call.
                final Map<String, String> config = mConfig;
                mActivity.runOnUiThread(() -> listener.onConfig(config));
            }
            return;
        }
        if (listener != null) {
            waiting.add(listener);
        }
        // A fetch is already running; the listener queued above is answered when it returns.
        if (fetching) {
            return;
        }
        fetching = true;
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", Play68SdkManager.PACKAGE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Http.postJson(mActivity.getString(R.string.remote_config_uri), params, null, this::onFetched);
    }

    private void onFetched(boolean isOk, JSONObject response) {
        Map<String, String> config = null;
        // Only a reply with code 0 and a data object counts. For example, {code:0,data:{a:1}}
        // gives the map a → "1", since every value is read as a string.
        JSONObject data = isOk && response.optInt("code", -1) == 0 ? response.optJSONObject("data") : null;
        if (data != null) {
            config = new HashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, data.optString(key));
            }
        } else {
            Util.log("remote config fail: " + response);
        }
        final List<ConfigListener> listeners;
        synchronized (this) {
            mConfig = config;
            fetching = false;
            // The queue is copied and cleared under the lock. A getConfig arriving after this
            // block sees the new state instead of joining a batch already being answered.
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        final Map<String, String> answer = config;
        mActivity.runOnUiThread(() -> {
            for (ConfigListener listener : listeners) {
                listener.onConfig(answer);
            }
        });
    }
}
