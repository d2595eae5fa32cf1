// Stand-in for com.chartboost.sdk.Chartboost: no Chartboost ad is ever on screen here, so Back is
// never consumed.
package com.chartboost.sdk;

public class Chartboost {
    public static boolean onBackPressed() {
        return false;
    }
}
