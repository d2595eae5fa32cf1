/*
 * Turns mediation adapter names into short network labels. It lowercases the name and maps it to
 * the first entry of a fixed list found inside it, with "source::target" entries renaming the
 * match. Names that match nothing have common package fragments stripped. An empty or null name
 * gives "unknown".
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

public class Mediation {
    public static final String IT_TYPE = "it";
    public static final String RW_TYPE = "rw";
    public static final String BN_TYPE = "BN";

    public static String formatName(String name, String adType) {
        if (TextUtils.isEmpty(name)) {
            Util.log("mediation name is empty: " + adType);
            return "unknown";
        }

        name = name.toLowerCase();

        boolean isMatched = false;

        // "source::target" entries map a matched source to a different name
        String[] matchList = new String[]{"ttrewarded::toutiao", "buadapter::buad", "facebook", "vungle", "applovin", "chartboost", "unity", "ironsource", "admob"};

        // The first match wins, so list order matters; e.g.
        // "com.google.ads.mediation.facebook.FacebookAdapter" contains "facebook" and becomes
        // "facebook".
        for (String source : matchList) {
            String to = source;
            if (source.contains("::") && source.split("::").length == 2) {
                String[] parts = source.split("::");
                source = parts[0];
                to = parts[1];
            }

            if (name.contains(source)) {
                name = to;
                isMatched = true;
                break;
            }
        }

        // Example: "com.foo.AdapterX" is lowercased to "com.foo.adapterx", then "adapter" is
        // removed to give "com.foo.x", dots become "com_foo_x", and removing "com" anywhere leaves
        // "_foo_x".
        if (!isMatched) {
            name = name.replace("com.google.ads.mediation.", "");
            name = name.replace("adapter", "");
            name = name.replace(".", "_");
            name = name.replace("mediation", "");
            name = name.replace("com", "");
        }

        return name;
    }
}
