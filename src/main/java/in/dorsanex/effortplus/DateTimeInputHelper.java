/*
 * Edits and shows a single date-time value that DateUtils2 parses from and formats back to a
 * stored string. In edit mode createView builds a layout with a date button and a time button.
 * Their clicks go to the context as listener, and onViewBound opens the picker that matches the
 * clicked button's tag, seeding it with the stored value and the item's view id. The static
 * combineDate and combineDateTime merge a picked date or time into the stored string and keep the
 * other half. In read mode a selectable TextView shows the value in the app's date-time format.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.FieldSpec;

public class DateTimeInputHelper extends BaseInputHelper {

	public DateTimeInputHelper(Context context, FormController host, FormItem formItem) {
		super(context, host, formItem);
	}
	
	/**
	 * Seeds the date picker with the parsed remote value when the item has any stored value, and
	 * with the current moment otherwise.
	 */
	private Date initialDate() {
		
		if (!item.isBlankRemoteAndLocal()) {
			return DateUtils2.parseDate(item.getRemoteValue());
		} else {
			return new Date();
		}
	}
	
	/**
	 * Follows the same rule as initialDate and seeds the time picker.
	 */
	private Date initialTime() {
		
		if (!item.isBlankRemoteAndLocal()) {
			return DateUtils2.parseDate(item.getRemoteValue());
		} else {
			return new Date();
		}
	}
	
	/**
	 * Reports no change, because nothing is read back from the views here.
	 */
	@Override
	public boolean refreshView(View view) {
		
		return false;
	}
	
	// Keeps the time of the given value and replaces its date.
	public static String combineDate(String initialDateTime, int year, int month, int day) {

		Calendar calendar = Calendar.getInstance();

		// With an empty input the calendar keeps the current time, so the current hour and minute
		// carry over.
		if (!TextUtils.isEmpty(initialDateTime)) {
			calendar.setTime(DateUtils2.parseDate(initialDateTime));
		}

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// clear() zeroes every field, so seconds and milliseconds end up 0. The month goes
		// straight to Calendar, so it is zero-based. For example, a stored value at 14:30:45
		// combined with a picked year, month and day gives that day at 14:30:00.
		calendar.clear();
		calendar.set(year, month, day, hour, minute);

		return DateUtils2.formatDate(calendar.getTime());
	}
	
	// Keeps the date of the given value and replaces its time.
	public static String combineDateTime(String initialDateTime, int hourOfDay, int minute) {
		
		Calendar calendar = Calendar.getInstance();
		
		if (!TextUtils.isEmpty(initialDateTime)) {
			calendar.setTime(DateUtils2.parseDate(initialDateTime));
		}
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// As in combineDate, only the old year, month and day survive; picking hour 9 and minute 5
		// gives 09:05:00 on the stored day.
		calendar.clear();
		calendar.set(year, month, day, hourOfDay, minute);
		
		return DateUtils2.formatDate(calendar.getTime());
	}
	
	private void showDatePicker() {
		
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("initialDate", initialDate());
		args.putInt("viewId", item.getViewId());
		fragment.setArguments(args);
		// The context must be an AppCompatActivity, or this cast fails.
		fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
	}

	private void showTimePicker() {
		
		TimePickerFragment fragment = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("initialTime", initialTime());
		args.putInt("viewId", item.getViewId());
		fragment.setArguments(args);
		fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "timePicker");
	}
	
	private void addActionButton(LinearLayout linearLayout, LinearLayout.LayoutParams params, String tag) {
		
		// Each button is tagged "date" or "time" through applyViewTags, and onViewBound and
		// updateView find it by that tag. The context must implement View.OnClickListener.
		Button actionButton = new Button(context);
		host.styleTextView(actionButton);
		item.applyViewTags(actionButton, tag);
		actionButton.setOnClickListener((View.OnClickListener) context);
		applyTextStyleById(actionButton, item.getFieldFontSpecId());
		linearLayout.addView(actionButton, params);
	}
	
	@Override
	public View createView() {
		
		View retView;
		
		if (host.isInEditMode()) {
			
			final LinearLayout linearLayout = new LinearLayout(context);
			item.applyViewTags(linearLayout, "date_time_layout");
			LinearLayout.LayoutParams params;
			// With unsaved changes the buttons sit side by side, each zero-width with weight 0.5,
			// so they split the row equally; otherwise they stack vertically at full width.
			if (host.hasUnsavedChanges()) {
				params = new LinearLayout.LayoutParams(
						0,  LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				params =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
			}

			addActionButton(linearLayout, params, "date");
			addActionButton(linearLayout, params, "time");

			// Fills the button texts and enabled state before the layout is returned.
			updateView(linearLayout);
			retView = linearLayout;
			
		} else {
			
			final TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			
			// setTextIsSelectable exists only from API 11, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				textView.setTextIsSelectable(true);
			}

			updateView(textView);
			retView = textView;
			applyTextStyleById(textView, item.getFieldFontSpecId());
		}

		return retView;
	}
	
	
	@Override
	public void onViewBound(View view) {
		
		super.onViewBound(view);
		// A view with any tag other than "date" or "time" opens nothing.
		if (TextUtils.equals((String) view.getTag(), "date")) {
			showDatePicker();
		} else if (TextUtils.equals((String) view.getTag(), "time")) {
			showTimePicker();
		}
	}
	
	
	@Override
	public void updateView(View fieldView) {
		super.updateView(fieldView);
		
		if (fieldView == null) {
			return;
		}
		
		// The read-mode view is a TextView; the edit-mode layout takes the else branch, where both
		// buttons are found by tag.
		if (fieldView instanceof TextView) {
		    ((TextView) fieldView).setText(getValue());
		} else {
			Button dateButton = (Button) fieldView.findViewWithTag("date");
			updateDateButton(dateButton);
			Button timeButton = (Button) fieldView.findViewWithTag("time");
			updateTimeButton(timeButton);
		}
	}

	
	@Override
	public String getValue() {
		String dateTime = null;
		
		// Null when no remote value is stored; otherwise the stored string is reformatted for
		// display with the app's date-time format.
		if (!item.isRemoteValueEmpty()) {
			SimpleDateFormat sdf = AppUtils.getDateTimeFormat(context.getApplicationContext());
			dateTime = sdf.format(DateUtils2.parseDate(item.getRemoteValue()));
		}
		
		return dateTime;
	}
	
	
	/**
	 * Works like getValue but uses the app's time-only format, and returns null on an empty remote
	 * value.
	 */
	public String formatStoredTime() {
		String time = null;
		
		if (!item.isRemoteValueEmpty()) {
			SimpleDateFormat sdf = AppUtils.getTimeFormat(context.getApplicationContext());
			time = sdf.format(DateUtils2.parseDate(item.getRemoteValue()));	
		}
		
		return time;
	}
	
	
	/**
	 * Works like getValue but uses the app's date-only format, and returns null on an empty remote
	 * value.
	 */
	public String formatStoredDate() {
		String date = null;
		
		if (!item.isRemoteValueEmpty()) {
			SimpleDateFormat sdf = AppUtils.getDateFormat(context.getApplicationContext());
			date = sdf.format(DateUtils2.parseDate(item.getRemoteValue()));	
		}
		
		return date;
	}
	
	
	public void updateDateButton(Button dateButton) {

		// The button is disabled for computed specs and for non-editable items.
		if (item.isSpecComputed(host) || !item.isEditableItem()) {
			host.setViewEnabled(dateButton, false);
		} else {
			host.setViewEnabled(dateButton, true);
		}
		
		String dateString = null;
		// With no stored value, a field whose formula is "now" shows today's date. Any other empty
		// field gives null, and the button then reads "Pick a date".
		if (!item.isBlankRemoteAndLocal()) {
			dateString = formatStoredDate();
		} else {
			FieldSpec fieldSpec = item.getFieldSpec(host);		
			dateString = formatNowDateTime(context.getApplicationContext(), fieldSpec);
		}
		
		dateButton.setText(TextUtils.isEmpty(dateString) ? "Pick a date" : dateString);
	}
	
	
	public void updateTimeButton(Button timeButton) {
		
		if (item.isSpecComputed(host) || !item.isEditableItem()) {
			host.setViewEnabled(timeButton, false);
		} else {
			host.setViewEnabled(timeButton, true);
		}
		
		String timeString = null;
		// With no stored value, only a "now" formula fills in the current time; otherwise the
		// button reads "Pick a time".
		if (!item.isBlankRemoteAndLocal()) {
			timeString = formatStoredTime();
		} else {
			FieldSpec fieldSpec = item.getFieldSpec(host);		
			timeString = formatNowTime(context.getApplicationContext(), fieldSpec);
		}
		
		timeButton.setText(TextUtils.isEmpty(timeString) ? "Pick a time" : timeString);
	}
	
	
	/**
	 * Returns today's date in the date-only format, and only for formula fields whose formula is
	 * "now" in any letter case; every other spec gives null.
	 */
	static public String formatNowDateTime(Context context, FieldSpec fieldSpec) {
		String dateTime = null;
		
		if (fieldSpec.isFormulaField() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
			SimpleDateFormat sdf = AppUtils.getDateFormat(context);
			dateTime = sdf.format(new Date());	
		}
		
		return dateTime;
	}
	
	static public String formatNowTime(Context context, FieldSpec fieldSpec) {
		String timeString = null;
		
		if (fieldSpec.isFormulaField() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
			SimpleDateFormat sdf = AppUtils.getTimeFormat(context);
			timeString = sdf.format(new Date());	
		}
		
		return timeString;
	}

	/**
	 * Uses the same "now" test but returns DateUtils2's current date string, the stored form
	 * rather than a display form.
	 */
	static public String nowValue(FieldSpec fieldSpec) {
		String nowValue = null;

		if (fieldSpec.isFormulaField() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
			nowValue = DateUtils2.currentDateString();
		}

		return nowValue;
	}
}
