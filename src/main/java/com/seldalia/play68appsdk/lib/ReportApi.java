package com.seldalia.play68appsdk.lib;

import android.content.Context;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the game's status (package, version, device id and the device facts) to the backend.
 */
public class ReportApi {

    /** Gathers the facts here and posts them off the calling thread; uuid is the email user's, or "". */
    public static void reportInThread(Context context, String uuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", Play68SdkManager.PACKAGE_NAME);
            json.put("version_code", Play68SdkManager.VERSION_CODE);
            json.put("version_name", Device.getVersionName(context));
            json.put("device_id", Play68SdkManager.DEVICE_ID);
            json.put("uuid", uuid == null ? "" : uuid);
            json.put("system_version", Device.getSystemVersion());
            json.put("model", Device.getSystemModel());
            json.put("brand", Device.getDeviceBrand());
            json.put("network", Device.getNetworkState(context));
            json.put("lang", Util.getLangCode(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Http.postJson(context.getString(R.string.report_uri), json, null, (isOk, response) -> {
            Util.log("report result: " + response);
        });
    }
}
