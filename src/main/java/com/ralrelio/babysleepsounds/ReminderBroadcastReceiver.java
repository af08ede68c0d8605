/*
 * Schedules and delivers a repeating or one-time reminder notification. setNextAlarm reads the
 * stored settings through ReminderDialog.restoreReminderSettings, works out the next fire time and
 * arms an alarm whose broadcast comes back to onReceive. onReceive arms the following alarm first
 * and then posts the notification, so each firing schedules the next one. After a boot broadcast
 * it only reschedules. enableReceiver and disableReceiver switch this component on or off, and a
 * one-time reminder whose time has passed switches it off.
 */
package com.ralrelio.babysleepsounds;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class ReminderBroadcastReceiver extends BroadcastReceiver {
    /**
     * Returns the next weekday after iDay that is enabled, wrapping from Saturday (7) to Sunday
     * (1); after a full week it can come back to iDay itself. The search keeps cycling until it
     * finds an enabled day, so at least one day must be enabled, which setNextAlarm ensures before
     * calling it. Example: iDay 6 (Friday) with only Sunday enabled checks 7, resets to 0, steps
     * to 1 and returns 1.
     */
    private static int nextEnabledDay(int iDay, ReminderSettingsHolder settingsHolder) {
        int iDayNext = iDay + 1;
        if (iDayNext > 7)
            iDayNext = 1;
        for (; iDayNext <= 7 ; iDayNext++) {
            if (isDayEnabled(iDayNext, settingsHolder)) {
                return iDayNext;
            }
            if (iDayNext == 7)
                iDayNext = 0;
        }

        return iDayNext;
    }

    public static final String REMINDER_CHANNEL_ID = "BabySleepSoundReminder";

    /**
     * Maps a Calendar.DAY_OF_WEEK value (SUNDAY is 1 through SATURDAY 7) to the matching day flag;
     * any other value gives false.
     */
    private static boolean isDayEnabled(int iDay, ReminderSettingsHolder settingsHolder) {
        if (iDay == Calendar.SUNDAY && settingsHolder.Su) {
            return true;
        }
        if (iDay == Calendar.MONDAY && settingsHolder.Mo)
            return  true;
        if (iDay == Calendar.TUESDAY && settingsHolder.Tu)
            return  true;
        if (iDay == Calendar.WEDNESDAY && settingsHolder.We)
            return  true;
        if (iDay == Calendar.THURSDAY && settingsHolder.Th)
            return  true;
        if (iDay == Calendar.FRIDAY && settingsHolder.Fr)
            return  true;
        if (iDay == Calendar.SATURDAY && settingsHolder.Sa)
            return  true;
        return false;
    }

    /**
     * Below API level S this always returns true; from S on it reports whether the app may
     * currently schedule exact alarms.
     */
    public static boolean checkExactAlarmPermission(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Disables this receiver so it gets no broadcasts, the reminder alarm and the boot broadcast
     * included; DONT_KILL_APP keeps the running process alive during the change.
     */
    public static void disableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, ReminderBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void enableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, ReminderBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Arms the reminder alarm for the next due time, or returns without scheduling when exact
     * alarms are not allowed or the switch is off. The PendingIntent always uses request code 0
     * and the same intent, so a new call replaces any alarm already set rather than adding a
     * second one.
     */
    public static void setNextAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                return;
            }
        }
        ReminderSettingsHolder settingsHolder = new ReminderSettingsHolder(ReminderDialog.restoreReminderSettings(context));
        if (!settingsHolder.switchOnOff) {
            return;
        }
        Calendar oneTimeCalendar = null;
        // No weekday selected means a one-time reminder at the stored oneShotInMillis, which
        // ReminderDialog.saveSettings computes.
        if (!settingsHolder.Mo && !settingsHolder.Tu && !settingsHolder.We && !settingsHolder.Th && !settingsHolder.Fr
                && !settingsHolder.Sa && !settingsHolder.Su) {
            if (settingsHolder.oneShotInMillis <= System.currentTimeMillis()) {
                // one time broadcasting is outdated
                disableReceiver(context);
                return;
            }
            oneTimeCalendar = Calendar.getInstance();
            oneTimeCalendar.setTimeInMillis(settingsHolder.oneShotInMillis);
        }
        Calendar calendar = Calendar.getInstance();
        // Repeating case: start from today at the chosen hour and minute with seconds cleared,
        // then move forward if today is not enabled or that moment has passed.
        if (oneTimeCalendar == null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.set(Calendar.HOUR_OF_DAY, settingsHolder.hourOfDay);
            calendar.set(Calendar.MINUTE, settingsHolder.minute);

            int iDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (!isDayEnabled(iDay, settingsHolder) || calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                // The day gap wraps over the week. Example: iDay 6 (Friday) and next day 1
                // (Sunday) give 7 - 6 + 1 = 2 days; if only today is enabled and its time has
                // passed, nextEnabledDay returns iDay and the gap is a full 7 days.
                int iDayNext = nextEnabledDay(iDay, settingsHolder);
                int iDaysInterval = 0;
                if (iDayNext == iDay) {
                    iDaysInterval = 7;
                } else if (iDayNext > iDay) {
                    iDaysInterval = iDayNext - iDay;
                } else {
                    iDaysInterval = 7 - iDay + iDayNext;
                }
                // Adds calendar days, so the chosen time holds across a daylight-saving change.
                calendar.add(Calendar.DATE, iDaysInterval);
            }
        } else {
            calendar.setTimeInMillis(oneTimeCalendar.getTimeInMillis());
        }

        Intent reminderIntent = new Intent(context, ReminderBroadcastReceiver.class);
        // onReceive ignores any broadcast that lacks this exact package-name extra.
        reminderIntent.putExtra("reminder", context.getPackageName());
        PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_IMMUTABLE);
        // Below API level M a plain RTC_WAKEUP alarm is used; from M on setAlarmClock schedules an
        // exact alarm treated as a user-visible alarm clock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), reminderPendingIntent);
        } else {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), reminderPendingIntent), reminderPendingIntent);
        }

        // Calendar months are zero-based, hence the + 1 in the logged date.
        String msg = String.format(context.getString(R.string.reminder_time) + ": %02d-%02d %02d:%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), settingsHolder.hourOfDay, settingsHolder.minute);
        Log.i("Reminder  ", msg);
    }

    /**
     * Handles boot completion, which only restores the schedule because alarms do not survive a
     * reboot, and the reminder alarm itself; any other broadcast returns early.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            setNextAlarm(context);
            return;
        }

        String reminder = intent.getStringExtra("reminder");
        if (reminder == null || !reminder.equals(context.getPackageName())) {
            return;
        }
        // Rescheduling comes before posting; for a one-time reminder the stored time has now
        // passed, so this call disables the receiver instead of arming a new alarm.
        setNextAlarm(context);
        // No delay, then one second of vibration; used by the channel on API 26+ and by the
        // builder below that.
        long[] notificationVibrationPattern = {0, 1000};

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(REMINDER_CHANNEL_ID);
            // An app cannot change a channel's sound or vibration after creating it, so the
            // channel is built only when missing.
            if (notificationChannel == null) {
                /* Create the NotificationChannel, but only on API 26+ because
                 * the NotificationChannel class is new and not in the support library
                 */
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                notificationChannel = new NotificationChannel(REMINDER_CHANNEL_ID, "ReminderNotify", importance);
                notificationChannel.setDescription("");
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(notificationVibrationPattern);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent intentNotification = new Intent(context, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentNotification.putExtra(Settings.EXTRA_CHANNEL_ID, REMINDER_CHANNEL_ID);
            intentNotification.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // Any earlier PendingIntent for this request code and intent is cancelled first so the
        // next one is created fresh; FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntentTarget =
                PendingIntent.getActivity(context, 0,
                        intentNotification, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        pendingIntentTarget.cancel();
        pendingIntentTarget =
                PendingIntent.getActivity(context, 0,
                        intentNotification, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builderNotification =
                new NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.reminder_notification))
                        .setContentIntent(pendingIntentTarget)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builderNotification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builderNotification.setVibrate(notificationVibrationPattern);
        }
        builderNotification.setSmallIcon(R.drawable.icon_notification);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builderNotification.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher_adaptive));
        } else {
            builderNotification.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.S? R.drawable.ic_icon_notification: R.drawable.ic_icon_notification_1));
            builderNotification
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowCancelButton(false))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // A fixed id means a newer reminder replaces one still shown instead of stacking.
        notificationManager.notify(14121973 /* reminder notification id */, builderNotification.build());
    }
}
