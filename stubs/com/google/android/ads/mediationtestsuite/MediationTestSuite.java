// Stand-in for com.google.android.ads.mediationtestsuite.MediationTestSuite (the ad mediation test
// suite): launch opens the suite's screen, an activity intent that carries the test devices of the
// current request configuration.
package com.google.android.ads.mediationtestsuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class MediationTestSuite {
    public static final String ACTION_LAUNCH = "com.google.android.ads.mediationtestsuite.LAUNCH";
    public static final String EXTRA_TEST_DEVICE_IDS = "test_device_ids";
    // The request the suite's test loads use.
    private static AdRequest sAdRequest;

    public static void setAdRequest(AdRequest adRequest) {
        sAdRequest = adRequest;
    }

    public static void launch(Context context) {
        Intent intent = new Intent(ACTION_LAUNCH);
        intent.putStringArrayListExtra(EXTRA_TEST_DEVICE_IDS,
                new ArrayList<>(MobileAds.getRequestConfiguration().getTestDeviceIds()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
