/*
 * Shows each customer from a database cursor as a card in a RecyclerView list, with text rows
 * built from a configurable layout template and lock, summary, add and check-in actions. Each view
 * holder's constructor parses the layout preference once into rows of TextViews and stores each
 * cell's template and its "<key>" placeholders as view tags. On every bind, bindView fills
 * those cells through resolveSelector, then shows or hides controls by the current mode string.
 * Preference values are read once in the adapter constructor and shared by all holders. rowCount
 * and summaryEnabled are written while holders are built and read later during binding, so holder
 * creation must come before binding.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivities;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.AppDao;
import in.dorsanex.effortplus.interfaces.RefreshListener;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CustomerListAdapter2 extends CursorRecyclerAdapter<CustomerListAdapter2.CustomerViewHolder>
        implements WorkSyncListener {

    /**
     * Read once from the "enableCustomerLock" preference; together with summaryEnabled it decides
     * whether the lock action is shown and how the action bar's weight is split.
     */
    private final boolean customerLockEnabled;
    /**
     * When true, a day-plan checkbox that is not completed stays disabled, and checking it is
     * refused in onCheckedChanged.
     */
    private final boolean checkInToCompleteDayPlan;
    /**
     * When true, a completed day-plan checkbox stays enabled so it can be unchecked; when false,
     * unchecking is refused.
     */
    private final boolean incompleteInDayPlan;
    /**
     * startWorkMandatory and working together gate every action: with the first set and the second
     * false, each click only shows a "start work" toast. removeBlankLines lets bindRows hide rows
     * whose cells all render empty.
     */
    boolean startWorkMandatory, working, removeBlankLines;
    public ItemClickListener clickListener;
    private Context context;
    private String mode;
    private Long dayPlanId;
    private Long routePlanId;
    private Long employeeId;
    private DayPlannerDao dayPlanRepo;
    private TerritoryDao settingsManager;
    private SettingsStore preferences;
    private FormSpecDao counterRepo;
    private CustomerStatusDao routePlanRepo;
    /**
     * Id returned by counterRepo.findIdByPurpose(4), passed to every form-field lookup for "F"
     * placeholders.
     */
    private Long layoutId;
    public CheckedListener checkedListener;
    /**
     * Layout template with one row per line and cells split by "|"; the constructor supplies a
     * default when the preference is empty.
     */
    private String mobileLayout;
    private FieldsDao formRepo;
    private CustomerRepository customerRepo;
    private CustomerTypeDao categoryRepo;
    /**
     * Customer types from categoryRepo; only their count is used, to decide whether type names are
     * looked up at all.
     */
    private final List<CustomerType> categoryList;
    private final boolean multiSelectEnabled;
    /**
     * Always this adapter, passed to the check-in and check-out dialogs as their sync listener.
     */
    private WorkSyncListener callbacks;

    /**
     * Number of template rows, set by buildRows in each holder constructor and used by bindRows as
     * its loop bound; every holder parses the same template, so the value agrees across holders.
     */
    private int rowCount;

    /**
     * Raw "customerSortOrderForDayPlan" preference; any non-zero value turns on sortByDistance.
     */
    private long sortOrder;
    /**
     * When true, bindRows hides the distance label instead of filling it.
     */
    private boolean sortByDistance;

    private int categoryCount;
    private boolean formActivityVisible;
    private boolean workActivityVisible;
    private boolean jobActivityVisible;
    /**
     * Written by each CustomerViewHolder constructor from preferences and read in bindActions to
     * show or hide the summary action.
     */
    private boolean summaryEnabled = false;

    static {
        new Handler();
    }

    /**
     * Builds the adapter for a cursor and a mode string; mode selects the bind branch ("pick",
     * "pickFromReports", "add_day_planer", "pick_multi_customers", "add_customers_to_route_plan",
     * "view_day_planer", "viewRoutePlan", "sync_pending", or anything else for the default
     * branch).
     */
    public CustomerListAdapter2(Context context, Cursor cursor, String mode, Long dayPlanId,
                                boolean multiSelectEnabled, Long routePlanId) {
        super(context, cursor);
        this.context = context;
        this.mode = mode;
        this.callbacks = this;

        this.dayPlanId = dayPlanId;
        this.dayPlanRepo = DayPlannerDao.getInstance(context);
        this.routePlanRepo = CustomerStatusDao.getInstance(context);
        this.routePlanId = routePlanId;
        AppDao.getInstance(context);
        this.settingsManager = TerritoryDao.getInstance(context);
        this.categoryRepo = CustomerTypeDao.getInstance(context);
        this.preferences = SettingsStore.getInstance(context);
        this.customerRepo = CustomerRepository.getInstance(context);
        CheckInLocationDao.getInstance(context);
        LocationsDao.getInstance(context);
        this.formRepo = FieldsDao.getInstance(context);
        this.counterRepo = FormSpecDao.getInstance(context);

        // Read before the preference flags; a null list is handled below by giving a category
        // count of 0.
        categoryList = categoryRepo.getMappedCustomerTypes();


        // Every preference is read once here, so later changes reach the list only when a new
        // adapter is created.
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);
        removeBlankLines = preferences.getBoolean("removeBlankLines", true);
        incompleteInDayPlan = preferences.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = preferences.getBoolean("checkInToCompleteDayPlan", false);
        customerLockEnabled = preferences.getBoolean("enableCustomerLock", true);

        this.multiSelectEnabled = multiSelectEnabled;

        if (categoryList == null) {
            this.categoryCount = 0;
        } else {
            this.categoryCount = categoryList.size();
        }

        employeeId = preferences.getLong("employeeId");

        mobileLayout = preferences.getString("customerMobileLayout");
        // Both an empty value and a value that is just two quote characters count as unset and
        // fall back to the default template, which yields three rows: name, phone, and one cell
        // joining the address keys.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }

        layoutId = counterRepo.findIdByPurpose(4);

        sortOrder = preferences.getLongOr("customerSortOrderForDayPlan", 0L);
        // For example, a stored order of 0 keeps distances visible, while 1 or 2 hides them.
        sortByDistance = sortOrder != 0L;

        formActivityVisible = preferences.getBoolean("formActivityVisibility", true);
        workActivityVisible = preferences.getBoolean("workActivityVisibility", true);
        jobActivityVisible = preferences.getBoolean("jobActivitiyVisibility", true);
    }

    /**
     * Joins the non-null cursor columns 7, 8, 9, 19, 10, 11, 12, 13, 14 and 15 in that order with
     * ", ". Column 14 is prefixed with a newline, so columns 7 = "X" and 14 = "Y", with all others
     * null, give "X, \nY". Null columns are skipped, and all null gives "".
     */
    private String buildAddress(Cursor cursor) {
        List<String> parts = new ArrayList<>();
        if (!cursor.isNull(7)) parts.add(cursor.getString(7));
        if (!cursor.isNull(8)) parts.add(cursor.getString(8));
        if (!cursor.isNull(9)) parts.add(cursor.getString(9));
        if (!cursor.isNull(19)) parts.add(cursor.getString(19));
        if (!cursor.isNull(10)) parts.add(cursor.getString(10));
        if (!cursor.isNull(11)) parts.add(cursor.getString(11));
        if (!cursor.isNull(12)) parts.add(cursor.getString(12));
        if (!cursor.isNull(13)) parts.add(cursor.getString(13));
        if (!cursor.isNull(14)) parts.add("\n" + cursor.getString(14));
        if (!cursor.isNull(15)) parts.add(cursor.getString(15));
        return TextUtils.join(", ", parts);
    }

    /**
     * Sets all four margins from dimension resources on the given params and returns that same
     * object.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // Collects the "<key>" placeholders of a layout cell.
    private ArrayList<String> parseTagKeys(String label) {
        // Searches for each "<" and ">" pair; the first pass starts at index 0 (iteration ^ 1 is
        // 0) and later passes start one past the previous match (iteration ^ 1 is 1). For "<5>
        // <6>", the pairs are (0,2) then (4,6), giving ["<5>", "<6>"], and the third search
        // returns -1 to end the loop. Labels with no "<" return null instead of an empty list.
        if (label.contains("<")) {
            ArrayList<String> tagKeys = new ArrayList<>();
            int startIndex = 0, endIndex = 0, iteration = 1;
            do {
                startIndex = label.indexOf("<", startIndex + (iteration ^ 1));
                endIndex = startIndex > -1 ? label.indexOf(">", startIndex) : -1;
                if (startIndex > -1 && endIndex > -1) {
                    startIndex = label.lastIndexOf("<", endIndex);
                    String tagKey = label.substring(startIndex, endIndex + 1);
                    tagKeys.add(tagKey);
                }
                iteration = 0;
            } while (startIndex > -1);
            return tagKeys;
        }
        return null;
    }

    /**
     * Looks up the customer by local id for every key, so each placeholder in a row costs one
     * repository read. An empty key or a missing customer gives "". For example, "1" gives the
     * name and "12" gives the phone, while an unknown key such as "99" also gives "".
     */
    private String resolveFieldValue(String fieldKey, Long customerLocalId) {
        if (TextUtils.isEmpty(fieldKey)) return "";
        Customer customer = customerRepo.getCustomerById(customerLocalId);
        if (customer == null) return "";

        switch (fieldKey) {
            case "24":
                return customer.getTerritoryId() != null ? settingsManager.getName(customer.getTerritoryId()) : "";
            case "23":
                Integer categoryPkId = customer.getCustomerTypeId();
                // A null or zero type id reads as "Uncategorized" without a lookup.
                return categoryPkId == null || categoryPkId == 0 ? "Uncategorized" : categoryRepo.getNameById(categoryPkId);
            case "22":
                return customer.getLandmark() != null ? customer.getLandmark() : "";
            case "14":
                return customer.getEmail() != null ? customer.getEmail() : "";
            case "8":
                return customer.getPincode() != null ? customer.getPincode() : "";
            case "5":
                return customer.getAddressLine1() != null ? customer.getAddressLine1() : "";
            case "6":
                return customer.getAddressLine2() != null ? customer.getAddressLine2() : "";
            case "7":
                return customer.getStreet() != null ? customer.getStreet() : "";
            case "9":
                return customer.getCity() != null ? customer.getCity() : "";
            case "10":
                return customer.getState() != null ? customer.getState() : "";
            case "11":
                return customer.getCountry() != null ? customer.getCountry() : "";
            case "4":
                // Only the area is checked for null; the result joins region and area, for example
                // "North, Sector 5".
                return customer.getArea() != null ? customer.getRegion() + ", " + customer.getArea() : "";
            case "1":
                return customer.getName() != null ? customer.getName() : "";
            case "2":
                return customer.getCustomerNumber() != null ? customer.getCustomerNumber() : "";
            case "3":
                return customer.getDescription() != null ? customer.getDescription() : "";
            case "16":
                return customer.getContactFirstName() != null ? customer.getContactFirstName() : "";
            case "12":
                return customer.getPhone() != null ? customer.getPhone() : "";
            case "13":
                return customer.getMobile() != null ? customer.getMobile() : "";
            case "17":
                return customer.getContactLastName() != null ? customer.getContactLastName() : "";
            case "18":
                return customer.getContactPhone() != null ? customer.getContactPhone() : "";
            case "19":
                return customer.getContactEmail() != null ? customer.getContactEmail() : "";
            case "20":
                return customer.getContactDesignation() != null ? customer.getContactDesignation() : "";
            case "21":
                return customer.getContactMobile() != null ? customer.getContactMobile() : "";
            case "15":
                return customer.getWebsite() != null ? customer.getWebsite() : "";
            default:
                return "";
        }
    }

    /**
     * Takes the text between the first "<" and ">" and treats keys 4 to 11 and 22 as address
     * parts; a form selector such as "<F8>" yields "F8" and never matches. A match in any selector
     * of a cell turns that cell into a map link in bindRows.
     */
    private boolean isAddressKey(String tagKey) {
        if (!TextUtils.isEmpty(tagKey)) {
            String fieldKey = tagKey.substring(tagKey.indexOf("<", 0) + 1, tagKey.indexOf(">", 0));
            switch (fieldKey) {
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "10":
                case "11":
                case "22":
                    return true;
            }
        }
        return false;
    }

    /**
     * Fills the TextViews that buildRows created, finding each row and cell again by the same id
     * arithmetic. Each cell's stored template has every placeholder replaced by its resolved
     * value. Rows that end up empty are hidden when removeBlankLines is set. Afterwards it sets
     * the distance label.
     */
    private void bindRows(Cursor cursor, CustomerViewHolder holder) {
        LinearLayout rowsLayout = holder.rootLayout.findViewById(R.id.rows_layout_id);
        // Both ids are read by column name, while the rest of this method reads columns by
        // position.
        Long localFormId = cursor.getLong(cursor.getColumnIndexOrThrow("local_form_id"));
        Long customerLocalId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // Each row's id must match the one buildRows gave it. Cells are searched within their
            // row, so rowIndex + cellIndex only has to be distinct inside one row.
            LinearLayout rowLayout = rowsLayout.findViewById(R.id.rows_layout_id + rowIndex + 180);
            // The tag holds the cell count that buildRows stored, so the loop never asks for a
            // cell that was not created.
            int cellCount = (int) rowLayout.getTag();
            boolean rowEmpty = true;
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                TextView cell = rowLayout.findViewById(R.id.item_description_id + rowIndex + cellIndex);
                String cellText = (String) cell.getTag();
                ArrayList<String> selectors = (ArrayList<String>) cell.getTag(R.id.item_selectors_id);
                boolean hasAddressField = false;
                if (selectors != null && selectors.size() > 0) {
                    for (String selector : selectors) {
                        String value = resolveSelector(selector, customerLocalId, localFormId);
                        if (isAddressKey(selector)) hasAddressField = true;
                        // Plain string replacement: template "<1> (<2>)" with name "Acme" and
                        // number "" becomes "Acme ()".
                        cellText = cellText.replace(selector, value);
                    }
                }
                // A row stays visible if any cell has text or blank removal is off. A template
                // "<5> <6>" whose values are both empty leaves only " ", which counts as empty
                // once trimmed, so the row can be hidden.
                if (!TextUtils.isEmpty(cellText.trim()) || !removeBlankLines) rowEmpty = false;

                if (cell != null) {
                    cell.setText(cellText);
                    if (hasAddressField) {
                        String address = buildAddress(cursor);
                        String latitudeStr = cursor.getString(14);
                        String longitudeStr = cursor.getString(15);
                        // Columns 14 and 15 are parsed as numbers only when non-empty; otherwise
                        // null is passed on, and a non-numeric value would throw here.
                        Double latitude = !TextUtils.isEmpty(latitudeStr) ? Double.parseDouble(latitudeStr) : null;
                        Double longitude = !TextUtils.isEmpty(longitudeStr) ? Double.parseDouble(longitudeStr) : null;

                        // Linking is allowed when start-work is not required or work has started.
                        // It is skipped only in the "pick" and "pickFromReports" modes; a null
                        // mode allows it.
                        boolean canRender = (startWorkMandatory && working) || !startWorkMandatory;
                        if (canRender && (mode == null || !(mode != null && mode.equals("pick")) &&
                                !"pickFromReports".equals(mode))) {
                            AppUtils.linkAddressToMap(context, cell, address, cursor.getString(3), latitude, longitude, !TextUtils.isEmpty(address));
                        }
                    }
                }
            }

            if (rowEmpty) {
                if (rowLayout != null) rowLayout.setVisibility(View.GONE);
            } else {
                if (rowLayout != null) rowLayout.setVisibility(View.VISIBLE);
            }
        }

        if (sortByDistance) {
            holder.distanceText.setVisibility(View.GONE);
        } else {
            if (cursor.isNull(5)) {
                holder.distanceText.setText("N/A");
            } else {
                float distanceInMeters = cursor.getFloat(5);
                // Column 5 is treated as meters, so 1500 shows as "1.5 km"; a null column shows
                // "N/A".
                String formattedDistance = String.format("%.1f km", distanceInMeters / 1000.0f);
                holder.distanceText.setText(formattedDistance);
            }
            holder.distanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the lock, summary, add and check-in actions of a card. The customer id is stored as
     * each action view's tag so every click listener reads it back from the clicked view, which
     * stays correct when RecyclerView reuses the holder for another row. Any exception stops the
     * rest of the wiring for that row and is dropped.
     */
    private void bindActions(Cursor cursor, CustomerViewHolder holder, Long customerId) {
        try {
            holder.lockLayout.setTag(customerId);
            holder.summaryLayout.setTag(customerId);
            holder.addLayout.setTag(customerId);
            holder.checkInLayout.setTag(customerId);
            holder.customerCard.setTag(customerId);

            // Reset first because views are reused: without this, a row bound after a row locked
            // by someone else would keep the disabled state and the locked_by flag.
            holder.lockLayout.setEnabled(true);
            holder.addLayout.setTag(R.id.locked_by, Boolean.FALSE);

            // Column 16 holds the lock flag as text, parsed with Boolean.parseBoolean, so only
            // "true" in any case counts as locked; null means no lock information.
            Boolean lockState = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));

            if (employeeId != null) {
                if (lockState != null && lockState) {
                    Long lockedBy = cursor.isNull(17) ? null : cursor.getLong(17);
                    // Column 17 holds the id of the employee who locked the customer. A match
                    // means this user can unlock; any other value, null included, means another
                    // employee holds the lock.
                    if (AppUtils.idsEqual(employeeId, lockedBy)) {
                        holder.lockIcon.setImageResource(R.drawable.lock);
                        holder.lockIcon.setEnabled(true);
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                    } else {
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        holder.lockIcon.setImageResource(R.drawable.lock);
                        holder.lockIcon.setEnabled(false);
                        holder.lockLayout.setEnabled(true);
                        holder.addLayout.setEnabled(true);
                        // This flag is what makes the add action refuse with a toast instead of
                        // opening activities.
                        holder.addLayout.setTag(R.id.locked_by, Boolean.TRUE);
                    }
                } else {
                    holder.lockIcon.setImageResource(R.drawable.unlock);
                    holder.lockIcon.setEnabled(true);
                    holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                // With no employee id stored, the lock action is disabled, and no lock_action tag
                // is set for this bind.
                holder.lockLayout.setEnabled(false);
            }

            if (summaryEnabled) {
                holder.summaryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.summaryLayout.setVisibility(View.GONE);
            }

            holder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id comes from the tag set at the start of bindActions, not from a
                    // captured variable.
                    Long custLocalId = (Long) v.getTag();

                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent customerSummaryActivity = new Intent(context, CustomerSummaryActivity.class);
                        customerSummaryActivity.putExtra("_id", custLocalId);
                        context.startActivity(customerSummaryActivity);
                    }

                }
            });

            holder.lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Long custLocalId = (Long) v.getTag();
                    String custName = customerRepo.getCustomerName(custLocalId);
                    final ImageView lockedStateImage = (ImageView) v.findViewById(R.id.lockedStateBtn);
                    // The tag holds the string resource text for un_lock, lock or
                    // locked_by_other_emp, set above or flipped by confirmLockChange, and it is
                    // compared case-insensitively against the same resources.
                    String lockAction = (String) v.getTag(R.id.lock_action);

                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        if (lockAction.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            confirmLockChange(custLocalId, "Do you want to really unlock " + custName + "?", "Unlock",
                                    lockAction, lockedStateImage, v);
                        } else if (lockAction.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                        } else if (lockAction.equalsIgnoreCase(context.getString(R.string.lock))) {
                            // Locking goes ahead only when hasLockedCustomers returns true; a
                            // false result shows the maximum-locks message instead.
                            boolean lockStatus = customerRepo.hasLockedCustomers();
                            if (lockStatus) {
                                confirmLockChange(custLocalId, "Do you want to really lock " + custName + "?", "Lock",
                                        lockAction, lockedStateImage, v);
                            } else {
                                Toast.makeText(context, R.string.max_lock_in_customers_reached, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            boolean addJobStatus = preferences.getBoolean("addJob", true);
            boolean addFormStatus = preferences.getBoolean("addForm", true);

            // The add action is kept only if at least one activity type is visible and adding jobs
            // or forms is allowed; otherwise it is hidden. This method never makes it visible
            // again.
            if ((formActivityVisible || jobActivityVisible || workActivityVisible) && (addJobStatus || addFormStatus)) {
            } else {
                holder.addLayout.setVisibility(View.GONE);
            }

            holder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long custLocalId = (Long) v.getTag();
                    Boolean lockedByOther = (Boolean) v.getTag(R.id.locked_by);
                    if (lockedByOther != null && lockedByOther) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                    } else {
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            openCustomerActivity(custLocalId);
                        }
                    }
                }
            });

            // The switch shows checked only on the row whose id equals the stored
            // "checkInCustomer" preference.
            Long checkInCustomer = preferences.getLong("checkInCustomer");
            if (AppUtils.idsEqual(customerId, checkInCustomer)) {
                holder.checkInSwitch.setChecked(true);
            } else {
                holder.checkInSwitch.setChecked(false);
            }

            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchCompat checkInSwitch = v.findViewById(R.id.checkinoutButton);
                    Long custLocalId = (Long) v.getTag();
                    // Written on every tap, before any check can return early.
                    preferences.putString("isMonthPlan", "true");
                    if (AppUtils.isCheckInAllowed(context)) {
                        Long checkInCustomerId = preferences.getLong("checkInCustomer");
                        Customer checkInCustomer = customerRepo.getCustomerById(preferences.getLongOr("checkInCustomer", 0L));
                        // The gates run in order: check-in allowed, canProceedWithCheckIn for the
                        // currently checked-in id, then the start-work rule. Any failing gate ends
                        // the tap with no dialog.
                        if (!AppUtils.canProceedWithCheckIn(checkInCustomerId, context, null, null)) return;
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An unchecked switch means check in. If another customer is already
                        // checked in, a combined check-out-and-check-in dialog is shown; otherwise
                        // a plain check-in dialog. A checked switch means check out of this
                        // customer.
                        if (!checkInSwitch.isChecked()) {
                            String title;
                            if (checkInCustomerId != null && checkInCustomer != null && !AppUtils.idsEqual(checkInCustomerId, custLocalId)) {
                                title = context.getString(R.string.check_out_of) + " " + checkInCustomer.getName() + " "
                                        + context.getString(R.string.check_in_to) + " " + customerRepo.getCustomerById(custLocalId).getName();
                                AppUtils.showCheckOutAndCheckInDialog((Activity) context, callbacks, title, custLocalId, null, 2200);
                            } else {
                                title = context.getString(R.string.check_in_dialog) + " " + customerRepo.getCustomerById(custLocalId).getName();
                                AppUtils.showCheckInDialog((Activity) context, callbacks, title, custLocalId, null, 1202);
                            }
                        } else {
                            String title = context.getString(R.string.check_out_dialog) + " " + customerRepo.getCustomerById(custLocalId).getName();
                            AppUtils.showCheckOutDialog((Activity) context, callbacks, title, custLocalId, null, 4200);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Null and 0 ids are ignored, as is an id with no stored customer; otherwise the customer is
     * saved with visited set to TRUE.
     */
    private void markVisited(Long customerId) {
        if (customerId != null && customerId != 0) {
            Customer customer = customerRepo.getCustomerById(customerId);
            if (customer != null) {
                customer.setVisited(Boolean.TRUE);
                customerRepo.saveCustomerDefault(customer, null);
            }
        }
    }

    // Selectors containing "F" refer to fields of the customer profile form.
    public String resolveSelector(String selector, Long customerLocalId, Long localFormId) {
        // The key is the text between the first "<" and the first ">": "<5>" gives "5", which goes
        // to resolveFieldValue, while "<F12>" gives "F12", which is looked up in the form
        // identified by localFormId and layoutId. A form field with no value, or none found, gives
        // "".
        if (TextUtils.isEmpty(selector)) return "";
        String fieldKey = selector.substring(selector.indexOf("<", 0) + 1, selector.indexOf(">", 0));
        if (!selector.contains("F")) {
            return resolveFieldValue(fieldKey, customerLocalId);
        } else {
            FormField formField = formRepo.getFieldWithFormattedValue(localFormId, fieldKey, layoutId);
            if (formField != null) {
                return formField.getValue() != null ? formField.getValue() : "";
            }
        }
        return "";
    }

    /**
     * Marks the customer visited before navigating. In "viewRoutePlan" mode it opens
     * CustomerActivities with the customer's remote id, the route plan id and the name. Every
     * other mode opens CustomerOptionsActivity with the local id.
     */
    public void openCustomerActivity(long customerId) {
        markVisited(customerId);
        if (mode != null && mode.equals("viewRoutePlan")) {
            Intent intent = new Intent(context, CustomerActivities.class);
            Customer customer = customerRepo.getCustomerById(customerId);
            intent.putExtra(CustomerActivities.customerIdExtra, customer.getRemoteId());
            intent.putExtra(CustomerActivities.routeIdExtra, routePlanId);
            intent.putExtra(CustomerActivities.customerNameExtra, customer.getName());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId);
            context.startActivity(intent);
        }
    }

    /**
     * Marks the customer visited as soon as the dialog is shown, so the flag is saved even if the
     * user cancels. On confirm, it locks or unlocks the customer for employeeId according to
     * actionTag, swaps the icon, flips the lock_action tag so the next tap does the opposite
     * without a rebind, and starts a sync.
     */
    public void confirmLockChange(final Long customerId, String message, String lockButtonLabel,
                                  String actionTag, final ImageView lockImage, View imageParent) {
        markVisited(customerId);
        new AlertDialog.Builder(context).setTitle("Confirmation")
                .setMessage(message + "")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(lockButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent("actionClick", "CustomerLock", "From customers list",
                                getClass().getSimpleName());
                        // actionTag is the text the click handler read, so only un_lock or lock
                        // text changes anything; other text still logs and syncs.
                        if (actionTag.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerRepo.lockCustomer(customerId, false, employeeId);
                            lockImage.setImageResource(R.drawable.unlock);
                            imageParent.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (actionTag.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerRepo.lockCustomer(customerId, true, employeeId);
                            lockImage.setImageResource(R.drawable.lock);
                            imageParent.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        AppUtils.startSync(EffortApplication.getInstance().getApplicationContext(), "MonthPlansAdapter");
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    public void setCheckedListener(CheckedListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Binds one cursor row. It sets the type label and the checked-out state, fills the text rows,
     * and then picks one branch by mode: the picking modes show a selection checkbox,
     * "view_day_planer" and "viewRoutePlan" show completion state plus actions, and other modes
     * show actions only. Column 0 is the local customer id and column 2 the customer type id.
     */
    @Override
    public void bindView(CustomerViewHolder viewHolder, Cursor cursor) {
        Long customerId = cursor.getLong(0);
        String customerType;
        if (this.categoryCount > 0) {
            customerType = categoryRepo.getNameById(cursor.getInt(2));
            if (!TextUtils.isEmpty(customerType)) {
                // The length test uses the trimmed name but the cut uses the untrimmed one: a
                // 20-character name becomes its first 15 characters plus "...", 18 in all.
                if (customerType.trim().length() > 18) {
                    customerType = customerType.substring(0, 15) + "...";
                }
                viewHolder.typeText.setText(customerType);
            } else {
                viewHolder.typeText.setText(context.getString(R.string.uncategorized));
            }
        } else {
            viewHolder.typeText.setText(context.getString(R.string.uncategorized));
        }

        int checkedOutCount = customerRepo.countCheckedOutCustomers(customerId);
        // The context must implement RefreshListener, or the cast throws; the refresh runs on
        // every bind of such a row. The checkbox is disabled in both branches.
        viewHolder.dayPlanCheck.setOnCheckedChangeListener(null);
        if (checkedOutCount > 0) {
            viewHolder.dayPlanCheck.setEnabled(false);
            viewHolder.dayPlanCheck.setChecked(true);
            ((RefreshListener) context).onRefresh();
        } else {
            viewHolder.dayPlanCheck.setEnabled(false);
            viewHolder.dayPlanCheck.setChecked(false);
        }

        bindRows(cursor, viewHolder);
        if (mode != null && mode.equalsIgnoreCase("pick")) {
            viewHolder.viewButton.setVisibility(View.VISIBLE);
            viewHolder.viewButton.setTag(customerId);
        } else if (mode != null && mode.equalsIgnoreCase("pickFromReports")) {
            viewHolder.viewButton.setVisibility(View.GONE);
        }

        if ((mode != null && mode.equalsIgnoreCase("add_day_planer")) || (mode != null
                && mode.equalsIgnoreCase("pick_multi_customers"))
                || (mode != null && mode.equalsIgnoreCase("add_customers_to_route_plan"))) {
            viewHolder.customerCard.setTag(customerId);
            viewHolder.pickCheck.setVisibility(View.VISIBLE);
            viewHolder.actionLayout.setVisibility(View.GONE);
            viewHolder.dayPlanCheck.setVisibility(View.GONE);
            // The tag is updated before setChecked, so a listener left from an earlier bind of
            // this reused view writes the same value back under the new customer's key rather than
            // the old one.
            viewHolder.pickCheck.setTag("" + customerId);

            // Selections live in the static CustomersActivity.checkedMap map keyed by the
            // id as a string, so they survive scrolling and view reuse; an absent key means
            // unselected.
            Boolean pickState = CustomersActivity.checkedMap.get("" + customerId);
            viewHolder.pickCheck.setChecked(pickState != null && pickState);

            viewHolder.pickCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CustomersActivity.checkedMap.put((String) buttonView.getTag(), isChecked);
                }
            });
            // A selected row stays changeable only with multi-select on; in single-select mode its
            // checkbox is locked checked. Unselected rows get the enabled state a new holder has.
            if (pickState != null && pickState) {
                if (multiSelectEnabled) {
                    viewHolder.pickCheck.setEnabled(true);
                } else {
                    viewHolder.pickCheck.setEnabled(false);
                }
            } else {
                viewHolder.pickCheck.setEnabled(!startWorkMandatory || working);
            }

        } else if ((mode != null && mode.equalsIgnoreCase("view_day_planer"))) {
            viewHolder.pickCheck.setVisibility(View.GONE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheck.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheck.setTag("" + customerId);

            DayplanCustomerStatus dayplanCustomerMapping
                    = dayPlanRepo.findByDayPlanAndCustomer(dayPlanId, customerId);
            // A null mapping or a null completed flag both count as not completed.
            if ((dayplanCustomerMapping != null && dayplanCustomerMapping.getCompleted() != null)
                    && (dayplanCustomerMapping.getCompleted())) {
                viewHolder.dayPlanCheck.setChecked(true);
                // Completed rows can be unchecked only when incomplete customers are allowed in
                // the day plan.
                if (incompleteInDayPlan) {
                    viewHolder.dayPlanCheck.setEnabled(true);
                } else {
                    viewHolder.dayPlanCheck.setEnabled(false);
                }
            } else {
                // Uncompleted rows can be checked by hand only when completing by check-in is not
                // required.
                if (checkInToCompleteDayPlan) {
                    viewHolder.dayPlanCheck.setEnabled(false);
                } else {
                    viewHolder.dayPlanCheck.setEnabled(true);
                }
            }
            viewHolder.dayPlanCheck.setOnCheckedChangeListener(viewHolder);
            bindActions(cursor, viewHolder, customerId);
        } else if ((mode != null && mode.equals("viewRoutePlan"))) {
            viewHolder.pickCheck.setVisibility(View.GONE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheck.setVisibility(View.GONE);
            viewHolder.dayPlanCheck.setTag("" + customerId);

            // Route plan status is keyed by the customer's remote id and the route plan id, not by
            // the local id.
            Long customerRemoteId = customerRepo.getRemoteIdOf(customerId);
            CustomerStatus routePlanCustomer = routePlanRepo
                    .findByRouteAndCustomer(customerRemoteId, routePlanId);
            // The checkbox appears in this mode only for completed customers, and always disabled.
            if ((routePlanCustomer != null && routePlanCustomer.getCompleted() != null) &&
                    (routePlanCustomer.getCompleted())) {
                viewHolder.dayPlanCheck.setChecked(true);
                viewHolder.dayPlanCheck.setVisibility(View.VISIBLE);
                viewHolder.dayPlanCheck.setEnabled(false);
            }
            bindActions(cursor, viewHolder, customerId);
        } else {
            viewHolder.pickCheck.setVisibility(View.GONE);
            viewHolder.dayPlanCheck.setVisibility(View.GONE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);

            bindActions(cursor, viewHolder, customerId);
        }

        if (mode != null && mode.equalsIgnoreCase("sync_pending")) {
            Customer customer = customerRepo.getCustomerById(customerId);
            // Assumes the customer exists; a null result would throw here.
            if (customer.isSyncPending()) {
                viewHolder.syncPendingIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.syncPendingIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.syncPendingIcon.setVisibility(View.GONE);
        }

        // Runs last so it overrides any visibility bindActions set: the pick modes never show
        // actions or distance.
        if (mode != null && (mode.equals("pick") || "pickFromReports".equals(mode))) {
            viewHolder.checkInLayout.setVisibility(View.GONE);
            viewHolder.addLayout.setVisibility(View.GONE);
            viewHolder.lockLayout.setVisibility(View.GONE);
            viewHolder.actionHorizontalLayout.setVisibility(View.GONE);
            viewHolder.actionLayout.setVisibility(View.GONE);
            viewHolder.distanceText.setVisibility(View.GONE);
            viewHolder.summaryLayout.setVisibility(View.GONE);
        }

        View itemView = viewHolder.itemView;
    }

    /**
     * Each new holder parses the layout template and builds its row views in its constructor.
     */
    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cellView = inflater.inflate(R.layout.list_item_custom_customer, parent, false);
        return new CustomerViewHolder(cellView);
    }

    /**
     * Takes effect on the next bind of each row; rows already on screen are unchanged until
     * rebound.
     */
    public void setSortByDistance(boolean sortByDistance) {
        this.sortByDistance = sortByDistance;
    }

    /**
     * None of the arguments are used.
     */
    @Override
    public void onSyncRequested(String syncType, CheckInOutContinueOptionsDto continueOptions,
                                boolean isWithinRange, boolean isForceSync, CurrentLocationCallback callback) {
        notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Gets the clicked card view and a position from the holder's onClick.
     */
    public interface ItemClickListener {

        public void onItemClick(View view, int position);

    }

    /**
     * Gets the day-plan checkbox and its new state, only for changes that onCheckedChanged does
     * not refuse.
     */
    public interface CheckedListener {
        void onCheckChanged(View view, boolean isChecked);
    }

    /**
     * Holds the views of one card and builds its text rows once. It serves as both the card click
     * listener and the day-plan checkbox listener, forwarding to the adapter's listeners.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        private final LinearLayout customerCard;
        private final TextView distanceText;
        public TextView typeText;
        public CheckBox pickCheck;
        public CheckBox dayPlanCheck;
        public ImageView lockIcon;
        private LinearLayout rootLayout, actionLayout, lockLayout, addLayout, summaryLayout, actionHorizontalLayout;
        private LinearLayout checkInLayout;
        private SwitchCompat checkInSwitch;
        private ImageButton viewButton;
        private ImageView syncPendingIcon;

        public CustomerViewHolder(View cellView) {
            super(cellView);

            rootLayout = (LinearLayout) cellView.findViewById(R.id.rootLayout);
            actionLayout = (LinearLayout) cellView.findViewById(R.id.actionLayout);
            customerCard = (LinearLayout) cellView.findViewById(R.id.customer_card);
            addLayout = (LinearLayout) cellView.findViewById(R.id.addLayout);
            lockLayout = (LinearLayout) cellView.findViewById(R.id.lockLayout);
            summaryLayout = (LinearLayout) cellView.findViewById(R.id.summaryLayout);
            actionHorizontalLayout = (LinearLayout) cellView.findViewById(R.id.actionHorizontalLayout);
            syncPendingIcon = cellView.findViewById(R.id.customersSyncPending);
            // Writes the adapter-wide field, so the last holder created decides what bindActions
            // uses for every row.
            summaryEnabled = preferences.getBoolean("customerSummaryViewEnabled", false);
            // The weight sum grows by one for each of lock and summary that is shown: both give 4,
            // one gives 3, neither gives 2.
            if (customerLockEnabled && summaryEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4);
            } else if (summaryEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3);
            } else if (customerLockEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3);
            } else {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2);
            }
            checkInLayout = (LinearLayout) cellView.findViewById(R.id.checkInLayout);
            checkInSwitch = (SwitchCompat) cellView.findViewById(R.id.checkinoutButton);
            distanceText = (TextView) cellView.findViewById(R.id.distanceTextView);

            buildRows(rootLayout);

            TextView lockCustomerText = (TextView) cellView.findViewById(R.id.lockCustomerTextView);
            pickCheck = (CheckBox) cellView.findViewById(R.id.pickCustomerCheck);
            dayPlanCheck = (CheckBox) cellView.findViewById(R.id.dayPlanComplete);
            typeText = (TextView) cellView.findViewById(R.id.customerTypeTextView);
            viewButton = (ImageButton) cellView.findViewById(R.id.viewCustomerButton);
            lockIcon = (ImageView) cellView.findViewById(R.id.lockedStateBtn);

            // The day-plan checkbox starts disabled in both cases; bindView enables it where
            // the mode and state allow.
            if (startWorkMandatory && !working) {
                pickCheck.setEnabled(false);
                dayPlanCheck.setEnabled(false);
            } else {
                pickCheck.setEnabled(true);
                dayPlanCheck.setEnabled(false);
            }

            // Every mode gets the card click listener; only "view_day_planer" also listens to the
            // day-plan checkbox.
            if ((mode != null && mode.equalsIgnoreCase("add_day_planer"))
                    || (mode != null && mode.equalsIgnoreCase("pick_multi_customers")) ||
                    (mode != null && mode.equalsIgnoreCase("add_customers_to_route_plan"))) {
                customerCard.setOnClickListener(this);
            } else if (mode != null && mode.equalsIgnoreCase("view_day_planer")) {
                dayPlanCheck.setOnCheckedChangeListener(this);
                customerCard.setOnClickListener(this);
            } else {
                customerCard.setOnClickListener(this);
            }
        }

        // Row and cell views get ids from fixed bases so that bindRows can look them up again.
        private void buildRows(LinearLayout rootLayout) {
            // Splits the template into lines, one row each. Each line is split on "|" into
            // equal-weight cells, and each cell keeps its quote-stripped template and its
            // placeholder list as tags for bindRows. The row's cell count goes in the row tag. Any
            // exception stops building, and rows built so far are not attached.
            try {
                LinearLayout rowsLayout = new LinearLayout(context);
                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                rowsLayout.setId(R.id.rows_layout_id);

                // The stored template holds backslash-r-backslash-n as literal characters, so they
                // are turned into real newlines before lines are read.
                String formatted = mobileLayout.replace("\\r\\n", "\n");
                BufferedReader reader = new BufferedReader(new StringReader(formatted));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ArrayList<String> rowDefinitions = new ArrayList();

                String rowDef = "";
                while ((rowDef = reader.readLine()) != null) {
                    // An empty line still becomes a row, split into one empty cell whose
                    // placeholder list is null.
                    rowDefinitions.add(rowDef.trim());
                }

                // Shared through the adapter field; bindRows relies on it matching the rows added
                // here.
                rowCount = rowDefinitions.size();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    String rowDefinition = rowDefinitions.get(rowIndex);

                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setId(R.id.rows_layout_id + rowIndex + 180);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams rowLayoutParams
                            = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLayoutParams = applyMargins(rowLayoutParams);
                    rowLayout.setLayoutParams(rowLayoutParams);

                    // The "|" is escaped because split takes a regular expression; "<1>|<2>" gives
                    // two cells with weight 1 each.
                    String[] rowRawCells = rowDefinition.split("\\|");
                    int numOfCells = rowRawCells.length;
                    rowLayout.setWeightSum(rowRawCells.length);
                    rowLayout.setTag(rowRawCells.length);

                    for (int cellIndex = 0; cellIndex < numOfCells; cellIndex++) {
                        LinearLayout.LayoutParams cellParams
                                = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        cellParams.setMargins(10, 0, 12, 0);

                        String rawCell = rowRawCells[cellIndex];
                        String cellTag = "";
                        if (!TextUtils.isEmpty(rawCell)) {
                            // Removes every double quote, so the default template's outer quotes
                            // vanish from its first and last cells.
                            cellTag = rawCell.replace("\"", "").trim();
                        }

                        TextView cellView = new TextView(context);
                        cellView.setId(R.id.item_description_id + rowIndex + cellIndex);
                        cellView.setTag(cellTag);
                        cellView.setTag(R.id.item_selectors_id, parseTagKeys(cellTag));
                        cellView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                        rowLayout.addView(cellView, cellParams);
                    }
                    rowsLayout.addView(rowLayout);
                }

                rootLayout.addView(rowsLayout);
            } catch (Exception ex) {
            }
        }

        /**
         * Runs only while a CheckedListener is set. In "view_day_planer", a check made while
         * completing requires check-in, or an uncheck made while incomplete customers are not
         * allowed, disables the box and is not forwarded; the box keeps its new state. Every other
         * change goes to the listener.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkedListener != null) {
                if ((mode != null && mode.equalsIgnoreCase("view_day_planer") && isChecked
                        && checkInToCompleteDayPlan)) {
                    buttonView.setEnabled(false);
                } else if ((mode != null && mode.equalsIgnoreCase("view_day_planer") &&
                        !isChecked && !incompleteInDayPlan)) {
                    buttonView.setEnabled(false);
                } else {
                    checkedListener.onCheckChanged(buttonView, isChecked);
                }
            }
        }

        /**
         * Does nothing when no ItemClickListener is set.
         */
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
