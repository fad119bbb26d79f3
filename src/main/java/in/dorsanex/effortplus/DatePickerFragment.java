/*
 * Opens a DatePickerDialog at the Date stored under "initialDate". It can cap the range with
 * "afterValue" and "beforeValue", read as day counts from the current time. The chosen date goes
 * to the hosting activity, which must implement DatePickerDialog.OnDateSetListener. Arguments must
 * be set before show, as DateField does.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Date date = (Date) args.getSerializable("initialDate");
		String afterValue = args.getString("afterValue");
		String beforeValue = args.getString("beforeValue");
		
		final Calendar c = Calendar.getInstance();
		c.setTime(date);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get((Calendar.DAY_OF_MONTH));

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year,
				month, day);
        // Example: afterValue "7" sets the maximum to now + 7 × 86,400,000 = now + 604,800,000 ms.
        // A non-numeric string makes Long.parseLong throw.
        if (afterValue != null)
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + Long.parseLong(afterValue) * 24 * 60 * 60 * 1000);
        if (beforeValue != null)
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - Long.parseLong(beforeValue) * 24 * 60 * 60 * 1000);
        return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
		// The picker's id is replaced by the field's "viewId" so that the activity can tell which
		// form field the date belongs to.
		view.setId(getArguments().getInt("viewId"));
		((DatePickerDialog.OnDateSetListener) getActivity())
				.onDateSet(view, year, monthOfYear,
                dayOfMonth);
	}

}
