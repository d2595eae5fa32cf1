/*
 * Collects device and app facts for callers: a device identifier with layered fallbacks, the app's
 * version code and name, a coarse network label, and the OS release, model and brand from Build.
 * getDeviceId first tries the telephony id. It then tries ANDROID_ID joined with a hardware or
 * persisted random serial, and finally a persisted random id. The random parts are kept in Store's
 * shared preferences, so they stay the same across calls. getNetworkState turns connectivity and
 * telephony state into one of the NETWORK_* labels.
 */
package com.seldalia.play68appsdk.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.Random;

public class Device {

    /**
     * Labels returned by getNetworkState; NETWORK_OTHER ("none") also covers a missing service, no
     * active network and any cellular type not listed in the switch.
     */
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_4G = "4g";
    public static final String NETWORK_5G = "5g";
    public static final String NETWORK_3G = "3g";
    public static final String NETWORK_2G = "2g";
    public static final String NETWORK_OTHER = "none";

    /**
     * Never returns an empty string, because the last fallback always yields "pp" plus 22
     * characters. The Activity is used for the permission check, the system services and the
     * preference store.
     */
    public static String getDeviceId(Activity activity) {

        boolean hasPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        String deviceId = "";
        // The telephony id is read only below Android 10 (Q) and only with READ_PHONE_STATE
        // granted; otherwise deviceId stays "" and the next tier runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        }

        // Second tier: ANDROID_ID followed by a serial. Example: ANDROID_ID "abc" with no readable
        // serial gives "abc" plus the stored 12-character random string.
        if (TextUtils.isEmpty(deviceId)) {
            String secondDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            String serialNumber = "";

            try {
                // Below Android 8 (O) Build.SERIAL is read with no permission check; from O on,
                // getSerial is called only with the permission, and any exception leaves
                // serialNumber empty.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    serialNumber = Build.SERIAL;
                } else if (hasPermission) {
                    serialNumber = Build.getSerial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When ANDROID_ID is empty the serial is not used at all, and deviceId stays empty so
            // the random id below is used.
            if (!TextUtils.isEmpty(secondDeviceId)) {
                if (TextUtils.isEmpty(serialNumber)) {
                    serialNumber = _getRandomSerial(activity, 12);
                }
                deviceId = secondDeviceId + serialNumber;
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = _getRandomDeviceId(activity);
        }

        return deviceId;
    }

    /**
     * Makes "pp" plus 22 random characters once and stores it under RANDOM_DEVICE_ID, so later
     * calls return the same 24-character value until the app's stored data is cleared.
     */
    private static String _getRandomDeviceId(Activity activity) {
        String existUid = Store.sp(activity).getString("RANDOM_DEVICE_ID", "");
        if (TextUtils.isEmpty(existUid)) {
            existUid = "pp" + getRandomString(22);
            Store.sp(activity).edit().putString("RANDOM_DEVICE_ID", existUid).apply();
        }
        return existUid;
    }

    private static String _getRandomSerial(Activity activity, int length) {
        // The key includes the length, so each requested length keeps its own stored value; a
        // length of 12 uses "PP_RANDOM_SERIAL_12".
        String key = "PP_RANDOM_SERIAL_" + length;
        String existUid = Store.sp(activity).getString(key, "");
        if (!TextUtils.isEmpty(existUid)) {
            return existUid;
        }

        String randomUid = getRandomString(length);
        Store.sp(activity).edit().putString(key, randomUid).apply();

        return randomUid;
    }

    /**
     * Each character is picked from the 36 lowercase letters and digits using a new Random; a
     * length of 0 returns "".
     */
    private static String getRandomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Returns "0" when the package lookup throws. From Android 9 (P) getLongVersionCode is read;
     * earlier releases read the int versionCode field.
     */
    public static String getVersionCode(Context context) {
        long versionCode = 0L;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(versionCode);
    }

    /**
     * Returns "" when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Checks in order: the connectivity service, an available active network, Wi-Fi connected or
     * connecting, then the cellular data type.
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return NETWORK_OTHER;
        }

        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        boolean isAvailable = activeNetInfo != null && activeNetInfo.isAvailable();
        if (!isAvailable) {
            return NETWORK_OTHER;
        }

        // Wi-Fi in the CONNECTED or CONNECTING state returns "wifi" even when the active network
        // checked above is of another type.
        NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null) {
            NetworkInfo.State state = wifiNetInfo.getState();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    return NETWORK_WIFI;
                }
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return NETWORK_OTHER;
        }

        // Stays 0 without READ_PHONE_STATE or when the read throws. 0 matches no case and falls to
        // default, so the result is "none" even with a live mobile connection.
        int networkType = 0;

        boolean hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    networkType = telephonyManager.getDataNetworkType();
                } else {
                    networkType = telephonyManager.getNetworkType();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Groups cellular technologies by generation, e.g. EDGE gives "2g", HSPA gives "3g", LTE
        // gives "4g" and NR gives "5g".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NETWORK_3G;

            case TelephonyManager.NETWORK_TYPE_LTE:
            // The literal 19 is also reported as 4g.
            case 19:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_OTHER;
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
