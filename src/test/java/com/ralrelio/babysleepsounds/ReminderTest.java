/*
 * Checks the bedtime reminder from end to end. The dialog is opened from MainActivity, and choices
 * made in it are stored in shared preferences. The receiver component is enabled or disabled, and
 * the next alarm-clock alarm is read back from ShadowAlarmManager. ReminderBroadcastReceiver is
 * also driven directly, for due alarms and for boot. The tests set the clock with
 * SystemClock.setCurrentTimeMillis and pin the time zone to UTC, so that every expected trigger
 * time is a plain sum of hours and days from SAT. setUp grants the two permissions that confirming
 * needs, and one test takes each of them away in turn.
 */
package com.ralrelio.babysleepsounds;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** Bedtime reminder. Reminder* classes are instrumented so that their clock is SystemClock's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralrelio.babysleepsounds.Reminder")
public class ReminderTest {
    /**
     * H is one hour in milliseconds and DAY is 24 of them; every expected trigger time is built
     * from SAT plus these.
     */
    static final long H = 3600000L, DAY = 24 * H;
    /** Saturday 2022-01-01 00:00 UTC. */
    static final long SAT = 1640995200000L;
    /**
     * Day buttons ordered Monday first, so pick's day number d maps to DAYS[d - 1].
     */
    static final int[] DAYS = {R.id.reminder_day_1, R.id.reminder_day_2, R.id.reminder_day_3,
            R.id.reminder_day_4, R.id.reminder_day_5, R.id.reminder_day_6, R.id.reminder_day_7};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the code under test reads and writes, so the tests can preset
     * settings and check what was saved.
     */
    final SharedPreferences prefs = app.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
    /**
     * Its enabled state shows whether a reminder is active.
     */
    final ComponentName receiver = new ComponentName(app, ReminderBroadcastReceiver.class);
    MainActivity activity;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // ShadowAlarmManager.reset restores it
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed by default; with the notification grant above, confirming
        // succeeds unless a test revokes one of them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The dialogs are opened from this activity, so alarms they set land in its own
        // AlarmManager.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void at(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling the main looper lets the click show the dialog before it is fetched as the latest
     * one.
     */
    private Dialog open() {
        activity.findViewById(R.id.button_reminder).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the given days (1 = Monday) and sets the time in the picker. */
    private void pick(Dialog dlg, int hour, int minute, int... days) {
        // Each click toggles a day against its current state rather than setting it, so picking a
        // day that is already chosen turns it off.
        for (int d : days) dlg.findViewById(DAYS[d - 1]).performClick();
        dlg.findViewById(R.id.reminder_time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.timePickerHour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.timePickerMinute)).setValue(minute);
        picker.findViewById(R.id.promptDlgButtonSet).performClick();
        idle();
    }

    private void confirm(Dialog dlg) {
        // The looper is idled so the save, the alarm and the toast are done before the assertions.
        dlg.findViewById(R.id.reminder_select).performClick();
        idle();
    }

    private static ShadowAlarmManager alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    /** The next alarm-clock alarm of c's AlarmManager (each context has its own under Robolectric). */
    private long nextAlarm(Context c) {
        // Peeking leaves the alarm scheduled; a null here would fail with an exception, not an
        // assertion.
        ScheduledAlarm alarm = alarms(c).peekNextScheduledAlarm();
        assertNotNull(alarm.getAlarmClockInfo());
        return alarm.triggerAtTime;
    }

