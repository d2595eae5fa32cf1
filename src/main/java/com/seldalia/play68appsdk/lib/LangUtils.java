/*
 * Applies the language stored under pp_lang_code to the context's resources. checkLanguage maps
 * the stored code to a Locale. The system choice uses the default Locale and also removes the
 * stored key, so later calls leave the configuration alone. No stored value, or a code that
 * matches no case, changes nothing.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.seldalia.play68appsdk.classes.Constants;

import java.util.Locale;

public class LangUtils {
    public static final String LANG_KEY = "pp_lang_code";

    @SuppressWarnings("deprecation")
    public static void checkLanguage(Context context) {
        String langCode = Store.sp(context).getString(LANG_KEY, null);
        Locale settingLang = null;

        if (langCode != null) {
            Util.log("store get lang: " + langCode);
            switch (langCode) {
                case Constants.LANG_CODE_HANS:
                    settingLang = Locale.SIMPLIFIED_CHINESE;
                    break;
                case Constants.LANG_CODE_HANT:
                    settingLang = Locale.TRADITIONAL_CHINESE;
                    break;
                case Constants.LANG_CODE_EN:
                    settingLang = Locale.US;
                    break;
                case Constants.LANG_CODE_JA:
                    settingLang = Locale.JAPAN;
                    break;
                case Constants.LANG_CODE_SYSTEM:
                    settingLang = Locale.getDefault();
                    Store.sp(context).edit().remove(LangUtils.LANG_KEY).apply();
                    break;
            }
        }

        if (settingLang != null) {
            setAppLanguage(context, settingLang);
        }
    }

    private static void setAppLanguage(Context context, Locale locale) {
        WebView webView = new WebView(context);
        webView.destroy();

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // From Android 7 both the primary locale and the locale list are set. The context returned
        // by createConfigurationContext is not kept, so the change takes effect only through
        // updateConfiguration below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // for android 7 or upper
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
            context.createConfigurationContext(config);
            Util.log("should be1: " + locale.toString());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            Util.log("should be2: " + locale.toString());
        } else {
            config.locale = locale;
            Util.log("should be3: " + locale.toString());
        }

        // config is the object returned by getConfiguration, edited in place, and it is applied to
        // this context's Resources together with the current display metrics.
        resources.updateConfiguration(config, dm);
    }
}
