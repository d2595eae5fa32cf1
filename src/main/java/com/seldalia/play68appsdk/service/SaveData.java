package com.seldalia.play68appsdk.service;

import com.seldalia.play68appsdk.R;

/**
 * User calls to the SDK's backend; they answer like Play68Request's (on an OkHttp thread, a null
 * listener allowed).
 */
public class SaveData {

    /** Answers {"code":0,"data":{"open_id","name","avatar"}} or {"code":N,"data":{"msg"}}. */
    public static void unionUser(String userId, String userName, String userPhoto, String packageName,
                                 String deviceId, String loginType, Play68Request.OnResponseListener listener) {
        Play68Request.post(Play68Request.url(null, R.string.union_user_uri), Play68Request.body(
                "user_id", userId, "user_name", userName, "user_photo", userPhoto,
                "package_name", packageName, "device_id", deviceId, "login_type", loginType), listener);
    }

    public static void saveToken(String token, String userId, String userPhoto, String packageName,
                                 Play68Request.OnResponseListener listener) {
        Play68Request.post(Play68Request.url(null, R.string.save_token_uri), Play68Request.body(
                "token", token, "user_id", userId, "user_photo", userPhoto, "package_name", packageName), listener);
    }

    /** accept is "" to ask, "yes" to accept; answers {"code":0,"data":{"is_show":0|1}}. */
    public static void policy(String uid, String type, String accept, Play68Request.OnResponseListener listener) {
        Play68Request.post(Play68Request.url(null, R.string.policy_uri), Play68Request.body(
                "uid", uid, "type", type, "accept", accept), listener);
    }
}
