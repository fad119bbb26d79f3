/*
 * Adjusts the view made by TextInputHelper. An editable field gets URI-style input, and a
 * read-only TextView gets medium text, selection and clickable web links; both get the field's
 * font style.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class TextFieldRenderer extends TextInputHelper {

    public TextFieldRenderer(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    public View createView() {
        View view = super.createView();

        // EditText is tested first because it is itself a TextView and would otherwise take the
        // read-only branch.
        if (view instanceof EditText) {
            final EditText editText = (EditText) view;

            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            applyTextStyleById(editText, item.getFieldFontSpecId());
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            // The text is set again because an auto-link mask applies only to text set after it,
            // so existing text would otherwise get no links.
            textView.setText(textView.getText());
            applyTextStyleById(textView, item.getFieldFontSpecId());
        }
        return view;
    }
}
