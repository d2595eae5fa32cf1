/*
 * Every caller gets the same private SharedPreferences file, play68_sdk, so all SDK settings share
 * one namespace.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file.
 */
public class Store {
    private static final String NAME = "play68_sdk";

    public static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
