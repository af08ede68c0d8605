package com.ralrelio.babysleepsounds;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

/**
 * A dialog with two number pickers (hours 0..23, minutes 0..59) and a confirm button
 * (R.id.promptDlgButtonSet) that reports the chosen time and closes the dialog.
 */
public class MyTimePickerDialog extends Dialog {

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute) {
        this(context, listener, hour, minute, null);
    }

    /** {@code buttonText} null = the layout's text ("Set"). */
    public MyTimePickerDialog(Context context, final OnTimeSetListener listener, int hour, int minute,
                              CharSequence buttonText) {
        super(context);
        setContentView(R.layout.time_picker_dlg);
        final NumberPicker hourPicker = findViewById(R.id.timePickerHour);
        final NumberPicker minutePicker = findViewById(R.id.timePickerMinute);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(Math.max(0, Math.min(23, hour)));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(Math.max(0, Math.min(59, minute)));
        Button setButton = findViewById(R.id.promptDlgButtonSet);
        if (buttonText != null) {
            setButton.setText(buttonText);
        }
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearing the focus commits a value typed into a picker
                hourPicker.clearFocus();
                minutePicker.clearFocus();
                if (listener != null) {
                    listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
                }
                dismiss();
            }
        });
    }
}
