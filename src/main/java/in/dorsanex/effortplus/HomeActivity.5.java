package in.dorsanex.effortplus;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Home screen controller. Most flows here are chains of activities started for a result. A request
 * code chooses the next step in onActivityResult, and state such as currentWork and pendingLeaves
 * is kept in fields between steps.
 */
@SuppressLint("CommitPrefEdits")
public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2, CompoundButton.OnCheckedChangeListener, in.dorsanex.effortplus.interfaces.ActionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, in.dorsanex.effortplus.interfaces.WorkSyncListener, ResultCallback, in.dorsanex.effortplus.interfaces.LocationCallbacks, ResultListener {

    List<HomeScreenIconDto> actionItems = new ArrayList<HomeScreenIconDto>();
    private SettingsStore preferences;
    private DrawerFragment drawerFragment;
    LocationsDao dbHelper;
    private in.dorsanex.effortplus.interfaces.ActionListener itemListener;
    private String workName;
    private boolean hasSignOutForm;
    private boolean hasInSignForm;
    private int formMode;
    private Long pendingWorkId;
    private StartWorkStopWorkDao attendanceTracker;
    LocationRecord currentWork;
    List<NeighboringCellInfoDto> pendingLeaves = new ArrayList<NeighboringCellInfoDto>();
    boolean hasCheckedIn;
    private Long signInCustomerRef;
    private Long signOutCustomerRef;
    String mediaPath = null;
    Long mediaId = 0L;
    boolean hasMedia = false;
    private boolean captureSelfieAtStart;
    private Long lastSyncTime;
    FormRepository customerStore;
    FormSpecDao appDataHelper;
    EntitySpecDao dataCache;
    Context context;
    private in.dorsanex.effortplus.interfaces.WorkSyncListener locationCallback;
    Location lastLocation;
    private Object[] extras;
    private LinearLayout containerLayout;
    private RelativeLayout mainLayout;

    /**
     * Builds the add menu from the visible home icons of type 3. Each icon's numeric sub type
     * selects at most one add entry, and only when its preference flag allows it. Entries appear
     * in icon order.
     */
    public void showAddDialog() {
        boolean addLeave = preferences.getBoolean("addLeave", true);
        boolean addJob = preferences.getBoolean("addJob", true);
        boolean addCustomer = preferences.getBoolean("addCustomer", true);
        boolean addForm = preferences.getBoolean("addForm", true);
        boolean showDayPlans = preferences.getBoolean("label_day_plans_visibility", true);
        ArrayList<HomeScreenIconDto> filtered = new ArrayList<HomeScreenIconDto>();
        if (actionItems != null && actionItems.size() > 0) {
            for (HomeScreenIconDto item : actionItems) {
                if (item != null && item.getType() != null && item.getType() == 3 && item.isVisible() && item.getSubType() != null) {
                    String itemCategoryId = item.getSubType();
                    if (!TextUtils.isEmpty(itemCategoryId)) {
                        // The sub type must be numeric. A non-numeric string throws here.
                        int itemCategory = Integer.parseInt(itemCategoryId);
                        if (addCustomer) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setName(preferences.getString("label_customer_singular", "Customer"));
                            addItem.setType(2);
                            if (itemCategory == 2) {
                                filtered.add(addItem);
                            }
                        }
                        if (addForm) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setName(preferences.getString("label_form_singular", "Form"));
                            addItem.setType(10);
                            if (itemCategory == 10) {
                                filtered.add(addItem);
                            }
                            if (preferences.getBoolean("isOcrEnabled", false)) {
                                HomeScreenIconDto addItem2 = new HomeScreenIconDto();
                                addItem2.setName("Fill form using OCR");
                                addItem2.setType(57);
                                if (itemCategory == 10) {
                                    filtered.add(addItem2);
                                }
                            }

                        }
                        if (addJob) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setName(preferences.getString("label_job_singular", "Job"));
                            addItem.setType(12);
                            if (itemCategory == 12) {
                                filtered.add(addItem);
                            }
                            // Type 34 uses workName as its label, which may be null if it was
                            // never loaded.
                            HomeScreenIconDto addItem2 = new HomeScreenIconDto();
                            addItem2.setName(workName);
                            addItem2.setType(34);
                            if (itemCategory == 34) {
                                filtered.add(addItem2);
                            }
                        }
                        if (addLeave) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setName("Apply for leave");
                            addItem.setType(24);
                            if (itemCategory == 24) {
                                filtered.add(addItem);
                            }
                        }
                        if (showDayPlans) {
                            HomeScreenIconDto dayPlanItem = new HomeScreenIconDto();
                            dayPlanItem.setName(preferences.getString("label_day_plan_singular", "DayPlan"));
                            dayPlanItem.setType(38);
                            if (itemCategory == 38) {
                                filtered.add(dayPlanItem);
                            }
                        }
                    }
                }
            }
        }
        // Kept in a field so the click handler can map the chosen index back to its entry. This
        // relies on getSelectedNames producing names in the same order.
        extras = filtered.toArray();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setItems(getSelectedNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeScreenIconDto action = (HomeScreenIconDto) extras[which];
                if (action != null) {
                    if (action.getType() == 12) {
                        AppUtils.trackEvent("actionClick", "addJob", "From fab", getClass().getSimpleName());
                        // Loading add job activity
                        Intent i = new Intent(HomeActivity.this, JobActivity.class);
                        // Sending _id = 0 as it's new job to create
                        i.putExtra("_id", 0L);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Job creation goes through startActivityIfWorking, while the other
                        // entries start their screens directly.
                        startActivityIfWorking(i);
                    } else if (action.getType() == 34) {
                        handleAction(getString(R.string.works));
                    } else if (action.getType() == 24) {
                        AppUtils.trackEvent("actionClick", "addLeave", "From fab", getClass().getSimpleName());
                        // Loading leave add activity
                        Intent i = new Intent(HomeActivity.this, LeaveActivity.class);
                        // Sending _id = 0 as it's new leave to create
                        i.putExtra("_id", 0L);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    } else if (action.getType() == 2) {
                        openAddCustomer("From fab");
                    } else if (action.getType() == 10) {
                        AppUtils.trackEvent("actionClick", "formSpecs", "From fab", getClass().getSimpleName());
                        handleAction(getString(R.string.forms));
                    } else if (action.getType() == 57) {
                        handleActionWithFlag(getString(R.string.forms), true);
                    } else if (action.getType() == 38) {
                        AppUtils.trackEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
                        openDayPlans(getString(R.string.dayPlans));
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    @Override
    public void onBackPressed() {
        // With the exit sync dialog enabled, a connectivity check runs first. Then either a sync
        // is launched or the app exits.
        if (preferences.getBoolean("showAppExitSyncDialog",true)) {
            new StartupCheckTask().execute();
        } else {
            superOnBackPressed();
        }
    }

    public void onCalendarButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "calendar", "From home icon", getClass().getSimpleName());
        Intent i = new Intent(this, CalendarActivity.class);
        i.putExtra("title", view.getTag().toString());
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void onAgendaButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "agenda", "From home icon", getClass().getSimpleName());
        Intent i = new Intent(this, AgendaActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 456: location request result; completes a pending customer check-out
        if (requestCode == 456) {

            if (resultCode == RESULT_OK) {

                boolean isCheckOutRequest = preferences.getBoolean("enableLocForCheckOut", false);

                if (isCheckOutRequest) {

                    AppUtils.performCheckOut(preferences.getNullableLong("checkInCustomer"), context, null, null);

                    // The flag is cleared only after a check-out was attempted, so a later 456
                    // result does not check out again.
                    preferences.putString("enableLocForCheckOut", "false");

                }
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast((new Intent("actionLocationCancel")));

            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 4200) {
                LocationRecord locationRecord = LocationCaptureActivity.getLocationRecord(data);
                ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCells(data);
                boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.startLocationCheck(LocationCaptureActivity.getCallbackData(data), null, locationCallback, HomeActivity.this, forceCheckIn, locationRecord, neighboringCellInfoList);
            } else if (requestCode == 2) {
                loadSignOutSettings();
                if (hasSignOutForm && formMode == 1) {
                    if (lastSyncTime != null) {
                        signOutCustomerRef = customerStore.getLatestFormId(lastSyncTime);
                    }
                }
                stopWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, signOutCustomerRef);
            } else if (requestCode == 1) {
                loadSignInSettings();
                if (hasInSignForm && formMode == 1) {
                    if (pendingWorkId != null) {
                        signInCustomerRef = customerStore.getLatestFormId(pendingWorkId);
                    }
                }
                // The selfie flow goes through recordStartWork with the media fields captured in
                // request 123.
                if (captureSelfieAtStart) {
                    recordStartWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, mediaId, mediaPath, signInCustomerRef);
                } else {
                    startWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, signInCustomerRef);
                }
            } else if (requestCode == 3) {
                LocationRecord locationRecord = LocationCaptureActivity.getLocationRecord(data);
                if (locationRecord != null) {
                    locationRecord.setPurpose(50);
                    locationRecord.setPurposeId(preferences.getLong("startWorkForId", 0L));
                    LocationsDao.getInstance(getApplicationContext()).update(locationRecord);

                    long workRecordId = locationRecord.getId();
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCells(data);
                    if (neighboringCellInfoList != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto cellInfoDto : neighboringCellInfoList) {
                            // Each neighbouring cell is linked to the location row before it is
                            // inserted.
                            cellInfoDto.setLocationId(workRecordId);
                            neighboringCellInfoDao.insert(cellInfoDto);
                        }
                    }
                }
            } else if (requestCode == 4) {
                LocationRecord locationRecord = LocationCaptureActivity.getLocationRecord(data);
                if (locationRecord != null) {
                    locationRecord.setPurpose(60);
                    locationRecord.setPurposeId(preferences.getLong("startWorkForId", 0L));
                    LocationsDao.getInstance(getApplicationContext()).update(locationRecord);

                    long workRecordId = locationRecord.getId();
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCells(data);
                    if (neighboringCellInfoList != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto cellInfoDto : neighboringCellInfoList) {
                            cellInfoDto.setLocationId(workRecordId);
                            neighboringCellInfoDao.insert(cellInfoDto);
                        }
                    }
                    // Checks out the checked-in customer when work stops, if configured
                    Long customerId = preferences.getNullableLong("checkInCustomer");
                    if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                        // Stays true only when a check-out away from the customer is forced
                        boolean forcedCheckOut = true;
                        if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
                            Location location = locationRecord.getLocation();
                            if (!AppUtils.isNearCustomer(context, location, customerId)) {
                                if (!preferences.getBoolean("forceCustomerCheckOut", false)) {
                                    return;
                                }
                            } else {
                                forcedCheckOut = false;
                            }
                        } else {
                            forcedCheckOut = false;
                        }
                        AppUtils.checkOutCustomer(getApplicationContext(), null, false, forcedCheckOut);
                    }
                }
            } else if (requestCode == 123) {

                // Request 123 returns the captured location for the work toggle. The stored record
                // and cells are reused later by request codes 1 and 2, so these fields must stay
                // set until those forms return.
                currentWork = LocationCaptureActivity.getLocationRecord(data);
                pendingLeaves = LocationCaptureActivity.getNeighboringCells(data);
                boolean startWorkReasonRequired = preferences.getInt("startWorkReasonRequired",0) == 1;
                if (currentWork != null) {
                    // hasCheckedIn means work is running, so this capture ends work. Otherwise it
                    // begins work.
                    if (hasCheckedIn) {
                        updateWorkToggle(Boolean.TRUE);
                        loadSignOutSettings();
                        if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.SettingsKeys.DEFAULT_SHOW_STOP_WORK_DIALOG) || (hasSignOutForm && formMode == 1)) {
                            // The sign-out form path needs lastSyncTime. If it is null, control
                            // falls through to the confirm or direct stop paths even when a form
                            // is configured.
                            if (hasSignOutForm && formMode == 1 && lastSyncTime != null) {
                                Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.getFormIntentWithLocation(context, lastSyncTime, FormController.FormAction.FILL_SIGN_OUT_FORM, currentWork) : FormActivity.createIntent(context, lastSyncTime, false);
                                // Request code 2 resumes below by calling stopWork with the form
                                // id that the form just saved.
                                startActivityForResult(intent, 2);
                            } else if (AppUtils.isModernFlow(preferences)) {
                                confirmStopWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, null);
                            } else {
                                stopWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, null);
                            }
                        } else {
                            stopWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, null);
                        }
                    } else {
                        loadSignInSettings();
                        // Selfie flow. A start record is saved first so that its generated id can
                        // tag the location and be stored as "startWorkForId" before the record's
                        // fields are filled in.
                        if (captureSelfieAtStart) {
                            hasMedia = true;
                            mediaPath = data.getStringExtra("mediaPath");
                            mediaId = data.getLongExtra("mediaId", 0L);
                            StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                            attendanceTracker.save(startWorkStopWorkLocation,null);

                            // Stored as a string and read back elsewhere with getLong. Requests 3
                            // and 4 use it as the purpose id.
                            preferences.putString("startWorkForId", startWorkStopWorkLocation.getId() + "");
                            if (lastLocation != null) {
                                AppUtils.updateLocationTracking(context.getApplicationContext(), lastLocation, false, 50, null, startWorkStopWorkLocation.getId());
                            }
                            currentWork.setPurpose(50);
                            currentWork.setPurposeId(startWorkStopWorkLocation.getId());
                            dbHelper.update(currentWork);

                            // A mediaId of 0 means no selfie was returned, so the record keeps its
                            // media id unset.
                            if (mediaId != 0L) {
                                startWorkStopWorkLocation.setMediaId(mediaId);
                            }
                            startWorkStopWorkLocation.setStartWork(true);
                            startWorkStopWorkLocation.setTime(new Date());
                            startWorkStopWorkLocation.setMediaPath(mediaPath);
                            // When a reason or a sign-in form is still needed, the record is not
                            // saved again here. That is left to the form result (request 1) or to
                            // sendStartWork.
                            if (startWorkReasonRequired || (hasInSignForm && formMode == 1)) {
                                if (hasInSignForm && formMode == 1 && pendingWorkId != null) {
                                    Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.getFormIntent(context, pendingWorkId, FormController.FormAction.FILL_SIGN_IN_FORM) : FormActivity.createIntent(context, pendingWorkId, true);
                                    startActivityForResult(intent, 1);
                                } else {
                                    AppUtils.sendStartWork(context, itemListener, "performStartWorkUpdate", lastLocation, startWorkStopWorkLocation.getId(), mediaId, mediaPath, currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves);
                                }
                            } else {
                                // A second save, this time with the fields set after the first
                                // save.
                                attendanceTracker.save(startWorkStopWorkLocation,null);
                                checkAndStartBackgroundServices();
                                new WorkStateTask().execute();
                            }
                        } else {
                            // Without a selfie, a sign-in form in form mode 1 also needs
                            // pendingWorkId. Without one, the flow falls to the reason, confirm or
                            // direct start paths.
                            if (hasInSignForm && formMode == 1 && pendingWorkId != null) {
                                updateWorkToggle(Boolean.TRUE);
                                Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.getFormIntent(context, pendingWorkId, FormController.FormAction.FILL_SIGN_IN_FORM) : FormActivity.createIntent(context, pendingWorkId, true);
                                startActivityForResult(intent, 1);
                            } else {
                                if (startWorkReasonRequired) {
                                    if (hasMedia) {
                                        AppUtils.sendStartWork(this, itemListener, "performStartWorkUpdate", null, null, mediaId, mediaPath, currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves);
                                    } else {
                                        AppUtils.sendStartWork(this, itemListener, "performStartWorkUpdate", null, null, 0L, null, currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves);
                                    }
                                } else {
                                    if (AppUtils.isModernFlow(preferences)) {
                                        confirmStartWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves);
                                    } else {
                                        startWork(currentWork, (ArrayList<NeighboringCellInfoDto>) pendingLeaves, null);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (requestCode == 1001) {

                if (data != null) {
                    CurrentLocationCallback object = (CurrentLocationCallback) data.getSerializableExtra("object");
                    Location location = (Location) data.getParcelableExtra("location");

                    if (object != null) {
                        if (CustomersActivity.useCustomerFlow) {
                            // This path defaults the customer id to 0 when unset, unlike the
                            // nullable read used elsewhere.
                            Long customerId = preferences.getLong("checkInCustomer", 0L);

                            CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = object.getContinueOptions();

                            // If the check-in is not allowed, the method returns without recording
                            // anything.
                            if (AppUtils.ensureCheckInAllowed(" to perform this activity.", context, customerId, locationCallback, "performActionAddActivity", checkInOutContinueOptionsDto, location, object, this)) {
                                AppUtils.recordCheckIn(this.context, customerId, checkInOutContinueOptionsDto, false);
                            } else {
                                return;
                            }

                        } else {
                            AppUtils.startCheckIn(this, locationCallback, object.getContinueOptions(), object.getActionName(), object.getCustomerId(), location, object, false,false);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + object, Toast.LENGTH_LONG).show();

                    }
                }
            } else if (requestCode == 1111) {

                // Request 1111 leaves the app only when the called screen reports that it was
                // opened for app exit.
                if (data != null && data.getBooleanExtra("fromAppExit",false)) {
                    superOnBackPressed();
                }
            } else if (requestCode == 1234) {
                // The OCR image is read from a fixed path under external storage. Android N and
                // above require a FileProvider content URI in place of a file URI.
                String fileName = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-ocr.jpg";
                File imageFile = new File(fileName);
                Uri croppedImageUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider",
                        imageFile) : Uri.fromFile(imageFile);
                // The form spec comes from a static field on FormSpecsActivity, so it must be set
                // before request 1234 returns.
                Long formSpecId = FormSpecsActivity.selectedFormSpecId;
                List<String> formRegions = FieldSpecDao.getInstance(context).getFieldLabels(formSpecId);

                new OcrFormTask(formRegions, croppedImageUri, formSpecId).execute();
            } else if (requestCode == 5004) {
                Long customerId = preferences.getNullableLong("checkInCustomer");
                // A missing form spec id extra becomes 0.
                Intent intent = AdvancedFormActivity.getCustomerFormIntent(this, data.getLongExtra(LocationCaptureActivity.EXTRA_FORM_SPEC_ID, 0L), FormController.FormAction.FILL_CUSTOMER_FORM, customerId, null, false);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        if (id == R.id.startStopWorkSwitch) {
            // The switch stays disabled until the work toggle flow finishes, which prevents a
            // second toggle while one is in progress.
            buttonView.setEnabled(false);
            onWorkButtonClick(buttonView);
        }
    }

    /**
     * The connectivity check runs off the main thread. The result decides in onPostExecute whether
     * to sync before exiting.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {

        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            connected = AppUtils.checkConnectivity(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            boolean isMobileNetEnabledForSync = AppUtils.needsSync(getApplicationContext());
            // A sync on exit needs both a connection and a pending sync. Otherwise the app exits
            // at once.
            if (connected && isMobileNetEnabledForSync) {

                launchSyncProgress(true);

            } else {

                superOnBackPressed();

            }
        }
    }

    /**
     * Runs OCR on the captured form image in the background, with a dialog the user cannot cancel
     * until processing ends.
     */
    private class OcrFormTask extends AsyncTask<Void, Void, Void> {
        private List<String> formRegions;
        Long formSpecId;
        private Uri imageUri;
        private ProgressDialog progLoading;

        public OcrFormTask(List<String> formRegions, Uri imageUri, Long formId) {
            this.formRegions = formRegions;
            this.formSpecId = formId;
            this.imageUri = imageUri;
            progLoading = new ProgressDialog(HomeActivity.this);
            progLoading.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final OcrProcessor processor = new OcrProcessor();
            // Field labels are passed as the regions to look for. An empty label list gives an
            // empty array.
            processor.processImage(context, imageUri, formRegions.toArray(new String[]{}), HomeActivity.this, formSpecId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progLoading.isShowing()) {
                progLoading.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            String message = "Processing OCR form...";
            progLoading.setMessage(message);
            progLoading.show();
        }
    }
}
