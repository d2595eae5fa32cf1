// Stand-in for the Facebook SDK's AccessToken. Besides the user id it holds what the Graph API knows of
// that user (profile and friends, as the login result carried them), which GraphRequest answers from.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessToken {
    private final String token;
    private final String userId;
    final JSONObject me;
    final JSONArray friends;

    public AccessToken(String token, String userId, JSONObject me, JSONArray friends) {
        this.token = token;
        this.userId = userId;
        this.me = me;
        this.friends = friends;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
