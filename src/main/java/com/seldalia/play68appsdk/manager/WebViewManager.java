/*
 * Builds a full-screen, transparent WebView over the host activity and exposes a Java object to
 * the page's JavaScript; native code calls back into the page through webViewCallback. The setters
 * only take effect if called before loadWebView, which reads the keep-screen-on, refresh-button
 * and debug flags once while building the view. An optional refresh button floats on top of the
 * page and can be dragged. destroy detaches and releases the view and clears the field.
 */
package com.seldalia.play68appsdk.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

public class WebViewManager {
    private WebView mWebView;
    private FrameLayout.LayoutParams mLayoutParams;
    private final Activity mActivity;

    /**
     * Set by the refresh button's touch listener once a drag moves more than 2 px. Its click
     * listener reads it so that the end of a drag does not also reload the page.
     */
    private Boolean isMove = false;
    private Boolean refreshButtonOn = false;
    private Boolean keepScreenOn = true;
    private Boolean webContentDebug = false;

    public WebViewManager(Activity activity) {
        this.mActivity = activity;
    }

    //加载信息, 传入暴露给js的类名及类对象、action对应的状态信息中转站地址
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadWebView(Object jsInterface, String jsName, String indexUrl) {
        // Each call creates a new WebView and replaces the field. The earlier view is not removed
        // here; only destroy detaches it.
        mWebView = new WebView(mActivity);
        // Timers are process-wide and destroy pauses them, so they are resumed for the new page.
        mWebView.resumeTimers();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);    //开启支持javascript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);    //开启DOM storage API
        webSettings.setDatabaseEnabled(true);    //开启数据库API
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);

        //背景设置为透明
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // 暴露java接口给js使用，可以让js调用我们Android这边的代码
        mWebView.addJavascriptInterface(jsInterface, jsName);//jsName：js对象的名字

        mWebView.loadUrl(indexUrl);

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.setWebViewClient(new WebViewClient());

        // The debugging switch is static and applies to every WebView in the app, and nothing here
        // turns it off again.
        if (webContentDebug || Play68SdkManager.isApkInDebug(mActivity)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The dialog cannot be cancelled, so the page's alert stays blocked until OK confirms the
        // result. Returning true tells the WebView that the alert has been handled.
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            private JsResult jsResult;
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("JS Alert");
                builder.setMessage(message);
                jsResult = result;
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> jsResult.confirm());
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });

        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        if (keepScreenOn) {
            mWebView.setKeepScreenOn(true);
        }

        if (refreshButtonOn) {
            refreshButton();
        }

        // Only the attach is posted to the UI thread; the view itself is built on the calling
        // thread.
        mActivity.runOnUiThread(() -> mActivity.addContentView(mWebView, mLayoutParams));
    }

    private void refreshButton() {
        Button btnRefresh = new Button(mActivity);
        btnRefresh.setText(R.string.refresh_button_text);

        btnRefresh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An alpha of 100 out of 255 makes the button's background partly see-through.
        btnRefresh.getBackground().setAlpha(100);
        btnRefresh.setOnClickListener(view -> {
            if (!isMove) {
                mWebView.reload();
            }
        });
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        btnRefresh.setOnTouchListener(new View.OnTouchListener() {

            int lastX, lastY; // 记录移动的最后的位置

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int left;
                int top;
                int bottom;
                int right;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 按下
                        lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                        lastY = (int) event.getRawY();
                        isMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        left = v.getLeft() + dx;
                        top = v.getTop() + dy;
                        right = v.getRight() + dx;
                        bottom = v.getBottom() + dy;
                        // 设置不能出界
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }

                        if (right > screenWidth) {
                            right = screenWidth;
                            left = right - v.getWidth();
                        }

                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }

                        if (bottom > screenHeight) {
                            bottom = screenHeight;
                            top = bottom - v.getHeight();
                        }

                        v.layout(left, top, right, bottom);

                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                            isMove = true;
                        }

                        break;
                }
                return false;
            }
        });

        mWebView.addView(btnRefresh);

    }


    //回调js方法
    public void webViewCallback(final String script) {
        // Checked again inside the posted task because destroy may clear the field before the task
        // runs. The script's return value is ignored.
        if (mWebView == null) return;
        mWebView.post(() -> {
            if (mWebView == null) return;
            mWebView.evaluateJavascript(script, value -> {
            });
        });
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * Detaches the view before releasing it, then clears the field. After that, webViewCallback
     * and reload do nothing, and a new loadWebView starts with a fresh view.
     */
    public void destroy() {
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.onPause();//暂停网页中所有正在播放的视频
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();
            mWebView.pauseTimers();//通知WebView实例暂停执行对于其他视图无关紧要的所有WebView
            mWebView.destroy(); //调用当前WebView并让其资源可以被释放
            mWebView = null;
        }

    }

    public void setRefreshButton(Boolean refreshButton) {
        this.refreshButtonOn = refreshButton;
    }

    public void setKeepScreenOn(Boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public void setWebContentDebug(Boolean webContentDebug) {
        this.webContentDebug = webContentDebug;
    }
}
