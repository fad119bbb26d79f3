/*
 * Shows a form date field as a clickable Button in edit mode and as a selectable TextView
 * otherwise. The text shown is the item's remote value reformatted in the device's local date
 * format. If both values are blank and the spec's formula is "today", today's date is shown; if
 * not, the prompt "Pick a date". When the view is bound, the field spec id is resolved, two day
 * limits are read from its validation criteria, and a DatePickerFragment is shown with the start
 * date, the view id and those limits in its arguments. Static helpers build a Date from picker
 * parts and format it as a local or yyyy-MM-dd string.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.model.FieldSpec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends BaseInputHelper {

    public DateField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * clear() zeroes every field first, so the result is local midnight rather than the current
     * time of day. monthOfYear is zero-based as in Calendar, so 0 means January, which matches the
     * values a DatePickerDialog reports.
     */
    public static Date buildDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, monthOfYear, dayOfMonth);
        return cal.getTime();
    }

    /**
     * Returns a value only for formula fields whose formula equals "today", ignoring case; every
     * other spec gives null, which updateView then turns into the prompt text.
     */
    public static String todayLocalized(Context context, FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaField() && "today"
                .equalsIgnoreCase(fieldSpec.getFormula())) {
            return AppUtils.getLocalDateFormat(context).format(new Date());
        }
        return null;
    }

    /**
     * Same "today" check as todayLocalized, but formats in fixed ISO order for storage instead of
     * the local display format.
     */
    public static String todayIso(FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaField() && "today"
                .equalsIgnoreCase(fieldSpec.getFormula())) {
            return new SimpleDateFormat("yyyy-MM-dd")
                    .format(new Date());
        }
        return null;
    }

    public static String formatLocalDate(Context context,
                                         int year,
                                         int monthOfYear,
                                         int dayOfMonth) {
        return AppUtils.getLocalDateFormat(context)
                .format(buildDate(year, monthOfYear, dayOfMonth));
    }

    public static String formatIsoDate(int year,
                                       int monthOfYear,
                                       int dayOfMonth) {
        return new SimpleDateFormat("yyyy-MM-dd")
                .format(buildDate(year, monthOfYear, dayOfMonth));
    }

    /**
     * Both branches call updateView before applyTextStyleById, so the text is in place before the
     * font style is applied.
     */
    @Override
    public View createView() {
        if (host.isInEditMode()) {
            Button button = new Button(context);
            host.styleTextView(button);
            // The context must implement View.OnClickListener, so the hosting activity receives
            // the button click; any other context throws ClassCastException here.
            button.setOnClickListener((View.OnClickListener) context);
            updateView(button);
            applyTextStyleById(button, item.getFieldFontSpecId());
            return button;
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
            updateView(textView);
            applyTextStyleById(textView, item.getFieldFontSpecId());
            return textView;
        }
    }

    @Override
    public String getValue() {
        // An empty remote value gives null. Otherwise the stored string is parsed by
        // AppUtils.parseDate and printed again in the local format, so the stored and displayed
        // forms can differ.
        if (item.isRemoteValueEmpty()) {
            return null;
        }
        Date date = AppUtils.parseDate(item.getRemoteValue());
        SimpleDateFormat dateFormat = AppUtils.getLocalDateFormat(context.getApplicationContext());
        return dateFormat.format(date);
    }


    /**
     * Reads nothing back from the widget and always reports that the value did not change.
     */
    @Override
    public boolean refreshView(View widget) {
        return false;
    }

    @Override
    public void updateView(View widget) {
        super.updateView(widget);
        if (widget == null) {
            return;
        }
        TextView textView = (TextView) widget;
        String displayText = "";
        String value = null;

        // A non-blank item shows its stored value. A blank one falls back to today only for a
        // "today" formula spec, so a plain blank field shows the prompt.
        if (!item.isBlankRemoteAndLocal()) {
            value = getValue();
        } else {
            value = todayLocalized(context.getApplicationContext(),
                    item.getFieldSpec(host));
        }

        if (!TextUtils.isEmpty(value)) {
            displayText = value;
        } else {
            displayText = "Pick a date";
        }

        textView.setText(displayText);
    }

    /**
     * Gives the picker's starting date. A blank item starts at the current moment even when the
     * spec has no "today" formula, so the picker and the label can disagree for blank fields.
     */
    private Date getSelectedDate() {
        if (!item.isBlankRemoteAndLocal()) {
            return AppUtils.parseDate(item.getRemoteValue());
        } else {
            return new Date();
        }
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        Long fieldSpecId = null;
        // Items inside a section resolve the spec id through the section spec; standalone items
        // resolve it by unique id alone.
        if (item.hasSectionSpec()) {
            fieldSpecId = SectionSpecDao.getInstance(context).getFieldSpecId(item.getFieldSpecUniqueId(), item.getSectionSpecId());
        } else {
            fieldSpecId = FieldSpecDao.getInstance(context).getIdByUniqueId(item.getFieldSpecUniqueId());
        }
        String afterDays = FieldValidationCriteriaDao.getInstance(context).getMaxDaysForCondition12(fieldSpecId);
        String beforeDays = FieldValidationCriteriaDao.getInstance(context).getMaxDaysForCondition13(fieldSpecId);
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialDate", getSelectedDate());
        args.putInt("viewId", item.getViewId());
        // Each limit is added only when present, so DatePickerFragment sees null for a missing key
        // and leaves that bound unset.
        if (afterDays != null || beforeDays != null) {
            if (afterDays != null)
                args.putString("afterValue", afterDays);
            if (beforeDays != null)
                args.putString("beforeValue", beforeDays);

        }
        datePickerFragment.setArguments(args);
        datePickerFragment.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
    }

}
