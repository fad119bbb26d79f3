/*
 * Shows one task's details screen and keeps its local copy up to date with the server. A
 * background WorkDetailsTask resolves the task's local and remote ids from the stored record and
 * marks it read. When the record is cached, it downloads the full details and stores the work, its
 * status, status history, form mappings and sharing mappings. It then returns to the UI thread,
 * which loads the details from local storage, opens the form and, in check-in mode, shows the
 * action dialog. Receivers dismiss the sync progress dialog and restore the check-in switch when a
 * location fetch is cancelled. The id fields are written on the background thread before the UI
 * thread reads them.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.PreferenceStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*|*| This class is used to display details of a task. **|*/
public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener,WorkSyncCallback,
        CompoundButton.OnCheckedChangeListener, LocationCallbacks, e.a.a.a0.b_2 {




    private static String cachedTag;



    private boolean actionPending;

    private String currentStatus;
    Long formLocalId;
    /**
     * Local id of the work; 0 means unknown, and WorkDetailsTask may fill it in from the remote id
     * or from the saved details.
     */
    private long workId;
    /**
     * Work spec id copied from whichever work record WorkDetailsTask last read or saved.
     */
    private long workId2;
    /**
     * 0 when unknown; WorkDetailsTask derives it from the local record, and a null remote id
     * becomes 0.
     */
    private long parentWorkId;//remote id of the work
    private String workName;
    private long validationsActionSpecId;
    private boolean isReadOnly;
    private boolean checkInMode;
    //views
    private TextView alertView;
    private ImageView alertIcon;
    private ImageView completedActionsArrow;
    private LinearLayout contentLayout;
    private TextView createdByView;
    /**
     * Reset to false each time WorkDetailsTask finishes loading.
     */
    private boolean detailsCollapsed;
    private ImageView headerIcon;
    private Button discardButton;
    private Button submitButton;
    private TextView checkInLabel;
    private SwitchCompat checkInSwitch;
    private RelativeLayout bottomBar;
    private ProgressBar loadingBar;
    //fragments
    private WorkDetailsFragment detailsFragment;
    private WorkHistoryFragment historyFragment;
    private WorksDao workService;
    private LocationsDao dataHelper;
    private PreferenceStore preferences;
    private WorkStatusHistoryDao actionHistoryLoader;
    WorkSyncCallback callback;
    private WorkAttachmentFormMappingDao attachmentRepository;//attachment
    private WorkSharingMappingDao attachmentRepo2;//sharing
    private FormSpecDao formSpecRepo;
    private WorkActionSpecDao actionSpecRepository;
    private WorkStatusDao statusRepository;
    private Double accuracyValue;
    private Double lastLatitude,lastLongitude;
    private ProgressBar progressBar;
    private boolean assignSharingEnabled;
    private long deviationsActionSpecId;
    private String deviationsFormFieldSpecUid;
    private String deviationsTargetValue;
    private long accountantFeedbackActionSpecId;
    private  String fieldNameTwo,fieldValueTwo;
    private FieldSpecDao customerDao;
    private SimpleDateFormat dateFormat2;
    private ProgressDialog progressDialog;
    private Work currentWork;
    /**
     * Shared by every details request; paired with the parameter JSON when WorkDetailsTask builds
     * the request body.
     */
    public static final i.v JSON_MEDIA_TYPE = i.v.d("application/json; charset=utf-8");
    private Work originalWork;
    boolean isDirty2;
    private List<FormSpec> actionList;

    private  TextView checkInTimeText;

    RecyclerView recyclerView;
    private boolean dispatched;
    /**
     * Dismisses the sync progress dialog once a sync-done broadcast arrives.
     */
    class SyncDoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {



                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Cleared so a later broadcast or null check sees that no dialog is open.
                        progressDialog = null;
                    }
                }
            } catch (Exception e) {
            }


        }
    }
    /*|*| AsyncTask to load the task details asynchronously. **|*/
    private class WorkDetailsTask extends AsyncTask<String, Integer, Long> {
        /**
         * Kept only so onPostExecute can pass it to loadWorkDetails after the background work
         * ends.
         */
        Bundle bundle;

        public WorkDetailsTask(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Builds the base URL plus "service/work/details/all/<remoteId>/<employeeId>", then adds
         * auth parameters. For example, remote id 42 with employee "7" yields a path ending
         * "details/all/42/7". assignWorkSharing is "1" only when both the screen flag and the
         * work's sharing flag are true, otherwise "0".
         */
        private String buildDetailsUrl(long remoteWorkId) {
            Uri.Builder urlBuilder = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon()
                    .appendEncodedPath(
                            "service/work/details/all/" + remoteWorkId + "/"
                                    + preferences.getString("employeeId"));
            AppUtils.addAuthParams(getApplicationContext(), urlBuilder, true);
            urlBuilder.appendQueryParameter("assignWorkSharing", assignSharingEnabled && currentWork.getWorkSharingEnabled() ? "1" : "0");
            return urlBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... uri) {
            if (workId != 0) {
                // Marked read before any network call, so this holds even when the download is
                // skipped or fails.
                workService.setRead(workId, true);
            }
            //fetch configured action spec ids

          accountantFeedbackActionSpecId=preferences.getLongOr("key_slate_accountant_feedback_action_spec_id",2152L);
           deviationsActionSpecId=preferences.getLongOr("key_slate_deviations_action_spec_id",2151L);
           deviationsFormFieldSpecUid=preferences.getStringOr("key_slate_deviations_action_form_field_spec_uid","39adaa00-df1c-401b-845e-ab242243ccf6");
           deviationsTargetValue=preferences.getStringOr("key_target_value_of_slate_deviations_action_form_field","true");
           validationsActionSpecId=preferences.getLongOr("key_slate_validations_action_spec_id",2149L);
           fieldNameTwo=preferences.getStringOr("key_slate_validations_action_form_field_spec_uid","7c768c91-ebba-42a7-9f34-bb1926071c53");
           fieldValueTwo=preferences.getStringOr("key_target_value_of_slate_validations_action_form_field","true");
            try {
                Work syncWork = null;
                // The local id is tried first to learn the remote id and spec id of the work.
                if (workId != 0) {
                    syncWork = workService.getWork(workId);
                    if (syncWork != null) {
                        parentWorkId = (syncWork.getRemoteId() == null ? 0 : syncWork.getRemoteId());
                        workId2 = syncWork.getWorkSpecId();
                    }
                }
                // With a remote id known, the record is re-read by remote id and replaces
                // syncWork. If no row matches, syncWork becomes null, the skip check below is
                // false, and the download still runs.
                if (parentWorkId != 0) {
                    syncWork = workService.getWorkByRemoteId(parentWorkId);
                    if (syncWork != null) {
                        workId2 = syncWork.getWorkSpecId();
                    }
                }

                // Skip the download while the local work has no remote id or is not cached.
                if ((syncWork != null && syncWork.getRemoteId() == null || (syncWork != null && syncWork
                                .isCached() != null && syncWork.isCached() == false))
                        || (syncWork != null && syncWork.isCached() == null)) {
                    // When only the remote id was known, the local id is looked up from it so the
                    // UI can load the record; syncWork is non-null here because the skip condition
                    // requires it.
                    if (workId == 0 && workId2 == 0 && parentWorkId != 0) {
                        workId = workService.getLocalIdFromRemote(parentWorkId);
                        workId2 = syncWork.getWorkSpecId();
                    }
                    // Nothing is downloaded, but onPostExecute still runs and shows whatever is
                    // stored locally.
                    return null;
                }

                String url = AppUtils.fetchOrDefault(buildDetailsUrl(parentWorkId), "");

                ApiResponseDao responseDao=ApiResponseDao.getInstance(getApplicationContext());
                // The URL is saved first. Request and response are saved only after the call
                // returns, so a failed call leaves only the URL on record.
                responseDao.saveResponse("work_details_url",url);


                //post the request json
                String paramsJson = AppUtils.buildRequestJson(getApplicationContext());
                i.x client = AppUtils.buildHttpClient(getBaseContext());
                i.b0 body = i.b0.d(JSON_MEDIA_TYPE, paramsJson);
                i.a0.a_2 builder = new i.a0.a_2();
                builder.h(body);
                builder.k(i.t.r(url));
                // Runs synchronously on the background thread; any IOException jumps to the toast
                // handler below.
                String response = client.y(builder.b()).o().a().i();

                responseDao.saveResponse("work_details_request_json",paramsJson);
                responseDao.saveResponse("work_details_response_json",response);



                //check the json
                Object json = new JSONTokener(response).nextValue();
                JSONObject jsonObject = null;
                if (json instanceof JSONObject) {
                    jsonObject = (JSONObject) json;
                } else {
                    return null;
                }


                FormCache formCache=new FormCache(getApplicationContext());


                // The raw response is cached as a whole before its parts are parsed and stored.
                formCache.cacheResponse(response,false);

                // Save details
                Work workDetails = Work.fromJson(AppUtils.getJsonObject(jsonObject, "work"), getApplicationContext(), true);
                if (workDetails != null) {
                    // For an online or unassigned current work the server copy is not stored, and
                    // neither are the status, history or mappings that follow.
                    if (currentWork != null) {
                        if (currentWork.isOnlineWork() || !currentWork.isWorkAssigned()) {
                            return null;
                        }
                    }
                    // After saving, the ids are taken from the saved record so onPostExecute loads
                    // the refreshed work.
                    int updatedCount = workService.saveWorkDefault(workDetails, null, true);
                    workId = workDetails.getLocalId();
                    workId2 = workDetails.getWorkSpecId();
                    // Only when rows changed and a prior local record existed: sharing mappings
                    // for that remote id are cleared before the new ones are stored below. Each
                    // reminder field that has remarks is rescheduled.
                    if (updatedCount > 0 && syncWork != null) {
                        attachmentRepo2.deleteByRemoteWorkId((syncWork.getRemoteId()));
                        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
                        ArrayList<Long> reminderFieldIds = fieldsDao.getReminderFieldIds(syncWork.getLocalFormId());
                        if (reminderFieldIds != null) {
                            for (Long fieldId : reminderFieldIds) {
                                FormField field = fieldsDao.getFieldById(fieldId);
                                String reminderRemarksValue = fieldsDao.getReminderRemarksValue(field);
                                if (reminderRemarksValue != null) {
                                    // The field's remote value is used as the reminder time.
                                    String reminderTime = field.getRemoteValue();
                                    AppUtils.scheduleReminder(getApplicationContext(),
                                            reminderTime,
                                            reminderRemarksValue,
                                            syncWork.getCreatedTime(),
                                            syncWork.getWorkSpecId());
                                }
                            }
                        }
                    }
                }
                if (jsonObject == null) {
                    return null;
                }
                // Save status
                Object statusJson = jsonObject.opt("workStatus");
                // A JSON null from opt prints as "null", so this skips an explicit null status as
                // well as a missing one.
                if (statusJson != null && !statusJson.toString().equalsIgnoreCase("null")) {
                    WorkStatusDto status = WorkStatusDto.fromJson(
                            (JSONObject) statusJson, getApplicationContext());
                    if (status != null) {
                        statusRepository.saveWorkStatus(status, null);
                    }
                }
                // Save status history
                AppUtils.saveStatusHistories(
                        AppUtils.getJsonArray(jsonObject, "workStatusHistories"),
                        getApplicationContext(),
                        actionHistoryLoader,
                        dataHelper);
                // Save form mappings
                AppUtils.saveFormMappings(
                        AppUtils.getJsonArray(jsonObject, "workFormMaps"),
                        getApplicationContext(),
                        attachmentRepository);
                // Save sharing mappings
                AppUtils.saveSharingMappings(
                        AppUtils.getJsonArray(jsonObject, "workSharingMappings"),
                        getApplicationContext(),
                        attachmentRepo2);
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // doInBackground runs off the UI thread, so the toast is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch notes due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            } catch (ParseException e) {
            }
            // The result is always null; onPostExecute does not depend on it.
            return null;
        }

        @Override
        protected void onPostExecute(final Long bytes) {
            super.onPostExecute(bytes);
            // Runs whether the download succeeded, was skipped or failed, always reading from
            // local storage.
            loadWorkDetails(bundle);
            detailsCollapsed = false;
            loadingBar.setVisibility(View.GONE);
            openWorkForm();

            // In check-in mode the action dialog opens only after the details and form are ready.
            if (checkInMode) {
                showActionDialog();
            }
        }
    }







    /**
     * Static so the fragment manager can recreate it without an outer instance; the title resource
     * id travels in the arguments for the same reason.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        public static ConfirmDialogFragment newInstance(int title) {
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton(R.string.alert_dialog_save,
                            new DialogInterface.OnClickListener() {
                                // Assumes the hosting activity is a WorkActivity; the cast fails
                                // under any other host.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((WorkActivity) getActivity()).showSaveOptionsDialog();
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_discard,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((WorkActivity) getActivity()).exitWorkScreen();
                                }
                            }
                    )
                    .create();
            // Only an outside touch is blocked, so the user must pick save or discard from the
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /*|*| BroadcastReceiver that restores the check-in switch when fetching the location is cancelled. **|*/
    public class LocationCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the location-cancel action, and never on a read-only screen.
            if (action.equalsIgnoreCase("actionLocationCancel") && !isReadOnly) {
                // If this work is the checked-in one (and the id is non-zero), the switch goes
                // back to checked with a check-out label; otherwise it goes to unchecked with a
                // check-in label.
                if (AppUtils.matchesId(workId, preferences.getLong("checkInWork")) &&
                        workId != 0) {
                    // The listener is detached so setChecked does not call onCheckedChanged and
                    // start another check-in or check-out. It is reattached afterwards.
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(true);
                    checkInLabel.setText(R.string.check_out);
                    checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                } else {
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(false);
                    checkInLabel.setText(R.string.check_in);
                    checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                }
            }
        }
    }


}
