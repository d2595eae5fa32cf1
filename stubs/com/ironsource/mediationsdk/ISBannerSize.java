// Stand-in for com.ironsource.mediationsdk.ISBannerSize (IronSource): a banner size.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    /** Sized by the screen. */
    public static final ISBannerSize SMART = new ISBannerSize("SMART");
    private final String description;

    private ISBannerSize(String description) {
        this.description = description;
    }
}
