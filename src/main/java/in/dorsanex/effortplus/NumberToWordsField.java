/*
 * Form field edited as free multi-line text. In edit mode it is an EditText inside a horizontal
 * LinearLayout; otherwise it is a selectable TextView. findNumberField locates the text widget
 * either way: the view itself if it is a TextView, or the child tagged "number_to_words_field".
 * refreshView copies the editor's text into the item's remote and display values, clears the local
 * value and saves. updateView pushes getValue back into the widget and reapplies the background
 * colour when the item has direct colour criteria.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberToWordsField extends BaseInputHelper {
    public NumberToWordsField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * The colour is recomputed and saved only when the remote value changed, but the stored colour
     * is applied to the view every time.
     */
    private void refreshState(View view) {
        if (item.isRemoteValueChanged()) {
            item.computeBackgroundColor(host);
            item.saveItem(host.getDatabase());
        }
        applyBackgroundColor(view, item.getBackgroundColor(), item.getSectionInstanceId());
    }

    private TextView findNumberField(View view) {
        if (view == null) {
            return null;
        }

        if (view instanceof TextView) {
            return (TextView) view;
        }

        // A LinearLayout is not a TextView, so the lookup uses the same tag string that was given
        // to item.applyViewTags for the EditText.
        return (TextView) view.findViewWithTag("number_to_words_field");
    }

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1.0 lets the EditText take all remaining horizontal space in
            // the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            item.applyViewTags(linearLayout, "number_to_words_field_layout");
            EditText editText = new EditText(context);
            host.styleTextView(editText);
            item.applyViewTags(editText, "number_to_words_field");
            // The context must implement View.OnFocusChangeListener, so focus changes go to the
            // hosting activity.
            editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            linearLayout.addView(editText, layoutParams);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            applyTextStyleById(editText, item.getFieldFontSpecId());

            // Called after the EditText is added, so findNumberField can locate it by tag inside
            // the layout.
            updateView(linearLayout);

            return linearLayout;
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
    protected void setViewEnabled(View view, boolean enabled) {
        TextView editText = findNumberField(view);
        editText.setEnabled(false);
    }

    @Override
    public boolean refreshView(View view) {
        super.refreshView(view);
        if (view == null) {
            return false;
        }

        EditText editText = (EditText) view.findViewWithTag("number_to_words_field");

        // Computed specs are left alone here, and the method reports no change.
        if (!item.isSpecComputed(host)) {
            String oldValue = item.getRemoteValue();
            item.setLocalValue(null);
            item.setRemoteValue(getViewText(editText));
            item.setDisplayValue(getViewText(editText));
            item.saveItem(host.getDatabase());
            String newValue = item.getRemoteValue();
            // TextUtils.equals treats two nulls as equal. Old "12" and new "125" returns true,
            // which tells the caller the value changed.
            return !TextUtils.equals(oldValue, newValue);
        }
        return false;
    }

    @Override
    public void updateView(View widget) {
        super.updateView(widget);
        TextView numberField = findNumberField(widget);

        if (numberField == null) {
            return;
        }

        numberField.setText(getValue());

        if (item.hasDirectBackgroundColorCriteria()) {
            refreshState(widget);
        }
    }
}
