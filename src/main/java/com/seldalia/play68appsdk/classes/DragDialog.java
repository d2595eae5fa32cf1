/*
 * Draggable dialog that moves its own window by animating WindowManager layout coordinates. A drag
 * in onTouchEvent starts a Scroller animation. Each animation step is a handler message that runs
 * realMove, which clamps the position to the bounds worked out in onAttachedToWindow and then
 * posts the next step. The screen size and optional fixed width and height must be set before the
 * dialog is attached, because the bounds are computed only then. A touch that moves less than 3 px
 * calls onClick, and a finished animation calls onMoveEnd.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Scroller;

import com.seldalia.play68appsdk.lib.Util;

public class DragDialog extends Dialog implements Handler.Callback {

    /**
     * The single message type that drives every animation step.
     */
    private static final int SCROLLER_HANDLER = 0x711;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams layoutParams;
    private Handler mHandler;
    private Scroller mScroller;

    private int width;
    private int height;
    private int oldX;
    private int oldY;

    private int moveWidth;
    private int moveHeight;
    private int screenWidth;
    private int screenHeight;

    private float startX;
    private float startY;
    float changeX;
    float changeY;
    private float oldChangeX;
    private float oldChangeY;
    /**
     * Time of the last accepted move, used by isTooFast to throttle drags.
     */
    private long lastTime = 0;

    public DragDialog(Context context) {
        super(context);
        init(context);
    }

    public DragDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected DragDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    /**
     * The handler is bound to the constructing thread's looper, so the dialog must be created on a
     * thread that has one, normally the UI thread.
     */
    private void init(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScroller = new Scroller(context);
        mHandler = new Handler(Looper.myLooper(), this);
    }

    /**
     * Must be called before the dialog is attached, since onAttachedToWindow reads these values
     * only once.
     */
    public void setScreenWidthHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Zero keeps the window's own width; like the height, it is applied only when the dialog
     * attaches.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Stopping the scroller and dropping queued steps prevents realMove from updating the layout
     * of a window that is going away.
     */
    @Override
    public void dismiss() {
        mScroller.abortAnimation();
        mHandler.removeMessages(SCROLLER_HANDLER);
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // layoutParams is assigned only here, so the touch and move methods depend on the dialog
        // having been attached first.
        layoutParams = (WindowManager.LayoutParams) window.getDecorView().getLayoutParams();
        if (width != 0) {
            layoutParams.width = width;
        }
        if (height != 0) {
            layoutParams.height = height;
        }
        // moveWidth and moveHeight are the largest x and y that keep the window on screen, e.g.
        // 1080 - 600 = 480. A wrap or match size is measured within the screen first. Without a
        // screen size they stay 0, which pins the window at the origin.
        View decorView = window.getDecorView();
        decorView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        if (screenWidth != 0) {
            moveWidth = screenWidth - (layoutParams.width < 0 ? decorView.getMeasuredWidth() : layoutParams.width);
        }
        if (screenHeight != 0) {
            moveHeight = screenHeight - (layoutParams.height < 0 ? decorView.getMeasuredHeight() : layoutParams.height);
        }
        mWindowManager.updateViewLayout(window.getDecorView(), layoutParams);
        // The position at attach time is kept as the target for revert().
        oldX = layoutParams.x;
        oldY = layoutParams.y;
    }

    /**
     * Accepts at most one move per 50 ms. For example, with lastTime at 1000, a call at 1030
     * returns true and leaves lastTime alone, while a call at 1060 returns false and sets lastTime
     * to 1060.
     */
    private boolean isTooFast() {
        long now = System.currentTimeMillis();
        if ((now - lastTime) < 50) {
            return true;
        } else {
            lastTime = now;
            return false;
        }
    }

    private boolean isOutWindow(float plusX, float plusY) {
        boolean flag = false;
        int x = layoutParams.x;
        int y = layoutParams.y;

        boolean staticLeftCorner = false;
        if ((x + plusX) <= 0 && y + plusY <= 0) {
            staticLeftCorner = true;
        }

        boolean staticRightCorner = false;
        if ((x + plusX >= moveWidth) && (y + plusY >= moveHeight)) {
            staticRightCorner = true;
        }

        if ((x <= 0 && staticLeftCorner) || (x > moveWidth && staticRightCorner) || (y < 0 && staticLeftCorner) || (y > moveHeight && staticRightCorner)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                changeX = changeY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                changeX = event.getX() - startX;
                changeY = event.getY() - startY;
                // A move counts only if one axis has moved at least 3 px from the down point and
                // both deltas differ from the last applied ones. For example, a down at (100,100)
                // followed by a move to (110,101) gives (10,1), which passes.
                if ((Math.abs(changeX) >= 3 || Math.abs(changeY) >= 3) && changeX != oldChangeX && changeY != oldChangeY) {
                    // A throttled move does not update oldChangeX and oldChangeY, so a later event
                    // with the same delta can still be applied.
                    if (isTooFast()) {
                        return super.onTouchEvent(event);
                    }
                    oldChangeX = changeX;
                    oldChangeY = changeY;
                    translateXY(changeX, changeY);
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // changeX and changeY hold the last move's delta even if that move was ignored, so
                // only a touch that stayed within 3 px on both axes counts as a click.
                if (Math.abs(changeX) < 3 && Math.abs(changeY) < 3) {
                    onClick();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Overridable hook that runs once the move animation finishes; here it only logs.
     */
    public void onMoveEnd(int currentX, int currentY) {
        Util.log("move " + currentX + " " + currentY);
    }

    public void onClick() {
        Util.log("click");
    }

    /**
     * Animates from the current position back to the position saved when the dialog attached.
     */
    public void revert() {
        mScroller.startScroll(layoutParams.x, layoutParams.y, oldX - layoutParams.x, oldY - layoutParams.y);
        mHandler.obtainMessage(SCROLLER_HANDLER).sendToTarget();
    }

    /**
     * Animates by the given delta from the current window position, using the Scroller's default
     * duration, and queues the first step.
     */
    public void translateXY(float changeX, float changeY) {
        mScroller.startScroll(layoutParams.x, layoutParams.y, (int) changeX, (int) changeY);
        mHandler.obtainMessage(SCROLLER_HANDLER).sendToTarget();
    }

    /**
     * Clamps the animated position to 0..moveWidth and 0..moveHeight. For example, with moveWidth
     * 480, an x of -20 becomes 0 and an x of 600 becomes 480. Each step queues the next one until
     * computeScrollOffset returns false.
     */
    private void realMove() {
        int outCurrX = Math.max(mScroller.getCurrX(), 0);
        int outCurrY = Math.max(mScroller.getCurrY(), 0);

        outCurrX = Math.min(outCurrX, moveWidth);
        outCurrY = Math.min(outCurrY, moveHeight);
        if (getWindow() != null) {
            layoutParams.x = outCurrX;
            layoutParams.y = outCurrY;
            mWindowManager.updateViewLayout(getWindow().getDecorView(), layoutParams);
            mHandler.obtainMessage(SCROLLER_HANDLER).sendToTarget();
        }
        // computeScrollOffset returns true on the last step as it marks the scroller finished, so
        // this runs exactly once per animation.
        if (mScroller.isFinished()) {
            onMoveEnd(layoutParams.x, layoutParams.y);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SCROLLER_HANDLER:
                if (mScroller.computeScrollOffset()) {
                    realMove();
                }
                break;
        }
        return false;
    }
}
