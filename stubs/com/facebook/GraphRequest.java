// Stand-in for the Facebook SDK's GraphRequest. Answers "me" (id, name, picture) and "<user id>/friends"
// ({"data": [...]}) for the token's user from what the token holds; any other path answers no JSON.
// The answer comes on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void executeAsync() {
        JSONObject answer = null;
        if (accessToken != null) {
            String userId = accessToken.getUserId();
            if (graphPath.equals("me")) {
                answer = accessToken.me;
            } else if (graphPath.equals(userId + "/friends") || graphPath.equals("me/friends")) {
                answer = new JSONObject();
                try {
                    answer.put("data", accessToken.friends);
                } catch (JSONException e) {
                    answer = null;
                }
            }
        }
        final GraphResponse response = new GraphResponse(answer);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
