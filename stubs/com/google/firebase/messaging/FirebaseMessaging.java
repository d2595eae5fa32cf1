// Stand-in for Firebase Cloud Messaging: not served here; it gives this install one push token
// (made on first use) and keeps the topics subscribed to in topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    public static final List<String> topics = new ArrayList<>();
    private static FirebaseMessaging sInstance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) sInstance = new FirebaseMessaging();
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return new Task<>(null, null);
    }
}
