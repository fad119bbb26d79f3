/*
 * Renders a location form item in two ways. In edit mode it shows a text field tagged phone_field
 * beside a button tagged pick_button; otherwise it shows read-only text that becomes a map link
 * when the stored value parses as "latitude,longitude". The item's remote value holds that
 * coordinate text and is mirrored into its display value. When onViewBound receives the pick
 * button, it saves the typed text, then opens LocationPickerFromMapActivity for a result;
 * onActivityResult stores the returned coordinates and saves the item.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.siemens.R;

public class LocationField extends BaseInputHelper {
    public LocationField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Child views are found by the tags set in createView; a null view gives null.
     */
    private EditText findPhoneField(View view) {
        if (view != null) {
            return (EditText) view.findViewWithTag("phone_field");
        }
        return null;
    }

    private Button findPickButton(View view) {
        if (view != null) {
            return (Button) view.findViewWithTag("pick_button");
        }
        return null;
    }

    /**
     * Makes the text a link only when the remote value splits into at least two parts that both
     * parse as doubles, such as "12.97,77.59"; otherwise the text stays plain and no listeners are
     * set.
     */
    private void bindLocationLink(TextView textView) {
        if (!TextUtils.isEmpty(item.getRemoteValue())) {
            String[] coordinates = TextUtils.split(item.getRemoteValue(), ",");
            if (coordinates.length < 2) {
                return;
            }
            final Double latitude;
            final Double longitude;
            try {
                latitude = Double.parseDouble(coordinates[0]);
                longitude = Double.parseDouble(coordinates[1]);
            } catch (NumberFormatException e) {
                return;
            }
            textView.setTextColor(0xFF0000EE);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnTouchListener(host);
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // After a touch, focus on the link acts as a click, so the tap that gives focus
                    // also opens the map.
                    if (hasFocus && host.isTouched()) {
                        v.performClick();
                    }
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MapActivity.class);
                    if (latitude != null && longitude != null) {
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                    }
                    host.getHostActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    public View createView() {
        View inputView;
        if (host.isInEditMode()) {
            LinearLayout layout = new LinearLayout(context);
            item.applyViewTags(layout, "location_field_layout");
            LinearLayout.LayoutParams params = null;
            // With unsaved changes, the text field and button sit side by side with zero width and
            // weight 0.5 each, so they split the row equally; otherwise they stack at full width.
            // One params object serves both children.
            if (host.hasUnsavedChanges()) {
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }

            EditText phoneField = new EditText(context);
            host.styleTextView(phoneField);
            phoneField.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // A max length in the field spec caps input through a LengthFilter; without one, the
            // length is not limited.
            if (item.getFieldSpec(host).getMaxLength() != null) {
                int maxLength = item.getFieldSpec(host).getMaxLength();
                phoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            applyTextStyleById(phoneField, item.getFieldFontSpecId());
            // Focus changes and button clicks go to the context, so it must implement both
            // listener interfaces or these casts throw ClassCastException.
            phoneField.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            item.applyViewTags(phoneField, "phone_field");
            layout.addView(phoneField, params);
            Button pickButton = new Button(context);
            host.styleTextView(pickButton);
            pickButton.setText(R.string.pick_a_location);
            pickButton.setOnClickListener((View.OnClickListener) context);
            item.applyViewTags(pickButton, "pick_button");
            layout.addView(pickButton, params);
            inputView = layout;
            // updateView runs only after both children are tagged and added, because it finds them
            // by tag to fill in the text and relabel the button.
            updateView(inputView);
            applyTextStyleById(pickButton, item.getFieldFontSpecId());
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
            inputView = textView;
            updateView(inputView);
            applyTextStyleById(textView, item.getFieldFontSpecId());
        }
        return inputView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        String latitude = data.getStringExtra("latitude");
        String longitude = data.getStringExtra("longitude");
        // The coordinates are stored joined by a comma, the format that bindLocationLink and
        // onViewBound parse; the local value is cleared, so only the remote value carries the
        // location.
        item.setRemoteValue(latitude + "," + longitude);
        item.setDisplayValue(item.getRemoteValue());
        item.setLocalValue(null);
        item.saveItem(host.getDatabase());
        refreshDefault();
    }

    @Override
    public void onViewBound(View view) {
        if ("pick_button".equalsIgnoreCase((String) view.getTag())) {
            View mainView = host.getItemView(item);
            // Saving the typed text first makes the coordinates sent to the picker match what the
            // text field shows now.
            refreshView(mainView);
            Intent intent = new Intent(context, LocationPickerFromMapActivity.class);
            // The flag tells the picker whether the item has no section spec; the spec id goes
            // under formField in that case and under sectionField when the item has one.
            intent.putExtra("isFormFied", item.hasNoSectionSpec());
            if (item.hasNoSectionSpec()) {
                intent.putExtra("formField", item.getFieldSpecId());
            } else if (item.hasSectionSpec()) {
                intent.putExtra("sectionField", item.getFieldSpecId());
            }
            if (!TextUtils.isEmpty(item.getRemoteValue()) && item.getRemoteValue().indexOf(",") != -1) {
                // A limit of -1 keeps trailing empty parts, so "12.9," gives an empty longitude
                // that fails to parse and shows the toast.
                String[] coordinates = item.getRemoteValue().split(",", -1);
                try {
                    intent.putExtra("latitude",
                            Double.parseDouble(coordinates[0]));
                    intent.putExtra("longitude",
                            Double.parseDouble(coordinates[1]));
                } catch (NumberFormatException e) {
                    Toast.makeText(context, "Could not parse location.",
                            Toast.LENGTH_LONG).show();
                }
            }
            // The item's view id is the request code that the host activity gets back with the
            // result.
            host.getHostActivity().startActivityForResult(intent, item.getViewId());
        }
    }

    @Override
    protected void setViewEnabled(View view, boolean enabled) {
        super.setViewEnabled(view, enabled);
        host.setViewEnabled(findPickButton(view), enabled);
        // The text field is enabled only when the field spec is also editable, while the pick
        // button follows the requested state alone.
        host.setViewEnabled(findPhoneField(view), item.getFieldSpec(host).isEditable() && enabled);
    }

    @Override
    public boolean refreshView(View inputView) {
        super.refreshView(inputView);
        if (inputView == null) return false;
        boolean dirty = false;
        // Computed fields keep their stored value; for other fields, the text field's content
        // replaces the remote and display values and is saved at once.
        if (!item.isSpecComputed(host)) {
            String oldValue = item.getRemoteValue();
            EditText textField = findPhoneField(inputView);
            item.setLocalValue(null);
            item.setRemoteValue(getViewText(textField));
            item.setDisplayValue(getViewText(textField));
            item.saveItem(host.getDatabase());
            // Returns true only when the remote value changed, e.g. from "12.9,77.5" to
            // "12.9,77.6"; the result of super.refreshView is not used.
            if (!TextUtils.equals(oldValue, item.getRemoteValue())) {
                dirty = true;
            }
        }
        return dirty;
    }

    @Override
    public void updateView(View inputView) {
        super.updateView(inputView);
        if (inputView == null) return;
        if (host.isInEditMode()) {
            findPhoneField(inputView).setText(item.getRemoteValue());
            if (!TextUtils.isEmpty(item.getRemoteValue())) {
                Button pickButton = findPickButton(inputView);
                if (pickButton != null) {
                    pickButton.setText(R.string.modify_location);
                }
            }
        } else {
            TextView textView = (TextView) inputView;
            textView.setText(item.getRemoteValue());
            bindLocationLink(textView);
        }
    }
}
