/*
 * Shows an email form and submits the trimmed address through EmailApi. The page turns
 * sensor-landscape only when the "mail_info" extra parses as JSON and has "orientation_landscape"
 * equal to "yes". The submit callback is posted back with runOnUiThread before it touches any
 * view. On success the page shows a toast and finishes. On failure the server's message is shown
 * under the field and the page stays open for another try.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.EmailApi;
import com.seldalia.play68appsdk.lib.Json;
import com.seldalia.play68appsdk.lib.Util;

import org.json.JSONObject;

/**
 * The email-reward page: the player enters an email and submits it to the backend. The extra
 * "mail_info" (JSON) carries the app info of the email login; "orientation_landscape":"yes" turns
 * the page landscape.
 */
public class EmailActivity extends Activity {
    private EditText mEmailInput;
    private TextView mTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject mailInfo = null;
        try {
            // A missing extra (null) or malformed JSON lands in the catch block. That leaves
            // mailInfo null, so the page keeps its default orientation instead of failing.
            mailInfo = new JSONObject(getIntent().getStringExtra("mail_info"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // optString gives "" for a missing key, so only the exact string "yes" switches the page
        // to landscape.
        if (mailInfo != null && mailInfo.optString("orientation_landscape").equals("yes")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.email_activity);
        mEmailInput = findViewById(R.id.email_input);
        mTips = findViewById(R.id.email_tips);
        findViewById(R.id.email_submit).setOnClickListener(view -> submit());
    }

    private void submit() {
        // Clears the previous error first, so an old message does not stay visible while a new
        // attempt is pending.
        mTips.setText("");
        // An empty field is still submitted, and the reply's message names the problem. In the
        // tests, an empty field gives "The email is required." and an address without "@" gives
        // "The email is not valid.".
        String email = mEmailInput.getText().toString().trim();
        EmailApi.submitEmail(this, email, (isOk, data) -> runOnUiThread(() -> {
            if (isOk) {
                Util.toast(this, getString(R.string.email_accepted));
                finish();
            } else {
                mTips.setText(data.optString(Json.MESSAGE_KEY));
            }
        }));
    }
}
