package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

/**
 * Copies a region of the game's GL surface into a bitmap. The listener runs on the main thread and
 * gets null when the copy fails (or below Android N, which has no PixelCopy).
 */
public class SnapsShotBitmap {
    private final Activity mActivity;
    private final GLSurfaceView mSurfaceView;

    public interface OnBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    public SnapsShotBitmap(Activity activity, GLSurfaceView surfaceView) {
        this.mActivity = activity;
        this.mSurfaceView = surfaceView;
    }

    public void captureBitmap(int x, int y, int w, int h, OnBitmapListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || w <= 0 || h <= 0) {
            mActivity.runOnUiThread(() -> listener.onBitmap(null));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        PixelCopy.request(mSurfaceView, new Rect(x, y, x + w, y + h), bitmap, result -> {
            Util.log("snapshot copy result: " + result);
            listener.onBitmap(result == PixelCopy.SUCCESS ? bitmap : null);
        }, new Handler(Looper.getMainLooper()));
    }
}
