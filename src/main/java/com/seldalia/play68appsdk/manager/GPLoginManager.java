/*
 * Runs Google Sign-In for an activity and turns the signed-in account into a small string map.
 * Constructing the object builds the sign-in options and launches the sign-in screen at once. The
 * hosting activity must then pass its onActivityResult to handleActivityResult to get the user map
 * and the ID token. getLastAccount reads an account that is already signed in, without any UI, and
 * both paths store the token that getIdToken returns. The static helpers build the same id, name,
 * photo and type entries, either as a map or as a JSON object.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPLoginManager {
    private final Activity mActivity;
    private final String webClientId;
    /**
     * Request code used to launch sign-in; handleActivityResult ignores any result whose request
     * code differs.
     */
    public static int REQUEST_CODE = 100;
    /**
     * Holds the status code of the last failed sign-in. It is never reset on success, so a later
     * success still leaves the old failure code here.
     */
    public int RESULT_CODE = 0;
    private String idToken;

    public GPLoginManager(Activity activity, String webClientId) {
        this.mActivity = activity;
        this.webClientId = webClientId;
        init();
    }

    /**
     * An ID token is requested only when a web client ID is given, so without one getIdToken
     * returns an empty string after sign-in. The launch happens only when Util.isLive reports true
     * for the activity. Any exception it throws is printed and swallowed, so construction still
     * completes.
     */
    private void init() {
        GoogleSignInOptions gso;
        if (webClientId == null) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webClientId)
                    .requestEmail()
                    .build();
        }

        try {
            if (Util.isLive(mActivity)) {
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mActivity, gso);
                Intent signInIntent = googleSignInClient.getSignInIntent();
                mActivity.startActivityForResult(signInIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getIdToken() {
        return idToken == null ? "" : idToken;
    }

    /**
     * Returns null for other request codes, for an account with an empty ID, and on any
     * ApiException; in that last case a toast names the failure. Otherwise it returns the userMap
     * entries with type LOGIN_GP. Each of the three listed status codes gets its own localized
     * message, and any other code is shown raw in the toast.
     */
    public Map<String, String> handleActivityResult(int requestCode, int resultCode, Intent data) {
        Map<String, String> map = null;
        if (requestCode == REQUEST_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    String id = account.getId();
                    if (TextUtils.isEmpty(id)) return null;
                    String name = account.getDisplayName();
                    // A missing display name becomes an empty string here, while getLastAccount
                    // falls back to the ID instead.
                    name = name == null ? "" : name;
                    String photoUrlStr = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                    idToken = account.getIdToken();
                    // LOGIN_GP is the type both Google paths put in the user map.
                    map = userMap(id, name, photoUrlStr, Play68SdkManager.LOGIN_GP);
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Util.log("handleActivityResult: " + e.getStatusCode() + " " + e.getLocalizedMessage());

                RESULT_CODE = e.getStatusCode();
                if (RESULT_CODE == 12501) {
                    Util.toast(mActivity, mActivity.getString(R.string.login_user_cancel));
                    Util.log("signInResult:failed reason= " + mActivity.getString(R.string.login_user_cancel));
                } else if (RESULT_CODE == 12500) {
                    Util.toast(mActivity, mActivity.getString(R.string.login_install_gp));
                    Util.log("signInResult:failed reason= " + mActivity.getString(R.string.login_install_gp));
                } else if (RESULT_CODE == 10) {
                    Util.toast(mActivity, mActivity.getString(R.string.login_sign_error));
                    Util.log("signInResult:failed reason= " + mActivity.getString(R.string.login_sign_error));
                } else {
                    Util.toast(mActivity, "Login fail, Code is: " + RESULT_CODE);
                    Util.log("signInResult:failed code= " + e.getStatusCode());
                }

            }
        }
        return map;
    }

    /**
     * Reads the cached account without showing any UI, and returns null when none is signed in or
     * it has no ID. For an account with ID "123" and no display name, the map holds id and name
     * both set to "123", an empty photo and type LOGIN_GP.
     */
    public Map<String, String> getLastAccount() {
        GoogleSignInAccount gAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (gAccount != null) {
            Map<String, String> map = new HashMap<>();
            //用户数字id
            String id = gAccount.getId();
            if (id == null) return null;
            //用户名
            String name = gAccount.getDisplayName();
            name = name == null ? id : name;
            //头像
            String photoUrlStr = gAccount.getPhotoUrl() != null ? gAccount.getPhotoUrl().toString() : "";
            map.put("id", id);
            map.put("name", name);
            map.put("photo", photoUrlStr);
            idToken = gAccount.getIdToken();
            map.put("type", Play68SdkManager.LOGIN_GP);
            return map;
        }
        return null;
    }

    public static Map<String, String> userMap(String id, String name, String photo, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("photo", photo);
        if (type != null) map.put("type", type);
        return map;
    }

    /**
     * A JSONException is printed and swallowed, so the caller may get an object missing the later
     * keys. A null type leaves the type key out, as in userMap.
     */
    public static JSONObject userJson(String id, String name, String photo, String type) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", id);
            userJson.put("name", name);
            userJson.put("photo", photo);
            if (type != null) userJson.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userJson;
    }
}
