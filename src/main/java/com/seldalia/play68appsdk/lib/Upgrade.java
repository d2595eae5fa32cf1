/*
 * Posts the package name to version_uri and reads data.version from the reply as a number. It
 * compares that with the installed version code from Device.getVersionCode. The comparison runs
 * inside the Http callback; the chosen outcome is then posted to the activity's UI thread. When
 * the dialog is shown, its two buttons route to the given callbacks.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.SelfDialog;
import com.seldalia.play68appsdk.interfaces.Callback;

import org.json.JSONObject;

/**
 * Compares the backend's newest version of the app with the installed one.
 */
public class Upgrade {

    /**
     * Newer on the server: the new-version dialog, whose update button calls update and later button
     * calls laterOrSame. Same, older or a failed check: laterOrSame. Callbacks run on the main thread.
     */
    public static void checkVersionInThread(Activity activity, String packageName, Callback laterOrSame,
                                            Callback update) {
        JSONObject params = new JSONObject();
        try {
            params.put("package_name", packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Http.postJson(activity.getString(R.string.version_uri), params, null, (isOk, response) -> {
            // A failed request, missing data or an unparsable version leaves newest at 0. Any
            // positive installed version code is then at least as high, so laterOrSame runs.
            long newest = 0;
            JSONObject data = isOk ? response.optJSONObject("data") : null;
            if (data != null) {
                try {
                    newest = Long.parseLong(data.optString("version", "0"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                Util.log("check version fail: " + response);
            }
            long current = Long.parseLong(Device.getVersionCode(activity));
            final boolean newer = newest > current;
            activity.runOnUiThread(() -> {
                // If the activity is no longer live when a newer version is found, laterOrSame
                // runs in place of the dialog.
                if (newer && Util.isLive(activity)) {
                    showDialog(activity, laterOrSame, update);
                } else {
                    laterOrSame.onCallback();
                }
            });
        });
    }

    private static void showDialog(Activity activity, Callback later, Callback update) {
        final SelfDialog dialog = new SelfDialog(activity);
        dialog.setTitle(activity.getString(R.string.pp_new_version_title));
        dialog.setMessage(activity.getString(R.string.pp_new_version_msg));
        dialog.setYesOnclickListener(activity.getString(R.string.pp_version_button_update), () -> {
            // Each button dismisses the dialog before running its callback, so that callback can
            // show another dialog or leave the activity.
            dialog.dismiss();
            update.onCallback();
        });
        dialog.setNoOnclickListener(activity.getString(R.string.pp_version_button_later), () -> {
            dialog.dismiss();
            later.onCallback();
        });
        dialog.show();
    }
}
