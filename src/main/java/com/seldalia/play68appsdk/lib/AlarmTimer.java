/*
 * Schedules and cancels broadcast alarms through AlarmManager: one repeating alarm with a fixed
 * intent, and one-shot alarms that carry a title and body. Each one-shot alarm is keyed by a
 * caller id, which is mapped to a stored request code so cancelAlarmTimer or a later call can
 * address the same alarm.
 */
package com.seldalia.play68appsdk.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("all")
public class AlarmTimer {
    private static final String SP_COUNT = "alarm_timer_count";
    public static final String TIMER_ACTION = "com.seldalia.play68appsdk.TIMER_ACTION";
    public static final String TIMER_ACTION_REPEATING = "com.seldalia.play68appsdk.TIMER_ACTION_REPEATING";
    
    
    public static void setRepeatingAlarmTimer(Context context, long firstTime, long cycTime, int alarmType) {
        Intent intent = new Intent();
        intent.setAction(TIMER_ACTION_REPEATING);
        
        // Uses request code 0 and a fixed action, so every call addresses the same pending
        // broadcast; firstTime and cycTime go straight to setRepeating in alarmType's time base.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setRepeating(alarmType, firstTime, cycTime, sender);
        }
    }
    
    /**
     * delaySeconds is in seconds from now, as a one-shot RTC_WAKEUP alarm. For example, 60 fires one
     * minute later.
     */
    public static void setAlarmTimer(Context context, long delaySeconds, String id, String title, String body) {
        Intent intent = new Intent();
        intent.setAction(TIMER_ACTION);
        intent.setPackage(context.getPackageName()); // manifest receivers get no implicit broadcast
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        
        // each id gets its own request code so alarms don't replace each other
        int count = Store.sp(context).getInt(id, 0);
        // An unseen id takes the next number from the counter: ids a then b get 1 and 2.
        // Scheduling a again reuses 1, so FLAG_UPDATE_CURRENT replaces that alarm and its extras
        // instead of adding another.
        if (count == 0) {
            count = Store.sp(context).getInt(SP_COUNT, 0);
            count++;
            Store.sp(context).edit().putInt(id, count).putInt(SP_COUNT, count).apply();
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, count, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000, sender);
        }
    }
    
    public static void cancelAlarmTimer(Context context, String id) {
        Intent intent = new Intent();
        intent.setAction(TIMER_ACTION);
        intent.setPackage(context.getPackageName());
        
        int count = Store.sp(context).getInt(id, 0);
        if (count == 0) {
            return;
        }
        // Matching ignores extras, so rebuilding the action, package and request code is enough to
        // find the alarm; an id never scheduled has already returned.
        PendingIntent sender = PendingIntent.getBroadcast(context, count, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(sender);
        }
    }
}
