/*
 * Form field for a month-and-year value. In edit mode it renders a Button, otherwise a selectable
 * TextView, and both show the stored remote value or "Pick a month". onViewBound opens
 * MonthYearPickerFragment preset to the current value. A pick is stored as a month name, a hyphen
 * and the year, used as both remote and display value, saved to the host database, and the default
 * refreshed.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

public class MonthYearField extends BaseInputHelper {

    public MonthYearField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    String selectedDate = null;

    @Override
    public String getValue() {
        if (item.isRemoteValueEmpty())
            return null;
        return item.getRemoteValue();
    }

    @Override
    public View createView() {
        View view;

        if (host.isInEditMode()) {
            Button button = new Button(context);
            host.styleTextView(button);
            // Clicks go to the hosting context, which must implement View.OnClickListener, or this
            // cast throws ClassCastException.
            button.setOnClickListener((View.OnClickListener) context);
            updateView(button);
            view = button;
            applyTextStyleById(button, item.getFieldFontSpecId());
            return view;
        }

        TextView tv = new TextView(context);
        tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        if (Build.VERSION.SDK_INT >= 11) {
            tv.setTextIsSelectable(true);
        }
        updateView(tv);
        view = tv;
        applyTextStyleById(tv, item.getFieldFontSpecId());
        return view;
    }

    @Override
    public void onViewBound(View v) {
        super.onViewBound(v);
        final MonthYearPickerFragment datePickerFragment = new MonthYearPickerFragment();

        Bundle args = new Bundle();
        args.putString("selected_date", item.getRemoteValue());
        datePickerFragment.setArguments(args);

        datePickerFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                // DatePicker months are zero-based, so month 2 with year Y gives MONTH_NAMES[2]
                // followed by "-" and Y.
                selectedDate = MonthYearPickerFragment.MONTH_NAMES[month] + "-" + year;

                item.setRemoteValue(selectedDate);
                item.setDisplayValue(selectedDate);
                item.saveItem(host.getDatabase());
                refreshDefault();
            }
        });

        // The context must be an AppCompatActivity to supply the fragment manager for the picker
        // dialog.
        datePickerFragment.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) {
            return;
        }

        String result = "";
        // Blank remote and local values show the placeholder; an empty remote value also does,
        // because getValue then returns null and TextUtils.isEmpty catches it.
        if (!item.isBlankRemoteAndLocal()) {
            result = getValue();
        }

        TextView tv = (TextView) view;
        tv.setText(TextUtils.isEmpty(result) ? "Pick a month" : result);

    }

    /**
     * Returns false for every view; the text is redrawn only through updateView.
     */
    @Override
    public boolean refreshView(View view) {
        return false;
    }
}
