// Stand-in helper for the Google Mobile Ads service (not a class of its API): how the ad stand-ins
// are served. An ad unit id of the form ca-app-pub-<digits>/<digits> fills, any other id fails with
// code 1 (invalid request); answers come later, posted to the main looper. A shown full-screen ad
// reports showed, then the reward (rewarded ads), then dismissed.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

public final class AdServing {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    // Every ad is served by the stand-in itself, through the network's own adapter.
    private static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";

    public interface LoadResult {
        void onResult(ResponseInfo responseInfo, LoadAdError error);
    }

    private AdServing() {
    }

    public static void load(String adUnitId, LoadResult result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) {
                result.onResult(new ResponseInfo(ADAPTER_CLASS_NAME), null);
            } else {
                result.onResult(null, new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                        "Invalid request: ad unit id '" + adUnitId + "'"));
            }
        });
    }

    public static void show(FullScreenContentCallback callback, Runnable reward) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (reward != null) {
                reward.run();
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
