/*
 * Static helpers shared across the library: caller-tagged logging, UI-thread toasts, string
 * encoding and hashing, random names, locale-to-language mapping and activity or screen checks.
 * ENABLE_LOG gates only log(), which uses codeLine to prefix each message with the calling class,
 * method and line. error() always writes. Most helpers return a fallback instead of throwing, such
 * as null, "" or false.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public class Util {
    public static boolean DISABLE_UPGRADE_CHECK = false;
    public static boolean SINGULAR_DEBUG = false;
    public static boolean IS_AD_MOB_INIT = false;

    public static final String PLATFORM = "Android";
    private final static String TAG = "POTATO_PLAY";
    /**
     * Gates log() only; error() logs regardless.
     */
    public static boolean ENABLE_LOG = false;

    // Describes the first stack frame after the frames of the given class
    public static String codeLine(String thisClassName, int parentIndex) {
        // lenCount starts at parentIndex and grows with each frame scanned. The loop breaks before
        // counting the first frame after the block of thisClassName frames, so lenCount ends as
        // parentIndex plus that frame's index. For example, with [getStackTrace, Util.codeLine,
        // Util.log, Caller.run] and parentIndex 0, the scan stops at index 3 and Caller.run is
        // described.
        int lenCount = parentIndex;
        boolean nextOne = false;
        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        for (StackTraceElement ele : eles) {
            if (ele.getClassName().equalsIgnoreCase(thisClassName)) {
                nextOne = true;
            } else if (nextOne) {
                break;
            }

            lenCount += 1;
        }
        // If the class never appears, lenCount reaches parentIndex plus the array length and the
        // empty string is returned.
        return eles.length > lenCount ?
                eles[lenCount].getClassName() + "." + eles[lenCount].getMethodName() + ":" + eles[lenCount].getLineNumber()
                : "";
    }

    public static void log(String msg) {
        if (!ENABLE_LOG) return;

        final String lineStr = codeLine(Util.class.getName(), 0);
        // An empty location adds no brackets, so only the message is logged.
        String target = TextUtils.isEmpty(lineStr) ? lineStr : "[" + lineStr + "] ";
        target += (msg == null ? "null" : msg);

        Log.e(TAG + "_LOG", target);
    }

    public static void log(int msg) {
        log(String.valueOf(msg));
    }

    public static void error(String msg) {
        msg = msg == null ? "null" : msg;
        Log.e(TAG + "_ERROR", msg);
    }

    public static void toast(Context context, final String msg) {
        // Non-Activity contexts cannot post to a UI thread here, so the toast is silently dropped.
        if (!(context instanceof Activity)) return;
        final Activity that = (Activity) context;
        // Posting through runOnUiThread lets callers on any thread show a toast.
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msgSent = msg == null ? "null" : msg;
                Toast.makeText(that, msgSent, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toast(Context context, int msg) {
        toast(context, String.valueOf(msg));
    }

    public static String encode(String s) {
        if (s == null) return s;
        try {
            // Form-style encoding, so a space becomes "+" and a quote becomes "%22". The input is
            // returned unchanged if encoding fails.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String safeString(String s) {
        if (s == null) return null;
        // replaceAll takes regexes, so "\\\\" matches one backslash. For example, a"b\c becomes
        // a%22b%5Cc.
        return s.replaceAll("\"", "%22")
                .replaceAll("'", "%27")
                .replaceAll("\\\\", "%5C");
    }

    public static boolean isDebug(Context context) {
        boolean isDebuggable = false;
        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            // Any exception while reading the flags leaves the result false.
            isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ignored) {
        }

        return isDebuggable;
    }

    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] bytes = md5.digest(string.getBytes());
            StringBuilder reString = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes from expanding to eight hex digits, so -1
                // gives "ff". The zero pad turns 0x0a into "0a", giving a fixed 32-character
                // lowercase digest.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                reString.append(hex);
            }
            return reString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String randString(int length) {
        Random random = new Random();
        StringBuilder result = new StringBuilder();
        String symbol = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Each character is drawn from the 62 symbols. A zero or negative length yields "".
        for (int i = 0; i < length; i++) {
            result.append(symbol.charAt(random.nextInt(symbol.length())));
        }

        return result.toString();
    }

    public static String randomName(String prefix) {
        prefix = TextUtils.isEmpty(prefix) ? "" : prefix;
        return prefix + randString(32);
    }

    public static void finishAndQuit(Activity activity) {
        activity.finish();
        // exit is posted to the main looper 800 ms later, so main-thread work already queued after
        // finish() can run before the process ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            System.exit(0);
        }, 800);
    }

    public static Locale getLocale(Context context) {
        // From API 24, the first locale in the configured list is used. Older versions use the
        // single deprecated locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
    }

    public static String getLangCode(Context context) {
        // Locale.toString gives forms like "zh_TW" or "zh_HK_#Hans", which are lowercased before
        // matching.
        String lang = getLocale(context).toString().toLowerCase();

        String langCode;
        if (lang.startsWith("zh")) {
            // Simplified Chinese
            boolean simplified = lang.contains("hans");
            langCode = "zh_hans";
            // An explicit Hant script wins. Otherwise a TW, HK or MO region means traditional
            // unless Hans is present. So "zh_tw" gives zh_hant, while "zh_hk_#hans" and "zh_cn"
            // give zh_hans.
            if (lang.contains("hant") || (!simplified && (lang.contains("tw") || lang.contains("hk") || lang.contains("mo")))) {
                langCode = "zh_hant";
            }
        } else if (lang.startsWith("ja")) {
            // Japan
            langCode = "ja";
        } else {
            // Any language other than Chinese or Japanese falls back to English.
            langCode = "en";
        }

        return langCode.toLowerCase();
    }

    public static long timestamp() {
        // Whole seconds since the epoch, truncated.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isPad(Activity activity) {
        int widthLayout = activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both the LARGE and XLARGE size classes count as a pad.
        return widthLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLive(Activity activity) {
        // Null-safe, so callers can pass a possibly missing activity.
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isLandscape(Activity activity) {
        if (!isLive(activity)) {
            return false;
        }
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isEnable(Context context, int id) {
        // A missing resource id makes getString throw. Otherwise only "yes" or "on", in any case,
        // enables the feature.
        String text = context.getString(id);
        if (TextUtils.isEmpty(text)) return false;

        text = text.toLowerCase();
        return text.equals("yes") || text.equals("on");
    }

    public static String base64Encode(String txt) {
        // URL-safe alphabet without padding or line breaks, so "hi" encodes to "aGk". base64Decode
        // must use the same flags.
        return Base64.encodeToString(txt.getBytes(),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String base64Decode(String encoded) {
        byte[] decoded = Base64.decode(encoded.getBytes(),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        return new String(decoded);
    }
}
