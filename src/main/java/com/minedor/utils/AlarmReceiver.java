/*
 * Schedules, cancels and fires task reminders. registerTaskAlarm packs the task into a bundle
 * inside a broadcast and gives it to AlarmManager for the task's alert time. deleteTaskAlarm
 * rebuilds the matching PendingIntent to cancel that alarm. onReceive unpacks the task and posts a
 * notification that opens the day view for it. All three derive one int from the alert time and
 * use it as the request code and the notification id.
 */
package com.minedor.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.view.DocumentsDayView;

public class AlarmReceiver extends BroadcastReceiver {

    public static void registerTaskAlarm(Context context, Tables.T_TASK task) {
        Intent intent = new Intent("com.minedor.utils.TASK_NOTIFICATION").setPackage(context.getPackageName());
        intent.putExtra("task", DataBaseHelper.getInstance().classToBungle(task));
        // The alert time modulo Integer.MAX_VALUE fits an int: for example, 2147483650 gives 3.
        // Tasks with the same alert time share this code.
        PendingIntent pIntent = Global.getBroadcastPIntent(context, (int) (task.N_ALERT_TIME % Integer.MAX_VALUE), intent);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm is due.
        alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, task.N_ALERT_TIME, pIntent);
    }

    public static void deleteTaskAlarm(Context context, Tables.T_TASK task) {
        Intent intent = new Intent("com.minedor.utils.TASK_NOTIFICATION").setPackage(context.getPackageName());
        intent.putExtra("task", DataBaseHelper.getInstance().classToBungle(task));
        // Uses the same action, package and request code as registerTaskAlarm. The cancel
        // therefore reaches that alarm only if N_ALERT_TIME has not changed since registration.
        PendingIntent pIntent = Global.getBroadcastPIntent(context, (int) (task.N_ALERT_TIME % Integer.MAX_VALUE), intent);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("task");
        // Reverses the classToBungle packing done in registerTaskAlarm.
        Tables.T_TASK task = (Tables.T_TASK) DataBaseHelper.getInstance().bungleToClass(Tables.T_TASK.class, bundle);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, DocumentsDayView.class);
        notificationIntent.putExtra("DOCUMENT_TYPE", 10);
        notificationIntent.putExtra("selectedBaseInfoId", task.N_ID);
        notificationIntent.putExtra("timeInMillis", task.N_ALERT_TIME);

        // CLEAR_TOP with SINGLE_TOP reuses an existing DocumentsDayView in the task and hands it
        // these extras, instead of stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = Global.getActivityPIntent(context, (int) (task.N_ALERT_TIME % Integer.MAX_VALUE), notificationIntent);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_enable_gps)
                .setContentTitle(task.N_NAME)
                .setContentText(task.N_DESCRIPTION);

        // Same value as the request codes, so a later alarm with the same time replaces this
        // notification instead of adding a second one.
        int notificationId = (int) (task.N_ALERT_TIME % Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification shows only if this names a channel that exists.
            builder.setChannelId("mobilesales_notification_default");
        }
        notificationManager.notify(notificationId, builder.build());
    }
}
