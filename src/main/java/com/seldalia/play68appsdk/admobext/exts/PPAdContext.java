/*
 * Holds an Android Context and an ad id, both set once in the constructor and returned unchanged
 * by the getters; neither is checked for null.
 */
package com.seldalia.play68appsdk.admobext.exts;

import android.content.Context;

public class PPAdContext {

    private final Context mContext;
    private final String mAdId;

    public PPAdContext(Context context, String adId) {
        mContext = context;
        mAdId = adId;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAdId() {
        return mAdId;
    }

}
