/*
 * Shows a single centred spinner over an activity's content and hides it on request or after a
 * 20-second timeout. Static start and end go through a shared instance that is held only by a weak
 * reference. start removes any earlier spinner, adds a new one on the UI thread and arms the
 * timeout. end cancels the timeout and sends a message that hides the spinner on the main looper.
 * View removal always runs on the main thread, while the fields are cleared on the calling thread.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldalia.play68appsdk.lib.Util;

import java.lang.ref.WeakReference;

public class ProgressBar {

    /**
     * If end() is not called within 20 seconds, the spinner is hidden anyway.
     */
    private static final int delayMillis = 20 * 1000;

    private static final int PROGRESS_BAR_MSG = 101;
    private android.widget.ProgressBar progressBar;
    private Handler progressHandler;
    private Handler delayHandler;
    private Runnable delayRunnable;

    private static WeakReference<ProgressBar> sProgressBarWeakReference;

    /**
     * If the earlier instance has been collected, a new one is created, and it has no spinner for
     * end() to hide.
     */
    private static synchronized ProgressBar getInstance() {
        ProgressBar progressBar = null;
        if (sProgressBarWeakReference != null) {
            progressBar = sProgressBarWeakReference.get();
        }
        if (progressBar == null) {
            progressBar = new ProgressBar();
            sProgressBarWeakReference = new WeakReference<>(progressBar);
        }
        return progressBar;
    }

    public static void start(Activity activity) {
        getInstance()._start(activity);
    }

    public static void end() {
        getInstance()._end();
    }

    /**
     * Returns early if Util.isLive rejects the activity, so no spinner or timeout is set up.
     */
    private void _start(final Activity activity) {
        if (!Util.isLive(activity)) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;

        this.gone();

        final android.widget.ProgressBar bar = progressBar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);
        // The view is added on the UI thread. The handler runs there too, so the hide triggered by
        // end() runs on that thread, after the view is added.
        progressHandler = new Handler(activity.getMainLooper(), message -> {
            if (message.what == PROGRESS_BAR_MSG) {
                this.gone();
            }
            return false;
        });
        activity.runOnUiThread(() -> activity.addContentView(bar, params));

        delayGone(activity);
    }

    /**
     * Does nothing beyond cancelling the timeout when no spinner is showing.
     */
    private void _end() {
        delayNull();
        if (progressBar != null && progressHandler != null) {
            Message message = new Message();
            message.what = PROGRESS_BAR_MSG;
            progressHandler.sendMessage(message);
        }
    }

    /**
     * Clears the fields right away, so a later start or end sees no spinner even before the posted
     * removal has run.
     */
    private void gone() {
        if (progressHandler != null) {
            progressHandler.removeMessages(PROGRESS_BAR_MSG);
            progressHandler = null;
        }
        if (progressBar != null) {
            // The view is hidden and taken out of its parent on the UI thread, since start() may
            // come from another thread.
            final android.widget.ProgressBar bar = progressBar;
            new Handler(Looper.getMainLooper()).post(() -> {
                bar.setVisibility(View.GONE);
                if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
            });
            progressBar = null;
        }
    }

    private void delayNull() {
        if (delayHandler != null) {
            if (delayRunnable != null) {
                delayHandler.removeCallbacks(delayRunnable);
            }
            delayHandler = null;
            delayRunnable = null;
        }
    }

    /**
     * Any earlier timeout is cancelled first, so only the latest start's 20-second timer stays
     * active.
     */
    private void delayGone(Activity activity) {
        this.delayNull();

        delayHandler = new Handler(activity.getMainLooper());
        delayRunnable = this::gone;
        delayHandler.postDelayed(delayRunnable, delayMillis);
    }
}
