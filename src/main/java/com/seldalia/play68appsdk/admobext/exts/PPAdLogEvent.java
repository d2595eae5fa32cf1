/*
 * Callback for logging an event by name with a string payload.
 */
package com.seldalia.play68appsdk.admobext.exts;

public interface PPAdLogEvent {
    void logEvent(String eventName, String eventStr);
}
