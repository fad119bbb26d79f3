/*
 * Wraps TimePickerDialog with an integer id, read back through getId; it opens on the hour and
 * minute of the given Calendar, in 24-hour form when the device setting asks for it, and mirrors
 * each picked time into a private Calendar copy.
 */
package in.dorsanex.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TaggedTimePickerDialog extends TimePickerDialog {
    private int id;
    private Calendar calendar;

    public TaggedTimePickerDialog(int id, Context context, OnTimeSetListener callBack, Calendar calendar) {
        super(context, callBack, calendar.get(Calendar.HOUR_OF_DAY), calendar
                .get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
        this.id = id;
        this.calendar = (Calendar) calendar.clone();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
        calendar.set(Calendar.MINUTE,minute);
    }
}
