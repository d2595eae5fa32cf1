/*
 * Holds the activity-bound pieces the manager builds on. A main-looper handler ends the shared
 * progress bar when it gets PROGRESS_BAR_MSG. The Google and Facebook login starts open that
 * progress bar first and keep their login managers in protected fields for subclasses to read.
 * Helpers give device and guest ids, read an asset image, decode base64 image text and write a
 * bitmap as PNG.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.seldalia.play68appsdk.classes.ProgressBar;
import com.seldalia.play68appsdk.lib.Device;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.FacebookLoginManager;
import com.seldalia.play68appsdk.manager.GPLoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The manager's base: the Google and Facebook logins with their progress, the device ids and the
 * bitmap helpers of the share calls.
 */
public class Play68SdkBase {
    protected static final int PROGRESS_BAR_MSG = 1;
    private final Activity mBaseActivity;
    protected GPLoginManager mGPLoginManager;
    protected FacebookLoginManager mFacebookLoginManager;
    protected String loginCallback = "";
    protected Handler progressHandler;

    public Play68SdkBase(Activity activity) {
        this.mBaseActivity = activity;
        // The handler is bound to the main looper, so a PROGRESS_BAR_MSG sent from any thread ends
        // the progress bar on the UI thread. Messages with other codes are consumed and ignored.
        this.progressHandler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == PROGRESS_BAR_MSG) {
                ProgressBar.end();
            }
            return true;
        });
    }

    /**
     * Google login: the progress shows until finishProgressBar.
     */
    public void startLogin() {
        ProgressBar.start(mBaseActivity);
        String webClientId = mBaseActivity.getString(R.string.gp_web_client_id);
        // An empty gp_web_client_id resource is passed on as null rather than as an empty string.
        mGPLoginManager = new GPLoginManager(mBaseActivity, TextUtils.isEmpty(webClientId) ? null : webClientId);
    }

    public void startFBLogin(FacebookLoginManager.LoginListener listener) {
        ProgressBar.start(mBaseActivity);
        mFacebookLoginManager = new FacebookLoginManager(mBaseActivity, listener);
    }

    protected String _getDeviceId() {
        return Device.getDeviceId(mBaseActivity);
    }

    /**
     * A new guest id on every call.
     */
    protected String _getRandomDeviceId() {
        return Util.randomName("pp");
    }

    /**
     * Null when the asset can't be opened; try-with-resources closes the stream on both paths.
     */
    protected Bitmap getImageFromAssetsFile(String fileName) {
        try (InputStream is = mBaseActivity.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 image data, with or without a "data:image/...;base64," head; null when it isn't an image.
     */
    protected Bitmap stringToBitmap(String string) {
        try {
            // For data:image/png;base64,AAAA only AAAA remains, the text after the first comma.
            if (string.startsWith("data:")) {
                string = string.substring(string.indexOf(',') + 1);
            }
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // Text that is not valid base64 makes decode throw, which is caught below. Valid
            // base64 that is not an image makes decodeByteArray return null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void saveMyBitmap(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect on lossless PNG. An IOException from opening the
            // file goes to the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
