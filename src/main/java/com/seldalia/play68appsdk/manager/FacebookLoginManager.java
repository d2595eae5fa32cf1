/*
 * Starts a Facebook login as soon as it is constructed. It registers a callback on the shared
 * LoginManager, then asks for read permissions. The callback fires only after the host forwards
 * its activity results to onActivityResult. On success the access token is kept, and a Graph "me"
 * request builds the user map with GPLoginManager.userMap and login type LOGIN_FB. A cancel or a
 * missing user id reports null plus a message. friends reuses the stored token, so it only has a
 * token after a successful login.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

/**
 * Wraps Facebook login for one activity. Constructing it starts the login at once, and the host must
 * then pass its activity results to onActivityResult. The listener gets the user map (type "3"), or
 * null and a message.
 */
public class FacebookLoginManager {
    private final Activity mActivity;
    private final LoginListener mListener;
    private final CallbackManager mCallbackManager;
    /**
     * Null until onSuccess runs. A friends call made before then passes a null token to the Graph
     * request.
     */
    private AccessToken mAccessToken;

    public FacebookLoginManager(Activity activity, LoginListener listener) {
        this.mActivity = activity;
        this.mListener = listener;
        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered before logInWithReadPermissions below, so the login result
        // already has a receiver when it arrives through onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mAccessToken = loginResult.getAccessToken();
                userInfo();
            }

            @Override
            public void onCancel() {
                Util.log("facebook login cancel");
                mListener.onFinish(null, mActivity.getString(R.string.login_user_cancel));
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
    }

    private void userInfo() {
        // Runs asynchronously, and its callback is what reports to the listener. The "picture"
        // object is read only if the response contains it.
        GraphRequest.newGraphPathRequest(mAccessToken, "me", response -> {
            JSONObject me = response.getJSONObject();
            // A response with no JSON (for example an error answer) and a response without an id
            // both reduce to "". Both cases take the error branch, so the listener never gets an
            // empty id.
            String id = me == null ? "" : me.optString("id", "");
            if (id.isEmpty()) {
                mListener.onFinish(null, "Facebook user info error");
                return;
            }
            JSONObject picture = me.optJSONObject("picture");
            // Each level of picture.data.url may be absent, and any missing level gives photo "".
            // For example, a response with "picture" but no "data" yields "".
            JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
            String photo = pictureData == null ? "" : pictureData.optString("url", "");
            // The name falls back to the id when the profile has no name, so the map always has a
            // non-empty name.
            mListener.onFinish(GPLoginManager.userMap(id, me.optString("name", id), photo,
                    Play68SdkManager.LOGIN_FB), null);
        }).executeAsync();
    }

    public void friends(String fbId, FriendsListener listener) {
        // The path is built by plain concatenation: "123" becomes "123/friends". An empty fbId
        // gives "/friends".
        GraphRequest.newGraphPathRequest(mAccessToken, fbId + "/friends", response -> {
            JSONObject json = response.getJSONObject();
            JSONArray list = json == null ? null : json.optJSONArray("data");
            // The listener always gets an array, never null. A failed request or a response
            // without "data" gives an empty JSONArray.
            listener.onFinish(list == null ? new JSONArray() : list);
        }).executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must call this from its own onActivityResult. Without it the login
        // callback registered in the constructor never fires and the listener is never told.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public interface LoginListener {
        void onFinish(Map<String, String> userInfo, String errorMsg);
    }

    public interface FriendsListener {
        void onFinish(JSONArray list);
    }
}
