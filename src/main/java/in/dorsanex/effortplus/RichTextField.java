/*
 * Renders a rich text form field. In edit mode it is a scrollable six-line EditText; otherwise it
 * is a read-only six-line TextView with a red help icon that opens a dialog showing the full value
 * in a WebView. updateView fills either widget with the value parsed as HTML, with newlines turned
 * into <br/>. refreshView copies edited text back into the item's remote and display values when
 * the field is not computed, saves the item and reports whether the remote value changed.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.dorsanex.siemens.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextField extends BaseInputHelper {

    public RichTextField(Context context, FormController formController, FormItem item) {
        super(context, formController, item);
    }

    /**
     * Accepts either the text view itself or a container holding a view tagged rtf_text_field.
     * Returns null for a null view or when no tagged child is found.
     */
    private TextView findTextField(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof TextView) {
            return (TextView) view;
        }
        return (TextView) view.findViewWithTag("rtf_text_field");
    }

    /**
     * Outside touches are disabled, so the dialog closes only through its button. With a null
     * value the WebView stays empty.
     */
    private void showRichTextDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rich_text_content_dialog);
        WebView webView = (WebView) dialog.findViewById(R.id.rtf_web_view);
        TextView title = (TextView) dialog.findViewById(R.id.content_title);
        title.setText(item.getFieldSpec(host).getTitle());
        dialog.setCanceledOnTouchOutside(false);
        if (getValue() != null) {
            // Plain text without HTML tags gets its line breaks converted
            Pattern pattern = Pattern.compile("\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>");
            Matcher m = pattern.matcher(getValue());
            boolean hasHtmlTag = m.find();
            String encodeData;
            if (!hasHtmlTag) {
                // For example, "line1\nline2" becomes "line1<br/>line2", so the WebView keeps the
                // line break.
                encodeData = getValue().replaceAll("\n", "<br/>");
                webView.loadDataWithBaseURL(null, encodeData, "text/html", "UTF-8", null);
            } else {
                webView.loadDataWithBaseURL(null, getValue(), "text/html", "UTF-8", null);
            }
        }
        Button okButton = (Button) dialog.findViewById(R.id.rich_text_content_close_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public View createView() {
        // Both branches tag their text widget rtf_text_field, so updateView and refreshView can
        // find it inside the returned layout.
        if (host.isInEditMode()) {
            LinearLayout richTextLayout = new LinearLayout(context);
            richTextLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            item.applyViewTags(richTextLayout, "text_field_layout");
            final EditText editText = new EditText(context);
            host.styleTextView(editText);
            item.applyViewTags(editText, "rtf_text_field");
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
            editText.setMinLines(6);
            editText.setMaxLines(6);
            editText.setPadding(5, 5, 5, 5);
            editText.setVerticalScrollBarEnabled(true);
            editText.isVerticalScrollBarEnabled();
            // While a finger is down, the parent is told not to intercept touches, so dragging
            // scrolls this six-line box rather than the enclosing form. ACTION_UP hands
            // interception back. Returning false still lets the EditText handle the event itself.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view.getId() == editText.getId()) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                    return false;
                }
            });

            // The hosting context must implement View.OnFocusChangeListener, or this cast throws
            // ClassCastException.
            editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            // Filters are added to any existing ones, and AllCaps is added only when the field
            // spec asks for it.
            AppUtils.addInputFilter(editText, new MultiLanguageInputFilter(context));
            if(item.getFieldSpec(host).isAllCaps()) {
                AppUtils.addInputFilter(editText, new InputFilter.AllCaps());
            }
            richTextLayout.addView(editText, textParams);

            // updateView is given the whole layout, and findTextField locates the tagged EditText
            // inside it.
            updateView(richTextLayout);
            applyTextStyleById(editText, item.getFieldFontSpecId());

            return richTextLayout;
        } else {
            LinearLayout richTextLayout = new LinearLayout(context);
            richTextLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            RelativeLayout displayedTextLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            richTextLayout.addView(displayedTextLayout, parentParams);

            TextView displayedText = new TextView(context);
            host.styleTextView(displayedText);
            displayedText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            displayedText.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            displayedText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            displayedText.setMinLines(6);
            displayedText.setMaxLines(6);
            displayedText.setPadding(5, 5, 5, 5);
            displayedText.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));

            item.applyViewTags(displayedText, "rtf_text_field");
            // Text selection is turned on only where the API exists, from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                displayedText.setTextIsSelectable(true);
            }

            ImageView helpIcon = new ImageView(context);
            // mutate() gives this icon its own drawable state, so the red tint does not reach
            // other users of the same resource.
            Drawable dr = ContextCompat.getDrawable(context, R.drawable.show_help_text_icon).mutate();
            // The tint is applied to this drawable, and the icon below is set from it.
            dr.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            helpIcon.setImageDrawable(dr);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            helpIcon.setLayoutParams(iconParams);
            helpIcon.setPadding(5, 5, 5, 5);

            displayedTextLayout.addView(displayedText, textParams);
            displayedTextLayout.addView(helpIcon);
            updateView(richTextLayout);
            applyTextStyleById(displayedText, item.getFieldFontSpecId());

            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRichTextDialog();
                }
            });
            return richTextLayout;
        }
    }

    @Override
    public boolean refreshView(View view) {
        super.refreshView(view);
        if (view == null) {
            return false;
        }

        EditText editText = (EditText) view.findViewWithTag("rtf_text_field");
        if (!item.isSpecComputed(host)) {
            String old = item.getRemoteValue();
            item.setLocalValue(null);
            item.setRemoteValue(getViewText(editText));
            item.setDisplayValue(getViewText(editText));
            item.saveItem(host.getDatabase());

            return !TextUtils.equals(old, item.getRemoteValue());
        }

        return false;
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        TextView textView = findTextField(view);
        if (textView == null) {
            return;
        }
        if (getValue() != null) {
            textView.setText(Html.fromHtml(getValue().replaceAll("\n", "<br/>")));
        }
    }
}
