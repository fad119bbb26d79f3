/*
 * Form field whose value comes from a text-recognition screen rather than typing. createView
 * builds an edit-mode row (text view, scan button routed to the host, hidden error text) or a
 * selectable read-only text view. onViewBound starts LineReaderActivity for a result, using the
 * item's view id as request code. onActivityResult stores the recognized text as remote and
 * display value, saves the item and redraws. updateView shows the value, or the placeholder when
 * there is none.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.siemens.R;

public class ScanRegisterNumberWidget extends BaseInputHelper {

	public ScanRegisterNumberWidget(Context context, FormController host, FormItem item) {
		super(context, host, item);
	}

	@Override
	public String getValue() {
		// An empty remote value comes back as null, which updateView turns into the placeholder.
		if (item.isRemoteValueEmpty()) {
			return null;
		}
		return item.getRemoteValue();
	}

	@Override
	public View createView() {
		if (host.isInEditMode()) {
			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(5, 5, 5, 5);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);

			LinearLayout upperLayout = new LinearLayout(context);
			upperLayout.setOrientation(LinearLayout.HORIZONTAL);
			// updateView later finds these children with findViewWithTag using these same strings,
			// so they must stay in step.
			item.applyViewTags(upperLayout, "register_number_layout");
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			textViewParams.gravity = Gravity.CENTER;
			TextView textView = new TextView(context);
			textView.setPadding(15, 15, 15, 15);
			item.applyViewTags(textView, "text");
			upperLayout.addView(textView, textViewParams);

			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageLayoutParams.gravity = Gravity.END;
			ImageButton imageButton = new ImageButton(context);
			item.applyViewTags(imageButton, "scan_register_number");
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setImageResource(R.drawable.ic_meter_reading_24);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			upperLayout.addView(imageButton, imageLayoutParams);
			// Scan button clicks are handled by the host, not by this widget.
			imageButton.setOnClickListener(host);

			TextView errorTextView = new TextView(context);
			item.applyViewTags(errorTextView, "error_tag");
			// The error text starts hidden.
			errorTextView.setVisibility(View.GONE);
			errorTextView.setPadding(0, 8, 0, 0);
			errorTextView.setText("ERROR DISPLAYED ");
			errorTextView.setError("error");
			errorTextView.setGravity(Gravity.END);

			layout.addView(upperLayout);
			layout.addView(errorTextView);
			// The placeholder or value is filled in before the layout is returned.
			updateView(layout);
			return layout;
		} else {
			TextView view = new TextView(context);
			view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			// setTextIsSelectable exists only from API level 11, hence the version check.
			if (Build.VERSION.SDK_INT >= 11) {
				view.setTextIsSelectable(true);
			}
			updateView(view);
			applyTextStyleById(view, item.getFieldFontSpecId());
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The request code must equal the item's view id, the code onViewBound used, so
			// results meant for other fields are ignored.
			if (requestCode == item.getViewId()) {
				String modelNumber = LineReaderActivity.Companion.getRecognizedText(data);
				if (!TextUtils.isEmpty(modelNumber)) {
					item.setRemoteValue(modelNumber);
					item.setDisplayValue(getValue());
				} else {
					// Empty recognized text clears the stored value, so getValue gives null and
					// the placeholder returns.
					item.setRemoteValue(null);
					item.setDisplayValue(getValue());
				}
				// The item is saved before the view is refreshed from host.getItemView.
				item.saveItem(host.getDatabase());
				updateView(host.getItemView(item));
			}
		}
	}

	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		Intent intent = LineReaderActivity.Companion.createTextIntent(context);
		// The scan screen is started on every bind, with the item's view id as request code.
		host.getHostActivity().startActivityForResult(intent, item.getViewId());
	}

	@Override
	public void updateView(View view) {
		super.updateView(view);
		if (view == null) {
			return;
		}

		ImageButton imageButton = (ImageButton) view.findViewWithTag("scan_register_number");
		TextView textView = null;
		// In edit mode the text lives in the child tagged "text"; in read mode the bound view is
		// the TextView itself.
		if (host.isInEditMode()) {
			textView = (TextView) view.findViewWithTag("text");
		} else {
			textView = (TextView) view;
		}
		String text = "";
		// A field blank in both remote and local values shows the placeholder. Otherwise getValue
		// is used, and a null from it also falls back to the placeholder.
		if (!item.isBlankRemoteAndLocal()) {
			text = getValue();
		}
		textView.setText(TextUtils.isEmpty(text) ? getPlaceholder() : text);
	}

	/** Shown while the field has no value yet. */
	protected String getPlaceholder() {
		return "SCAN REGISTER NUMBER";
	}

	@Override
	public boolean refreshView(View view) {
		// Returns false without touching the view.
		return false;
	}

}
