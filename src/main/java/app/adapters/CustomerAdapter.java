/*
 * Binds a mixed list of customers and custom entities for one day plan into RecyclerView cards.
 * Each ViewHolder builds a grid of TextViews from the customerMobileLayout template once.
 * onBindViewHolder then picks a path by item type: bindCustomer and bindCustomerActions for
 * customers, or bindEntity and bindEntityActions for entities. These fill the template tags
 * through resolveTag and wire the lock, summary, add and check-in buttons. Most flags are read
 * from SettingsStore in the constructor, but check-in state is reread from settings on every bind
 * and tap. The adapter passes itself to the check-in dialogs as the WorkSyncListener, so
 * onSyncRequested can rebind every row.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.ApprovalItem;
import in.dorsanex.effortplus.CustomEntityOptionsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySettingsStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanAdditionalDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import in.dorsanex.effortplus.dao.DayPlanEntityStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DayPlanAdditionalDetails;
import in.dorsanex.effortplus.model.DayPlanCustomEntityStatusDto;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> implements WorkSyncListener {

    /**
     * Rows of the list; getItemType() of 1 marks a customer, and any other value is treated as a
     * custom entity whose getItemId() is looked up in CustomEntityDao.
     */
    ArrayList<ApprovalItem> items;
    /**
     * Static, so it is shared by every instance of this adapter. The constructor resets it to 0
     * and then sets it to the index of the checked-in item, and each bind of a checked-in row
     * overwrites it with that row's position.
     */
    public static int checkedPosition;
    public CustomerCheckListener customerCheckListener;
    public EntityCheckListener entityCheckListener;
    public EntityClickListener entityClickListener;
    public CustomerClickListener customerClickListener;
    private Context context;
    /**
     * Holds this adapter as a WorkSyncListener so the anonymous click listeners can hand it to the
     * AppUtils dialogs; inside those listeners, this would refer to the listener instead.
     */
    private WorkSyncListener self;
    /**
     * Set from settings in each ViewHolder constructor, not in the adapter constructor, so it only
     * has its configured value once at least one holder exists; onBindViewHolder always runs after
     * onCreateViewHolder, so binding sees it set.
     */
    private boolean summaryViewEnabled = false;
    /**
     * Number of template rows built by buildRows; every holder is built from the same
     * mobileLayout, so one shared count is enough for bindCustomer to walk the rows of any holder.
     */
    private int rowCount;
    boolean enforceCheckIn;
    private int swapCheckInAndAdd;
    private DayPlanCustomerDao dayPlanCustomerDao;
    private DayPlanEntityStatusDao dayPlanEntityStatusDao;
    private DayPlannerDao dayPlannerDao;
    private String checkedCustomers = "";
    private String checkedEntities = "";
    /**
     * The entity currently being bound; onBindViewHolder sets it right before bindEntity and
     * bindEntityActions, which read it instead of taking it as an argument, so those two must only
     * be called in that order from the entity branch.
     */
    private CustomEntityDto currentEntity;
    /**
     * Local ids of the customer and the custom entity that settings record as checked in, with 0
     * meaning none; the check-in click handlers refresh the other one from settings before
     * comparing.
     */
    private Long checkInCustomerId = 0L, checkInEntityId = 0L, dayPlanId;
    private final List<CustomerType> customerTypes;
    private CustomerTypeDao customerTypeDao;
    private TerritoryDao territoryDao;
    private Long employeeId;
    private SettingsStore settingsStore;
    private CustomEntitySettingsStore customEntitySettingsStore;
    private CustomerRepository customerRepository;
    CustomEntitySpecStore customEntitySpecStore;
    private DayPlanner dayPlanner;
    private CustomEntityDao customEntityRepository;
    boolean working;
    /**
     * Template text for the customer card: rows separated by the literal characters backslash r
     * backslash n, cells in a row separated by a pipe, double quotes ignored, and each <n> or <Fn>
     * tag replaced by a value at bind time.
     */
    private String mobileLayout;
    boolean startWorkMandatory;
    SignInModule signInModule;
    /**
     * Defaults to true when no sign-in module record exists; when false it lifts the start-work
     * requirement for the summary button and for location links.
     */
    boolean moduleEnabled;
    private boolean removeBlankLines;
    private FieldsDao fieldsDao;
    private Long customerFormId;
    private FormSpecDao formSpecDao;
    private final boolean incompleteInDayPlan;
    private final boolean checkInToCompleteDayPlan;
    private final boolean customerLockEnabled;
    /**
     * Number of mapped customer types; when it is 0, every customer row shows the uncategorized
     * label without looking up its type.
     */
    private int categoryCount;
    HomeScreenIconDao homeScreenIconDao;
    SignInModuleDao signInModuleDao;
    private boolean formActivityVisible;
    private boolean workActivityVisible;
    private boolean jobActivityVisible;
    private DayPlanAdditionalDao dayPlanAdditionalDao;
    private boolean sortByOrder;
    private long sortOrder;
    Context appContext;

    /**
     * Reads all display flags once from SettingsStore, so a settings change made while the adapter
     * lives is not reflected until a new adapter is built, except check-in state, which is reread
     * at bind and click time.
     */
    public CustomerAdapter(Context context, ArrayList<ApprovalItem> items, Long dayPlanId) {

        this.items = items;
        checkedPosition = 0;
        this.context = context;
        this.self = this;
        this.dayPlanId = dayPlanId;
        dayPlanCustomerDao = DayPlanCustomerDao.getInstance(context);
        dayPlanEntityStatusDao = DayPlanEntityStatusDao.getInstance(context);
        dayPlannerDao = DayPlannerDao.getInstance(context);
        // The day plan is loaded once here; bindCustomer uses its local id, and the check-in
        // handlers read its customer and entity id lists from this same object.
        dayPlanner = dayPlannerDao.getDayPlannerById(dayPlanId);
        territoryDao = TerritoryDao.getInstance(context);
        customerTypeDao = CustomerTypeDao.getInstance(context);
        settingsStore = SettingsStore.getInstance(context);
        customEntitySettingsStore = CustomEntitySettingsStore.getInstance(context);
        customerRepository = CustomerRepository.getInstance(context);
        customEntitySpecStore = CustomEntitySpecStore.getInstance(context);
        customEntityRepository = CustomEntityDao.getInstance(context);
        fieldsDao = FieldsDao.getInstance(context);
        formSpecDao = FormSpecDao.getInstance(context);
        homeScreenIconDao = HomeScreenIconDao.getInstance(context);
        signInModuleDao = SignInModuleDao.getInstance(context);
        dayPlanAdditionalDao = DayPlanAdditionalDao.getInstance(context);
        customerTypes = customerTypeDao.getMappedCustomerTypes();
        this.working = settingsStore.getBoolean("working", false);
        this.employeeId = settingsStore.getLong("employeeId");
        checkInCustomerId = settingsStore.getLongOr("checkInCustomer", 0L);
        checkInEntityId = settingsStore.getLongOr("checkInCustomEntity", 0L);
        mobileLayout = settingsStore.getString("customerMobileLayout");
        // Falls back to a built-in template when the setting is empty or holds only two quote
        // characters. Traced through buildRows and resolveField, the fallback gives three rows:
        // name, phone, and one cell joining street, area, landmark, locality, city, state,
        // country, pincode and the latitude, longitude pair.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        startWorkMandatory = settingsStore.getBoolean("startWorkMandatoryForActivities", false);
        // Sign-in module 2 for the current app id; its enabled flag decides whether the start-work
        // checks apply to the summary button and to location links.
        signInModule = signInModuleDao.findByModuleAndApp(2, homeScreenIconDao.getAppId());
        if (signInModule != null) {
            moduleEnabled = signInModule.isEnabled();
        } else {
            moduleEnabled = true;
        }
        removeBlankLines = settingsStore.getBoolean("removeBlankLines", true);
        incompleteInDayPlan = settingsStore.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = settingsStore.getBoolean("checkInToCompleteDayPlan", false);
        customerLockEnabled = settingsStore.getBoolean("enableCustomerLock", true);
        categoryCount = customerTypes == null ? 0 : customerTypes.size();
        // A nonzero sort order hides the distance label in bindCustomer; setSortByOrder can change
        // this later.
        sortOrder = settingsStore.getLongOr("customerSortOrderForDayPlan", 0L);
        sortByOrder = sortOrder != 0;
        mobileLayout = settingsStore.getString("customerMobileLayout");
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        // Id of the form spec with purpose 4; resolveTag passes it to FieldsDao when resolving
        // <F…> tags.
        customerFormId = formSpecDao.findIdByPurpose(4);
        formActivityVisible = settingsStore.getBoolean("formActivityVisibility", true);
        workActivityVisible = settingsStore.getBoolean("workActivityVisibility", true);
        jobActivityVisible = settingsStore.getBoolean("jobActivitiyVisibility", true);
        appContext = context;
        // Finds the checked-in row: customer items are compared with checkInCustomerId and all
        // others with checkInEntityId. The loop does not stop early, so if several items match,
        // the last index wins; with no match checkedPosition stays 0.
        for (int i = 0; i < items.size(); i++) {
            ApprovalItem approvalItem = items.get(i);
            if (approvalItem.getItemType() == 1) {
                if (AppUtils.isSameId(checkInCustomerId, items.get(i).getItemId())) {
                    checkedPosition = i;
                }
            } else {
                if (AppUtils.isSameId(checkInEntityId, items.get(i).getItemId())) {
                    checkedPosition = i;
                }
            }
        }
    }

    /**
     * Holds one card that can show either a customer or a custom entity; both layouts are inflated
     * together, and onBindViewHolder switches customerRootLayout and entityRootLayout visibility
     * to show one of them.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        public CheckBox dayPlanCheckBox;
        public TextView customerTypeText;
        private final LinearLayout cardLayout;
        private LinearLayout lockLayout, summaryLayout, checkInLayout;
        private View emptyView;
        private SwitchCompat checkInSwitch;
        private LinearLayout addLayout;
        private LinearLayout customerRootLayout, actionLayout, actionHorizontalLayout, entityRootLayout;
        private LinearLayout plannedVisitTimeLayout;
        private TextView plannedFromTime, plannedToTime;
        private final TextView distanceText;
        public ImageView lockedStateImage;
        public TextView checkInEntityText, entityTitle, formIdentifiers, entityLocation;


        public ViewHolder(View view) {

            super(view);
            customerRootLayout = view.findViewById(R.id.custRootLayout);
            entityRootLayout = view.findViewById(R.id.entityRootLayout);
            RelativeLayout sidebar = view.findViewById(R.id.sidebar);
            actionLayout = view.findViewById(R.id.actionLayout);

            cardLayout = view.findViewById(R.id.customer_entity_card);
            addLayout = view.findViewById(R.id.addLayout);
            lockLayout = view.findViewById(R.id.lockLayout);
            summaryLayout = view.findViewById(R.id.summaryLayout);
            actionHorizontalLayout = view.findViewById(R.id.actionHorizontalLayout);
            emptyView = view.findViewById(R.id.emptyView);
            plannedVisitTimeLayout = view.findViewById(R.id.plannedVisitTimeLayout);
            plannedFromTime = view.findViewById(R.id.plannedFromTime);
            plannedToTime = view.findViewById(R.id.plannedToTime);
            // These two settings are stored into adapter fields from inside the holder, so every
            // newly created holder rereads them.
            summaryViewEnabled = settingsStore.getBoolean("customerSummaryViewEnabled", false);
            swapCheckInAndAdd = settingsStore.getInt("swapCheckInAndAddActivityButtonInCustomers", 0);
            // The action row weight sum grows by one for each of lock and summary that is shown:
            // neither gives 2, one gives 3 and both give 4. onBindViewHolder repeats the same
            // table for customer rows because entity rows hide the lock.
            if (customerLockEnabled && summaryViewEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4);
            } else if (summaryViewEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3);
            } else if (customerLockEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3);
            } else {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2);
            }
            checkInLayout = view.findViewById(R.id.checkInLayout);
            checkInSwitch = view.findViewById(R.id.checkinoutButton);

            // In a LinearLayout, bringToFront moves a child to the end of the child list, so this
            // reorders the buttons. Traced: after lock, summary, add, summary, the order ends with
            // lock, add, summary, and any other children such as the check-in layout come first.
            if (swapCheckInAndAdd == 1) {
                lockLayout.bringToFront();
                summaryLayout.bringToFront();
                addLayout.bringToFront();
                summaryLayout.bringToFront();
            }

            distanceText = view.findViewById(R.id.distanceTextView);
            // The template grid is built once per holder; binding only changes text and visibility
            // in it, so a holder never needs rebuilding when recycled.
            buildRows(customerRootLayout);

            entityTitle = entityRootLayout.findViewById(R.id.entityTitle);
            formIdentifiers = entityRootLayout.findViewById(R.id.formIdentifiers);
            entityLocation = entityRootLayout.findViewById(R.id.entityLocation);
            TextView lockedStateImage1 = view.findViewById(R.id.lockCustomerTextView);
            checkInEntityText = view.findViewById(R.id.checkInCustEntityTextView);
            this.dayPlanCheckBox = (CheckBox) view.findViewById(R.id.dayPlanComplete);
            customerTypeText = view.findViewById(R.id.customerTypeTextView);
            ImageButton viewCustomerButton = view.findViewById(R.id.viewCustomerButton);
            lockedStateImage = view.findViewById(R.id.lockedStateBtn);
            // This initial disabled state is the one onBindViewHolder keeps when work must be
            // started and has not been, because that case skips its setEnabled calls.
            if (startWorkMandatory && !working) {
                dayPlanCheckBox.setEnabled(false);
            } else {
                dayPlanCheckBox.setEnabled(true);
            }
            dayPlanCheckBox.setOnCheckedChangeListener(this);
            cardLayout.setOnClickListener(this);
        }

        /**
         * Routes the card tap by the custom_entity_card tag, which bindEntityActions sets to the
         * spec id and onBindViewHolder clears for customer rows; a tap with no listener set does
         * nothing.
         */
        @Override
        public void onClick(View v) {
            if (v.getTag(R.id.custom_entity_card) != null) {
                if (entityClickListener != null) {
                    entityClickListener.onClick(v, getAdapterPosition());
                }
            } else {
                if (customerClickListener != null) {
                    customerClickListener.onClick(v, getAdapterPosition());
                }
            }
        }

        /**
         * Runs only for user taps, since onBindViewHolder detaches this listener while it sets the
         * checked state. Checking while completion needs a check-in, or unchecking while items may
         * not be made incomplete, disables the box and returns without notifying the listener.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The customer_card tag is set only on customer rows and cleared on entity rows, so it
            // decides which listener receives the change.
            if (buttonView.getTag(R.id.customer_card) != null) {
                if (customerCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                        return;
                    } else if (!isChecked && !incompleteInDayPlan) {
                        buttonView.setEnabled(false);
                        return;
                    }
                    // After an allowed change the box is disabled unless both flags are true.
                    // Example: with checkInToCompleteDayPlan false and incompCustInDP true,
                    // ticking notifies the listener and then leaves the box disabled.
                    if (!(checkInToCompleteDayPlan && incompleteInDayPlan)) {
                        buttonView.setEnabled(false);
                    }
                    customerCheckListener.onCheckChanged(buttonView, isChecked);
                }
            } else {

                if (entityCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                        return;
                    } else if (!isChecked && !incompleteInDayPlan) {
                        buttonView.setEnabled(false);
                        return;
                    }
                    if (!(checkInToCompleteDayPlan && incompleteInDayPlan)) {
                        buttonView.setEnabled(false);
                    }
                    entityCheckListener.onCheckChanged(buttonView, isChecked);
                }
            }
        }
    }

    /**
     * Receives the checkbox of a customer row; the customer id is in the view's default tag and in
     * its customer_card tag, both as strings.
     */
    public interface CustomerCheckListener {
        public void onCheckChanged(View v, boolean isChecked);
    }

    /**
     * Receives the checkbox of an entity row; the entity id is in the view's default tag as a
     * string.
     */
    public interface EntityCheckListener {
        public void onCheckChanged(View v, boolean isChecked);
    }

    /**
     * Receives the card view of an entity row with its adapter position; the card carries the
     * entity local id and spec id as tags.
     */
    public interface EntityClickListener {
        public void onClick(View v, int position);
    }

    /**
     * Receives the card view of a customer row with its adapter position; the card's default tag
     * is the customer id.
     */
    public interface CustomerClickListener {
        public void onClick(View v, int position);
    }

    /**
     * Parses mobileLayout into one horizontal LinearLayout per template row and one TextView per
     * cell. Each TextView keeps its raw cell text as its default tag and its extracted tag list
     * under item_selectors_id, and bindCustomer reads both when it binds. If anything throws, it
     * is caught and ignored, and rowsLayout is not attached.
     */
    private void buildRows(LinearLayout rootLayout) {
        try {
            LinearLayout rowsLayout = new LinearLayout(context);
            rowsLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rowsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowsLayout.setLayoutParams(rowsLayoutParams);
            rowsLayout.setId(R.id.rows_layout_id);

            // Turns the stored two-character escapes into real newlines so BufferedReader can
            // split the rows; the stored text has no real line breaks.
            String layout = mobileLayout.replace("\\r\\n", "\n");
            BufferedReader reader = new BufferedReader(new StringReader(layout));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String line;
            ArrayList<String> rows = new ArrayList<>();
            // Every line is kept, including empty ones, so an empty template row still gets a row
            // layout and counts in rowCount.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                rows.add(line);
            }
            rowCount = rows.size();
            for (int i = 0; i < rowCount; i++) {
                line = rows.get(i);
                LinearLayout rowLayout = new LinearLayout(context);
                // Row ids are offset from row_layout_id by the row index, and cell ids from
                // field_layout_id by row plus column index. Cell ids only need to be unique within
                // a row, because bindCustomer looks cells up under their row layout: row 0 column
                // 1 and row 1 column 0 share an id but live in different rows.
                rowLayout.setId(R.id.row_layout_id + i + 180);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams paramsRowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                applyMargins(paramsRowLayout);
                rowLayout.setLayoutParams(paramsRowLayout);
                // Cells are split on a literal pipe. The weight sum equals the cell count and each
                // cell has weight 1, so cells share the width equally; a row with no pipe is one
                // full-width cell.
                String[] columns = line.split("\\|");
                int columnCount = columns.length;
                rowLayout.setWeightSum(columns.length);
                // The column count is read back when binding.
                rowLayout.setTag(columns.length);
                for (int j = 0; j < columnCount; j++) {
                    LinearLayout.LayoutParams paramsFieldText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    paramsFieldText.setMargins(10, 0, 12, 0);
                    line = columns[j];
                    // Quotes are stripped per cell, which removes the quote characters that wrap
                    // the whole template. Example: the default first row reads "<1> and becomes
                    // <1>.
                    if (!TextUtils.isEmpty(line)) {
                        line = line.replace("\"", "").trim();
                    }
                    TextView textView = new TextView(context);
                    textView.setId(R.id.field_layout_id + i + j);
                    textView.setTag(line);
                    textView.setTag(R.id.item_selectors_id, extractTags(line));
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    rowLayout.addView(textView, paramsFieldText);
                }
                rowsLayout.addView(rowLayout);
            }
            rootLayout.addView(rowsLayout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins the non-empty address parts in a fixed order with comma and space, then appends
     * latitude on a new line and longitude. Example: street Main St, city Springfield, latitude
     * 1.5, longitude 2.5 gives Main St, Springfield, then a newline, then 1.5, 2.5.
     */
    private String buildAddress(Customer customer) {
        List<String> addressItems = new ArrayList<>();
        if (!TextUtils.isEmpty(customer.getStreet())) {
            addressItems.add(customer.getStreet());
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            addressItems.add(customer.getArea());
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            addressItems.add(customer.getLandmark());
        }
        if (!TextUtils.isEmpty(customer.getLocality())) {
            addressItems.add(customer.getLocality());
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            addressItems.add(customer.getCity());
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            addressItems.add(customer.getState());
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            addressItems.add(customer.getCountry());
        }
        if (!TextUtils.isEmpty(customer.getPincode())) {
            addressItems.add(customer.getPincode());
        }
        if (customer.getLatitude() != null) {
            addressItems.add("\n" + customer.getLatitude());
        }
        if (customer.getLongitude() != null) {
            addressItems.add(customer.getLongitude() + "");
        }
        return TextUtils.join(", ", addressItems);
    }

    /**
     * Puts each comma-separated identifier on its own line without trimming, and ends with a
     * trailing newline: a,b gives a, newline, b, newline. Empty or null input returns null, which
     * bindEntity treats as no identifiers.
     */
    private String splitLines(String identifiers) {
        if (TextUtils.isEmpty(identifiers)) {
            return null;
        }
        String[] split = identifiers.split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String item = split[i];
            builder.append(item).append("\n");
        }

        return builder.toString();
    }

    /**
     * Checks membership in a comma-joined id list, trimming each part and comparing it with the
     * id's decimal text. Example: 12, 15,7 with id 15 matches on the trimmed part 15.
     */
    private boolean containsId(String joinedIds, Long id) {
        for (String part : joinedIds.split(",")) {
            if (part.trim().equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the given params in place to the four edit margins and returns the same object, so
     * callers may ignore the return value as buildRows does.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    /**
     * Collects every <…> tag in order, or returns null when the text has no <. Traced on <5> <6>:
     * the first pass finds 0 to 2 and takes <5>, the next search starts at 1 and takes <6> at 4 to
     * 6, and the third finds no < and ends the loop.
     */
    private ArrayList<String> extractTags(String formattedValue) {
        if (formattedValue.contains("<")) {
            ArrayList<String> fieldsTags = new ArrayList<>();
            boolean startFromBegin = true;
            int startIndex = 0;
            int endIndex = 0;
            do {
                startIndex = formattedValue.indexOf("<", startIndex + (startFromBegin ? 0 : 1));
                endIndex = startIndex > -1 ? formattedValue.indexOf(">", startIndex) : -1;
                if (startIndex > -1 && endIndex > -1) {
                    // Searching back from the closing bracket takes the innermost opening bracket,
                    // so text like <<5> yields the tag <5>.
                    startIndex = formattedValue.lastIndexOf("<", endIndex);
                    String tag = formattedValue.substring(startIndex, endIndex + 1);
                    fieldsTags.add(tag);
                }
                startFromBegin = false;
            } while (startIndex > -1);
            return fieldsTags;
        }
        return null;
    }

    /**
     * Takes the text between the first < and the first > as the field id. Plain tags such as <3>
     * resolve against the customer; a tag with F, such as <F3>, uses field id F3 in the form with
     * data id formId and spec customerFormId. Missing values give an empty string.
     */
    public String resolveTag(String tag, Long openedCustomerId, Long formId) {
        if (TextUtils.isEmpty(tag)) {
            return "";
        }
        String fieldId = tag.substring(tag.indexOf("<", 0) + 1, tag.indexOf(">", 0));
        // Tags containing "F" refer to customer form fields, the rest to customer fields.
        if (!tag.contains("F")) {
            return resolveField(fieldId, openedCustomerId);
        }
        final FormField formField = fieldsDao.getFieldWithFormattedValue(formId, fieldId, customerFormId);
        return formField != null ? formField.getFormattedValue() != null ? formField.getFormattedValue() : "" : "";
    }

    /**
     * Maps the numeric field id to a Customer getter, returning an empty string for null values,
     * unknown ids or a customer not found. Each call fetches the customer again by id, so a cell
     * with n customer tags does n repository lookups.
     */
    private String resolveField(String fieldId, Long openedCustomerId) {
        if (TextUtils.isEmpty(fieldId)) {
            return "";
        }
        final Customer openedCustomer = customerRepository.getCustomerById(openedCustomerId);
        if (openedCustomer == null) {
            return "";
        }
        switch (fieldId) {
            case "1":
                return openedCustomer.getName() != null ? openedCustomer.getName() : "";
            case "2":
                return openedCustomer.getCustomerNumber() != null ? openedCustomer.getCustomerNumber() : "";
            case "3":
                return openedCustomer.getDescription() != null ? openedCustomer.getDescription() : "";
            case "4":
                // Only longitude is tested, and the result is latitude, comma, space, longitude,
                // for example 12.97, 77.59.
                return openedCustomer.getLongitude() != null ? openedCustomer.getLatitude() + ", " + openedCustomer.getLongitude() : "";
            case "5":
                return openedCustomer.getStreet() != null ? openedCustomer.getStreet() : "";
            case "6":
                return openedCustomer.getArea() != null ? openedCustomer.getArea() : "";
            case "7":
                return openedCustomer.getLandmark() != null ? openedCustomer.getLandmark() : "";
            case "8":
                return openedCustomer.getPincode() != null ? openedCustomer.getPincode() : "";
            case "9":
                return openedCustomer.getCity() != null ? openedCustomer.getCity() : "";
            case "10":
                return openedCustomer.getState() != null ? openedCustomer.getState() : "";
            case "11":
                return openedCustomer.getCountry() != null ? openedCustomer.getCountry() : "";
            case "12":
                return openedCustomer.getPhone() != null ? openedCustomer.getPhone() : "";
            case "13":
                return openedCustomer.getEmail() != null ? openedCustomer.getEmail() : "";
            case "14":
                return openedCustomer.getContactFirstName() != null ? openedCustomer.getContactFirstName() : "";
            case "15":
                return openedCustomer.getContactLastName() != null ? openedCustomer.getContactLastName() : "";
            case "16":
                return openedCustomer.getContactPhone() != null ? openedCustomer.getContactPhone() : "";
            case "17":
                return openedCustomer.getContactEmail() != null ? openedCustomer.getContactEmail() : "";
            case "18":
                return openedCustomer.getContactDesignation() != null ? openedCustomer.getContactDesignation() : "";
            case "19":
                return openedCustomer.getWebsite() != null ? openedCustomer.getWebsite() : "";
            case "20":
                return openedCustomer.getFax() != null ? openedCustomer.getFax() : "";
            case "21":
                return openedCustomer.getNotes() != null ? openedCustomer.getNotes() : "";
            case "22":
                return openedCustomer.getLocality() != null ? openedCustomer.getLocality() : "";
            case "23":
                Integer typeId = openedCustomer.getCustomerTypeId();
                // A null or 0 type id gives the fixed text Uncategorized; otherwise the name comes
                // from CustomerTypeDao.
                return typeId != null && typeId != 0 ? customerTypeDao.getNameById(typeId) : "Uncategorized";
            case "24":
                return openedCustomer.getTerritoryId() != null ? territoryDao.getName(openedCustomer.getTerritoryId()) : "";
            default:
                return "";
        }
    }

    // Address and location tags make the text open the customer location.
    private boolean isDependentTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            String fieldId = tag.substring(tag.indexOf("<", 0) + 1, tag.indexOf(">", 0));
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
     * Fills the entity card from the DAO by currentEntity's local id: a title, identifiers one per
     * line, and a location. The location link is bound in every case, with null coordinates when
     * no location is parsed.
     */
    private void bindEntity(CustomEntityDao dao, final ViewHolder viewHolder) {
        LatLng position = null;
        viewHolder.entityTitle.setVisibility(View.VISIBLE);
        viewHolder.entityTitle.setText(dao.getTitle(currentEntity.getLocalId()));
        final String identifiers = splitLines(dao.getCustomEntityIdentifiers(currentEntity.getLocalId()));
        if (!TextUtils.isEmpty(identifiers)) {
            viewHolder.formIdentifiers.setVisibility(View.VISIBLE);
            viewHolder.formIdentifiers.setText(identifiers);
        }
        String location = dao.getLocation(currentEntity.getLocalId());
        if (!TextUtils.isEmpty(location)) {
            // The stored location is expected as latitude, comma, longitude; for example 12.9,77.6
            // becomes a LatLng of 12.9 and 77.6, and the raw text is shown as is.
            String[] latlng = location.split(",");
            position = !TextUtils.isEmpty(latlng[0]) && !TextUtils.isEmpty(latlng[1]) ? AppUtils.toLatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1])) : null;
            viewHolder.entityLocation.setVisibility(View.VISIBLE);
            viewHolder.entityLocation.setText(location);
        }
        AppUtils.bindLocationLink(context, viewHolder.entityLocation, null, null, position != null ? Double.valueOf(position.latitude) : null, position != null ? Double.valueOf(position.longitude) : null, false);
    }

    /**
     * Fills every template cell by replacing each tag with its resolved value, hides rows
     * according to the blank rules, then sets distance and planned visit times. It expects the
     * rows built by buildRows in this holder and uses the day plan loaded in the constructor.
     */
    private void bindCustomer(Customer customer, final ViewHolder viewHolder) {
        LinearLayout rowsLayout = viewHolder.customerRootLayout.findViewById(R.id.rows_layout_id);
        final Long formDataId = customer.getFormId();
        final Long customerId = customer.getLocalId();
        final Long dayPlanId = dayPlanner.getLocalId();

        boolean removeRow;
        // A row is hidden only when every one of its cells is blank. The flag starts true and is
        // ANDed with each cell's result, so one non-blank cell keeps the row visible.
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = rowsLayout.findViewById(R.id.row_layout_id + i + 180);
            // Reads back the cell count stored by buildRows so the loop matches that row's
            // TextViews.
            int columnCount = (Integer) rowLayout.getTag();
            removeRow = true;
            for (int j = 0; j < columnCount; j++) {
                TextView textView = (TextView) rowLayout.findViewById(R.id.field_layout_id + i + j);
                String formattedValue = (String) textView.getTag();
                ArrayList<String> tags = (ArrayList<String>) textView.getTag(R.id.item_selectors_id);
                boolean containsDependentTag = false;
                // Replace swaps every copy of the tag in the cell text, so a tag repeated in one
                // cell is filled everywhere it appears.
                if (tags != null && tags.size() > 0) {
                    for (String tag : tags) {
                        String resolvedTag = resolveTag(tag, customerId, formDataId);
                        resolvedTag = resolvedTag == null ? "" : resolvedTag;
                        boolean isDependentTag = isDependentTag(tag);
                        if (isDependentTag) {
                            containsDependentTag = true;
                        }
                        formattedValue = formattedValue.replace(tag, resolvedTag);
                    }
                }
                // An empty or all-space result counts as blank, so literal text between tags
                // keeps the cell. When removeBlankLines is false, no row is hidden.
                boolean removeCell = TextUtils.isEmpty(formattedValue.trim()) && removeBlankLines;
                removeRow = removeRow && removeCell;
                if (textView != null) {
                    textView.setText(formattedValue);
                    if (containsDependentTag) {
                        String address = buildAddress(customer);
                        String lat = "";
                        if (customer.getLatitude() != null) {
                            lat += customer.getLatitude();
                        }
                        String lng = "";
                        if (customer.getLongitude() != null) {
                            lng += customer.getLongitude();
                        }
                        Double latD = TextUtils.isEmpty(lat) ? null : Double.valueOf(Double.parseDouble(lat));
                        Double lngD = TextUtils.isEmpty(lng) ? null : Double.valueOf(Double.parseDouble(lng));
                        // The link is bound unless work must be started, has not been, and the
                        // sign-in module is enabled. The address argument is the full joined
                        // address, not the cell's own text.
                        if ((startWorkMandatory && working) || !startWorkMandatory || !moduleEnabled) {
                            AppUtils.bindLocationLink(context, textView, address, customer.getPhone(), latD, lngD, !TextUtils.isEmpty(address));
                        }
                    }
                }
            }
            if (removeRow) {
                if (rowLayout != null) {
                    rowLayout.setVisibility(View.GONE);
                }
            } else {
                if (rowLayout != null) {
                    rowLayout.setVisibility(View.VISIBLE);
                }
            }

        }

        // Distance is in metres and shown in kilometres with one decimal: 12400 gives 12.4 km.
        // When the customer has no distance, the label keeps its previous text.
        if (sortByOrder) {
            viewHolder.distanceText.setVisibility(View.GONE);
        } else {
            Float distanceAway = customer.getDistance();
            if (distanceAway != null) {
                viewHolder.distanceText.setText(String.format("%.1f km", distanceAway / 1000));
            }
            viewHolder.distanceText.setVisibility(View.VISIBLE);
        }
        if (settingsStore.getBoolean("enablePlannedVisitTimeForCustomersInDayPlanKey", false)) {
            viewHolder.plannedVisitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.plannedVisitTimeLayout.setVisibility(View.GONE);
        }
        // Planned times are shown only when a record exists for this customer and day plan; with
        // no record the labels keep their previous text.
        DayPlanAdditionalDetails dayplanAdditionalDetails = dayPlanAdditionalDao.getByDayPlanAndCustomer(customerId, dayPlanId);
        if (dayplanAdditionalDetails != null) {
            String fromTime = dayplanAdditionalDetails.getFromTime();
            String toTime = dayplanAdditionalDetails.getToTime();
            if (fromTime == null && toTime == null) {
                viewHolder.plannedFromTime.setText("From ");
                viewHolder.plannedToTime.setText("To ");
            } else {
                viewHolder.plannedFromTime.setText("From " + String.valueOf(fromTime));
                viewHolder.plannedToTime.setText("To " + String.valueOf(toTime));
            }

        }
    }

    /**
     * Tags the add, check-in and card views with the entity local id and spec id so the listeners
     * read ids from the tapped view. The spec-id tag on the card also makes ViewHolder.onClick
     * route taps to entityClickListener. Any exception is caught and ignored.
     */
    private void bindEntityActions(ViewHolder holder, Long localEntityId, int pos) {
        try {
            holder.addLayout.setTag(R.id.custom_entity_local_id, localEntityId);
            holder.checkInLayout.setTag(R.id.custom_entity_local_id, localEntityId);
            holder.cardLayout.setTag(R.id.custom_entity_local_id, localEntityId);
            holder.cardLayout.setTag(R.id.custom_entity_card, currentEntity.getCustomEntitySpecId());
            holder.addLayout.setTag(R.id.custom_entity_card, currentEntity.getCustomEntitySpecId());
            if (employeeId != null) {
                holder.addLayout.setEnabled(true);
            }

            // The add button is hidden when neither form nor work activities are visible or the
            // addForm setting is off; this branch never sets it back to visible.
            boolean enableAddForm = settingsStore.getBoolean("addForm", true);
            if ((formActivityVisible || workActivityVisible) && enableAddForm) {
            } else {
                holder.addLayout.setVisibility(View.GONE);
            }
            holder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long customEntityId = (Long) view.getTag(R.id.custom_entity_local_id);
                    Long customEntitySpecId = (Long) view.getTag(R.id.custom_entity_card);
                    HashMap<String, String> custEntitySettings = customEntitySettingsStore.getSettings(customEntitySpecId);
                    // The check-in requirement is read per entity spec at tap time; a missing key
                    // means check-in is not enforced.
                    enforceCheckIn = custEntitySettings.containsKey("enforceCustomEntityCheckIn") ? Boolean.parseBoolean(custEntitySettings.get("enforceCustomEntityCheckIn")) : false;

                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With check-in enforced, this entity must be the one recorded in settings as
                    // checked in; otherwise a toast is shown and nothing opens.
                    if (enforceCheckIn && !AppUtils.isSameId(customEntityId, settingsStore.getLongOr("checkInCustomEntity", 0L))) {
                        Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openActivity(false, customEntityId, customEntitySpecId);
                }
            });
            // The switch and label reflect whether settings record this entity as checked in; the
            // controls are re-enabled on every bind, which clears the disabled state left by an
            // earlier tap.
            if (AppUtils.isSameId(localEntityId, settingsStore.getLong("checkInCustomEntity"))) {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
                checkedPosition = pos;
                holder.checkInEntityText.setText(R.string.check_out);
            } else {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
                holder.checkInEntityText.setText(R.string.check_in);
            }

            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disables the controls at once so a second tap cannot open a second dialog.
                    // Each early rejection below re-enables them; when a dialog is shown they stay
                    // disabled until a rebind, such as the one from onSyncRequested.
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);
                    SwitchCompat checkInSwitch = (SwitchCompat) view.findViewById(R.id.checkinoutButton);
                    checkInSwitch.setEnabled(false);
                    checkInCustomerId = settingsStore.getLongOr("checkInCustomer", 0L);
                    final Long customEntityId = (Long) view.getTag(R.id.custom_entity_local_id);
                    if (!AppUtils.isCheckInOutAllowed(context)) {
                    } else {
                        // Both ids come from settings at tap time, not from the fields, so a
                        // check-in made elsewhere is seen.
                        final Long checkedcustomer = settingsStore.getLong("checkInCustomEntity");
                        final CustomEntityDto customerEntity;
                        customerEntity = customEntityRepository.findEntity(settingsStore.getLongOr("checkInCustomEntity", 0L));
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkInSwitch.setEnabled(true);
                            return;
                        }
                        if (customerRepository.isLocked(customEntityId)) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkInSwitch.setEnabled(true);
                            return;
                        }

                        // An unchecked switch means this entity is not checked in. If another
                        // entity is checked in, a switch dialog names both. Otherwise, if a
                        // checked-in customer is in this day plan, the user is told to check out
                        // first, and only then is the plain check-in dialog shown.
                        if (!checkInSwitch.isChecked()) {
                            if (checkedcustomer != null && customerEntity != null && !AppUtils.isSameId(checkedcustomer, customEntityId)) {
                                String cust_name = customEntityRepository.getTitle(customerEntity.getLocalId());
                                String builtMsg = context.getString(R.string.check_out_of) + " " + cust_name + " " + context.getString(R.string.check_in_to) + " " + customEntityRepository.getTitle(customEntityId);
                                AppUtils.showSwitchEntityCheckInDialog((Activity) context, self, builtMsg, customEntityId, null, 2003);
                            } else {
                                checkedCustomers = dayPlanner.getLocalCustomerIds();
                                if (checkInCustomerId != 0 && containsId(checkedCustomers, checkInCustomerId)) {
                                    AppUtils.showMessage(context, "Please Check-out from '" + customerRepository.getCustomerNameById(checkInCustomerId) + "' then try to check-in");
                                    holder.checkInLayout.setClickable(true);
                                    holder.checkInLayout.setEnabled(true);
                                    checkInSwitch.setEnabled(true);
                                } else {
                                    String builtMsg = context.getString(R.string.check_in_dialog) + " " + customEntityRepository.getTitle(customEntityId);
                                    AppUtils.showEntityCheckInDialog((Activity) context, self, builtMsg, customEntityId, null, 2001);
                                }
                            }
                        } else {
                            // A checked switch means this entity is checked in, so the tap offers
                            // check-out.
                            String builtMsg = context.getString(R.string.check_out_dialog) + " " + customEntityRepository.getTitle(customEntityId);
                            AppUtils.showEntityCheckOutDialog((Activity) context, self, builtMsg, customEntityId, null, 2002);
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Tags the lock, summary, add, check-in and card views with the customer id. It sets the lock
     * icon and the lock_action text from the lock owner, and attaches listeners that read the id
     * back from the tapped view. Any exception is caught and ignored.
     */
    private void bindCustomerActions(Customer viewingCustomer, final ViewHolder holder, Long customerId, final int pos) {
        try {

            holder.lockLayout.setTag(customerId);
            holder.summaryLayout.setTag(customerId);
            holder.addLayout.setTag(customerId);
            holder.checkInLayout.setTag(customerId);
            holder.cardLayout.setTag(customerId);
            holder.lockLayout.setEnabled(true);
            holder.addLayout.setTag(R.id.locked_by, false);
            // Three lock states drive lock_action. Locked by this employee gives unlock, locked by
            // another employee gives the locked-by-other text with the icon disabled, and unlocked
            // gives lock. With no employee id, the lock button is disabled.
            Boolean customerLocked = viewingCustomer.getLocked();
            if (employeeId != null) {
                if (customerLocked != null && customerLocked) {
                    holder.addLayout.setTag(R.id.locked_by, true);
                    Long lockedBy = viewingCustomer.getLockedBy();
                    if (AppUtils.isSameId(employeeId, lockedBy)) {
                        holder.lockedStateImage.setImageResource(R.drawable.lock);
                        holder.lockedStateImage.setEnabled(true);
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                    } else {
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        holder.lockedStateImage.setImageResource(R.drawable.lock);
                        holder.lockedStateImage.setEnabled(false);
                        holder.lockLayout.setEnabled(true);
                        holder.addLayout.setEnabled(true);
                        holder.addLayout.setTag(R.id.locked_by, true);
                    }
                } else {
                    holder.lockedStateImage.setImageResource(R.drawable.unlock);
                    holder.lockedStateImage.setEnabled(true);
                    holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                holder.lockLayout.setEnabled(false);
            }
            if (summaryViewEnabled) {
                holder.summaryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.summaryLayout.setVisibility(View.GONE);
            }
            // Unlike the other buttons, the start-work check here also needs moduleEnabled, so a
            // disabled sign-in module lets the summary open before work starts.
            holder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Long viewingCustomerId = (Long) view.getTag();
                    if (startWorkMandatory && !working && moduleEnabled) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(context, CustomerSummaryActivity.class);
                    intent.setAction("add_day_planer");
                    intent.putExtra("_id", viewingCustomerId);
                    context.startActivity(intent);

                }
            });
            // Reads the action text stored by binding or by showLockDialog. The lock dialog opens
            // only when hasLockedCustomers returns true, and otherwise the maximum-lock toast is
            // shown.
            holder.lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Long cid = (Long) view.getTag();
                    String viewingCustomerNAme = customerRepository.getCustomerName(cid);
                    ImageView lockButton_tempImage = (ImageView) view.findViewById(R.id.lockedStateBtn);
                    String action = (String) view.getTag(R.id.lock_action);
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (action.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                        showLockDialog(cid, "Do you want to really unlock " + viewingCustomerNAme + "?", "Unlock", action, lockButton_tempImage, view);
                    } else if (action.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                    } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                        if (customerRepository.hasLockedCustomers())
                            showLockDialog(cid, "Do you want to really lock " + viewingCustomerNAme + "?", "Lock", action, lockButton_tempImage, view);
                        else {
                            Toast.makeText(context, R.string.max_lock_in_customers_reached, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            boolean enableAddJob = settingsStore.getBoolean("addJob", true);
            boolean enableAddForm = settingsStore.getBoolean("addForm", true);

            // The add button is hidden when no form, job or work activity is visible, or when both
            // addJob and addForm are off.
            if (!((formActivityVisible || jobActivityVisible || workActivityVisible)) || (!enableAddJob && !enableAddForm)) {
                holder.addLayout.setVisibility(View.GONE);
            }

            // Opens the customer options screen only when the customer is not locked and the
            // start-work rule is met.
            holder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long customerId = (Long) view.getTag();
                    if (customerRepository.isLocked(customerId)) {
                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openActivity(true, customerId, 0L);
                }
            });

            // The switch and label reflect whether settings record this customer as checked in,
            // and the controls are re-enabled on every bind.
            if (AppUtils.isSameId(customerId, settingsStore.getLong("checkInCustomer"))) {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
                checkedPosition = pos;
                holder.checkInEntityText.setText(R.string.check_out);
            } else {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
                holder.checkInEntityText.setText(R.string.check_in);
            }

            // Disables the controls at once to block repeated taps. Each rejection re-enables
            // them: locked customer, canCheckInToCustomer refusing, or work not started. When a
            // dialog is shown they stay disabled until the next rebind.
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);
                    final SwitchCompat checkInSwitch = view.findViewById(R.id.checkinoutButton);
                    checkInSwitch.setEnabled(false);
                    final Long customerId = (Long) view.getTag();
                    // Refreshes the stored entity id so the day-plan conflict check below uses the
                    // current value.
                    checkInEntityId = settingsStore.getLongOr("checkInCustomEntity", 0L);
                    if (!AppUtils.isCheckInOutAllowed(context)) {
                    } else {
                        final Long lastCheckedInCustomerId = settingsStore.getLong("checkInCustomer");
                        Customer lastCheckedInCustomer = customerRepository.getCustomerById(settingsStore.getLongOr("checkInCustomer", 0L));

                        if (customerRepository.isLocked(customerId)) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkInSwitch.setEnabled(true);
                            return;
                        }
                        if (!AppUtils.canCheckInToCustomer(lastCheckedInCustomerId, context, null, customerId)) {
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkInSwitch.setEnabled(true);
                            return;
                        }
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkInSwitch.setEnabled(true);
                            return;
                        }
                        // An unchecked switch means this customer is not checked in. If another
                        // customer is checked in, a switch dialog names both. If an entity listed
                        // in this day plan is checked in, the user is told to check out first;
                        // otherwise the plain check-in dialog is shown.
                        if (!checkInSwitch.isChecked()) {
                            if (lastCheckedInCustomerId != null && lastCheckedInCustomer != null && !AppUtils.isSameId(lastCheckedInCustomerId, customerId)) {
                                String oldCustomerName = lastCheckedInCustomer.getName();
                                String builtMsg = context.getString(R.string.check_out_of) + " " + oldCustomerName + " " + context.getString(R.string.check_in_to) + " " + customerRepository.getCustomerById(customerId).getName();
                                AppUtils.showSwitchCustomerCheckInDialog((Activity) context, self, builtMsg, customerId, null, 2200);
                            } else {
                                checkedEntities = dayPlanner.getLocalCustomEntityIds();
                                if (checkInEntityId != 0 && containsId(checkedEntities, checkInEntityId)) {
                                    AppUtils.showMessage(context, "Please Check-out from '" + customEntityRepository.getTitle(checkInEntityId) + "' then try to check-in");
                                    holder.checkInLayout.setClickable(true);
                                    holder.checkInLayout.setEnabled(true);
                                    checkInSwitch.setEnabled(true);
                                } else {
                                    String newCustomerName = customerRepository.getCustomerById(customerId).getName();
                                    String builtMsg = context.getString(R.string.check_in_dialog) + " " + newCustomerName;
                                    AppUtils.showCustomerCheckInDialog((Activity) context, self, builtMsg, customerId, null, 1202);
                                }
                            }
                        } else {
                            // A checked switch means this customer is checked in, so the tap
                            // offers check-out.
                            String customerName = customerRepository.getCustomerById(customerId).getName();
                            String builtMsg = context.getString(R.string.check_out_dialog) + " " + customerName;
                            AppUtils.showCustomerCheckOutDialog((Activity) context, self, builtMsg, customerId, null, 4200);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * A single view type is used for all rows; customer or entity content is chosen at bind time.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_customer_entity_layout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Adds a marker for a customer with coordinates to the static map in CustomersActivity, but
     * only when isCustomersFragment is false and loadMap is true. Markers are keyed by their title
     * in selectedKeys. The camera is then fitted to all tracked markers, even when this customer
     * added none.
     */
    private void addMapMarker(Customer customer) {
        boolean showCustomers = settingsStore.getBoolean("isCustomersFragment", false);
        boolean loadMap = settingsStore.getBoolean("loadMap", false);
        if (!showCustomers) {
            if (loadMap) {
                String title = customer.getName();
                // The marker title is the name plus the distance in kilometres, or N/A; for
                // example Acme(2.5 km). The same title is the duplicate key, so two customers with
                // the same name and distance get only one marker.
                String distance = customer.getDistance() == null ? title + "(N/A)" : title + "(" + String.format("%.1f km", customer.getDistance() / 1000) + ")";
                Long customerId = customer.getLocalId();
                Double latitude = customer.getLatitude();
                Double longitude = customer.getLongitude();
                if (latitude != null && longitude != null && latitude != 0.0 && longitude != null) {
                    LatLng latLng = new LatLng(latitude, longitude);
                    // Nothing is added when the map is not ready or a marker with this title is
                    // already tracked.
                    if (CustomersActivity.googleMap == null || CustomersActivity.selectedKeys.contains(distance)) {
                        return;
                    }
                    com.google.android.gms.maps.model.BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title(distance);
                    markerOptions.position(latLng);
                    markerOptions.icon(icon);
                    com.google.android.gms.maps.model.Marker marker = CustomersActivity.googleMap.addMarker(markerOptions);
                    // The new marker is cached and counted only if adding its key grew
                    // selectedKeys.
                    int size;
                    size = CustomersActivity.selectedKeys.size();
                    CustomersActivity.selectedKeys.add(distance);
                    if (size != CustomersActivity.selectedKeys.size()) {
                        CustomersActivity.markerCache.add(marker);
                        CustomersActivity.loadCount++;
                    }
                    // Keep at most five recent markers on the map.
                    if (CustomersActivity.loadCount > 5) {
                        // Eviction removes the oldest cached marker from the map and from
                        // mapMarkers, and drops the first key in selectedKeys' iteration order.
                        LinkedList<String> list = new LinkedList<>(CustomersActivity.selectedKeys);
                        if (CustomersActivity.markerCache.size() > 0) {
                            CustomersActivity.mapMarkers.remove(CustomersActivity.markerCache.get(0));
                            CustomersActivity.markerCache.get(0).remove();
                            CustomersActivity.markerCache.remove(0);
                            String latlng = list.get(0);
                            CustomersActivity.selectedKeys.remove(latlng);
                            CustomersActivity.loadCount--;
                        }
                    }
                    // Links the marker id to the customer id, which the info-window listener uses
                    // to open that customer.
                    CustomersActivity.idLookup.put(marker.getId(), customerId);
                    CustomersActivity.mapMarkers.add(marker);
                    // The map holds one info-window listener, so each call replaces the previous
                    // one; every version looks the customer up from idLookup by the tapped marker.
                    CustomersActivity.googleMap.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                            Long m_customerId = CustomersActivity.idLookup.get(marker.getId());
                            if (m_customerId != 0) {
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", m_customerId);
                                if (appContext instanceof CustomersActivity) {
                                    intent.putExtra("myParentActivity", "CustomersActivity");
                                }
                                context.startActivity(intent);
                            }
                        }
                    });
                }
                // Fits the camera to all tracked markers with 5 pixels of padding.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (CustomersActivity.mapMarkers.size() != 0) {
                    for (com.google.android.gms.maps.model.Marker m : CustomersActivity.mapMarkers) {
                        builder.include(m.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    com.google.android.gms.maps.CameraUpdate zoomInToCurrentLatLon = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 5);
                    CustomersActivity.googleMap.animateCamera(zoomInToCurrentLatLon);
                }
            }
        }
    }

    /**
     * A customer is marked visited before its options screen opens. For an entity, customerId is
     * the entity's local id and is sent with the spec id.
     */
    public void openActivity(boolean customerConcerned, long customerId, long customEntitySpecId) {
        if (customerConcerned) {
            markCustomerVisited(customerId);
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", customerId);
            intent.putExtra("myParentActivity", "CustomersActivity");
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, CustomEntityOptionsActivity.class);
            intent.setAction("fillforcustomentity");
            intent.putExtra("customEntitySpecId", customEntitySpecId);
            intent.putExtra("localCustomEntityId", customerId);
            context.startActivity(intent);
        }
    }

    /**
     * Ignores a null or 0 id and customers that are not found; otherwise it saves the visited flag
     * through the repository.
     */
    private void markCustomerVisited(Long customerId) {
        if (customerId == null || customerId == 0L) {
            return;
        }
        Customer customer = customerRepository.getCustomerById(customerId);
        if (customer != null) {
            customer.setVisited(Boolean.TRUE);
            customerRepository.updateCustomer(customer, null);
        }
    }


    /**
     * The customer is marked visited as soon as the dialog is shown, before the user confirms.
     */
    public void showLockDialog(final Long customerId, String msg, String buttonText, final String action, final ImageView lockedStateImage, final View view) {
        markCustomerVisited(customerId);
        new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("" + msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent("actionClick",
                                "CustomerLock",
                                "From customers list",
                                getClass().getSimpleName());

                        // After saving the change, the icon and the view's lock_action tag are
                        // flipped, so the next tap on the same view offers the reverse action
                        // without a rebind.
                        if (action.equalsIgnoreCase(context.getString(R.string.un_lock))) {
                            customerRepository.updateLock(customerId, false, employeeId);
                            lockedStateImage.setImageResource(R.drawable.unlock);
                            view.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (action.equalsIgnoreCase(context.getString(R.string.lock))) {
                            customerRepository.updateLock(customerId, true, employeeId);
                            lockedStateImage.setImageResource(R.drawable.lock);
                            view.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }
                        // A sync is requested after each confirmed lock or unlock.
                        AppUtils.requestSync(EffortApplication.getInstance().getApplicationContext(), "LockUpdateInDayPlannerAdapter");
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Dispatches on item type. Customer rows get type text, template fields, the day-plan
     * checkbox, actions and a map marker. Entity rows hide the customer-only controls and get the
     * entity fields, checkbox and actions. Visibility is reset on each bind because holders are
     * recycled between both kinds.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        ApprovalItem approvalItem = items.get(position);
        int customerType = approvalItem.getItemType();
        if (customerType == 1) {

            if (customerLockEnabled && summaryViewEnabled) {
                viewHolder.lockLayout.setVisibility(View.VISIBLE);
                viewHolder.actionHorizontalLayout.setWeightSum(4);
            } else if (summaryViewEnabled) {
                viewHolder.lockLayout.setVisibility(View.GONE);
                viewHolder.actionHorizontalLayout.setWeightSum(3);
            } else if (customerLockEnabled) {
                viewHolder.lockLayout.setVisibility(View.VISIBLE);
                viewHolder.actionHorizontalLayout.setWeightSum(3);
            } else {
                viewHolder.lockLayout.setVisibility(View.GONE);
                viewHolder.actionHorizontalLayout.setWeightSum(2);
            }

            if (swapCheckInAndAdd == 1) {
                viewHolder.lockLayout.bringToFront();
                viewHolder.summaryLayout.bringToFront();
                viewHolder.addLayout.bringToFront();
                viewHolder.summaryLayout.bringToFront();
            }

            viewHolder.emptyView.setVisibility(View.GONE);
            final Long customerId = approvalItem.getItemId();
            final Customer customer = customerRepository.getCustomerById(customerId);

            // Type names longer than 18 characters after trimming are cut to their first 15
            // characters plus three dots: a 20-character name becomes 18 characters.
            if (categoryCount > 0) {
                if (customer.getCustomerTypeId() != null) {
                    String customerTypeText = customerTypeDao.getNameById(customer.getCustomerTypeId());
                    if (!TextUtils.isEmpty(customerTypeText)) {
                        if (customerTypeText.trim().length() > 18) {
                            customerTypeText = customerTypeText.substring(0, 15) + "...";
                        }
                        viewHolder.customerTypeText.setText(customerTypeText);
                    } else {
                        viewHolder.customerTypeText.setText(context.getString(R.string.uncategorized));
                    }
                } else {
                    viewHolder.customerTypeText.setText(context.getString(R.string.uncategorized));
                }
            } else {
                viewHolder.customerTypeText.setText(context.getString(R.string.uncategorized));
            }
            // Clears the entity tag so a recycled card that showed an entity routes taps to
            // customerClickListener.
            viewHolder.cardLayout.setTag(R.id.custom_entity_card, null);
            viewHolder.customerRootLayout.setVisibility(View.VISIBLE);
            viewHolder.entityRootLayout.setVisibility(View.GONE);
            bindCustomer(customer, viewHolder);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheckBox.setVisibility(View.VISIBLE);
            // These two tags identify the row in onCheckedChanged and in the listener that
            // receives the checkbox.
            viewHolder.dayPlanCheckBox.setTag(R.id.customer_card, customerId + "");
            viewHolder.dayPlanCheckBox.setTag(customerId + "");
            DayplanCustomerStatus dayplanCustomerStatus = dayPlanCustomerDao.findByDayPlanAndCustomer(dayPlanId, customerId);
            // A completed item is checked, and stays enabled only if it may be made incomplete. An
            // incomplete item is disabled when completion must come from check-in. If work must be
            // started and has not been, the enabled state is left as it was. The change listener
            // is detached while the state is set, so setChecked here does not call
            // onCheckedChanged.
            viewHolder.dayPlanCheckBox.setOnCheckedChangeListener(null);
            if (dayplanCustomerStatus != null && dayplanCustomerStatus.getCompleted() != null && dayplanCustomerStatus.getCompleted()) {
                viewHolder.dayPlanCheckBox.setChecked(true);
                if ((startWorkMandatory && working) || !startWorkMandatory) {
                    if (incompleteInDayPlan) {
                        viewHolder.dayPlanCheckBox.setEnabled(true);
                    } else {
                        viewHolder.dayPlanCheckBox.setEnabled(false);
                    }
                }
            } else {
                viewHolder.dayPlanCheckBox.setChecked(false);
                if ((startWorkMandatory && working) || !startWorkMandatory) {
                    if (checkInToCompleteDayPlan) {
                        viewHolder.dayPlanCheckBox.setEnabled(false);
                    } else {
                        viewHolder.dayPlanCheckBox.setEnabled(true);
                    }
                }
            }
            viewHolder.dayPlanCheckBox.setOnCheckedChangeListener(viewHolder);
            bindCustomerActions(customer, viewHolder, customerId, position);

            addMapMarker(customer);
        } else {
            // The entity id is the item id turned into text and parsed back into a Long.
            String itemIdStr = approvalItem.getItemId() + "";
            currentEntity = customEntityRepository.findEntity(approvalItem.getItemId());
            String specTypeName = customEntitySpecStore.getSpec(currentEntity.getCustomEntitySpecId()).getName();
            String customEntitySpecIdStr = currentEntity.getCustomEntitySpecId() + "";
            Long entityId = itemIdStr != null ? Long.parseLong(itemIdStr) : 0L;
            viewHolder.customerRootLayout.setVisibility(View.GONE);
            viewHolder.entityRootLayout.setVisibility(View.VISIBLE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheckBox.setVisibility(View.VISIBLE);
            viewHolder.dayPlanCheckBox.setTag(R.id.customer_card, null);
            viewHolder.dayPlanCheckBox.setTag(entityId + "");
            if (!TextUtils.isEmpty(specTypeName)) {
                if (specTypeName.trim().length() > 18) {
                    specTypeName = specTypeName.substring(0, 15) + "...";
                }
                viewHolder.customerTypeText.setText(specTypeName);
            }
            viewHolder.lockLayout.setVisibility(View.GONE);
            viewHolder.distanceText.setVisibility(View.GONE);
            viewHolder.summaryLayout.setVisibility(View.GONE);
            viewHolder.plannedVisitTimeLayout.setVisibility(View.GONE);
            // The empty view is shown for entities only when lock or summary is enabled.
            if (customerLockEnabled || summaryViewEnabled) {
                viewHolder.emptyView.setVisibility(View.VISIBLE);
            }
            viewHolder.checkInLayout.setVisibility(View.VISIBLE);
            bindEntity(customEntityRepository, viewHolder);
            // Completion state is looked up for this day plan and entity; a missing record or null
            // flag counts as not completed.
            DayPlanCustomEntityStatusDto dayPlanCustomEntityStatusDto = dayPlanEntityStatusDao.findByDayPlanAndEntity(dayPlanId, entityId);
            viewHolder.dayPlanCheckBox.setOnCheckedChangeListener(null);
            if (dayPlanCustomEntityStatusDto != null && dayPlanCustomEntityStatusDto.getCompleted() != null && dayPlanCustomEntityStatusDto.getCompleted()) {
                viewHolder.dayPlanCheckBox.setChecked(true);
                if ((startWorkMandatory && working) || !startWorkMandatory) {
                    if (incompleteInDayPlan) {
                        viewHolder.dayPlanCheckBox.setEnabled(true);
                    } else {
                        viewHolder.dayPlanCheckBox.setEnabled(false);
                    }
                }
            } else {
                viewHolder.dayPlanCheckBox.setChecked(false);
                if ((startWorkMandatory && working) || !startWorkMandatory) {
                    if (checkInToCompleteDayPlan) {
                        viewHolder.dayPlanCheckBox.setEnabled(false);
                    } else {
                        viewHolder.dayPlanCheckBox.setEnabled(true);
                    }
                }
            }
            viewHolder.dayPlanCheckBox.setOnCheckedChangeListener(viewHolder);
            bindEntityActions(viewHolder, entityId, position);
        }
    }

    /**
     * Ignores its arguments and rebinds every row, which rereads check-in state from settings and
     * re-enables the check-in controls disabled by a tap.
     */
    @Override
    public void onSyncRequested(String entityType, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean isCheckin, boolean isFromAdd, CurrentLocationCallback currentLocationCallback) {
        notifyDataSetChanged();
    }


    /**
     * Takes effect at the next bind; it does not refresh the rows itself.
     */
    public void setSortByOrder(boolean sortByOrder) {
        this.sortByOrder = sortByOrder;
    }

    /**
     * A null listener is allowed; the holder then ignores checkbox changes for customer rows.
     */
    public void setCustomerCheckListener(CustomerCheckListener customerCheckListener) {
        this.customerCheckListener = customerCheckListener;
    }

    public void setEntityCheckListener(EntityCheckListener entityCheckListener) {
        this.entityCheckListener = entityCheckListener;
    }

    public void setEntityClickListener(EntityClickListener entityClickListener) {
        this.entityClickListener = entityClickListener;
    }

    public void setCustomerClickListener(CustomerClickListener customerClickListener) {
        this.customerClickListener = customerClickListener;
    }
}
