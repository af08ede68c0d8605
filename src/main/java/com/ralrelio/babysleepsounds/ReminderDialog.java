/*
 * Dialog where the user switches the reminder on or off, picks weekdays and sets a time. onCreate
 * loads the stored settings through restoreReminderSettings, inflates the layout and binds the
 * views; from then on the selected state of each day view and the hourOfDay and minute fields hold
 * the edits. The select button writes them to the SYBpreferences store through saveSettings, then
 * enables and schedules, or disables, ReminderBroadcastReceiver, which reads the same keys back.
 * The context must be an Activity, and a BaseActivity for the toasts.
 */
package com.ralrelio.babysleepsounds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.ralrelio.babysleepsounds.util.Utilities;

import java.util.Calendar;

public class ReminderDialog extends Dialog {
    private Context context = null;

    SwitchCompat reminderSwitch;
    TextView mondayView;
    TextView tuesdayView;
    TextView wednesdayView;
    TextView thursdayView;
    TextView fridayView;
    TextView saturdayView;
    TextView sundayView;
    /**
     * Chosen time, shared by the picker, the time label and saveSettings; nothing is stored until
     * select is pressed.
     */
    int hourOfDay = 0;
    int minute = 0
            ;

    AppCompatImageView selectButton;
    LinearLayout timeLayout;
    AppCompatImageView timeIcon;
    TextView timeText;
    /**
     * Routes clicks by view id: the three time views open the picker, each day view toggles its
     * selected state, which is the only record of that day's choice, and the select button saves
     * and closes.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.reminder_set_time_layout:
                case R.id.bed_remind_set_time_view:
                case R.id.reminder_time:
                    showTimePicker();
                    break;
                case R.id.reminder_day_1:
                    mondayView.setSelected(!mondayView.isSelected());
                    break;
                case R.id.reminder_day_2:
                    tuesdayView.setSelected(!tuesdayView.isSelected());
                    break;
                case R.id.reminder_day_3:
                    wednesdayView.setSelected(!wednesdayView.isSelected());
                    break;
                case R.id.reminder_day_4:
                    thursdayView.setSelected(!thursdayView.isSelected());
                    break;
                case R.id.reminder_day_5:
                    fridayView.setSelected(!fridayView.isSelected());
                    break;
                case R.id.reminder_day_6:
                    saturdayView.setSelected(!saturdayView.isSelected());
                    break;
                case R.id.reminder_day_7:
                    sundayView.setSelected(!sundayView.isSelected());
                    break;
                case R.id.reminder_select:
                    // Switched on: settings are saved and the alarm armed only when both
                    // exact-alarm and notification permission are granted; otherwise nothing is
                    // saved, a message is shown, and the dialog still closes.
                    if (reminderSwitch.isChecked()) {
                        if (ReminderBroadcastReceiver.checkExactAlarmPermission(context) && Utilities.isPostNotificationAllowed(context)) {
                            saveSettings();
                            ReminderBroadcastReceiver.enableReceiver(context);
                            // The receiver is enabled and the settings committed before
                            // setNextAlarm, which reads them back from preferences.
                            ReminderBroadcastReceiver.setNextAlarm(context);
                            ((BaseActivity)context).toastBottom(context.getString(R.string.set_successfully), (byte) 2);
                        }
                        else {
                            ((BaseActivity)context).toastBottom(R.string.permissionNotGrantedForOperation, (byte) 1);
                        }
                    }
                    else {
                        // Switched off: the off state is saved and the receiver disabled, so a
                        // pending alarm no longer reaches it.
                        saveSettings();
                        ReminderBroadcastReceiver.disableReceiver(context);
                        ((BaseActivity)context).toastBottom(context.getString(R.string.off), (byte) 3);
                    }

                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Greys out the day and time controls while the switch is off; the select button stays enabled
     * so the off state can still be saved.
     */
    private void updateEnabledState() {
        final boolean enabled = reminderSwitch.isChecked();
        mondayView.setEnabled(enabled);
        tuesdayView.setEnabled(enabled);
        wednesdayView.setEnabled(enabled);
        thursdayView.setEnabled(enabled);
        fridayView.setEnabled(enabled);
        saturdayView.setEnabled(enabled);
        sundayView.setEnabled(enabled);
        timeLayout.setEnabled(enabled);
        timeIcon.setEnabled(enabled);
        timeText.setEnabled(enabled);
        selectButton.setEnabled(true);
    }

