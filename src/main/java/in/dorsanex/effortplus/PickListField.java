/*
 * Base for form inputs that pick one text option from a list supplied by a subclass through
 * loadOptions, with a header entry at index 0. In edit mode the field is a radio group when the
 * field spec's radio button condition is on and a spinner otherwise; in read mode it is plain text
 * showing the display value. updateView moves the widget to the item's current value. refreshView
 * reads the widget back: it stores the chosen text as the display value and its toStoredValue form
 * as the remote value, or clears both when the header is chosen.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class PickListField extends BaseInputHelper {

    public PickListField(Context context, FormController formController, FormItem item) {
        super(context, formController, item);
    }

    private void selectRadioButton(RadioGroup radioGroup, String value) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton radioButton = (RadioButton) child;
            // The match is case-sensitive here, unlike indexOfOption, which the spinner uses. A
            // RadioGroup keeps only one button checked, so with duplicate texts the last match
            // stays checked.
            if (TextUtils.equals(value, radioButton.getText())) {
                radioButton.setChecked(true);
            }
        }
    }

    private void setRadioGroupEnabled(RadioGroup radioGroup, boolean isEnabled) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(isEnabled);
        }
    }

    private String getCheckedRadioText(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton radioButton = (RadioButton) child;
            if (radioButton.isChecked()) {
                return radioButton.getText().toString();
            }
        }
        return null;
    }

    /**
     * Reloads options on every call and inserts the header into the list loadOptions returned, so
     * that list must allow add. A null result gives a one-entry list holding only the "No
     * territory types" header.
     */
    private List<String> getOptionsWithHeader() {
        List<String> options = loadOptions();
        if (options != null) {
            options.add(0, "Pick a value");
        } else {
            options = new ArrayList<String>();
            options.add(0, "No territory types");
        }
        return options;
    }

    /**
     * Case-insensitive lookup that falls back to 0, the header, when nothing matches or the option
     * is null. With options North and South, "south" gives index 2, because the header takes index
     * 0.
     */
    private int indexOfOption(String option) {
        List<String> optionsWithHeader = getOptionsWithHeader();
        int index = 0;
        if (optionsWithHeader != null && optionsWithHeader.size() > 0) {
            for (String optionWithHeader: optionsWithHeader) {
                if (optionWithHeader.equalsIgnoreCase(option)) {
                    index = optionsWithHeader.indexOf(optionWithHeader);
                }
            }
        }
        return index >= 0 ? index : 0;
    }

    /**
     * Subclasses override this to store something other than the shown text; by default the text
     * itself is stored.
     */
    protected String toStoredValue(String text) {
        return text;
    }

    protected abstract List<String> loadOptions();

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            if (item.getFieldSpec(host).isRadioButtonConditionOn()) {
                RadioGroup radioGroup = new RadioGroup(context);
                List<String> optionsWithHeader = getOptionsWithHeader();
                for (String optionWithHeader: optionsWithHeader) {
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(optionWithHeader);
                    applyTextStyleById(radioButton, item.getFieldFontSpecId());
                    radioGroup.addView(radioButton);
                }
                // The host listener is attached only after the first selection, so setting the
                // initial value does not reach it.
                updateView(radioGroup);
                radioGroup.setOnCheckedChangeListener(host);
                return radioGroup;
            }
            Spinner spinner = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getOptionsWithHeader());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(host);
            spinner.setOnTouchListener(host);
            updateView(spinner);
            return spinner;
        }
        TextView text = new TextView(context);
        text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        if (Build.VERSION.SDK_INT >= 11) {
            text.setTextIsSelectable(true);
        }
        updateView(text);
        applyTextStyleById(text, item.getFieldFontSpecId());
        return text;
    }

    @Override
    protected void setViewEnabled(View view, boolean enabled) {
        if (view instanceof Spinner) {
            view.setEnabled(enabled);
        } else {
            setRadioGroupEnabled((RadioGroup) view, enabled);
        }
    }

    /**
     * Returns true only when the remote value changed, for example from "North" to "South", or
     * from a value to null when a header is picked. The item is saved on every call, whether or
     * not anything changed.
     */
    @Override
    public boolean refreshView(View view) {
        super.refreshView(view);
        if (view == null) {
            return false;
        }
        String oldValue = item.getRemoteValue();
        String selectedText = null;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            selectedText = (String) spinner.getSelectedItem();
            // Re-applies the field font to the spinner's first child view.
            View zerothView = spinner.getChildAt(0);
            if (zerothView != null && (zerothView instanceof TextView)) {
                TextView textView = (TextView) zerothView;
                applyTextStyleById(textView, item.getFieldFontSpecId());
            }
        } else {
            selectedText = getCheckedRadioText((RadioGroup) view);
        }
        if ("Pick a value".equalsIgnoreCase(selectedText) || "No territory types".equalsIgnoreCase(selectedText)) {
            item.setDisplayValue(null);
            item.setRemoteValue(null);
        } else {
            item.setDisplayValue(selectedText);
            item.setRemoteValue(toStoredValue(selectedText));
        }
        item.saveItem(host.getDatabase());
        return !TextUtils.equals(oldValue, item.getRemoteValue());
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) {
            return;
        }
        // A blank item selects the header, either index 0 or the "Pick a value" button, so an
        // earlier choice does not stay shown.
        if (host.isInEditMode()) {
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                if (!item.isBlankRemoteAndLocal()) {
                    spinner.setSelection(indexOfOption(getValue()));
                } else {
                    spinner.setSelection(0);
                }
            } else {
                RadioGroup radioGroup = (RadioGroup) view;
                if (!item.isBlankRemoteAndLocal()) {
                    selectRadioButton(radioGroup, getValue());
                } else {
                    selectRadioButton(radioGroup, "Pick a value");
                }
            }
        } else {
            ((TextView) view).setText(item.getDisplayValue());
        }
    }
}
