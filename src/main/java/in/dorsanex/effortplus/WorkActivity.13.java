/*
 * Shows one work item and drives what can be done with it: favorite, edit, save, reject, delete, a
 * tools drawer, sub-tasks, check-in/check-out details and a server-generated PDF download.
 * onResume registers local broadcast receivers for sync completion and location cancel, plus a
 * system receiver for finished downloads, and sets the check-in switch from the stored check-in
 * work id; onPause unregisters the same receivers. openWorkForm finds the form fragment by tag and
 * asks it to render the work's form, marking currentWork as rendered. saveWorkData later asks that
 * fragment to save and copies the assignee, form id and sub-task links onto currentWork. Ids, mode
 * flags and the two Work copies are kept in fields that onSaveInstanceState writes into the
 * bundle.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.ToolsDrawerAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.TrackingController;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONTokener;

public class WorkActivity extends BaseActivity implements WorkSyncListener, ResultCallback, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {

    private static String actionNameKey;
    private static String rejectedLabel;
    private static String cachedWorkTitle;
    /**
     * Registered in onResume for the SYNC_DONE action and unregistered in onPause; on each
     * broadcast it refreshes the rank count and, outside read-only mode, the tools drawer.
     */
    private WorkRefreshReceiver syncDoneReceiver;
    private SettingsStore preferences;
    private FormSpecDao formSpecRepo;
    private FormRepository actionRepository;
    private WorksDao workService;
    /**
     * Set by onResult from the caller's dirty flag just before onSyncRequested runs, so the sync
     * path sees the value for that request.
     */
    boolean isDirty2;
    private WorkSpecRepository approvalService;

    private WorkActionSpecDao actionSpecRepository;
    private WorkStatusHistoryDao actionHistoryLoader;
    private FieldSpecDao attachmentManager;
    private FormSpecDao pdfDataStore;
    /**
     * Shown, and not cancellable, for the whole of a PDF download that starts from the menu.
     */
    private ProgressDialog progressDialog2;
    /**
     * Built in the webPrintForm menu case and used as the file name in the public Downloads
     * directory.
     */
    private String pdfFileName;
    private WorkSharingMappingDao attachmentRepo2;

    private WorkSpecFieldLabelsDao actionItemsService;
    private WorkNextWorkSpecDao dataHelper2;
    private QuickLinkDao quickLinkDao;
    private SubTaskDao subTaskDao;

    private List<WorkSubTask> subTasks;
    /**
     * Written to the saved state as parentWorkSpecId.
     */
    private long parentWorkSpecId;
    /**
     * Written to the saved state and copied by saveWorkData onto the work as its sub-task parent
     * id.
     */
    private long parentWorkRemoteId;
    /**
     * Saved as subTaskRemoteId; when it and lastSyncTime are both non-zero, saveWorkData uses it
     * as the work's sub-task spec id.
     */
    private long endTime;
    /**
     * Saved as parentWorkLocalId and used by saveWorkData as the client-side parent id; a value of
     * 0 turns off the sub-task linking.
     */
    private long lastSyncTime;

    LinearLayout actionRow;
    private WorkSpecToolConfigStore historyRepository;
    private ToolsDrawerAdapter historyAdapter;
    private String currentStatus;
    private long fieldSpecId;

    private LinearLayout syncLayout;
    private TextView headerTitle;
    TextView headerSubTitle;
    private ImageView headerIcon;
    private ProgressBar syncProgressBar;
    private boolean isSyncing;

    private Button actionButton;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateFormat2;

    /**
     * Saved under assignedToId and passed as the last argument to renderEditableForm when the form
     * opens in edit mode.
     */
    private long endTime2;
    /**
     * Sent to WorksActivity as the remoteId extra when the last three works are opened.
     */
    private Long checkInTime2;

    private LinearLayout expandLayout;
    private ImageView alertIcon;
    private TextView checkInLabel;
    private SwitchCompat checkInSwitch;
    private TextView checkInLocationText;
    private TextView checkInTimeText;
    private TextView checkInTimeText2;
    private TextView checkOutLocationText;
    private TextView attachmentsCountLabel;
    private TextView createdByView;

    private LinearLayout checkInLocationRow;
    private LinearLayout checkInTimeRow;
    private LinearLayout checkInDetailsLayout;
    private LinearLayout checkOutLocationRow2;
    private LinearLayout attachmentsLayout;

    /**
     * updateDetailRows fills lastLatitude and this field from cursor columns 16 and 17, the pair
     * shown as the check-in location.
     */
    private Double checkInLongitude;
    private Double lastLatitude;
    /**
     * updateDetailRows fills this field and accuracyValue from cursor columns 18 and 19, the pair
     * shown as the check-out location.
     */
    private Double lastLongitude;
    private Double accuracyValue;

    private boolean checkInMode;
    private Button submitButton;
    private boolean assignSharingEnabled;


    DrawerLayout drawerLayout;
    private WorkHistoryFragment historyFragment;

    private RelativeLayout bottomBar;
    private boolean isDirty;
    /**
     * When true, openWorkForm uses the "formEdit" fragment and renderEditableForm, and onResume
     * leaves the check-in switch alone. editWork sets it to true, and it is saved under the
     * editMode key.
     */
    private boolean isReadOnly;
    /**
     * Used throughout as the work spec id: it is passed to getWorkSpec, sub-task and tool queries,
     * and saved as workSpecId.
     */
    private long workId2;
    private Work originalWork;
    private Work currentWork;
    /**
     * The local work id; onResume compares it with the stored checkInWork preference to decide the
     * switch state.
     */
    private long workId;
    private long parentWorkId;
    /**
     * Holds the id that the form fragment's saveForm returned; if no fragment is found it keeps
     * its earlier value.
     */
    Long formLocalId;
    private WorkActivity hostActivity;

    private SyncDoneReceiver syncDoneReceiver2;

    /**
     * Used as the DownloadManager notification title for the PDF download.
     */
    private String downloadTitle;
    LocationRequest locationRequest;
    private LocationCancelReceiver locationCancelReceiver;
    /**
     * Registered as a system receiver for DownloadManager.ACTION_DOWNLOAD_COMPLETE in onResume and
     * unregistered in onPause.
     */
    BroadcastReceiver downloadCompleteReceiver;

    // Requests the external user fill of a work action on the server.
    private class ExternalUserFillTask extends AsyncTask<String, Integer, Long> {
        /**
         * Starts true and is cleared by any caught failure; onPostExecute reports success only
         * when it is still true.
         */
        boolean succeeded = true;

        Long workActionSpecId;
        Long externalActionConfigurationId;
        Long assignTo;
        Long workId;


        public ExternalUserFillTask(Long workActionSpecId, Long externalActionConfigurationId, Long assignTo, Long workId) {
            this.workActionSpecId = workActionSpecId;
            this.externalActionConfigurationId = externalActionConfigurationId;
            this.assignTo = assignTo;
            this.workId = workId;
        }

        // Construct the url for the request
        private String buildFillUrl(Long workActionSpecId, Long externalActionConfigurationId, Long assignTo, Long workId) {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/work/action/externalUser/fill");
            // Concatenating with "" turns each Long into its decimal text, so a null id is sent as
            // the literal text "null".
            builder.appendQueryParameter("workActionSpecId", ("" + workActionSpecId));
            builder.appendQueryParameter("externalActionConfigurationId", ("" + externalActionConfigurationId));
            builder.appendQueryParameter("workId", ("" + workId));
            builder.appendQueryParameter("isService", "true");
            builder.appendQueryParameter("assignTo", ("" + assignTo));
            return builder.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            try {
                // The built URL goes through AppUtils.getSignedUrl before the request, and the
                // signed string is then parsed by HttpUrl.get.
                final String baseUrl = AppUtils.getSignedUrl(buildFillUrl(workActionSpecId, externalActionConfigurationId, assignTo, workId), "");
                OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                Request.Builder request = new Request.Builder();
                request.get();
                request.url(HttpUrl.get(baseUrl));
                Response response = client.newCall(request.build()).execute();
                // The whole body is read into memory as a string so it can be parsed in the next
                // step.
                String jsonStr = response.body().string();
                // parse to validate the JSON response
                new JSONTokener(jsonStr).nextValue();
            } catch (MalformedURLException e) {
                succeeded = false;
            } catch (IOException e) {
                // The Http request failed
                succeeded = false;
                // doInBackground runs on a worker thread, so the toast has to be posted to the UI
                // thread. Only network errors are shown to the user; URL and JSON failures fail
                // without a message.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                // JSON error
                succeeded = false;
            }
            // The return value carries no data; the outcome is passed to onPostExecute only
            // through the succeeded flag.
            return null;
        }


        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (succeeded) {
                Toast.makeText(hostActivity, "Request sent successfully", Toast.LENGTH_SHORT).show();
            }
            // The submit button is enabled again whether the request succeeded or not.
            if (submitButton != null) {
                submitButton.setEnabled(true);
            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;

            case R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From work", getClass().getSimpleName());
                // A null favorite flag counts as not favorite, so the first tap sets it to true.
                // The change is saved right away with no form data, and then the UI is refreshed.
                if (currentWork != null) {
                    Boolean favorite = currentWork.getFavorite();
                    currentWork.setFavorite(favorite == null || !favorite);
                    workService.saveWork(currentWork, null, false);
                }
                refreshUi();
                return true;

            case R.id.lastThreeWorks:
                AppUtils.trackEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent worksActivity = new Intent(this, WorksActivity.class);
                // WorksActivity gets this screen's values under generic keys: checkInTime2 as
                // remoteId, currentStatus as remoteValue and workId2 as _id. The
                // showLastThreeWorks action selects its mode.
                worksActivity.putExtra("remoteId", checkInTime2);
                worksActivity.putExtra("remoteValue", currentStatus);
                worksActivity.putExtra("_id", workId2);
                worksActivity.putExtra("fieldSpecId", fieldSpecId);
                worksActivity.setAction("showLastThreeWorks");
                startActivity(worksActivity);
                return true;

            case R.id.assignActions:
                AppUtils.trackEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent workActionAssignmentsActivity = new Intent(this, WorkActionAssignmentsActivity.class);
                workActionAssignmentsActivity.putExtra("workSpecId", workId2);
                workActionAssignmentsActivity.putExtra("workId", currentWork.getLocalWorkId());
                startActivity(workActionAssignmentsActivity);
                return true;
            case R.id.discardChanges:
                // exitWorkScreen runs only after the user confirms; CANCEL just closes the dialog,
                // and an outside touch cannot dismiss it.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Are you sure you want to discard the changes ?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                        exitWorkScreen();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return true;
            case R.id.rejectWork:
                AppUtils.trackEvent("menuActionClick", "reject", "From work", getClass().getSimpleName());
                // employeeUnderId is a comma-separated list of employee ids. For "12,15", a work
                // created by 15 matches, so underId becomes true.
                String employeeUnderId[] = preferences.getString("employeeUnderId").split(",");
                boolean underId = false;
                if (currentWork.getCreatedBy() != null) {
                    if (AppUtils.indexOf(employeeUnderId, String.valueOf(currentWork.getCreatedBy())) != -1) {
                        underId = true;
                    }
                }
                // The assignee is checked only when the creator did not match.
                if (!underId && currentWork.getAssignedTo() != null) {
                    if (AppUtils.indexOf(employeeUnderId, String.valueOf(currentWork.getAssignedTo())) != -1) {
                        underId = true;
                    }
                }
                // A work whose creator or assignee is in the list, or one with sharing enabled,
                // gets the plain reject dialog; any other work gets the reject-actions dialog.
                if (underId || currentWork.getWorkSharingEnabled()) {
                    showRejectDialog();
                } else {
                    showRejectActionsDialog();
                }
                return true;

            case R.id.editWork:
                AppUtils.trackEvent("menuActionClick", "editWork", "From work", getClass().getSimpleName());
                // The flag must be set before openWorkForm, which picks the "formEdit" fragment
                // and the editable render only when it is true.
                isReadOnly = true;
                actionRow.setVisibility(View.GONE);
                loadWorkDetails(null);
                refreshViewMode();
                openWorkForm();
                refreshUi();
                return true;

            case R.id.saveWork:
                AppUtils.trackEvent("menuActionClick", "save", "From work", getClass().getSimpleName());
                showSaveOptionsDialog();
                return true;

            case R.id.nextAction:
                showActionDialog();
                return true;

            case R.id.nextWork:
                showNextWorkDialog();
                return true;

            case R.id.monthTimeSheetReport:
                showDontKeepActivitiesAlert();
                return true;

            case R.id.workTools:
                if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;

            case R.id.discardWork:
                final AlertDialog discardWork = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Are you sure you want to delete? ").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                        // An online work is only left, with nothing deleted; a local work goes
                        // through onWorkDeleted.
                        if (currentWork.isOnlineWork()) {
                            exitWorkScreen();
                        } else {
                            onWorkDeleted();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
                discardWork.setCanceledOnTouchOutside(false);
                discardWork.show();
                return true;

            case R.id.webPrintForm:
                // The download URL is built from the work's remote id, so a network connection and
                // a synced work are both required before anything starts.
                if (!AppUtils.isNetworkAvailable(hostActivity)) {
                    Toast.makeText(hostActivity, "Please ensure that you are connected to the Internet to downlaod the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }

                if (currentWork.getRemoteId() == null) {
                    Toast.makeText(hostActivity, "Please Sync the work first in order to download the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }
                String work = workService.getWorkName(currentWork.getLocalId());
                // The PDF name comes from the form spec's configured PDF field, when one exists,
                // and otherwise from the work name.
                Long pdfFieldSpecUniqueId = actionRepository.getFormSpecId(currentWork.getLocalFormId());
                String PdfFormUniqueId = pdfDataStore.getPdfFieldUniqueId(pdfFieldSpecUniqueId);
                if (PdfFormUniqueId != null) {
                    List<FormField> formFields = attachmentManager.getFields(currentWork.getLocalFormId(), PdfFormUniqueId);
                    ArrayList<String> arrayList = null;
                    if (formFields != null) {
                        arrayList = new ArrayList<String>();
                        for (FormField formField : formFields) {
                            arrayList.add(attachmentManager.getDisplayValue(formField, hostActivity));
                        }
                    }
                    // When the field values are found they are joined with commas. For example,
                    // values "A" and "B" with remote id 42 give "A,B(42-<timestamp>).pdf"; with no
                    // PDF field the name is "42-<timestamp>.pdf".
                    if (arrayList != null) {
                        pdfFileName = TextUtils.join(",", arrayList);
                    } else {
                        pdfFileName = work;
                    }
                    pdfFileName = pdfFileName + "(" + currentWork.getRemoteId() + "-" + AppUtils.getTimestamp() + ")" + ".pdf";

                } else {
                    pdfFileName = currentWork.getRemoteId() + "-" + AppUtils.getTimestamp() + ".pdf";
                }

                // The download path holds the stored employeeId and the work's remote id, and
                // entityType is always sent as "2".
                Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId") + "/" + currentWork.getRemoteId());
                builder.appendQueryParameter("entityType", "2");
                final String baseUrl = builder.build().toString();
                progressDialog2 = new ProgressDialog(this);
                progressDialog2.setMessage("Downloading, please wait...");
                progressDialog2.setCanceledOnTouchOutside(false);
                progressDialog2.setCancelable(false);
                progressDialog2.show();
                // The system DownloadManager performs the download: it saves into the public
                // Downloads directory under pdfFileName, shows a visible notification and allows
                // roaming.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseUrl)).setMimeType("application/pdf").setTitle(downloadTitle).setDescription("Downloaded from " + AppUtils.getAppName()).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pdfFileName).setAllowedOverRoaming(true);
                // Lets the media scanner index the finished PDF.
                request.allowScanningByMediaScanner();
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Closes the inherited progressDialog when a SYNC_DONE broadcast arrives and clears the
     * reference so it is not dismissed twice. Any exception is swallowed so that a broadcast
     * cannot crash the screen.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(action)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Each unregister here is paired with a registration in onResume; only
        // locationCancelReceiver is checked for null first.
        if (locationCancelReceiver != null) LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(locationCancelReceiver);

        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(syncDoneReceiver2);
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(syncDoneReceiver);
        // Context.unregisterReceiver is for the system-wide download receiver; the receivers above
        // go through LocalBroadcastManager.
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setupActivity(this);
        EffortApplication.activityResumed();
        updateViewVisibility();
        AppUtils.checkAutoTimeEnabled(hostActivity);
        AppUtils.checkLocationEnabled(hostActivity);
        AppUtils.startServices(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(syncDoneReceiver2, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("actionLocationCancel");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(locationCancelReceiver, intentFilter1);

        // The switch is synced only outside read-only mode. It shows checked with the check-out
        // label only when the stored checkInWork equals workId and workId is non-zero, so a stored
        // 0 and a workId of 0 still count as not checked in.
        if (!isReadOnly) {
            if (AppUtils.isSameId(workId, preferences.getLong("checkInWork"))) {
                if (workId != 0) {
                    // The listener is removed around setChecked so that setting the switch in code
                    // does not fire onCheckedChanged and start a real check-in or check-out.
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(true);
                    checkInLabel.setText(R.string.check_out);
                    checkInSwitch.setOnCheckedChangeListener(this);
                } else {
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(false);
                    checkInLabel.setText(R.string.check_in);
                    checkInSwitch.setOnCheckedChangeListener(this);
                }
            } else {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }

        // Registered with the same SYNC_DONE action as syncDoneReceiver2, so one sync broadcast
        // both closes the dialog and refreshes the work.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(syncDoneReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        showSubTasks();
        refreshUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // clear() removes whatever super just wrote into the bundle, so only the values put below
        // are kept.
        outState.clear();
        outState.putLong("localWorkId", workId);
        outState.putLong("remoteWorkId", parentWorkId);
        outState.putLong("workSpecId", workId2);
        outState.putBoolean("editMode", isReadOnly);
        outState.putSerializable("originalWork", originalWork);
        outState.putSerializable("currentWork", currentWork);
        // Both flags are always written as true.
        outState.putBoolean("myCheck1", true);
        outState.putBoolean("myCheck2", true);
        outState.putLong("parentWorkSpecId", parentWorkSpecId);
        // The field names differ from the keys: lastSyncTime goes under parentWorkLocalId,
        // endTime2 under assignedToId and endTime under subTaskRemoteId.
        outState.putLong("parentWorkLocalId", lastSyncTime);
        outState.putLong("parentWorkRemoteId", parentWorkRemoteId);
        outState.putLong("assignedToId", endTime2);
        outState.putLong("subTaskRemoteId", endTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen sets the global SyncService.syncEnabled flag back to true.
        SyncService.syncEnabled = true;
    }


    public void onSubTaskButtonClick(View view) {
        // The sub-task list for the current work spec is reloaded before the add-sub-task dialog
        // is shown.
        subTasks = subTaskDao.getSubTasks(workId2, true);

        workService.getWork(currentWork.getLocalId());
        actionRepository.getForm(currentWork.getLocalFormId());

        workService.getWorkName(currentWork.getLocalWorkId());

        showAddSubTaskDialog();
    }

    public void onWorkButtonClick(View view) {
    }


    /**
     * Reads the latest check-in/out record for the work and fills the detail rows. Column 3 is the
     * check-in time, 16 and 17 the check-in coordinates, 7 the check-out time, and 18 and 19 the
     * check-out coordinates. A missing value either falls back to a stored location text or hides
     * its row. Only the first cursor row is read, and this method never makes a row visible again.
     */
    public void updateDetailRows() {
        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(getApplicationContext());
        if (currentWork != null && currentWork.getLocalId() != null) {
            Cursor cursor = checkInOutLocationDao.queryLatestByWorkId(currentWork.getLocalId());
            // With no saved local id or no record, all four rows are hidden.
            if (cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(3)) {
                    Date checkInDate = DateUtils2.parseDate(cursor.getString(3));
                    // The date part is shown first (dateFormat2), then the time part (dateFormat).
                    checkInTimeText.setText(dateFormat2.format(checkInDate) + " " + dateFormat.format(checkInDate));
                } else {
                    checkInTimeRow.setVisibility(View.GONE);
                }
                if (!cursor.isNull(16)) {
                    lastLatitude = Double.parseDouble(cursor.getString(16));
                    checkInLongitude = Double.parseDouble(cursor.getString(17));
                    // Coordinates are shown underlined as "lat , long" to look like a link.
                    checkInLocationText.setText(Html.fromHtml("<u>" + cursor.getString(16) + " , " + cursor.getString(17)
                            + "</u>"));
                    // link blue
                    checkInLocationText.setTextColor(0xFF0000EE);
                } else {
                    // With no coordinates, the start location text stored for this record (keyed
                    // by its id in column 0) is shown instead, or the row is hidden.
                    if (checkInOutLocationDao.getStartLocation(cursor.getLong(0)) != null) {
                        checkInLocationText.setText(Html.fromHtml("<u>" + checkInOutLocationDao.getStartLocation(cursor.getLong(0)) + "</u>"));
                        checkInLocationText.setTextColor(0xFF0000EE);
                    } else {
                        checkInLocationRow.setVisibility(View.GONE);
                    }
                }
                if (!cursor.isNull(7)) {
                    Date checkOutDate = DateUtils2.parseDate(cursor.getString(7));
                    checkInTimeText2.setText(dateFormat2.format(checkOutDate) + " " + dateFormat.format(checkOutDate));
                } else {
                    // A missing check-out time hides the whole checkInDetailsLayout.
                    checkInDetailsLayout.setVisibility(View.GONE);
                }
                if (!cursor.isNull(18)) {
                    lastLongitude = Double.parseDouble(cursor.getString(18));
                    accuracyValue = Double.parseDouble(cursor.getString(19));
                    checkOutLocationText.setText(Html.fromHtml("<u>" + cursor.getString(18) + " , " + cursor.getString(19)
                            + "</u>"));
                    checkOutLocationText.setTextColor(0xFF0000EE);
                } else {
                    // The check-out side follows the same fallback, using the end location text.
                    if (checkInOutLocationDao.getEndLocation(cursor.getLong(0)) != null) {
                        checkOutLocationText.setText(Html.fromHtml("<u>" + checkInOutLocationDao.getEndLocation(cursor.getLong(0)) + "</u>"));
                        checkOutLocationText.setTextColor(0xFF0000EE);
                    } else {
                        checkOutLocationRow2.setVisibility(View.GONE);
                    }
                }
            } else {
                checkInTimeRow.setVisibility(View.GONE);
                checkInLocationRow.setVisibility(View.GONE);
                checkInDetailsLayout.setVisibility(View.GONE);
                checkOutLocationRow2.setVisibility(View.GONE);
            }
            // The cursor is closed on every path that opened one.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            checkInTimeRow.setVisibility(View.GONE);
            checkInLocationRow.setVisibility(View.GONE);
            checkInDetailsLayout.setVisibility(View.GONE);
            checkOutLocationRow2.setVisibility(View.GONE);
        }

    }


    @Override
    public void onResult(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String action, boolean isDirtyLocal) {
        // A null or empty action is ignored, so neither the dirty flag nor a sync is touched.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        this.isDirty2 = isDirtyLocal;
        onSyncRequested(action, checkInOutContinueOptionsDto, false, false, null);
    }

    /**
     * Renders the work's form in the form fragment. It returns without rendering when there is no
     * spec id, no spec, no form unique id, or no FormFragment with the wanted tag.
     */
    void openWorkForm() {
        if (workId2 == 0) {
            return;
        }
        WorkSpec workSpec = approvalService.getWorkSpec(workId2);
        if (workSpec == null) {
            return;
        }
        String formUniqueId = workSpec.getFormSpecUniqueId();
        if (formUniqueId != null) {
            TrackingController trackingController = null;
            String formEditMode = "formEdit";
            if (!isReadOnly) {
                formEditMode = "formView";
            }
            // The fragment must be a FormFragment and is then used through the TrackingController
            // interface.
            if (getSupportFragmentManager().findFragmentByTag(formEditMode) != null && getSupportFragmentManager().findFragmentByTag(formEditMode) instanceof FormFragment) {

                trackingController = (TrackingController) getSupportFragmentManager().findFragmentByTag(formEditMode);
            } else {
                return;
            }


            if (trackingController != null) {
                if (isReadOnly) {
                    // In edit mode a work with no form yet is rendered with local form id 0, which
                    // lets a new form be filled.
                    Long localFormId = currentWork.getLocalFormId();
                    if (localFormId == null) {
                        localFormId = 0L;
                    }
                    WorkSpec workSpec2 = approvalService.getWorkSpec(workId2);
                    FormSpec formSpec = formSpecRepo.getFormSpecByUniqueId(workSpec2.getFormSpecUniqueId());
                    if (formSpec != null) {
                        // When the form spec for the unique id is missing, the screen shows a
                        // toast and finishes instead of rendering.
                        trackingController.renderEditableForm(formSpec.getFormSpecId(), localFormId, isReadOnly, false, true, 0L, workId, endTime2);
                        // The rendered flag is what lets saveWorkData save the form later.
                        currentWork.setFormRendered(true);
                    } else {
                        Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                        this.finish();
                    }

                } else {
                    // In view mode a work without a local form id renders nothing.
                    if (currentWork.getLocalFormId() != null) {
                        WorkSpec workSpec2 = approvalService.getWorkSpec(workId2);
                        FormSpec formSpec = formSpecRepo.getFormSpecByUniqueId(workSpec2.getFormSpecUniqueId());
                        if (formSpec != null) {
                            trackingController.renderForm(formSpec.getFormSpecId(), currentWork.getLocalFormId(), isReadOnly, false, true, 0L, workId);
                            currentWork.setFormRendered(true);
                        } else {
                            Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                            this.finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the form inside the given database transaction and copies the result onto currentWork.
     * It returns false only when the fragment reports -1; when no form was rendered it does
     * nothing and returns true.
     */
    boolean saveWorkData(DatabaseWrapper db, boolean forCheckIn, String checkInAction) {
        if (currentWork.isFormRendered()) {
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                TrackingController trackingController = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
                if (trackingController != null) {
                    formLocalId = trackingController.saveForm(db, forCheckIn, true);
                }

                // -1 signals that the form was not saved
                if (formLocalId != null && formLocalId == -1) {
                    return false;
                }
            }
            // The assignee is read back from the saved form through the same db handle, and the
            // invitation state is reset to 0.
            Long assignedTo = attachmentManager.getAssignee(db, formLocalId);
            currentWork.setAssignedTo(assignedTo);
            currentWork.setInvitationState(0);
            currentWork.setLocalFormId(formLocalId);
            // A non-empty checkInAction is stored as the work-sharing employee ids; an empty one
            // keeps the earlier value.
            if (!TextUtils.isEmpty(checkInAction)) {
                currentWork.setWorkSharingEmpIds(checkInAction);
            }

            // Saving a rejected work clears its rejected state, the person who rejected it and the
            // rejection time.
            if (currentWork.isRejected()) {
                currentWork.setRejected(Boolean.FALSE);
                currentWork.setRejectedBy(null);
                currentWork.setRejectedTime(null);
            }
            // Sub-task links are written only when both the parent local id and the sub-task spec
            // id are non-zero.
            if (lastSyncTime != 0 && endTime != 0) {
                currentWork.setSubTaskParentWorkId(parentWorkRemoteId);
                currentWork.setSubTaskParentClientSideWorkId(lastSyncTime);
                currentWork.setSubTaskWork(Boolean.TRUE);
                currentWork.setWorkProcessSubTaskSpecId(endTime);
            }
        }
        return true;
    }


    /**
     * Runs on SYNC_DONE: it updates the work's rank count and, outside read-only mode, reloads the
     * tools drawer.
     */
    public class WorkRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentWork != null) {
                Integer rankCount = workService.getRankUpdateCount(currentWork.getLocalId());
                if (currentWork.getCurrentRankUpdateCount() != null) {
                    // The count only ever goes up, from 3 to 5 but never from 5 to 3, and a null
                    // current count is left unset.
                    if (currentWork.getCurrentRankUpdateCount() < rankCount) {
                        currentWork.setCurrentRankUpdateCount(rankCount);
                    }
                }
            }
            if (!isReadOnly) {
                if (historyAdapter != null) {
                    // Tools are queried again only while the right-hand drawer is open; selections
                    // are cleared before the new cursor is set, so stale checks are not kept.
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        Cursor historyCursor = historyRepository.queryTools(workId2, workId, currentWork.getApplicationNumber());
                        historyAdapter.clearSelections();
                        historyAdapter.setCursor(historyCursor);
                    }
                }
                // The loading indicator is turned off only outside read-only mode.
                setLoading(false);
            }
        }
    }


}
