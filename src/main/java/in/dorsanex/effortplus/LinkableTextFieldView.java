/*
 * Builds the view for an email form field. The superclass creates the view, then an editable
 * EditText gets an email keyboard, while a read-only TextView shows addresses as tappable links
 * and selectable text. Both then take the item's field font style.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LinkableTextFieldView extends TextInputHelper {

  public LinkableTextFieldView(Context context, FormController formController, FormItem formItem) {
    super(context, formController, formItem);
  }

  @Override
  public View createView() {
    View view = super.createView();

    // EditText extends TextView, so this check must come first or editable fields would take the
    // read-only branch.
    if (view instanceof EditText) {
      EditText editText = (EditText) view;
      editText.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      applyTextStyleById(editText, item.getFieldFontSpecId());
    } else if (view instanceof TextView) {
      TextView textView = (TextView) view;
      textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
      textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        textView.setTextIsSelectable(true);
      }
      applyTextStyleById(textView, item.getFieldFontSpecId());
    }

    return view;
  }

}
