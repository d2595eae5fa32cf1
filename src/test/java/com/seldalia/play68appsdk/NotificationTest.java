/*
 * Tests that addNotification schedules an alarm, that firing the alarm posts the notification,
 * that removeNotification cancels it, that a null title is refused, and that adding the same id
 * again replaces the pending content. Alarms and posted notifications are read through the
 * Robolectric shadows of AlarmManager and NotificationManager.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFiresAndCanBeRemoved() throws Exception {
        Harness h = new Harness();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) h.activity.getSystemService(Context.ALARM_SERVICE));
        // before brackets the trigger time: with a delay of 60, the alarm must fall between before
        // + 60000 and now + 60000 ms, so the delay is taken in seconds.
        long before = System.currentTimeMillis();
        h.manager.addNotification("n", "7", "Title", "Body", "60");
        assertEquals(0, h.last("n").getInt("code"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Sending the alarm's PendingIntent does what the system would at trigger time; idling
        // runs the work it queues, which posts the notification.
        alarm.operation.send();
        h.idle();
        NotificationManager nm = (NotificationManager) h.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));

        h.manager.removeNotification("r", "7");
        assertEquals(0, h.last("r").getInt("code"));
        // Removing id 7 must leave no scheduled alarm at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A null title is refused with code -1.
        h.manager.addNotification("m", "8", null, "Body", "60");
        assertEquals(-1, h.last("m").getInt("code"));

        // added again before it fires: the new title and text are posted
        h.manager.addNotification("a", "7", "A", "a", "60");
        // Both adds use id 7 and only one alarm is fired, so only the second title and text may
        // appear.
        h.manager.addNotification("b", "7", "B", "b", "60");
        alarms.peekNextScheduledAlarm().operation.send();
        h.idle();
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(shown.toString(), shown.contains("B/b") && !shown.contains("A/a"));
    }
}
