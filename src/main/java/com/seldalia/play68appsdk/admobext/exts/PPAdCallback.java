/*
 * Callback that reports an ad lifecycle event together with a PPAdError.
 */
package com.seldalia.play68appsdk.admobext.exts;

public interface PPAdCallback {
    void onCallback(PPAdEvent event, PPAdError error);
}
