// Stand-in for the Facebook SDK's LoginManager. The login screen is not on this machine; the result
// intent handed back for it (by a test or a run, as the user would) carries the user in the EXTRA_*
// extras below (friends as a JSON array text), or no user when the login was cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    // On the login intent: the permissions asked for.
    public static final String EXTRA_PERMISSIONS = "permissions";
    // On the result intent: the user.
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PICTURE_URL = "picture_url";
    public static final String EXTRA_FRIENDS = "friends";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = data == null ? null : readToken(data);
            if (token == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static AccessToken readToken(Intent data) {
        String userId = data.getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userId)) return null;
        try {
            JSONObject me = new JSONObject();
            me.put("id", userId);
            me.put("name", data.getStringExtra(EXTRA_NAME));
            String picture = data.getStringExtra(EXTRA_PICTURE_URL);
            if (picture != null) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            }
            String friends = data.getStringExtra(EXTRA_FRIENDS);
            return new AccessToken(data.getStringExtra(EXTRA_TOKEN), userId, me,
                    friends == null ? new JSONArray() : new JSONArray(friends));
        } catch (JSONException e) {
            return null;
        }
    }
}
