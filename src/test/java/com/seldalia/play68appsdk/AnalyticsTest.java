/*
 * Checks where analytics events end up. The SDK's own init event goes only to FirebaseAnalytics
 * under pp_sdk_common, and the push token reaches AppEventsLogger. logEvent sends the event to
 * both SDKs, with the value merged into the parsed params. The custom handler gets the raw
 * arguments. The static event lists are cleared before Harness is created, because the manager's
 * setup logs into them.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.play68appsdk.service.FCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    @Test
    public void eventsReachTheAnalyticsSdksAndTheCustomHandler() {
        // These lists are static and survive between tests. Clearing them before Harness runs
        // keeps the init events of this test only.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        // Reset so the check below proves that this run's token was passed on, not a leftover from
        // an earlier test.
        AppEventsLogger.pushRegistrationId = null;
        Harness h = new Harness();

        // the SDK's own events: under sdk_event_name_common, to Firebase only
        assertTrue(FirebaseAnalytics.events.contains("pp_sdk_common {type=sdk_init}"));
        // The SDK's own events must not reach the other analytics SDK.
        assertFalse(AppEventsLogger.events.toString().contains("pp_sdk_common"));
        // the push token reaches the SDKs that take one
        assertNotNull(FCMService.getFCMToken());
        assertEquals(FCMService.getFCMToken(), AppEventsLogger.pushRegistrationId);

        List<String> handled = new ArrayList<>();
        h.manager.setCustomLogEventHandler((name, value, params) -> handled.add(name + "|" + value + "|" + params));
        h.manager.logEvent("level_up", "3", "{\"a\":\"b\"}");
        // The params JSON is parsed into a map and value is added as a key. So {"a":"b"} with
        // value 3 logs {a=b, value=3}.
        assertEquals("level_up {a=b, value=3}", last(FirebaseAnalytics.events));
        assertEquals("level_up {a=b, value=3}", last(AppEventsLogger.events));
        // The custom handler gets the three strings unchanged, including the unparsed params text.
        assertEquals("[level_up|3|{\"a\":\"b\"}]", handled.toString());

        // params that are not JSON: the value is still logged
        h.manager.logEvent("e", "5", "{bad");
        // Params that are not valid JSON are dropped, but the event is still logged with its
        // value.
        assertEquals("e {value=5}", last(FirebaseAnalytics.events));
    }
}
