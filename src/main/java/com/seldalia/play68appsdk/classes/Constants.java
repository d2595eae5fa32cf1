/*
 * Compile-time constants: a zero success code, a comma used as split character, a dialog button
 * value, an error-message key, an API secret value, event names for interstitial, rewarded and
 * banner ads, and language codes.
 */
package com.seldalia.play68appsdk.classes;

public class Constants {
    public static final int OK = 0;
    public static final String STRING_SPLIT_CHAR = ",";
    public static final String DIALOG_BUTTON_NONE = "gone";
    public static final String EMAIL_API_ERROR_MSG = "errorMsg";

    public static final String API_SECRET = "YOUR_API_SECRET";
    public static final String AD_FINISH_EVENT_IT = "pp_sdk_interstitialAds";
    public static final String AD_FINISH_EVENT_RW = "pp_sdk_rewardedAds";
    public static final String AD_FINISH_EVENT_BN = "pp_sdk_bannerAds";

    public static final String LANG_CODE_EN = "en";
    public static final String LANG_CODE_JA = "ja";
    public static final String LANG_CODE_HANS = "zh_hans";
    public static final String LANG_CODE_HANT = "zh_hant";
    public static final String LANG_CODE_SYSTEM = "";
}
