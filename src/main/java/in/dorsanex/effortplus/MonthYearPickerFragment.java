/*
 * Dialog that lets the user pick a month and a year with two number pickers and reports the choice
 * through a DatePickerDialog.OnDateSetListener. The pickers start at the month and year in the
 * "selected_date" argument, or at the current ones when no argument is given. OK passes the year
 * and the zero-based month to the listener, which must be set with setOnDateSetListener before the
 * user taps OK.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import in.dorsanex.siemens.R;

import java.util.Calendar;

public class MonthYearPickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * These are static, so each dialog created replaces the pickers seen by every instance.
     */
    public static NumberPicker monthPicker;
    public static NumberPicker yearPicker;

    String selectedDate = null;

    /**
     * The index order matches Calendar's zero-based months, so the picker value is a Calendar
     * month.
     */
    public static String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)  {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Calendar cal = Calendar.getInstance();

        if(getArguments() != null){
            selectedDate = getArguments().getString("selected_date");
        }

        View dialog = inflater.inflate(R.layout.month_year_picker_dialog, null);

        monthPicker = (NumberPicker) dialog.findViewById(R.id.picker_month);
        yearPicker = (NumberPicker) dialog.findViewById(R.id.picker_year);

        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(MONTH_NAMES.length -1);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setDisplayedValues(MONTH_NAMES);

        // Years outside 1800 to 2299 cannot be chosen.
        yearPicker.setMinValue(1800);
        yearPicker.setMaxValue(2299);

        if(selectedDate != null) {
            // The argument is expected as "Mmm-yyyy": "Mar-2021" splits into "Mar" and "2021",
            // giving month 2 and year 2021. Splitting at most once keeps any later dashes in the
            // year part, which then makes parseInt fail.
            String[] items = selectedDate.split("-", 2);
            switch (items[0]) {
                case "Jan":
                    month = 0;
                    break;
                case "Feb":
                    month = 1;
                    break;
                case "Mar":
                    month = 2;
                    break;
                case "Apr":
                    month = 3;
                    break;
                case "May":
                    month = 4;
                    break;
                case "Jun":
                    month = 5;
                    break;
                case "Jul":
                    month = 6;
                    break;
                case "Aug":
                    month = 7;
                    break;
                case "Sep":
                    month = 8;
                    break;
                case "Oct":
                    month = 9;
                    break;
                case "Nov":
                    month = 10;
                    break;
                case "Dec":
                    month = 11;
                    break;
                default:
                    // An unknown month prefix, including a different case such as "MAR", makes
                    // dialog creation fail.
                    throw new IllegalStateException("Unexpected value: " + items[0]);
            }

            monthPicker.setValue(month);
            yearPicker.setValue(Integer.parseInt(items[1]));
        }
        else {
            monthPicker.setValue(month);
            yearPicker.setValue(year);
        }

        builder.setView(dialog)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The view passed is null and the day is always 0, so listeners should use
                        // only the year and the month.
                        dateSetListener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MonthYearPickerFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dateSetListener = listener;
    }
}
