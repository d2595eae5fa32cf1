/*
 * One process-wide instance tracks the last shown dialog and the activity it belongs to.
 * simpleDialog posts to that activity's UI thread, dismisses any tracked dialog and shows a new
 * one. Both of the new dialog's buttons go through close. onPause and onResume hide and reshow
 * whichever dialog is tracked.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import com.seldalia.play68appsdk.classes.Constants;
import com.seldalia.play68appsdk.classes.SelfDialog;
import com.seldalia.play68appsdk.interfaces.Callback;

/**
 * Shows the SDK's message dialogs, one at a time, from any thread. While the game is paused the
 * open dialog is hidden, and shown again on resume.
 */
public class PPAlert {
    private static final PPAlert INSTANCE = new PPAlert();
    private SelfDialog mDialog;
    private Activity mActivity;

    public static PPAlert getInstance() {
        return INSTANCE;
    }

    public void provideTips(Activity activity, String message) {
        simpleDialog(activity, "", message, activity.getString(android.R.string.ok),
                Constants.DIALOG_BUTTON_NONE, true, null, null);
    }

    public void simpleDialog(Activity activity, String title, String message, String yes, String no,
                             boolean cancelable, Callback yesCallback, Callback noCallback) {
        activity.runOnUiThread(() -> {
            // Nothing is shown, and the tracked dialog is left as it is, when Util.isLive rejects
            // the activity.
            if (!Util.isLive(activity)) {
                return;
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
            final SelfDialog dialog = new SelfDialog(activity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setYesOnclickListener(yes, () -> close(dialog, yesCallback));
            dialog.setNoOnclickListener(no, () -> close(dialog, noCallback));
            mDialog = dialog;
            mActivity = activity;
            dialog.show();
        });
    }

    private void close(SelfDialog dialog, Callback callback) {
        dialog.dismiss();
        // The tracked dialog is cleared only if it is still this one, so closing an older dialog
        // does not drop a newer one.
        if (mDialog == dialog) {
            mDialog = null;
        }
        if (callback != null) {
            callback.onCallback();
        }
    }

    public void onPause() {
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    public void onResume() {
        // The activity is checked again, since it may have finished while paused.
        if (mDialog != null && Util.isLive(mActivity)) {
            mDialog.show();
        }
    }
}
