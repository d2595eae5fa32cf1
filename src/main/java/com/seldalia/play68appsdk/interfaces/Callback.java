/*
 * Declares a single no-argument callback that callers implement to be notified.
 */
package com.seldalia.play68appsdk.interfaces;

public interface Callback {
    void onCallback();
}
