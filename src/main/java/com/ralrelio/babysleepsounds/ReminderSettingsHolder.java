/*
 * Plain record of the reminder settings: the on/off switch, one flag per weekday, hour and minute,
 * and the one-time fire time in epoch milliseconds, which is 0 when weekdays are selected. The
 * no-argument constructor supplies the defaults that restoreReminderSettings falls back to, and
 * the copy constructor copies every field.
 */
package com.ralrelio.babysleepsounds;

public class ReminderSettingsHolder {
    public boolean switchOnOff;
    public boolean Mo;
    public boolean Tu;
    public boolean We;
    public boolean Th;
    public boolean Fr;
    public boolean Sa;
    public boolean Su;
    public int hourOfDay;
    public int minute;
    public long oneShotInMillis;
    public static final int ONE_DAY_IN_MILLIS = (86400000/*60 * 60 * 24 * 1000*/);

    ReminderSettingsHolder() {
        switchOnOff = false;
        Mo = true;
        Tu = true;
        We = true;
        Th = true;
        Fr = false;
        Sa = false;
        Su = true;
        hourOfDay = 0;
        minute = 0;
        oneShotInMillis = 0;
    }

    ReminderSettingsHolder(ReminderSettingsHolder prototype) {
        switchOnOff = prototype.switchOnOff;
        Mo = prototype.Mo;
        Tu = prototype.Tu;
        We = prototype.We;
        Th = prototype.Th;
        Fr = prototype.Fr;
        Sa = prototype.Sa;
        Su = prototype.Su;
        hourOfDay = prototype.hourOfDay;
        minute = prototype.minute;
        oneShotInMillis = prototype.oneShotInMillis;
    }
}
