/*
 * Presents a time form field: in edit mode a button whose click opens TimePickerFragment seeded
 * with the stored time, and in read mode selectable medium-size text. The displayed text is the
 * remote value reformatted with AppUtils' display format, or the current time from a now formula
 * when both values are blank. The static helpers format the current time or a given hour and
 * minute for callers.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.model.FieldSpec;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeField extends BaseInputHelper {

	public TimeField(Context context, FormController host, FormItem item) {
		super(context, host, item);
	}

	/**
	 * Parses the stored remote value and reformats it for display; an empty remote value gives
	 * null.
	 */
	@Override
	public String getValue() {
		if (this.item.isRemoteValueEmpty()) {
			return null;
		}

		return AppUtils.getDisplayFormat(this.context.getApplicationContext()).format(
                    AppUtils.parseStoredDate(this.item.getRemoteValue())
            );
	}

    public static String formatNowDate(Context context, FieldSpec spec) {
        if (spec.isFormulaField() && "now".equalsIgnoreCase(spec.getFormula())) {
            return AppUtils.getDisplayFormat(context).format(new Date());
        }

        return null;
    }

    /**
     * Returns the current time in 24-hour form when the field's formula is now, for example 14:05
     * at 2:05 pm, and null for any other field.
     */
    public static String formatNowTime(FieldSpec spec) {
        if (spec.isFormulaField() && "now".equalsIgnoreCase(spec.getFormula())) {
            return new SimpleDateFormat("HH:mm").format(new Date());
        }

        return null;
    }

	private Date getInitialDate() {
		// current value (the remote one, which getValue shows), if set. else display current date.
		if (item.isRemoteValueEmpty()) {
			return new Date();
		}

        return AppUtils.parseStoredDate(item.getRemoteValue());
	}

    public static String formatDate(Context context, int hour, int minute) {
        return AppUtils.getDisplayFormat(context).format(AppUtils.buildTimeOfDay(hour, minute));
    }

    /**
     * Formats an hour and minute as zero-padded 24-hour time; 9 and 5 give 09:05.
     */
    public static String formatHourMinute(int hour, int minute) {
        return new SimpleDateFormat("HH:mm").format(
                AppUtils.buildTimeOfDay(hour, minute)
        );
    }

	@Override
	public View createView() {
		if (host.isInEditMode()) {
			Button button = new Button(context);
			host.styleTextView(button);

			// The context must implement View.OnClickListener here, and onViewBound also casts it
			// to AppCompatActivity.
			button.setOnClickListener((View.OnClickListener) context);
			updateView(button);
			applyTextStyleById(button, item.getFieldFontSpecId());

			return button;
		} else {
			TextView textView = new TextView(context);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				textView.setTextIsSelectable(true);
			}

			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			updateView(textView);
			applyTextStyleById(textView, item.getFieldFontSpecId());

			return textView;
		}
	}

	@Override
	public boolean refreshView(View view) {
		return false;
	}

    /**
     * Opens the time picker with the initial time and the item's view id in its arguments, under
     * the fragment tag timePicker.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);

        TimePickerFragment timePicker = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialTime", getInitialDate());
        args.putInt("viewId", item.getViewId());
        timePicker.setArguments(args);
        timePicker.show(
                ((AppCompatActivity)context).getSupportFragmentManager(),
                "timePicker"
        );
    }

	@Override
	public void updateView(View view) {
        super.updateView(view);

		if(view == null)
			return;

        String timeText;
        TextView textView = (TextView) view;

        // A field with any value shows getValue, which reads only the remote value. A field with
        // neither value falls back to formatNowDate, and null from either path shows Pick a time.
        if (!item.isBlankRemoteAndLocal()) {
            timeText = getValue();
        } else {
            timeText = formatNowDate(context.getApplicationContext(), item.getFieldSpec(host));
        }

		textView.setText(TextUtils.isEmpty(timeText) ? "Pick a time" : timeText);
	}
}
