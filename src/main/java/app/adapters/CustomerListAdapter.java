/*
 * Binds the rows of a customer cursor into RecyclerView cards and wires each card's actions: lock,
 * summary, add activity, add to today's day plan, check in or out, pick checkboxes and planned
 * visit times. The card's text lines come from a layout string whose items hold <n> and <Fn>
 * selectors. The constructor reads most settings and DAO singletons once. Each CustomerViewHolder
 * parses the layout into rows of TextViews when it is created, and bindView fills those rows for
 * each cursor row through bindRows and resolveSelector before applying the listMode-specific
 * controls and the lock state. Picks and map markers live in static CustomersActivity collections,
 * while planned times stay in pickedTimes.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivities;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.DayPlanActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.interfaces.TaskCompletionListener;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanAdditionalDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DayPlanAdditionalDetails;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The adapter is also its own WorkSyncListener, so the check-in and check-out flows started from a
 * card are handed this object, and onSyncRequested re-enables the shared check-in views and
 * rebinds every row.
 */
public class CustomerListAdapter extends CursorRecyclerAdapter<CustomerListAdapter.CustomerViewHolder> implements WorkSyncListener {

    /**
     * Receives card taps from every CustomerViewHolder through its onClick; while null, card taps
     * do nothing.
     */
    public OnItemClickListener itemClickListener;
    /**
     * This field, checkInLayout and checkInSwitch are overwritten by each CustomerViewHolder
     * constructor with that holder's views, so they refer to the most recently created card;
     * resetBottomViews and onSyncRequested re-enable only those views.
     */
    LinearLayout customerCardLayout;
    LinearLayout checkInLayout;
    SwitchCompat checkInSwitch;
    /**
     * Maps a customer id to a two-item list [from time, to time] in "HH:mm". Either picker
     * replaces the whole list, and a side not yet picked is stored as the text "null".
     */
    HashMap<Long, List> pickedTimes = new HashMap<>();
    /**
     * Mapped customer types; only their count is used, as selectedCount, to decide whether cards
     * show the type name from cursor column 2.
     */
    private final List<CustomerType> customerTypes;
    /**
     * When true, a customer already completed in the day plan keeps an enabled checkbox, so it can
     * be unchecked; when false, the box is disabled and unchecking it through the listener only
     * disables it.
     */
    private final boolean incompleteInDayPlan;
    /**
     * When true, a not-yet-completed customer's day plan checkbox is disabled at bind time, and a
     * check made in the box is not passed to onCheckedListener.
     */
    private final boolean checkInToCompleteDayPlan;
    /**
     * Controls whether the lock button is shown, which also changes the weight sum of the card's
     * action bar.
     */
    private final boolean customerLockEnabled;
    /**
     * With false, a pick checkbox that is already checked at bind time is disabled, so that pick
     * cannot be cleared from the list.
     */
    private final boolean multiSelectEnabled;

    static {
        new Handler();
    }

    /**
     * Host of the list: the check-in flows cast it to Activity, and viewRoutePlan mode casts it to
     * TaskCompletionListener, so it must be both whenever those paths run.
     */
    private Context context;
    public OnCheckedListener onCheckedListener;
    /**
     * Mode string from the caller. Tested values are "pick", "pickFromReports", "add_day_planer",
     * "pick_multi_customers", "add_customers_to_route_plan", "view_day_planer", "viewRoutePlan"
     * and "sync_pending". Some are compared with equalsIgnoreCase and some with exact equals, and
     * null falls through to the default card with all actions.
     */
    private String listMode;
    private WorkSyncListener syncListener;
    /**
     * Day plan whose per-customer completion status and additional details, such as saved visit
     * times, are read while binding the day plan modes.
     */
    private Long planId;
    private DayPlanCustomerDao dayPlanCustomerDao;
    private DayPlannerDao dayPlannerDao;
    private TerritoryDao territoryDao;
    private CustomerTypeDao customerTypeDao;
    private SettingsStore settingsStore;
    private CustomerRepository customerRepository;
    private FieldsDao fieldsDao;
    private FormSpecDao formSpecDao;
    private CustomerStatusDao customerStatusDao;
    private HomeScreenIconDao homeScreenIconDao;
    SignInModule signInModule;
    private SignInModuleDao signInModuleDao;
    private DayPlanAdditionalDao dayPlanAdditionalDao;
    private boolean displayDayPlanIcon;
    private boolean homeIconVisible;
    /**
     * Zero when customerTypes is null or empty, which puts the uncategorized label on every card.
     */
    private int selectedCount;
    /**
     * Current employee, compared with cursor column 17 to tell this employee's locks from others'
     * and passed to lockCustomer; when it is null the lock button is disabled.
     */
    private Long employeeId;
    /**
     * Card layout template: rows separated by the literal characters backslash-r-backslash-n,
     * items within a row separated by '|', and each item's text holding <n> or <Fn> selectors.
     */
    private String mobileLayout;
    /**
     * Form id passed to the field lookups for <Fn> selectors and to hasLocatedSelector.
     */
    private Long customerFormId;
    private long sortOrder;
    /**
     * Set from the day plan sort order in the constructor and changeable through setHideDistance;
     * read on each bind by bindRows.
     */
    private boolean hideDistance;
    /**
     * Number of lines in the parsed layout, blank lines included. Every holder's buildRows writes
     * it and bindRows uses it as the row loop bound.
     */
    private int rowCount;

    private boolean formActivityVisible;
    private boolean workActivityVisible;
    private boolean jobActivityVisible;
    /**
     * Read from settings in each holder constructor, so it stays false until the first holder
     * exists; bindLockState uses it to show or hide the summary button.
     */
    private boolean summaryEnabled = false;
    /**
     * Read in each holder constructor; the value 1 makes that holder reorder its action buttons.
     */
    private int swapMode;
    /**
     * When true, which is the default, a layout row whose items all resolve to empty text is
     * hidden.
     */
    boolean removeBlankLines;
    /**
     * This flag and working are read once, so a later change to the "working" setting reaches only
     * adapters built afterwards. While work is mandatory and not started, most card actions show a
     * toast instead of running.
     */
    boolean startWorkMandatory;
    boolean working;
    /**
     * When false, add_day_planer mode keeps pick checkboxes enabled even before work has started.
     */
    private boolean signInEnabled;
    /**
     * Route plan passed to the summary and activities screens; in viewRoutePlan mode it is also
     * used to look up each customer's route status.
     */
    private Long routePlanId;

    /**
     * Most settings are read once here, and the few read again per holder or per bind are marked
     * where they are read. DAO instances come from their getInstance calls.
     */
    public CustomerListAdapter(Context context, Cursor cursor, String listMode, Long planId, boolean multiSelectEnabledVal, Long referenceRoutePlanId) {
        super(context, cursor);
        this.context = context;
        this.listMode = listMode;
        // Passing this adapter as the sync listener makes the check-in flows report back through
        // onSyncRequested here.
        this.syncListener = this;
        this.planId = planId;
        dayPlanCustomerDao = DayPlanCustomerDao.getInstance(context);
        dayPlannerDao = DayPlannerDao.getInstance(context);
        territoryDao = TerritoryDao.getInstance(context);
        customerTypeDao = CustomerTypeDao.getInstance(context);
        settingsStore = SettingsStore.getInstance(context);
        customerRepository = CustomerRepository.getInstance(context);
        CheckInLocationDao.getInstance(context);
        LocationsDao.getInstance(context);

        fieldsDao = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        customerStatusDao = CustomerStatusDao.getInstance(context);
        homeScreenIconDao = HomeScreenIconDao.getInstance(context);
        signInModuleDao = SignInModuleDao.getInstance(context);
        dayPlanAdditionalDao=DayPlanAdditionalDao.getInstance(context);
        customerTypes = customerTypeDao.getMappedCustomerTypes();
        startWorkMandatory = settingsStore.getBoolean("startWorkMandatoryForActivities", false);
        working = settingsStore.getBoolean("working", false);
        // The sign-in module is looked up by a module number and the app id from
        // HomeScreenIconDao. A missing record counts as enabled.
        signInModule = signInModuleDao.findByModuleAndApp(2, homeScreenIconDao.getAppId());
        if(signInModule != null){
            signInEnabled = signInModule.isEnabled();
        }else{
            signInEnabled = true;
        }
        removeBlankLines = settingsStore.getBoolean("removeBlankLines", true);
        incompleteInDayPlan = settingsStore.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = settingsStore.getBoolean("checkInToCompleteDayPlan", false);
        customerLockEnabled = settingsStore.getBoolean("enableCustomerLock", true);
        multiSelectEnabled = multiSelectEnabledVal;
        displayDayPlanIcon = settingsStore.getBoolean("displayDayplanIconInCustomerModule", false);
        homeIconVisible = homeScreenIconDao.isVisible(38);
        if (customerTypes == null) {
            selectedCount = 0;
        } else {
            selectedCount = customerTypes.size();
        }
        employeeId = settingsStore.getLong("employeeId");

        mobileLayout = settingsStore.getString("customerMobileLayout");
        // The fallback also applies when the saved value is the two-character text "". After
        // parsing, it gives three rows: <1> (name), <12> (secondary phone), and a line of street,
        // landmark, country, type label, title, phone, email, pin code and area with city, per the
        // codes in resolveFieldValue.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        // Customer form id, found by form purpose and used for the <Fn> field lookups.
        customerFormId = formSpecDao.findIdByPurpose(4);
        // Any non-zero saved sort order hides the distance text on every card.
        sortOrder = settingsStore.getLongOr("customerSortOrderForDayPlan", 0L);
        if (sortOrder != 0) {
            hideDistance = true;
        } else {
            hideDistance = false;
        }
        formActivityVisible = settingsStore.getBoolean("formActivityVisibility", true);
        workActivityVisible = settingsStore.getBoolean("workActivityVisibility", true);
        jobActivityVisible = settingsStore.getBoolean("jobActivitiyVisibility", true);
        routePlanId = referenceRoutePlanId;
        parentContext = context;
    }

