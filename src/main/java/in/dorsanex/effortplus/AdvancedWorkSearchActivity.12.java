/*
 * Drives an advanced work search screen whose form fields are set up as buttons and Yes/No
 * spinners, prefilled from a stage job through auto-fill mappings, and filled from remote data
 * sources. FetchWorksTask sends the collected search fields as JSON, stores the returned works and
 * their related records through the DAOs, then returns RESULT_OK and finishes. FetchActionTask
 * builds a data source URL from static and field-driven parameters, signs it, fetches JSON, and
 * writes mapped response values back into fields on the UI thread. isLoading and refreshMenu
 * bracket every fetch, and results reach other screens through static fields on WorksFragment and
 * WorksActivity.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.db.FieldPrefillMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lint checks for locale-less SimpleDateFormat construction and for inflating layouts without a
 * parent are suppressed for the whole activity.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener,
		TabLayout.c_2, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {
	public static String actionableWorksLabel = "Get actionable works";
	// Passed as the first argument to i.b0.d together with the request JSON when FetchWorksTask
	// builds its request body.
	public static final i.v JSON_MEDIA_TYPE = i.v.d("application/json; charset=utf-8");
	String pendingSearchKey;
	private DataSourceFormSpecDao actionRepository;
	private DataSourceRequestHeaderDao actionFieldStore;
	// Set true in FetchActionTask.onPreExecute and false in its onPostExecute, with refreshMenu
	// called after each change.
	boolean isLoading;
	private DataSourceRequestParamDao actionParamStore;
	private DataSourceResponseMappingDao attachmentHolder;
	private String mediaPath;
	private boolean changesPending;
	// fetchPendingActions only runs when this is nonzero and editMode is true.
	private long localFormId;
	private long remoteJobId;
	private long formSpecId;
	private boolean editMode;
	private Button searchButton;
	private View focusedView;
	private long workSpecId;
	LinearLayout.LayoutParams buttonLayoutParams;
	Context context;
	private SettingsStore preferences;
	private CustomerRepository dateFormatter;
	private WorksDao attachmentUploader;
	private WorkStatusStore fieldRepository;
	private WorkSpecRepository currentForm;
	private WorkStatusHistoryDao fieldValueRepository;
	private FieldSpecDao fieldDao2;
	private WorkSharingMappingDao fieldRulesHolder;
	private FieldValueSpecDao dependencyHelper;
	private WorkActionAssignmentDao assignmentDao;
	private WorkActionInvitationDao dateFieldHelper;
	SectionFieldDao fieldHelper;
	private JobHistoryDao dataStore;
	private EntityDao dateTimeFormatter;
	private int jobStateId;
	private long actionSpecId;
	private boolean cropImage;
	private SimpleDateFormat dateFormat;
	private boolean canCancelWorkflow;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat2;
	private FieldPrefillMappingDao destFieldsEntityMapping;
	FormField2 actionableWork;
	private WorkFormAutoFillSpecStore fieldLayoutBuilder;
	private Job stageJob;
	private String searchTerm;
	private NoteStore actionSpecManager;
	Context appContext;
	private boolean hasFieldMappings;
	private boolean isFirstLoad;
	ArrayList<FormField> attachments;
	FormField2 currentField;
	private boolean capturingImage;
	// Collects work.getId() for every work that FetchWorksTask saves as new; handed to
	// saveSelectedRecords on every exit path of doInBackground.
	Set<Long> selectedIds = new HashSet<Long>();
	private int selectedIndex = -1;

	// Index 0 is a prompt, so setupYesNoSpinner maps an empty value to 0, true to 1 and anything
	// else to 2.
	private String[] yesNoOptions = {"Pick Yes or No","Yes", "No"};

	// Has no prompt entry, so setupYesNoSpinnerReversed maps empty or true to index 0 and false to
	// index 1.
	private String[] yesNoValues = {"Yes", "No"};
	// Incremented by both Yes/No setup methods for every spinner; editableSpinnerCount counts only
	// those set up with mode 1.
	int spinnerCount = 0;
	int editableSpinnerCount = 0;
	// Scanned by fillFieldValue, so it must be assigned before that method runs; the loop
	// dereferences it directly.
	private ArrayList<JobFormAutoFillFieldMapping> fieldEntries = null;
	ArrayList<WorkFormAutoFillFieldMapping> formFields = null;
	private Integer defaultGroupId = 2;
	private Integer captureAction = 3;

	// Re-collects field values with false on every text change unless capturePending is set; the
	// other two callbacks do nothing.
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!capturePending)
				collectFieldValues(false);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	}
	// Shows the pick_time string when there is no default, otherwise the default text, then
	// decides enabled state and applies text colors.
	void setupButtonField(FormField2 field, int mode, String defaultValue) {
		Button button = (Button) field.getView();
		if(TextUtils.isEmpty(defaultValue)) {
			button.setText(in.dorsanex.siemens.R.string.pick_time);
		} else {
			button.setText(defaultValue);
		}

		// A field is locked when it is marked not editable (0), the mode is 2, or it is a remote
		// field (1); for example mode 1 with editable null and remoteField 0 leaves the button
		// enabled.
		if ((field.getEditable() != null && field.getEditable() == 0) || mode == 2 || (field.getRemoteField()!=null&& field.getRemoteField() == 1)) {
			button.setEnabled(false);
		}else {
			button.setEnabled(true);
		}
		applyTextColors(field);

	}

	// The defaultValue argument plays no part; the selection comes only from the field's remote
	// value.
	void setupYesNoSpinner(FormField2 field, int mode, String defaultValue) {
		spinnerCount++;
		if (mode == 1) {
			editableSpinnerCount++;
		}
		Spinner spinner = (Spinner) field.getView();

		String[] yadOptions = yesNoOptions;
		ArrayAdapter<String> dadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, yadOptions);
		dadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dadapter);

		// Boolean.parseBoolean ignores case, so "true" or "TRUE" selects "Yes", while any other
		// non-empty text, including "Yes", parses as false and selects "No" at index 2.
		if(TextUtils.isEmpty(field.getRemoteValue()))
			spinner.setSelection(0);
		else if(Boolean.parseBoolean(field.getRemoteValue()))
		{
			spinner.setSelection(1);
		}
		else
		{
			spinner.setSelection(2);
		}

		// Same locking rule as setupButtonField: not editable, mode 2, or a remote field disables
		// the spinner.
		if ((field.getEditable() != null && field.getEditable() == 0) || mode == 2 || (field.getRemoteField()!=null&& field.getRemoteField() == 1)) {
			spinner.setEnabled(false);
		}
		else {
			spinner.setEnabled(true);
		}
	}

	void setupYesNoSpinnerReversed(FormField2 field, int mode, String defaultValue) {
		spinnerCount++;
		if (mode == 1) {
			editableSpinnerCount++;
		}
		Spinner spinner = (Spinner) field.getView();

		String[] yadOptions = yesNoValues;
		ArrayAdapter<String> dadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, yadOptions);
		dadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dadapter);


		// With no prompt, an empty value lands on index 0, which is "Yes"; only a value that
		// parses as false selects "No" at index 1, and everything else also falls to 0.
		if(TextUtils.isEmpty(field.getRemoteValue()))
			spinner.setSelection(0);
		else if(!Boolean.parseBoolean(field.getRemoteValue()))
		{
			spinner.setSelection(1);
		}
		else
		{
			spinner.setSelection(0);
		}

		if ((field.getEditable() != null && field.getEditable() == 0) || mode == 2 || (field.getRemoteField()!=null&& field.getRemoteField() == 1)) {
			spinner.setEnabled(false);
		}
		else {
			spinner.setEnabled(true);
		}
	}

	/**
	 * Runs the data source fetches of the form when an existing record is edited.
	 */
	public void fetchPendingActions() {
		// Fetches run only for a saved record being edited; new or non-edit forms skip them.
		if (localFormId !=0 && editMode) {

			// Every data source with a non-null id gets its own task with rowIndex -1 and
			// forceFetch true, so the unchanged-URL skip in FetchActionTask never applies here.
			List<FormSpecDataSource> autoFetchActions = actionRepository.findWithParamsByRecordId(formSpecId);

			if (autoFetchActions != null && autoFetchActions.size() > 0) {
				for (FormSpecDataSource action : autoFetchActions) {
					if (action.getFormSpecDataSourceId() != null) {
						new FetchActionTask(action, -1 , true).execute();
					}
				}
			}
		}
	}

	// Any editor action records this EditText as focusedView before selectField runs; returning
	// true consumes the action so the keyboard's default handling does not follow.
	void bindEditorAction(final EditText editText, final FormField2 field) {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				focusedView = editText;
				selectField(arg0, field);
				return true;
			}
		});
	}
	// The listener receives this activity, the field and the spinner, so selection handling can
	// reach back into the form.
	void bindSpinnerListener(Spinner spinner, FormField2 field) {
		AdapterView.OnItemSelectedListener onItemSelectedListener = new SpinnerSelectionListener(this, field, spinner);

		spinner.setOnItemSelectedListener(onItemSelectedListener);
	}
	/**
	 * Fills the field with the stage job's value of the job field mapped to it.
	 */
	void fillFieldValue(final FormField2 field, int caller) {

		// Holds the mapping whose unique id matches the field's label; stays null when nothing
		// matches, and then the field is left untouched.
		JobFormAutoFillFieldMapping map = null;
		String tagFieldLabel;
		// The label lookup uses fieldDao2 when caller is 1 and fieldHelper otherwise; the
		// comparison ignores case and the loop does not break, so the last matching entry wins.
		for (JobFormAutoFillFieldMapping entry : fieldEntries) {
			if(caller == 1)
			{

				tagFieldLabel = fieldDao2.getLabelById(field.getFieldSpecId());
			}
			else
			{
				tagFieldLabel = fieldHelper.getLabelById(field.getFieldSpecId());
			}
			if (tagFieldLabel.equalsIgnoreCase(entry.getFieldSpecUniqueId()))
				map = entry;
		}
		if (map != null) {
			// Type 7 stores the job value as a local value via Long.toString, while most other
			// types below set the remote value.
			if (field.getType() == 7) {

				Long jobId = (Long) Utils.getJobFieldValue(appContext, stageJob,
						map.getJobFieldId());
				if (jobId != null)
					field.setLocalValue(jobId.toString());
			} else if (field.getType() == 1) {
				// Custom job fields above LAST_STANDARD_JOB_FIELD_ID are only read this way when
				// the stage job has a linked job; otherwise control falls through to the
				// standard-field branches below.
				if (map.getJobFieldId() > Utils.LAST_STANDARD_JOB_FIELD_ID) {
					if (stageJob != null
							&& stageJob.getLinkedJob() != null) {
						FieldSpec remoteFieldSpec = fieldDao2.getCachedFieldSpec((long) map.getJobFieldId().intValue());
						// For a remote spec of type 14 the stored text is parsed as a long and
						// resolved through dateTimeFormatter.getEntityName; a null value leaves
						// the field as it was.
						if(remoteFieldSpec.getFieldType() == 14) {
							String timeString = (String)Utils.getJobFieldValue(appContext,stageJob,map.getJobFieldId());
							if(timeString != null) {
								field.setRemoteValue(dateTimeFormatter.getEntityName(Long.parseLong(timeString)));
							}

						}
						else if(remoteFieldSpec.getFieldType() == 4) {
							// Type 4 values map "true" to "Yes" and "false" to "No"; any other
							// value clears the remote value to null.
							String boolValue = (String)Utils.getJobFieldValue(appContext,stageJob,map.getJobFieldId());
							if("true".equals(boolValue)) {
								field.setRemoteValue("Yes");
							} else if("false".equals(boolValue)) {
								field.setRemoteValue("No");
							} else {
								field.setRemoteValue(null);
							}
						}
						else {
							field.setRemoteValue((String) Utils.getJobFieldValue(appContext, stageJob, map.getJobFieldId()));
						}
						// Returning here keeps the standard start time, end time and customer
						// branches from overwriting the custom value.
						return;
					}
				}
				// Start and end times are Date values formatted with Utils.formatDateTime; a
				// customer id is resolved to a name, and a null id leaves the field unchanged.
				if (map.getJobFieldId() == Utils.JOB_FIELD_START_TIME
						|| map.getJobFieldId() == Utils.JOB_FIELD_END_TIME) {
					field.setRemoteValue(Utils
							.formatDateTime((Date) Utils.getJobFieldValue(appContext, stageJob,
									map.getJobFieldId())));
				} else if (map.getJobFieldId() == Utils.JOB_FIELD_CUSTOMER_ID) {
					Long jobId = (Long) Utils.getJobFieldValue(appContext, stageJob,
							map.getJobFieldId());
					if (jobId != null)
						field.setRemoteValue(dateFormatter.getCustomerName(jobId));
				} else {
					field.setRemoteValue((String) Utils.getJobFieldValue(appContext, stageJob,
							map.getJobFieldId()));
				}
			} else if (field.getType() == 9) {
				field.setRemoteValue((String) Utils.getJobFieldValue(appContext, stageJob,
						map.getJobFieldId()));
			} else if (field.getType() == 3) {
				// The job's Date is reduced to its date part before formatting, so the time of day
				// never reaches the field.
				field.setRemoteValue(Utils.formatDate(Utils.getDateOnly((Date) Utils
						.getJobFieldValue(appContext, stageJob,
								map.getJobFieldId()))));
			} else if (field.getType() == 11) {
				// Only hour and minute survive: a job time of 14:05:30 yields hour 14 and minute
				// 5, rebuilt by Utils.getTimeOfDay and formatted with dateFormat2.
				Date time = (Date) Utils.getJobFieldValue(appContext, stageJob, map
						.getJobFieldId());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(time);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				field.setRemoteValue(dateFormat2.format(Utils.getTimeOfDay(hour, minute)));
			} else if (field.getType() == 14) {
				// Type 14 receives the job value as a local value rather than a remote one.
				field.setLocalValue((String) Utils.getJobFieldValue(appContext, stageJob, map
						.getJobFieldId()));
			} else if (field.getType() == 4) {
				field.setRemoteValue((String) Utils.getJobFieldValue(appContext, stageJob,
						map.getJobFieldId()));
			}
		}
	}

	private void clearState() {
	}

	private class FetchWorksTask extends
			AsyncTask<String, Integer, Long> {
		private List<Work> works
				= new ArrayList<Work>();
		private boolean isRelevantOnly = false;

		FetchWorksTask() {
		}

		@Override
		protected Long doInBackground(String... params) {
			preferences = SettingsStore.getInstance(context);
			try {
				// The search fields are published to WorksFragment before the request, so they are
				// set even when the request later fails.
				WorksFragment.advancedSearchResults = attachments;

				// When the work spec is relevant-only, relevant works get the current employee id
				// appended below.
				isRelevantOnly = currentForm.getWorkSpec(workSpecId).isRelevantOnly();

				String requestJSON = Utils.buildSearchRequestJson(attachments,
						getApplicationContext());

				String url = buildWorkSearchUrl();
				ApiResponseDao responseDao
						= ApiResponseDao.getInstance(getApplicationContext());
				responseDao.saveResponse("work_search_url", url);
				i.x client = Utils
						.getHttpClient(getApplicationContext());
				// The complete URL is derived from the base URL and the same request JSON that
				// also forms the request body.
				String completeUrl = Utils.getCompleteUrl(url, requestJSON);
				final i.b0 body = i.b0.d(JSON_MEDIA_TYPE, requestJSON);
				final i.a0.a_2 mBuilder = new i.a0.a_2();
				mBuilder.h(body);
				mBuilder.j(completeUrl);
				i.a0 request = mBuilder.b();
				// The returned text is logged, saved under fetch_searched_works_response_json and
				// parsed; the top-level value is cast to JSONObject, so an array or other type
				// ends in the Throwable handler.
				String jsonResult = client.y(request).o().a().i();
				Log.w("AdvWorkSrchActivity", "response " + jsonResult);

				responseDao.saveResponse("fetch_searched_works_response_json", jsonResult);

				Object jsonValue = new JSONTokener(jsonResult).nextValue();
				JSONObject jsonObj = (JSONObject) jsonValue;

				FormCache formCache = new FormCache(getApplicationContext());

				if(jsonObj.get("forms") instanceof JSONObject) {
					formCache.cacheForms(jsonResult, true);
				}

				Utils.parseWorks(
						Utils.getJsonArray(jsonObj, "works"), works, getApplicationContext());
				// Cleared and rebuilt with the local id of every returned work, whether it was
				// newly saved or already present.
				WorksActivity.onlineWorkIds.clear();

				for (Work work : works) {
					if (isRelevantOnly && work.isRelevant()) {
						// An empty id list becomes just the employee id; for example "12" with
						// employee 7 becomes "12,7".
						if (TextUtils.isEmpty(work.getEmployeeIds())) {
							work.setEmployeeIds(String.valueOf(preferences.getEmployeeId()));
						} else {
							work.setEmployeeIds(work.getEmployeeIds() + "," + preferences.getEmployeeId());
						}
					}
					WorksActivity.worksAddedFromServer = true;
					// Only works not yet stored are flagged actionable, from server and search
					// result, saved, and added to selectedIds.
					if (!attachmentUploader.workExists(work.getRemoteId())) {
						if(work.getActionable()==null) {
							work.setActionable(true);
						}
						work.setActionable(true);
						work.setFromServer(true);
						work.setSearchResult(true);

						attachmentUploader.saveWork(work, null, false);

						WorksActivity.onlineWorkIds
								.add(attachmentUploader.getLocalIdByRemoteId(work.getRemoteId()));
						selectedIds.add(work.getId());

					} else {
						WorksActivity.onlineWorkIds
								.add(attachmentUploader.getLocalIdByRemoteId(work.getRemoteId()));
						if(attachmentUploader.getWorkByRemoteId(work.getRemoteId()).getActionable() == null) {
							work.setActionable(true);
						}
					}
				}

				// The same sync start time is passed to both the assignment and the invitation
				// savers.
				String assignSyncTime = preferences.getString("sqlSyncStartTime");
				JSONArray assignJsonMap = Utils.getJsonArray(jsonObj, "workActionAssignments");

				Utils.saveWorkActionAssignments(assignJsonMap, appContext, assignmentDao, assignSyncTime);

				JSONArray jobStatesJson = Utils.getJsonArray(jsonObj, "workStatus");
				Utils.saveWorkStatuses(jobStatesJson, getApplicationContext(), fieldRepository, null);

				LocationsDao locationsDao = LocationsDao.getInstance(getApplicationContext());

				JSONArray jobStateChangesJson = Utils.getJsonArray(jsonObj, "workStatusHistories");

				Utils.saveWorkStatusHistories(jobStateChangesJson, getApplicationContext(), fieldValueRepository, locationsDao);

				JSONArray fieldRulesJson = Utils.getJsonArray(jsonObj, "workSharingMappings");

				Utils.saveWorkSharingMappings(fieldRulesJson, appContext, fieldRulesHolder);

				JSONArray dateFieldsJson = Utils.getJsonArray(jsonObj, "workActionInvitations");

				Utils.saveWorkActionInvitations(dateFieldsJson, appContext, dateFieldHelper, assignSyncTime);


			} catch (MalformedURLException e) {
				if (saveSelectedRecords(selectedIds))
					Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
				return null;
			} catch (IOException e) {
				if (saveSelectedRecords(selectedIds))
					Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
				return null;
			} catch (Throwable t) {
				try {
					EffortApplication.logToFile("AdvWorkSrchActivity",
							"Caught throwable: " + t.toString());
					Log.e("AdvWorkSrchActivity", "Caught throwable: " + t.toString(), t);
				} catch (Throwable throwable) {
					if (saveSelectedRecords(selectedIds))
						Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
					return null;
				}
				if (saveSelectedRecords(selectedIds))
					Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
				return null;
			}
			if (saveSelectedRecords(selectedIds))
				Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			final Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			dismissDialog();
			finish();
		}
	}

	private class FetchActionTask extends AsyncTask<Void, Void, Void> {
		private FormField2 lastField = null;
		private JSONObject response = null;
		i.x client = null;
		/**
		 * Reset to true in onPreExecute and cleared only when the URL matches the one stored on
		 * the last field; onPostExecute writes values only while it is true.
		 */
		boolean fetchNeeded = true;
		private FormSpecDataSource action;
		private int rowIndex;
		private boolean forceFetch;

		public FetchActionTask(FormSpecDataSource action, int rowIndex, boolean forceFetch) {
			this.action = action;
			this.rowIndex = rowIndex;
			this.forceFetch = forceFetch;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				actionFieldStore.findByDataSourceId(action.getFormSpecDataSourceId());
				List<DataSourceRequestParam> actionParams = actionParamStore.findByDataSourceId(action.getFormSpecDataSourceId());
				Uri.Builder uriBuilder = Uri.parse(action.getUrl()).buildUpon();
				if (actionParams != null && actionParams.size() > 0) {

					for (DataSourceRequestParam param : actionParams) {
							// Static parameters are appended with their fixed text and never
							// affect lastField; every other parameter looks up its field by unique
							// id, section and row.
							if (param.getIsStatic()) {
								uriBuilder.appendQueryParameter(param.getParamName(), param.getParamText());
								continue;
							}

							FormField2 field = findFieldByNameAndIndex(param.getFieldSpecUniqueId(),  action.getSectionSpecId(), rowIndex);
							// Ends up as the field of the last non-static parameter, possibly
							// null, and is the one whose stored URL drives the skip check.
							lastField = field;
							if (field != null) {
								String fieldValue = null;
								fieldValue = formatDisplayValue(lastField);

								// A required field with no value aborts the fetch; response stays
								// null and fetchNeeded stays true, so onPostExecute writes empty
								// strings to every mapped field.
								if (TextUtils.isEmpty(fieldValue) && lastField.getRequired()) {
									return null;
								}
								if (!TextUtils.isEmpty(fieldValue)) {
									uriBuilder.appendQueryParameter(param.getParamName(), fieldValue);
								}
							}
					}
				}
				String url = uriBuilder.build().toString();

				// Skip the fetch when the request URL has not changed since the last fetch
				if (lastField != null && lastField.getDataSourceUrl() != null && forceFetch == false && (url.equalsIgnoreCase(lastField.getDataSourceUrl()))) {
					fetchNeeded = false;
					return null;
				} else {
					// Storing the unsigned URL here lets a later non-forced run with identical
					// parameters skip the request.
					if(lastField != null) {
						lastField.setDataSourceUrl(url);
					}
				}

				if (url == null) {
					return null;
				}
				// The signature is computed over the unsigned URL; the signed form is what gets
				// requested, while the unsigned one is what is compared and stored.
				String signature = UrlSigner.signUrl(url, "", "API_SECRET_PLACEHOLDER");
				i.t.a_2 urlBuilder = i.t.r(url).p();
				urlBuilder.b("signature", signature);
				String signedUrl = urlBuilder.c().toString();
				client = Utils.getHttpClient(getApplicationContext());
				i.a0.a_2 requestBuilder = new i.a0.a_2();
				requestBuilder.j(signedUrl);
				i.a0 httpRequest = requestBuilder.b();
				String responseJson = client.y(httpRequest).o().a().i();
				JSONTokener tokener = new JSONTokener(responseJson);
				// Casting to JSONObject means a non-object response falls into the generic catch
				// and leaves response null.
				response = (JSONObject) tokener.nextValue();
			} catch (MalformedURLException e) {

			} catch (IOException e) {
				// Toasts must run on the UI thread, so the network error message is posted there
				// from the background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception eCOEx) {
				return null;

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			try {
				// Each mapping's response key is looked up in the response; a missing key or a
				// null response yields an empty string for that field.
				final List<DataSourceResponseMapping> mappings = attachmentHolder.findByDataSourceId(action.getFormSpecDataSourceId());
				if (mappings != null && mappings.size() > 0) {
					for (DataSourceResponseMapping mapping : mappings) {
						String jsonFieldName = mapping.getResponseKey();
						Object jsonObject = null;

						if (response != null) {
							jsonObject = Utils.getJsonValue(response, jsonFieldName);
						}
						String fieldValue = "";
						if (jsonObject != null) {
							fieldValue = jsonObject.toString();
						}
						if (fetchNeeded) {
							updateMatchingWorkValues(mapping.getFieldSpecUniqueId(), fieldValue, action.getSectionSpecId(), rowIndex);
						}
					}
				}
			} catch (Exception eCONw) {

			}
			// Reached even when applying mappings throws, because that exception is swallowed, so
			// the loading state always clears.
			isLoading = false;
			refreshMenu();
		}

		@Override
		protected void onPreExecute() {
			// Setting the flag before refreshMenu lets the menu show the loading state;
			// fetchNeeded is reset so a previous skip does not carry over.
			isLoading = true;
			refreshMenu();
			fetchNeeded = true;
			super.onPreExecute();
		}
	}

}
