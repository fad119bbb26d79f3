/*
 * Dialog fragment that shows a 24-hour time picker seeded from the "initialTime" Date argument and
 * forwards the picked time to its host activity. The arguments must also hold a "viewId" int, and
 * the activity must implement TimePickerDialog.OnTimeSetListener, or the cast in onTimeSet fails.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date date = (Date) getArguments().getSerializable("initialTime");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picker is stamped with the stored viewId, so the activity's listener can read from
        // view.getId() which view the time is for.
        view.setId(getArguments().getInt("viewId"));
        ((TimePickerDialog.OnTimeSetListener) getActivity()).onTimeSet(view, hourOfDay, minute);
    }
}
