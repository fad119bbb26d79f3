/*
 * Holds one customer in a form field. The item's local value stores the customer's local id, and
 * the field shows the name that CustomerRepository returns for that id. In edit mode it draws a
 * Button, and onViewBound launches CustomersActivity to pick a customer; the result comes back in
 * onActivityResult. In view mode it draws a selectable TextView styled as a link. A type filter
 * built by getFilter and checked by matchesFilter limits what the picker offers, and updateView
 * rechecks it each time, clearing a stored customer that no longer passes. CustomersField reuses
 * the static helpers.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormFilteringCriteria;

import java.util.ArrayList;

public class CustomerField extends BaseInputHelper {
    public CustomerField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Styles the text as a tappable link only when AppUtils.canViewCustomer allows this customer.
     * A click logs an event and opens CustomerActivity with the id in the "_id" extra.
     */
    public static void styleCustomerLink(final FormController host, TextView textView, final long localCustomerId) {
        if (AppUtils.canViewCustomer(SettingsStore.getInstance(host.getApplicationContext()), CustomerRepository.getInstance(host.getApplicationContext()), localCustomerId)) {
            textView.setTextColor(0xFF0000EE);
            // ORs the underline flag into the current paint flags, so any flags already set on the
            // view are kept.
            textView.setPaintFlags(textView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
            // The host gets the touch events here, and the focus handler below reads
            // host.isTouched() to decide whether to click.
            textView.setOnTouchListener(host);
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // After a touch, focusing the link opens the customer as a click would.
                    if (hasFocus && host.isTouched()) {
                        view.performClick();
                    }

                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.logEvent("actionClick", "viewCustomer", "From form", CustomerField.class.getSimpleName());
                    Intent intent = new Intent(host.getContext(), CustomerActivity.class);
                    intent.putExtra("_id", localCustomerId);
                    host.getHostActivity().startActivity(intent);
                }
            });
        } else {
            // A customer the user may not view gets plain black text, and this method attaches no
            // listeners.
            textView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Returns true when there is nothing to compare against: no reference item, or a reference
     * item with no remote value. Otherwise it compares the customer's type id with the reference
     * item's current remote value; the value stored on the filter object itself is not read here.
     */
    public static boolean matchesFilter(FormController host, FormItem item, FormFieldCondition filter, long localCustomerId) {
        Integer filterValue = findFilterValue(host, item, filter);
        if (filterValue == null) return true;
        Integer customerTypeId = CustomerRepository.getInstance(host.getApplicationContext()).getCustomerTypeId(localCustomerId);
        // Condition 0 means "type equals" and condition 1 means "type differs". For a filter value
        // of 4 and a customer of type 4, condition 0 gives true and condition 1 gives false. Any
        // other condition code gives false.
        return filter.getCondition() == 0 && AppUtils.areEqual(customerTypeId, filterValue)
                || filter.getCondition() == 1 && !AppUtils.areEqual(customerTypeId, filterValue);
    }

    /**
     * Clears and saves the item when the selected customer no longer passes the filter, for
     * example after the reference field changed. It does nothing when no customer is selected or
     * no filter applies.
     */
    private void validateCustomer() {
        if (item.isLocalValueEmpty()) return;
        FormFieldCondition filter = getFilter(host, item);
        if (filter == null) return;
        // The local value must parse as a long; if it does not, NumberFormatException propagates
        // from here.
        long localCustomerId = Long.parseLong(item.getLocalValue());
        if (!CustomerField.matchesFilter(host, item, filter, localCustomerId)) {
            item.clearValuesAndSave(host.getDatabase());
        }

    }

    /**
     * Looks up the condition stored for this field spec. When the condition has no fixed value, it
     * copies the remote value of the referenced item in the same section instance onto the
     * returned condition. If no such item is found, the value stays empty.
     */
    public static FormFieldCondition getFilter(FormController host, FormItem item) {
        FormFieldCondition filter = CustomerFilterStore.getInstance(host.getApplicationContext()).getCriteriaForFieldSpec(item.getFieldSpecId());
        if (filter != null && TextUtils.isEmpty(filter.getValue())) {
            String referenceFieldExpressionId = filter.getReferenceFieldExpressionId();
            FormItem referenceItem = FormItem.findItemBySelector(host.getDatabase(), referenceFieldExpressionId, item.getSectionInstanceId());
            if (referenceItem != null) {
                filter.setValue(referenceItem.getRemoteValue());
            }
        }
        return filter;
    }

    /**
     * Finds the referenced item in this item's section instance and parses its remote value as an
     * int. A non-numeric value throws NumberFormatException, which is not caught here.
     */
    public static Integer findFilterValue(FormController host, FormItem item, FormFieldCondition filter) {
        String referenceFieldExpressionId = filter.getReferenceFieldExpressionId();
        FormItem referenceItem = FormItem.findItemBySelector(host.getDatabase(), referenceFieldExpressionId, item.getSectionInstanceId());
        if (referenceItem != null && referenceItem.hasRemoteValue()) {
            return Integer.parseInt(referenceItem.getRemoteValue());
        }
        return null;
    }

    private void styleSelectedView(TextView selectedView) {
        if (item.hasLocalValue()) {
            long localCustomerId = Long.parseLong(item.getLocalValue());
            styleCustomerLink(host, selectedView, localCustomerId);
        }
    }

    /**
     * Resolves the stored local id to a customer name. If parsing or the lookup throws, the local
     * value is reset to null in memory only (nothing is saved here) and null is returned.
     */
    @Override
    public String getValue() {
        if (item.isLocalValueEmpty()) {
            return null;
        }
        CustomerRepository customerRepository = CustomerRepository.getInstance(host.getApplicationContext());
        long customerId;
        try {
            customerId = Long.parseLong(item.getLocalValue());
            return customerRepository.getCustomerNameById(customerId);
        } catch (Exception e) {
            item.setLocalValue(null);
        }
        return null;
    }

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            Button view = new Button(context);
            host.styleTextView(view);
            view.setOnClickListener(host);
            updateView(view);
            applyTextStyleById(view, item.getFieldFontSpecId());
            return view;
        } else {
            TextView view = new TextView(context);
            view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // TextView.setTextIsSelectable exists only from API 11 (Honeycomb), hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setTextIsSelectable(true);
            }
            // updateView runs before styleSelectedView, so the link styling sees the value after
            // validateCustomer has had its chance to clear it.
            updateView(view);
            styleSelectedView(view);
            applyTextStyleById(view, item.getFieldFontSpecId());
            return view;
        }
    }

    /**
     * Stores the picked customer, or clears the field when the picker returns no id or an id the
     * repository no longer has. The item is saved and redrawn in both cases. A result code other
     * than RESULT_OK leaves the field untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        // A missing extra defaults to 0, which is treated below as "no customer".
        long localCustomerId = data.getLongExtra("localCustomerId", 0);
        CustomerRepository customerRepository = CustomerRepository.getInstance(host.getApplicationContext());
        if (localCustomerId == 0 || !customerRepository.existsCustomerId(localCustomerId)) {
            item.setLocalValue(null);
            item.setDisplayValue(null);
        } else {
            customerRepository.setInUse(localCustomerId, true);
            item.setLocalValue(localCustomerId + "");
            // getValue reads the local value set on the line above, so that line must run first.
            item.setDisplayValue(getValue());
        }
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));
    }

    /**
     * Launches the single-customer picker each time it runs. The request code is the item's view
     * id.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        Intent intent = new Intent(context, CustomersActivity.class);
        intent.setAction("pick");
        ActivitySpecDao activitySpecDao = ActivitySpecDao.getInstance(host.getApplicationContext());
        boolean checkInOnly = activitySpecDao.hasActivitiesForFormSpec(host.getFormId());
        // The picker is limited to check-in customers only when this form spec has activities and
        // the field is not a related-activity field.
        intent.putExtra("checkInOnly", checkInOnly && !item.getFieldSpec(host).isRelatedActivityField());
        FormFieldCondition filter = getFilter(host, item);
        // Type and filtering extras are sent only when getFilter produced a non-empty value,
        // either a fixed one or one copied from the reference field.
        if (filter != null && !TextUtils.isEmpty(filter.getValue())) {
            intent.putExtra("typeFilter", filter.getValue());
            intent.putExtra("condition", filter.getCondition());
            ArrayList<FormFilteringCriteria> filteringCriterias = host.getChildItems(item);
            if (filteringCriterias != null) {
                intent.putExtra("filteringCriterias", filteringCriterias);
            }
        }
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) return;
        // Validation runs before the label is built, so a customer that just failed the filter
        // shows the placeholder.
        validateCustomer();
        TextView textView = (TextView)view;
        String label = item.isBlankRemoteAndLocal() ? null : getValue();
        // An empty or null name, or a blank field, falls back to the "Pick a customer"
        // placeholder.
        if (TextUtils.isEmpty(label)) {
            label="Pick a customer";
        }
        textView.setText(label);
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }

}
