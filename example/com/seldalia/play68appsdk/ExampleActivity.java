package com.seldalia.play68appsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The game's part: create the manager, choose the ad network, load the game page and forward the
 * lifecycle. Started with the extra "iron_source_app_key", IronSource serves the ads, else AdMob.
 */
public class ExampleActivity extends Activity {
    Play68SdkManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new Play68SdkManager(this, null);
        String ironSourceAppKey = getIntent().getStringExtra("iron_source_app_key");
        if (!TextUtils.isEmpty(ironSourceAppKey)) {
            manager.initIronSourceManager(ironSourceAppKey);
        } else {
            manager.initAdMobManager();
        }
        manager.loadWebView(manager::webViewCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume();
    }

    @Override
    protected void onDestroy() {
        manager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        manager.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        manager.onActivityResult(requestCode, resultCode, data);
    }
}
