package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;

import java.util.ArrayList;

/**
 * A reference to another form. The local value is the local id of a submission of the form spec
 * that the field spec names (its type extra, a form spec unique id); it is picked from that form's
 * submissions and shown by its title.
 */
public class FormPickerField extends BaseInputHelper {

    public FormPickerField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    public String getValue() {
        if (item.isLocalValueEmpty()) {
            return null;
        }
        return FormRepository.getInstance(host.getApplicationContext()).getFormTitleById(Long.parseLong(item.getLocalValue()));
    }

    @Override
    public View createView() {
        TextView view;
        if (host.isInEditMode()) {
            view = new Button(context);
            host.styleTextView(view);
            view.setOnClickListener(host);
        } else {
            view = new TextView(context);
            view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setTextIsSelectable(true);
            }
        }
        updateView(view);
        applyTextStyleById(view, item.getFieldFontSpecId());
        return view;
    }

    /** The picker returns the chosen submissions as "localFormIds"; the first one is kept. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<String> localFormIds = data.getStringArrayListExtra("localFormIds");
        if (localFormIds == null || localFormIds.isEmpty()) {
            item.setLocalValue(null);
            item.setDisplayValue(null);
        } else {
            item.setLocalValue(localFormIds.get(0));
            item.setDisplayValue(getValue());
        }
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        Intent intent = FormsMultiSelectActivity.createIntent(context, item.getFieldSpec(host).getFieldTypeExtraForm(),
                FormsMultiSelectActivity.ActivityMode.PICK, null, null, null, host.getChildItems(item), null, null);
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) return;
        String label = item.isBlankRemoteAndLocal() ? null : getValue();
        if (TextUtils.isEmpty(label)) {
            label = "Pick a " + SettingsStore.getInstance(host.getApplicationContext()).getStringOr("label_form_singular", "Form").toLowerCase();
        }
        ((TextView) view).setText(label);
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }
}
