/*
 * Runs the agenda home screen. A background task loads current, upcoming and past to-do cursors
 * and shows them either as a sectioned two-column list or, in location mode, as map markers; it
 * also sets the banners for pending syncs, drafts, nearby items and invitations. The start/stop
 * work switch drives a chain of steps: onCheckedChanged calls onWorkButtonClick, which starts
 * LocationCaptureActivity with request 123, and onActivityResult may then open a sign-in or
 * sign-out form (requests 1 and 2) before performStartWork or performStopWork saves the log and
 * calls refreshWorkState. The steps share state through the "working" setting and the wasWorking,
 * attendanceRecord and capturedItems fields, so each step relies on the one before having set
 * them. A static GoogleApiClient is connected in onResume and disconnected in onPause, and it
 * feeds currentLocation and the location-settings check.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.adapters.AgendaAdapter;
import app.adapters.SectionedAdapter;
import in.dorsanex.common.TipManager;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SpecialWorkingHoursDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.TodoDto;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements many callback interfaces so that this one activity receives Google API connection
 * events, location updates, map readiness, settings-check results, work-sync and check-in results,
 * and action callbacks from AppUtils. The fields below carry state between those callbacks.
 */
public class AgendaActivity extends BaseActivity implements Reloadable, Refreshable2, CompoundButton.OnCheckedChangeListener,
        ActionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        WorkSyncListener, OnMapReadyCallback, LocationSettingsCallback, LocationCallbacks, ResultCallback {

    /**
     * One request shared by every instance. onConnected adds it to the location-settings check on
     * one branch and uses it for fused location updates on the other. It asks for an update every
     * 10000 ms and accepts them as often as every 16 ms.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(10000)
            .setFastestInterval(16)
            .setPriority(100);
    /**
     * Static, so the client outlives this activity. connectLocationClient builds it once and later
     * instances reuse it, registering themselves as callbacks; onDestroy only unregisters the
     * callbacks and leaves the client built.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * Registered in onResume and unregistered in onPause, so sync messages and location-cancel
     * broadcasts reach the screen only while it is in the foreground.
     */
    private final SyncMessageReceiver syncReceiver = new SyncMessageReceiver();
    /**
     * Latest fused location from onLocationChanged. It stays null until the first update arrives,
     * and the nearby-count code passes it on as it is.
     */
    public Location currentLocation;
    FormSpecDao formSpecRepo;
    LocationsDao locationsDao;
    /**
     * Home-screen icon configuration. It is loaded in onCreate, replaced on the background thread
     * by each RefreshAgendaTask, and then read by applyWorkLabels and showAddMenu on the UI
     * thread.
     */
    List<HomeScreenIconDto> agendaItems = new ArrayList<>();
    Location lastKnownLocation;
    CustomerRepository customerRepo;
    WorksDao workRepo;
    /**
     * Location captured by LocationCaptureActivity for the current start or stop. It is kept in a
     * field because the sign-in or sign-out form result arrives in a later onActivityResult call
     * that needs it again.
     */
    LocationRecord attendanceRecord;
    /**
     * Snapshot of the "working" setting taken when the switch is pressed. startLocationCapture and
     * the request-123 result both use it to choose between signing in and signing out.
     */
    boolean wasWorking;
    FormRepository formRepository;
    AlertDialog alertDialog;
    /**
     * Cell-info list from the same capture as attendanceRecord; it is cast back to ArrayList
     * whenever it is passed on.
     */
    List<NeighboringCellInfoDto> capturedItems = new ArrayList<>();
    private SupportMapFragment todoMapFragment;
    private AgendaFragment agendaFragment;
    private GridLayoutManager gridLayoutManager;
    private TextView emptyView;
    private HomeScreenIconDao homeScreenIconDao;
    private Button pendingTracksButton;
    private LinearLayout pendingTracksLayout;
    private Button draftFormsButton;
    private Button pendingItemsButton;
    private Button pendingWorkInvitationsButton;
    private Button pendingJobInvitationsButton;
    private Button nearbyButton;
    private View nearbyLine;
    private boolean nearbyEnabled;
    private View draftFormItemsLine;
    private View pendingItemsLine;
    private View pendingWorkInvitationsLine;
    private View pendingJobInvitationsLine;
    private RecyclerView recyclerView;
    private AgendaAdapter agendaAdapter;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    private Toolbar toolbar;
    /**
     * Read from dailyPlanType in onCreate. openDayPlans sends value 2 to MonthPlanner and any
     * other value to DayPlansCalendarActivity.
     */
    private int dailyPlanType;
    /**
     * Reset and counted by addLocationMarkers together with the coordinate sums below, one count
     * per marker placed.
     */
    private int markerCount;
    private LinearLayout draftsLayout;
    private TextView workTimeText;
    private TextView snackbarText;
    /**
     * True shows the date-sorted list and false shows the map. It mirrors the showTodoByDate
     * setting and is changed by the view menu items.
     */
    boolean showTodoByDate;
    private boolean featureAvailable;
    private boolean startStopVisible;
    private boolean startStopEnabled;
    private Context context;
    private LeaveStore leaveStore;
    private JobsDao jobRepo;
    /**
     * Start and stop captions for the work switch. They are set from string resources in onCreate
     * and overwritten by applyWorkLabels from the label of the add-item whose value is 32.
     */
    private String startWorkLabel;
    private String stopWorkLabel;
    private String jobSingularLabel;
    private String workSingularLabel;
    private SettingsStore preferences;
    private InvitationDao jobInvitationRepo;
    private SwitchCompat workSwitch;
    private TextView startStopLabel;
    private StartWorkStopWorkDao startWorkStopWorkDao;
    private ProgressBar progressSpinner;
    private ActionListener actionCallback;
    private WorkSyncListener checkInCallback;
    private EmployeeDao employeeDao;
    /**
     * Copied from captureImageAtStartWork on each switch press. It decides the selfie branch of
     * the request-123 result and which start method the sign-in form result calls.
     */
    private boolean captureSelfie;
    private GoogleMap googleMap;
    /**
     * Markers currently on the map. addLocationMarkers removes and clears them only in location
     * mode, and the camera bounds in onPostExecute are built from whatever the list holds.
     */
    List<Marker> mapMarkers = new ArrayList<>();
    private Double sumLatitude = 0.0;
    private Double sumLongitude = 0.0;

    /**
     * Indefinite snackbar that showSyncStatus rebuilds; the receiver writes incoming sync messages
     * into it.
     */
    private Snackbar syncSnackbar;
    private DrawerLayout drawerLayout;
    /**
     * Selfie path and media id from the request-123 result, kept so the later sign-in form result
     * can attach them to the start log. A media id of 0 means no media.
     */
    String mediaPath = null;
    Long mediaId = 0L;
    boolean mediaCaptured = false;

    private LinearLayout hugeSyncLayout;
    private TextView hugeSyncText;

    /**
     * Sign-in and sign-out form settings. loadSignInSettings or loadSignOutSettings reloads them
     * right before each use, so they reflect the settings at that moment.
     */
    private boolean signInFormVisible;
    private boolean signOutFormVisible;
    private int formOnSignInSignOut;
    private String signInFormUniqueId;
    private String signOutFormUniqueId;
    private Long signInFormId;
    private Long signOutFormId;
    /**
     * Id of the latest filled form for the sign-in or sign-out form, looked up when that form's
     * result returns. The field keeps its earlier value when the form is not configured.
     */
    private Long signInDraftId, signOutDraftId;

    /**
     * Add-menu items in the order shown. The dialog's click handler indexes this array with the
     * chosen position, so it must stay aligned with the label array built from it.
     */
    private Object[] itemArray;

    /**
     * Handles only RESOLUTION_REQUIRED. It opens the system dialog for request 456 unless AppUtils
     * reports that such a dialog is already shown, and it ignores any other status code. The 456
     * result is handled at the top of onActivityResult.
     */
    @Override
    public void onLocationSettingsResult(com.google.android.gms.common.api.Result result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    if (!AppUtils.isLocationDialogShown(this, false)) {
                        status.startResolutionForResult(this, 456);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps only the newest location and stores nothing about earlier ones.
        this.currentLocation = location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Show alert dialog with the title and label
     *
     * @param title title of the dialog
     * @param label text of the positive button
     */
    @SuppressLint("InflateParams")
    public void showCheckinDialog(String title, String label) {
        // Stored in the field so that the button listeners below can dismiss the same dialog.
        alertDialog = new AlertDialog.Builder(AgendaActivity.this).create();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_for_checkin, null);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        Button dialogNegativebtn = dialogView.findViewById(R.id.negativeButton);
        Button dialogPositiveBtn = dialogView.findViewById(R.id.possitveButton);
        setButtonTextColor(dialogPositiveBtn);
        setButtonTextColor(dialogNegativebtn);
        dialogTitle.setText(title);
        dialogPositiveBtn.setText(label);

        dialogNegativebtn.setText("Cancel");
        dialogNegativebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        dialogPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("actionClick", "CustomerCheckin", "From agenda", getClass().getSimpleName());
                // The setting is turned off first so that refreshTipContainer then finds it false
                // and leaves the tip container empty.
                preferences.setValue("showCheckoutOptionOnAgendaHome", "false");
                refreshTipContainer();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        // Only the buttons close the dialog; touches outside it are ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds the add menu from icons of type 3 that are visible and have a value. Each icon's
     * value chooses at most one entry: value "12" adds the Job entry only if addJob and
     * label_job_visibility are both true, and "34" adds the work entry under the same two flags.
     * The chosen entries keep the order of the icon list and go into itemArray before the dialog
     * is built.
     */
    public void showAddMenu() {
        boolean addLeave = preferences.getBoolean("addLeave", true);
        boolean addJob = preferences.getBoolean("addJob", true);
        boolean addCustomer = preferences.getBoolean("addCustomer", true);
        boolean addForm = preferences.getBoolean("addForm", true);

        boolean isAddLeaveLabelVisible = preferences.getBoolean("label_leave_visibility", true);
        boolean isAddJobLabelVisible = preferences.getBoolean("label_job_visibility", true);
        boolean isAddCustomerLabelVisible = preferences.getBoolean("label_customer_visibility", true);
        boolean isAddFormLabelVisible = preferences.getBoolean("label_form_visibility", true);
        boolean isAddDayPlanLabelVisible = preferences.getBoolean("label_day_plans_visibility", true);

        List<HomeScreenIconDto> itemList = new ArrayList<>();
        HomeScreenIconDto item;
        // A null or empty icon list gives an empty menu.
        if (agendaItems != null && agendaItems.size() > 0) {
            for (HomeScreenIconDto o : agendaItems) {
                if (o == null) {
                    continue;
                }
                if (o.getIconType() == null) {
                    continue;
                }
                if (o.getIconType() == 3) {
                    if (!o.isVisible()) {
                        continue;
                    }
                    int addItemId = 0;
                    if (o.getValue() == null) {
                        continue;
                    }
                    String addItem = o.getValue();
                    // An empty value leaves the id at 0, which matches no entry. A non-numeric
                    // value makes parseInt throw NumberFormatException.
                    if (!TextUtils.isEmpty(addItem)) {
                        addItemId = Integer.parseInt(addItem);
                    }

                    if (addCustomer) {
                        if (isAddCustomerLabelVisible) {
                            item = new HomeScreenIconDto();
                            item.setLabel(preferences.getLabel("label_customer_singular", "Customer"));
                            item.setIconType(2);
                            if (addItemId == 2) {
                                itemList.add(item);
                            }
                        }
                    }
                    if (addJob) {
                        if (isAddJobLabelVisible) {
                            item = new HomeScreenIconDto();
                            item.setLabel(preferences.getLabel("label_job_singular", "Job"));
                            item.setIconType(12);
                            if (addItemId == 12) {
                                itemList.add(item);
                            }

                            // The work entry uses workSingularLabel, set in onCreate, and is gated
                            // by the job flags rather than by a work flag.
                            item = new HomeScreenIconDto();
                            item.setLabel(workSingularLabel);
                            item.setIconType(34);
                            if (addItemId == 34) {
                                itemList.add(item);
                            }
                        }
                    }
                    if (addLeave) {
                        if (isAddLeaveLabelVisible) {
                            item = new HomeScreenIconDto();
                            item.setLabel("Apply for leave");
                            item.setIconType(24);
                            if (addItemId == 24) {
                                itemList.add(item);
                            }
                        }
                    }
                    if (addForm) {
                        if (isAddFormLabelVisible) {
                            item = new HomeScreenIconDto();
                            item.setLabel(preferences.getLabel("label_form_singular", "Form"));
                            item.setIconType(10);
                            if (addItemId == 10) {
                                itemList.add(item);
                            }
                        }
                    }
                    // The day-plan entry is gated only by its label visibility; it has no separate
                    // add flag.
                    HomeScreenIconDto dayPlanItem = null;
                    if (isAddDayPlanLabelVisible) {
                        dayPlanItem = new HomeScreenIconDto();
                        dayPlanItem.setLabel(preferences.getLabel("label_day_plan_singular", "DayPlan"));
                        dayPlanItem.setIconType(38);
                        if (addItemId == 38) {
                            itemList.add(dayPlanItem);
                        }
                    }

                }
            }
        }
        // Snapshot used by both getItemLabels and the click handler, so position `which` maps to
        // the same item in each.
        itemArray = itemList.toArray();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("")
                .setItems(getItemLabels(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatches on the icon type set when the entry was built. Jobs and
                        // customers go through startActivityIfWorking, while leave and day plans
                        // open without that check.
                        HomeScreenIconDto homeScreenIconDto = (HomeScreenIconDto) itemArray[which];
                        if (homeScreenIconDto != null) {
                            if (homeScreenIconDto.getIconType() == 12) {
                                AppUtils.logEvent("actionClick", "addJob", "From calendar", getClass().getSimpleName());
                                final Intent addJobIntent = new Intent(AgendaActivity.this, JobActivity.class);
                                addJobIntent.putExtra("_id", 0L);
                                // SINGLE_TOP reuses an instance of the target that is already on
                                // top instead of stacking a second one.
                                addJobIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivityIfWorking(addJobIntent);
                            } else if (homeScreenIconDto.getIconType() == 34) {
                                openFormOrWork(getString(R.string.works));
                            } else if (homeScreenIconDto.getIconType() == 24) {
                                AppUtils.logEvent("actionClick", "addLeave", "From calendar", getClass().getSimpleName());
                                final Intent addLeaveIntent = new Intent(AgendaActivity.this, LeaveActivity.class);
                                addLeaveIntent.putExtra("_id", 0L);
                                addLeaveIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(addLeaveIntent);
                            } else if (homeScreenIconDto.getIconType() == 2) {
                                AppUtils.logEvent("actionClick", "addCustomer", "From calendar", getClass().getSimpleName());
                                final Intent addCustomerIntent = new Intent(AgendaActivity.this, CustomerActivity.class);
                                addCustomerIntent.putExtra("_id", 0L);
                                addCustomerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivityIfWorking(addCustomerIntent);
                            } else if (homeScreenIconDto.getIconType() == 10) {
                                AppUtils.logEvent("actionClick", "formSpecs", "From calendar", getClass().getSimpleName());
                                openFormOrWork(getString(R.string.forms));
                            } else if (homeScreenIconDto.getIconType() == 38) {
                                AppUtils.logEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
                                AgendaActivity.this.openDayPlans();
                            }
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Returns one label per itemArray entry in the same order, or null when itemArray is null or
     * empty.
     */
    private String[] getItemLabels() {
        String[] itemLabels = null;
        if (itemArray != null) {
            if (itemArray.length > 0) {
                itemLabels = new String[itemArray.length];
            }
            for (int i = 0; i < itemArray.length; ++i) {
                itemLabels[i] = ((HomeScreenIconDto) itemArray[i]).getLabel();
            }
        }
        return itemLabels;
    }

    /**
     * Opens form selection or the works screen depending on whether text equals the forms or works
     * string resource, ignoring case; any other text does nothing. When
     * startWorkMandatoryForActivities is on and the user is not working, a toast appears instead
     * of the navigation.
     */
    private void openFormOrWork(String text) {
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean working = preferences.getBoolean("working", false);
        if (startWorkMandatory) {
            if (working) {
                if (text.equalsIgnoreCase(getString(R.string.forms))) {
                    FormSpecsActivity.startFormSelection(AgendaActivity.this);
                } else if (text.equalsIgnoreCase(getString(R.string.works))) {
                    AppUtils.openWorks(AgendaActivity.this);
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (text.equalsIgnoreCase(getString(R.string.forms))) {
                FormSpecsActivity.startFormSelection(AgendaActivity.this);
            } else if (text.equalsIgnoreCase(getString(R.string.works))) {
                AppUtils.openWorks(AgendaActivity.this);
            }
        }
    }

    public void openDayPlans() {
        AppUtils.logEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
        Intent dayPlanIntent;
        if (dailyPlanType == 2) {
            dayPlanIntent = new Intent(AgendaActivity.this, MonthPlanner.class);
        } else {
            dayPlanIntent = new Intent(AgendaActivity.this, DayPlansCalendarActivity.class);
        }
        dayPlanIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(dayPlanIntent);
    }

    /**
     * Agenda ids encode their type by range, and the base of the range is subtracted to get the
     * row id. For example, 1000000000000042 opens job 42 and 6000000000000007 opens work 7. The
     * bounds are exclusive, so an id equal to a base opens nothing, and ids outside every range,
     * such as those between 2000000000000000 and 4000000000000000, are ignored. Ids above
     * 7000000000000000 have no upper bound and all open day plans.
     */
    public void openAgendaItem(long id) {
        if (id > 1000000000000000L && id < 2000000000000000L) {
            Intent viewJobIntent = new Intent(this, JobActivity.class);
            long jobId = id - 1000000000000000L;
            viewJobIntent.putExtra("_id", jobId);
            startActivityIfWorking(viewJobIntent);
        } else if (id > 4000000000000000L && id < 5000000000000000L) {
            Intent viewLeaveIntent = new Intent(this, LeaveActivity.class);
            long leaveId = id - 4000000000000000L;
            viewLeaveIntent.putExtra("_id", leaveId);
            startActivityIfWorking(viewLeaveIntent);
        } else if (id > 5000000000000000L && id < 6000000000000000L) {
            Intent viewRoutePlanIntent = new Intent(this, RoutePlanDetailActivity.class);
            long routePlanId = id - 5000000000000000L;
            viewRoutePlanIntent.putExtra("_id", routePlanId);
            startActivityIfWorking(viewRoutePlanIntent);
        } else if (id > 6000000000000000L && id < 7000000000000000L) {
            long workId = id - 6000000000000000L;
            AppUtils.logEvent("actionClick", "viewWork", "From agenda", getClass().getSimpleName());
            // The work screen needs its spec id, which is looked up from the work row before the
            // intent is built.
            Long workSpecId = workRepo.getWorkSpecId(workId);

            Intent viewWorkIntent = new Intent(AgendaActivity.this, WorkActivity.class);

            viewWorkIntent.putExtra("editMode", false);
            viewWorkIntent.putExtra("workSpecId", workSpecId);
            viewWorkIntent.putExtra("_id", workId);
            startActivityIfWorking(viewWorkIntent);
        } else if (id > 7000000000000000L) {
            AppUtils.logEvent("actionClick", "viewDayPlan", "From agenda", getClass().getSimpleName());
            Intent viewDayPlanIntent = new Intent(this, DayPlanActivity.class);
            long dayPlanId = id - 7000000000000000L;
            viewDayPlanIntent.putExtra("_id", dayPlanId);
            startActivityIfWorking(viewDayPlanIntent);
        }
    }

    /**
     * Called through Reloadable. It re-runs the agenda load and refreshes the switch, menu and
     * status fragment. statusFragment is set in onCreate, so this must not run before it.
     */
    @Override
    public void reload() {
        new RefreshAgendaTask().execute();
        refreshWorkToggle();
        supportInvalidateOptionsMenu();
        statusFragment.refreshStatus();
        AppUtils.checkPendingUpdates(getApplicationContext());
    }

    /**
     * Starts the intent unless startWorkMandatoryForActivities is on and the "working" setting is
     * off; in that case only the start-work toast appears.
     */
    private void startActivityIfWorking(Intent appIntent) {
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean isSigned = preferences.getBoolean("working", false);
        if (startWorkMandatory) {
            if (isSigned) {
                startActivity(appIntent);
            } else {
                Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            startActivity(appIntent);
        }
    }

    /**
     * Derives the switch captions from the label of the visible add-item whose value is 32, split
     * around " and ". "Check in and Check out" gives start "Check in" and stop "Check out". "and
     * Leave" sets only the stop caption to "Leave", and "Begin and" sets only the start caption to
     * "Begin". A word that merely contains "and", such as "Standby", becomes the start caption and
     * leaves the stop caption as it was. A null label restores both defaults.
     */
    public void applyWorkLabels() {
        if (agendaItems != null && agendaItems.size() > 0) {
            for (HomeScreenIconDto o : agendaItems) {
                if (o == null) {
                    continue;
                }
                if (o.getIconType() == null) {
                    continue;
                }
                if (o.getIconType() == 3) {
                    if (!o.isVisible()) {
                        continue;
                    }
                    int addItemId = 0;
                    if (o.getValue() == null) {
                        continue;
                    }
                    String addItem = o.getValue();
                    if (!TextUtils.isEmpty(addItem)) {
                        addItemId = Integer.parseInt(addItem);
                    }
                    if (addItemId == 32) {
                        String startStopWorkText = o.getLabel();
                        if (startStopWorkText != null) {
                            // Trimmed first so that a label with stray spaces still matches the
                            // leading "and " and trailing " and" checks.
                            startStopWorkText = startStopWorkText.trim();
                            if (startStopWorkText.contains("and")) {
                                String[] splitString = startStopWorkText.split(" and ");
                                if (splitString.length > 1) {
                                    startWorkLabel = splitString[0];
                                    stopWorkLabel = splitString[1];
                                } else {
                                    if (startStopWorkText.startsWith("and ")) {
                                        final String[] parts = startStopWorkText.split("and ");
                                        if (parts.length > 1) {
                                            stopWorkLabel = parts[1];
                                        }
                                    } else if (startStopWorkText.endsWith(" and")) {
                                        final String[] parts = startStopWorkText.split(" and");
                                        startWorkLabel = parts[0];
                                    } else if (startStopWorkText.equalsIgnoreCase("and")) {
                                        startWorkLabel = getString(R.string.startWorkStopWorkText);
                                        stopWorkLabel = getString(R.string.stopWorkText);
                                    } else {
                                        startWorkLabel = startStopWorkText;
                                    }
                                }
                            } else {
                                // With no "and" at all, the whole label becomes the start caption,
                                // an empty label falls back to the default, and the stop caption
                                // is reset to its default.
                                if (startStopWorkText.isEmpty()) {
                                    startWorkLabel = getString(R.string.startWorkStopWorkText);
                                } else {
                                    startWorkLabel = startStopWorkText;
                                }
                                stopWorkLabel = getString(R.string.stopWorkText);
                            }
                        } else {
                            startWorkLabel = getString(R.string.startWorkStopWorkText);
                            stopWorkLabel = getString(R.string.stopWorkText);
                        }

                    }
                }
            }
        }
        // Runs even when no item matched, so every call refreshes the switch and shows the current
        // captions.
        refreshWorkToggle();
    }

    /**
     * Acts only when customer check-in is enabled. A plain add-activity request with options
     * continues the check-in flow for the currently checked-in customer, read with 0 as the
     * fallback id. A request for the current location opens the capture dialog with the callback
     * as the "object" extra, and the answer comes back in onActivityResult under request 1001.
     * With check-in off, it only refreshes the tip container.
     */
    @Override
    public void onSyncRequested(String syncType, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean withoutVisiting, boolean requestCurrentLocation, CurrentLocationCallback callback) {
        if (CustomersActivity.checkInEnabled) {
            if (!requestCurrentLocation && !withoutVisiting && "performActionAddActivity".equalsIgnoreCase(syncType) && checkInOutContinueOptionsDto != null) {
                Long currentCheckInCustomerId = preferences.getLong("checkInCustomer", 0L);
                AppUtils.continueCheckInOut(context, currentCheckInCustomerId, checkInOutContinueOptionsDto, false);
            } else if (requestCurrentLocation) {
                Intent locationActivity = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                locationActivity.putExtra("object", callback);
                startActivityForResult(locationActivity, 1001);
            }
        } else {
            refreshTipContainer();
        }
    }

    /**
     * Places markers for the current to-dos, but only in location mode. Column 0 holds the encoded
     * id, column 1 the event type and column 2 the address. Type 1 is a job: subtracting
     * 1000000000000000 gives the job id, and a job with a latitude is placed under its own title.
     * Type 6 is a work whose location is a "latitude,longitude" string, so "12.5, 77.25" gives
     * 12.5 and 77.25, titled with the address. Other types are skipped.
     */
    public void addLocationMarkers(Cursor cursor) {
        sumLatitude = 0.0;
        sumLongitude = 0.0;
        markerCount = 0;
        if (!showTodoByDate) {
            for (Marker marker : mapMarkers) {
                marker.remove();
            }
            mapMarkers.clear();
            // Reads from the cursor's current position onward, so rows already passed are not
            // revisited.
            while (cursor.moveToNext()) {
                int eventType = cursor.getInt(1);
                long id = cursor.getLong(0);
                String address = cursor.getString(2);

                if (eventType == 1) {
                    long jobId = id - 1000000000000000L;
                    Job job = jobRepo.getJob(jobId);
                    if (job != null) {
                        if (job.getLatitude() != null) {
                            sumLongitude = sumLongitude + job.getLongitude();
                            sumLatitude = sumLatitude + job.getLatitude();
                            markerCount = markerCount + 1;
                            LatLng markerLocation = new LatLng(job.getLatitude(), job.getLongitude());
                            addMapMarker(markerLocation, job.getTitle(), jobId, 1);
                        }
                    }
                } else if (eventType == 6) {
                    long workId = id - 6000000000000000L;
                    String workLocationString = workRepo.getWorkLocation(workId);
                    if (!TextUtils.isEmpty(workLocationString)) {
                        // A string with no comma makes the access to index 1 throw, and
                        // non-numeric parts make parseDouble throw; either one stops marker
                        // placement.
                        String[] latLongArray = workLocationString.split(",");
                        double latitude = Double.parseDouble(latLongArray[0].trim());
                        double longitude = Double.parseDouble(latLongArray[1].trim());
                        sumLongitude = sumLongitude + longitude;
                        sumLatitude = sumLatitude + latitude;
                        markerCount = markerCount + 1;
                        LatLng markerLocation = new LatLng(latitude, longitude);
                        addMapMarker(markerLocation, address, workId, 6);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until onMapReady has supplied the map. Jobs get a red icon, works a light green
     * one and any other type light pink; the id argument is not attached to the marker. Each call
     * also resets the map's info-window click listener to one with an empty body, so tapping an
     * info window has no effect.
     */
    void addMapMarker(LatLng position, String title, Long id, int todoType) {
        if (googleMap == null) {
            return;
        }
        BitmapDescriptor markerIcon;
        if (todoType == 1) {
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.red_marker);
        } else if (todoType == 6) {
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
        } else {
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.light_pink_marker);
        }
        MarkerOptions options = new MarkerOptions();
        options.title(title);
        options.position(position);
        options.icon(markerIcon);
        Marker m = googleMap.addMarker(options);

        mapMarkers.add(m);
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });
    }

    /**
     * Until this runs, googleMap is null, and both addMapMarker and the camera move in
     * onPostExecute skip their map work.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
    }

    private class RefreshAgendaTask extends AsyncTask<Void, Void, Void> {

        private Cursor todoCursor;
        int pendingTrackCount;
        int draftCount;
        private TodoDto todoDto;

        private MergeCursor mergedCursor = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            todoDto = new TodoDto();
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Past to-dos are fetched first because the current-to-do query takes that cursor as
            // its argument.
            Cursor overDue = jobRepo.getPastTodos();
            Cursor upComingJobs = jobRepo.getUpcomingTodos();
            todoCursor = jobRepo.getCurrentTodos(overDue);
            // The slot order is current, upcoming, past, and the section header positions in
            // onPostExecute assume exactly this order. A null query result leaves its slot null
            // and its count unset.
            Cursor[] cursorArray = new Cursor[3];
            if (todoCursor != null) {
                cursorArray[0] = todoCursor;
                todoDto.setCurrentCount(todoCursor.getCount());
            }
            if (upComingJobs != null) {
                cursorArray[1] = upComingJobs;
                todoDto.setUpcomingCount(upComingJobs.getCount());
            }
            if (overDue != null) {
                cursorArray[2] = overDue;
                todoDto.setPastCount(overDue.getCount());
            }
            // Reassigned on the background thread; applyWorkLabels and showAddMenu read the new
            // list only after this completes.
            agendaItems = homeScreenIconDao.getIcons(true);

            mergedCursor = new MergeCursor(cursorArray);
            // Both counts are read here, off the UI thread, and shown in onPostExecute.
            pendingTrackCount = AppUtils.getPendingTrackCount(getApplicationContext());
            draftCount = formRepository.getDraftCount();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshTipContainer();
            // applyWorkLabels needs the icon list just loaded, and it ends by refreshing the
            // switch.
            applyWorkLabels();
            emptyView.setText("No " + preferences.getLabel("label_agenda_singular", "Agenda").toLowerCase() + " events.");
            // This code only ever shows the banner and never hides it, so once the setting is seen
            // the banner stays visible for the life of the screen.
            if (preferences.getBoolean("hugeResponseInsync", false)) {
                hugeSyncLayout.setVisibility(View.VISIBLE);
                hugeSyncText.setText("Huge response coming in sync so newly added web items will not be synced please contact acme support team");
                hugeSyncText.setSelected(true);
            }
            // The pending-tracks banner needs at least 10 tracks; with 9 it is hidden.
            if (pendingTrackCount >= 10) {
                pendingTracksLayout.setVisibility(View.VISIBLE);
                pendingTracksButton.setText(pendingTrackCount + " Tracks are pending for sync");
            } else {
                pendingTracksLayout.setVisibility(View.GONE);
            }

            // Counted on the UI thread. One item reads "1 item pending for sync", and more use the
            // plural wording.
            int pendingItemCount = AppUtils.getPendingItemCount(getApplicationContext(), false);
            if (pendingItemCount > 0) {
                pendingItemsButton.setVisibility(View.VISIBLE);
                pendingItemsLine.setVisibility(View.VISIBLE);
                if (pendingItemCount == 1) {
                    pendingItemsButton.setText(pendingItemCount + " item pending for sync");
                } else {
                    pendingItemsButton.setText(pendingItemCount + " items pending for sync");
                }
            } else {
                pendingItemsButton.setVisibility(View.GONE);
                pendingItemsLine.setVisibility(View.GONE);
            }

            // With no drafts only the enclosing layout is hidden, which also hides the button and
            // divider inside it.
            if (draftCount > 0) {
                draftsLayout.setVisibility(View.VISIBLE);
                draftFormsButton.setVisibility(View.VISIBLE);
                draftFormItemsLine.setVisibility(View.VISIBLE);
                if (draftCount == 1) {
                    draftFormsButton.setText(draftCount + " item is saved in draft");
                } else {
                    draftFormsButton.setText(draftCount + " items are saved in draft");
                }
            } else {
                draftsLayout.setVisibility(View.GONE);
            }

            // Re-reads showNearby on every refresh and recounts nearby works and customers around
            // currentLocation, which is null until the first update arrives. The button text and
            // visibility cover the four combinations of zero and non-zero counts.
            nearbyEnabled = preferences.getBoolean("showNearby", false);
            if (nearbyEnabled) {
                AppUtils.updateCurrentLocation(currentLocation, getApplicationContext());
                customerRepo.updateNearbyCustomers(currentLocation);
                int nearbyWorkCount = workRepo.getNearbyWorkCount();
                int nearbyCustomerCount = customerRepo.getNearbyCustomerCount();

                if (nearbyWorkCount > 0 && nearbyCustomerCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(nearbyWorkCount + "  Works and " + nearbyCustomerCount + " Customers NearBy");
                } else if (nearbyWorkCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(nearbyWorkCount + "  Works NearBy");
                } else if (nearbyCustomerCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(nearbyCustomerCount + "  Customers NearBy");
                } else {
                    nearbyButton.setVisibility(View.GONE);
                    nearbyLine.setVisibility(View.GONE);
                }
                nearbyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent nearByIntent = new Intent(context, EmployeesMapActivity.class);
                        nearByIntent.setAction("showNearBy");
                        startActivity(nearByIntent);
                    }
                });
            } else {
                nearbyButton.setVisibility(View.GONE);
                nearbyLine.setVisibility(View.GONE);
            }

            // Work and job invitations each get their own button and divider, shown only when
            // their count is above 0 and worded in the singular for exactly one.
            int pendingWorkInvitationCount = workRepo.getPendingInvitationCount();
            if (pendingWorkInvitationCount > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
                if (pendingWorkInvitationCount == 1) {
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workSingularLabel + " Invitation");
                } else {
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workSingularLabel + " Invitations");
                }
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            int pendingJobInvitationCount = jobInvitationRepo.getPendingInvitationCount();
            if (pendingJobInvitationCount > 0) {
                pendingJobInvitationsButton.setVisibility(View.VISIBLE);
                pendingJobInvitationsLine.setVisibility(View.VISIBLE);
                if (pendingJobInvitationCount == 1) {
                    pendingJobInvitationsButton.setText(pendingJobInvitationCount + " pending " + jobSingularLabel + " Invitation");
                } else {
                    pendingJobInvitationsButton.setText(pendingJobInvitationCount + " pending " + jobSingularLabel + " Invitations");
                }

            } else {
                pendingJobInvitationsButton.setVisibility(View.GONE);
                pendingJobInvitationsLine.setVisibility(View.GONE);
            }
            // Section headers sit at cumulative offsets in the merged cursor. With 3 current, 2
            // upcoming and 4 past items, the headers go at 0 "Current (3)", 3 "Upcoming (2)" and 5
            // "Past (4)". A group with 0 items gets no header.
            if (mergedCursor != null && mergedCursor.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                List<SectionedAdapter.Section> sections = new ArrayList<>();
                if (todoDto.getCurrentCount() != 0) {
                    sections.add(new SectionedAdapter.Section(0, "Current (" + todoDto.getCurrentCount() + ")"));
                }
                if (todoDto.getUpcomingCount() != 0) {
                    sections.add(new SectionedAdapter.Section(todoDto.getCurrentCount(), "Upcoming (" + todoDto.getUpcomingCount() + ")"));
                }
                if (todoDto.getPastCount() != 0) {
                    sections.add(new SectionedAdapter.Section(todoDto.getCurrentCount() + todoDto.getUpcomingCount(), "Past (" + todoDto.getPastCount() + ")"));
                }
                SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
                // Each refresh builds a new sectioned adapter that wraps agendaAdapter and
                // replaces the recycler's adapter.
                SectionedAdapter sectionedAdapter = new SectionedAdapter(AgendaActivity.this, R.layout.agenda_section, R.id.section_text, recyclerView, agendaAdapter);
                sectionedAdapter.setSections(sections.toArray(dummy));
                recyclerView.setAdapter(sectionedAdapter);
            } else {
                // With no items the empty text appears. In list mode the recycler is hidden; in
                // map mode it stays visible.
                if (showTodoByDate) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
            agendaAdapter.swapCursor(mergedCursor);
            addLocationMarkers(todoCursor);
            // Fits the camera around every marker in the list with 5 px padding. In list mode the
            // list is not cleared, so markers from an earlier map-mode refresh still count.
            if (mapMarkers != null && mapMarkers.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : mapMarkers) {
                    builder.include(m.getPosition());
                }
                final LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 5);
                if (googleMap != null) {
                    googleMap.animateCamera(cu);
                }
            }
        }

    }

    /**
     * Reacts to the two actions registered in onResume. A location-cancel broadcast resets the
     * switch to the stored "working" state. Any broadcast with a "msg" extra is shown in the sync
     * snackbar, which showSyncStatus rebuilds if it is not on screen; an empty message leaves the
     * old text. Exceptions from the snackbar part are swallowed.
     */
    class SyncMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                syncToggleWithPreference();
            }
            try {
                if (intent.hasExtra("msg")) {
                    String message = intent.getStringExtra("msg");
                    if (syncSnackbar != null && !syncSnackbar.isShown()) {
                        showSyncStatus(false);
                    }
                    if (syncSnackbar != null && !TextUtils.isEmpty(message)) {
                        syncSnackbar.setText("" + message);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects the sign-in or sign-out options into a bundle and starts LocationCaptureActivity
     * for request 123. When nearWorkLocationMandatoryCheck is on, the employee's work location
     * becomes the single proximity target. A missing employee or missing coordinates shows a
     * toast, puts the switch back to wasWorking and stops without starting capture.
     */
    private void startLocationCapture() {
        int trackingType = preferences.getInt("empTrackTypeId", 2);
        boolean isLocationCheckMandatory = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
        int startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
        int locationServicePreferenceForSignInOutRecord = preferences.getInt("locServSignInOut",
                Integer.parseInt("1"));
        int proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);

        ArrayList<LatLng> list = new ArrayList<>();
        if (isLocationCheckMandatory) {

            Long longId = preferences.getLong("employeeId", 0L);
            Employee employee = employeeDao.getEmployee(longId);
            if (employee != null) {
                if (employee.getLatitude() == null || employee.getLongitude() == null) {
                    Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                    workSwitch.setChecked(wasWorking);
                    return;
                }

                Double latitude = employee.getLatitude();
                Double longitude = employee.getLongitude();
                LatLng latLng = null;
                // A coordinate of exactly 0.0 on either axis adds no point, so the target list can
                // stay empty even with the proximity check on.
                if (latitude != 0.0 && longitude != 0.0) {
                    latLng = new LatLng(latitude, longitude);
                    list.add(latLng);
                }
            } else {
                Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                workSwitch.setChecked(wasWorking);
                return;
            }
        }
        // The same "locServSignInOut" key is read here as a string, while above it is read as an
        // int.
        String requiredAccuracy = preferences.getString("locServSignInOut", "1");

        String signOutUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
        Long signOutId = formSpecRepo.getIdByUniqueId(signOutUniqueId);

        String signInUniqueId = preferences.getString("signInFormSpecUniqueId", "");
        Long signInId = formSpecRepo.getIdByUniqueId(signInUniqueId);

        int formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);

        Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putInt("trackingType", trackingType);
        bundle.putString("key_reqLocAccuracy", requiredAccuracy);
        boolean useAvailableLocations = AppUtils.useAvailableLocations(preferences);
        bundle.putBoolean("useAvailableLocations", useAvailableLocations);
        bundle.putBoolean("isLocationCheckMandatory", isLocationCheckMandatory);
        bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (wasWorking ? "sign out" : "sign in"));
        bundle.putBoolean("signInOrSignOut", wasWorking);
        // showDialog is true when the sign-in/out location preference is 1. Otherwise, signing out
        // shows the dialog only with a configured form whose spec id was found. Signing in shows
        // it with such a form or when a start-work reason is required, and in any other case does
        // not put the key at all. For example, preference 2 while signing in with no form and
        // reason 0 leaves the key absent.
        if (locationServicePreferenceForSignInOutRecord == 1) {
            bundle.putBoolean("showDialog", locationServicePreferenceForSignInOutRecord == 1);
        } else {

            if (wasWorking) {
                if (formOnSignInSignOut == 0 || signOutId == null) {
                    bundle.putBoolean("showDialog", false);
                } else {
                    bundle.putBoolean("showDialog", true);
                }

            } else {
                if ((formOnSignInSignOut != 0 && signInId != null) ||
                        startWorkReasonRequired != 0) {
                    bundle.putBoolean("showDialog", true);
                }
            }
        }
        // No selfie is taken when signing out with a sign-out form or when signing out with
        // available locations; otherwise the setting read at the switch press decides.
        if ((formOnSignInSignOut != 0 && signOutId != null && wasWorking) || (wasWorking && AppUtils.useAvailableLocations(preferences))) {
            bundle.putBoolean("captureSelfie", false);
        } else {
            bundle.putBoolean("captureSelfie", captureSelfie);
        }
        bundle.putSerializable("LAT_LNG", list);
        bundle.putBoolean("checkOutInCheckInLocation", false);
        bundle.putBoolean("forceCheckIn", false);
        bundle.putInt("proximityRadius", proximityRadius);
        intent.putExtras(bundle);
        // The result comes back to onActivityResult under 123, where wasWorking again picks the
        // branch.
        startActivityForResult(intent, 123);
    }

    /**
     * Holds the switch off while the dialog is open. "Yes" with startWork true turns the switch on
     * and starts location capture, and "No" leaves it off. An outside touch does not close the
     * dialog.
     */
    private void confirmStartWork(final boolean startWork, String alertMessage) {
        setWorkToggle(false);
        new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(alertMessage).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (startWork) {
                    setWorkToggle(true);
                    startLocationCapture();
                } else {
                    // The start-work reason flow reports back through actionCallback with
                    // "performStartWorkUpdate", which onActionSelected handles.
                    AppUtils.startWorkWithReason(AgendaActivity.this, actionCallback, "performStartWorkUpdate", null, null, 0L, null);
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkToggle(false);
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Opens the sync progress screen only when showSyncStatusDialog is on. onActivityResult has no
     * case for request 1111, so its result is ignored.
     */
    private void openSyncProgress() {
        if (!preferences.getBoolean("showSyncStatusDialog", false)) {
            return;
        }
        Intent intent = new Intent(AgendaActivity.this, SyncProgressActivity.class);
        intent.putExtra("isReportDebugInfo", 0);
        startActivityForResult(intent, 1111);
    }

    /**
     * The listener is removed while the state is set so that the change does not re-enter
     * onCheckedChanged and restart the work flow; the caption follows the new state.
     */
    private void setWorkToggle(boolean toggleState) {
        workSwitch.setOnCheckedChangeListener(null);
        workSwitch.setChecked(toggleState);
        if (toggleState) {
            startStopLabel.setText(stopWorkLabel);
        } else {
            startStopLabel.setText(startWorkLabel);
        }
        workSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Shows the switch, caption and time only when icon 32 is visible and both startstop settings
     * are on. It then sets the switch to the stored "working" state without firing the listener
     * and re-enables it after onCheckedChanged disabled it. When working, it shows the start time
     * of the latest start/stop log in the app's time format. The work-status notification is
     * updated last.
     */
    private void refreshWorkToggle() {
        // Recomputed on every call from the icon table, so a change to icon visibility shows up at
        // the next refresh.
        featureAvailable = homeScreenIconDao.isIconVisible(32);
        if (featureAvailable && startStopVisible && startStopEnabled) {
            workSwitch.setVisibility(View.VISIBLE);
            startStopLabel.setVisibility(View.VISIBLE);
            workTimeText.setVisibility(View.VISIBLE);
        } else {
            workSwitch.setVisibility(View.GONE);
            startStopLabel.setVisibility(View.GONE);
            workTimeText.setVisibility(View.GONE);
        }
        boolean isSigned = preferences.getBoolean("working", false);
        workSwitch.setOnCheckedChangeListener(null);
        workSwitch.setChecked(isSigned);
        workSwitch.setEnabled(true);
        workSwitch.setOnCheckedChangeListener(this);
        StartWorkStopWorkLocation startWorkStopWorkLocation = startWorkStopWorkDao.getLatest();
        if (isSigned) {
            startStopLabel.setText(stopWorkLabel);
            if (startWorkStopWorkLocation != null && startWorkStopWorkLocation.getStartTime() != null) {
                String timeString = "" + AppUtils.getTimeFormat(getApplicationContext()).format(startWorkStopWorkLocation.getStartTime());
                workTimeText.setText(Html.fromHtml("Started at: " + timeString));
                // The time text is made visible again only under the same three conditions as
                // above.
                if (featureAvailable && startStopVisible && startStopEnabled) {
                    workTimeText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            startStopLabel.setText(startWorkLabel);
            workTimeText.setVisibility(View.GONE);
        }
        AppUtils.updateWorkStatusNotification(getApplicationContext());
    }

    /**
     * Writes the "working" setting, then restarts tracking and timers if the effective state
     * changed. When signInSignOutRecordFromServer is off, the stored value is flipped: false
     * becomes "true" after a local start and true becomes "false" after a local stop, so this must
     * run exactly once per start or stop. When it is on, the value is written back unchanged.
     * Working-hour alarms and services follow the new state.
     */
    private void refreshWorkState() {
        boolean isSigned = preferences.getBoolean("working", false);
        boolean oldIsWorkingState = AppUtils.isWorking(getApplicationContext());
        boolean includeSignInSignOutTime = preferences.getBoolean("signInSignOutRecordFromServer", false);
        if (includeSignInSignOutTime) {
            preferences.setValue("working", isSigned ? "true" : "false");
        } else {
            preferences.setValue("working", isSigned ? "false" : "true");
        }
        // Compares AppUtils.isWorking before and after the write; tracking and work timers restart
        // only when that result changed.
        if (oldIsWorkingState != AppUtils.isWorking(getApplicationContext())) {
            EffortApplication.restartTracking();
            EffortApplication.restartWorkTimers();
        }
        refreshWorkToggle();
        AppUtils.updateTrackingState();
        if (preferences.getBoolean("working", false)) {
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the working-hours
            // row for that day supplies the alarm start.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            WorkingHour todaysWH = WorkingHoursDao.getInstance(getApplicationContext()).getForDay(day);
            if (todaysWH != null && todaysWH.getStartTime() != null) {
                AppUtils.scheduleWorkingHourAlarm(context, todaysWH.getStartTime().getTime());
                AppUtils.startWorkingHourServices(getApplicationContext());
            }
        } else {
            AppUtils.stopWorkingHourServices(getApplicationContext());
        }
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }
    }

    /**
     * A lighter form of refreshWorkToggle. It matches the switch and caption to the stored state
     * and re-enables the switch without touching visibility or the start time, and it does nothing
     * before the switch view is found.
     */
    private void syncToggleWithPreference() {
        boolean isSigned = preferences.getBoolean("working", false);
        if (workSwitch != null) {
            workSwitch.setOnCheckedChangeListener(null);
            workSwitch.setChecked(isSigned);
            StartWorkStopWorkLocation startWorkStopWorkLocation = startWorkStopWorkDao.getLatest();
            if (isSigned) {
                startStopLabel.setText(stopWorkLabel);
            } else {
                startStopLabel.setText(startWorkLabel);
            }
            workSwitch.setEnabled(true);
            workSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Receives results from the AppUtils start-work reason flows. "performStartWorkUpdate" commits
     * the state change, "cancel" restores the switch, and other actions are ignored.
     */
    @Override
    public void onActionSelected(String action) {
        switch (action) {
            case "performStartWorkUpdate":
                refreshWorkState();
                break;

            case "cancel":
                refreshWorkToggle();
                break;
        }
    }

    /**
     * Clears the tip container. When the checkout option on this screen is enabled (default true)
     * and a customer is checked in, it shows that customer's tip with this activity passed along.
     * An unknown customer id shows nothing.
     */
    private void refreshTipContainer() {
        LinearLayout tipContainer = findViewById(R.id.tipContainer);
        tipContainer.removeAllViews();
        if (preferences.getBoolean("showCheckoutOptionOnAgendaHome", true)) {
            Long currentCheckInCustomer = preferences.getNullableLong("checkInCustomer");
            if (currentCheckInCustomer != null) {
                Customer customer = customerRepo.getCustomer(currentCheckInCustomer);
                if (customer != null) {
                    TipManager.getInstance().showTip(context, customer.getTipKey(), "1", R.id.tipContainer, this, true);
                }
            }

        }
    }


    /**
     * Through Refreshable2 this shows the confirmation dialog whose button turns the agenda
     * checkout option off.
     */
    @Override
    public void refresh() {
        showCheckinDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");
    }

    /**
     * Builds the shared client once with the application context. It then makes sure this instance
     * is registered for callbacks, because an earlier instance's onDestroy unregisters itself, and
     * connects only when the client is neither connected nor connecting.
     */
    private void connectLocationClient() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder builderApiClient = new GoogleApiClient.Builder(getApplicationContext());
            builderApiClient.addApi(LocationServices.API);
            builderApiClient.addConnectionCallbacks(this);
            builderApiClient.addOnConnectionFailedListener(this);
            googleApiClient = builderApiClient.build();
        }
        if (!googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient.registerConnectionCallbacks(this);
        }
        if (!googleApiClient.isConnectionFailedListenerRegistered(this)) {
            googleApiClient.registerConnectionFailedListener(this);
        }
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Runs only when HomeActivity.isLocationEnabled is set. A connected client is reconnected so
     * that onConnected fires again and performs the location-settings check. Otherwise the client
     * is connected, or it is built with this activity and connected when none exists yet.
     */
    @Override
    public void onLocationReady() {
        if (HomeActivity.isLocationEnabled) {
            if (googleApiClient != null) {
                Log.d("google", "" + googleApiClient.isConnected());
                if (googleApiClient.isConnected()) {
                    googleApiClient.reconnect();
                } else {
                    googleApiClient.connect();
                }
            } else {
                GoogleApiClient.Builder builderApiClient = new GoogleApiClient.Builder(this);
                builderApiClient.addApi(LocationServices.API);
                builderApiClient.addConnectionCallbacks(this);
                builderApiClient.addOnConnectionFailedListener(this);
                googleApiClient = builderApiClient.build();
                googleApiClient.connect();
            }
        }
    }

    /**
     * Dismisses any shown snackbar, then builds a new indefinite one and shows it only while a
     * sync is running. Its sync action is set with a null listener.
     */
    private void showSyncStatus(Boolean fromSyncMenu) {
        if (syncSnackbar != null) {
            if (syncSnackbar.isShown()) {
                syncSnackbar.dismiss();
            }
        }
        // the sync menu opens the progress screen instead when that setting is on
        if (fromSyncMenu && (preferences.getBoolean("showSyncStatusDialog", false))) {
            return;
        }
        syncSnackbar = Snackbar.make(drawerLayout, "Sync status ", BaseTransientBottomBar.LENGTH_INDEFINITE);
        syncSnackbar.setAction(R.string.sync, null);
        syncSnackbar.setActionTextColor(Color.RED);
        View sbView = syncSnackbar.getView();
        sbView.setBackgroundColor(Color.DKGRAY);
        // The snackbar's own text view is restyled white to stand out on the dark gray background.
        snackbarText = sbView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);
        if (AppUtils.isSyncInProgress(context)) {
            syncSnackbar.show();
        } else {
            if (syncSnackbar != null) {
                if (syncSnackbar.isShown()) {
                    syncSnackbar.dismiss();
                }
            }
        }
    }

    /**
     * Keeps the switch off during the dialog. "Sign in" with no record restarts location capture;
     * with a record it starts work using the attendanceRecord field, which is what the only caller
     * passes. Cancel leaves the switch off.
     */
    private void confirmSignIn(final LocationRecord locationRecord, final ArrayList<NeighboringCellInfoDto> capturedItems) {
        setWorkToggle(false);
        leaveStore.hasActiveLeave();
        leaveStore.hasAppliedLeave();
        String dialogMessage = null;
        dialogMessage = getString(R.string.start_work_dialog);
        new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(dialogMessage).setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (locationRecord == null) {
                    startLocationCapture();
                } else {
                    performStartWork(attendanceRecord, capturedItems, null);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkToggle(false);
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Creates a dirty start log with the current time, saves it and stores its id under
     * startWorkForId so performStopWork can find it later. The captured location, if any, is saved
     * with purpose 50 and linked to the log, and each cell-info row gets that location's id when
     * one exists. refreshWorkState then flips the working state, and a sync is triggered.
     */
    private final void performStartWork(LocationRecord locationRecord, ArrayList<NeighboringCellInfoDto> capturedItems, Long startWorkFormDraftId) {
        final StartWorkStopWorkLocation startWorkStopLog = new StartWorkStopWorkLocation();
        startWorkStopLog.setDirty(true);
        startWorkStopLog.setStartTime(new Date());
        startWorkStopWorkDao.save(startWorkStopLog, null);
        // Stored as a string; performStopWork and requests 3 and 4 read it back as a long, with 0
        // when absent.
        preferences.setValue("startWorkForId", "" + startWorkStopLog.getId());
        if (locationRecord != null) {
            locationRecord.setPurpose(50);
            locationRecord.setStartStopWorkId(startWorkStopLog.getId());
            locationsDao.save(locationRecord);
            Long locationId = locationRecord.getId();
            if (capturedItems != null) {
                NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                for (NeighboringCellInfoDto neighboringCellInfoDto : capturedItems) {
                    if (locationId != null)
                        neighboringCellInfoDto.setLocationId(locationId);
                    neighboringCellInfoDao.save(neighboringCellInfoDto);
                }
            }
        }
        refreshWorkState();
        AppUtils.triggerSync(getApplicationContext(), "AgendaActivity", true);
    }

    /**
     * Follows the same steps as performStartWork and adds the selfie: the media id is attached
     * only when non-zero, and the media path is always set, even when null.
     */
    private void performStartWorkWithDraft(LocationRecord locationRecord, ArrayList<NeighboringCellInfoDto> capturedItems, final Long mediaId, final String mediaPath, Long draftId) {
        final StartWorkStopWorkLocation startWorkStopLog = new StartWorkStopWorkLocation();
        startWorkStopLog.setDirty(true);
        startWorkStopLog.setStartTime(new Date());
        if (mediaId != 0) {
            startWorkStopLog.setMediaId(mediaId);
        }
        startWorkStopLog.setMediaPath(mediaPath);
        startWorkStopWorkDao.save(startWorkStopLog, null);
        preferences.setValue("startWorkForId", "" + startWorkStopLog.getId());

        if (locationRecord != null) {
            locationRecord.setPurpose(50);
            locationRecord.setStartStopWorkId(startWorkStopLog.getId());
            locationsDao.save(locationRecord);
            Long locationId = locationRecord.getId();
            if (capturedItems != null) {
                NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                for (NeighboringCellInfoDto neighboringCellInfoDto : capturedItems) {
                    if (locationId != null)
                        neighboringCellInfoDto.setLocationId(locationId);
                    neighboringCellInfoDao.save(neighboringCellInfoDto);
                }
            }
        }
        refreshWorkState();
        AppUtils.triggerSync(getApplicationContext(), "AgendaActivity", true);
    }

    /**
     * Holds the switch on during the dialog. "Sign out" turns it off and stops work, and Cancel
     * leaves it on.
     */
    private void confirmStopWork(final LocationRecord locationRecord, final ArrayList<NeighboringCellInfoDto> capturedItems) {
        setWorkToggle(true);
        new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(getString(R.string.stop_work_dialog)).setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkToggle(false);
                performStopWork(locationRecord, capturedItems, null);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkToggle(true);
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Finds the start log through startWorkForId. When none exists, for example for id 0 or a
     * deleted row, a new log is created so the stop time is still recorded. The location is saved
     * with purpose 60 and linked to the log. After refreshWorkState, settings decide whether the
     * checked-in customer is checked out, using the proximity check only when both
     * locationMandatoryCheck and enableProximityForCustomerCheckOut are on, and whether the
     * current work is checked out.
     */
    private final void performStopWork(LocationRecord locationRecord, ArrayList<NeighboringCellInfoDto> capturedItems, Long stopDraftId) {
        Long lastStartWorkLogId = preferences.getLong("startWorkForId", 0L);
        StartWorkStopWorkLocation startWorkStopLog = startWorkStopWorkDao.getById(lastStartWorkLogId);
        if (startWorkStopLog == null) {
            startWorkStopLog = new StartWorkStopWorkLocation();
        }
        startWorkStopLog.setDirty(true);
        // Only the stop time is set here; the start time stays as it was saved at start.
        startWorkStopLog.setStopTime(new Date());
        startWorkStopWorkDao.save(startWorkStopLog, null);

        if (locationRecord != null) {
            locationRecord.setPurpose(60);
            locationRecord.setStartStopWorkId(startWorkStopLog.getId());
            locationsDao.save(locationRecord);
            Long locationId = locationRecord.getId();
            if (capturedItems != null) {
                NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                for (NeighboringCellInfoDto neighboringCellInfoDto : capturedItems) {
                    if (locationId != null)
                        neighboringCellInfoDto.setLocationId(locationId);
                    neighboringCellInfoDao.save(neighboringCellInfoDto);
                }
            }
        }
        refreshWorkState();
        preferences.getNullableLong("checkInCustomer");
        boolean autoCheckOutCustomerOnStopWork = preferences.getBoolean("autoCheckOutCustomerOnStopWork", false);
        if (autoCheckOutCustomerOnStopWork) {
            boolean isLocationCheckMandatory = preferences.getBoolean("locationMandatoryCheck", false);
            boolean enableProximityForCustomerCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
            if (isLocationCheckMandatory && enableProximityForCustomerCheckOut) {
                AppUtils.checkOutCustomerWithProximity(getApplicationContext(), locationRecord);
            } else {
                AppUtils.checkOutCustomer(getApplicationContext(), null, false, false);
            }
            refreshTipContainer();
        }
        preferences.getNullableLong("checkInWork");
        boolean checkOutWorkOnStopWork = preferences.getBoolean("checkOutWorkOnStopWork", false);
        if (checkOutWorkOnStopWork) {
            AppUtils.checkOutWork(getApplicationContext(), null, false);
        }
    }

    /**
     * Disables the switch so that repeated taps cannot start a second flow; refreshWorkToggle or
     * syncToggleWithPreference enables it again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.startWorkStopWork) {
            buttonView.setEnabled(false);
            onWorkButtonClick(buttonView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        drawerFragment.onConfigurationChanged(config);
    }

    /**
     * When HomeActivity.isLocationEnabled is set, runs the location-settings check with
     * setAlwaysShow on, reports to onLocationSettingsResult, and requests no updates on this
     * connect. Otherwise, with a connected client and fine-location permission, it starts fused
     * updates into onLocationChanged. The flag is cleared at the end so the next connect takes the
     * update branch.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (HomeActivity.isLocationEnabled) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(AgendaActivity.this);
        } else if (googleApiClient != null && googleApiClient.isConnected()) {
            if (AppUtils.hasPermission(EffortProvider.FINE_LOCATION_PERMISSION, context)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            }
        }
        HomeActivity.isLocationEnabled = false;
    }

    /**
     * Setup order matters. The settings store, the stores and context are assigned before
     * refreshTipContainer reads them, and the switch views are found before refreshWorkToggle uses
     * them. Caption defaults come from resources before applyWorkLabels can override them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        RelativeLayout bannerLayout = findViewById(R.id.banner);
        ImageView bannerImage = findViewById(R.id.banner_image);
        applyThemeBackgroundImage(bannerLayout, bannerImage);
        startWorkLabel = getString(R.string.startWorkStopWorkText);
        stopWorkLabel = getString(R.string.stopWorkText);
        context = this;
        checkInCallback = this;
        homeScreenIconDao = HomeScreenIconDao.getInstance(getApplicationContext());
        agendaItems = homeScreenIconDao.getIcons(true);
        actionCallback = this;
        customerRepo = CustomerRepository.getInstance(getApplicationContext());
        workRepo = WorksDao.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(getApplicationContext());
        leaveStore = LeaveStore.getInstance(getApplicationContext());
        EntityDao.getInstance(getApplicationContext());
        startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
        employeeDao = EmployeeDao.getInstance(getApplicationContext());
        showTodoByDate = preferences.getBoolean("showTodoByDate", true);
        jobInvitationRepo = InvitationDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        refreshTipContainer();
        EffortApplication.setLaunchIntent(null);
        AppUtils.initializeSettings(getApplicationContext());
        AppUtils.initializeLabels(getApplicationContext());
        AppUtils.initializeForms(getApplicationContext());
        AppUtils.initializeAlarms(getApplicationContext());
        SpecialWorkingHoursDao.getInstance(getApplicationContext());
        jobRepo = JobsDao.getInstance(getApplicationContext());
        AssignedRouteStore.getInstance(getApplicationContext());
        // preferences is assigned here again, after the settings, labels, forms and alarms are
        // initialized.
        preferences = SettingsStore.getInstance(getApplicationContext());
        formSpecRepo = FormSpecDao.getInstance(getApplicationContext());
        startStopVisible = preferences.getBoolean("label_startstop_visibility", true);
        startStopEnabled = preferences.getBoolean("startStopWork", true);
        jobSingularLabel = preferences.getLabel("label_job_singular", "Job");
        workSingularLabel = preferences.getLabel("label_work_singular", "Work");
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        String replacedAgendaString = preferences.getLabel("label_agenda_plural", "Agenda");
        // getSupportActionBar is non-null only when the toolbar was found and set above.
        getSupportActionBar().setTitle(replacedAgendaString);
        preferences.getLabel("label_job_plural", "Jobs");
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText("Loading...");
        agendaFragment = (AgendaFragment) getSupportFragmentManager().findFragmentById(R.id.agendaFragment);
        todoMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.todoLocationFragment);
        // The map arrives asynchronously in onMapReady, and markers requested before then are
        // skipped.
        todoMapFragment.getMapAsync(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        agendaAdapter = new AgendaAdapter(this, null);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(16, replacedAgendaString, null, this);
        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
        // The status fragment starts hidden.
        FragmentTransaction statusTransaction = getSupportFragmentManager().beginTransaction();
        statusTransaction.hide(statusFragment);
        statusTransaction.commit();
        agendaAdapter.setItemClickListener(new AgendaAdapter.AgendaItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter stores the encoded agenda id as a Long tag, and 0 means there is no
                // item to open.
                Long agendaItemId = (Long) view.getTag(R.id.agenda_item_id);
                if (agendaItemId != 0) {
                    openAgendaItem(agendaItemId);
                }
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        pendingTracksLayout = (LinearLayout) findViewById(R.id.pendingTracksLayout);
        pendingTracksButton = (Button) findViewById(R.id.syncPendingTracks);

        pendingItemsButton = (Button) findViewById(R.id.syncPendingItems);
        setButtonTextColor(pendingItemsButton);
        draftFormsButton = (Button) findViewById(R.id.draftsFormItems);
        draftsLayout = (LinearLayout) findViewById(R.id.draftsLayout);

        draftFormItemsLine = findViewById(R.id.draftFormItemsLine);
        pendingItemsLine = findViewById(R.id.syncPendingItemsLine);
        pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
        pendingJobInvitationsLine = findViewById(R.id.pendingJobInvitationsLine);
        hugeSyncLayout = findViewById(R.id.hugeSyncMsgLayout);
        hugeSyncText = findViewById(R.id.hugeSync);
        // Shown at start without its text, which the first agenda refresh fills in.
        if (preferences.getBoolean("hugeResponseInsync", false)) {
            hugeSyncLayout.setVisibility(View.VISIBLE);
            hugeSyncText.setSelected(true);
        }

        pendingItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent syncPendingLib = new Intent(context, PendingTasksActivity.class);
                syncPendingLib.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(syncPendingLib);
            }
        });

        draftFormsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent formDrafts = new Intent(context, DraftFormsActivity.class);
                formDrafts.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(formDrafts);
            }
        });

        pendingTracksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent syncPendingLib = new Intent(context, PendingTasksActivity.class);
                syncPendingLib.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                syncPendingLib.putExtra("pendingTracks", true);
                startActivity(syncPendingLib);
            }
        });

        nearbyButton = (Button) findViewById(R.id.nearByCustomersWorks);
        nearbyLine = findViewById(R.id.nearByCustomersWorksLine);
        nearbyEnabled = preferences.getBoolean("showNearby", false);
        customerRepo = CustomerRepository.getInstance(getApplicationContext());
        // The same nearby-count logic as in RefreshAgendaTask runs here once at creation, with
        // currentLocation still null because no update has arrived yet.
        if (nearbyEnabled) {
            AppUtils.updateCurrentLocation(currentLocation, getApplicationContext());
            customerRepo.updateNearbyCustomers(currentLocation);
            int nearbyWorkCount = workRepo.getNearbyWorkCount();
            int nearbyCustomerCount = customerRepo.getNearbyCustomerCount();

            if (nearbyWorkCount > 0 && nearbyCustomerCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(nearbyWorkCount + "  Works and " + nearbyCustomerCount + " Customers NearBy");
            } else if (nearbyWorkCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(nearbyWorkCount + "  Works NearBy");
            } else if (nearbyCustomerCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(nearbyCustomerCount + "  Customers NearBy");
            } else {
                nearbyButton.setVisibility(View.GONE);
                nearbyLine.setVisibility(View.GONE);
            }

            nearbyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nearByIntent = new Intent(context, EmployeesMapActivity.class);
                    nearByIntent.setAction("showNearBy");
                    startActivity(nearByIntent);
                }
            });
        } else {
            nearbyButton.setVisibility(View.GONE);
            nearbyLine.setVisibility(View.GONE);
        }

        pendingWorkInvitationsButton = (Button) findViewById(R.id.pendingWorkInvitations);
        setButtonTextColor(pendingWorkInvitationsButton);
        pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent workSyncInvitationIntent = new Intent(context, WorkAndActionInvitationsActivity.class);
                startActivity(workSyncInvitationIntent);
            }
        });

        pendingJobInvitationsButton = (Button) findViewById(R.id.pendingJobInvitations);
        setButtonTextColor(pendingJobInvitationsButton);
        pendingJobInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent jobIntent = new Intent(context, JobsActivity.class);
                jobIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                jobIntent.setAction("pendingInvitations");
                startActivity(jobIntent);
            }
        });

        workSwitch = findViewById(R.id.startWorkStopWork);
        startStopLabel = findViewById(R.id.startStopWorkLabel);
        workTimeText = findViewById(R.id.startWorkTimeTv);
        // Needs the switch, caption and time views found just above.
        refreshWorkToggle();

        // Only one view is shown: list mode hides the map fragment and map mode hides the agenda
        // fragment.
        if (!showTodoByDate) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.hide(agendaFragment);
            trans.commit();
        } else {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.hide(todoMapFragment);
            trans.commit();
        }
        dailyPlanType = preferences.getInt("dailyPlanType", 1);
        String title = preferences.getLabel("label_agenda_plural", "Agenda");
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(title);
        // Consumes every touch on the collapsing toolbar so that nothing else handles it.
        collapsingToolbarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Settings are validated before alarms are scheduled and permissions are requested.
        AppUtils.validateSettings(context, preferences);
        AppUtils.scheduleAlarms(context);
        AppUtils.requestPermissions(context);
    }

    /**
     * Rebuilt on every supportInvalidateOptionsMenu. The checkboxes reflect the stored view and
     * completed-items settings, and the sync icon changes when items are pending. While a sync
     * runs, the sync item is hidden and the spinner shown; otherwise the item shows only with the
     * drawer closed and a leftover sync snackbar is dismissed. It also re-reads the two startstop
     * settings that refreshWorkToggle uses.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agenda, menu);

        MenuItem showCompletedItem = menu.findItem(R.id.showCompleted);
        MenuItem dateMenu = menu.findItem(R.id.view_by_date);
        MenuItem locationMenu = menu.findItem(R.id.view_by_location);
        showCompletedItem.setChecked(preferences.getBoolean("showCompletedItemsForTodoMenu", true));
        if (preferences.getBoolean("showTodoByDate", true)) {
            dateMenu.setChecked(true);
            locationMenu.setChecked(false);
        } else {
            dateMenu.setChecked(false);
            locationMenu.setChecked(true);
        }

        int pendingItemCount = AppUtils.getPendingItemCount(getApplicationContext(), false);
        if (pendingItemCount > 0) {
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
        } else {
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
        }
        if (AppUtils.isSyncInProgress(getApplicationContext())) {
            menu.findItem(R.id.sync).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
            progressSpinner.setVisibility(View.GONE);
            if (syncSnackbar != null) {
                if (syncSnackbar.isShown()) {
                    syncSnackbar.dismiss();
                }
            }
        }
        startStopVisible = preferences.getBoolean("label_startstop_visibility", true);
        startStopEnabled = preferences.getBoolean("startStopWork", true);
        return true;
    }

    /**
     * The drawer gets the item first. Each view or filter change writes its setting, invalidates
     * the menu and re-runs the agenda load, and after the switch the call still goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                Intent homeintent = new Intent(this, HomeActivity.class);

                startActivity(homeintent);
                break;

            case R.id.view_by_date:
                preferences.setValue("showTodoByDate", "true");
                // Re-read from the setting rather than set directly, so the field matches what was
                // stored.
                showTodoByDate = preferences.getBoolean("showTodoByDate", true);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(todoMapFragment);
                transaction.show(agendaFragment);
                transaction.commit();
                supportInvalidateOptionsMenu();
                new RefreshAgendaTask().execute();
                break;

            case R.id.view_by_location:
                preferences.setValue("showTodoByDate", "false");
                showTodoByDate = preferences.getBoolean("showTodoByDate", true);
                FragmentTransaction transactionNew = getSupportFragmentManager().beginTransaction();
                transactionNew.hide(agendaFragment);
                transactionNew.show(todoMapFragment);
                transactionNew.commit();
                supportInvalidateOptionsMenu();
                new RefreshAgendaTask().execute();
                break;

            case R.id.showCompleted:
                // Flips the stored boolean by writing its negated string form.
                preferences.setValue("showCompletedItemsForTodoMenu",
                        String.valueOf(!preferences.getBoolean("showCompletedItemsForTodoMenu", true)));
                supportInvalidateOptionsMenu();
                new RefreshAgendaTask().execute();
                break;

            case R.id.markAllJobsAsRead:
                AppUtils.logEvent("menuActionClick", "markAsRead", "From agenda", getClass().getSimpleName());
                jobRepo.markAllAsRead(true);
                new RefreshAgendaTask().execute();

                break;
            case R.id.markAllJobsAsUnread:
                AppUtils.logEvent("menuActionClick", "markAsUnead", "From agenda", getClass().getSimpleName());
                jobRepo.markAllAsRead(false);
                new RefreshAgendaTask().execute();
                break;
            case R.id.showAllJobsOrMyJobs:
                AppUtils.logEvent("menuActionClick", "viewJob", "From agenda", getClass().getSimpleName());
                boolean showMyJobs = preferences.getBoolean("showOnlyMyJobs", true);
                preferences.setValue("showOnlyMyJobs", "" + (!showMyJobs));
                supportInvalidateOptionsMenu();
                new RefreshAgendaTask().execute();
                break;
            case R.id.sync:
                showSyncStatus(true);
                AppUtils.logEvent("menuActionClick", "sync", "From agenda", getClass().getSimpleName());
                supportInvalidateOptionsMenu();
                // When AppUtils allows and starts a sync, the progress screen may open; otherwise
                // a manual sync is requested.
                if (AppUtils.startSyncIfAllowed(getApplicationContext())) {
                    openSyncProgress();
                } else {
                    AppUtils.startManualSync(getApplicationContext(), "AgendaActivity");

                }
                break;
            case R.id.applyForLeave:
                AppUtils.logEvent("menuActionClick", "addLeave", "From agenda", getClass().getSimpleName());
                final Intent addLeaveIntent = new Intent(AgendaActivity.this, LeaveActivity.class);
                addLeaveIntent.putExtra("_id", 0L);
                startActivityIfWorking(addLeaveIntent);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops fused updates before disconnecting the shared client, so no update arrives after the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            // receiver is already unregistered, so just continue
        }

        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Only the callbacks are unregistered, so the static client stops referring to this activity
     * but stays built for later instances.
     */
    @Override
    protected void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    /**
     * Every permission result goes to AppUtils, and request code 5 also goes to the
     * location-permission handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionResult(context, permissions, grantResults);
        if (requestCode == 5) {
            AppUtils.handleLocationPermissionResult(grantResults, permissions, true, getApplicationContext());
        }
    }

    /**
     * Registers the receiver for the sync-process and location-cancel actions, which onPause
     * undoes. It then connects the location client and reloads the agenda, switch, menu and
     * status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        intentFilter.addAction("actionLocationCancel");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, intentFilter);
        AppUtils.checkForceUpdate(this);
        EffortApplication.activityResumed();
        jobRepo.updateTreeDirty();
        refreshTipContainer();
        connectLocationClient();
        new RefreshAgendaTask().execute();
        statusFragment.refreshStatus();
        refreshWorkToggle();
        showSyncStatus(false);
        supportInvalidateOptionsMenu();
        AppUtils.showPendingAlerts(context);
        AppUtils.startLocationService(context);
        AppUtils.syncWorkStatus(context, null);
        AppUtils.checkPendingUpdates(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Continues the check-in or check-out flow for the checked-in customer, using 0 when none is
     * stored. A null options object does nothing.
     */
    @Override
    public void onResult(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String type, boolean earlierCheckOut) {
        if (checkInOutContinueOptionsDto != null) {
            Long currentCheckInCustomerId = preferences.getLong("checkInCustomer", 0L);
            AppUtils.continueCheckInOut(this, currentCheckInCustomerId, checkInOutContinueOptionsDto, earlierCheckOut);
        }
    }

    /**
     * Entry point of the start/stop flow; nothing happens unless automatic time is on and mock
     * locations are off. It records wasWorking and sets the switch to the current state. It then
     * goes to location capture when signing out or when no leave is applied or active; otherwise
     * it asks for confirmation, naming an applied leave before an active one. For example, not
     * working with an active leave shows the on-leave message.
     */
    public void onWorkButtonClick(View view) {
        captureSelfie = preferences.getBoolean("captureImageAtStartWork", false);
        AppUtils.logEvent("actionClick", "stopwork" + " and " + "startwork", "From home icon", getClass().getSimpleName());
        final int locationServicePreferenceForSignInOutRecord = preferences.getInt("locServSignInOut",
                Integer.parseInt("1"));
        boolean activeLeaveExist = leaveStore.hasActiveLeave();
        boolean signIn = preferences.getBoolean("signInActivitiyVisibility", false);

        int startWorkReasonRequiredByEmployee = preferences.getInt("startWorkReasonRequired", 0);
        boolean appliedLeaveExist = leaveStore.hasAppliedLeave();
        wasWorking = preferences.getBoolean("working", false);

        if (AppUtils.isAutoTimeEnabled(context) && !AppUtils.isMockLocationEnabled(getApplicationContext())) {
            if (wasWorking) {
                AppUtils.syncWorkStatus(context, null);
                setWorkToggle(true);
            } else {
                setWorkToggle(false);
            }

            // && binds tighter than ||, so being at work skips both leave checks.
            if (!appliedLeaveExist && !activeLeaveExist || wasWorking) {
                startLocationCapture();
            } else {
                String alertMessage = appliedLeaveExist ? getString(R.string.start_work_dialog_applied_leave) :
                        getString(R.string.start_work_dialog_on_leave);
                confirmStartWork(true, alertMessage);
            }
        }
    }

    /**
     * Loads the sign-out form settings; the form spec id is null when no spec matches the stored
     * unique id.
     */
    public void loadSignOutSettings() {
        signOutFormVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
        formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
        signOutFormUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
        signOutFormId = formSpecRepo.getIdByUniqueId(signOutFormUniqueId);
    }

    /**
     * Loads the sign-in form settings in the same way.
     */
    public void loadSignInSettings() {
        signInFormVisible = preferences.getBoolean("signInActivitiyVisibility", false);
        formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
        signInFormUniqueId = preferences.getString("signInFormSpecUniqueId", "");
        signInFormId = formSpecRepo.getIdByUniqueId(signInFormUniqueId);
    }

    /**
     * The location-settings request 456 is handled first for any result code. Everything else runs
     * only for RESULT_OK and is dispatched on the request code, so canceled results of other
     * requests are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 456) {
            // If the user enabled location, a customer check-out that was waiting on location is
            // retried once and the waiting flag is cleared. Declining broadcasts a location
            // cancel, which resets the switch through the receiver.
            if (resultCode == Activity.RESULT_OK) {
                boolean enableLocForCheckOut = preferences.getBoolean("enableLocForCheckOut", false);
                if (enableLocForCheckOut) {
                    AppUtils.retryCustomerCheckOut(preferences.getNullableLong("checkInCustomer"), context, null, null);
                    preferences.setValue("enableLocForCheckOut", "false");
                }
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("actionLocationCancel"));
            }
        }
        switch (resultCode) {
            case Activity.RESULT_OK:
                LocationRecord locationRecord;
                switch (requestCode) {
                    // The sign-out form is done: the newest filled form becomes the draft id, then
                    // work stops with the location and cells saved at capture time.
                    case 2:
                        loadSignOutSettings();
                        if ((signOutFormVisible && formOnSignInSignOut == 1) && signOutFormId != null) {
                            signOutDraftId = formRepository.getLatestFormId(signOutFormId);
                        }
                        performStopWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, signOutDraftId);
                        break;
                    // Request 3 saves a captured location with purpose 50, linked to the current
                    // start log; request 4 below does the same with purpose 60.
                    case 3:
                        locationRecord = LocationCaptureActivity.extractLocation(data);
                        if (locationRecord != null) {
                            locationRecord.setPurpose(50);
                            locationRecord.setStartStopWorkId(preferences.getLong("startWorkForId", 0L));
                            LocationsDao.getInstance(getApplicationContext()).save(locationRecord);
                            long locationId = locationRecord.getId();
                            ArrayList<NeighboringCellInfoDto> cellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                            if (cellInfoList != null) {
                                NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                                for (NeighboringCellInfoDto neighboringCellInfoDto : cellInfoList) {
                                    neighboringCellInfoDto.setLocationId(locationId);
                                    neighboringCellInfoDao.save(neighboringCellInfoDto);
                                }
                            }
                        }
                        break;
                    case 4:
                        locationRecord = LocationCaptureActivity.extractLocation(data);
                        if (locationRecord != null) {
                            locationRecord.setPurpose(60);
                            locationRecord.setStartStopWorkId(preferences.getLong("startWorkForId", 0L));
                            LocationsDao.getInstance(getApplicationContext()).save(locationRecord);
                            long locationId = locationRecord.getId();
                            ArrayList<NeighboringCellInfoDto> cellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                            if (cellInfoList != null) {
                                NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                                for (NeighboringCellInfoDto neighboringCellInfoDto : cellInfoList) {
                                    neighboringCellInfoDto.setLocationId(locationId);
                                    neighboringCellInfoDao.save(neighboringCellInfoDto);
                                }
                            }
                            // When auto check-out on stop work is on and a customer is checked in,
                            // the new location is tested against that customer. A failed test ends
                            // here unless forceCustomerCheckOut is on, in which case the check-out
                            // is recorded as a proximity failure.
                            Long currentCheckInCustomerId = preferences.getNullableLong("checkInCustomer");
                            boolean proximityFailed = false;
                            boolean autoCheckOutCustomerOnStopWork = preferences.getBoolean("autoCheckOutCustomerOnStopWork", false);
                            if (autoCheckOutCustomerOnStopWork && currentCheckInCustomerId != null) {
                                boolean enableProximityForCustomerCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
                                if (enableProximityForCustomerCheckOut) {
                                    Location location = locationRecord.toLocation();
                                    boolean proximityCheckSucceeded = AppUtils.isNearCustomer(context, location, currentCheckInCustomerId);
                                    if (!proximityCheckSucceeded) {
                                        boolean forceCustomerCheckOut = preferences.getBoolean("forceCustomerCheckOut", false);
                                        if (!forceCustomerCheckOut) {
                                            return;
                                        } else {
                                            proximityFailed = true;
                                        }
                                    }
                                }
                                AppUtils.checkOutCustomer(getApplicationContext(), null, false, proximityFailed);
                            }
                        }

                        break;
                    case 123:
                        // The capture result is kept in fields so that later results and dialogs
                        // can finish the same sign-in or sign-out.
                        attendanceRecord = LocationCaptureActivity.extractLocation(data);
                        capturedItems = LocationCaptureActivity.extractNeighboringCellInfos(data);

                        AppUtils.isWorking(getApplicationContext());
                        leaveStore.hasActiveLeave();
                        leaveStore.hasAppliedLeave();

                        int startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
                        if (attendanceRecord != null) {
                            // Signing out. A form or dialog is considered when
                            // show_stop_work_dialog is on or a sign-out form is set up. A found
                            // form opens for request 2; otherwise work stops after a confirmation
                            // only when available locations are used. With the dialog setting off
                            // and no form, work stops at once.
                            if (wasWorking) {
                                setWorkToggle(true);
                                loadSignOutSettings();
                                if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.SettingsKeys.DEFAULT_SHOW_STOP_WORK_DIALOG) || (signOutFormVisible && formOnSignInSignOut == 1)) {
                                    if ((signOutFormVisible && formOnSignInSignOut == 1) && signOutFormId != null) {
                                        if (preferences.isAdvancedFormsEnabled()) {
                                            Intent signOutFormIntent = AdvancedFormActivity.createLocationIntent(context, signOutFormId, FormController.FormAction.FILL_SIGN_OUT_FORM, attendanceRecord);
                                            startActivityForResult(signOutFormIntent, 2);
                                        } else {
                                            Intent signOutFormIntent = FormActivity.createIntent(context, signOutFormId, false);
                                            startActivityForResult(signOutFormIntent, 2);
                                        }
                                    } else {
                                        if (AppUtils.useAvailableLocations(preferences)) {
                                            confirmStopWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems);
                                        } else {
                                            performStopWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, null);
                                        }
                                    }
                                } else {
                                    performStopWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, null);
                                }

                            } else {
                                loadSignInSettings();

                                // Selfie sign-in. A start log is saved first to get an id, the
                                // attendance location is saved against it with purpose 50, and the
                                // media and start time are set on the log. If a reason or sign-in
                                // form is required, the form opens for request 1 or the reason
                                // flow receives the log id and media. Otherwise the log is saved
                                // again, background file transfer starts and the work state is
                                // refreshed.
                                if (captureSelfie) {
                                    mediaCaptured = true;
                                    mediaPath = data.getStringExtra("mediaPath");
                                    mediaId = data.getLongExtra("mediaId", 0);
                                    final StartWorkStopWorkLocation startWorkStopLog = new StartWorkStopWorkLocation();
                                    startWorkStopWorkDao.save(startWorkStopLog, null);
                                    preferences.setValue("startWorkForId", "" + startWorkStopLog.getId());
                                    if (lastKnownLocation != null) {
                                        AppUtils.saveLocation(context.getApplicationContext(), lastKnownLocation, false, 50, null, startWorkStopLog.getId());
                                    }
                                    attendanceRecord.setPurpose(50);
                                    attendanceRecord.setStartStopWorkId(startWorkStopLog.getId());
                                    locationsDao.save(attendanceRecord);
                                    if (mediaId != 0) {
                                        startWorkStopLog.setMediaId(mediaId);
                                    }
                                    startWorkStopLog.setDirty(true);
                                    startWorkStopLog.setStartTime(new Date());
                                    startWorkStopLog.setMediaPath(mediaPath);
                                    if (startWorkReasonRequired == 1 || (signInFormVisible && formOnSignInSignOut == 1)) {
                                        if ((signInFormVisible && formOnSignInSignOut == 1) && signInFormId != null) {
                                            if (preferences.isAdvancedFormsEnabled()) {
                                                Intent signInFormIntent = AdvancedFormActivity.createLocationIntent(context, signInFormId, FormController.FormAction.FILL_SIGN_IN_FORM, null);
                                                startActivityForResult(signInFormIntent, 1);
                                            } else {
                                                Intent signInFormIntent = FormActivity.createIntent(context, signInFormId, true);
                                                startActivityForResult(signInFormIntent, 1);
                                            }
                                        } else {
                                            AppUtils.startWorkWithReasonAndLocation(context, actionCallback, "performStartWorkUpdate", lastKnownLocation, startWorkStopLog.getId(), mediaId, mediaPath, attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems);
                                        }
                                    } else {
                                        startWorkStopWorkDao.save(startWorkStopLog, null);
                                        startBackgroundTransfer();
                                        refreshWorkState();
                                    }
                                } else if ((signInFormVisible && formOnSignInSignOut == 1) && signInFormId != null) {
                                    setWorkToggle(true);
                                    if (preferences.isAdvancedFormsEnabled()) {
                                        Intent signInFormIntent = AdvancedFormActivity.createLocationIntent(context, signInFormId, FormController.FormAction.FILL_SIGN_IN_FORM, null);
                                        startActivityForResult(signInFormIntent, 1);
                                    } else {
                                        Intent signInFormIntent = FormActivity.createIntent(context, signInFormId, true);
                                        startActivityForResult(signInFormIntent, 1);
                                    }

                                } else {
                                    // A required reason goes through AppUtils, which reports back
                                    // through onActionSelected. Media is passed only if a selfie
                                    // was captured earlier in this activity.
                                    if (startWorkReasonRequired == 1) {
                                        if (mediaCaptured) {
                                            AppUtils.startWorkWithReasonAndLocation(AgendaActivity.this, actionCallback, "performStartWorkUpdate", null, null, mediaId, mediaPath, attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems);
                                        } else {
                                            AppUtils.startWorkWithReasonAndLocation(AgendaActivity.this, actionCallback, "performStartWorkUpdate", null, null, 0L, null, attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems);
                                        }
                                    } else {
                                        // With no reason and no form, available locations require
                                        // a confirmation dialog; otherwise work starts at once.
                                        if (AppUtils.useAvailableLocations(preferences)) {
                                            confirmSignIn(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems);
                                        } else {
                                            performStartWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, null);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    // The sign-in form is done: the newest filled form becomes the draft id, and
                    // work starts with the capture saved earlier, using the selfie variant when
                    // the last switch press asked for one.
                    case 1:
                        loadSignInSettings();
                        if ((signInFormVisible && formOnSignInSignOut == 1) && signInFormId != null) {
                            signInDraftId = formRepository.getLatestFormId(signInFormId);
                        }
                        if (captureSelfie) {
                            performStartWorkWithDraft(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, mediaId, mediaPath, signInDraftId);
                        } else {
                            performStartWork(attendanceRecord, (ArrayList<NeighboringCellInfoDto>) capturedItems, signInDraftId);
                        }
                        break;
                    // Check-in with a captured location. The "forceCheckIn" extra is passed as the
                    // checkOutInCheckInLocation flag, and a missing record gives a null location.
                    case 4200:
                        locationRecord = LocationCaptureActivity.extractLocation(data);
                        ArrayList<NeighboringCellInfoDto> cellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                        boolean checkOutInCheckInLocation = data.getBooleanExtra("forceCheckIn", false);
                        Location location = locationRecord == null ? null : locationRecord.toLocation();
                        AppUtils.checkInWithLocation(location, null, checkInCallback, this, checkOutInCheckInLocation, locationRecord, cellInfoList);
                        break;

                    // Answer to the capture dialog opened by onSyncRequested. With check-in
                    // enabled, the picked location is checked first and a false result stops the
                    // flow; otherwise the check-in action runs with the callback's options and
                    // type.
                    case 1001:
                        if (data != null) {

                            CurrentLocationCallback callback = (CurrentLocationCallback) data.getSerializableExtra("object");
                            Location pickedLocation = data.getParcelableExtra("location");
                            if (callback != null) {
                                if (CustomersActivity.checkInEnabled) {
                                    Long currentCheckInCustomerId = preferences.getLong("checkInCustomer", 0L);
                                    CheckInOutContinueOptionsDto options = callback.getOptions();

                                    boolean continueTocheckIn = AppUtils.checkLocationForCheckIn(" to perform this activity.", context, currentCheckInCustomerId, checkInCallback, "performActionAddActivity", options, pickedLocation, callback, AgendaActivity.this);
                                    if (!continueTocheckIn) {
                                        return;
                                    }
                                    AppUtils.continueCheckInOut(context, currentCheckInCustomerId, options, false);
                                } else {
                                    AppUtils.performCheckInAction(AgendaActivity.this, checkInCallback, callback.getOptions(), callback.getActionType(), callback.isWithoutVisiting(), pickedLocation, callback, false, false);
                                }
                            } else
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callback, Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Opens the customer form editor for the checked-in customer, with the spec id
                    // taken from the result extra, or 0 when absent.
                    case 5004:
                        Long currentCheckInCustomerId = preferences.getNullableLong("checkInCustomer");
                        startActivity(AdvancedFormActivity.createEditIntent(AgendaActivity.this, data.getLongExtra(LocationCaptureActivity.EXTRA_FORM_SPEC_ID, 0L), FormController.FormAction.FILL_CUSTOMER_FORM, currentCheckInCustomerId, null, false));
                        break;
                }
        }
    }

    /**
     * Prepares file transfers and, when the network is available and connections are allowed,
     * enqueues the transfer service unless it is already running. Returns true whenever the
     * network check passes, whether or not anything was enqueued.
     */
    public boolean startBackgroundTransfer() {
        AppUtils.initFileTransfers(getApplicationContext());
        boolean isNetworkFlag = AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isConnectionAllowed(getApplicationContext(), false);
        if (isNetworkFlag) {
            if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                Intent downloadIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(getApplicationContext(), downloadIntent);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
