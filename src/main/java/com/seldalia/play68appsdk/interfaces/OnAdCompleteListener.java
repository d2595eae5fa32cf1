package com.seldalia.play68appsdk.interfaces;

import com.seldalia.play68appsdk.admobext.exts.PPAdError;

/**
 * Receives the load outcome of an ad together with a PPAdError.
 */
public interface OnAdCompleteListener {
    /**
     * @param isLoaded true/false
     * @param error error
     */
    void onComplete(boolean isLoaded, PPAdError error);
}
