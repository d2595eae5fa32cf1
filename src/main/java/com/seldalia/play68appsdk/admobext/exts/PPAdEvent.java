/*
 * Ad lifecycle stages that a PPAdCallback can report.
 */
package com.seldalia.play68appsdk.admobext.exts;

public enum PPAdEvent {
    ON_LOADED,
    ON_OPENED,
    ON_FAILED,
    ON_REWARD,
    ON_HIDDEN,
    ON_CLOSED
}
