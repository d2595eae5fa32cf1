package com.seldalia.play68appsdk.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldalia.play68appsdk.lib.Util;

/**
 * The push token of this install and the topic subscriptions (Firebase Cloud Messaging).
 */
public class FCMService {
    private static String sToken = null;

    public interface TokenListener {
        void onToken(String token);
    }

    // asks for the push token; the listener gets it once it is known
    public static void fcmToken(TokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            Util.log("fcm token: " + token);
            sToken = token;
            listener.onToken(token);
        });
    }

    public static void subscribeTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    // the push token, or null before it is known
    public static String getFCMToken() {
        return sToken;
    }
}