    /**
     * Zero-padded 24-hour text, e.g. hour 7 and minute 5 give 07:05.
     */
    private String formatTime() {
        return String.format("%02d:%02d", hourOfDay, minute);
    }

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout;
     * settings are applied last, after the listeners are attached.
     */
    private void bindViews(ReminderSettingsHolder settingsHolder)
    {
        reminderSwitch = findViewById(R.id.reminder_switch);
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEnabledState();
            }
        });
        mondayView = findViewById(R.id.reminder_day_1);
        mondayView.setOnClickListener(clickListener);
        tuesdayView = findViewById(R.id.reminder_day_2);
        tuesdayView.setOnClickListener(clickListener);
        wednesdayView = findViewById(R.id.reminder_day_3);
        wednesdayView.setOnClickListener(clickListener);
        thursdayView = findViewById(R.id.reminder_day_4);
        thursdayView.setOnClickListener(clickListener);
        fridayView = findViewById(R.id.reminder_day_5);
        fridayView.setOnClickListener(clickListener);
        saturdayView = findViewById(R.id.reminder_day_6);
        saturdayView.setOnClickListener(clickListener);
        sundayView = findViewById(R.id.reminder_day_7);
        sundayView.setOnClickListener(clickListener);
        timeLayout = findViewById(R.id.reminder_set_time_layout);
        timeLayout.setOnClickListener(clickListener);
        timeIcon = findViewById(R.id.bed_remind_set_time_view);
        timeIcon.setOnClickListener(clickListener);
        selectButton = findViewById(R.id.reminder_select);
        selectButton.setOnClickListener(clickListener);
        timeText = findViewById(R.id.reminder_time);
        timeText.setOnClickListener(clickListener);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");
        ((TextView)findViewById(R.id.reminder_time)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_title)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_time_title)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_repeat)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_1)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_2)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_3)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_4)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_5)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_6)).setTypeface(typeface);
        ((TextView)findViewById(R.id.reminder_day_7)).setTypeface(typeface);

        applyHolder(settingsHolder);
    }

    /**
     * updateEnabledState is called directly because setChecked fires the switch listener only when
     * the checked state actually changes.
     */
    private void applyHolder(ReminderSettingsHolder holder) {
        reminderSwitch.setChecked(holder.switchOnOff);
        mondayView.setSelected(holder.Mo);
        tuesdayView.setSelected(holder.Tu);
        wednesdayView.setSelected(holder.We);
        thursdayView.setSelected(holder.Th);
        fridayView.setSelected(holder.Fr);
        saturdayView.setSelected(holder.Sa);
        sundayView.setSelected(holder.Su);
        hourOfDay = holder.hourOfDay;
        minute = holder.minute;
        selectButton.setSelected(true);
        timeText.setText(formatTime());
        updateEnabledState();
    }

    /**
     * Writes every setting with commit, which saves synchronously and reports success. A one-time
     * fire time is stored only when no day is selected; otherwise oneShot is stored as 0.
     */
    private boolean saveSettings() {
        SharedPreferences preferences = context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long oneShotInMillis = 0;
        if (!mondayView.isSelected() && !tuesdayView.isSelected() && !wednesdayView.isSelected() && !thursdayView.isSelected() && !fridayView.isSelected() && !saturdayView.isSelected() && !sundayView.isSelected()) {
            Calendar calendar = Calendar.getInstance();
            long nowInMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(nowInMillis);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            oneShotInMillis = calendar.getTimeInMillis();
            // Example: at 22:30 with 21:00 chosen, today's 21:00 has passed, so the one-time
            // reminder lands on tomorrow at 21:00.
            if (oneShotInMillis <= nowInMillis) {
                // tomorrow, by the calendar, so a daylight-saving change keeps the chosen time
                calendar.add(Calendar.DATE, 1);
                oneShotInMillis = calendar.getTimeInMillis();
            }
        }
        editor.putBoolean(REMINDER_SWITCH_ON_OFF, reminderSwitch.isChecked());
        editor.putBoolean(REMINDER_DAY_MONDAY, mondayView.isSelected());
        editor.putBoolean(REMINDER_DAY_TUESDAY, tuesdayView.isSelected());
        editor.putBoolean(REMINDER_DAY_WEDNESDAY, wednesdayView.isSelected());
        editor.putBoolean(REMINDER_DAY_THURSDAY, thursdayView.isSelected());
        editor.putBoolean(REMINDER_DAY_FRIDAY, fridayView.isSelected());
        editor.putBoolean(REMINDER_DAY_SATURDAY, saturdayView.isSelected());
        editor.putBoolean(REMINDER_DAY_SUNDAY, sundayView.isSelected());
        editor.putInt(REMINDER_HOUR_OF_DAY, hourOfDay);
        editor.putInt(REMINDER_MINUTE, minute);
        editor.putLong(REMINDER_ONE_SHOT, oneShotInMillis);
        if (!editor.commit()) {
            return false;
        }
        return true;
    }

    /**
     * Opens the time picker preset to the current choice; its listener updates the fields and
     * label but saves nothing.
     */
    private void showTimePicker() {
        MyTimePickerDialog.OnTimeSetListener onTimeSetListener = new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int sethourOfDay, int setminute) {
                hourOfDay = sethourOfDay;
                minute = setminute;
                timeText.setText(formatTime());
            }
        };
        MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(context, onTimeSetListener, hourOfDay, minute, null);
        timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        timePickerDialog.setTitle(context.getString(R.string.reminder_time));
        timePickerDialog.setOwnerActivity(((Activity)context));
        timePickerDialog.show();
        // The Set button is looked up after show(), since the dialog's views exist only once it
        // has been created.
        Button setButton = timePickerDialog.findViewById(R.id.promptDlgButtonSet);
        setButton.setText(context.getString(R.string.buttonOK));
    }

    public ReminderDialog(Context context_param) {
        super(context_param, R.style.quitDialogTheme);
        context = context_param;
    }

    /**
     * Preference keys shared by saveSettings and restoreReminderSettings; renaming one loses the
     * value already stored under the old key.
     */
    public static final String REMINDER_SWITCH_ON_OFF = "switchOnOff";
    public static final String REMINDER_DAY_MONDAY = "Mo";
    public static final String REMINDER_DAY_TUESDAY = "Tu";
    public static final String REMINDER_DAY_WEDNESDAY = "We";
    public static final String REMINDER_DAY_THURSDAY = "Th";
    public static final String REMINDER_DAY_FRIDAY = "Fr";
    public static final String REMINDER_DAY_SATURDAY = "Sa";
    public static final String REMINDER_DAY_SUNDAY = "Su";
    public static final String REMINDER_HOUR_OF_DAY = "hourOfDay";
    public static final String REMINDER_MINUTE = "minute";
    public static final String REMINDER_ONE_SHOT = "oneShot";

    /**
     * Falls back to a default-constructed holder for each missing key, so on first use the
     * reminder is off at 00:00 with Monday to Thursday and Sunday selected and no one-time time.
     */
    public static ReminderSettingsHolder restoreReminderSettings(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
        ReminderSettingsHolder prototype = new ReminderSettingsHolder();
        ReminderSettingsHolder holder = new ReminderSettingsHolder();
        holder.switchOnOff = preferences.getBoolean(REMINDER_SWITCH_ON_OFF, prototype.switchOnOff);
        holder.Mo = preferences.getBoolean(REMINDER_DAY_MONDAY, prototype.Mo);
        holder.Tu = preferences.getBoolean(REMINDER_DAY_TUESDAY, prototype.Tu);
        holder.We = preferences.getBoolean(REMINDER_DAY_WEDNESDAY, prototype.We);
        holder.Th = preferences.getBoolean(REMINDER_DAY_THURSDAY, prototype.Th);
        holder.Fr = preferences.getBoolean(REMINDER_DAY_FRIDAY, prototype.Fr);
        holder.Sa = preferences.getBoolean(REMINDER_DAY_SATURDAY, prototype.Sa);
        holder.Su = preferences.getBoolean(REMINDER_DAY_SUNDAY, prototype.Su);
        holder.hourOfDay = preferences.getInt(REMINDER_HOUR_OF_DAY, prototype.hourOfDay);
        holder.minute = preferences.getInt(REMINDER_MINUTE, prototype.minute);
        holder.oneShotInMillis = preferences.getLong(REMINDER_ONE_SHOT, prototype.oneShotInMillis);

        return holder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReminderSettingsHolder settingsHolder = new ReminderSettingsHolder(restoreReminderSettings(context));
        updateView(settingsHolder);
    }

    /**
     * Captures the current view state; oneShotInMillis keeps its default 0 because only
     * saveSettings computes it.
     */
    private ReminderSettingsHolder buildHolder() {
        ReminderSettingsHolder holder = new ReminderSettingsHolder();
        holder.switchOnOff = reminderSwitch.isChecked();
        holder.Mo = mondayView.isSelected();
        holder.Tu = tuesdayView.isSelected();
        holder.We = wednesdayView.isSelected();
        holder.Th = thursdayView.isSelected();
        holder.Fr = fridayView.isSelected();
        holder.Sa = saturdayView.isSelected();
        holder.Su = sundayView.isSelected();
        holder.hourOfDay = hourOfDay;
        holder.minute = minute;

        return holder;
    }

    /**
     * Re-inflates the layout and rebinds all views. With null it first reads the current edits
     * through buildHolder, so the views must already be bound; the new views then show those
     * edits.
     */
    public void updateView(ReminderSettingsHolder holderParam)
    {
        ReminderSettingsHolder holder = (holderParam != null)? holderParam : buildHolder();

        setContentView(((Activity)context).getLayoutInflater().inflate(R.layout.reminder_dlg, null));
        bindViews(holder);
    }
}
