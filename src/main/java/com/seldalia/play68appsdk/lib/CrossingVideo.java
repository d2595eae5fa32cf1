/*
 * Shows cross-promotion videos in a draggable floating dialog over an activity, cycling through a
 * list of CrossingData entries. loopShow or show sets the current entry and then, on the UI
 * thread, builds or refills the dialog, loads the video and poster, adds a close icon once, and
 * positions and shows the window. When each video completes, the index advances and loopShow runs
 * again. The dragged position and the time of the last close are kept in preferences, so a later
 * dialog reopens where it was left and inInterval can throttle new showings.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.DragDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressWarnings("all")
public class CrossingVideo {
    /**
     * Screen density from the real display metrics. Each constructor overwrites it, and it turns
     * entry sizes and positions into pixels.
     */
    public static float DENSITY = 1;
    private final String moveXKey = "crossing_move_x";
    private final String moveYKey = "crossing_move_y";
    private final String closeTimeKey = "crossing_close_time";
    private static int showTimes = 0; //仅在重置dialong的时候才会变0
    /**
     * Static, so it is shared by all instances; the poster download compares against it to discard
     * stale images.
     */
    private static CrossingData currentCrossingData;
    private CrossingData[] mCrossingDataList;
    private DragDialog mDragDialog;
    private VideoView mVideoView;
    private int screenWidth;
    private int screenHeight;
    private final Activity mActivity;
    private Drawable currentDrawable;
    private final boolean IS_PAD; //是否大屏device
    private boolean isShowing = false;
    /**
     * Position in mCrossingDataList. The completion listener advances it, and destroy does not
     * reset it.
     */
    private int crossingDataIndex = 0;
    
    public CrossingVideo(Activity activity) {
        mActivity = activity;
        IS_PAD = Util.isPad(mActivity);
        calSize();
    }
    
    /**
     * Uses the real size, including system bars. The width and height go to the dialog and to the
     * choice of animation side.
     */
    private void calSize() {
        Point outPoint = new Point();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealSize(outPoint);
        display.getRealMetrics(metrics);
        
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
        DENSITY = metrics.density;
        Util.log("screen w: " + screenWidth + " screen h: " + screenHeight + " density: " + DENSITY);
    }
    
    /**
     * A null argument keeps the previous list, which is how the completion listener continues the
     * loop; an index past the end shows nothing.
     */
    public void loopShow(CrossingData[] crossingDataList) {
        if (crossingDataList != null) {
            mCrossingDataList = crossingDataList;
        }
        if (mCrossingDataList != null && crossingDataIndex < mCrossingDataList.length) {
            show(mCrossingDataList[crossingDataIndex]);
        }
    }
    
    /**
     * isShowing becomes true at once, before the posted UI work has run. The entry is stored
     * statically first, so the posted work and the poster check see the same value.
     */
    public void show(CrossingData crossingData) {
        currentCrossingData = crossingData;
        mActivity.runOnUiThread(() -> {
            // The close icon is added once, to a newly built dialog.
            boolean newDialog = mDragDialog == null;
            initDialog(currentCrossingData);
            initVideoView(currentCrossingData);
            if (newDialog) initCloseView();
            attachVideoToWindow(currentCrossingData);
        });
        isShowing = true;
    }
    
    /**
     * Receives the running show count and only logs it.
     */
    public void onShowListener(int count) {
        Util.log("CrossingVideo onShowListener " + count);
    }
    
    public void onClickListener(String packageName, String jumpUrl) {
        Util.log("CrossingVideo onClickListener: " + packageName + " jumpUrl: " + jumpUrl);
    }
    
    /**
     * Builds the dialog on first use only. Later calls reuse it and just replace the title and
     * message, apply the large-screen text sizes and play-button margin, and rebind the play
     * button.
     */
    private void initDialog(CrossingData crossingData) {
        if (mDragDialog == null) {
            mDragDialog = new DragDialog(mActivity, R.style.DragDialog) {
                @Override
                public void onClick() {
                    onDialogClick();
                }
                
                @Override
                public void onMoveEnd(int x, int y) {
                    onDialogMove(x, y);
                }
            };
            mDragDialog.setScreenWidthHeight(screenWidth, screenHeight);
            mDragDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDragDialog.setContentView(R.layout.crossing_video);
            // Neither outside touches nor the back key close it; the close icon is the way out.
            mDragDialog.setCanceledOnTouchOutside(false);
            mDragDialog.setCancelable(false);
        }
        
        TextView tvTitle = mDragDialog.findViewById(R.id.crossing_title);
        tvTitle.setText(crossingData.getTitle());
        if (IS_PAD) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.crossing_title_p));
        }
        
        TextView tvMessage = mDragDialog.findViewById(R.id.crossing_message);
        tvMessage.setText(crossingData.getMessage());
        if (IS_PAD) {
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.crossing_message_p));
        }
        
        Button btnPlay = mDragDialog.findViewById(R.id.crossing_play);
        if (IS_PAD) {
            float textSize = mActivity.getResources().getDimension(R.dimen.crossing_play_p);
            btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            int start = (int) mActivity.getResources().getDimension(R.dimen.crossing_play_start_p);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnPlay.getLayoutParams();
            layoutParams.setMarginStart(start);
        }
        btnPlay.setOnClickListener(view -> onDialogClick());
    }
    
    private void onDialogClick() {
        if (currentCrossingData == null) {
            return;
        }
        onClickListener(currentCrossingData.getPackageName(), currentCrossingData.getJumpUrl());
    }
    
    /**
     * Stores the dialog's last dragged position, which attachVideoToWindow prefers over the
     * entry's own position on every later show.
     */
    private void onDialogMove(int x, int y) {
        Store.sp(mActivity).edit().putInt(moveXKey, x).putInt(moveYKey, y).apply();
    }
    
    private void initVideoView(CrossingData crossingData) {
        if (mDragDialog == null) {
            Util.log("Crossing Video VideoView not init");
            return;
        }
        mVideoView = mDragDialog.findViewById(R.id.crossing_video_view);
        String uri = crossingData.getVideoUri();
        // A missing video URI, or one that fails to set, leaves the view unsized and without new
        // listeners.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        try {
            mVideoView.setVideoURI(Uri.parse(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        // Size in pixels: a 300 by 200 entry at density 2 gives 600 by 400, and on a large screen
        // with PAD_PERCENT 1.5 it becomes 900 by 600.
        int width = crossingData.getWidth(DENSITY);
        int height = crossingData.getHeight(DENSITY);
        if (IS_PAD) {
            width = (int) (width * CrossingData.PAD_PERCENT);
            height = (int) (height * CrossingData.PAD_PERCENT);
        }
        mVideoView.getLayoutParams().width = width;
        mVideoView.getLayoutParams().height = height;
        // A bundled placeholder shows until the poster arrives or the first frame renders.
        mVideoView.setBackgroundResource(R.drawable.video_logo);
        
        String pic = crossingData.getVideoPic();
        if (!TextUtils.isEmpty(pic)) {
            // The poster downloads off the UI thread. It is applied back on the UI thread, and
            // skipped if the view has been released or another entry is shown by then.
            new Thread(() -> {
                try {
                    URL url = new URL(pic);
                    InputStream is = (InputStream) url.getContent();
                    Drawable drawable = Drawable.createFromStream(is, "src");
                    is.close();
                    mActivity.runOnUiThread(() -> {
                        if (mVideoView != null && crossingData == currentCrossingData) {
                            currentDrawable = drawable;
                            mVideoView.setBackground(drawable);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        
        mVideoView.setOnPreparedListener(mp -> {
            mp.setOnInfoListener((player, what, extra) -> {
                // drop the placeholder background once the first frame is rendered
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (mVideoView != null) mVideoView.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning true marks every info event as handled by this listener.
                return true;
            });
        });
        
        // After each video the index wraps from the last entry to the first. With 3 entries it
        // goes 0, 1, 2, 0. A show without a list from loopShow plays once.
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            int length = mCrossingDataList == null ? 0 : mCrossingDataList.length;
            if (length > 0) {
                if (crossingDataIndex < length - 1) {
                    crossingDataIndex++;
                } else {
                    crossingDataIndex = 0;
                }
                loopShow(null);
            }
        });
    }
    
    private void initCloseView() {
        if (mDragDialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        ImageView closeView = new ImageView(mActivity);
        closeView.setImageResource(R.drawable.close);
        
        // Close icon size and margin are read as plain integers from string resources and used as
        // pixels with no density scaling; a non-numeric string throws NumberFormatException.
        int width = Integer.parseInt(mActivity.getString(R.string.crossing_close_width));
        int height = Integer.parseInt(mActivity.getString(R.string.crossing_close_height));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.END | Gravity.TOP);
        int margin = Integer.parseInt(IS_PAD ? mActivity.getString(R.string.crossing_close_margin_p) :
                mActivity.getString(R.string.crossing_close_margin));
        lp.rightMargin = lp.topMargin = margin;
        // Added on top of the inflated layout, anchored to the top end corner.
        mDragDialog.addContentView(closeView, lp);
        
        closeView.setOnClickListener(v -> {
            destroy();
        });
    }
    
    /**
     * The dismiss listener is set before dismissing, so the video stops and its view is released
     * once the dialog has gone. The dialog reference is cleared, so the next show builds a new
     * dialog with a new close icon.
     */
    private void destroy() {
        if (mDragDialog != null) {
            mDragDialog.setOnDismissListener(dialogInterface -> {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                    mVideoView = null;
                }
            });
            mDragDialog.dismiss();
            mDragDialog = null;
            showTimes = 0;
            // The close time lets inInterval hold back new showings for a while.
            Store.sp(mActivity).edit().putLong(closeTimeKey, Util.timestamp()).apply();
        }
        isShowing = false;
    }
    
    /**
     * True only when a close has been recorded, interval is positive, and the time since that
     * close, in Util.timestamp units, is under interval. With a close at 1000 and interval 30,
     * time 1020 gives true, 1030 gives false, and a clock reading before 1000 also gives false.
     */
    public boolean inInterval(int interval) {
        long lastCloseTime = Store.sp(mActivity).getLong(closeTimeKey, 0);
        if (lastCloseTime > 0 && interval > 0) {
            long current = Util.timestamp();
            if (current >= lastCloseTime && (current - lastCloseTime) < interval) {
                return true;
            }
        }
        return false;
    }
    
    private void attachVideoToWindow(CrossingData crossingData) {
        if (mDragDialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        
        Window window = mDragDialog.getWindow();
        if (window != null) {
            // 这个FLAG很重要，必须减去，FLAG_DIM_BEHIND会导致整个画面变灰，无法处理
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 以下FLAG可设置不能点击范围外的地方设置不进行取消
            int flagNotTouchModal = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setFlags(flagNotTouchModal, flagNotTouchModal);
            
            window.setGravity(Gravity.START | Gravity.TOP);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            
            // The entry's position in pixels, scaled on large screens, is only a default; a saved
            // drag position replaces each coordinate.
            int x = crossingData.getX(DENSITY);
            int y = crossingData.getY(DENSITY);
            if (IS_PAD) {
                x = (int) (x * CrossingData.PAD_PERCENT);
                y = (int) (y * CrossingData.PAD_PERCENT);
            }
            lp.x = Store.sp(mActivity).getInt(moveXKey, x);
            lp.y = Store.sp(mActivity).getInt(moveYKey, y);
            window.setAttributes(lp);
            
            // Picks the slide-in side from where the dialog sits. On a 1080-wide screen with a
            // 600-wide video, middle is 240, so x 100 animates from the left and x 300 from the
            // right.
            int middle = (screenWidth - mVideoView.getLayoutParams().width) / 2;
            if ((lp.x) < middle) {
                window.setWindowAnimations(R.style.DialogAnimationLeft);
            } else {
                window.setWindowAnimations(R.style.DialogAnimationRight);
            }
            
            // Shown only when not already visible and Util.isLive accepts the activity. A failed
            // show is printed, and playback still starts.
            if (!mDragDialog.isShowing() && Util.isLive(mActivity)) {
                try {
                    mDragDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mVideoView.start();
            
            // Counts each attach, including every looped video, until destroy resets it.
            showTimes++;
            onShowListener(showTimes);
        }
    }
    
    public boolean isShow() {
        return isShowing;
    }
    
    /**
     * Pauses rather than stops, and puts the poster back behind the video because the first frame
     * cleared the background. The dialog is hidden, not dismissed, so onResume can show it again.
     */
    public void onPause() {
        if (mVideoView != null) {
            mVideoView.pause();
            if (currentDrawable != null) {
                mVideoView.setBackground(currentDrawable);
            }
        }
        if (mDragDialog != null) {
            mDragDialog.hide();
        }
    }
    
    public void onResume() {
        if (mDragDialog == null && mVideoView == null) {
            return;
        }
        
        // Posted to the main looper with no delay, so it runs after the work already queued there
        // and checks the activity at that point.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (mDragDialog != null && Util.isLive(mActivity)) {
                mDragDialog.show();
            }
            if (mVideoView != null) {
                mVideoView.start();
            }
        }, 0);
    }
}
