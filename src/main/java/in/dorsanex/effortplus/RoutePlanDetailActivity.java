/*
 * Shows one assigned route plan and the customers on it. The route is loaded from the local store
 * by its local id, the header shows its title, duration and completion state, and a RecyclerView
 * shows the route's customers from a cursor loader over the customer content provider. On start, a
 * background task posts a detail request to the server, writes the returned route, customers,
 * statuses, territories, anniversaries, forms and tags to local stores, and then reloads the list.
 * The "customerSortOrderForDayPlan" setting picks the list order: 0 is nearness, 1 is name and 2
 * is route order. Nearness uses fused location fixes kept in lastLocation, and distances are
 * written to the store before the loader sorts by them.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.adapters.CustomerListAdapter;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.interfaces.TaskCompletionListener;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is itself the listener for search text, fused location fixes, API client connection
 * events and the check-in callbacks it passes to AppUtils helpers, so those flows all come back
 * into this one instance.
 */
@SuppressLint("DefaultLocale")
public class RoutePlanDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        Refreshable2, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, WorkSyncListener, TaskCompletionListener, ResultCallback, SearchView.OnQueryTextListener {

    /**
     * Static and shared by every instance. It is configured once in the static block below and
     * passed unchanged to requestLocationUpdates in onConnected.
     */
    private static final LocationRequest locationRequest;

    /**
     * Cleared by RouteUpdateReceiver when an update broadcast arrives; no other shown code reads
     * it.
     */
    private boolean refreshing;
    /**
     * Holds at most one progress dialog. showProgress dismisses any existing dialog before
     * creating a new one, and dismissal paths set this to null so that a second dismiss does
     * nothing.
     */
    private AlertDialog progressDialog;
    /**
     * Built once in the static block from the JSON content-type string and used to build the body
     * of the detail request in FetchRouteDetailTask.
     */
    public static final okhttp3.MediaType jsonMediaType;
    /**
     * Last value read from "customerSortOrderForDayPlan", with 2 as the default. The menu checks 1
     * as name, 0 as nearness and any other value as optimized route order.
     */
    long sortOrder;
    /**
     * Value read when the loader is created. It alone decides whether the route-order CASE column
     * is built (value 2) or a plain ORDER BY is used.
     */
    long sortOrderSetting;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView completeTimeText, rejectedStatusText;
    private Button completeButton;
    private CustomerListAdapter routeAdapter;
    private MenuItem searchMenuItem, sortByNameItem, sortByOptimizedItem, sortByNearnessItem;
    private SearchView searchView;
    private Menu optionsMenu;
    private ProgressBar progressSpinner;
    /**
     * Route store used to load the route by local id, save reject and complete changes, and update
     * the customer list after customers are added.
     */
    private AssignedRouteStore routePlanRepository;
    private CustomerRepository routeCustomerStore;
    /**
     * Only passed to syncRemarks for the server's territories array.
     */
    private TerritoryDao territoryDao;
    private AnniversaryRepository anniversaryStore;
    private TagDao tagStore;
    private SettingsStore appSettings;
    private Context context;
    private RoutePlan2 assignedRoute;
    private LocationsDao dataStore;
    private CustomerTagDao customerTagStore;
    /**
     * Counts completed visits for the complete button and receives synced customer statuses.
     */
    private CustomerStatusDao customerStatusDao;
    /**
     * Set to this activity in onCreate and passed as the WorkSyncListener to the AppUtils check-in
     * helpers.
     */
    private WorkSyncListener callbacks;
    /**
     * Local id of the route shown. It comes from the intent extra "_id" on first creation and from
     * "assignRouteId" after a restore; 0 if neither is present.
     */
    public long routePlanId = 0;
    /**
     * Newest fix delivered by onLocationChanged. It is null until the first update; distance
     * calculation then falls back to the stored last-known coordinates.
     */
    public android.location.Location lastLocation;
    private String mobileLayout;
    /**
     * Captured once in onCreate. The complete button compares route dates against this instant,
     * not against the time of the click.
     */
    private Date currentTime;
    /**
     * Null until the user types. A query change to empty text clears it, so later reloads are
     * unfiltered.
     */
    private String searchQuery;
    /**
     * JSON key of the territories array in the detail response.
     */
    private String territoriesKey = "territories";
    /**
     * Static, so a single client is shared across instances. It is built lazily on the application
     * context in connectLocationClient.
     */
    public static GoogleApiClient apiClient;

    /**
     * Comma-joined local customer ids computed in onCreateLoader. It is reused by the distance
     * calculation, the map intent and the map menu item's visibility, and is null before the first
     * loader is created.
     */
    String customerIds;