    /** Stores an enabled reminder; days holds the names of the chosen days ("MoFr"). */
    private void store(int hour, int minute, long oneShot, String days) {
        SharedPreferences.Editor e = prefs.edit().putBoolean("switchOnOff", true)
                .putInt("hourOfDay", hour).putInt("minute", minute).putLong("oneShot", oneShot);
        for (String d : new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"}) e.putBoolean(d, days.contains(d));
        e.commit();
    }

    /** Takes the next alarm and delivers its broadcast when it is due. */
    private void fire() {
        // getNextScheduledAlarm removes the alarm, so only alarms set during the broadcast stay
        // scheduled afterwards.
        ScheduledAlarm alarm = alarms(app).getNextScheduledAlarm();
        at(alarm.triggerAtTime);
        // The clock is moved to the trigger time first, so the receiver sees the slot as passed
        // when it computes the next alarm.
        new ReminderBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(receiver);
    }

    @Test
    public void dialogShowsStoredSettingsGreyedWhileOff() {
        Dialog dlg = open();
        assertTrue(dlg instanceof ReminderDialog);
        SwitchCompat sw = dlg.findViewById(R.id.reminder_switch);
        assertFalse(sw.isChecked());
        // The stored defaults when nothing is saved: Monday to Thursday and Sunday on, Friday and
        // Saturday off.
        boolean[] defaults = {true, true, true, true, false, false, true};
        for (int i = 0; i < 7; i++) {
            assertEquals(defaults[i], dlg.findViewById(DAYS[i]).isSelected());
            assertFalse(dlg.findViewById(DAYS[i]).isEnabled());
        }
        TextView time = dlg.findViewById(R.id.reminder_time);
        assertEquals("00:00", time.getText().toString());
        assertFalse(time.isEnabled());
        // While the switch is off, the time is disabled and drawn in the grey button colour.
        assertEquals(app.getColor(R.color.gray_buttons), time.getCurrentTextColor());
        sw.performClick();
        assertTrue(dlg.findViewById(DAYS[0]).isEnabled() && time.isEnabled());
        dlg.dismiss();

        prefs.edit().putBoolean("switchOnOff", true).putBoolean("Mo", false).putBoolean("Fr", true)
                .putInt("hourOfDay", 21).putInt("minute", 5).commit();
        // The same dialog also opens from the menu, as its third item (position 2), and then shows
        // the preset values.
        activity.findViewById(R.id.button_menu).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        dlg = ShadowDialog.getLatestDialog();
        assertTrue(((SwitchCompat) dlg.findViewById(R.id.reminder_switch)).isChecked());
        assertFalse(dlg.findViewById(DAYS[0]).isSelected());
        assertTrue(dlg.findViewById(DAYS[4]).isSelected() && dlg.findViewById(DAYS[4]).isEnabled());
        // Hour 21 and minute 5 are shown as "21:05", with two-digit padding.
        assertEquals("21:05", ((TextView) dlg.findViewById(R.id.reminder_time)).getText().toString());
    }

    @Test
    public void confirmStoresEnablesReceiverAndSetsAlarmClock() {
        at(SAT + 12 * H);
        Dialog dlg = open();
        dlg.findViewById(R.id.reminder_switch).performClick();
        // Toggling Monday and Friday leaves Tuesday to Friday and Sunday chosen; from Saturday
        // noon the next of these is Sunday at 20:15.
        pick(dlg, 20, 15, 1, 5);
        assertEquals("20:15", ((TextView) dlg.findViewById(R.id.reminder_time)).getText().toString());
        confirm(dlg);
        assertFalse(dlg.isShowing());
        assertTrue(prefs.getBoolean("switchOnOff", false));
        assertFalse(prefs.getBoolean("Mo", true));
        assertTrue(prefs.getBoolean("Fr", false));
        assertEquals(20, prefs.getInt("hourOfDay", 0));
        assertEquals(15, prefs.getInt("minute", 0));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        // Saturday is not chosen: Sunday, the next chosen day.
        assertEquals(SAT + DAY + 20 * H + 15 * 60000, nextAlarm(activity));
        assertEquals(app.getString(R.string.set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutExactAlarmOrNotificationPermissionNothingIsSaved() {
        // First pass: exact alarms are refused. Second pass: they are allowed, but notifications
        // are denied.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        for (int i = 1; i <= 2; i++) {
            Dialog dlg = open();
            dlg.findViewById(R.id.reminder_switch).performClick();
            if (i == 2) {
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
                shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
            confirm(dlg);
            assertFalse(prefs.contains("switchOnOff"));
            assertNull(alarms(activity).peekNextScheduledAlarm());
            assertNotEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            // One toast per attempt, so the count equals the pass number.
            assertEquals(i, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.permissionNotGrantedForOperation), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void noDayIsOneShotAndSwitchingOffDisablesReceiver() {
        at(SAT + 12 * H);
        Dialog dlg = open();
        dlg.findViewById(R.id.reminder_switch).performClick();
        // Toggling Monday to Thursday and Sunday clears every default, so no day is chosen and the
        // reminder becomes a one-time alarm.
        pick(dlg, 9, 0, 1, 2, 3, 4, 7);
        confirm(dlg);
        // 09:00 has passed today: tomorrow
        assertEquals(SAT + DAY + 9 * H, prefs.getLong("oneShot", 0));
        assertEquals(SAT + DAY + 9 * H, nextAlarm(activity));
        // Reopening without day clicks keeps the one-shot mode; 13:00 is still ahead at noon, so
        // it is set for today.
        pick(dlg = open(), 13, 0);
        confirm(dlg);
        assertEquals(SAT + 13 * H, nextAlarm(activity));
        // Only one alarm remains, so the new one replaced the earlier one instead of adding to it.
        assertEquals(1, alarms(activity).getScheduledAlarms().size());

        dlg = open();
        dlg.findViewById(R.id.reminder_switch).performClick();
        confirm(dlg);
        assertFalse(prefs.getBoolean("switchOnOff", true));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertEquals(app.getString(R.string.off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmNotifiesAndSetsNextOrEndsOneShot() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        at(SAT + 11 * H);
        store(12, 0, 0, "Sa");
        ReminderBroadcastReceiver.setNextAlarm(app);
        assertEquals(SAT + 12 * H, nextAlarm(app));
        // A bare intent to the receiver, with no due alarm behind it, posts no notification.
        new ReminderBroadcastReceiver().onReceive(app, new Intent(app, ReminderBroadcastReceiver.class));
        assertEquals(0, shadowOf(nm).size());
        fire();
        assertEquals(app.getString(R.string.reminder_notification), shadowOf(nm).getAllNotifications()
                .get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The 12:00 slot has just passed, so the next Saturday alarm is a week later.
        assertEquals(SAT + 7 * DAY + 12 * H, nextAlarm(app));

        nm.cancelAll();
        // A one-shot with no days: after it fires, the receiver disables itself and no further
        // alarm is set.
        store(0, 0, SAT + 7 * DAY + 13 * H, "");
        ReminderBroadcastReceiver.enableReceiver(app);
        ReminderBroadcastReceiver.setNextAlarm(app);
        fire();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertNull(alarms(app).peekNextScheduledAlarm());
    }

    @Test
    public void bootSetsTheNextAlarmAgain() {
        at(SAT + 12 * H);
        store(8, 30, 0, "Mo");
        // Boot re-reads the stored settings; from Saturday noon, Monday 08:30 is two days ahead.
        new ReminderBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SAT + 2 * DAY + 8 * H + 30 * 60000, nextAlarm(app));
    }

    /** Rows: now (from SAT), hour, days, expected alarm (from SAT). */
    @Test
    public void nextDayRules() {
        Object[][] rows = {
                {12 * H, 8, "Mo", 2 * DAY + 8 * H}, // Saturday wraps to Monday
                {12 * H, 11, "Sa", 7 * DAY + 11 * H}, // same day, passed: next week
                {2 * DAY + 12 * H, 6, "ThSa", 5 * DAY + 6 * H}, // Monday: Thursday
                {4 * DAY + 12 * H, 20, "MoTu", 9 * DAY + 20 * H}, // Wednesday: past Saturday to Monday
                {4 * DAY + 12 * H, 12, "We", 11 * DAY + 12 * H}}; // the slot itself counts as passed
        for (Object[] r : rows) {
            // The clock and the stored settings are reset for each row, so one row's alarm is
            // replaced by the next one's.
            at(SAT + (long) r[0]);
            store((int) r[1], 0, 0, (String) r[2]);
            ReminderBroadcastReceiver.setNextAlarm(app);
            assertEquals(r[2].toString(), SAT + (long) r[3], nextAlarm(app));
        }
        // The clock moves 84 days ahead, still a Saturday; the summer-time change falls between
        // that Saturday and the Monday.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // summer time from Sunday 2022-03-27
        at(SAT + 84 * DAY + 12 * H);
        store(20, 0, 0, "Mo");
        ReminderBroadcastReceiver.setNextAlarm(app);
        // Monday 20:00 at UTC+2 is 18:00 UTC, so the hour is taken in local time after the change.
        assertEquals(SAT + 86 * DAY + 18 * H, nextAlarm(app)); // Monday 20:00 summer time
    }
}
