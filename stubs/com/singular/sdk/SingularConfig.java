// Stand-in for Singular's SingularConfig: the app's api key and secret and the custom user id.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    String customUserId;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }
}