    /**
     * Joins the non-null cursor columns 7, 8, 9, 19, 10, 11, 12, 13, 14 and 15, in that order,
     * with ", ". Only null is skipped, so empty strings still add a separator. Column 14 gets a
     * leading newline, so with only column 7 "Main Rd", 14 "12.9" and 15 "77.5" the result is
     * "Main Rd, \n12.9, 77.5". When every column is null it returns "".
     */
    private String buildAddressLine(Cursor cursor) {
        List<String> address = new ArrayList<>();
        if (!cursor.isNull(7)) {
            address.add(cursor.getString(7));
        }
        if (!cursor.isNull(8)) {
            address.add(cursor.getString(8));
        }
        if (!cursor.isNull(9)) {
            address.add(cursor.getString(9));
        }
        if (!cursor.isNull(19)) {
            address.add(cursor.getString(19));
        }
        if (!cursor.isNull(10)) {
            address.add(cursor.getString(10));
        }
        if (!cursor.isNull(11)) {
            address.add(cursor.getString(11));
        }
        if (!cursor.isNull(12)) {
            address.add(cursor.getString(12));
        }
        if (!cursor.isNull(13)) {
            address.add(cursor.getString(13));
        }
        if (!cursor.isNull(14)) {
            address.add("\n" + cursor.getString(14));
        }
        if (!cursor.isNull(15)) {
            address.add(cursor.getString(15));
        }
        return TextUtils.join(", ", address);
    }

    /**
     * Sets all four margins from dimension resources and returns the same params object it was
     * given, so callers may ignore the return value.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // Collects the <...> selectors of an item; null when the item has none.
    private ArrayList<String> extractTags(String item) {
        ArrayList<String> tags = null;
        int open = 0, close = 0;
        boolean first = true;
        // An item with a '<' but no closing '>', such as "a<b", yields an empty list rather than
        // null.
        if (item.contains("<")) {
            tags = new ArrayList<String>();

            // Trace for "<1> - <F3>": the first pass finds open 0 and close 2 and adds "<1>"; the
            // next finds open 6 and close 9 and adds "<F3>"; the third finds no '<' after index 7,
            // so open becomes -1 and the loop ends.
            do {
                // The first pass searches from 0, and later passes search from one past the
                // previous '<', so the same tag is not found twice.
                open = item.indexOf('<', first ? open : open + 1);
                close = open > -1 ? item.indexOf('>', open) : -1;

                if (open > -1 && close > -1) {
                    // Stepping back to the last '<' before the '>' keeps only the innermost
                    // opener, so "<<5>" yields "<5>".
                    open = item.lastIndexOf('<', close);
                    tags.add(item.substring(open, close + 1));
                }

                first = false;
            } while (open > -1);
        }

        return tags;
    }

    /**
     * Maps a numeric selector code to one customer property and loads the customer by id on every
     * call, so each selector of each bound row costs its own load. An empty code, a missing
     * customer, an unknown code or a null property gives "".
     */
    private String resolveFieldValue(String item, Long customerId) {
        String tagItem = "";
        if (!TextUtils.isEmpty(item)) {
            Customer customer = customerRepository.getCustomerById(customerId);
            if (customer != null) {
                switch (item) {
                    case "1":
                        if (customer.getName() != null)
                            tagItem = customer.getName();
                        break;
                    case "2":
                        if (customer.getCustomerNo() != null)
                            tagItem = customer.getCustomerNo();
                        break;
                    case "3":
                        if (customer.getFirstName() != null)
                            tagItem = customer.getFirstName();
                        break;
                    case "4":
                        // Area and city are joined as "area, city", and only the city has to be
                        // non-null for this case to produce text.
                        if (customer.getCity() != null) {
                            tagItem = customer.getArea() + ", " + customer.getCity();
                        }
                        break;

                    case "5":
                        if (customer.getStreet() != null) {
                            tagItem = customer.getStreet();
                        }
                        break;

                    case "6":
                        if (customer.getLandmark() != null) {
                            tagItem = customer.getLandmark();
                        }
                        break;
                    case "7":
                        if (customer.getCountry() != null) {
                            tagItem = customer.getCountry();
                        }
                        break;

                    case "8":
                        if (customer.getPinCode() != null) {
                            tagItem = customer.getPinCode();
                        }
                        break;

                    case "9":
                        if (customer.getTitle() != null) {
                            tagItem = customer.getTitle();
                        }
                        break;
                    case "10":
                        if (customer.getPhone() != null) {
                            tagItem = customer.getPhone();
                        }
                        break;

                    case "11":
                        if (customer.getEmail() != null) {
                            tagItem = customer.getEmail();
                        }
                        break;
                    case "12":
                        if (customer.getSecondaryPhone() != null) {
                            tagItem = customer.getSecondaryPhone();
                        }
                        break;

                    case "13":
                        if (customer.getRemarks() != null) {
                            tagItem = customer.getRemarks();
                        }
                        break;
                    case "14":
                        // Latitude and longitude become text by concatenation, so 12.97 becomes
                        // "12.97".
                        if (customer.getLatitude() != null) {
                            tagItem = customer.getLatitude() + "";
                        }
                        break;

                    case "15":
                        if (customer.getLongitude() != null) {
                            tagItem = customer.getLongitude() + "";
                        }
                        break;

                    case "16":
                        if (customer.getCompany() != null) {
                            tagItem = customer.getCompany();
                        }
                        break;
                    case "17":
                        if (customer.getTerritoryName() != null) {
                            tagItem = customer.getTerritoryName();
                        }
                        break;

                    case "18":
                        if (customer.getCustomerTypeName() != null) {
                            tagItem = customer.getCustomerTypeName();
                        }
                        break;
                    case "19":
                        if (customer.getLastName() != null) {
                            tagItem = customer.getLastName();
                        }
                        break;
                    case "20":
                        if (customer.getCustomerStatus() != null) {
                            tagItem = customer.getCustomerStatus();
                        }
                        break;
                    case "21":
                        if (customer.getSecondaryName() != null) {
                            tagItem = customer.getSecondaryName();
                        }
                        break;
                    case "22":
                        if (customer.getCustomerTypeLabel() != null) {
                            tagItem = customer.getCustomerTypeLabel();
                        }
                        break;
                    case "23":
                        // A type id of 0 or null gives "Uncategorized". Otherwise whatever
                        // getNameById returns becomes the result, null included, and bindRows
                        // turns a null result into "".
                        Integer customerTypeId = customer.getCustomerTypeId();
                        if (customerTypeId == null || customerTypeId == 0) {
                            tagItem = "Uncategorized";
                        } else {
                            tagItem = this.customerTypeDao.getNameById(customerTypeId);
                        }
                        break;
                    case "24":
                        // With a territory id the name comes from TerritoryDao; without one the
                        // result stays "".
                        if (customer.getTerritoryId() != null)
                            tagItem = territoryDao.getName(customer.getTerritoryId());
                        break;
                }
            }
        }
        return tagItem;
    }

