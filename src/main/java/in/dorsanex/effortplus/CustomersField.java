/*
 * Holds a list of customers in a form field. The item's local value stores their local ids joined
 * by ", ", for example "12, 40". createView builds a vertical container whose inner layout, tagged
 * "customers_layout", holds one row per customer; in edit mode it also adds a "Pick customers"
 * button. updateView first drops customers that fail the type filter shared with CustomerField,
 * then hides the inner layout or rebuilds its rows. onViewBound dispatches on the view's tag,
 * either launching the multi-customer picker or removing one customer. A picker result replaces
 * the whole list.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class CustomersField extends BaseInputHelper {
    public CustomersField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Keeps only the ids whose customers still pass the filter, then rewrites the display value
     * and saves. It saves whenever a filter exists, even when nothing was dropped. For example,
     * "12, 40" with customer 40 failing becomes "12"; if none pass, the local value becomes an
     * empty string.
     */
    private void refreshSelection() {
        if (item.isLocalValueEmpty()) return;
        FormFieldCondition filter = CustomerField.getFilter(host, item);
        if (filter == null) return;
        String[] localValues = AppUtils.splitIds(item.getLocalValue());
        List<String> refreshedLocalValues = new ArrayList<>();
        for (String localValue : localValues) {
            long localCustomerId = Long.parseLong(localValue);
            if (CustomerField.matchesFilter(host, item, filter, localCustomerId)) {
                refreshedLocalValues.add(String.valueOf(localCustomerId));
            }
        }
        item.setLocalValue(TextUtils.join(", ", refreshedLocalValues));
        item.setDisplayValue(getValue());
        item.saveItem(host.getDatabase());
    }

    /**
     * Opens CustomersActivity in multi-pick mode. The current ids go in the "ids" extra, and the
     * filter extras follow the same rules as in the single-customer field.
     */
    private void pickCustomers() {
        Intent intent = new Intent(context, CustomersActivity.class);
        intent.setAction("pick_multi_customers");
        if (item.hasLocalValue()) {
            intent.putExtra("ids", AppUtils.splitIds(item.getLocalValue()));
        }
        FormFieldCondition filter = CustomerField.getFilter(host, item);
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

    /**
     * Rebuilds the rows from the local value. removeAllViews comes first, so repeated updateView
     * calls do not stack duplicate rows.
     */
    private void populateList(LinearLayout layout) {
        layout.removeAllViews();
        CustomerRepository customerRepository = CustomerRepository.getInstance(host.getApplicationContext());
        String[] customerIds = AppUtils.splitIds(item.getLocalValue());
        FontSpec fontSpec = FontSpecDao.getInstance(context.getApplicationContext()).getFontSpec(item.getFieldFontSpecId());
        for (String customerId : customerIds) {
            final long localCustomerId = Long.parseLong(customerId);
            String customerName = customerRepository.getCustomerNameById(localCustomerId);
            LinearLayout entityLayout = new LinearLayout(context);
            entityLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 lets the name take all row space not used by the
            // wrap-content remove button.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            TextView entityTextView = new TextView(context);
            entityTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                entityTextView.setTextIsSelectable(true);
            }
            CustomerField.styleCustomerLink(host, entityTextView, localCustomerId);
            entityTextView.setText(customerName);
            entityTextView.setPadding(0, 0, 0, 0);
            entityTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            entityTextView.setLayoutParams(layoutParams);
            applyTextStyle(entityTextView, fontSpec);
            entityLayout.addView(entityTextView);

            if (host.isInEditMode()) {
                ImageButton removeButton = new ImageButton(context);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                removeButton.setLayoutParams(buttonLayoutParams);
                removeButton.setPadding(0, 0, 0, 0);
                removeButton.setImageDrawable(host.getRemoveDrawable());
                removeButton.setBackgroundColor(Color.TRANSPARENT);
                removeButton.setOnClickListener(host);
                // The tag name set here is the one onViewBound and setViewEnabled look for.
                item.applyViewTags(removeButton, "remove_customer_button");
                // The customer id is boxed to a Long under this key; removeCustomer reads it back
                // with a Long cast.
                removeButton.setTag(R.id.tag_local_object_id, localCustomerId);
                entityLayout.addView(removeButton);
            }

            layout.addView(entityLayout);
        }
    }

    /**
     * Removes every occurrence of the tagged id, then saves and redraws. For example, removing 12
     * from "12, 40, 12" leaves "40". It does nothing when the button carries no id or the field is
     * empty.
     */
    private void removeCustomer(View removeButton) {
        Long localCustomerId = (Long)removeButton.getTag(R.id.tag_local_object_id);
        if (localCustomerId == null || item.isLocalValueEmpty()) {
            return;
        }
        String[] customerIds = AppUtils.splitIds(item.getLocalValue());
        List<String> updatedCustomerIds = new ArrayList<>();
        for (String customerId : customerIds) {
            long currentCustomerId = Long.parseLong(customerId);
            // The Long from the tag is unboxed here, so the ids are compared as numbers.
            if (currentCustomerId != localCustomerId) {
                updatedCustomerIds.add(String.valueOf(currentCustomerId));
            }
        }
        item.setLocalValue(TextUtils.join(", ", updatedCustomerIds));
        item.setDisplayValue(getValue());
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));

    }

    /**
     * Maps each stored id to its customer name, in stored order, and joins the names with ", ".
     */
    @Override
    public String getValue() {
        if (item.isLocalValueEmpty()) {
            return null;
        }
        CustomerRepository customerRepository = CustomerRepository.getInstance(host.getApplicationContext());
        String[] localValues = AppUtils.splitIds(item.getLocalValue());
        List<String> customerNames = new ArrayList<>();
        for (String localValue : localValues) {
            customerNames.add(customerRepository.getCustomerNameById(Long.valueOf(Long.parseLong(localValue))));
        }
        return TextUtils.join(", ", customerNames);
    }

    @Override
    public View createView() {
        LinearLayout customersView = new LinearLayout(context);
        customersView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout entitiesLayout = new LinearLayout(context);
        item.applyViewTags(entitiesLayout, "customers_layout");
        entitiesLayout.setOrientation(LinearLayout.VERTICAL);
        customersView.addView(entitiesLayout);

        if (host.isInEditMode()) {
            Button pickButton = new Button(context);
            item.applyViewTags(pickButton, "pick_customers_button");
            host.styleTextView(pickButton);
            pickButton.setText("Pick customers");
            pickButton.setOnClickListener(host);
            applyTextStyleById(pickButton, item.getFieldFontSpecId());
            customersView.addView(pickButton);
        }

        updateView(customersView);
        return customersView;
    }

    /**
     * Replaces the whole selection with the returned ids, marking each one in use. Unlike the
     * single-customer field, the ids are not checked for existence. An empty or missing list
     * clears the field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
        if (localCustomerIds == null || localCustomerIds.isEmpty()) {
            item.setLocalValue(null);
            item.setDisplayValue(null);
        } else {
            CustomerRepository es = CustomerRepository.getInstance(host.getApplicationContext());
            for (String localCustomerId : localCustomerIds) {
                es.setInUse(Long.parseLong(localCustomerId), true);
            }
            item.setLocalValue(TextUtils.join(", ", localCustomerIds));
            item.setDisplayValue(getValue());
        }
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));
    }

    /**
     * The view's tag decides what to do: the pick button opens the picker and a remove button
     * removes its customer. Any other tag only gets the base handling.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        String tag = (String)view.getTag();
        if ("pick_customers_button".equalsIgnoreCase(tag)) {
            pickCustomers();
        } else if ("remove_customer_button".equalsIgnoreCase(tag)) {
            removeCustomer(view);
        }
    }

    /**
     * Remove buttons are made INVISIBLE rather than GONE, so rows keep their layout when disabled.
     * Remove and pick buttons are looked up only in edit mode, the only mode in which they are
     * created.
     */
    @Override
    protected void setViewEnabled(View editor, boolean enabled) {
        LinearLayout entitiesLayout = (LinearLayout) editor.findViewWithTag("customers_layout");
        for (int i=0; i < entitiesLayout.getChildCount(); i++) {
            LinearLayout entityLayout = (LinearLayout) entitiesLayout.getChildAt(i);
            if (host.isInEditMode()) {
                View removeButton = entityLayout.findViewWithTag("remove_customer_button");
                removeButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (host.isInEditMode()) {
            host.setViewEnabled(editor.findViewWithTag("pick_customers_button"), enabled);
        }
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) return;
        // The filter is rechecked before the rows are built, so a customer that just failed it is
        // not drawn.
        refreshSelection();
        LinearLayout customerLayout = (LinearLayout)view.findViewWithTag("customers_layout");
        // A field that is blank both remotely and locally hides the list entirely instead of
        // showing an empty layout.
        if (item.isBlankRemoteAndLocal()) {
            customerLayout.setVisibility(View.GONE);
        } else {
            customerLayout.setVisibility(View.VISIBLE);
            populateList(customerLayout);
        }
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }
}
