/*
 * Lists customers from the app's content provider and lets the user search, sort, filter, open,
 * pick or multi-select them, with an optional row of per-type count bars and an optional map.
 * onCreateLoader turns the activity's filter fields and many stored settings into one SQL
 * selection, argument array, projection and sort clause for loader 0. onLoadFinished then updates
 * the title, empty-view text, selection map and location label before handing the cursor to the
 * adapter. Menu choices, type-row taps, search text, returned results and service broadcasts
 * mostly end by restarting loader 0, which is the common loop. Static fields such as the map, the
 * API client and checkedMap are shared between instances, and onCreate resets or replaces some of
 * them.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.CustomerListAdapter;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerSortDao;
import in.dorsanex.effortplus.dao.CustomerSortSpecDao;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerSortCriteria;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader, search-text, checkbox, sync, map, location and result callbacks itself,
 * so every component wired up in onCreate calls back into this one instance. Those callbacks
 * coordinate mainly through checkedMap, selectedTypeId, searchText and the sort flags.
 */
public class CustomersActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
        Reloadable, CompoundButton.OnCheckedChangeListener, WorkSyncListener, OnMapReadyCallback, LocationCallbacks,
        ResultCallback {
    /**
     * Shared by every instance. onCreate builds a new client without connecting it,
     * onLocationReady connects or reconnects it, and onConnected passes it to the location
     * settings check.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * Only read in this class, by the location-capture result branch of onActivityResult, to
     * choose between check-in validation and a plain callback action.
     */
    public static boolean checkInEnabled;
    /**
     * Maps each customer id, as the string form of the cursor's first column, to its checked
     * state. onLoadFinished adds a false entry for each unseen row and sets preselected ids to
     * true, onCheckedChanged records checkbox changes, and submitSelection reads it. Being static,
     * it is replaced with a new map on a fresh onCreate and restored from saved state after
     * recreation.
     */
    public static HashMap<String, Boolean> checkedMap;
    /**
     * Set by onMapReady once the asynchronously requested map arrives. Until then it is null,
     * which onLoadFinished checks before clearing the map or reading the device location from it.
     */
    public static GoogleMap googleMap;
    /**
     * Reset to zero in onCreate, and again whenever onLoadFinished clears a ready map, together
     * with the marker lists and selected keys below.
     */
    public static int loadCount;
    /**
     * Cleared in onLoadFinished whenever the map is cleared, since map.clear removes the markers
     * it refers to; markerCache and selectedKeys are also cleared in onCreate.
     */
    public static List<com.google.android.gms.maps.model.Marker> mapMarkers = new ArrayList<>();
    public static List<com.google.android.gms.maps.model.Marker> markerCache = new ArrayList<>();
    public static LinkedHashSet<String> selectedKeys = new LinkedHashSet<>();
    public static HashMap<String, Long> idLookup = new HashMap<>();
    /**
     * menuTitles and menuIds come from the sort-spec table in matching order, so index i pairs a
     * menu title with its menu item id. Both onCreateOptionsMenu and onOptionsItemSelected rely on
     * that pairing.
     */
    List<String> menuTitles;
    HomeScreenIconDao homeIconDao;
    List<Integer> menuIds;
    /**
     * Address part of an advanced search, built from the customer template returned by the
     * advanced search screen. It only affects the subtitle chosen by updateTitle, and it is
     * cleared when the search box expands.
     */
    private String advancedAddressQuery;
    SignInModule signInModule;
    /**
     * The launching intent's action. "pick" and "pickFromReports" return a single customer id,
     * while "add_day_planer", "add_customers_to_route_plan" and "pick_multi_customers" show the
     * multi-select submit item. A null action is the only case in which the day plan filter is
     * applied to queries.
     */
    private String action;
    private ProgressBar progressBar;
    /**
     * Current search text. When it is non-empty, onCreateLoader adds one placeholder clause per
     * known search field and fills one argument per placeholder.
     */
    private String searchText;
    /**
     * sortByName, sortByNearness and sortByDayPlan are recomputed from sortOrder at the start of
     * every onCreateLoader, so exactly one of them is true once a load starts. The menu handlers
     * also set them directly so the title and menu update before the reload.
     */
    private boolean sortByName;
    private SettingsStore settings;
    private boolean sortByNearness;
    private CustomerRepository customerRepository;
    private boolean sortByDayPlan;
    private CustomerTypeDao customerTypeDao;
    private boolean circleLayout;
    private CustomerTagDao customerTagDao;
    private boolean showZeroTypes;
    private TerritoryDao territoryDao;
    /**
     * Sort choice: 1 sorts by name, 0 by distance, and any other value is a sort-spec id whose
     * criteria build the order clause. onCreate takes the default spec id, else the saved
     * customerSortOrderForDayPlan value, else 1.
     */
    private Long sortOrder;
    private DayPlannerDao dayPlannerDao;
    private Toolbar toolbar;
    private DayPlanner dayPlanner;
    private FloatingActionButton addFab;
    private FormRepository formRepository;
    private MenuItem searchMenuItem;
    private FormSpecDao formSpecDao;
    private CustomersFragment customersFragment;
    private FieldSpecDao fieldSpecDao;
    private SupportMapFragment mapFragment;
    private CustomerSortDao customerSortDao;
    private RecyclerView recyclerView;
    private CustomerSortSpecDao customerSortSpecDao;
    private WorkSyncListener syncListener;
    private EmployeeDao employeeDao;
    private MenuItem addContactItem;
    private MapOnLoadLogDao mapLogDao;
    /**
     * False until the first onResume, which uses initLoader. Later resumes restart the loader only
     * when data is loaded and firstLoad is still set.
     */
    private boolean resumed;
    private boolean deleteEnabled;
    private String mobileLayout;
    private List<CustomerType> customerTypes;
    /**
     * When set and non-zero, the list and all three count queries are limited to children of this
     * customer, and the parent/child setting is then not applied.
     */
    private Long parentCustomerId;
    private List<CustomerType> filteredTypes;
    private Long dayPlannerId;
    private ArrayList<Integer> checkedTypeIds;
    /**
     * Cached sendAllMappedCustomersInSync value. With 1, search text filters the local table live
     * as it is typed; otherwise submitted text is sent to CustomerSearchService and results arrive
     * by broadcast.
     */
    private int sendAllMapped;
    private ArrayList<Integer> mappedFilteredIds;
    /**
     * Created lazily by showWaitDialog and set back to null after a distance task dismisses it, so
     * the next refresh builds a fresh dialog.
     */
    private ProgressDialog waitDialog;
    private TextView distanceText;
    private int typeCount;
    private LinearLayout metricsLayout;
    /**
     * Denominator for every bar's percentage. buildAllRow sets it before the uncategorized and
     * type rows are built.
     */
    private int totalCount;
    private ToggleButton loadMapToggle;
    /**
     * Set by buildUncategorizedRow and reused by buildTypeRows when the uncategorized row is the
     * selected one, which is why that row must be built first.
     */
    private int uncategorizedCount;
    /**
     * Location used for the distance label and by the distance refresh tasks: the map's
     * my-location when available, else a location built from the last known latitude and longitude
     * settings. It is only assigned in onLoadFinished.
     */
    private Location lastLocation;
    private int currentTypeCount;
    private ImageButton refreshButton;
    private int selectedTypeCount;
    private LinearLayout allLayout;
    boolean startWorkMandatory;
    private LinearLayout typeLayout;
    boolean workStarted;
    private LinearLayout uncategorizedLayout;
    private Menu optionsMenu;
    private LinearLayout metricsRow;
    private DrawerFragment drawerFragment;
    private String pluralLabel;
    private int selectedRowId;
    private String singularLabel;
    private RelativeLayout typeBarLayout;
    /**
     * Set once StartupLoadTask has refreshed tags and check-in locations; onResume waits for it
     * before restarting the loader.
     */
    private boolean dataLoaded;
    private RelativeLayout uncategorizedBarLayout;
    private CheckInLocationDao checkInLocationDao;
    private RelativeLayout allBarLayout;
    private Long employeeId;
    private HorizontalScrollView metricsScroll;
    private TextView emptyView;
    LocationRequest locationRequest;
    private String hierarchyFilter;
    private boolean autoFilterByTags;
    private ArrayList<FormField> advancedFields;
    private String selectedTagIds;
    /**
     * Criteria from the launching intent. In the pick and multi-select modes, formRepository turns
     * them, together with the search text, into a list of local form ids.
     */
    private ArrayList<FormFilteringCriteria> filteringCriteria;
    private boolean tagFilterEnabled;
    boolean parentsOnly;
    private boolean territoryFilterEnabled;
    LinearLayoutManager layoutManager;
    /**
     * Taken from the condition extra and passed to the type id clause. The value 1 also admits
     * customers with no type whenever the explicit type filter is enabled.
     */
    private int conditionFilter;
    /**
     * Starts true in onCreate and is cleared when a check-in location capture begins, which stops
     * onResume from restarting the loader after that screen returns.
     */
    private boolean firstLoad;
    Context activityContext;
    private boolean checkInOnly;
    /**
     * When true, onLoadFinished skips filling checkedMap and applying preselected ids.
     */
    private boolean fromHome;
    /**
     * Row count shown in the subtitle. By the end of onLoadFinished it equals the cursor's count,
     * whichever filter branches ran.
     */
    int resultCount;
    /**
     * Enabled only when the typeFilter extra parses to a non-zero value. The list then filters by
     * that type's id clause instead of by the checked or mapped types.
     */
    private boolean typeFilterEnabled;
    private CustomerListAdapter customerAdapter;
    private String advancedFilterQuery;
    private SearchView searchView;
    /**
     * True while CustomerSearchService works on a query. The menu hides the search item and shows
     * the spinner until SearchDoneReceiver clears it.
     */
    private boolean searchRunning;
    /**
     * True only when the intent sets isFromDashboard to true and supplies a non-empty
     * ShowCustomerIds, whose numeric entries then limit the list.
     */
    private boolean fromDashboard;
    /**
     * Mandatory flag of the sign-in module, or true when no module is found. While start work is
     * required but not started, only the day plan action with this flag false keeps the menu items
     * enabled.
     */
    boolean startWorkPending;
    SignInModuleDao signInModuleDao;
    /**
     * Registered in onResume and unregistered in onPause, so search results are only applied while
     * the screen is in the foreground.
     */
    private SearchDoneReceiver searchDoneReceiver = new SearchDoneReceiver();
    /**
     * Type row that buildTypeRows found selected. Choosing the All or Uncategorized row, or
     * tapping a type row, resets it to transparent.
     */
    private View selectedRowView = null;
    private int typeFilter = 0;
    private String showCustomerIds = "";
    private FetchDoneReceiver fetchDoneReceiver = new FetchDoneReceiver();
    /**
     * Ids passed in the ids extra on a fresh start. On each load they are checked in checkedMap,
     * but only while no search text is set; during a search each keeps its current state.
     */
    String[] preselectedIds = null;
    /**
     * Type row last tapped. It is reset to transparent by the next highlight call that does not
     * pick a type row.
     */
    private View selectedTypeView = null;
    /**
     * Refreshed from day_plan_filter only when a day planner exists and dailyPlanType is 1;
     * otherwise it keeps its previous value.
     */
    boolean dayPlanFilterOn = false;
    /**
     * 0 selects the All row, 37 the Uncategorized row (onCreateLoader turns it into
     * customer_type_id IS NULL), and any other value is a customer type id. It only narrows the
     * list when the circle layout is on.
     */
    int selectedTypeId = 0;
    /**
     * Skip key from the repository, together with the comma-joined ids it marked as skipped below;
     * both are set by applySkipFilter.
     */
    private String skipKey = "";
    private String skipIds = "";
    /**
     * Last barcode result. It becomes the search text whenever the search box expands.
     */
    private String scanResult = "";
    /**
     * Index into the five bar drawables. buildTypeRows advances it before each row, wrapping from
     * 4 to 0, so the first row uses index 1 and the sequence runs 1,2,3,4,0,1. It is not reset
     * between rebuilds, so colours continue from where the previous build stopped.
     */
    int colorIndex = 0;

    /**
     * Normalises a comma-separated id list: each entry is trimmed, parsed as a long and written
     * back, and blank or non-numeric entries are dropped. For " 12, x ,007" the result is "12,7";
     * null or empty input gives an empty string.
     */
    private String toIdList(String ids) {
        List<String> parsed = new ArrayList<>();
        if (!TextUtils.isEmpty(ids)) {
            for (String part : TextUtils.split(ids, ",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        parsed.add(String.valueOf(Long.parseLong(trimmed)));
                    } catch (NumberFormatException e) {
                        // entries that are not numeric ids are left out
                    }
                }
            }
        }
        return TextUtils.join(",", parsed);
    }

    /**
     * Combines today's day plan ids with tag-filter ids. Without an active day plan, the day plan
     * ids win if present; otherwise the tag ids are used. With an active plan, tags "9" and plan
     * "4,5" give "9,4,5", and an empty plan falls back to the tag ids, which may also be empty.
     */
    private String joinFilters(String dayPlanIds, String tagIds, boolean dayPlanActive) {
        if (!dayPlanActive) {
            if (!TextUtils.isEmpty(dayPlanIds)) {
                return dayPlanIds;
            }
        } else if (!TextUtils.isEmpty(dayPlanIds)) {
            if (!TextUtils.isEmpty(tagIds)) {
                dayPlanIds = tagIds + "," + dayPlanIds;
            }
            return dayPlanIds;
        }
        return tagIds;
    }

    /**
     * Returns the multi-select result. Ids whose checkedMap value is true go to localCustomerIds,
     * all other ids seen go to deletedCustomerIds, and the adapter's picked times are attached. If
     * nothing is checked, an empty result is still returned when the day planner already lists
     * customers, so the caller can clear them; otherwise a toast asks for a selection.
     */
    private void submitSelection() {
        HashMap timeMap = this.customerAdapter.getPickedTimes();
        ArrayList<String> allIds = new ArrayList<>();
        ArrayList<String> diff = new ArrayList<>();
        for (String id : checkedMap.keySet()) {
            if (checkedMap.get(id).booleanValue()) {
                allIds.add(id);
                continue;
            }
            diff.add(id);
        }

        if (allIds.size() > 0) {
            // Sorts the ids as strings, so "10" comes before "9".
            Collections.sort(allIds);
            Intent data = new Intent();
            data.putStringArrayListExtra("localCustomerIds", allIds);
            // Stores the same list again under the same key, replacing the entry written on the
            // line above.
            data.putExtra("localCustomerIds", allIds);
            data.putStringArrayListExtra("deletedCustomerIds", diff);
            data.putExtra("HashMap", timeMap);
            boolean missingToTime = false;
            for (String id : allIds) {
                Long customerId = Long.valueOf(id);
                // Times are keyed by Long id. A list whose second element is the string "null"
                // means the end time was not chosen, and one such entry blocks the whole result.
                if (timeMap.containsKey(customerId) && "null".equals(((List) timeMap.get(customerId)).get(1))) {
                    missingToTime = true;
                }
            }

            if (missingToTime) {
                Toast.makeText(this.activityContext, "Please Select To Time.", Toast.LENGTH_SHORT).show();
            } else {
                this.setResult(RESULT_OK, data);
                this.finish();
            }
        } else if (this.dayPlanner != null) {
            if (!TextUtils.isEmpty(this.dayPlanner.getLocalCustomEntityIds())) {
                Intent data = new Intent();
                data.putStringArrayListExtra("localCustomerIds", null);
                // The string put under the same key replaces the null list, so the caller receives
                // an empty string for localCustomerIds.
                data.putExtra("localCustomerIds", "");
                data.putStringArrayListExtra("deletedCustomerIds", null);
                this.setResult(RESULT_OK, data);
                this.finish();
            } else {
                Toast.makeText(this.getApplicationContext(), "Not selected any items", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "Not selected any items", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Greys the chosen fixed row and resets the other fixed row. Choosing either fixed row also
     * resets the type row found during the build, and when typeLayout exists without a type click,
     * the last tapped type row is reset too.
     */
    private void highlightRows(boolean allClicked, boolean typeClicked, boolean unclassifiedClicked) {
        if (allClicked) {
            this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
            if (this.selectedRowView != null) {
                this.selectedRowView.setBackgroundColor(0);
            }
        } else {
            this.allLayout.setBackgroundColor(0);
        }

        if (this.typeLayout != null) {
            if (typeClicked) {
                this.typeLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
            } else if (this.selectedTypeView != null) {
                this.selectedTypeView.setBackgroundColor(0);
            }
        }

        if (this.uncategorizedLayout != null) {
            if (unclassifiedClicked) {
                this.uncategorizedLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                if (this.selectedRowView != null) {
                    this.selectedRowView.setBackgroundColor(0);
                }
            } else {
                this.uncategorizedLayout.setBackgroundColor(0);
            }
        }
    }

    /**
     * Highlights a tapped type row v. typeLayout holds the row built last, so the highlight only
     * happens when that row's id is among the filtered type ids. The tapped view's own id equals
     * selectedTypeId, so findViewById on it returns v itself, which becomes selectedTypeView.
     */
    private void highlightTypeRow(boolean allClicked, boolean typeClicked, boolean unclassifiedClicked, View v) {
        if (allClicked) {
            this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
        } else {
            this.allLayout.setBackgroundColor(0);
        }

        if (this.typeLayout != null && typeClicked) {
            ArrayList<Integer> filteredIds = this.customerTypeDao.getFilteredIds();
            if (this.selectedTypeView != null) {
                this.selectedTypeView.setBackgroundColor(0);
            }

            if (filteredIds.contains(this.typeLayout.getTag())) {
                this.selectedRowId = this.selectedTypeId;
                if (this.selectedRowView != null) {
                    this.selectedRowView.setBackgroundColor(0);
                }

                this.selectedTypeView = v.findViewById(this.selectedRowId);
                v.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
            }
        }

        if (this.uncategorizedLayout != null) {
            if (unclassifiedClicked) {
                this.uncategorizedLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
            } else {
                this.uncategorizedLayout.setBackgroundColor(0);
            }
        }
    }

    /**
     * Creates a non-cancellable dialog on first use and shows it unless it is already showing; the
     * distance tasks dismiss it.
     */
    private void showWaitDialog() {
        if (this.waitDialog == null) {
            this.waitDialog = new ProgressDialog(this);
            this.waitDialog.setTitle("Please wait...");
            this.waitDialog.setCancelable(false);
        }

        if (this.waitDialog != null && !this.waitDialog.isShowing()) {
            this.waitDialog.show();
        }
    }

    /**
     * true shows only the customer list and hides the distance controls. false keeps the list
     * shown and shows the map only when loadMap is set, saving a map-load log entry for the
     * current employee each time it does. The chosen view is stored in isCustomersFragment.
     */
    private void showMapFragment(boolean customers) {
        if (customers) {
            this.settings.setSetting("isCustomersFragment", "true");
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.hide(this.mapFragment);
            transaction.show(this.customersFragment);
            transaction.commit();
            this.distanceText.setVisibility(View.GONE);
            this.loadMapToggle.setVisibility(View.GONE);
            this.refreshButton.setVisibility(View.GONE);
        } else {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            this.settings.setSetting("isCustomersFragment", "false");
            transaction.show(this.customersFragment);
            if (this.settings.getBoolean("loadMap", false)) {
                Date now = Calendar.getInstance().getTime();
                Employee employee = this.employeeDao.getEmployeeByEmpId(this.settings.getEmployeeId());
                EmployeeMap log = AppUtils.createMapLoadLog(employee.getEmpId(), employee.getCompanyId(), 2, now);
                this.mapLogDao.save(log);
                transaction.show(this.mapFragment);
            } else {
                transaction.hide(this.mapFragment);
            }

            transaction.commit();
        }
    }

    /**
     * Picks the subtitle, which defaults to a formatted count. With nearByCustomer on and distance
     * sorting, search text gives the count; without search it is "Near" plus the saved nearby
     * address, or nothing if none is saved. The drawer gets the same subtitle.
     */
    private void updateTitle() {
        String title = this.pluralLabel.toLowerCase();
        String subtitle = AppUtils.formatCount(this.resultCount, title);
        if (this.settings.getBoolean("nearByCustomer", false)) {
            if (this.sortByNearness) {
                String location = this.settings.getString("nearbyAddress");
                if (!TextUtils.isEmpty(this.searchText)) {
                    subtitle = this.resultCount + title;
                } else if (TextUtils.isEmpty(location)) {
                    subtitle = "";
                } else {
                    subtitle = "Near " + location;
                }
            } else if (!TextUtils.isEmpty(this.searchText)) {
                subtitle = this.resultCount + title;
            } else if (!TextUtils.isEmpty(this.advancedAddressQuery)) {
                subtitle = AppUtils.formatCount(this.resultCount, title);
            }
        } else if (!TextUtils.isEmpty(this.searchText)) {
            subtitle = AppUtils.formatCount(this.resultCount, title);
        } else if (!TextUtils.isEmpty(this.advancedAddressQuery)) {
            subtitle = AppUtils.formatCount(this.resultCount, title);
        }

        this.getSupportActionBar().setSubtitle(subtitle);
        if (this.drawerFragment != null) {
            this.drawerFragment.setSubtitle(subtitle);
        }
    }

    /**
     * Opens the contacts import screen when the contact permissions are held. Otherwise it
     * requests them with code 2, which onRequestPermissionsResult handles by opening the same
     * screen.
     */
    private void openContacts() {
        String[] permissions = EffortProvider.CONTACTS_PERMISSIONS;
        if (AppUtils.hasPermissions(permissions, this.getApplicationContext())) {
            this.startActivity(new Intent(this, ContactsActivity.class));
        } else {
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }

    /**
     * Whole-number percentage for the bars: 7 of 20 gives 35 and 1 of 3 gives 33. A zero total
     * gives 0 instead of dividing by zero.
     */
    private int percentOf(int count, int total) {
        return total > 0 ? count * 100 / total : 0;
    }

    /**
     * Offers to open the store search for the barcode scanner app; used when no installed app can
     * handle the scan intent.
     */
    private void showBarcodeInstallDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                CustomersActivity.this.startActivity(intent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Looks up the skip key. When one exists, it marks as skipped the customers returned for the
     * key's reference within customerSkipCheckDays, and keeps their joined ids in skipIds. It runs
     * on the loader path and also inside SkipCheckRefreshTask off the main thread.
     */
    private void applySkipFilter() {
        if (!TextUtils.isEmpty(this.skipKey = this.customerRepository.getSkipKey())) {
            String user = this.customerRepository.getSkipReference(this.skipKey);
            String skipped = this.skipIds = TextUtils.join(",",
                    this.customerRepository.getSkippedCustomerIds(user, this.settings.getInt("customerSkipCheckDays", 0)));
            this.customerRepository.markSkippedCustomers(skipped);
        }
    }

    /**
     * Maps a sort field id to its customers column. Ids not listed, such as "4", and empty input
     * give an empty string.
     */
    private String mapSortField(String fieldId) {
        if (!TextUtils.isEmpty(fieldId)) {
            switch (fieldId) {
                case "1":
                    return "name";
                case "2":
                    return "customerNo";
                case "3":
                    return "phone";
                case "5":
                    return "street";
                case "6":
                    return "area";
                case "7":
                    return "city";
                case "8":
                    return "landmark";
                case "9":
                    return "state";
                case "10":
                    return "country";
                case "11":
                    return "pin_code";
                case "12":
                    return "pc_first_name";
                case "13":
                    return "pc_last_name";
                case "14":
                    return "pc_title";
                case "15":
                    return "pc_email";
                case "16":
                    return "pc_phone";
                case "17":
                    return "sc_first_name";
                case "18":
                    return "sc_last_name";
                case "19":
                    return "sc_title";
                case "20":
                    return "sc_email";
                case "21":
                    return "sc_phone";
                case "22":
                    return "district";
                case "23":
                    return "customer_type_id";
                case "24":
                    return "territory";
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Outside the pick actions, opens the customer details. In a pick action, a complete record is
     * returned at once; a partial one is marked for fetching and fetched by the service, and
     * FetchDoneReceiver returns the id when the done broadcast arrives.
     */
    private void openCustomer(Long localCustomerId) {
        if (!"pick".equals(this.action) && !"pickFromReports".equals(this.action)) {
            Intent intent = new Intent(this, CustomerActivity.class);
            intent.putExtra("myParentActivity", "CustomersActivity");
            intent.putExtra("_id", localCustomerId);
            this.startActivity(intent);
        } else {
            Customer customer = this.customerRepository.getCustomer(localCustomerId);
            if (customer.isPartial()) {
                Toast.makeText(this, "Fetching " + this.singularLabel.toLowerCase() + " details...", Toast.LENGTH_SHORT).show();
                customer.setFetchRequested(Boolean.TRUE);
                this.customerRepository.saveCustomer(customer, null);
                // Registered before the fetch is enqueued, so the receiver is listening before the
                // service starts work.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.activityContext).registerReceiver(this.fetchDoneReceiver,
                        new IntentFilter("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE"));
                Intent intent = new Intent(this, FetchCustomerService.class);
                intent.putExtra("remoteCustomerId", customer.getRemoteId());
                FetchCustomerService.enqueue(this, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("localCustomerId", localCustomerId);
                this.setResult(RESULT_OK, intent);
                this.finish();
            }
        }
    }

    /**
     * Applies a finished query to the screen. It scrolls to the checked-in customer, shows the
     * location label for distance sorting, records rows in checkedMap, and builds the empty-view
     * text from the active filters. The cursor goes to the adapter last.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // Walks every row, scrolling to any row whose id matches the checked-in customer. The walk
        // leaves the cursor past its last row, so the checkedMap code below rewinds it.
        Long customerId = this.settings.getLongOr("checkInCustomer", 0L);
        while (!data.isClosed() && data.moveToNext()) {
            if (customerId > 0L && AppUtils.sameId(customerId, data.getLong(0))) {
                int row = data.getPosition();
                this.layoutManager.scrollToPosition(row);
            }
        }

        this.emptyView.setText("No " + this.pluralLabel.toLowerCase() + ".");
        String separator = ",";
        String filterNote = "";
        // The location label is shown only for distance sorting. With the map enabled but not
        // ready yet, clearing the map is skipped.
        if (!this.sortByName && !this.sortByDayPlan) {
            this.loadMapToggle.setVisibility(View.VISIBLE);
            if (this.settings.getBoolean("loadMap", false)) {
                GoogleMap map = googleMap;
                if (map != null) {
                    map.clear();
                    // The list's pins went with the map, so it tracks none of them any more.
                    mapMarkers.clear();
                    markerCache.clear();
                    selectedKeys.clear();
                    loadCount = 0;
                }
            }

            // Location for the label is the map's my-location if the map is ready, else the saved
            // last known coordinates. Nothing is shown without either one.
            if (data != null && data.getCount() > 0) {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                try {
                    GoogleMap map = googleMap;
                    if (map != null) {
                        this.lastLocation = map.getMyLocation();
                    }

                    if (this.lastLocation == null) {
                        String latitude = this.settings.getString("lastknownLatitude");
                        String longitude = this.settings.getString("lastknownLongitude");
                        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            Location location = new Location("");
                            location.setLatitude(Double.parseDouble(latitude));
                            location.setLongitude(Double.parseDouble(longitude));
                            this.lastLocation = location;
                        }
                    }

                    Location location = this.lastLocation;
                    if (location != null) {
                        // Reverse geocodes to one address. Sub-locality "Old Town" with locality
                        // "Springfield" shows "from Old Town,Springfield"; with only one of them,
                        // the label is "from" plus that one.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                                this.lastLocation.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            String sub = addresses.get(0).getSubLocality();
                            String addressString = addresses.get(0).getLocality();
                            if (!TextUtils.isEmpty(sub) || !TextUtils.isEmpty(addressString)) {
                                this.distanceText.setVisibility(View.VISIBLE);
                                this.refreshButton.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(sub) && !TextUtils.isEmpty(addressString)) {
                                    this.distanceText.setText("from " + (TextUtils.isEmpty(sub) ? "" : sub)
                                            + (!TextUtils.isEmpty(addressString) ? "," + addressString : ""));
                                } else {
                                    this.distanceText.setText("from " + (TextUtils.isEmpty(sub) ? "" : sub)
                                            + (TextUtils.isEmpty(addressString) ? "" : addressString));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // geocoder unavailable: the list is shown without the location label
                }
            }
        }

        // Skipped when launched from home. moveToFirst rewinds the cursor, then each row's id is
        // added to checkedMap as unchecked, and existing entries keep their state.
        if (!this.fromHome) {
            if (data != null) {
                data.moveToFirst();
                if (data.getCount() > 0 && !checkedMap.containsKey(data.getString(0))) {
                    checkedMap.put(data.getString(0), Boolean.FALSE);
                }
                while (data.moveToNext()) {
                    if (!checkedMap.containsKey(data.getString(0))) {
                        checkedMap.put(data.getString(0), Boolean.FALSE);
                    }
                }
            }

            // Preselected ids only take effect for rows already in checkedMap.
            if (this.preselectedIds != null) {
                for (int i = 0; i < this.preselectedIds.length; i++) {
                    if (checkedMap.containsKey(this.preselectedIds[i])) {
                        if (TextUtils.isEmpty(this.searchText)) {
                            checkedMap.put(this.preselectedIds[i], Boolean.TRUE);
                        } else {
                            checkedMap.put(this.preselectedIds[i], checkedMap.get(this.preselectedIds[i]));
                        }
                    }
                }
            }
        }

        // selection becomes "No customers found" when a search or advanced filter is active, and
        // the filter notes below are appended to it.
        String selection = "No " + this.pluralLabel.toLowerCase();
        if (!TextUtils.isEmpty(this.searchText) || !TextUtils.isEmpty(this.advancedFilterQuery)) {
            selection = selection + " found";
            this.resultCount = 0;
            this.updateTitle();
        }

        // Builds a phrase naming each active filter. For example, with only the day plan and
        // hierarchy filters, filterNote becomes " for filtered dayplan filter and hierarchy
        // filter".
        if (this.dayPlanFilterOn) {
            this.resultCount = data.getCount();
            this.updateTitle();
            filterNote = filterNote + (TextUtils.isEmpty(filterNote) ? " for filtered"
                    : (!TextUtils.isEmpty(this.hierarchyFilter) || AppUtils.isCustomerTypeFilterApplied(this.activityContext)
                    || this.tagFilterEnabled ? "," : " and")) + " dayplan filter";
        } else {
            this.resultCount = data.getCount();
            this.updateTitle();
        }

        if (!TextUtils.isEmpty(this.hierarchyFilter)) {
            filterNote = filterNote + (TextUtils.isEmpty(filterNote) ? " for filtered"
                    : (!AppUtils.isCustomerTypeFilterApplied(this.activityContext) && !this.tagFilterEnabled ? " and" : ","))
                    + " hierarchy filter";
        } else {
            this.resultCount = data.getCount();
            this.updateTitle();
        }

        // After earlier notes, the type-filter note uses " and" unless the tag filter is on, which
        // keeps the comma; the tag note then adds " and".
        if (AppUtils.isCustomerTypeFilterApplied(this.activityContext)) {
            this.resultCount = data.getCount();
            this.updateTitle();
            if (TextUtils.isEmpty(filterNote)) {
                separator = " for filtered";
            } else if (!this.tagFilterEnabled) {
                separator = " and";
            }
            filterNote = filterNote + separator + " customer types";
        } else {
            this.updateTitle();
            this.resultCount = data.getCount();
        }

        if (this.tagFilterEnabled) {
            this.resultCount = data.getCount();
            this.updateTitle();
            filterNote = filterNote + (!TextUtils.isEmpty(filterNote) ? " and" : " for filtered") + " tag filter";
        } else {
            this.updateTitle();
            this.resultCount = data.getCount();
        }

        this.emptyView.setText(selection + filterNote);
        if (data != null && data.getCount() > 0) {
            this.updateTitle();
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
            // With no rows, no search, and not all mapped customers synced, the empty view shows a
            // string-resource note instead of the filter text.
            if (TextUtils.isEmpty(this.searchText) && TextUtils.isEmpty(this.advancedFilterQuery)
                    && this.settings.getInt("sendAllMappedCustomersInSync", 0) != 1) {
                this.emptyView.setText(R.string.note_when_sendoffline_customers);
            }
        }

        // The cursor is handed over last, so the adapter only sees it after checkedMap has an
        // entry for every row.
        this.customerAdapter.changeCursor(data);
    }

    /**
     * Adds the scroll row and its first bar, All, which shows countAll's total with an empty bar.
     * It must run before buildUncategorizedRow and buildTypeRows, which add to metricsRow and use
     * totalCount and allLayout.
     */
    public void buildAllRow() {
        this.totalCount = this.countAll();
        this.metricsScroll = new HorizontalScrollView(this.activityContext);
        this.metricsScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.metricsLayout.addView(this.metricsScroll);
        this.metricsRow = new LinearLayout(this.activityContext);
        this.metricsRow.setTag("toatl");
        LinearLayout.LayoutParams flparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        flparams.gravity = Gravity.CENTER;
        this.metricsRow.setLayoutParams(flparams);
        this.metricsRow.setOrientation(LinearLayout.HORIZONTAL);
        this.metricsScroll.addView(this.metricsRow);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams flparamsltext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flparamsltext.gravity = Gravity.CENTER;
        this.allLayout = new LinearLayout(this.activityContext);
        params.weight = 1.0F;
        params.setMargins(5, 0, 5, 0);
        this.allLayout.setLayoutParams(params);
        this.allLayout.setPadding(0, 8, 0, 8);
        this.allLayout.setOrientation(LinearLayout.VERTICAL);
        this.metricsRow.addView(this.allLayout);
        this.allBarLayout = new RelativeLayout(this.activityContext);
        this.allBarLayout.setLayoutParams(flparamsltext);
        this.allLayout.addView(this.allBarLayout);
        ProgressBar pb = new ProgressBar(this.activityContext, null, android.R.attr.progressBarStyleHorizontal);
        pb.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        pb.setPadding(0, 40, 0, 40);
        pb.setIndeterminate(false);
        pb.setMax(100);
        pb.setProgress(0);
        pb.setProgressDrawable(this.getResources().getDrawable(R.drawable.progressbar));
        this.allBarLayout.addView(pb);
        TextView count = new TextView(this.activityContext);
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        countParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        countParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        count.setLayoutParams(countParams);
        count.setText("" + this.totalCount);
        count.setTextColor(Color.WHITE);
        this.allBarLayout.addView(count);
        TextView name = new TextView(this.activityContext);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER;
        name.setLayoutParams(nameParams);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(Color.WHITE);
        name.setTextSize(10.0F);
        name.setText("All");
        name.setVisibility(View.VISIBLE);
        this.allLayout.addView(name);
        // Tapping All clears the type selection and reloads without a type condition.
        this.allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomersActivity.this.selectedTypeId = 0;
                CustomersActivity.this.highlightRows(true, false, false);
                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
            }
        });
    }

    /**
     * Handles the location settings check started in onConnected. When the settings need changing,
     * it shows the system resolution dialog with request code 456, unless AppUtils says to skip
     * the prompt. Other status codes are ignored.
     */
    @Override
    public void onResult(com.google.android.gms.common.api.Result result) {
        com.google.android.gms.common.api.Status status = result.getStatus();
        if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            try {
                if (!AppUtils.shouldSkipLocationPrompt(this, false)) {
                    status.startResolutionForResult(this, 456);
                }
            } catch (IntentSender.SendIntentException e) {
                // the settings dialog could not be started; nothing else to do
            }
        }
    }

    /**
     * Adds one bar per filtered customer type, each showing the type's count and its share of the
     * total. While building, the selected type is reset to All whenever a filter excludes it, or
     * when its count is zero and zero-count rows are hidden; the matching row is highlighted.
     */
    public void buildTypeRows() {
        this.filteredTypes = this.customerTypeDao.getFilteredCustomerTypes();
        int countChecked = this.customerTypeDao.countChecked();
        this.checkedTypeIds = this.customerTypeDao.getFirstCheckedIds();
        this.mappedFilteredIds = this.customerTypeDao.getMappedFilteredIds();
        boolean dayPlanExists = this.dayPlannerDao.hasAnyDayPlanner();
        int dailyPlanType = this.settings.getInt("dailyPlanType", 1);
        if (dayPlanExists && dailyPlanType == 1) {
            this.dayPlanFilterOn = this.settings.getBoolean("day_plan_filter", false);
        }

        boolean dayPlanApplied = this.action == null && this.dayPlanFilterOn;
        boolean typeFilterOn = this.settings.getBoolean("customer_type_filter", false);
        boolean territoryfilterOn = this.settings.getBoolean("customer_territory_filter", false);
        if (this.filteredTypes != null && this.filteredTypes.size() > 0) {
            for (int i = 0; i < this.filteredTypes.size(); i++) {
                // rowColors is rebuilt on each pass, and colorIndex chooses among its five
                // drawables.
                int[] rowColors = {R.drawable.progressbar_customers_one, R.drawable.progressbar_customers_two,
                        R.drawable.progressbar_customers_three, R.drawable.progressbar_customers_four,
                        R.drawable.progressbar_completed};
                if (this.colorIndex < 4) {
                    this.colorIndex++;
                } else {
                    this.colorIndex = 0;
                }

                // The loop runs over filteredTypes but reads ids from getFilteredIds by the same
                // index, so both lists must have the same order and length. One count query runs
                // per row.
                ArrayList<Integer> filteredIds = this.customerTypeDao.getFilteredIds();
                this.currentTypeCount = this.countForType(filteredIds.get(i));
                String title = this.customerTypeDao.getNameById(filteredIds.get(i).intValue());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams flparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                flparams.gravity = Gravity.CENTER;
                // For a type, selectedTypeCount comes from that type's own count query. For 37 it
                // reuses uncategorizedCount, so buildUncategorizedRow must run first; with 0
                // selected it keeps its old value.
                if (this.selectedTypeId != 0 && this.selectedTypeId != 37) {
                    this.selectedTypeCount = this.countForType(this.selectedTypeId);
                } else if (this.selectedTypeId == 37) {
                    this.selectedTypeCount = this.uncategorizedCount;
                }

                this.typeLayout = new LinearLayout(this.activityContext);
                params.weight = 1.0F;
                params.setMargins(5, 0, 5, 0);
                this.typeLayout.setLayoutParams(params);
                this.typeLayout.setPadding(0, 8, 0, 8);
                this.typeLayout.setOrientation(LinearLayout.VERTICAL);
                this.typeLayout.setTag(filteredIds.get(i));
                this.typeLayout.setId(filteredIds.get(i).intValue());
                this.metricsRow.addView(this.typeLayout);
                // A selected type that the type filter leaves unchecked falls back to All, unless
                // uncategorized customers are shown.
                if (typeFilterOn && !this.checkedTypeIds.contains(this.selectedTypeId)
                        && !this.settings.getBoolean("showUncategoryCustomers", false)) {
                    this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                    this.selectedTypeId = 0;
                }

                // The day plan and territory checks use the mapped filtered id list. A selection
                // outside it, other than Uncategorized, falls back to All.
                if (dayPlanApplied && this.selectedTypeId != 37 && !this.mappedFilteredIds.contains(this.selectedTypeId)) {
                    this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                    this.selectedTypeId = 0;
                }

                if (territoryfilterOn && this.selectedTypeId != 37 && !this.mappedFilteredIds.contains(this.selectedTypeId)) {
                    this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                    this.selectedTypeId = 0;
                }

                // With zero-count rows hidden, a selection with no customers falls back to All,
                // since its row would not be visible.
                if (this.selectedTypeCount == 0 && !this.showZeroTypes) {
                    this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                    this.selectedTypeId = 0;
                }

                // The row's id equals its type id, so findViewById returns the row itself.
                if (this.selectedTypeId == filteredIds.get(i).intValue()) {
                    this.selectedRowView = this.typeLayout.findViewById(this.selectedTypeId);
                    this.typeLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                }

                this.typeBarLayout = new RelativeLayout(this.activityContext);
                this.typeBarLayout.setLayoutParams(flparams);
                this.typeLayout.addView(this.typeBarLayout);
                ProgressBar progressBar = new ProgressBar(this.activityContext, null,
                        android.R.attr.progressBarStyleHorizontal);
                progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                progressBar.setPadding(0, 40, 0, 40);
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                // The bar shows the type's share; 12 of 48 customers fills it to 25.
                progressBar.setProgress(this.percentOf(this.currentTypeCount, this.totalCount));
                progressBar.setProgressDrawable(this.getResources().getDrawable(rowColors[this.colorIndex]));
                this.typeBarLayout.addView(progressBar);
                TextView count = new TextView(this.activityContext);
                RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                countParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                countParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                count.setLayoutParams(countParams);
                count.setText("" + this.currentTypeCount);
                count.setTextColor(Color.WHITE);
                this.typeBarLayout.addView(count);
                TextView name = new TextView(this.activityContext);
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                nameParams.gravity = Gravity.CENTER;
                name.setLayoutParams(nameParams);
                name.setGravity(Gravity.CENTER);
                name.setTextColor(Color.WHITE);
                name.setTextSize(10.0F);
                name.setText(title);
                name.setVisibility(View.VISIBLE);
                this.typeLayout.addView(name);
                // With the type filter on and no type checked, every type row is hidden and All is
                // selected.
                if (typeFilterOn && countChecked == 0) {
                    this.typeLayout.setVisibility(View.GONE);
                    this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
                    this.selectedTypeId = 0;
                }

                // Zero-count types are hidden unless customerTypesCountZero is set.
                if (!this.showZeroTypes && this.currentTypeCount == 0) {
                    this.typeLayout.setVisibility(View.GONE);
                }

                this.typeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag set at build time is the Integer type id, which becomes the
                        // selection before the reload.
                        CustomersActivity.this.selectedTypeId = (Integer) v.getTag();
                        CustomersActivity.this.highlightTypeRow(false, true, false, v);
                        CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
                    }
                });
            }
        }
    }

    /**
     * Adds the Uncategorized bar for customers with no type. It is hidden when the type filter is
     * on without showUncategoryCustomers, or when its count is zero and zero-count rows are
     * hidden.
     */
    public void buildUncategorizedRow() {
        this.uncategorizedCount = this.countUncategorized();
        boolean typeFilterOn = this.settings.getBoolean("customer_type_filter", false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams flparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flparams.gravity = Gravity.CENTER;
        this.uncategorizedLayout = new LinearLayout(this.activityContext);
        params.weight = 1.0F;
        params.setMargins(5, 0, 5, 0);
        this.uncategorizedLayout.setLayoutParams(params);
        this.uncategorizedLayout.setPadding(0, 8, 0, 8);
        this.uncategorizedLayout.setOrientation(LinearLayout.VERTICAL);
        this.metricsRow.addView(this.uncategorizedLayout);
        this.uncategorizedBarLayout = new RelativeLayout(this.activityContext);
        this.uncategorizedBarLayout.setLayoutParams(flparams);
        this.uncategorizedLayout.addView(this.uncategorizedBarLayout);
        ProgressBar progressBar = new ProgressBar(this.activityContext, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setPadding(0, 40, 0, 40);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // The bar's value is the uncategorized share of countAll's total; for example, 5 of 50
        // gives 10.
        progressBar.setProgress(this.percentOf(this.uncategorizedCount, this.totalCount));
        progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.progressbar));
        this.uncategorizedBarLayout.addView(progressBar);
        TextView count = new TextView(this.activityContext);
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        countParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        countParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        count.setLayoutParams(countParams);
        count.setText("" + this.uncategorizedCount);
        count.setTextColor(Color.WHITE);
        this.uncategorizedBarLayout.addView(count);
        TextView name = new TextView(this.activityContext);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER;
        name.setLayoutParams(nameParams);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(Color.WHITE);
        name.setTextSize(10.0F);
        name.setText("Uncategorized");
        name.setVisibility(View.VISIBLE);
        this.uncategorizedLayout.addView(name);
        if (typeFilterOn && !this.settings.getBoolean("showUncategoryCustomers", false)) {
            this.uncategorizedLayout.setVisibility(View.GONE);
        } else if (!this.showZeroTypes && this.uncategorizedCount == 0) {
            this.uncategorizedLayout.setVisibility(View.GONE);
        }

        this.uncategorizedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 37 is the selection value that onCreateLoader turns into customer_type_id IS
                // NULL.
                CustomersActivity.this.selectedTypeId = 37;
                CustomersActivity.this.highlightRows(false, false, true);
                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
            }
        });
    }

    /**
     * Re-greys the All or Uncategorized row after onResume has rebuilt the rows; type rows get
     * their highlight inside buildTypeRows.
     */
    public void refreshSelectedRow() {
        if (this.selectedTypeId == 0) {
            this.allLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
        } else if (this.selectedTypeId == 37) {
            this.uncategorizedLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grey));
        }
    }

    /**
     * Restarts loader 0. Sync requests and cancelled results from other screens reload through
     * here.
     */
    @Override
    public void reload() {
        this.getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Drops the adapter's cursor when the loader is reset.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        this.customerAdapter.swapCursor(null);
    }

    /**
     * Creates the location request once. It then connects the shared client, or reconnects it when
     * already connected, building a client first if there is none. locationRequest is set before
     * connecting because onConnected passes it to the settings check.
     */
    @Override
    public void onLocationReady() {
        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
            this.locationRequest.setPriority(100);
        }

        if (googleApiClient != null) {
            Log.d("google", "" + googleApiClient.isConnected());
            if (googleApiClient.isConnected()) {
                googleApiClient.reconnect();
            } else {
                googleApiClient.connect();
            }
        } else {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();
            googleApiClient.connect();
        }
    }

    /**
     * Stores the map in the static field and turns on the my-location layer, whose location
     * onLoadFinished reads for the distance label.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Any sync request reloads the list; the status, options, flags and callback are not used
     * here.
     */
    @Override
    public void onSyncRequested(String status, CheckInOutContinueOptionsDto options, boolean careGPSSignals,
            boolean onlyMatchingPlatform, CurrentLocationCallback callback) {
        this.reload();
    }

    /**
     * Routes results by request code: 2 is the advanced search, 1 a customer location, 1001 a
     * location-checked action, 1202 and 4200 check-in and check-out captures, 5004 a form to fill,
     * 2200 a check-in location capture, and 123 a barcode scan. A cancelled result reloads the
     * list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears any pending app-wide action and resets the adapter's bottom views before the
        // result is handled.
        EffortApplication.setPendingAction(null);
        if (this.customerAdapter != null) {
            this.customerAdapter.resetBottomViews();
        }

        // The advanced search returns a customer template, its form spec id and the form fields.
        // Both advanced queries are built from the template and plain search text is cleared. When
        // not all customers are local, the search service starts with the spinner shown; the list
        // reloads either way.
        if (resultCode == RESULT_OK && requestCode == 2 && data != null) {
            this.advancedFields = new ArrayList<>();
            Customer customer = (Customer) data.getSerializableExtra("customer");
            Bundle bundle = data.getBundleExtra("fields");
            long formSpecId = data.getLongExtra("formSpecId", 0L);
            if (bundle != null) {
                this.advancedFields = (ArrayList) bundle.getSerializable("fields");
            }

            if (customer != null) {
                this.advancedFilterQuery = this.customerRepository.buildAdvancedFilterQuery(customer);
                this.advancedAddressQuery = this.customerRepository.buildAdvancedAddressQuery(customer);
            }

            this.searchText = "";
            Intent intent = new Intent(this, CustomerSearchService.class);
            intent.putExtra("type", "object");
            intent.putExtra("query", customer);
            intent.putExtra("formSpecId", formSpecId);
            intent.putExtra("fields", this.advancedFields);
            if (this.settings.getInt("sendAllMappedCustomersInSync", 0) != 1) {
                CustomerSearchService.enqueue(this, intent);
                this.searchRunning = true;
                this.progressBar.setVisibility(View.VISIBLE);
            }

            if (this.optionsMenu != null) {
                androidx.core.view.MenuItemCompat.collapseActionView(this.optionsMenu.findItem(R.id.action_search));
            }

            this.getSupportLoaderManager().restartLoader(0, null, this);
            this.supportInvalidateOptionsMenu();
        } else if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            Long localCustomerId = data.getLongExtra("localCustomerId", 0L);
            Customer customer = this.customerRepository.getCustomer(localCustomerId);
            String latitudeStr = data.getStringExtra("latitude");
            String longitudeStr = data.getStringExtra("longitude");
            Double latitude;
            Double longitude;
            try {
                latitude = Double.parseDouble(latitudeStr);
                longitude = Double.parseDouble(longitudeStr);
            } catch (NumberFormatException e) {
                return;
            }

            customer.setLatitude(latitude);
            customer.setLongitude(longitude);
            customer.setLocationUpdated(Boolean.TRUE);
            this.customerRepository.saveCustomer(customer, null);
            this.getSupportLoaderManager().restartLoader(0, null, this);
        } else if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
            CurrentLocationCallback callback = (CurrentLocationCallback) data.getSerializableExtra("object");
            Location location = (Location) data.getParcelableExtra("location");
            if (callback != null) {
                if (checkInEnabled) {
                    Long customerId = this.settings.getLongOr("checkInCustomer", 0L);
                    CheckInOutContinueOptionsDto options = callback.getOptions();
                    if (!AppUtils.validateCheckIn(" to perform this activity.", this.activityContext, customerId,
                            this.syncListener, "performActionAddActivity", options, location, callback, this)) {
                        return;
                    }
                    AppUtils.performCheckInAction(this.activityContext, customerId, options, false);
                } else {
                    AppUtils.performCallbackAction(callback.getTitle(), callback.getActionType(), this.activityContext,
                            this.syncListener, callback.getEntityId(), callback.getOptions(), location, callback);
                }
            } else {
                Toast.makeText(this.getApplicationContext(), "No. Callback object is Null, " + callback, Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == RESULT_OK && requestCode == 1202 && data != null) {
            LocationRecord loc = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
            AppUtils.processCheckIn(LocationCaptureActivity.extractLocalCustomerId(data), null, this.syncListener, this,
                    forceCheckIn, loc, neighboringCells, false, null, false, null, false, null);
        } else if (resultCode == RESULT_OK && requestCode == 4200 && data != null) {
            LocationRecord loc = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
            AppUtils.processCheckOut(LocationCaptureActivity.extractLocalCustomerId(data), null, this.syncListener, this,
                    forceCheckIn, loc, neighboringCells);
        } else if (resultCode == RESULT_OK && requestCode == 5004 && data != null) {
            Long customerId = SettingsStore.getInstance(this.getApplicationContext()).getLong("checkInCustomer");
            this.startActivity(AdvancedFormActivity.createEditIntent(this,
                    data.getLongExtra(LocationCaptureActivity.EXTRA_FORM_SPEC_ID, 0L),
                    FormController.FormAction.FILL_CUSTOMER_FORM, customerId, null, false));
        } else if (resultCode == RESULT_OK && requestCode == 2200 && data != null) {
            LocationRecord loc = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
            Long customerId = LocationCaptureActivity.extractLocalCustomerId(data);
            this.firstLoad = false;
            AppUtils.captureCheckInLocation(customerId, null, this.syncListener, this, forceCheckIn, loc,
                    neighboringCells, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 123 && data != null) {
            String result = data.getStringExtra("SCAN_RESULT");
            this.scanResult = result;
            this.searchText = result;
            if (!TextUtils.isEmpty(result)) {
                this.searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(this.searchMenuItem);
                this.searchMenuItem.expandActionView();
                this.searchView.setQuery(this.scanResult, false);
            }
        } else if (resultCode == RESULT_CANCELED) {
            this.reload();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each checkbox is tagged with its customer id string, and the adapter is refreshed so rows
     * redraw from checkedMap.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checkedMap.put((String) buttonView.getTag(), isChecked);
        this.customerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerFragment.onConfigurationChanged(newConfig);
    }

    /**
     * Asks whether the device's location settings satisfy locationRequest, with setAlwaysShow set.
     * The answer arrives in onResult(Result).
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
    }

    /**
     * Builds the screen once. It reads intent extras and settings into fields, creates the DAOs,
     * picks the sort order, sets up views, listeners and the adapter, and starts the background
     * tag and location refresh. It then requests the map and shows the list fragment; the loader
     * itself is started in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_customers);
        this.syncListener = this;
        this.activityContext = this;
        this.firstLoad = true;
        Toolbar foundToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.toolbar = foundToolbar;
        if (foundToolbar != null) {
            this.setSupportActionBar(foundToolbar);
        }

        EffortApplication.setPendingAction(null);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        this.customerSortSpecDao = CustomerSortSpecDao.getInstance(this.getApplicationContext());
        this.menuTitles = this.customerSortSpecDao.getNames();
        this.menuIds = this.customerSortSpecDao.getIds();
        // markerCache, selectedKeys and loadCount are static, so they are reset here to start each
        // new screen without state from a previous one.
        markerCache.clear();
        selectedKeys.clear();
        loadCount = 0;
        if (this.getIntent().getExtras() != null) {
            // fromDashboard is set from the extra and cleared again when ShowCustomerIds is empty,
            // so an empty id list never adds the dashboard clause.
            if (this.getIntent().getExtras().containsKey("isFromDashboard")
                    && (this.fromDashboard = this.getIntent().getExtras().getBoolean("isFromDashboard"))
                    && TextUtils.isEmpty(this.showCustomerIds = this.getIntent().getExtras().getString("ShowCustomerIds"))) {
                this.fromDashboard = false;
            }

            this.parentsOnly = this.getIntent().getExtras().getBoolean("isParent");
        }

        this.settings = SettingsStore.getInstance(this.getApplicationContext());
        this.customerTypeDao = CustomerTypeDao.getInstance(this.getApplicationContext());
        this.customerRepository = CustomerRepository.getInstance(this.getApplicationContext());
        this.customerTagDao = CustomerTagDao.getInstance(this.getApplicationContext());
        this.territoryDao = TerritoryDao.getInstance(this.getApplicationContext());
        this.dayPlannerDao = DayPlannerDao.getInstance(this.getApplicationContext());
        this.formRepository = FormRepository.getInstance(this.getApplicationContext());
        this.formSpecDao = FormSpecDao.getInstance(this.getApplicationContext());
        this.fieldSpecDao = FieldSpecDao.getInstance(this.getApplicationContext());
        FieldsDao.getInstance(this.getApplicationContext());
        this.customerSortDao = CustomerSortDao.getInstance(this.getApplicationContext());
        this.checkInLocationDao = CheckInLocationDao.getInstance(this.getApplicationContext());
        this.signInModuleDao = SignInModuleDao.getInstance(this.getApplicationContext());
        this.homeIconDao = HomeScreenIconDao.getInstance(this.getApplicationContext());
        this.circleLayout = this.settings.getBoolean("customersScreenLayoutChangeToCircles", false);
        this.showZeroTypes = this.settings.getBoolean("customerTypesCountZero", false);
        this.mapLogDao = MapOnLoadLogDao.getInstance(this.getApplicationContext());
        this.employeeDao = EmployeeDao.getInstance(this.getApplicationContext());
        // Rebuilds the repository's customers view before any query is made.
        this.customerRepository.rebuildCustomersView();
        // Falls back from the default sort spec to the saved sort choice, then to 1 (name).
        if ((this.sortOrder = this.customerSortSpecDao.getDefaultId()) == null) {
            if (this.settings.getLong("customerSortOrderForDayPlan") != null) {
                this.sortOrder = this.settings.getLong("customerSortOrderForDayPlan");
            } else {
                this.sortOrder = 1L;
            }
        }

        // The day planner is read only when the intent names one; submitSelection uses it when
        // nothing is checked.
        if (this.getIntent().hasExtra("localDayPlannerId")) {
            Long plannerId = this.dayPlannerId = this.getIntent().getLongExtra("localDayPlannerId", 0L);
            if (this.dayPlanner == null) {
                this.dayPlanner = this.dayPlannerDao.getDayPlannerById(plannerId);
            }
        }

        this.sendAllMapped = this.settings.getInt("sendAllMappedCustomersInSync", 0);
        this.singularLabel = this.settings.getHtmlString("label_customer_singular", "Customer");
        this.pluralLabel = this.settings.getHtmlString("label_customer_plural", "Customers");
        this.employeeId = this.settings.getLong("employeeId");
        this.emptyView = (TextView) this.findViewById(R.id.empty_view);
        this.metricsLayout = (LinearLayout) this.findViewById(R.id.metricsLayout);
        this.emptyView.setText("No " + this.pluralLabel.toLowerCase() + ".");
        this.filteringCriteria = (ArrayList) this.getIntent().getSerializableExtra("filteringCriterias");
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_spinner);
        this.progressBar.setVisibility(View.GONE);
        this.drawerFragment = (DrawerFragment) this.getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        this.drawerFragment.configure(2, this.pluralLabel, null, this);
        this.distanceText = (TextView) this.findViewById(R.id.distanceFromlocationTextView);
        this.loadMapToggle = (ToggleButton) this.findViewById(R.id.loadingMap);
        this.loadMapToggle.setChecked(this.settings.getBoolean("loadMap", false));
        // Both states save the setting and call showMapFragment(false), which shows or hides the
        // map according to the saved loadMap value, then reload.
        this.loadMapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CustomersActivity.this.settings.setSetting("loadMap", "true");
                    CustomersActivity.this.showMapFragment(false);
                } else {
                    CustomersActivity.this.settings.setSetting("loadMap", "false");
                    CustomersActivity.this.showMapFragment(false);
                }

                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
            }
        });
        this.refreshButton = (ImageButton) this.findViewById(R.id.refreshDistances);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomersActivity.this.showWaitDialog();
                // The condition reduces to customerSkipCheck being on and skip-check info
                // existing. In that case the skip filter is reapplied before distances are
                // updated; otherwise only distances are updated.
                if (CustomersActivity.this.settings.getBoolean("customerSkipCheck", false)
                        && (!CustomersActivity.this.settings.getBoolean("customerSkipCheck", false)
                        || CustomersActivity.this.customerRepository.getSkipCheckInfo() != null)) {
                    new SkipCheckRefreshTask().execute(new Void[0]);
                } else {
                    new DistanceRefreshTask().execute(new Void[0]);
                }
            }
        });
        this.customerTypes = this.customerTypeDao.getMappedCustomerTypes();
        // Order matters here: the All row sets totalCount and allLayout, and the uncategorized
        // count is needed when the type rows are built.
        if (this.circleLayout) {
            this.buildAllRow();
            this.buildUncategorizedRow();
            this.buildTypeRows();
        }

        if (this.customerTypes == null) {
            this.typeCount = 0;
        } else {
            this.typeCount = this.customerTypes.size();
        }

        Intent customerIntent = this.getIntent();
        this.action = customerIntent.getAction();
        this.deleteEnabled = true;
        if (customerIntent.hasExtra("isDeleteCustomer")) {
            this.deleteEnabled = customerIntent.getBooleanExtra("isDeleteCustomer", true);
        }

        if (customerIntent.hasExtra("parent_customer_id")) {
            this.parentCustomerId = customerIntent.getLongExtra("parent_customer_id", 0L);
        }

        if (customerIntent.hasExtra("isFromHome")) {
            this.fromHome = customerIntent.getBooleanExtra("isFromHome", false);
        }

        // typeFilter must be a numeric string, and a non-zero value turns the type filter on.
        if (customerIntent.hasExtra("typeFilter")
                && (this.typeFilter = Integer.parseInt(customerIntent.getStringExtra("typeFilter"))) != 0) {
            this.typeFilterEnabled = true;
        }

        if (customerIntent.hasExtra("condition")) {
            this.conditionFilter = customerIntent.getIntExtra("condition", 0);
        }

        if (customerIntent.hasExtra("checkInOnly")) {
            this.checkInOnly = customerIntent.getBooleanExtra("checkInOnly", false);
        }

        this.tagFilterEnabled = this.settings.getBoolean("tag_filter", false);
        this.territoryFilterEnabled = this.settings.getBoolean("customer_territory_filter", false);
        this.autoFilterByTags = this.settings.getBoolean("autoFilterCustomersBasedOnTags", false);
        this.getSupportActionBar().setTitle(this.pluralLabel);
        // After recreation, the saved checkedMap is restored and preselected ids are not read
        // again. A fresh start reads them and begins with an empty map.
        if (savedInstanceState != null) {
            checkedMap = (HashMap) savedInstanceState.getSerializable("checkedMap");
        } else {
            this.preselectedIds = this.getIntent().getStringArrayExtra("ids");
            this.getIntent().getStringArrayExtra("ids");
            checkedMap = new HashMap<>();
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.customersRecyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.addFab = (FloatingActionButton) this.findViewById(R.id.customersFab);
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // An empty layout setting, or one holding just two quote characters, falls back to the
        // default field layout.
        if (TextUtils.isEmpty(this.mobileLayout = this.settings.getString("customerMobileLayout"))
                || this.mobileLayout.equalsIgnoreCase("\"\"")) {
            this.mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }

        this.customerAdapter = new CustomerListAdapter(this.activityContext, null, this.action, this.dayPlannerId,
                this.deleteEnabled, null);
        this.recyclerView.setAdapter(this.customerAdapter);
        // Refreshes tags and check-in locations in the background; its completion sets dataLoaded
        // and may reload.
        new StartupLoadTask().execute(new String[0]);
        // Detects a search still running from an earlier screen, so the menu shows the spinner.
        this.searchRunning = AppUtils.isServiceRunning(this.getApplicationContext(), CustomerSearchService.class.getName());
        boolean showAddCustomer = this.settings.getBoolean("addCustomer", true);
        this.startWorkMandatory = this.settings.getBoolean("startWorkMandatoryForActivities", false);
        SignInModule module = this.signInModuleDao.getModule(2, this.homeIconDao.getAppId());
        this.signInModule = module;
        if (module != null) {
            this.startWorkPending = module.isMandatory();
        } else {
            this.startWorkPending = true;
        }

        this.workStarted = this.settings.getBoolean("working", false);
        if (showAddCustomer && !"pickFromReports".equals(this.action)) {
            this.addFab.setVisibility(View.VISIBLE);
        } else {
            this.addFab.setVisibility(View.GONE);
        }

        this.updateTitle();
        // If customer field 26 has visibility check 0, the parent/child filter is reset to show
        // all and the type filter is turned off.
        for (CustomerFieldConfig2 cf : CustomerFieldStore.getInstance(this.getApplicationContext()).getAll()) {
            if (AppUtils.isEqual(cf.getVisibilityCheck(), 0) && cf.getCustomerFieldId().intValue() == 26) {
                this.settings.setSetting("customer_filter", "showAllCustomers");
                this.settings.setSetting("customer_type_filter", "false");
                break;
            }
        }

        // Each tap has exactly one outcome. With start work required, the form opens only once
        // work has started and a toast appears otherwise; without the requirement it always opens.
        this.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent("menuActionClick", "addCustomer", "From customers list",
                        this.getClass().getSimpleName());
                if (CustomersActivity.this.startWorkMandatory && CustomersActivity.this.workStarted) {
                    Intent addCustomerIntent = new Intent(CustomersActivity.this, CustomerActivity.class);
                    addCustomerIntent.putExtra("localCustomerId", 0L);
                    CustomersActivity.this.startActivity(addCustomerIntent);
                } else if (CustomersActivity.this.startWorkMandatory && !CustomersActivity.this.workStarted) {
                    Toast.makeText(CustomersActivity.this.getApplicationContext(),
                            "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }

                if (!CustomersActivity.this.startWorkMandatory) {
                    Intent addCustomerIntent = new Intent(CustomersActivity.this, CustomerActivity.class);
                    addCustomerIntent.putExtra("localCustomerId", 0L);
                    CustomersActivity.this.startActivity(addCustomerIntent);
                }
            }
        });
        // Rows without a tag are ignored. In the pick actions, a row that also carries the
        // item-view tag opens the details screen instead of picking; other rows go through
        // openCustomer. The start-work rule works as it does for the add button.
        this.customerAdapter.setItemClickListener(new CustomerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view.getTag() == null) {
                    return;
                }

                long customerId = (Long) view.getTag();
                if (CustomersActivity.this.startWorkMandatory && CustomersActivity.this.workStarted) {
                    if (("pick".equals(CustomersActivity.this.action)
                            || "pickFromReports".equals(CustomersActivity.this.action))
                            && view.getTag(R.id.customer_view_item_id) != null && customerId != 0L) {
                        Intent activityIntent = new Intent(CustomersActivity.this, CustomerActivity.class);
                        activityIntent.putExtra("_id", customerId);
                        CustomersActivity.this.startActivity(activityIntent);
                    } else if (customerId != 0L) {
                        CustomersActivity.this.openCustomer(customerId);
                    }
                } else if (CustomersActivity.this.startWorkMandatory && !CustomersActivity.this.workStarted) {
                    Toast.makeText(CustomersActivity.this.activityContext,
                            "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }

                if (!CustomersActivity.this.startWorkMandatory) {
                    if (("pick".equals(CustomersActivity.this.action)
                            || "pickFromReports".equals(CustomersActivity.this.action))
                            && view.getTag(R.id.customer_view_item_id) != null && customerId != 0L) {
                        Intent activityIntent = new Intent(CustomersActivity.this, CustomerActivity.class);
                        activityIntent.putExtra("_id", customerId);
                        CustomersActivity.this.startActivity(activityIntent);
                    } else if (customerId != 0L) {
                        CustomersActivity.this.openCustomer(customerId);
                    }
                }
            }
        });
        if ("add_day_planer".equalsIgnoreCase(this.action)) {
            Toast.makeText(this.getApplicationContext(),
                    "Select " + this.pluralLabel.toLowerCase() + " to add to day plan", Toast.LENGTH_LONG).show();
        }

        this.customersFragment = (CustomersFragment) this.getSupportFragmentManager().findFragmentById(R.id.customersFragment);
        this.mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.customerMapFragment);
        // The map is requested asynchronously, and onMapReady receives it.
        this.mapFragment.getMapAsync(this);
        // The screen starts on the list, with the map and distance controls hidden.
        this.showMapFragment(true);
    }

    /**
     * Builds the query for loader 0 from current state. The selection starts with a base type and
     * id clause from one of three branches, then adds mapping, parent/child, search, advanced
     * search, form-id and dashboard restrictions. The sort clause comes from sortOrder, and the
     * projection adds one val_ column per field of the active form for purpose 4.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        this.customerRepository.resetSearchState();
        this.emptyView.setText(this.getResources().getString(R.string.empty_view_text_before_loading_content));
        // sortOrder 1 means name, 0 means distance, and anything else means a sort spec.
        this.sortByName = 1L == this.sortOrder.longValue();
        this.sortByNearness = 0L == this.sortOrder.longValue();
        this.sortByDayPlan = !this.sortByName && !this.sortByNearness;
        // disqualify is the circle-layout type condition for the selected row: "customer_type_id =
        // 12" for type 12, or the IS NULL test for 37. Only the selected-type branch below appends
        // it.
        String disqualify = this.selectedTypeId != 0 && this.selectedTypeId != 37 && this.circleLayout
                ? "customer_type_id = " + this.selectedTypeId
                : this.selectedTypeId == 37 && this.circleLayout ? "customer_type_id IS NULL " : "";

        // The skip filter is reapplied before each load while the skip check is on and skip info
        // exists, so distance sorting can order by skip_customer.
        if (this.settings.getBoolean("customerSkipCheck", false) && this.customerRepository.getSkipCheckInfo() != null) {
            this.applySkipFilter();
        }

        String maxLatitude;
        String showOnlyQuery;
        // Outside the pick and multi-select actions, nothing extra is added. In those actions,
        // locked customers are hidden unless this employee locked them, and the filtering criteria
        // become a list of form ids in maxLatitude.
        if (!"pick".equals(this.action) && !"pickFromReports".equals(this.action)
                && !"add_day_planer".equals(this.action)
                && !"add_customers_to_route_plan".equalsIgnoreCase(this.action)
                && !"pick_multi_customers".equalsIgnoreCase(this.action)) {
            showOnlyQuery = "";
            maxLatitude = "";
        } else {
            showOnlyQuery = " AND ((locked IS NULL OR locked = 'false') OR (locked = 'true' AND locked_by = "
                    + this.employeeId + "))";
            maxLatitude = this.formRepository.buildFilterQuery(this.filteringCriteria, this.searchText);
        }

        // With checkInOnly and check-in enforced, only the saved checked-in customer's id is
        // allowed; when none is saved, a toast asks for a check-in first.
        if (this.checkInOnly && this.settings.getBoolean("enforceCustomerCheckIn", false)) {
            Long localCustomerId = this.settings.getLong("checkInCustomer");
            if (localCustomerId == null) {
                Toast.makeText(this, "Please check into a " + this.singularLabel + " first.", Toast.LENGTH_SHORT).show();
            }

            showOnlyQuery = showOnlyQuery + " AND _id = " + localCustomerId;
        }

        // Reports can only pick customers that already have a server id.
        if ("pickFromReports".equals(this.action)) {
            showOnlyQuery = showOnlyQuery + " AND remote_id IS NOT NULL ";
        }

        if (this.tagFilterEnabled) {
            this.selectedTagIds = this.customerTagDao.getSelectedTagIds();
        }

        // showNullTypes adds customers without a type to the type part of the selection.
        boolean showNullTypes = this.settings.getBoolean("showUncategoryCustomers", false);
        boolean dayPlanExists = this.dayPlannerDao.hasAnyDayPlanner();
        int dailyPlanType = this.settings.getInt("dailyPlanType", 1);
        if (dayPlanExists && dailyPlanType == 1) {
            this.dayPlanFilterOn = this.settings.getBoolean("day_plan_filter", false);
        }

        // The day plan filter only applies without an intent action; today's plan ids then join
        // the id clause.
        boolean dayPlanApplied = this.action == null && this.dayPlanFilterOn;
        String today;
        if (dayPlanApplied) {
            today = this.dayPlannerDao.getTodayCustomerIds();
        } else {
            today = "";
        }

        boolean useCheckedTypes;
        // Checked types are used only when the type filter setting is on and AppUtils reports the
        // filter as applied.
        if (this.settings.getBoolean("customer_type_filter", false)) {
            useCheckedTypes = AppUtils.isCustomerTypeFilterApplied(this.activityContext);
        } else {
            useCheckedTypes = false;
        }

        boolean fieldListFilter = this.settings.getBoolean("list_filter", false);
        String filterIds = this.customerRepository.getListFilterIds();
        for (FieldSpec field : this.fieldSpecDao.getSubFormFieldSpecs()) {
            this.settings.getBoolean("list_filter" + field.getFieldSpecId(), false);
        }

        boolean territoryfilterOn = this.settings.getBoolean("customer_territory_filter", false);
        if (territoryfilterOn) {
            AppUtils.getFilteredTerritoryIds(this.activityContext);
        }

        String customerFilterSql;
        // Three base selections. With the tag filter on, the list is limited to the tag and day
        // plan ids and showOnlyQuery is not included. With a selected type in circle layout,
        // disqualify is appended; otherwise neither applies. In the last two branches, the id
        // clause is added only with tag auto-filtering or a non-empty active day plan.
        if (this.tagFilterEnabled) {
            String tagCustomerIds = this.customerTagDao.joinCustomerIdsForTags(this.selectedTagIds);
            String selection = this.territoryDao.getSelectedTerritoryIds();
            String idClause = "(" + this.joinFilters(today, tagCustomerIds, dayPlanApplied) + ")";
            String nullTypeClause = this.conditionFilter == 1 ? " OR customer_type_id IS NULL " : "";
            // Type part: an explicit typeFilter uses its id clause, plus null types when
            // conditionFilter is 1. Otherwise it uses the checked types when the type filter is
            // applied, else customers with no type or a mapped type, optionally preceded by the
            // null-type test.
            customerFilterSql = "deleted = 'false' AND ("
                    + (this.typeFilterEnabled
                    ? "customer_type_id IN " + this.customerTypeDao.getIdClause(this.typeFilter, this.conditionFilter)
                    + nullTypeClause
                    : (showNullTypes ? "customer_type_id IS NULL OR " : "") + "customer_type_id"
                    + (useCheckedTypes ? " IN " + this.customerTypeDao.getCheckedIdsClause()
                    : " IS NULL OR customer_type_id IN " + this.customerTypeDao.getMappedIdsClause()))
                    + ")"
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND territory_id IN ( " + selection + ")" : "")
                    + (fieldListFilter && !TextUtils.isEmpty(filterIds) ? " AND  _id IN ( " + filterIds + ")" : "")
                    + " AND _id IN " + idClause;
        } else if (this.selectedTypeId != 0 && this.circleLayout) {
            String tagCustomerIds;
            if (this.autoFilterByTags) {
                // Tag auto-filtering also turns the tag_filter setting on. onResume reads that
                // back into tagFilterEnabled, so later loads take the tag branch.
                this.settings.setSetting("tag_filter", "true");
                tagCustomerIds = this.customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false);
            } else {
                tagCustomerIds = "";
            }

            String joinedIds = this.joinFilters(today, tagCustomerIds, dayPlanApplied);
            String selection = this.territoryDao.getSelectedTerritoryIds();
            String idClause = "(" + joinedIds + ")";
            String nullTypeClause = this.conditionFilter == 1 ? " OR customer_type_id IS NULL " : "";
            customerFilterSql = "(deleted = 'false'" + showOnlyQuery + " AND (("
                    + (this.typeFilterEnabled
                    ? "customer_type_id IN " + this.customerTypeDao.getIdClause(this.typeFilter, this.conditionFilter)
                    + nullTypeClause
                    : (showNullTypes ? "customer_type_id IS NULL OR " : "") + "customer_type_id"
                    + (useCheckedTypes ? " IN " + this.customerTypeDao.getCheckedIdsClause()
                    : " IS NULL OR customer_type_id IN " + this.customerTypeDao.getMappedIdsClause()))
                    + ") "
                    + (!this.autoFilterByTags && (!dayPlanApplied || TextUtils.isEmpty(joinedIds)) ? "" : " AND _id IN " + idClause)
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND territory_id IN ( " + selection + ")" : "")
                    + (fieldListFilter && !TextUtils.isEmpty(filterIds) ? " AND  _id IN ( " + filterIds + ")" : "")
                    + " AND " + disqualify + "))";
        } else {
            String tagCustomerIds;
            if (this.autoFilterByTags) {
                this.settings.setSetting("tag_filter", "true");
                tagCustomerIds = this.customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false);
            } else {
                tagCustomerIds = "";
            }

            String joinedIds = this.joinFilters(today, tagCustomerIds, dayPlanApplied);
            String selection = this.territoryDao.getSelectedTerritoryIds();
            String idClause = "(" + joinedIds + ")";
            String nullTypeClause = this.conditionFilter == 1 ? " OR customer_type_id IS NULL " : "";
            // With no filters at all, this yields "(deleted = 'false' AND ((customer_type_id IS
            // NULL OR customer_type_id IN " followed by the mapped ids clause and ") ))".
            customerFilterSql = "(deleted = 'false'" + showOnlyQuery + " AND (("
                    + (this.typeFilterEnabled
                    ? "customer_type_id IN " + this.customerTypeDao.getIdClause(this.typeFilter, this.conditionFilter)
                    + nullTypeClause
                    : (showNullTypes ? "customer_type_id IS NULL OR " : "") + "customer_type_id"
                    + (useCheckedTypes ? " IN " + this.customerTypeDao.getCheckedIdsClause()
                    : " IS NULL OR customer_type_id IN " + this.customerTypeDao.getMappedIdsClause()))
                    + ") "
                    + (!this.autoFilterByTags && (!dayPlanApplied || TextUtils.isEmpty(joinedIds)) ? "" : " AND _id IN " + idClause)
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND territory_id IN ( " + selection + ")" : "")
                    + (fieldListFilter && !TextUtils.isEmpty(filterIds) ? " AND  _id IN ( " + filterIds + ")" : "")
                    + "))";
        }

        Long showMappedToEmployee = this.settings.getLongOr("showCustomersMapped", 0L);
        boolean showOnlytoMobile = this.settings.getBoolean("mapCustomerToEmp", false);
        String mappedCustomers = AppUtils.getMappedCustomerIds(this.getApplicationContext());
        String mapCustomerVia = this.settings.getStringOr("customerMappingVia", "1");
        String mappedTerritories = this.settings.getString("mappedTerritories");
        // Territory mapping without any mapped territories switches to the no-territory mode;
        // otherwise the showCustomersMapped setting decides.
        Long mappingMode = !"1".equalsIgnoreCase(mapCustomerVia) && TextUtils.isEmpty(mappedTerritories)
                ? EffortProvider.SettingsKeys.NO_TERRITORY_MAPPING : showMappedToEmployee;
        // Without mapped ids, and outside mapped-only mode, the clause restricts nothing, because
        // remote_id IS NULL OR remote_id IS NOT NULL is true for every row. Otherwise rows must be
        // mapped or favourites, plus rows without a server id when mapCustomerToEmp is set.
        if (TextUtils.isEmpty(mappedCustomers)
                && !AppUtils.sameId(EffortProvider.SettingsKeys.MAPPED_CUSTOMERS_ONLY, mappingMode)) {
            customerFilterSql = customerFilterSql + ""
                    + (showOnlytoMobile ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) " : "");
        } else {
            customerFilterSql = customerFilterSql + " AND ((" + (showOnlytoMobile ? "remote_id IS NULL OR " : " ")
                    + "_id IN (" + mappedCustomers + ") OR favorite = 'true'))";
        }

        String showParentChild = this.settings.getStringOr("customer_filter", "showAllCustomers");
        // A parent customer limits the list to its children; otherwise customer_filter can limit
        // it to parents or to children.
        if (this.parentCustomerId != null && this.parentCustomerId.longValue() != 0L) {
            customerFilterSql = customerFilterSql + (TextUtils.isEmpty(customerFilterSql)
                    ? "parent_customer_id = " + this.parentCustomerId
                    : " AND parent_customer_id = " + this.parentCustomerId);
        } else {
            String hasParentWhereClause;
            if (!showParentChild.equalsIgnoreCase("showAllCustomers")) {
                if (showParentChild.equalsIgnoreCase("showParentCustomers")) {
                    hasParentWhereClause = TextUtils.isEmpty(customerFilterSql) ? "parent = 'true'" : " AND (parent = 'true')";
                } else if (showParentChild.equalsIgnoreCase("showChildCustomers")) {
                    hasParentWhereClause = TextUtils.isEmpty(customerFilterSql) ? "(parent = 'false' OR parent IS NULL )"
                            : " AND (parent = 'false' OR parent IS NULL )";
                } else {
                    hasParentWhereClause = "";
                }
            } else {
                hasParentWhereClause = "";
            }
            customerFilterSql = customerFilterSql + hasParentWhereClause;
        }

        String[] searchArgs;
        // Adds one clause per known search field (1 name, 2 number, 3 and 4 contact names), joined
        // by OR. With fields "1,2" and text "abc", the SQL gains " AND ((name LIKE ? )OR
        // (customerNo LIKE ? ))" and the arguments are two copies of "%abc%". Full-text mode uses
        // = and the bare text.
        if (!TextUtils.isEmpty(this.searchText)) {
            // Search fields default to "1,2,3,4", and each entry must parse as an integer.
            String fieldIds = this.settings.getStringOr("customerSearchFields", "1,2,3,4");
            boolean searchMethodFullText = this.settings.getBoolean("fullTextCustomerSearch", false);
            String fullTextComparisonMethod;
            if (searchMethodFullText) {
                fullTextComparisonMethod = " = ";
            } else {
                fullTextComparisonMethod = " LIKE ";
            }

            String[] searchFields = TextUtils.split(fieldIds, ",");
            boolean firstFlag = true;
            int placeholderCount = 0;
            for (String field : searchFields) {
                int fieldId = Integer.parseInt(field);
                if (fieldId == 1) {
                    if (firstFlag) {
                        customerFilterSql = customerFilterSql + " AND ((name" + fullTextComparisonMethod + "? )";
                    } else {
                        customerFilterSql = customerFilterSql + "OR (name" + fullTextComparisonMethod + "? )";
                    }
                } else if (fieldId == 2) {
                    if (firstFlag) {
                        customerFilterSql = customerFilterSql + "AND ((customerNo" + fullTextComparisonMethod + "? )";
                    } else {
                        customerFilterSql = customerFilterSql + "OR (customerNo" + fullTextComparisonMethod + "? )";
                    }
                } else if (fieldId == 3) {
                    if (firstFlag) {
                        customerFilterSql = customerFilterSql + "AND ((pc_first_name" + fullTextComparisonMethod + "? )";
                    } else {
                        customerFilterSql = customerFilterSql + "OR (pc_first_name" + fullTextComparisonMethod + "? )";
                    }
                } else if (fieldId == 4) {
                    if (firstFlag) {
                        customerFilterSql = customerFilterSql + "AND ((pc_last_name" + fullTextComparisonMethod + "? )";
                    } else {
                        customerFilterSql = customerFilterSql + "OR (pc_last_name" + fullTextComparisonMethod + "? )";
                    }
                } else {
                    // Unknown field ids add no placeholder and no argument. With "1,9", for
                    // example, one "?" is built and one argument is supplied.
                    continue;
                }

                firstFlag = false;
                placeholderCount++;
            }

            // The group opened by the first clause is closed only if at least one clause was
            // written.
            if (!firstFlag) {
                customerFilterSql = customerFilterSql + ")";
            }
            // Arguments are created only for the placeholders actually written, so the two counts
            // match.
            searchArgs = new String[placeholderCount];
            for (int i = 0; i < placeholderCount; i++) {
                if (searchMethodFullText) {
                    searchArgs[i] = this.searchText;
                } else {
                    searchArgs[i] = "%" + this.searchText + "%";
                }
            }
        } else {
            searchArgs = null;
        }

        // Advanced fields limit the list to the matching local forms, combined with any advanced
        // filter query built from the advanced search.
        if (this.advancedFields != null && this.advancedFields.size() > 0) {
            String formIds = TextUtils.join(", ", this.formRepository.getLocalFormIds(this.advancedFields));
            if (!TextUtils.isEmpty(formIds)) {
                String advancedSearchFilterQuery = "local_form_id IN ( " + formIds + " ) ";
                if (!TextUtils.isEmpty(this.advancedFilterQuery)) {
                    advancedSearchFilterQuery = this.advancedFilterQuery + " AND " + advancedSearchFilterQuery;
                    this.advancedFilterQuery = advancedSearchFilterQuery;
                }

                this.advancedFilterQuery = advancedSearchFilterQuery;
            }
        }

        if (!TextUtils.isEmpty(this.advancedFilterQuery)) {
            customerFilterSql = customerFilterSql + " AND " + this.advancedFilterQuery;
        }

        // maxLatitude holds the form ids derived from the filtering criteria in the pick and
        // multi-select modes.
        if (!TextUtils.isEmpty(maxLatitude)) {
            customerFilterSql = customerFilterSql + " AND local_form_id IN (" + maxLatitude + ")";
        }

        // Name sorting puts the company name first when the sortOrder setting is "company", and
        // contact names first otherwise; all terms are case-insensitive.
        String defaultSortOrder = this.sortByName
                ? "company".equals(this.settings.getString("sortOrder"))
                ? "UPPER(name), UPPER(pc_first_name), UPPER(pc_last_name)"
                : "UPPER(pc_first_name), UPPER(pc_last_name), UPPER(name)"
                : "";
        // Distance sorting orders by skip_customer before distance while the skip check is active.
        if (this.sortByNearness) {
            defaultSortOrder = this.settings.getBoolean("customerSkipCheck", false)
                    && this.customerRepository.getSkipCheckInfo() != null ? "skip_customer,distance" : "distance";
        }

        List<String> sortStatements = new ArrayList<>();
        // Turns a sort spec's criteria into order terms. Expression "111" first marks visited
        // customers and is moved to the front as UPPER(visited). Expressions containing F sort by
        // that field's val_ column, numerically for field types 16 and 2; "2" sorts customerNo
        // numerically, and others go through mapSortField. Order type 1 is ascending and anything
        // else is DESC.
        if (this.sortByDayPlan) {
            ArrayList<CustomerSortCriteria> criteria = this.customerSortDao.getCriteria(this.sortOrder);
            if (criteria != null) {
                for (int i = 0; i < criteria.size(); i++) {
                    String expression = criteria.get(i).getFormFieldExpression();
                    String direction = criteria.get(i).getOrderType().intValue() == 1 ? "" : " DESC";
                    if ("111".equals(expression)) {
                        this.customerRepository.markVisited(this.customerSortSpecDao.getSpecById(this.sortOrder));
                        sortStatements.add(0, "UPPER(visited)" + direction);
                    } else if (expression.contains("F")) {
                        FieldSpec field = this.fieldSpecDao.getFieldSpecByUniqueId(criteria.get(i).getFormFieldUniqueId());
                        if (field != null) {
                            if (field.getFieldType().intValue() != 16 && field.getFieldType().intValue() != 2) {
                                sortStatements.add("UPPER(val_" + field.getFieldSpecId() + ")" + direction);
                            } else {
                                sortStatements.add("CAST(val_" + field.getFieldSpecId() + " AS NUMERIC)" + direction);
                            }
                        }
                    } else if (String.valueOf(2).equals(expression)) {
                        sortStatements.add("CAST(" + this.mapSortField(expression) + " AS NUMERIC)" + direction);
                    } else {
                        sortStatements.add("UPPER(" + this.mapSortField(expression) + ")" + direction);
                    }
                }
            }
        }

        // An empty term list falls back to the default order, which is empty for spec sorting.
        String sortClause = sortStatements.size() > 0 ? TextUtils.join(",", sortStatements) : defaultSortOrder;
        List<String> projection = new ArrayList<>(Arrays.asList(EffortProvider.Customers.ALL_COLUMNS));
        // Adds a val_ column for each field of the active form for purpose 4, so rows carry those
        // values.
        Long formSpecId = this.formSpecDao.getActiveIdByPurpose(4);
        List<FieldSpec> fieldSpecs = this.fieldSpecDao.getFormFields(formSpecId, false, false);
        if (fieldSpecs != null && fieldSpecs.size() > 0) {
            Iterator<FieldSpec> iterator = fieldSpecs.iterator();
            while (iterator.hasNext()) {
                projection.add("val_" + iterator.next().getFieldSpecId());
            }
        }

        String[] columns = projection.toArray(new String[projection.size()]);
        // isParent from the intent limits the list to parent customers on top of any other filter.
        if (this.parentsOnly) {
            customerFilterSql = customerFilterSql + " AND parent = 'true' ";
        }

        // Dashboard launches keep only the listed numeric ids; for example, "3,4" adds " AND _id
        // IN (3,4)".
        String finalSelection = this.fromDashboard
                ? customerFilterSql + " AND _id IN (" + this.toIdList(this.showCustomerIds) + ")" : customerFilterSql;
        return new androidx.loader.content.CursorLoader(this.getApplicationContext(), EffortProvider.Customers.CONTENT_URI, columns, finalSelection,
                searchArgs, sortClause);
    }

    /**
     * Rebuilds the menu from scratch. It adds a checkable item per sort spec, checks the item for
     * the current sort, and wires the search view. It then shows or enables items by action,
     * drawer state, search state, read-only mode and the start-work rule, in that order, so later
     * checks override earlier ones.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        this.getMenuInflater().inflate(R.menu.customers, menu);
        SubMenu subMenu = menu.findItem(R.id.actions).getSubMenu();
        if (this.menuTitles != null && this.menuTitles.size() > 0) {
            for (int i = 0; i < this.menuTitles.size(); i++) {
                int menuId = this.menuIds.get(i).intValue();
                // Sort items are added only if the inflated menu lacks them.
                if (menu.findItem(menuId) == null) {
                    subMenu.add(R.id.actions, menuId, 105, this.menuTitles.get(i));
                }

                menu.findItem(menuId).setCheckable(true);
            }
        }

        this.optionsMenu = menu;
        this.searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem sortByName = menu.findItem(R.id.sortByName);
        MenuItem sortByNearness = menu.findItem(R.id.sortByNearness);
        if (this.sortByName) {
            sortByName.setChecked(true);
            sortByNearness.setChecked(false);
            if (this.menuTitles != null && this.menuTitles.size() > 0) {
                for (int i = 0; i < this.menuTitles.size(); i++) {
                    menu.findItem(this.menuIds.get(i).intValue()).setChecked(false);
                }
            }
        } else if (this.sortByNearness) {
            sortByName.setChecked(false);
            sortByNearness.setChecked(true);
            if (this.menuTitles != null && this.menuTitles.size() > 0) {
                for (int i = 0; i < this.menuTitles.size(); i++) {
                    menu.findItem(this.menuIds.get(i).intValue()).setChecked(false);
                }
            }
        } else if (this.sortByDayPlan) {
            // Only the item whose id equals sortOrder is checked; name and distance are unchecked
            // either way.
            if (this.menuIds != null && this.menuIds.size() > 0) {
                for (int i = 0; i < this.menuIds.size(); i++) {
                    if ((int) this.sortOrder.longValue() == this.menuIds.get(i).intValue()) {
                        sortByName.setChecked(false);
                        sortByNearness.setChecked(false);
                        menu.findItem(this.menuIds.get(i).intValue()).setChecked(true);
                    } else {
                        menu.findItem(this.menuIds.get(i).intValue()).setChecked(false);
                        sortByName.setChecked(false);
                        sortByNearness.setChecked(false);
                    }
                }
            }
        }

        this.addContactItem = menu.findItem(R.id.addContact);
        if (this.settings.getBoolean("addCustomer", true) && !"pickFromReports".equals(this.action)) {
            menu.findItem(R.id.addContact).setVisible(true);
        } else {
            menu.findItem(R.id.addContact).setVisible(false);
        }

        this.searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(this.searchMenuItem);
        this.optionsMenu.findItem(R.id.action_advanced_search).setVisible(false);
        this.optionsMenu.findItem(R.id.qr_code_scan).setVisible(false);
        this.searchView.setQueryHint("Search for " + this.pluralLabel.toLowerCase());
        this.searchView.setOnQueryTextListener(this);
        // Expanding search sets the search text to the last scan result, clears the advanced
        // queries, swaps menu items and reloads. Collapsing restores the tag filter item and hides
        // the advanced and scan items.
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                CustomersActivity.this.optionsMenu.findItem(R.id.tagFilter).setVisible(true);
                CustomersActivity.this.optionsMenu.findItem(R.id.action_advanced_search).setVisible(false);
                CustomersActivity.this.optionsMenu.findItem(R.id.qr_code_scan).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                CustomersActivity.this.searchText = CustomersActivity.this.scanResult;
                CustomersActivity.this.advancedFilterQuery = "";
                CustomersActivity.this.advancedAddressQuery = "";
                CustomersActivity.this.updateTitle();
                CustomersActivity.this.optionsMenu.findItem(R.id.pickNone).setVisible(false);
                CustomersActivity.this.optionsMenu.findItem(R.id.tagFilter).setVisible(false);
                CustomersActivity.this.optionsMenu.findItem(R.id.action_advanced_search).setVisible(true);
                if (CustomersActivity.this.settings.getBoolean("enableBarcodeSearchForCustomer", false)) {
                    CustomersActivity.this.optionsMenu.findItem(R.id.qr_code_scan).setVisible(true);
                }

                CustomersActivity.this.optionsMenu.findItem(R.id.addContact).setVisible(false);
                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
                return true;
            }
        });
        // A running server search hides the search item; otherwise it is hidden only while the
        // drawer is open.
        if (this.searchRunning) {
            this.searchMenuItem.setVisible(false);
            this.progressBar.setVisibility(View.VISIBLE);
        } else if (this.drawerFragment != null) {
            this.searchMenuItem.setVisible(!this.drawerFragment.isDrawerOpen());
            this.progressBar.setVisibility(View.GONE);
        }

        if (this.drawerFragment != null) {
            menu.findItem(R.id.pickNone).setVisible(!this.drawerFragment.isDrawerOpen()
                    && ("pick".equals(this.action) || "pickFromReports".equals(this.action)));
            menu.findItem(R.id.tagFilter).setVisible(!this.drawerFragment.isDrawerOpen());
        }

        // Icons turn blue when a tag filter or a search is in effect.
        if (AppUtils.isTagFilterApplied(this.getApplicationContext())) {
            menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter_blue);
        } else {
            menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter);
        }

        if (TextUtils.isEmpty(this.searchText) && TextUtils.isEmpty(this.advancedFilterQuery)) {
            menu.findItem(R.id.action_search).setIcon(R.drawable.abc_ic_search);
        } else {
            menu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_blue);
        }

        // The submit item for multi-selection is shown for the three multi-select actions only.
        if (!"add_day_planer".equalsIgnoreCase(this.action)
                && !"add_customers_to_route_plan".equalsIgnoreCase(this.action)
                && !"pick_multi_customers".equalsIgnoreCase(this.action)) {
            this.optionsMenu.findItem(R.id.selectCustomers).setVisible(false);
        } else {
            this.optionsMenu.findItem(R.id.selectCustomers).setVisible(true);
        }

        // Read-only mode hides selection, filters, search and the add button.
        if (AppUtils.isReadOnlyMode(this.getApplicationContext())) {
            this.optionsMenu.findItem(R.id.pickNone).setVisible(false);
            this.optionsMenu.findItem(R.id.action_advanced_search).setVisible(false);
            this.optionsMenu.findItem(R.id.tagFilter).setVisible(false);
            this.optionsMenu.findItem(R.id.selectCustomers).setVisible(false);
            this.addFab.setVisibility(View.GONE);
            this.searchMenuItem.setVisible(false);
        }

        // Until work is started, search, filters, adding and selection are disabled, except in the
        // day plan action when the sign-in module is not mandatory.
        if (this.startWorkMandatory && !this.workStarted) {
            if (this.action != null && this.action.equalsIgnoreCase("add_day_planer") && !this.startWorkPending) {
                menu.findItem(R.id.addContact).setEnabled(true);
                menu.findItem(R.id.action_advanced_search).setEnabled(true);
                menu.findItem(R.id.tagFilter).setEnabled(true);
                menu.findItem(R.id.selectCustomers).setVisible(true);
                this.searchMenuItem.setEnabled(true);
            } else {
                menu.findItem(R.id.addContact).setEnabled(false);
                menu.findItem(R.id.action_advanced_search).setEnabled(false);
                menu.findItem(R.id.tagFilter).setEnabled(false);
                menu.findItem(R.id.selectCustomers).setVisible(false);
                this.searchMenuItem.setEnabled(false);
            }
        }

        return true;
    }

    /**
     * Unregisters the fetch receiver in case openCustomer registered it and no done broadcast
     * arrived.
     */
    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fetchDoneReceiver);
        super.onDestroy();
    }

    /**
     * The drawer gets the first chance and returns early if it handles the item. Next, a sort-spec
     * id switches to spec sorting, and the switch handles fixed items. Cases that leave with break
     * itemHandled skip the type toggles; a plain break, as in the scan case and for unknown ids,
     * falls through to them. All of these then reach the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (this.drawerFragment.onOptionsItemSelected(menuItem)) {
            return true;
        }

        if (this.menuTitles != null && this.menuTitles.size() > 0) {
            for (int i = 0; i < this.menuTitles.size(); i++) {
                if (menuItem.getItemId() == this.menuIds.get(i).intValue()) {
                    this.sortOrder = (long) menuItem.getItemId();
                    this.settings.setSetting("customerSortOrderForDayPlan", "" + menuItem.getItemId());
                    this.sortByName = false;
                    this.sortByNearness = false;
                    this.sortByDayPlan = true;
                    this.customerAdapter.setHideDistance(true);
                    this.supportInvalidateOptionsMenu();
                    this.updateTitle();
                    this.showMapFragment(true);
                    this.getSupportLoaderManager().restartLoader(0, null, this);
                }
            }
        }

        // handled items skip the customer type toggles below
        itemHandled: {
            switch (menuItem.getItemId()) {
                // -111 toggles showUncategoryCustomers and reloads with the new value.
                case -111: {
                    boolean showUncategorizedCustomers = this.settings.getBoolean("showUncategoryCustomers", false);
                    this.settings.setSetting("showUncategoryCustomers", "" + !showUncategorizedCustomers);
                    this.getSupportLoaderManager().restartLoader(0, null, this);
                    this.supportInvalidateOptionsMenu();
                    break itemHandled;
                }
                case android.R.id.home:
                    this.onBackPressed();
                    break itemHandled;
                case R.id.action_advanced_search:
                    AppUtils.logEvent("menuActionClick", "advancedCustomerSearch", "From customers list",
                            this.getClass().getSimpleName());
                    this.startActivityForResult(new Intent(this, AdvancedCustomerSearchActivity.class), 2);
                    break itemHandled;
                case R.id.addContact:
                    this.openContacts();
                    break itemHandled;
                case R.id.pickNone: {
                    Intent intent = new Intent();
                    intent.putExtra("localCustomerId", 0L);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                    break itemHandled;
                }
                // Without started work, the scan is refused. Otherwise the scanner app is launched
                // with request code 123 if it is installed, and the install dialog is shown if
                // not.
                case R.id.qr_code_scan: {
                    if (this.startWorkMandatory && !this.workStarted) {
                        Toast.makeText(this.getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    if (this.getApplicationContext().getPackageManager().resolveActivity(intent, 0) != null) {
                        this.startActivityForResult(intent, 123);
                        break;
                    }
                    this.showBarcodeInstallDialog("Need to Install Barcode Scanner",
                            "To use the barcode scanner on "
                            + this.getApplicationContext().getResources().getString(R.string.app_name)
                            + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
                    break;
                }
                case R.id.selectCustomers:
                    this.submitSelection();
                    break itemHandled;
                // Name sort saves 1 as the sort choice, hides distances, and shows the list
                // without the map.
                case R.id.sortByName:
                    this.settings.setSetting("customerSortOrderForDayPlan", "1");
                    this.sortOrder = 1L;
                    this.sortByName = true;
                    this.sortByNearness = false;
                    this.sortByDayPlan = false;
                    this.customerAdapter.setHideDistance(true);
                    this.supportInvalidateOptionsMenu();
                    this.updateTitle();
                    this.showMapFragment(true);
                    this.getSupportLoaderManager().restartLoader(0, null, this);
                    break itemHandled;
                // Distance sort saves 0, shows distances and, if loadMap is set, the map. It then
                // refreshes distances in the background behind the wait dialog, and the task's
                // completion reloads the list.
                case R.id.sortByNearness:
                    this.settings.setSetting("customerSortOrderForDayPlan", "0");
                    this.sortOrder = 0L;
                    this.customerAdapter.setHideDistance(false);
                    this.sortByName = false;
                    this.sortByDayPlan = false;
                    this.sortByNearness = true;
                    this.supportInvalidateOptionsMenu();
                    this.updateTitle();
                    this.showMapFragment(false);
                    this.showWaitDialog();
                    // As with the refresh button, this reduces to the skip check being on with
                    // skip info present.
                    if (this.settings.getBoolean("customerSkipCheck", false)
                            && (!this.settings.getBoolean("customerSkipCheck", false)
                            || this.customerRepository.getSkipCheckInfo() != null)) {
                        new SkipCheckRefreshTask().execute(new Void[0]);
                        break itemHandled;
                    }
                    new DistanceRefreshTask().execute(new Void[0]);
                    break itemHandled;
                case R.id.tagFilter: {
                    AppUtils.logEvent("menuActionClick", "customerTagsScreen", "From customers list",
                            this.getClass().getSimpleName());
                    Intent tagFilterIntent = new Intent(this, CustomerTagsActivity.class);
                    tagFilterIntent.putExtra("showCustomerTypeFilter", this.typeFilterEnabled);
                    tagFilterIntent.setAction(this.action);
                    this.startActivity(tagFilterIntent);
                    break itemHandled;
                }
                default:
                    break;
            }

            // Type menu items toggle their checked state in the DAO, but only when there is more
            // than one mapped type.
            if (this.typeCount > 1) {
                for (CustomerType customerType : this.customerTypes) {
                    if (menuItem.getItemId() == customerType.getMenuItemId()) {
                        menuItem.setChecked(!menuItem.isChecked());
                        this.customerTypeDao.setChecked(customerType.getTypeId(), menuItem.isChecked());
                        this.getSupportLoaderManager().restartLoader(0, null, this);
                    }
                }
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.activityContext).unregisterReceiver(this.searchDoneReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerFragment.syncDrawerState(savedInstanceState);
    }

    /**
     * Live search only happens when all mapped customers are local (sendAllMapped 1). Each change
     * then sets the text and reloads, and clearing the box clears an active search. Otherwise
     * typing does nothing until submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            if (this.sendAllMapped == 1 && !TextUtils.isEmpty(this.searchText)) {
                this.searchText = "";
                this.getSupportLoaderManager().restartLoader(0, null, this);
            }
            return true;
        }

        if (this.sendAllMapped == 1) {
            this.searchText = newText;
            this.getSupportLoaderManager().restartLoader(0, null, this);
        }

        return true;
    }

    /**
     * Sets the search text and reloads in every case. When customers are not all local, it also
     * sends the query to the search service, collapses the search box, and redraws the menu to
     * show the spinner.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.searchText = query;
        this.getSupportLoaderManager().restartLoader(0, null, this);
        if (this.searchView != null && this.sendAllMapped != 1) {
            this.searchRunning = true;
            Intent intent = new Intent(this, CustomerSearchService.class);
            intent.putExtra("query", query);
            intent.putExtra("type", "query");
            CustomerSearchService.enqueue(this.activityContext, intent);
            androidx.core.view.MenuItemCompat.collapseActionView(this.optionsMenu.findItem(R.id.action_search));
            this.supportInvalidateOptionsMenu();
        }

        this.updateTitle();
        return true;
    }

    /**
     * Request code 2 comes from openContacts. Granting opens the contacts screen; refusing shows a
     * toast and sets a cancelled result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logPermissionResult(this.activityContext, permissions, grantResults);
        if (requestCode == 2) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, this.getApplicationContext())) {
                this.startActivity(new Intent(this, ContactsActivity.class));
            } else {
                Toast.makeText(this, "App requires contacts permission to import contacts", Toast.LENGTH_LONG).show();
                this.setResult(RESULT_CANCELED);
            }
        }
    }

    /**
     * Each resume runs the app's update, sync, time and developer checks, rebuilds the circle rows
     * so counts reflect changes made elsewhere, re-reads the filter flags, and registers the
     * search receiver. The first resume starts loader 0; later ones restart it only after the
     * startup refresh has finished and while firstLoad is still true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.checkAppUpdate(this);
        EffortApplication.onActivityResumed();
        AppUtils.scheduleSync(this.activityContext);
        AppUtils.checkAutoTimeSettings(this.activityContext);
        AppUtils.checkDeveloperOptions(this.activityContext);
        if (this.circleLayout) {
            this.metricsLayout.removeAllViews();
            this.buildAllRow();
            this.buildUncategorizedRow();
            this.buildTypeRows();
            this.refreshSelectedRow();
        }

        // Location services are checked for every action except "pick".
        if (this.getIntent().getAction() == null
                || this.getIntent().getAction() != null && !this.getIntent().getAction().equals("pick")) {
            AppUtils.checkLocationServices(this);
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.activityContext).registerReceiver(this.searchDoneReceiver, new IntentFilter("in.dorsanex.effortplus.SEARCH_DONE"));
        this.tagFilterEnabled = this.settings.getBoolean("tag_filter", false);
        this.territoryFilterEnabled = this.settings.getBoolean("customer_territory_filter", false);
        this.autoFilterByTags = this.settings.getBoolean("autoFilterCustomersBasedOnTags", false);
        this.updateTitle();
        if (this.resumed) {
            if (this.dataLoaded && this.firstLoad) {
                this.getSupportLoaderManager().restartLoader(0, null, this);
            }
        } else {
            this.getSupportLoaderManager().initLoader(0, null, this);
        }

        this.resumed = true;
    }

    /**
     * Saves checkedMap so selections survive recreation; onCreate restores it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("checkedMap", checkedMap);
    }

    /**
     * Opens the details screen for the customer whose Long id is the view's tag; views without a
     * tag are ignored.
     */
    public void onViewCustomerClicked(View view) {
        if (view != null && view.getTag() != null) {
            Intent viewIntent = new Intent(this, CustomerActivity.class);
            viewIntent.putExtra("_id", (Long) view.getTag());
            this.startActivity(viewIntent);
        }
    }

    /**
     * Continues a check-in for the saved checked-in customer when options are returned; null
     * options do nothing.
     */
    @Override
    public void onResult(CheckInOutContinueOptionsDto options, String status, boolean isOfficeVisit) {
        if (options != null) {
            AppUtils.performCheckInAction(this, this.settings.getLongOr("checkInCustomer", 0L), options, isOfficeVisit);
        }
    }

    /**
     * Counts undeleted customers of one type, applying the mapping, parent/child, tag, day plan,
     * territory and list filters. It queries the database directly and closes the cursor in
     * finally, including when the count is returned.
     */
    public int countForType(Integer customerTypeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.activityContext).getDatabase();
        boolean dayPlanApplied = this.action == null && this.dayPlanFilterOn;
        boolean fieldListFilter = this.settings.getBoolean("list_filter", false);
        String filterIds = this.customerRepository.getListFilterIds();
        String tagCustomerIds;
        // Tag auto-filtering here also forces the tag_filter setting on, as onCreateLoader does.
        if (this.autoFilterByTags) {
            this.settings.setSetting("tag_filter", "true");
            tagCustomerIds = this.customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false);
        } else {
            tagCustomerIds = "";
        }

        String today = dayPlanApplied ? this.dayPlannerDao.getTodayCustomerIds() : "";
        boolean territoryfilterOn = this.settings.getBoolean("customer_territory_filter", false);
        String joinedIds = this.joinFilters(today, tagCustomerIds, dayPlanApplied);
        String selection = this.territoryDao.getSelectedTerritoryIds();
        String idClause = "(" + joinedIds + ")";
        int condition = this.conditionFilter;
        Long showMappedToEmployee = this.settings.getLongOr("showCustomersMapped", 0L);
        boolean showOnlytoMobile = this.settings.getBoolean("mapCustomerToEmp", false);
        String mappedCustomers = AppUtils.getMappedCustomerIds(this.getApplicationContext());
        String mapCustomerVia = this.settings.getStringOr("customerMappingVia", "1");
        String mappedTerritories = this.settings.getString("mappedTerritories");
        // Same mapping-mode rule as onCreateLoader, written the other way round:
        // customerMappingVia "1" or any mapped territories keep showCustomersMapped.
        Long mappingMode = "1".equalsIgnoreCase(mapCustomerVia) || !TextUtils.isEmpty(mappedTerritories)
                ? showMappedToEmployee : EffortProvider.SettingsKeys.NO_TERRITORY_MAPPING;
        String mappingClause;
        if (TextUtils.isEmpty(mappedCustomers)
                && !AppUtils.sameId(EffortProvider.SettingsKeys.MAPPED_CUSTOMERS_ONLY, mappingMode)) {
            mappingClause = "" + "" + (showOnlytoMobile ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) " : "");
        } else {
            mappingClause = "" + " AND ((" + (showOnlytoMobile ? "remote_id IS NULL OR " : " ")
                    + "_id IN (" + mappedCustomers + ") OR favorite = 'true'))";
        }

        String showParentChild = this.settings.getStringOr("customer_filter", "showAllCustomers");
        String customerFilterSql;
        if (this.parentCustomerId != null && this.parentCustomerId.longValue() != 0L) {
            customerFilterSql = mappingClause + " AND parent_customer_id = " + this.parentCustomerId;
        } else {
            String customerfilterParentChild;
            if (!showParentChild.equalsIgnoreCase("showAllCustomers")) {
                if (showParentChild.equalsIgnoreCase("showParentCustomers")) {
                    customerfilterParentChild = " AND (parent = 'true')";
                } else if (showParentChild.equalsIgnoreCase("showChildCustomers")) {
                    customerfilterParentChild = " AND (parent = 'false' OR parent IS NULL )";
                } else {
                    customerfilterParentChild = "";
                }
            } else {
                customerfilterParentChild = "";
            }
            customerFilterSql = mappingClause + customerfilterParentChild;
        }

        Cursor cursor = null;
        try {
            // Example: for type 5 with no filters, this runs "SELECT COUNT(_id) FROM customers
            // WHERE customer_type_id = 5 AND deleted = 'false'".
            String sql = "SELECT COUNT(_id) FROM customers WHERE customer_type_id = " + customerTypeId
                    + " AND deleted = 'false'" + customerFilterSql
                    + (!this.autoFilterByTags && (!dayPlanApplied || TextUtils.isEmpty(joinedIds)) ? "" : " AND _id IN " + idClause)
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND territory_id IN ( " + selection + ")" : "")
                    + (fieldListFilter && !TextUtils.isEmpty(filterIds) ? " AND  _id IN ( " + filterIds + ")" : "");
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Total for the All bar. Unlike the type counts, it joins customer_types so the type filter
     * can use ct.checked, and it limits the total to mapped types when mappedCustomerTypes is set.
     * It refreshes dayPlanFilterOn first, using the same rule as the loader.
     */
    public int countAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(this.activityContext).getDatabase();
        boolean fieldListFilter = this.settings.getBoolean("list_filter", false);
        String filterIds = this.customerRepository.getListFilterIds();
        String mappedCustomerTypes = this.settings.getString("mappedCustomerTypes");
        String listFilterClause = "";
        // mappedCustomerTypes limits the total to untyped customers and to customers of the mapped
        // types.
        String mappedTypesClause = !TextUtils.isEmpty(mappedCustomerTypes)
                ? " AND (c.customer_type_id IS NULL  OR c.customer_type_id IN (" + mappedCustomerTypes + "))" : "";
        String tagCustomerIds;
        if (this.autoFilterByTags) {
            this.settings.setSetting("tag_filter", "true");
            tagCustomerIds = this.customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false);
        } else {
            tagCustomerIds = "";
        }

        boolean dayPlanExists = this.dayPlannerDao.hasAnyDayPlanner();
        int dailyPlanType = this.settings.getInt("dailyPlanType", 1);
        if (dayPlanExists && dailyPlanType == 1) {
            this.dayPlanFilterOn = this.settings.getBoolean("day_plan_filter", false);
        }

        boolean dayPlanApplied = this.action == null && this.dayPlanFilterOn;
        String today = dayPlanApplied ? this.dayPlannerDao.getTodayCustomerIds() : "";
        boolean territoryfilterOn = this.settings.getBoolean("customer_territory_filter", false);
        String joinedIds = this.joinFilters(today, tagCustomerIds, dayPlanApplied);
        String selection = this.territoryDao.getSelectedTerritoryIds();
        String idClause = "(" + joinedIds + ")";
        int condition = this.conditionFilter;
        boolean typeFilterOn = this.settings.getBoolean("customer_type_filter", false);
        int countChecked = this.customerTypeDao.countChecked();
        String typeClause;
        // With the type filter on and some types checked, it counts the checked types, plus
        // untyped customers when those are shown. With no types checked, only untyped customers
        // count, and only if shown. With the filter off there is no type condition.
        if (typeFilterOn && countChecked != 0 && this.settings.getBoolean("showUncategoryCustomers", false)) {
            typeClause = " AND (ct.checked = 'true' OR c.customer_type_id IS NULL )";
        } else if (typeFilterOn && countChecked != 0) {
            typeClause = " AND ct.checked = 'true'";
        } else if (typeFilterOn && this.settings.getBoolean("showUncategoryCustomers", false)) {
            typeClause = " AND c.customer_type_id IS NULL";
        } else {
            typeClause = "";
        }

        Long showMappedToEmployee = this.settings.getLongOr("showCustomersMapped", 0L);
        boolean showOnlytoMobile = this.settings.getBoolean("mapCustomerToEmp", false);
        String mappedCustomers = AppUtils.getMappedCustomerIds(this.getApplicationContext());
        String mapCustomerVia = this.settings.getStringOr("customerMappingVia", "1");
        String mappedTerritories = this.settings.getString("mappedTerritories");
        Long mappingMode = "1".equalsIgnoreCase(mapCustomerVia) || !TextUtils.isEmpty(mappedTerritories)
                ? showMappedToEmployee : EffortProvider.SettingsKeys.NO_TERRITORY_MAPPING;
        String customerfilterShowParentOrChild;
        if (TextUtils.isEmpty(mappedCustomers)
                && !AppUtils.sameId(EffortProvider.SettingsKeys.MAPPED_CUSTOMERS_ONLY, mappingMode)) {
            customerfilterShowParentOrChild = typeClause + ""
                    + (showOnlytoMobile ? " AND (c.remote_id IS NULL OR c.remote_id IS NOT NULL) " : "");
        } else {
            customerfilterShowParentOrChild = typeClause + " AND ((" + (showOnlytoMobile ? " c.remote_id IS NULL OR " : " ")
                    + " c._id IN (" + mappedCustomers + ") OR c.favorite = 'true'))";
        }

        String showParentChild = this.settings.getStringOr("customer_filter", "showAllCustomers");
        if (this.parentCustomerId != null && this.parentCustomerId.longValue() != 0L) {
            // Here the parent restriction goes into mappedTypesClause. Both clauses are appended
            // to the query, so it applies just the same.
            mappedTypesClause = mappedTypesClause + " AND c.parent_customer_id = " + this.parentCustomerId;
        } else {
            String parentClause;
            if (!showParentChild.equalsIgnoreCase("showAllCustomers")) {
                if (showParentChild.equalsIgnoreCase("showParentCustomers")) {
                    parentClause = " AND (c.parent = 'true')";
                } else if (showParentChild.equalsIgnoreCase("showChildCustomers")) {
                    parentClause = " AND (c.parent = 'false' OR c.parent IS NULL )";
                } else {
                    parentClause = "";
                }
            } else {
                parentClause = "";
            }
            customerfilterShowParentOrChild = customerfilterShowParentOrChild + parentClause;
        }

        Cursor cursor = null;
        try {
            if (fieldListFilter && !TextUtils.isEmpty(filterIds)) {
                listFilterClause = " AND  c._id IN ( " + filterIds + ")";
            }
            // Example: with no filters and no mapped types, this counts every undeleted customer
            // row, each joined to its type.
            String sql = "SELECT COUNT(c._id) FROM customers c LEFT JOIN customer_types ct ON c.customer_type_id = ct._id WHERE deleted = 'false'"
                    + mappedTypesClause + customerfilterShowParentOrChild
                    + (!this.autoFilterByTags && (!dayPlanApplied || TextUtils.isEmpty(joinedIds)) ? "" : " AND c._id IN " + idClause)
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND c.territory_id IN ( " + selection + ")" : "")
                    + listFilterClause;
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts undeleted customers with no type, under the same filters as countForType.
     */
    public int countUncategorized() {
        DatabaseWrapper db = DatabaseManager.getInstance(this.activityContext).getDatabase();
        boolean dayPlanApplied = this.action == null && this.dayPlanFilterOn;
        boolean fieldListFilter = this.settings.getBoolean("list_filter", false);
        String filterIds = this.customerRepository.getListFilterIds();
        String tagCustomerIds;
        if (this.autoFilterByTags) {
            this.settings.setSetting("tag_filter", "true");
            tagCustomerIds = this.customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false);
        } else {
            tagCustomerIds = "";
        }

        String today = dayPlanApplied ? this.dayPlannerDao.getTodayCustomerIds() : "";
        boolean territoryfilterOn = this.settings.getBoolean("customer_territory_filter", false);
        String joinedIds = this.joinFilters(today, tagCustomerIds, dayPlanApplied);
        String selection = this.territoryDao.getSelectedTerritoryIds();
        String idClause = "(" + joinedIds + ")";
        int condition = this.conditionFilter;
        Long showMappedToEmployee = this.settings.getLongOr("showCustomersMapped", 0L);
        boolean showOnlytoMobile = this.settings.getBoolean("mapCustomerToEmp", false);
        String mappedCustomers = AppUtils.getMappedCustomerIds(this.getApplicationContext());
        String mapCustomerVia = this.settings.getStringOr("customerMappingVia", "1");
        String mappedTerritories = this.settings.getString("mappedTerritories");
        Long mappingMode = "1".equalsIgnoreCase(mapCustomerVia) || !TextUtils.isEmpty(mappedTerritories)
                ? showMappedToEmployee : EffortProvider.SettingsKeys.NO_TERRITORY_MAPPING;
        String mappingClause;
        if (TextUtils.isEmpty(mappedCustomers)
                && !AppUtils.sameId(EffortProvider.SettingsKeys.MAPPED_CUSTOMERS_ONLY, mappingMode)) {
            mappingClause = "" + "" + (showOnlytoMobile ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) " : "");
        } else {
            mappingClause = "" + " AND ((" + (showOnlytoMobile ? "remote_id IS NULL OR " : " ")
                    + "_id IN (" + mappedCustomers + ") OR favorite = 'true'))";
        }

        String showParentChild = this.settings.getStringOr("customer_filter", "showAllCustomers");
        String customerFilterSql;
        if (this.parentCustomerId != null && this.parentCustomerId.longValue() != 0L) {
            customerFilterSql = mappingClause + " AND parent_customer_id = " + this.parentCustomerId;
        } else {
            String customerfilterParentChild;
            if (!showParentChild.equalsIgnoreCase("showAllCustomers")) {
                if (showParentChild.equalsIgnoreCase("showParentCustomers")) {
                    customerfilterParentChild = " AND (parent = 'true')";
                } else if (showParentChild.equalsIgnoreCase("showChildCustomers")) {
                    customerfilterParentChild = " AND (parent = 'false' OR parent IS NULL )";
                } else {
                    customerfilterParentChild = "";
                }
            } else {
                customerfilterParentChild = "";
            }
            customerFilterSql = mappingClause + customerfilterParentChild;
        }

        Cursor cursor = null;
        try {
            String sql = "SELECT COUNT(_id) FROM customers WHERE customer_type_id IS NULL  AND deleted = 'false'"
                    + customerFilterSql
                    + (!this.autoFilterByTags && (!dayPlanApplied || TextUtils.isEmpty(joinedIds)) ? "" : " AND _id IN " + idClause)
                    + (territoryfilterOn && !TextUtils.isEmpty(selection) ? " AND territory_id IN ( " + selection + ")" : "")
                    + (fieldListFilter && !TextUtils.isEmpty(filterIds) ? " AND  _id IN ( " + filterIds + ")" : "");
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Connection failures are not handled; the location settings check only runs from onConnected.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Reapplies the skip filter and recomputes distances from lastLocation off the main thread.
     * Back on the main thread, it dismisses the wait dialog and reloads.
     */
    private class SkipCheckRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            CustomersActivity.this.applySkipFilter();
            CustomersActivity.this.customerRepository.updateDistances(CustomersActivity.this.lastLocation);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (CustomersActivity.this.waitDialog != null && CustomersActivity.this.waitDialog.isShowing()) {
                CustomersActivity.this.waitDialog.dismiss();
                // Nulling the dialog makes showWaitDialog build a new one next time.
                CustomersActivity.this.waitDialog = null;
            }

            CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
        }
    }

    /**
     * Works like SkipCheckRefreshTask, but only recomputes distances.
     */
    private class DistanceRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            CustomersActivity.this.customerRepository.updateDistances(CustomersActivity.this.lastLocation);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (CustomersActivity.this.waitDialog != null && CustomersActivity.this.waitDialog.isShowing()) {
                CustomersActivity.this.waitDialog.dismiss();
                CustomersActivity.this.waitDialog = null;
            }

            CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
        }
    }

    /**
     * Refreshes tags, then returns refreshLocations' result. dataLoaded is set either way, and a
     * positive result also triggers a reload.
     */
    private class StartupLoadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            CustomersActivity.this.customerTagDao.refreshTags();
            return CustomersActivity.this.checkInLocationDao.refreshLocations();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            CustomersActivity.this.dataLoaded = true;
            if (integer.intValue() > 0) {
                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
            }
        }
    }

    /**
     * Clears searchRunning and redraws the menu, then shows the service's error text or reloads
     * with the new results.
     */
    class SearchDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomersActivity.this.searchRunning = false;
            CustomersActivity.this.supportInvalidateOptionsMenu();
            if (intent.hasExtra("error")) {
                Toast.makeText(CustomersActivity.this, intent.getStringExtra("error"), Toast.LENGTH_LONG).show();
            } else {
                CustomersActivity.this.getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
            }
        }
    }

    /**
     * Unregisters itself, so later fetch broadcasts no longer reach this instance. It then returns
     * the fetched customer's local id to the caller and finishes.
     */
    class FetchDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            Intent custId = new Intent();
            custId.putExtra("localCustomerId", intent.getLongExtra("localCustomerId", 0L));
            CustomersActivity.this.setResult(RESULT_OK, custId);
            CustomersActivity.this.finish();
        }
    }
}