    /**
     * Adds the customer to today's day plan and creates that plan when none exists for today's
     * date. In both branches the customers are marked in use and DayPlanActivity is opened on the
     * plan.
     */
    private void addCustomerToDayPlan(long customerId) {

        String today = AppUtils.formatDate(Calendar.getInstance().getTime());
        if (dayPlannerDao.hasDayPlannerForDate(today)) {
            Long dayPlanId = dayPlannerDao.getLatestIdByDate(today);
            StringBuilder existingCustomersBuilder = new StringBuilder();
            // Worked example: with stored ids "5,12", adding 7 gives "5,12,7" and adding 12 leaves
            // "5,12". A plan with no customers starts its list with just the new id.
            if (dayPlannerDao.countCustomers(dayPlanId) > 0) {
                String prevIds = dayPlannerDao.getCustomerIds(dayPlanId);
                existingCustomersBuilder.append(prevIds);
                // Each id is matched whole within the comma-joined id list, so id 12 is not taken
                // as present when only 112 is in it.
                if (!("," + existingCustomersBuilder + ",").contains("," + customerId + ",")) {
                    existingCustomersBuilder.append(",");
                    existingCustomersBuilder.append("" + customerId);
                }
            } else {
                existingCustomersBuilder.append(customerId);
            }

            // Every id in the list is passed to setInUseByIds, the earlier ones as well as the new
            // one.
            customerRepository.setInUseByIds(existingCustomersBuilder.toString(), true);
            dayPlannerDao.updateLocalCustomerIds(dayPlanId, existingCustomersBuilder.toString(), true);
            Intent intent = new Intent(context, DayPlanActivity.class);
            intent.putExtra("_id", dayPlanId);
            context.startActivity(intent);
        } else {
            DayPlanner dayPlannerModel = new DayPlanner();
            dayPlannerModel.setDate(today);

            // An id of 0 is still written into the new plan's id list but is not marked in use.
            if (customerId != 0) {
                customerRepository.setInUseByIds("" + customerId, true);
            }
            dayPlannerModel.setLocalCustomerIds("" + customerId);
            dayPlannerModel.setLocalCustomEntityIds("");

            // The new plan starts undeleted and dirty, with all four timestamps set to now.
            dayPlannerModel.setDeleted(false);

            dayPlannerModel.setLocalCreatedTime(new Date());
            dayPlannerModel.setLocalModifiedTime(new Date());
            dayPlannerModel.setRemoteCreatedTime(new Date());
            dayPlannerModel.setRemoteModifiedTime(new Date());
            dayPlannerModel.setDirty(true);
            dayPlannerDao.saveDayPlanner(dayPlannerModel, null);
            Toast.makeText(context, "Day plan created.", Toast.LENGTH_LONG).show();
            // The new plan's id is read back as the latest plan for today's date.
            Long dayPlanId = dayPlannerDao.getLatestIdByDate(today);
            Intent intent = new Intent(context, DayPlanActivity.class);
            intent.putExtra("_id", dayPlanId);
            context.startActivity(intent);
        }
    }

    /**
     * Takes the text between the first '<' and the first '>' as the field id and returns
     * FieldSpecDao's hasSelectorOfType18 for that form and field; empty input gives false. Callers
     * pass tags from extractTags, which always hold both brackets, and input without them makes
     * substring throw.
     */
    private boolean hasLocatedSelector(long formId, String item) {
        if (!TextUtils.isEmpty(item)) {
            String fieldId = item.substring(item.indexOf('<', 0) + 1, item.indexOf('>', 0));
            return FieldSpecDao.getInstance(context).hasSelectorOfType18(formId, fieldId);
        }
        return false;
    }

