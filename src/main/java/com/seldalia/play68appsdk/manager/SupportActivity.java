/*
 * Shows a fixed support page in a WebView below the layout's header bar, with a back button that
 * finishes the activity. A progress indicator starts once the page is queued. It ends 100 ms after
 * the page finishes loading, and again when the activity is destroyed.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.ProgressBar;

public class SupportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_activity);
        findViewById(R.id.support_back).setOnClickListener(view -> finish());

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ending is also done in onDestroy, so leaving before the page finishes still
                // clears the indicator.
                new Handler(Looper.getMainLooper()).postDelayed(ProgressBar::end, 100);
            }
        });

        webView.loadUrl(getString(R.string.pp_support_page_url));
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


        View layout = findViewById(R.id.support_layout);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // The header's declared height becomes the top margin. That is its pixel height only when
        // the layout gives it a fixed size; WRAP_CONTENT or MATCH_PARENT would give a negative
        // value.
        webViewParams.topMargin = layoutParams.height;

        addContentView(webView, webViewParams);

        ProgressBar.start(this);
    }

    @Override
    protected void onDestroy() {
        ProgressBar.end();
        super.onDestroy();
    }
}
