/*
 * Wraps DatePickerDialog with an integer id, read back through getId, and opens on the date of the
 * given Calendar, keeping a private copy of that Calendar in step with every date the user picks.
 */
package in.dorsanex.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class TaggedDatePickerDialog extends DatePickerDialog {
    private int id;
    private Calendar calendar;

    public TaggedDatePickerDialog(int id, Context context, OnDateSetListener callBack, Calendar calendar) {
        super(context, callBack, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        this.id = id;
        // A clone, so the updates made in onDateChanged never touch the caller's Calendar.
        this.calendar = (Calendar) calendar.clone();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        super.onDateChanged(view, year, monthOfYear, dayOfMonth);

        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
    }
}