    /**
     * Returns true for the address-like codes 4 to 11 and 22, the ones bindRows pairs with the
     * locate icon and the location label. A form field id such as "F3" never matches.
     */
    private boolean isLocationSelector(String item) {
        if (!TextUtils.isEmpty(item)) {
            String fieldId = item.substring(item.indexOf('<', 0) + 1, item.indexOf('>', 0));
            switch (fieldId) {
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
     * Walks the rows built by buildRows and replaces each selector in an item's stored template
     * with its resolved value. It also toggles the locate icon and location label for address
     * selectors, hides rows left blank, and then shows or hides the distance text.
     */
    private void bindRows(Cursor cursor, CustomerViewHolder holder) {
        LinearLayout rowsLayout = (LinearLayout) holder.rootLayout.findViewById(R.id.rows_layout_id);
        Long formId = cursor.getLong(cursor.getColumnIndexOrThrow("local_form_id"));
        Long customerId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        if (rowsLayout != null) {
            for (int i = 0; i < rowCount; i++) {
                // Row ids follow the same formula as buildRows. A blank layout line got no row, so
                // the lookup returns null, its item count is 0, and its visibility is left alone.
                LinearLayout row = (LinearLayout) rowsLayout.findViewById(R.id.rows_layout_id + i + 180);
                int itemCount;
                if (row == null) {
                    itemCount = 0;
                } else {
                    itemCount = (Integer) row.getTag();
                }
                boolean allItemsBlank = true;
                for (int j = 0; j < itemCount; j++) {
                    // The lookup is scoped to the row, and within row i the item ids differ by j,
                    // so each lookup finds that row's own item.
                    TextView rowItem = (TextView) row.findViewById(R.id.item_description_id + i + j);
                    // The plain tag keeps the unresolved template, so every bind starts from the
                    // template and not from the previous customer's text.
                    String rowItemText = (String) rowItem.getTag();
                    ArrayList<String> selectors = (ArrayList<String>) rowItem.getTag(R.id.item_selectors_id);
                    boolean hasLocation = false;
                    if (selectors != null) {
                        if (selectors.size() > 0) {
                            String resolvedValue;
                            for (String item : selectors) {
                                resolvedValue = resolveSelector(item, customerId, formId);
                                if (resolvedValue == null) {
                                    resolvedValue = "";
                                }
                                if (isLocationSelector(item)) {
                                    hasLocation = true;
                                    // Child 2j+1 is the ImageView added right after item j's
                                    // TextView in buildRows.
                                    ImageView view = (ImageView) row.getChildAt(2 * j + 1);
                                    if (customerRepository.hasLocation(customerId)) {
                                        view.setVisibility(View.VISIBLE);
                                    } else {
                                        view.setVisibility(View.GONE);
                                    }
                                }

                                // Worked example: the template "<5>, <6>" with street "MG Rd" and
                                // no landmark becomes "MG Rd, ". replace fills every occurrence of
                                // the tag, so a selector repeated within one item is filled each
                                // time.
                                rowItemText = rowItemText.replace(item, resolvedValue);
                            }
                        }
                    }
                    // An item counts as blank only if it resolves to no text at all. For instance,
                    // "<5>, <6>" with both values empty still leaves ", ", so its row stays
                    // visible. With removeBlankLines off, every row that has items is shown.
                    if (!TextUtils.isEmpty(rowItemText) || !removeBlankLines) {
                        allItemsBlank = false;
                    }
                    if (rowItem != null) {
                        rowItem.setText(rowItemText);

                        if (hasLocation) {
                            // Latitude and longitude come from cursor columns 14 and 15. A
                            // non-numeric value makes parseDouble throw out of bindView, since
                            // nothing on this path catches it.
                            String addressLine = buildAddressLine(cursor);
                            String strLatitude = cursor.getString(14);
                            String strLongitude = cursor.getString(15);
                            Double latitude = null;
                            Double longitude = null;
                            if (!TextUtils.isEmpty(strLatitude)) {
                                latitude = Double.parseDouble(strLatitude);
                            }
                            if (!TextUtils.isEmpty(strLongitude)) {
                                longitude = Double.parseDouble(strLongitude);
                            }
                            // The label is set only when work has started or is not required, and
                            // never in pick or pickFromReports mode.
                            if ((startWorkMandatory && working) || !startWorkMandatory) {
                                if (listMode == null || (listMode != null && !listMode.equals("pick") && !"pickFromReports".equals(listMode))) {
                                    AppUtils.setLocationLabel(context, rowItem, row, addressLine, cursor.getString(3), latitude, longitude, !TextUtils.isEmpty(addressLine));
                                }
                            }
                        }
                    }

                }
                if (allItemsBlank) {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }

                } else {
                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (hideDistance) {
            holder.distanceText.setVisibility(View.GONE);
        } else {
            // Worked example: column 5 is divided by 1000 and shown with one decimal, so 2345
            // shows "2.3 km"; a null hides the text.
            if (cursor.isNull(5)) {
                holder.distanceText.setVisibility(View.GONE);
            } else {
                float distance = cursor.getFloat(5);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(String.format("%.1f km", distance / 1000));
            }
        }
    }

    /**
     * Tags the action views with the customer id so their listeners read the id from the clicked
     * view. It sets the lock icon and lock_action tag from cursor columns 16 and 17, shows the
     * summary button per summaryEnabled, and installs the add-to-day-plan, summary, lock,
     * add-activity and check-in listeners. Any exception stops the rest of this row's binding.
     */
    private void bindLockState(Cursor cursor, CustomerViewHolder holder, Long customerId) {
        try {
            holder.lockLayout.setTag(customerId);
            holder.summaryLayout.setTag(customerId);
            holder.addToDayPlanLayout.setTag(customerId);
            holder.addLayout.setTag(customerId);
            holder.checkInLayout.setTag(customerId);
            holder.customerCard.setTag(customerId);
            holder.lockLayout.setEnabled(true);
            // This resets the locked_by tag for a recycled holder; only the two locked branches
            // below set it to true.
            holder.addLayout.setTag(R.id.locked_by, false);
            Boolean isLocked;
            if (cursor.isNull(16)) {
                isLocked = null;
            } else {
                // Boolean.parseBoolean treats "true" in any letter case as locked and any other
                // non-null text as unlocked.
                isLocked = Boolean.parseBoolean(cursor.getString(16));
            }
            if (employeeId != null) {
                if (isLocked != null && isLocked) {
                    Long lockedBy = null;
                    if (!cursor.isNull(17)) {
                        lockedBy = cursor.getLong(17);
                    }
                    // Three outcomes reach the lock listener through the lock_action tag: locked
                    // by this employee (un_lock), locked by someone else (locked_by_other_emp), or
                    // not locked (lock). The listener compares against the same string resources,
                    // so both sides must keep using them.
                    if (AppUtils.isSameId(employeeId, lockedBy)) {
                        holder.lockIcon.setImageResource(R.drawable.lock);
                        holder.lockIcon.setEnabled(true);
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        holder.addLayout.setTag(R.id.locked_by, true);
                    } else {
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        holder.lockIcon.setImageResource(R.drawable.lock);
                        holder.lockIcon.setEnabled(false);
                        holder.lockLayout.setEnabled(true);
                        holder.addLayout.setEnabled(true);
                        holder.addLayout.setTag(R.id.locked_by, true);
                    }
                } else {
                    holder.lockIcon.setImageResource(R.drawable.unlock);
                    holder.lockIcon.setEnabled(true);
                    holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                // Without an employee id the lock button is disabled, and this path does not set
                // its lock_action tag.
                holder.lockLayout.setEnabled(false);
            }

            if (summaryEnabled) {
                holder.summaryLayout.setVisibility(View.VISIBLE);

            } else {
                holder.summaryLayout.setVisibility(View.GONE);
            }

            holder.addToDayPlanLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Long customerId = (Long) v.getTag();
                    String custName = customerRepository.getCustomerNameById(customerId);
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        // A customer already planned for today only gets a toast. Otherwise a
                        // confirmation dialog, which tapping outside cannot dismiss, leads to
                        // addCustomerToDayPlan.
                        boolean isCustomerPlannedToday = dayPlannerDao.isCustomerPlannedToday(customerId);
                        if (isCustomerPlannedToday) {
                            Toast.makeText(context, "You have already added " + custName + " to day plan", Toast.LENGTH_LONG).show();
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Confirmation")
                                    .setMessage("Are you sure you want to add " + custName + " to Dayplan")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            addCustomerToDayPlan(customerId);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show().setCanceledOnTouchOutside(false);
                        }
                    }
                }
            });

            holder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long customerId = (Long) v.getTag();
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        // In viewRoutePlan mode the summary opens with the route plan action, the
                        // customer's plan id, routePlanId and the name; other modes pass only the
                        // id.
                        if (listMode != null && listMode.equals("viewRoutePlan")) {
                            Customer customer = customerRepository.getCustomerById(customerId);
                            Intent customerSummaryIntent = new Intent(context, CustomerSummaryActivity.class);
                            customerSummaryIntent.setAction("viewRoutePlan");
                            customerSummaryIntent.putExtra("_id", customerId);
                            customerSummaryIntent.putExtra(CustomerActivities.EXTRA_PLAN_ID, customer.getPlanId());
                            customerSummaryIntent.putExtra(CustomerActivities.EXTRA_ROUTE_PLAN_ID, routePlanId);
                            customerSummaryIntent.putExtra(CustomerActivities.EXTRA_CUSTOMER_NAME, customer.getName());

                            context.startActivity(customerSummaryIntent);
                        } else {
                            Intent intent = new Intent(context, CustomerSummaryActivity.class);
                            intent.putExtra("_id", customerId);
                            context.startActivity(intent);
                        }
                    }
                }
            });