    static {
        // The request is configured once at class load with fixed values through its own setters,
        // and the same instance is reused for every connection.
        LocationRequest request = LocationRequest.create();
        request.setInterval(10000L);
        request.setFastestInterval(16L);
        request.setPriority(100);

        locationRequest = request;
        jsonMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * On a broadcast, clears refreshing and redraws the header. It then either toasts the "error"
     * extra or reloads customers, so an error broadcast skips the list reload.
     */
    class RouteUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshing = false;
            supportInvalidateOptionsMenu();
            if (intent.hasExtra("error")) {
                Toast.makeText(RoutePlanDetailActivity.this, intent.getStringExtra("error"), Toast.LENGTH_LONG).show();
            } else {
                getSupportLoaderManager().restartLoader(0, null, RoutePlanDetailActivity.this);
            }
        }
    }

    /**
     * Runs only when feature 6 is allowed. It queues LocationCaptureService work with purpose 10
     * and the route's id as "for_id"; it is called only after a route is completed.
     */
    private void startLocationCapture() {
        if (!AppUtils.isFeatureAllowed(getApplicationContext(), 6)) return;
        Intent locationCaptureIntent = new Intent(this, LocationCaptureService.class);
        locationCaptureIntent.putExtra("purpose", 10);
        locationCaptureIntent.putExtra("for_id", assignedRoute.getId());
        LocationCaptureService.enqueueWork(context, locationCaptureIntent);
    }

    /**
     * Anything thrown during dismissal is swallowed, so callers may call this at any time. If
     * dismiss throws, progressDialog stays set.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Drops picked local ids that already belong to the route. The route's customerIds string goes
     * to getCustomerIdsByRemoteIdList, and each picked id is parsed to long and kept only if it is
     * not in the list returned. Example: the route maps to local ids [5, 7] and the picked list is
     * ["5", "9"], so the result is ["9"]. The input comes back unchanged when the route has no
     * customer ids or the picked list is null or empty.
     */
    private ArrayList<String> filterOutAssignedCustomers(ArrayList<String> customerIds) {
        if (assignedRoute != null && assignedRoute.getCustomerIds() != null) {
            String rejectedCustomerIds[] = assignedRoute.getCustomerIds().split(",");
            if (rejectedCustomerIds != null && rejectedCustomerIds.length > 0 && customerIds != null && customerIds.size() > 0) {
                ArrayList<String> customersToAssign = new ArrayList<String>();
                List<Long> rejectedCustomerLocalIds = routeCustomerStore.getCustomerIdsByRemoteIdList(assignedRoute.getCustomerIds());
                for (String customerId : customerIds) {
                    // Null entries are skipped. Every other entry must be a numeric string,
                    // because Long.parseLong throws on anything else.
                    if (customerId != null && !rejectedCustomerLocalIds.contains(Long.parseLong(customerId))) {
                        customersToAssign.add(customerId);
                    }
                }
                return customersToAssign;
            }
        }
        return customerIds;
    }

    public RoutePlanDetailActivity() {
        RouteUpdateReceiver updateReceiver = new RouteUpdateReceiver();
    }

    /**
     * The dialog text and the OK action both depend on the current rejected flag, and null counts
     * as not rejected. OK flips the flag, marks the route modified, stamps rejectedAt, saves and
     * redraws. The dialog cannot be cancelled by back or outside taps, so only the two buttons
     * close it.
     */
    private void showRejectConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;
        builder.setTitle("Confirmation");
        if (null != assignedRoute.getRejected() && assignedRoute.getRejected() == true) {
            message = getResources().getString(R.string.unreject_dialog_title);
        } else {
            message = getResources().getString(R.string.reject_dialog_title);
        }

        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Boolean isRejected = assignedRoute.getRejected();
                if (isRejected == null || isRejected == false) {
                    assignedRoute.setRejected(true);
                } else {
                    assignedRoute.setRejected(false);
                }
                assignedRoute.setModified(true);
                // rejectedAt is overwritten on both reject and unreject, so after an unreject it
                // holds the unreject time.
                assignedRoute.setRejectedAt(new Date());
                routePlanRepository.saveRoute(assignedRoute, null);
                supportInvalidateOptionsMenu();
                dialog.dismiss();
            }
        });

        final AlertDialog routeRejectAlertDialog = builder.create();
        routeRejectAlertDialog.show();
    }

    /**
     * Opens the customer screen with the local customer id under "_id" and this route's id under
     * CustomerActivities.routeIdExtra.
     */
    private void openCustomer(Long id) {

        Intent customerActivityIntent = new Intent(this, CustomerActivity.class);
        customerActivityIntent.putExtra("_id", id);
        customerActivityIntent.putExtra(CustomerActivities.routeIdExtra, assignedRoute.getId());
        startActivity(customerActivityIntent);
    }

    /**
     * Makes the same loader-manager call, with loader id 0 and this activity, that search, sync
     * and the update receiver use to refresh the list.
     */
    private void reloadCustomers() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Builds the static client only when none exists, then connects it unless it is already
     * connected or connecting, so repeated onResume calls never start a second connect.
     */
    private void connectLocationClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
        }
        if (apiClient != null) {
            apiClient.registerConnectionCallbacks(this);
            apiClient.registerConnectionFailedListener(this);
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Replaces any showing dialog with a new one that touches and back cannot cancel. Exceptions
     * are ignored, which can leave progressDialog null or unshown.
     */
    private void showProgress(String message) {

        try {
            dismissProgressDialog();
            progressDialog = new AlertDialog.Builder(context).create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Detaches the current cursor from the adapter by swapping in null.
     */
    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {
        routeAdapter.swapCursor(null);
    }

    /**
     * All arguments are ignored; any sync request just reloads the customer list.
     */
    @Override
    public void onSyncRequested(String requestClass, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean isOffline, boolean sync, CurrentLocationCallback callback) {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Closes the progress dialog opened in onCreate when a helper task reports completion.
     */
    @Override
    public void onTaskDone() {
        dismissProgressDialog();
    }

    /**
     * Bottom views are reset for every result, including cancelled ones. Only RESULT_OK results go
     * on to the request-code switch: 1001 for check-in callbacks, 4200, 2200 and 1202 for captured
     * locations, and 51 for added customers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (routeAdapter != null)
            routeAdapter.resetBottomViews();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 1001:
                    // In check-in mode, the customer comes from the "checkInCustomer" setting (0
                    // if unset), and the action runs only if verifyAccess returns true. Otherwise
                    // check-in starts with the title, customer and action carried by the callback
                    // itself.
                    CurrentLocationCallback callback = (CurrentLocationCallback) data.getSerializableExtra("object");
                    android.location.Location location = (android.location.Location) data.getParcelableExtra("location");
                    if (callback != null) {
                        if (CustomersActivity.checkInEnabled) {
                            Long customerId = appSettings.getLongOr("checkInCustomer", 0L);
                            CheckInOutContinueOptionsDto options = callback.getCheckInOutContinueOptionsDto();

                            if (AppUtils.verifyAccess(" to perform this activity.", context, customerId, callbacks, "performActionAddActivity", options, location, callback, this)) {
                                AppUtils.runCheckInAction(context, customerId,
                                        options, false);
                            }
                        } else {
                            AppUtils.startCheckInAction(callback.getTitle(), callback.getLocalCustomerId(), context, callbacks,
                                    callback.getAction(), callback.getCheckInOutContinueOptionsDto(), location, callback);
                        }
                    } else {
                        // Reached only when callback is null, so the appended text always ends in
                        // null.
                        Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callback, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4200:
                    // The three capture cases read the same four values from the intent and differ
                    // only in which AppUtils check-in call receives them.
                    LocationRecord locationRecord = LocationCaptureActivity.extractLocation(data);
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.extractNeighboringCellInfos(data);
                    boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                    String localCustomerId = String.valueOf(LocationCaptureActivity.extractLocalCustomerId(data));
                    AppUtils.performCheckIn(localCustomerId, null, callbacks, this, forceCheckIn, locationRecord, neighboringCellInfo);
                    break;
                case 2200:
                    LocationRecord locationWithCode = LocationCaptureActivity.extractLocation(data);
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoWithCode = LocationCaptureActivity.extractNeighboringCellInfos(data);
                    boolean forceCheckInWithCode = data.getBooleanExtra("forceCheckIn", false);
                    String localCustomerIdWithCode = String.valueOf(LocationCaptureActivity.extractLocalCustomerId(data));
                    // 1202 is passed on to performCheckInWithCode, the same number handled as its
                    // own case below.
                    AppUtils.performCheckInWithCode(localCustomerIdWithCode, null, callbacks, this, forceCheckInWithCode, locationWithCode, neighboringCellInfoWithCode, 1202);
                    break;
                case 1202:
                    LocationRecord locationWithRejectCode = LocationCaptureActivity.extractLocation(data);
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoWithRejectCode = LocationCaptureActivity.extractNeighboringCellInfos(data);
                    boolean forceCheckInWithRejectCode = data.getBooleanExtra("forceCheckIn", false);
                    String localCustomerIdRejectCode = String.valueOf(LocationCaptureActivity.extractLocalCustomerId(data));
                    AppUtils.performCheckInWithOptions(localCustomerIdRejectCode, null, callbacks,
                            this, forceCheckInWithRejectCode, locationWithRejectCode, neighboringCellInfoWithRejectCode, false, null, false, null, false, null);
                    break;

                case 51: // Add Customers to route plan
                    // Picked ids are filtered against the route and joined with commas. Example: a
                    // filtered list of ["9", "12"] becomes "9,12", which is marked in use and
                    // written with updateLocalState as the route's added customers; the route is
                    // then read again, keeping its own customers, before the header and list
                    // refresh.
                    String selectedCustomerIds = TextUtils.join(",", filterOutAssignedCustomers(data.getStringArrayListExtra("localCustomerIds")));
                    routeCustomerStore.setInUseByIds(selectedCustomerIds, true);

                    routePlanRepository.updateLocalState(routePlanId, selectedCustomerIds, true);
                    assignedRoute = routePlanRepository.findRouteByLocalId(routePlanId);
                    supportInvalidateOptionsMenu();
                    reloadCustomers();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Checks run in this order: feature 6 access, the past-route rule, the future-route rule, then
     * the completion count. The past and future rules block only when their settings are false;
     * both default to true, and each is skipped when the matching route date is null.
     */
    public void onCompleteRoutePlanButtonClick(View view) {

        if (AppUtils.checkFeatureAccess(this, 6)) {
            if (assignedRoute.getEndDate() != null && currentTime.after(assignedRoute.getEndDate())) {
                if (!appSettings.getBoolean("canCompletePastAssignedRoutes", true)) {
                    Toast.makeText(getApplicationContext(), "You cannot complete past route", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (assignedRoute.getStartDate() != null && currentTime.before(assignedRoute.getStartDate())) {
                if (!appSettings.getBoolean("canCompleteFutureAssignedRoutes", true)) {
                    Toast.makeText(getApplicationContext(), "You cannot complete future route", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Number of completed customer visits recorded for this route in the status store.
            int completedCount = customerStatusDao.countCompleted(assignedRoute.getId());

            // At least one completion is required unless the route carries its own required count.
            long requiredCount = 1L;

            if (assignedRoute.getRequiredCount() != null)
                requiredCount = assignedRoute.getRequiredCount();

            // Example: a required count of 3 with 2 completed fails, and the default labels give
            // the toast "Please complete at least 3 customer jobs to complete this route plan".
            // With a required count of 1, the singular "job" is used.
            if (completedCount >= requiredCount) {
                assignedRoute.setStatus(Long.parseLong("2"));
                assignedRoute.setCompletionTime(new Date());
                assignedRoute.setModified(true);

                routePlanRepository.saveRoute(assignedRoute, null);

                // finish is called only inside this second access check, so the screen stays open,
                // with the route already saved as completed, if access is refused here.
                if (AppUtils.checkFeatureAccess(this, 6)) {

                    startLocationCapture();
                    AppUtils.logEvent(getApplicationContext(), "RoutePlanDetailActUponLocationCapture");

                    finish();
                }
            } else {
                String customer = appSettings.getHtmlString("label_customer_singular", "Customer");
                String job = appSettings.getHtmlString("label_job_singular", "Job");
                String jobs = appSettings.getHtmlString("label_job_plural", "Jobs");

                Toast.makeText(getApplicationContext(),
                        "Please complete at least " + requiredCount + " " + customer.toLowerCase() + " " +
                                (requiredCount > 1 ? jobs.toLowerCase() : job.toLowerCase()) + " to complete this route plan",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts updates with the shared request and this activity as listener, so fixes arrive in
     * onLocationChanged.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Connection failure and suspension are ignored; lastLocation keeps its last value, or stays
     * null.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);

        // Restored state takes precedence over the intent, so a recreated screen shows the same
        // route. A missing extra gives 0.
        if (savedInstanceState == null)
            routePlanId = getIntent().getLongExtra("_id", 0);
        else
            routePlanId = savedInstanceState.getLong("assignRouteId");

        context = this;
        setContentView(R.layout.activity_route_plan_detail);

        applyThemeBackgroundImage((RelativeLayout) findViewById(R.id.banner), (ImageView) findViewById(R.id.banner_image));

        // Each store is a singleton on the application context. The FieldsDao, FormSpecDao and
        // CustomerTypeDao calls below are made only for their side effects, and their results are
        // discarded.
        routePlanRepository = AssignedRouteStore.getInstance(getApplicationContext());

        routeCustomerStore = CustomerRepository.getInstance(getApplicationContext());
        territoryDao = TerritoryDao.getInstance(getApplicationContext());
        anniversaryStore = AnniversaryRepository.getInstance(getApplicationContext());
        customerTagStore = CustomerTagDao.getInstance(getApplicationContext());
        tagStore = TagDao.getInstance(getApplicationContext());
        customerStatusDao = CustomerStatusDao.getInstance(getApplicationContext());
        dataStore = LocationsDao.getInstance(getApplicationContext());
        appSettings = SettingsStore.getInstance(getApplicationContext());

        FieldsDao.getInstance(getApplicationContext());
        FormSpecDao.getInstance(getApplicationContext());
        CustomerTypeDao.getInstance(getApplicationContext());

        boolean removeBlankLines = appSettings.getBoolean("removeBlankLines", true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            //Set the toolbar to replace the action bar.
            setSupportActionBar(toolbar);
        }

        // The support action bar is used right after setSupportActionBar, so the layout is
        // expected to contain the toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

        EffortApplication.setCurrentActivity(null);
        getSupportActionBar().setTitle("Assigned route plan detail");
        SimpleDateFormat sdf = AppUtils.getDateFormat(getApplicationContext());
        SimpleDateFormat dateSdf = AppUtils.getDateTimeFormat(getApplicationContext());

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        rejectedStatusText = (TextView) findViewById(R.id.rejectedStatusView);
        TextView duration = (TextView) findViewById(R.id.fromTimeTextView);
        ImageView completeIcon = (ImageView) findViewById(R.id.indicatorView);
        completeTimeText = (TextView) findViewById(R.id.completeTimeTextView);

        completeButton = (Button) findViewById(R.id.completeRoutePlan);

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        // A route with neither a customer list nor a single customer id closes the screen at once,
        // before any view is filled.
        if (assignedRoute == null) {
            assignedRoute = routePlanRepository.findRouteByLocalId(routePlanId);
        }
        if (assignedRoute.getCustomerIds() == null && assignedRoute.getCustomerId() == null) {
            finish();
            return;
        }

        if (assignedRoute != null) {
            collapsingToolbar.setTitle(assignedRoute.getTitle());
        }

        // Both dates use the date-only format from AppUtils, giving text of the form "Duration:
        // <start> - <end>".
        duration.setText("Duration: " + sdf.format(assignedRoute.getStartDate()) + " - " + (assignedRoute.getEndDate() != null ? sdf.format(assignedRoute.getEndDate()) : ""));

        currentTime = new Date();

        Drawable incompleteIconDrawable = DrawableCompat.wrap(completeIcon.getDrawable());

        // Precedence is: completed shows green and relabels the button; otherwise a past end date
        // shows red "Incomplete"; otherwise a future start shows orange "Upcoming."; otherwise "In
        // progress.". Example: a route that started yesterday, ends tomorrow and has no completion
        // time shows orange "In progress.".
        if (assignedRoute.getCompletionTime() != null) {
            completeTimeText.setText(dateSdf.format(assignedRoute.getCompletionTime()));
            DrawableCompat.setTintList(incompleteIconDrawable, completeIcon.getResources().getColorStateList(R.color.green));
            completeButton.setText("Route plan completed");
        } else if (assignedRoute.getEndDate() != null && currentTime.after(assignedRoute.getEndDate())) {
            completeTimeText.setText("Incomplete");
            DrawableCompat.setTintList(incompleteIconDrawable, completeIcon.getResources().getColorStateList(R.color.red));
        } else if (currentTime.before(assignedRoute.getStartDate())) {
            completeTimeText.setText("Upcoming.");
            DrawableCompat.setTintList(incompleteIconDrawable, completeIcon.getResources().getColorStateList(R.color.orange));
        } else {
            completeTimeText.setText("In progress.");
            DrawableCompat.setTintList(incompleteIconDrawable, completeIcon.getResources().getColorStateList(R.color.orange));
        }
        setButtonTextColor(completeButton);

        // Completed or rejected routes start with the button disabled. onCreateOptionsMenu
        // recomputes this later and may change it.
        if (assignedRoute != null && assignedRoute.getCompletionTime() != null) {
            completeButton.setEnabled(false);
        } else if (assignedRoute != null && assignedRoute.getRejected() != null && assignedRoute.getRejected() == true) {
            completeButton.setEnabled(false);
        }

        mobileLayout = appSettings.getString("customerMobileLayout");
        // An empty setting, or one holding only two quote characters, falls back to a built-in
        // layout string.
        if (TextUtils.isEmpty(mobileLayout) || mobileLayout.equalsIgnoreCase("\"\"")) {
            mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }

        callbacks = this;

        RecyclerView recyclerView = findViewById(R.id.routePlanRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // The adapter starts with no cursor and is filled when the loader delivers one.
        routeAdapter = new CustomerListAdapter(this, null, "viewRoutePlan", null, true, routePlanId);
        recyclerView.setAdapter(routeAdapter);

        sortOrder = appSettings.getLongOr("customerSortOrderForDayPlan", 2L);
        // If the saved order is nearness, the loader is created first so that customerIds is set,
        // and distances are then computed in the background. That task's onPostExecute reloads
        // the list so that the distance sort uses fresh values.
        if (sortOrder == 0L) {
            reloadCustomers();
            new NearnessSortTask().execute();
        }
        routeAdapter.setItemClickListener(new CustomerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each row's tag holds the local customer id as a Long. Rows with no tag, or with
                // id 0, do nothing.
                if (view.getTag() == null) {
                    return;
                }
                long customerClickedId = (long) view.getTag();

                if (customerClickedId != 0 ) {
                    openCustomer(customerClickedId);
                }
            }
        });
        // The spinner is hidden in FetchRouteDetailTask.onPostExecute. The dialog is closed only
        // by an empty cursor in s0, by onTaskDone, or by NearnessSortTask.
        progressSpinner.setVisibility(View.VISIBLE);
        showProgress("Please wait...");
        // The id is passed as a string, but doInBackground ignores its arguments and reads
        // assignedRoute directly.
        new FetchRouteDetailTask().execute(assignedRoute.getId() + "");

        // Returning true consumes every touch on the collapsing toolbar, so touches on the header
        // go no further.
        collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Builds the customer query for the route. Route order (2) takes ids from getRouteCustomerIds
     * and every other order from getRouteCustomerIdsSorted. The customers added on the device
     * (getCustomerId) follow them. Only rows whose _id is in the list and whose deleted column is
     * 'false' are selected.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        sortOrderSetting = appSettings.getLongOr("customerSortOrderForDayPlan", 2L);

        customerIds = TextUtils.join(",", sortOrderSetting == 2L
                ? AppUtils.getRouteCustomerIds(getApplicationContext(), assignedRoute.getCustomerIds(), assignedRoute.getPlanId())
                : AppUtils.getRouteCustomerIdsSorted(getApplicationContext(), assignedRoute.getCustomerIds(), assignedRoute.getPlanId()));
        if (!TextUtils.isEmpty(assignedRoute.getCustomerId())) {
            customerIds = TextUtils.isEmpty(customerIds) ? assignedRoute.getCustomerId() : customerIds + "," + assignedRoute.getCustomerId();
        }

        // Re-read here so that the check marks set in onCreateOptionsMenu match the order of the
        // query just built.
        sortOrder = appSettings.getLongOr("customerSortOrderForDayPlan", 2L);
        String selection = "_id IN (" + customerIds + ") AND deleted = 'false'";

        String selectionArgs[] = null;

        // Fields from "customerSearchFields" map 1 to name, 2 to customerNo, 3 to pc_first_name
        // and 4 to pc_last_name. The first field opens "AND ((" and later ones add "OR (". Example
        // with "1,2" and query abc: the clause becomes " AND ((name LIKE ? )OR (customerNo LIKE ?
        // ))" with args "%abc%" twice. Full-text mode uses " = " and the raw query.
        if (!TextUtils.isEmpty(searchQuery)) {

            String searchFields = appSettings.getStringOr("customerSearchFields", "1,2,3,4");
            boolean fullTextSearch = appSettings.getBoolean("fullTextCustomerSearch", false);
            int index = 0;
            String wildcardChar = " LIKE ";

            if (fullTextSearch) {
                wildcardChar = " = ";
            }
            String[] tokens = TextUtils.split(searchFields, ",");
            for (String token : tokens) {
                int field = Integer.parseInt(token);
                switch (field) {
                    case 1:
                        if (index != 0)
                            selection += "OR (name" + wildcardChar + "? )";
                        else
                            selection += " AND ((name" + wildcardChar + "? )";
                        break;

                    case 2:
                        if (index != 0)
                            selection += "OR (customerNo" + wildcardChar + "? )";
                        else
                            selection += "AND ((customerNo" + wildcardChar + "? )";
                        break;

                    case 3:
                        if (index != 0)
                            selection += "OR (pc_first_name" + wildcardChar + "? )";
                        else
                            selection += "AND ((pc_first_name" + wildcardChar + "? )";
                        break;

                    case 4:
                        if (index != 0)
                            selection += "OR (pc_last_name" + wildcardChar + "? )";
                        else
                            selection += "AND ((pc_last_name" + wildcardChar + "? )";
                        break;

                    // Unknown field numbers skip the rest of the loop body, so index is not
                    // advanced and the next known field still opens the group.
                    default:
                        continue;
                }
                index++;
            }
            selection += ")";

            // One argument is made per known field in the settings string, each holding the same
            // query text.
            selectionArgs = new String[index];
            for (index = 0; index < selectionArgs.length; index++) {
                if (fullTextSearch)
                    selectionArgs[index] = searchQuery;
                else
                    selectionArgs[index] = "%" + searchQuery + "%";
            }
        }

        androidx.loader.content.CursorLoader loader;

        // Route order adds a computed column that gives each id its 1-based position and sorts on
        // it. Example: customerIds "12,7,30" yields " ( case WHEN _id = 12 THEN 1 WHEN _id = 7
        // THEN 2 WHEN _id = 30 THEN 3 ELSE 0 END ) as sortorder ", so rows come back as 12, 7, 30.
        if (sortOrderSetting == 2L) {
            String sortByOrder = "";
            int colSize = EffortProvider.CustomerContract.PROJECTION.length;

            if (!TextUtils.isEmpty(customerIds)) {
                String customerIdList[] = customerIds.split(",");

                // Extra column that ranks each customer by its position in the route
                if (customerIdList != null && customerIdList.length > 0) {
                    sortByOrder += " ( case";
                }
                int index = 0;
                for (String customerId : customerIdList) {
                    index++;

                    sortByOrder += " WHEN _id = " + customerId + " THEN " + index;
                }
                if (customerIdList != null && customerIdList.length > 0) {
                    sortByOrder += " ELSE 0 END )" + " as sortorder ";
                }
                // The extra slot exists only when there are ids. The copy loop below fills every
                // slot except the last, which receives the CASE column.
                colSize += 1;
            }

            String[] projections;

            projections = new String[colSize];

            for (int position = 0; position < EffortProvider.CustomerContract.PROJECTION.length; position++) {
                projections[position] = EffortProvider.CustomerContract.PROJECTION[position];
            }

            if (!TextUtils.isEmpty(sortByOrder)) {
                projections[projections.length - 1] = sortByOrder;
            }

            // Sorting by "sortorder" is requested only when the CASE column was added.
            loader = new androidx.loader.content.CursorLoader(getApplicationContext(), EffortProvider.CustomerContract.CONTENT_URI, projections, selection, selectionArgs, (!TextUtils.isEmpty(customerIds) ? "sortorder" : null));
        } else {
            // Nearness (0) sorts by the distance column written by calculateDistancesToCustomers.
            // Otherwise, a "sortOrder" setting of "company" puts the customer name first, and any
            // other value puts contact first and last names first. All name sorts are
            // case-insensitive through UPPER.
            loader = new androidx.loader.content.CursorLoader(getApplicationContext(), EffortProvider.CustomerContract.CONTENT_URI, EffortProvider.CustomerContract.PROJECTION, selection, selectionArgs, sortOrder == 0L ? "distance" : "company".equals(appSettings.getString("sortOrder")) ? "UPPER(name), UPPER(pc_first_name), UPPER(pc_last_name)" : "UPPER(pc_first_name), UPPER(pc_last_name), UPPER(name)");
        }

        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_plan, menu);

        // The add-customers item follows "canAddCustomersFromClientForAssignedRoutes", which
        // defaults to true.
        boolean canAddCustomers = appSettings.getBoolean("canAddCustomersFromClientForAssignedRoutes", true);
        MenuItem addCustomersRoute = menu.findItem(R.id.addMoreCustomersRootPlan);
        if (canAddCustomers) {
            addCustomersRoute.setVisible(true);
        } else {
            addCustomersRoute.setVisible(false);
        }

        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);

        searchView.setQueryHint("Search for customer");
        searchView.setOnQueryTextListener(this);

        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            // While search is expanded, every other action item is hidden, and the list reloads
            // with whatever searchQuery currently holds.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                optionsMenu.findItem(R.id.showAllCustomersOnMap).setVisible(false);

                optionsMenu.findItem(R.id.addMoreCustomersRootPlan).setVisible(false);
                optionsMenu.findItem(R.id.sortByNearness).setVisible(false);
                optionsMenu.findItem(R.id.sortByOptimizedRoute).setVisible(false);
                optionsMenu.findItem(R.id.sortByName).setVisible(false);
                optionsMenu.findItem(R.id.rejectRoutPlan).setVisible(false);

                getSupportLoaderManager().restartLoader(0, null, RoutePlanDetailActivity.this);
                return true;
            }

            // Collapsing shows all items again, including add-customers regardless of its setting.
            // It neither clears searchQuery nor reloads.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                optionsMenu.findItem(R.id.showAllCustomersOnMap).setVisible(true);
                optionsMenu.findItem(R.id.addMoreCustomersRootPlan).setVisible(true);
                optionsMenu.findItem(R.id.sortByNearness).setVisible(true);
                optionsMenu.findItem(R.id.sortByOptimizedRoute).setVisible(true);
                optionsMenu.findItem(R.id.sortByName).setVisible(true);
                optionsMenu.findItem(R.id.rejectRoutPlan).setVisible(true);
                return true;
            }
        });

        // customerIds is set only once a loader has been created, so the map item stays hidden if
        // the menu is built before that.
        if (customerIds != null) {
            menu.findItem(R.id.showAllCustomersOnMap).setVisible(true);
        } else {
            menu.findItem(R.id.showAllCustomersOnMap).setVisible(false);
        }

        // For a completed route, rejecting and adding customers are hidden. Otherwise, the reject
        // item's icon and title follow the rejected flag, and the rejected status line shows the
        // rejectedAt time when there is one.
        if (assignedRoute != null && assignedRoute.getCompletionTime() != null) {
            menu.findItem(R.id.rejectRoutPlan).setVisible(false);
            rejectedStatusText.setVisibility(View.GONE);
            addCustomersRoute.setVisible(false);
        } else {
            if (assignedRoute.getRejected() != null && assignedRoute.getRejected() == true) {
                menu.findItem(R.id.rejectRoutPlan).setIcon(R.drawable.ic_unreject);
                menu.findItem(R.id.rejectRoutPlan).setTitle(getResources().getString(R.string.unreject));
                rejectedStatusText.setVisibility(View.VISIBLE);
                if (assignedRoute.getRejectedAt() != null) {
                    SimpleDateFormat sdf = AppUtils.getDateTimeFormat(getApplicationContext());
                    rejectedStatusText.setText(getResources().getString(R.string.assigend_route_rejected_status) + " on " + sdf.format(assignedRoute.getRejectedAt()));
                }
            } else {
                menu.findItem(R.id.rejectRoutPlan).setIcon(R.drawable.ic_reject);
                menu.findItem(R.id.rejectRoutPlan).setTitle(getResources().getString(R.string.reject));
                rejectedStatusText.setVisibility(View.GONE);
            }
            // The button is enabled only when the route is neither completed nor rejected. This
            // can re-enable it after onCreate disabled it.
            if (assignedRoute != null && assignedRoute.getCompletionTime() != null) {
                completeButton.setEnabled(false);
            } else if (assignedRoute != null && assignedRoute.getRejected() != null && assignedRoute.getRejected() == true) {
                completeButton.setEnabled(false);
            } else {
                completeButton.setEnabled(true);
            }
        }
        // Restricted mode is applied last, so it overrides the reject visibility and button state
        // decided above.
        if (AppUtils.isRestrictedMode(getApplicationContext())) {
            menu.findItem(R.id.rejectRoutPlan).setVisible(false);
            menu.findItem(R.id.rejectRoutPlan).setVisible(false);
            rejectedStatusText.setVisibility(View.GONE);
            completeButton.setEnabled(false);
        }
        sortByNameItem = menu.findItem(R.id.sortByName);
        sortByOptimizedItem = menu.findItem(R.id.sortByOptimizedRoute);
        sortByNearnessItem = menu.findItem(R.id.sortByNearness);

        // Only one sort item is checked: 1 is name, 0 is nearness and any other value is
        // optimized.
        if (sortOrder == 1L)
            sortByNameItem.setChecked(true);
        else if (sortOrder == 0L)
            sortByNearnessItem.setChecked(true);
        else
            sortByOptimizedItem.setChecked(true);

        return true;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        lastLocation = location;
    }

    /**
     * Each sort choice saves "customerSortOrderForDayPlan" as a string, sets whether distances are
     * hidden and updates the check marks. Name and nearness also reset "customerOptimizedSort" to
     * "0", but optimized leaves it alone. Nearness recomputes distances before its reload; the
     * other two reload directly.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.addMoreCustomersRootPlan:
                addCustomersToRoute();
                return true;

            case R.id.rejectRoutPlan:
                showRejectConfirmation();
                return true;

            case R.id.sortByName:
                appSettings.setSetting("customerSortOrderForDayPlan", "1");
                appSettings.setSetting("customerOptimizedSort", "0");
                routeAdapter.setHideDistance(true);

                sortByNameItem.setChecked(true);
                sortByNearnessItem.setChecked(false);
                sortByOptimizedItem.setChecked(false);

                reloadCustomers();
                return true;
            case R.id.sortByNearness:
                appSettings.setSetting("customerSortOrderForDayPlan", "0");
                appSettings.setSetting("customerOptimizedSort", "0");
                routeAdapter.setHideDistance(false);

                sortByNearnessItem.setChecked(true);
                sortByOptimizedItem.setChecked(false);
                sortByNameItem.setChecked(false);

                new NearnessSortTask().execute();
                return true;

            case R.id.sortByOptimizedRoute:

                appSettings.setSetting("customerSortOrderForDayPlan", "2");
                routeAdapter.setHideDistance(false);

                sortByNameItem.setChecked(false);
                sortByNearnessItem.setChecked(false);
                sortByOptimizedItem.setChecked(true);

                reloadCustomers();
                return true;

            case R.id.showAllCustomersOnMap:
                AppUtils.trackEvent("actionClick", "viewCustomer", "From routeplan detail", getClass().getSimpleName());
                openRouteMap();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
        }
    }

    /**
     * Empty text clears searchQuery and reloads the list without the search clause when a filter
     * was in effect.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (TextUtils.isEmpty(query)) {
            if (!TextUtils.isEmpty(searchQuery)) {
                searchQuery = null;
                getSupportLoaderManager().restartLoader(0, null, this);
            }
            return true;
        }
        searchQuery = query;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submit stores even an empty query, and onCreateLoader then leaves out the search
        // clause.
        searchQuery = query;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen reloads the list, so edits made on other screens appear.
        reloadCustomers();
    }

    @Override
    protected void onResume() {
        // The AppUtils checks run before the location client is connected again.
        super.onResume();
        AppUtils.resumeCheck(this);
        AppUtils.resumeContextCheck(context);
        AppUtils.resumeSetupCheck(context);
        EffortApplication.onActivityResumed();
        connectLocationClient();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "assignRouteId" in onCreate.
        outState.putLong("assignRouteId", routePlanId);
    }

    /**
     * A non-null result runs the check-in action for the "checkInCustomer" setting, which defaults
     * to 0. optionSelected is not used.
     */
    @Override
    public void onResult(CheckInOutContinueOptionsDto taskResult, String optionSelected, boolean forced) {
        if (taskResult != null) {
            AppUtils.runCheckInAction(this, appSettings.getLongOr("checkInCustomer", 0L), taskResult, forced);
        }

    }

    /**
     * Sends the current route's ids, always in the sorted variant, followed by the customers added
     * on the device, as the "ids" array with action "add_customers_to_route_plan". The picked ids
     * come back under request code 51 in onActivityResult.
     */
    public void addCustomersToRoute() {
        AppUtils.trackEvent("menuActionClick", "addCustomersToAssignedRoute", "From route plan detail", getClass().getSimpleName());
        Intent addCustomersIntent = new Intent(this, CustomersActivity.class);
        String routeCustomerIds = TextUtils.join(",", AppUtils.getRouteCustomerIdsSorted(getApplicationContext(), assignedRoute.getCustomerIds(), assignedRoute.getPlanId()));
        if (!TextUtils.isEmpty(assignedRoute.getCustomerId())) {
            routeCustomerIds = TextUtils.isEmpty(routeCustomerIds) ? assignedRoute.getCustomerId() : routeCustomerIds + "," + assignedRoute.getCustomerId();
        }
        if (!TextUtils.isEmpty(routeCustomerIds)) {
            addCustomersIntent.putExtra("ids", routeCustomerIds.split(","));
        }
        addCustomersIntent.setAction("add_customers_to_route_plan");
        startActivityForResult(addCustomersIntent, 51);
    }

    /**
     * Passes the new cursor to the adapter. The progress dialog is closed here only when the query
     * returned no rows.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        if (cursor.getCount() == 0) {
            dismissProgressDialog();
        }
        routeAdapter.swapCursor(cursor);
    }

    /**
     * Runs the detail request off the UI thread and always returns null, so onPostExecute runs the
     * same way whether the request succeeded, failed or was skipped.
     */
    private class FetchRouteDetailTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... urls) {

            try {

                // A route that is not fetchable skips the network, yet onPostExecute still reloads
                // the list and hides the spinner.
                if (assignedRoute != null && !assignedRoute.isFetchable()) {
                    return null;
                }

                // The URL gets an empty query parameter appended and is saved in ApiResponseDao
                // under a fixed key before the request is sent.
                String url = buildDetailUrl(assignedRoute.getId());
                url = AppUtils.appendQueryParam(url, "");

                ApiResponseDao responseStore = ApiResponseDao.getInstance(getApplicationContext());
                responseStore.saveResponse("routeplan_details_url", url);

                String requestJson = AppUtils.buildRequestBody(getApplicationContext());
                okhttp3.OkHttpClient httpClient = AppUtils.createHttpClient(getApplicationContext());
                okhttp3.RequestBody body = okhttp3.RequestBody.create(jsonMediaType, requestJson);
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.post(body);
                builder.url(okhttp3.HttpUrl.parse(url));

                // Any IOException thrown by this chain goes to the network-error toast below. The
                // request and response are saved only after the call returns.
                String responseJson = httpClient.newCall(builder.build()).execute().body().string();
                responseStore.saveResponse("routeplan_details_request_json", requestJson);
                responseStore.saveResponse("routeplan_details_response_json", responseJson);
                Object jsonValue = new JSONTokener(responseJson).nextValue();
                // Anything but a JSON object shows a toast on the UI thread and stops processing.
                if (!(jsonValue instanceof JSONObject)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Received unexpected response from the cloud.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }
                JSONObject jsonObject = (JSONObject) jsonValue;

                // get throws JSONException when a key is absent, which is caught silently and ends
                // processing at that point. So "customersStatus", "customers" and "forms" must be
                // present for the later steps to run, while keys read with opt are simply skipped.
                if (jsonObject.get("customersStatus") instanceof JSONArray) {
                    JSONArray customerStatuses = AppUtils.getJsonArray(jsonObject, "customersStatus");

                    AppUtils.syncCustomerStatus(customerStatuses, getApplicationContext(), customerStatusDao, dataStore, null);
                }

                if (jsonObject.opt("assignedRoutes") instanceof JSONObject) {
                    // The server copy is saved as not dirty and then re-read by its id, so
                    // assignedRoute is replaced from this background thread.
                    RoutePlan2 dayPlan = RoutePlan2.fromJson(jsonObject.optJSONObject("assignedRoutes"), getApplicationContext(), false);
                    dayPlan.setDirty(false);
                    routePlanRepository.saveRoute(dayPlan, null);
                    assignedRoute = routePlanRepository.findRouteByLocalId(dayPlan.getId());
                }

                if (jsonObject.get("customers") instanceof JSONArray) {
                    JSONArray customerJson = AppUtils.getJsonArray(jsonObject, "customers");

                    AppUtils.syncCustomers(customerJson, routeCustomerStore, getApplicationContext(), false, false, customerTagStore, true, null, anniversaryStore);
                }

                if (jsonObject.opt(territoriesKey) instanceof JSONArray) {
                    JSONArray remarkJson = AppUtils.getJsonArray(jsonObject, territoriesKey);
                    AppUtils.syncRemarks(remarkJson, getApplicationContext(), territoryDao);
                }

                if (jsonObject.opt("anniversaryEvents") instanceof JSONArray) {
                    JSONArray anniversaryJson = AppUtils.getJsonArray(jsonObject, "anniversaryEvents");
                    AppUtils.syncAnniversaries(anniversaryJson, getApplicationContext(), anniversaryStore);
                }

                FormSyncParser cache = new FormSyncParser(getApplicationContext());
                if ((jsonObject.get("forms") instanceof JSONObject)) {
                    // The whole response string, not just the forms object, is handed to the form
                    // cache.
                    cache.loadFormSpecs(responseJson, false);
                }
                // Customer tags and tags are synced on every run that reaches this point, with no
                // type check on either key.
                JSONArray customerTags = AppUtils.getJsonArray(jsonObject, "customerTags");
                AppUtils.syncCustomerTags(customerTags, getApplicationContext(), customerTagStore);

                JSONArray tags = AppUtils.getJsonArray(jsonObject, "tags");
                AppUtils.syncTags(tags, getApplicationContext(), tagStore);

            } catch (MalformedURLException e) {
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                getApplicationContext(),
                                "Failed to fetch assignedRoute detail due to network error.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException | ParseException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            reloadCustomers();

            progressSpinner.setVisibility(View.GONE);
        }

        /**
         * Joins the server base URL with "service/assignedRoutes/detail/<route id>/<employeeId>"
         * and then adds auth parameters. Example: route 42 and employee id "E1" give
         * ".../service/assignedRoutes/detail/42/E1".
         */
        private String buildDetailUrl(long assignedRouteId) {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon().appendEncodedPath(
                            "service/assignedRoutes/detail/" + assignedRouteId + "/" +
                                    appSettings.getString("employeeId"));

            AppUtils.appendAuthParams(getApplicationContext(), builder, true);

            return builder.build().toString();
        }
    }

    /**
     * Writes each listed customer's distance from the current position inside one database
     * transaction. The position comes from lastLocation, or else from the "lastknownLatitude" and
     * "lastknownLongitude" settings. The customers matched are those in customerIds that have
     * coordinates and are not deleted.
     */
    public void calculateDistancesToCustomers() {
        DatabaseWrapper db = DatabaseManager.getInstance(getApplicationContext())
                .getDatabase();
        db.beginTransaction();
        SettingsStore settings = SettingsStore.getInstance(
                getApplicationContext());
        float distanceResults[] = new float[1];

        // -1 marks a missing coordinate. If either value is still -1, the empty transaction is
        // committed and nothing is written.
        double latitude = -1, longitude = -1;
        if (lastLocation == null) {
            String lastLatitudeStr = settings.getString(
                    "lastknownLatitude");
            String lastLongitudeStr = settings.getString(
                    "lastknownLongitude");

            if (!TextUtils.isEmpty(lastLatitudeStr) && !TextUtils.isEmpty(lastLongitudeStr)) {
                latitude = Double.parseDouble(lastLatitudeStr);
                longitude = Double.parseDouble(lastLongitudeStr);
            }
        } else {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        if (latitude == -1 || longitude == -1) {
            db.setTransactionSuccessful();
            db.endTransaction();
            return;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    EffortProvider.CustomerContract.LOCATION_PROJECTION,
                    "latitude IS NOT NULL AND longitude IS NOT NULL AND _id IN (" +
                            customerIds + ") AND deleted = 'false'",
                    null, null, null,
                    "local_creation_time");
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.readFromCursor(cursor);

                // Location.distanceBetween puts the distance in metres into distanceResults[0],
                // which is stored against the customer's id and read by the "distance" sort.
                android.location.Location.distanceBetween(latitude,
                        longitude,
                        customer.getLatitude(),
                        customer.getLongitude(),
                        distanceResults);
                routeCustomerStore.setDistance(distanceResults[0], customer.getId());
            }
            db.setTransactionSuccessful();
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
    }

    /**
     * Computes distances off the UI thread, then on the UI thread dismisses any progress dialog
     * and reloads, so the nearness order reflects the values just written.
     */
    private class NearnessSortTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            calculateDistancesToCustomers();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            reloadCustomers();
        }
    }

    /**
     * Passes the route id, its title and the comma-joined customerIds, which is null until the
     * first loader has been created.
     */
    void openRouteMap() {
        AppUtils.trackEvent("actionClick", "viewCustomer", "From routeplan detail", getClass().getSimpleName());
        Intent routeMapIntent = new Intent(this, CustomersRouteMapActivity.class);
        routeMapIntent.putExtra(CustomerActivities.routeIdExtra, assignedRoute.getId());
        routeMapIntent.putExtra("routeName", assignedRoute.getTitle());
        routeMapIntent.putExtra("customerids", customerIds);
        startActivity(routeMapIntent);
    }
}
