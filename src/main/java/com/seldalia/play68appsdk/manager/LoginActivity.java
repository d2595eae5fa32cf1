/*
 * Shows a portrait screen with Google and Facebook login buttons and hands the logged-in user back
 * to the activity that started it. The custom login handler wraps the user map in a parcelable
 * under the key "userInfo", sets it as the result and finishes. Activity results are passed on to
 * the SDK manager so that it can handle the sign-in results.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.UserInfoParcelable;

public class LoginActivity extends Activity {
    private Play68SdkManager mPlay68SdkManager;
    private static final int LOGIN_ACTIVITY_CODE = 1018;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mPlay68SdkManager = new Play68SdkManager(this, null);
        mPlay68SdkManager.setCustomLoginHandler(userInfo -> {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            UserInfoParcelable userInfoParcelable = new UserInfoParcelable();
            userInfoParcelable.map = userInfo;
            bundle.putParcelable("userInfo", userInfoParcelable);
            intent.putExtras(bundle);
            // The constant 1018 is passed as the result code, not a request code, so the caller
            // must check resultCode for it.
            setResult(LOGIN_ACTIVITY_CODE, intent);
            finish();
        });

        findViewById(R.id.gp_login).setOnClickListener(v -> mPlay68SdkManager.startGPLogin());
        findViewById(R.id.fb_login).setOnClickListener(v -> mPlay68SdkManager.startFbLogin());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPlay68SdkManager != null) {
            mPlay68SdkManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