            holder.lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long customerId = (Long) v.getTag();
                    String customerName = customerRepository.getCustomerName(customerId);
                    ImageView lockIconView = (ImageView) v.findViewById(R.id.lockedStateBtn);
                    String action = (String) v.getTag(R.id.lock_action);
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        // The action read from the view's tag decides the branch. Unlock and lock
                        // go through confirmLockChange, while a customer locked by another
                        // employee only gets a toast.
                        if (action.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            confirmLockChange(customerId, "Do you want to really unlock " + customerName + "?", "Unlock", action, lockIconView, v);
                        } else if (action.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                        } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                            // Locking goes ahead only when hasLockedCustomers returns true;
                            // otherwise the maximum-lock toast is shown.
                            if (customerRepository.hasLockedCustomers()) {
                                confirmLockChange(customerId, "Do you want to really lock " + customerName + "?", "Lock", action, lockIconView, v);
                            } else {
                                Toast.makeText(context, R.string.max_lock_in_customers_reached, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
            });
            boolean isAddJobEnabled = settingsStore.getBoolean("addJob", true);
            boolean isAddFormEnabled = settingsStore.getBoolean("addForm", true);
            // The add button is hidden unless at least one of the form, job or work activities is
            // visible and adding jobs or forms is enabled; both add flags are read from settings
            // on every bind.
            if ((formActivityVisible || jobActivityVisible || workActivityVisible) && (isAddJobEnabled || isAddFormEnabled)) {

            } else {
                holder.addLayout.setVisibility(View.GONE);
            }
            holder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long customerId = (Long) v.getTag();
                    // This checks the repository's current lock state rather than the tags set
                    // above, so a lock made after binding still blocks opening the customer.
                    if (customerRepository.isLocked(customerId)) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                    } else {
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            openCustomer(customerId);
                        }
                    }
                }
            });

            // The checked-in customer id is read from settings on every bind. The card whose id
            // matches shows the switch on and the check-out label.
            Long checkInCustId = settingsStore.getLong("checkInCustomer");
            boolean checkedIn = AppUtils.isSameId(customerId, checkInCustId);
            if (checkedIn) {
                holder.customerCard.setClickable(true);
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
                holder.checkInText.setText(R.string.check_out);
            } else {
                holder.customerCard.setClickable(true);
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
                holder.checkInText.setText(R.string.check_in);
            }
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card and check-in controls are disabled first so a second tap cannot
                    // start another flow. The locked and start-work branches re-enable them, but
                    // the GPS and canCheckIn exits return with them still disabled until the row
                    // is bound again or the shared views are reset.
                    holder.customerCard.setClickable(false);
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);
                    SwitchCompat checkInSwitch = (SwitchCompat) v.findViewById(R.id.checkinoutButton);
                    checkInSwitch.setEnabled(false);
                    final Long customerId = (Long) v.getTag();
                    if (!AppUtils.isGpsEnabled(context)) {
                        return;
                    }

                    final Long oldCheckInCustId = settingsStore.getLong("checkInCustomer");
                    // A missing stored id falls back to 0 for this lookup, so checkInCustomer can
                    // be null, and the combined prompt below is then not used.
                    Customer checkInCustomer = customerRepository.getCustomerById(settingsStore.getLongOr("checkInCustomer", 0L));
                    if (customerRepository.isLocked(customerId)) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                        holder.customerCard.setClickable(true);
                        holder.checkInLayout.setClickable(true);
                        holder.checkInLayout.setEnabled(true);
                        checkInSwitch.setEnabled(true);
                        return;
                    }
                    // canCheckIn receives the previously checked-in id and this customer's id, and
                    // its result alone decides whether to go on.
                    boolean canCheckIn = AppUtils.canCheckIn(oldCheckInCustId, context, null, customerId);
                    if (!canCheckIn) {
                        return;
                    }

                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        holder.customerCard.setClickable(true);
                        holder.checkInLayout.setClickable(true);
                        holder.checkInLayout.setEnabled(true);
                        checkInSwitch.setEnabled(true);
                        return;
                    }
                    // The switch still shows its bound state here. Unchecked starts check-in, or
                    // check-out-then-in when a different customer is checked in; checked starts
                    // check-out. Each flow gets its own request code and this adapter as listener.
                    if (!checkInSwitch.isChecked()) {
                        if ((oldCheckInCustId != null && checkInCustomer != null) && (!AppUtils.isSameId(oldCheckInCustId, customerId))) {
                            String text = context.getString(R.string.check_out_of) + " " + checkInCustomer.getName() + " " + context.getString(R.string.check_in_to) + " " + customerRepository.getCustomerById(customerId).getName();
                            AppUtils.startCheckOutAndIn((Activity) context, syncListener, text, customerId, null, 2200);
                        } else {
                            String text = context.getString(R.string.check_in_dialog) + " " + customerRepository.getCustomerById(customerId).getName();
                            AppUtils.startCheckIn((Activity) context, syncListener, text, customerId, null, 1202);
                        }
                    } else {
                        String text = context.getString(R.string.check_out_dialog) + " " + customerRepository.getCustomerById(customerId).getName();
                        AppUtils.startCheckOut((Activity) context, syncListener, text, customerId, null, 4200);
                    }

                }
            });
        } catch (Exception e) {
            // a row that cannot be bound keeps its current state
        }
    }

    /**
     * Runs only when the loadMap setting is on and isCustomersFragment is off, and draws into the
     * static CustomersActivity map state. Markers are keyed by display title, meaning name plus
     * distance, so a title already in selectedKeys adds nothing, and a null googleMap also stops
     * before any marker is added.
     */
    private void addMapMarker(Cursor cursor) {

        if (!settingsStore.getBoolean("isCustomersFragment", false) &&
                settingsStore.getBoolean("loadMap", false)) {
            String title = cursor.getString(1);
            String displayTitle;
            if (cursor.isNull(5)) {
                displayTitle = title + "(N/A)";
            } else {
                // Worked example: title "Acme" with distance 1500 gives "Acme(1.5 km)", and a null
                // distance gives "Acme(N/A)".
                displayTitle = title + "(" + String.format("%.1f km", cursor.getFloat(5) / 1000) + ")";
            }
            Long customerId = cursor.getLong(0);
            Double latitude = cursor.getDouble(14);
            Double longitude = cursor.getDouble(15);
            if ((latitude != null && longitude != null) && (latitude != 0 && longitude != null)) {
                LatLng coordinates = new LatLng(latitude, longitude);
                MarkerOptions markerOptions;
                if (CustomersActivity.googleMap == null || CustomersActivity.selectedKeys.contains(displayTitle)) {
                    return;
                } else {
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
                    markerOptions = new MarkerOptions();
                    markerOptions.title(displayTitle);
                    markerOptions.position(coordinates);
                    markerOptions.icon(bitmapDescriptor);
                }

                Marker marker = CustomersActivity.googleMap.addMarker(markerOptions);

                // Comparing selectedKeys' size before and after the add shows whether the key was
                // new; only a new key caches the marker and raises loadCount.
                int oldSize = CustomersActivity.selectedKeys.size();
                CustomersActivity.selectedKeys.add(displayTitle);
                int newSize = CustomersActivity.selectedKeys.size();

                if (oldSize != newSize) {
                    CustomersActivity.markerCache.add(marker);
                    CustomersActivity.loadCount++;
                }

                // Once loadCount passes 5, the oldest cached marker is removed from mapMarkers and
                // from the map, and the first key in selectedKeys' iteration order is dropped. The
                // sixth new marker raises loadCount to 6, and this eviction brings it back to 5.
                if (CustomersActivity.loadCount > 5) {
                    List<String> list = new LinkedList<String>(CustomersActivity.selectedKeys);
                    if (CustomersActivity.markerCache.size() > 0) {
                        CustomersActivity.mapMarkers.remove(CustomersActivity.markerCache.get(0));
                        CustomersActivity.markerCache.get(0).remove();
                        CustomersActivity.markerCache.remove(0);
                        String tempStr = list.get(0);
                        CustomersActivity.selectedKeys.remove(tempStr);
                        CustomersActivity.loadCount--;
                    }
                }

                // idLookup ties the map marker's id to the customer so the info-window listener
                // can open that customer.
                CustomersActivity.idLookup.put(marker.getId(), customerId);

                CustomersActivity.mapMarkers.add(marker);

                // The listener is set again for every marker added, and the map keeps the last
                // one. Each version does the same idLookup lookup, so it serves all markers.
                CustomersActivity.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Long paramCheckInId = CustomersActivity.idLookup.get(marker.getId());
                        if (paramCheckInId != 0) {
                            Intent intent = new Intent(context, CustomerActivity.class);
                            intent.putExtra("_id", paramCheckInId);
                            // The parent-activity extra is added only when the adapter was built
                            // inside CustomersActivity.
                            if (parentContext instanceof CustomersActivity) {
                                intent.putExtra("myParentActivity", "CustomersActivity");
                            }
                            context.startActivity(intent);
                        }
                    }
                });
            }
            // The camera is fitted around every marker in mapMarkers on each bind that reaches
            // this point, even when this row added no marker.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (CustomersActivity.mapMarkers.size() != 0) {
                for (Marker m : CustomersActivity.mapMarkers) {
                    builder.include(m.getPosition());
                }
                // Bounds are fitted into the map view with 5 pixels of padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 5);
                CustomersActivity.googleMap.animateCamera(cu);
            }
        }
    }

    /**
     * Marks the customer visited and saves it; a null or 0 id, or an id with no stored customer,
     * is skipped.
     */
    private void touchCustomer(Long customerId) {
        if (customerId != null && customerId != 0) {
            Customer customer = customerRepository.getCustomerById(customerId);
            if (customer != null) {
                customer.setVisited(true);
                customerRepository.saveCustomerDefault(customer, null);
            }
        }
    }

    /**
     * Returns the live map, so picks made later also appear in what the caller holds.
     */
    public HashMap<Long, List> getPickedTimes() {
        return pickedTimes;
    }

    /**
     * Takes the text between the brackets of a tag and resolves it. An item containing 'F' goes to
     * the form field lookup with an id such as "F3" and yields the field's display value, while
     * any other item goes to resolveFieldValue. A missing field or a null display value gives "".
     */
    public String resolveSelector(String item, Long customerId, Long formId) {
        String tagItem = "";
        if (!TextUtils.isEmpty(item)) {
            String fieldId = item.substring(item.indexOf('<', 0) + 1, item.indexOf('>', 0));
            if (!item.contains("F")) {
                tagItem = resolveFieldValue(fieldId, customerId);
            } else {
                FormField field = fieldsDao.getFieldWithFormattedValue(formId, fieldId, customerFormId);
                if (field != null) {
                    tagItem = field.getDisplayValue() != null ? field.getDisplayValue() : tagItem;
                }
            }
        }
        return tagItem;
    }

    /**
     * Marks the customer visited and then opens a screen. viewRoutePlan mode opens
     * CustomerActivities with the plan id, routePlanId and name; other modes open the customer
     * options screen with the fill-for-customers action.
     */
    public void openCustomer(final long customerId) {
        touchCustomer(customerId);

        if (listMode != null && listMode.equals("viewRoutePlan")) {
            Customer customer = customerRepository.getCustomerById(customerId);
            Intent intent = new Intent(context, CustomerActivities.class);
            intent.putExtra(CustomerActivities.EXTRA_PLAN_ID, customer.getPlanId());
            intent.putExtra(CustomerActivities.EXTRA_ROUTE_PLAN_ID, routePlanId);
            intent.putExtra(CustomerActivities.EXTRA_CUSTOMER_NAME, customer.getName());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId);
            intent.putExtra("myParentActivity", "CustomersActivity");

            context.startActivity(intent);
        }

    }

    /**
     * Marks the customer visited before the dialog opens, so cancelling still saves the visit. On
     * confirm it locks or unlocks per the action, then updates the icon and lock_action tag on the
     * clicked views directly, so the row shows the new state without a rebind. The "no" button
     * only closes the dialog.
     */
    public void confirmLockChange(final Long id, String message, String buttonLabel, final String action, final ImageView lockedState, final View view) {
        touchCustomer(id);
        new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("" + message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.logEvent("actionClick", "CustomerLock", "From customers list", getClass().getSimpleName());
                        if (action.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerRepository.lockCustomer(id, false, employeeId);
                            lockedState.setImageResource(R.drawable.unlock);
                            view.setTag(R.id.lock_action, context.getString(R.string.lock));

                        } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerRepository.lockCustomer(id, true, employeeId);
                            lockedState.setImageResource(R.drawable.lock);
                            view.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        AppUtils.logLockUpdate(EffortApplication.getAppContext().getApplicationContext(), "LockUpdateInCustomerLayoutAdapter");
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Re-enables the shared check-in views and rebinds every row. Rebinding rereads
     * checkInCustomer and updates each card's switch and label.
     */
    @Override
    public void onSyncRequested(String trigger, CheckInOutContinueOptionsDto continueOptions, boolean showSuccessMsg, boolean repeatChecks, CurrentLocationCallback currentLocationCallback) {

        if (checkInLayout != null && checkInSwitch != null) {
            customerCardLayout.setClickable(true);
            checkInLayout.setClickable(true);
            checkInLayout.setEnabled(true);
            checkInSwitch.setEnabled(true);
        }
        notifyDataSetChanged();

    }

    /**
     * Does the same re-enabling without a rebind, and does nothing until a holder has been
     * created.
     */
    public void resetBottomViews() {
        if (checkInLayout != null && checkInSwitch != null) {
            customerCardLayout.setClickable(true);
            checkInLayout.setClickable(true);
            checkInLayout.setEnabled(true);
            checkInSwitch.setEnabled(true);
        }
    }

    /**
     * Holds the same object as context; it is read only to check whether the host is
     * CustomersActivity when a map marker's info window is tapped.
     */
    Context parentContext;

    /**
     * Re-enables the check-in controls for a recycled holder and fills the type label and layout
     * rows. It then applies the listMode-specific controls, the lock state, the sync icon and the
     * map marker. In viewRoutePlan mode it signals completion once the last position is bound.
     */
    @Override
    public void bindView(final CustomerViewHolder holder, Cursor cursor) {
        int listSize = getItemCount();
        holder.customerCard.setClickable(true);
        holder.checkInLayout.setClickable(true);
        holder.checkInLayout.setEnabled(true);
        holder.checkInSwitch.setEnabled(true);
        final Long customerId = cursor.getLong(0);
        if (selectedCount > 0) {
            String typeName = customerTypeDao.getNameById(cursor.getInt(2));
            if (!TextUtils.isEmpty(typeName)) {
                // Worked example: a 20-character type name becomes its first 15 characters plus
                // "...". Names of 18 or fewer characters after trimming are shown whole.
                if (typeName.trim().length() > 18) {
                    typeName = typeName.substring(0, 15) + "...";
                }
                holder.customerTypeText.setText(typeName);
            } else {
                holder.customerTypeText.setText(context.getString(R.string.uncategorized));
            }
        } else {
            holder.customerTypeText.setText(context.getString(R.string.uncategorized));
        }

       bindRows(cursor, holder);

        // The planned-visit-time row appears only in add_day_planer mode with the planned-visit
        // setting on, and that setting is read on every bind.
        if (listMode != null && listMode.equalsIgnoreCase("add_day_planer")
                && (settingsStore.getBoolean("enablePlannedVisitTimeForCustomersInDayPlanKey", false))) {
            holder.planVisitLayout.setVisibility(View.VISIBLE);
        } else {
            holder.planVisitLayout.setVisibility(View.GONE);
        }


        // These listeners are replaced on every bind so each one captures this row's customer id.
        holder.pickFromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromTime(holder, customerId);
            }
        });

        holder.pickToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickToTime(holder, customerId);
            }
        });

        if (displayDayPlanIcon && homeIconVisible) {
            holder.addToDayPlanLayout.setVisibility(View.VISIBLE);
        } else {
            holder.addToDayPlanLayout.setVisibility(View.GONE);
        }
        // Modes other than pick and pickFromReports leave the view button as it was.
        if (listMode != null && listMode.equalsIgnoreCase("pick")) {
            holder.viewButton.setVisibility(View.VISIBLE);
            holder.viewButton.setTag(customerId);
        } else if (listMode != null && listMode.equalsIgnoreCase("pickFromReports")) {
            holder.viewButton.setVisibility(View.GONE);
        }
        if ((listMode != null && listMode.equalsIgnoreCase("add_day_planer")) ||
                (listMode != null && (listMode.equalsIgnoreCase("pick_multi_customers") ||
                        (listMode != null && (listMode.equalsIgnoreCase("add_customers_to_route_plan")))))) {
            holder.customerCard.setTag(customerId);
            holder.pickCheck.setVisibility(View.VISIBLE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.dayPlanCheck.setVisibility(View.GONE);
            // Picks are kept in the static CustomersActivity.checkedMap, keyed by the id as text.
            // The tag is updated before setChecked, so a listener left from an earlier bind writes
            // the new state under this row's id and not under the previous customer's.
            holder.pickCheck.setTag("" + customerId);
            Boolean value = CustomersActivity.checkedMap.get("" + customerId);
            if (value != null && value) {
                holder.pickCheck.setChecked(true);
                // For picked customers, times saved for this plan fill the labels. Customers
                // already completed in the plan get their time pickers disabled.
                DayPlanAdditionalDetails dayPlanAdditionalDetails=dayPlanAdditionalDao.getByDayPlanAndCustomer(customerId,planId);
                if(dayPlanAdditionalDetails !=null) {
                    if (dayPlanAdditionalDetails.getFromTime() != null || dayPlanAdditionalDetails.getToTime() != null) {
                        holder.pickFromText.setText("From " + dayPlanAdditionalDetails.getFromTime());
                    } else {
                        holder.pickFromText.setText("From");
                    }

                    if (dayPlanAdditionalDetails.getFromTime() != null || dayPlanAdditionalDetails.getToTime() != null) {
                        holder.pickToText.setText("To " + dayPlanAdditionalDetails.getToTime());
                    } else {
                        holder.pickToText.setText("To");
                    }
                }
                DayplanCustomerStatus dayplanCustomerStatus=dayPlanCustomerDao.findByDayPlanAndCustomer(planId,customerId);
                if(dayplanCustomerStatus != null && dayplanCustomerStatus.getCompleted() !=null && dayplanCustomerStatus.getCompleted()==true) {
                    holder.pickFromText.setEnabled(false);
                    holder.pickToText.setEnabled(false);
                }else{
                    holder.pickFromText.setEnabled(true);
                    holder.pickToText.setEnabled(true);
                }

            } else {
                // Unpicked rows clear the time tags, so pickToTime sees no from-time for them.
                holder.pickCheck.setChecked(false);
                holder.pickFromText.setTag(null);
                holder.pickToText.setTag(null);
                holder.pickFromText.setText("From");
                holder.pickToText.setText("To");
            }
            holder.pickCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String customerId = (String) buttonView.getTag();
                    CustomersActivity.checkedMap.put(customerId, isChecked);
                }
            });
            // Only checked boxes are touched here; in single-select mode they are disabled so the
            // pick stays.
            if (value != null && value) {
                if (multiSelectEnabled) {
                    holder.pickCheck.setEnabled(true);
                } else {
                    holder.pickCheck.setEnabled(false);
                }
            }
        } else if (listMode != null && listMode.equalsIgnoreCase("view_day_planer")) {
            holder.pickCheck.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.dayPlanCheck.setVisibility(View.VISIBLE);
            // The holder itself listens on this box in view_day_planer mode, so setChecked below
            // can call onCheckedListener when the stored state differs from the box's current
            // state.
            holder.dayPlanCheck.setTag(customerId + "");

            DayplanCustomerStatus dayplanCustomerStatus = dayPlanCustomerDao.findByDayPlanAndCustomer(planId, customerId);
            // A completed customer shows checked and can be unchecked only with
            // incompleteInDayPlan. An incomplete one shows unchecked and is locked when
            // checkInToCompleteDayPlan is on.
            if (dayplanCustomerStatus != null && dayplanCustomerStatus.getCompleted() != null && dayplanCustomerStatus.getCompleted() == true) {
                holder.dayPlanCheck.setChecked(true);
                if (incompleteInDayPlan) {
                    holder.dayPlanCheck.setEnabled(true);
                } else {
                    holder.dayPlanCheck.setEnabled(false);
                }
            } else {
                holder.dayPlanCheck.setChecked(false);
                if (checkInToCompleteDayPlan) {
                    holder.dayPlanCheck.setEnabled(false);
                } else {
                    holder.dayPlanCheck.setEnabled(true);
                }
            }

            bindLockState(cursor, holder, customerId);
        } else if (listMode != null && listMode.equals("viewRoutePlan")) {
            holder.pickCheck.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.dayPlanCheck.setVisibility(View.GONE);
            holder.dayPlanCheck.setTag(customerId + "");

            // Route status is looked up by the customer's remote id and routePlanId. Only a
            // completed status shows the box, checked and disabled.
            CustomerStatus customerStatus = customerStatusDao.findByRouteAndCustomer(customerRepository.getRemoteIdOf(customerId), routePlanId);
            if (customerStatus != null && customerStatus.getCompleted() != null && customerStatus.getCompleted() == true) {
                holder.dayPlanCheck.setChecked(true);
                holder.dayPlanCheck.setVisibility(View.VISIBLE);
                holder.dayPlanCheck.setEnabled(false);
            }
            bindLockState(cursor, holder, customerId);
        } else {
            holder.pickCheck.setVisibility(View.GONE);
            holder.dayPlanCheck.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.VISIBLE);
            bindLockState(cursor, holder, customerId);
        }
        // In sync_pending mode the pending icon shows for customers whose record is dirty; every
        // other mode hides it.
        if (listMode != null && listMode.equalsIgnoreCase("sync_pending")) {
            Customer customer = customerRepository.getCustomerById(customerId);
            if (customer.isDirty()) {
                holder.syncPendingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.syncPendingIcon.setVisibility(View.GONE);
            }
        } else {
            holder.syncPendingIcon.setVisibility(View.GONE);
        }


        // Both pick modes hide every action, the distance and the summary, leaving only the card
        // text and the checkbox or view button.
        if (listMode != null && (listMode.equals("pick") || "pickFromReports".equals(listMode))) {
            holder.checkInLayout.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
            holder.lockLayout.setVisibility(View.GONE);
            holder.actionHorizontalLayout.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.distanceText.setVisibility(View.GONE);
            holder.summaryLayout.setVisibility(View.GONE);

        }
        View itemView = holder.itemView;

        addMapMarker(cursor);

        if(listMode !=null && listMode.equalsIgnoreCase("viewRoutePlan")) {
            // This fires each time the final position is bound, including after scrolling back to
            // it, and needs context to implement TaskCompletionListener.
            if (cursor.getPosition() == listSize - 1) {
                ((TaskCompletionListener) context).onTaskDone();
            }
        }
    }

    /**
     * Each inflated card goes through the CustomerViewHolder constructor, which builds the layout
     * rows for that card.
     */
    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_custom_customer, viewGroup, false);

        return new CustomerViewHolder(view);
    }

    /**
     * Takes effect on rows bound after the call; cards already on screen keep their distance until
     * rebound.
     */
    public void setHideDistance(boolean hideDistance) {
        this.hideDistance = hideDistance;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnCheckedListener {
        void onChecked(View view, boolean checked);
    }

    /**
     * Holds one card's views. Its constructor also writes adapter state (summaryEnabled, swapMode,
     * rowCount and the shared check-in fields) and builds the layout rows. It handles card taps
     * and, in view_day_planer mode, day plan checkbox changes.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private LinearLayout rootLayout;
        private LinearLayout actionLayout;
        private final LinearLayout customerCard;
        private LinearLayout addLayout;
        private LinearLayout addToDayPlanLayout;
        private LinearLayout summaryLayout;
        private LinearLayout lockLayout;
        private LinearLayout actionHorizontalLayout;
        private ImageView syncPendingIcon;
        private LinearLayout planVisitLayout;
        private LinearLayout checkInLayout;
        private SwitchCompat checkInSwitch;
        private final TextView distanceText;

        public TextView checkInText;
        public CheckBox pickCheck;
        public CheckBox dayPlanCheck;
        public TextView customerTypeText;
        private ImageButton viewButton;
        public ImageView lockIcon;
        private TextView pickFromText;
        private TextView pickToText;

        public CustomerViewHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
            actionLayout = (LinearLayout) view.findViewById(R.id.actionLayout);
            customerCard = (LinearLayout) view.findViewById(R.id.customer_card);
            addLayout = (LinearLayout) view.findViewById(R.id.addLayout);
            addToDayPlanLayout = (LinearLayout) view.findViewById(R.id.addToDpLayout);
            lockLayout = (LinearLayout) view.findViewById(R.id.lockLayout);
            summaryLayout = (LinearLayout) view.findViewById(R.id.summaryLayout);
            actionHorizontalLayout= (LinearLayout) view.findViewById(R.id.actionHorizontalLayout);
            syncPendingIcon = (ImageView) view.findViewById(R.id.customersSyncPending);
            summaryEnabled =settingsStore.getBoolean("customerSummaryViewEnabled", false);
            swapMode = settingsStore.getInt("swapCheckInAndAddActivityButtonInCustomers", 0);
            planVisitLayout=(LinearLayout)view.findViewById(R.id.planVisitTime);
            // The weight sum counts the action buttons shown: 4 with both lock and summary, 3 with
            // one of them, and 2 with neither.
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

            checkInLayout = (LinearLayout) view.findViewById(R.id.checkInLayout);
            checkInSwitch = (SwitchCompat) view.findViewById(R.id.checkinoutButton);

            customerCardLayout = customerCard;
            CustomerListAdapter.this.checkInLayout = checkInLayout;
            CustomerListAdapter.this.checkInSwitch = checkInSwitch;

            // bringToFront moves a view to the end of its parent's children. If these views share
            // one parent, the sequence leaves them ordered lock, add, summary after the other
            // buttons.
            if(swapMode == 1) {
                lockLayout.bringToFront();
                summaryLayout.bringToFront();
                addLayout.bringToFront();
                summaryLayout.bringToFront();
            }
            distanceText = (TextView) view.findViewById(R.id.distanceTextView);
            buildRows(rootLayout);
            TextView lockText = (TextView) view.findViewById(R.id.lockCustomerTextView);
            checkInText = (TextView) view.findViewById(R.id.checkinCustomerTextView);
            pickCheck = (CheckBox) view.findViewById(R.id.pickCustomerCheck);
            dayPlanCheck = (CheckBox) view.findViewById(R.id.dayPlanComplete);
            customerTypeText = (TextView) view.findViewById(R.id.customerTypeTextView);
            viewButton = (ImageButton) view.findViewById(R.id.viewCustomerButton);
            lockIcon = (ImageView) view.findViewById(R.id.lockedStateBtn);
            pickFromText = (TextView) view.findViewById(R.id.pickFromTime);
            pickToText = (TextView) view.findViewById(R.id.pickToTime);
            // While work is mandatory and not started, both boxes start disabled, except the pick
            // box in add_day_planer mode when sign-in is disabled.
            if ((startWorkMandatory && !working)) {
                if (listMode != null && listMode.equalsIgnoreCase("add_day_planer") && !signInEnabled) {
                    pickCheck.setEnabled(true);
                    dayPlanCheck.setEnabled(false);
                } else {
                    pickCheck.setEnabled(false);
                    dayPlanCheck.setEnabled(false);
                }
            } else {
                pickCheck.setEnabled(true);
                dayPlanCheck.setEnabled(true);
            }
            // Every mode sets the card click listener; only view_day_planer also listens on the
            // day plan checkbox.
            if ((listMode != null && listMode.equalsIgnoreCase("add_day_planer")) ||
                    (listMode != null && listMode.equalsIgnoreCase("pick_multi_customers")) ||
                    (listMode != null && listMode.equalsIgnoreCase("add_customers_to_route_plan"))) {
                customerCard.setOnClickListener(this);
            } else if (listMode != null && listMode.equalsIgnoreCase("view_day_planer")) {
                dayPlanCheck.setOnCheckedChangeListener(this);
                customerCard.setOnClickListener(this);
            } else {
                customerCard.setOnClickListener(this);
            }
        }

        /**
         * Parses mobileLayout into one horizontal row per non-blank line, with a TextView for each
         * '|'-separated item followed by a locate ImageView. The rows go under a vertical layout
         * with the id bindRows looks up. Each item keeps its template and selector list in tags,
         * and each row keeps its item count in its tag.
         */
        private void buildRows(LinearLayout rootLayout) {
            try {
                LinearLayout rowsLayout = new LinearLayout(context);
                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                rowsLayout.setId(R.id.rows_layout_id);
                // Literal backslash-r-backslash-n sequences become real line breaks before lines
                // are read, and each line is trimmed.
                String mobileContent = mobileLayout.replace("\\r\\n", "\n");
                String line;
                BufferedReader bufferedReader = new BufferedReader(new StringReader(mobileContent));
                ByteArrayOutputStream mResultData = new ByteArrayOutputStream();
                List<String> rows = new ArrayList<>();
                while ((line = bufferedReader.readLine()) != null) {
                    rows.add(line.trim());
                }

                // Blank lines are counted, so row index i stays the same in buildRows and
                // bindRows.
                rowCount = rows.size();
                for (int i = 0; i < rowCount; i++) {
                    line = rows.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        LinearLayout row = new LinearLayout(context);
                        // bindRows finds rows by this same id formula; a blank line gets no row
                        // with its id.
                        row.setId(R.id.rows_layout_id + i + 180);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        applyMargins(rowParams);
                        row.setLayoutParams(rowParams);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        String[] items = line.split("\\|");

                        int itemCount = items.length;
                        row.setWeightSum(items.length);
                        // The row's tag holds its item count, which bindRows reads to loop over
                        // the items.
                        row.setTag(items.length);
                        for (int j = 0; j < itemCount; j++) {
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            // Margins are raw pixels, 10 on the left and 12 on the right, and the
                            // icon below is likewise 84 by 84 pixels.
                            labelParams.setMargins(10, 0, 12, 0);
                            String itemContent = items[j];
                            if (!TextUtils.isEmpty(itemContent)) {
                                // Quote marks are removed and the text trimmed, so the quotes
                                // around the default layout disappear from the first and last
                                // items.
                                itemContent = itemContent.replace("\"", "").trim();
                            }
                            TextView item = new TextView(context);
                            item.setId(R.id.item_description_id + i + j);
                            item.setTag(itemContent);
                            ArrayList<String> tags = extractTags(itemContent);
                            item.setTag(R.id.item_selectors_id, tags);
                            ImageView imageView = new ImageView(context);
                            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
                                    84, 84, 1);
                            imageView.setImageResource(R.drawable.ic_work_locate);
                            // Each tag overwrites the icon's visibility, so the last tag decides:
                            // for ["<F2>", "<1>"] only "<1>" matters. An item with no tags keeps
                            // the icon's default visibility.
                            if (tags != null) {
                                for (String tag : tags) {
                                    if (hasLocatedSelector(customerFormId, tag)) {
                                        imageView.setVisibility(View.VISIBLE);
                                    } else {
                                        imageView.setVisibility(View.GONE);
                                    }
                                }
                            }
                            item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            row.addView(item, labelParams);
                            row.addView(imageView, imageLp);
                        }


                        rowsLayout.addView(row);
                    }
                }

                rootLayout.addView(rowsLayout);
            } catch (Exception e) {
                // the card is shown without the configured rows
            }

        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (onCheckedListener != null) {
                if (((listMode != null && listMode.equalsIgnoreCase("view_day_planer")) && isChecked == true) && checkInToCompleteDayPlan) {
                    buttonView.setEnabled(false);
                } else if (((listMode != null && listMode.equalsIgnoreCase("view_day_planer")) && isChecked == false) && !incompleteInDayPlan) {
                    buttonView.setEnabled(false);
                } else {
                    onCheckedListener.onChecked(buttonView, isChecked);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Opens a 24-hour picker starting at the current time. The chosen time goes into the label,
     * into the label's tag as "HH:mm", and into pickedTimes together with the current to-time tag.
     * The returned label text is the one before the dialog, since the pick arrives later.
     */
    public String pickFromTime(final CustomerViewHolder holder, final long customerId) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                SimpleDateFormat timeFormat24Hours = new SimpleDateFormat("HH:mm");

                Date date = AppUtils.buildTime(selectedHour, selectedMinute);
                String time24Hours = timeFormat24Hours.format(date);
                holder.pickFromText.setTag(time24Hours);
                holder.pickFromText.setText("From " + String.format("%02d:%02d", selectedHour, selectedMinute));
                holder.pickFromText.setTextColor(context.getResources().getColor(R.color.accent_blueGray));
                List<String> pickedtime = new ArrayList<>();
                pickedtime.add(0, String.valueOf(holder.pickFromText.getTag()));
                // With no to-time picked yet, String.valueOf on the null tag stores the text
                // "null".
                pickedtime.add(1, String.valueOf(holder.pickToText.getTag()));
                pickedTimes.put(customerId, pickedtime);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.show();
        return holder.pickFromText.getText().toString();
    }

    /**
     * Accepts a to-time only after a from-time is set and only when it is strictly later, then
     * records the pair in pickedTimes the same way pickFromTime does.
     */
    public String pickToTime(final CustomerViewHolder holder, final long customerId) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                if (holder.pickFromText.getTag() == null) {
                    Toast.makeText(context, "Please select Planned Visit From Time before selecting Planned Visit To Time.", Toast.LENGTH_SHORT).show();
                } else {
                    String fromTime = String.valueOf(holder.pickFromText.getTag());
                    // Worked example: deleting the colon at index 2 turns "09:30" into 930 and a
                    // pick of 10:15 into 1015. Since 930 < 1015 it is accepted; an equal or
                    // earlier time shows the toast and changes nothing.
                    int fromTimeInt = Integer.parseInt(new StringBuilder(fromTime).deleteCharAt(2).toString());
                    fromTime = String.format("%02d:%02d", selectedHour, selectedMinute);
                    int toTimeInt = Integer.parseInt(new StringBuilder(fromTime).deleteCharAt(2).toString());
                    if (fromTimeInt < toTimeInt) {
                        SimpleDateFormat timeFormat24Hours = new SimpleDateFormat("HH:mm");
                        Date date = AppUtils.buildTime(selectedHour, selectedMinute);
                        String time24Hours = timeFormat24Hours.format(date);
                        holder.pickToText.setTag(time24Hours);
                        holder.pickToText.setText("To " + String.format("%02d:%02d", selectedHour, selectedMinute));
                        holder.pickToText.setTextColor(context.getResources().getColor(R.color.accent_blueGray));
                        List<String> pickedToTime = new ArrayList<>();
                        pickedToTime.add(0, String.valueOf(holder.pickFromText.getTag()));
                        pickedToTime.add(1, String.valueOf(holder.pickToText.getTag()));
                        pickedTimes.put(customerId, pickedToTime);
                    } else {
                        Toast.makeText(context, "Planned Visit From Time should be less than Planned Visit To Time.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.show();
        return holder.pickToText.getText().toString();
    }

    /**
     * Replaces the single tap listener that every card reports to.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
