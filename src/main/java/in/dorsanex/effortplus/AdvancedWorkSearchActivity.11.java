/*
 * Shows a form's fields as search criteria for works and returns or runs the search from the
 * options menu. Depending on the work spec's online-search flag and the "offlineTab" extra, it
 * either hands the criteria straight back with finishWithResult or shows a loading dialog and
 * starts FetchWorksTask. Helper methods build and refresh the field widgets: spinners, time
 * buttons, multi-pick value lists and media button rows. They share activeField, which pickers and
 * time dialogs use to send their result back to the right field. The ongoingLoad flag stops the
 * text watcher from collecting values during a load. onSaveInstanceState and onResume carry the
 * edit state and any visible progress dialog across recreation.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.siemens.R;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

	// Held in saveTiming and written to the saved state under the key "validationMode".
	public enum SaveTiming {
		AfterSaveButtonClick, BeforeSaveButtonClick
	}

	// Passed to refreshWithSource and loadForm; the code here only ever passes FromNormal.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	}

	// While true, FieldChangeWatcher ignores text changes, so text set by the code during a load
	// is not collected back as user input.
	private boolean ongoingLoad;

	private long localFormId;
	private long remoteFormId;
	private long formSpecId;
	Context appContext;
	private long actionSpecId;
	private boolean editMode;
	private SimpleDateFormat dateFormat2;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private TextView progressTextView;
	private TaggedTimePickerDialog networkStatus;
	private boolean processingOnlineForm;
	private boolean isSubmitting;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean hasFieldMappingCriteriaEnabledForWorkActions;
	private boolean hasFieldMappings;
	// Counts populateSpinner calls made with type 1.
	int countryLoadCount = 0;
	private String pendingSearchKey;
	// The field whose picker or dialog is open, or whose sub-view focus must be restored.
	// onTimeSet writes its result here, and it is saved under "pickerViewField".
	FormField2 activeField;
	// Incremented on every populateSpinner call, whatever the type.
	int currentSectionIndex = 0;
	private ProgressDialog progressDialog;
	Handler handler;
	private ArrayList<JobFormAutoFillFieldMapping> fieldEntries = null;
	private ArrayList<WorkFormAutoFillFieldMapping> formFields = null;
	// Sub-view ids of the view, delete, capture and pick buttons of a media field
	private Integer primaryIndex = 1;
	private Integer defaultGroupId = 2;
	private Integer captureAction = 3;
	private Integer choiceFieldType = 4;
	// Together with focusRequiredFields, decides whether a change to a field that other fields
	// depend on for visibility or filtering triggers a full refresh.
	boolean extraFieldsEnabled;
	private List<FieldSpec> formFieldList;
	private ArrayList<FormField2> currentFields;
	private ArrayList<FormField2> originalFields;
	private EntityDao dateTimeFormatter;
	private EmployeeDao choiceRepo;
	private FieldSpecDao fieldDao2;
	private FieldValueSpecDao dependencyHelper;
	private AutoFillMappingStore formStore;
	private FormRepository draftRepository;
	private WorkSpecRepository workSpecRepository;
	private FormSpecDao fieldDao;
	SectionFieldDao fieldHelper;

	private Job stageJob;
	private Job followUpJob;
	private Work followUpWork;
	private long followUpWorkStatusId;
	private String mediaPath;
	Set<Long> selectedIds = new HashSet<Long>();
	private int selectedIndex = -1;
	Context context;
	private long workSpecId;
	private long workLocalFormId;
	private int jobStateId;
	// Saved whole into the instance state under "cachedFilteringResults".
	HashMap<String, StringListHolder> cachedFilteringResults;
	// Set by the regularSearch and globalSearch menu items, which also store "false" or "true"
	// under "workGlobalSearch-" plus workSpecId.
	private boolean globalSearchEnabled = false;
	private SectionFieldValueStore customerLookup;
	LinearLayout.LayoutParams rowParams;
	LinearLayout.LayoutParams buttonLayoutParams;
	SaveTiming saveTiming;
	private LinearLayout approveLayout;
	private boolean cameFromJobStages;
	private boolean cameFromJobWorks;
	boolean focusRequiredFields;
	private SettingsStore preferences;
	ArrayList<FormField> attachments;
	FormField2 actionableWork;

	// Attached to text inputs; every keystroke re-collects all field values with
	// collectFieldValues(false) unless a load is in progress.
	class FieldChangeWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!AdvancedWorkSearchActivity.this.ongoingLoad) {
				AdvancedWorkSearchActivity.this.collectFieldValues(false);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	}

	// Cancel and favorite return true directly. Every other case breaks, so control still reaches
	// the superclass handler at the end.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_search:
				AppUtils.logUserAction("menuActionClick", "advancedFormSearch", "From advanced form search", getClass().getSimpleName());
				// When online search is enabled and the screen was not opened from the offline
				// tab, the criteria are built and then FetchWorksTask runs behind a loading
				// dialog. Otherwise the criteria are built and returned to the caller at once.
				if(workSpecRepository.getWorkSpec(workSpecId).isOnlineSearchEnabled())
				{
					if(getIntent() != null && getIntent().hasExtra("offlineTab") && getIntent().getBooleanExtra("offlineTab",false))
					{
						buildSearchCriteria();
						finishWithResult();
					}
					else
					{
						showMessageDialog(AdvancedWorkSearchActivity.this.getString(R.string.loading));
						buildSearchCriteria();
						new FetchWorksTask().execute();
					}
				}else{
					buildSearchCriteria();
					finishWithResult();
				}
				break;

			// Follows exactly the same branches as action_search.
			case R.id.action_advanced_search:

				AppUtils.logUserAction("menuActionClick", "advancedFormSearch", "From advanced form search", getClass().getSimpleName());
				if(workSpecRepository.getWorkSpec(workSpecId).isOnlineSearchEnabled())
				{
					if(getIntent() != null && getIntent().hasExtra("offlineTab") && getIntent().getBooleanExtra("offlineTab",false))
					{
						buildSearchCriteria();
						finishWithResult();
					}
					else
					{
						showMessageDialog(AdvancedWorkSearchActivity.this.getString(R.string.loading));
						buildSearchCriteria();
						new FetchWorksTask().execute();
					}
				}else{
					buildSearchCriteria();
					finishWithResult();
				}
				break;
			case R.id.action_cancel:
				// Cancelling returns RESULT_CANCELED with an explicit null "searchCriteria" extra,
				// so the caller always finds the key.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("searchCriteria", (Serializable) null);
				this.setResult(RESULT_CANCELED, resultIntent);
				this.finish();
				return true;
			case R.id.favorite:
				AppUtils.logUserAction("menuActionClick", "Favourite", "From advanced form search", getClass().getSimpleName());
				// Toggles the favourite flag and treats null as not favourite. So null becomes
				// true, true becomes false, and false becomes true. The modified time is stamped
				// before the save and the reload.
				Form input = draftRepository.getForm(localFormId);
				Boolean favouriteForm = input.getFavourite();
				input.setFavourite((favouriteForm == null) || !(favouriteForm));
				input.setModifiedTime(new Date());
				draftRepository.saveForm(input, false, null);
				reloadForm();
				return true;
			case R.id.editForm:
				AppUtils.logUserAction("menuActionClick", "editForm", "From advanced form search", getClass().getSimpleName());
				// If a newer spec exists than the one loaded, this screen closes and relaunches
				// itself in edit mode with the same local id and the caller's "form_spec_id". In
				// that case nothing below runs.
				Long activeSpecId = fieldDao.getLatestFormSpecId(formSpecId);
				if (formSpecId != activeSpecId) {
					finish();
					final Intent advancedSearchIntent = new Intent(this, AdvancedWorkSearchActivity.class);
					advancedSearchIntent.putExtra("_id", localFormId);
					advancedSearchIntent.putExtra("form_spec_id", getIntent().getLongExtra("form_spec_id", 0));
					advancedSearchIntent.putExtra("editMode", true);
					startActivity(advancedSearchIntent);
					break;
				}
				editMode = true;
				// The baseline and the working list come from two separate buildFieldList calls.
				// The form is then reloaded and laid out in edit mode.
				originalFields = buildFieldList(formFieldList);
				currentFields = buildFieldList(formFieldList);
				reloadForm();
				loadForm(false, true, RefreshSource.FromNormal, false);
				break;
			case R.id.refresh:
				reloadForm();
				break;
			case R.id.viewWorkflowStatus:
				AppUtils.logUserAction("menuActionClick", "viewWorkFlow", "From advanced form search", getClass().getSimpleName());
				openWorkflowDetails();
				this.finish();
				break;
			case R.id.discardForm:
				AppUtils.logUserAction("menuActionClick", "discard", "From advanced form search", getClass().getSimpleName());
				refreshVisibility();
				break;
			case R.id.regularSearch:
				// The menu item's check mark is flipped. The stored preference is always set to
				// this item's mode, whatever the previous check state was.
				if (item.isChecked()) {
					item.setChecked(false);
				} else {
					item.setChecked(true);
				}
				preferences.saveString("workGlobalSearch-" + workSpecId, "false");
				globalSearchEnabled = false;
				break;
			case R.id.globalSearch:
				if (item.isChecked()) {
					item.setChecked(false);
				} else {
					item.setChecked(true);
				}
				preferences.saveString("workGlobalSearch-" + workSpecId, "true");
				globalSearchEnabled = true;
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The spec id is passed to the application as a string, the same form onResume uses with
		// AppUtils.onScreenResumed.
		EffortApplication.activityPaused(this, formSpecId + "");
	}

	public void onRejectWorkflowButtonClick(View v) {
		showRemarksDialog(-1L);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.handlePermissionsResult(context, permissions, grantResults);
		// Request code 12 is the camera capture request. The capture is relaunched with that same
		// code once every permission is granted. Other codes only go through
		// AppUtils.handlePermissionsResult.
		if (requestCode == 12) {
			if (AppUtils.arePermissionsGranted(grantResults, permissions, true, this.getApplicationContext())) {
				launchCameraCapture(requestCode);
			} else {
				Toast.makeText(this, "App needs the requested permissions to continue.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public void onResubmitWorkflowButtonClick(View v) {
		showRemarksDialog(2L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus is restored before the reload. After that come the app, sync, service and activity
		// state refreshes.
		focusCurrentField();

		AppUtils.onScreenResumed(this, formSpecId + "");

		EffortApplication.activityResumed();
		reloadForm();

		AppUtils.refreshAppState(context);
		AppUtils.refreshSyncState(context);
		AppUtils.refreshServiceState(context);
		AppUtils.refreshActivityState(this);
		// isSubmitting is set in onSaveInstanceState when a progress dialog was showing there. It
		// is reopened here with the text saved in pendingSearchKey.
		if (isSubmitting) {
			showProgressDialog();
			if (progressTextView != null) {
				progressTextView.setText(pendingSearchKey);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A showing progress dialog is dismissed before the state is saved. Its text is kept in
		// pendingSearchKey and in the bundle, so onResume can show it again.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			isSubmitting = true;
			pendingSearchKey = progressTextView.getText().toString();
			if (progressTextView != null) {
				outState.putString("showProgressText", progressTextView.getText().toString());
			}
			outState.putBoolean("showProgress", true);
		}
		outState.putLong("localFormId", localFormId);
		outState.putLong("workLocalFormId", workLocalFormId);
		outState.putLong("remoteFormId", remoteFormId);
		outState.putLong("formSpecId", formSpecId);
		outState.putBoolean("editMode", editMode);
		outState.putBoolean("processingOnlineForm", processingOnlineForm);
		outState.putSerializable("originalFields", originalFields);
		// In edit mode the on-screen values are collected after originalFields is written and
		// before currentFields is written.
		if (this.editMode) {
			collectFieldValues(false);
		}
		outState.putSerializable("followUpJob", this.followUpJob);
		outState.putSerializable("followUpWork", this.followUpWork);
		outState.putLong("followUpWorkStatusId", followUpWorkStatusId);
		outState.putSerializable("currentFields", currentFields);
		outState.putString("mediaPath", mediaPath);
		// The open picker's field, the save timing and the mapping lists are stored under keys
		// that differ from their field names ("pickerViewField", "validationMode", "mappingSpecs",
		// "workFormMappingSpecs").
		outState.putSerializable("pickerViewField", activeField);
		outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
		outState.putSerializable("validationMode", saveTiming);
		outState.putInt("job_state_id", jobStateId);
		outState.putLong("action_spec_id", this.actionSpecId);
		outState.putBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
		outState.putBoolean("hasFieldMappingCriteriaEnabledForWorkActions", hasFieldMappingCriteriaEnabledForWorkActions);
		outState.putBoolean("hasFieldMappings", hasFieldMappings);
		outState.putSerializable("stageJob", stageJob);
		outState.putSerializable("mappingSpecs", fieldEntries);
		outState.putSerializable("workFormMappingSpecs", formFields);
		outState.putBoolean("cameFromJobStages", cameFromJobStages);
		outState.putBoolean("cameFromJobWorks", cameFromJobWorks);
	}

	// Handles two widget shapes for activeField. A Button is a time-only field: the stored value
	// is formatted with dateFormat2 and the label with timeFormat. A LinearLayout is a date-time
	// field, and only its time part is replaced.
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (activeField != null && activeField.getView() != null && activeField.getView() instanceof Button) {

			activeField.setRemoteValue(dateFormat2.format(AppUtils.getTimeAsDate(hourOfDay, minute)));
			((Button) activeField.getView()).setText(timeFormat.format(AppUtils.getTimeAsDate(hourOfDay, minute)));
			reloadAfterSave(activeField);
			// A full refresh runs only when other fields' filtering or visibility depends on this
			// one and the matching feature flag is on.
			if ((focusRequiredFields && activeField.isFilteringOfOtherFieldsDependsOnThis())
					|| (extraFieldsEnabled && activeField.isVisibilityOfOtherFieldsDependsOnThis())) {
				refreshWithSource(RefreshSource.FromNormal);
			}
		} else if (activeField != null && activeField.getView() != null && activeField.getView() instanceof LinearLayout) {
			Date remoteDate = null;
			String remoteValue = activeField.getRemoteValue();
			// Keeps the stored date, or today when empty, and replaces only the time. For example,
			// a stored 10:20:45 on some day with 14:05 picked becomes 14:05:00.000 on that same
			// day.
			if (!TextUtils.isEmpty(remoteValue)) {
				remoteDate = DateUtils2.parseDateTime(remoteValue);
			} else {
				remoteDate = Calendar.getInstance().getTime();
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(remoteDate);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			activeField.setRemoteValue(DateUtils2.formatDateTime(calendar.getTime()));

			LinearLayout mLinearLayout = (LinearLayout) activeField.getView();
			Button mButtonStart = (Button) mLinearLayout.findViewById(R.id.pick_date_button);
			Button mButtonEnd = (Button) mLinearLayout.findViewById(R.id.pick_time_buton);
			// The value was just set above, so the date button shows dateFormat and the time
			// button shows the app's configured time format.
			if (TextUtils.isEmpty(activeField.getRemoteValue())) {
				mButtonStart.setText(getString(R.string.pick_date_text));
				mButtonEnd.setText(getString(R.string.pick_time_text));
			} else {
				remoteDate = DateUtils2.parseDateTime(activeField.getRemoteValue());
				SimpleDateFormat localInterfaceDateFormat = AppUtils.getTimeFormat(this.getApplicationContext());
				mButtonStart.setText(dateFormat.format(remoteDate));
				mButtonEnd.setText(localInterfaceDateFormat.format(remoteDate));
			}
		}
		// Runs on every callback, including when activeField is null or has no view.
		focusCurrentField();
	}


	// The spinner is added with rowParams and becomes the field's view before its listener is
	// bound and it is styled.
	void addSpinnerToLayout(FormField2 layout, LinearLayout mainLayout) {
		Spinner spinner = new Spinner(this);
		mainLayout.addView(spinner, rowParams);
		layout.setView(spinner);
		bindSpinnerListener(spinner, layout);
		AppUtils.styleFieldView(mainLayout, spinner, this.appContext);
	}

	// An empty selection shows a "Pick <label>(s)" prompt. The button is disabled when the field
	// is marked not editable (0), the type is 2, or the field is remote (1). A null editable
	// counts as editable.
	void updatePickerButton(final FormField2 field, final int type, String pickedValues) {
		Button button = (Button) field.getView();
		if (TextUtils.isEmpty(pickedValues)) {
			button.setText("Pick " + field.getLabel() + "(s)");
		} else {
			button.setText(pickedValues);
		}
		if ((((field.getEditable() != null) && (field.getEditable() == 0)) || (type == 2)) || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		applyTextColors(field);
	}

	// Builds an uncapitalised-background, primary-coloured time button for a time field. The
	// button sends its dialog result to onTimeSet through this activity.
	void addDateTimeButton(final FormField2 field, LinearLayout mainLayout) {
		Button button = new Button(this);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentTimeOfDay());
				// The stored time is read by position, so it must be "HH:mm". For example, "09:45"
				// gives hour 9 (chars 0–1) and minute 45 (chars 3–4). Without a stored value, the
				// dialog opens at the current time of day.
				if (TextUtils.isEmpty(field.getRemoteValue()) == false) {
					String time = field.getRemoteValue();
					int hour = Integer.parseInt(time.substring(0, 2));
					int minute = Integer.parseInt(time.substring(3, 5));
					calendar.setTime(AppUtils.getTimeAsDate(hour, minute));
				}
				// The dialog is kept in networkStatus with tag 0 and uses this activity as its
				// time-set listener.
				networkStatus = new TaggedTimePickerDialog(0, AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this,
						calendar);
				networkStatus.show();
			}
		});
		// The focus listener is attached only to fields that others depend on, using the same flag
		// test as onTimeSet.
		if ((focusRequiredFields && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (extraFieldsEnabled && field.isVisibilityOfOtherFieldsDependsOnThis())) {
			button.setOnFocusChangeListener(this);
		}
		mainLayout.addView(button, rowParams);
		field.setView(button);
		AppUtils.styleFieldView(mainLayout, button, this.appContext);

	}

	// Rebuilds a multi-pick field's value list from its local value. For example, "[12, 34]" loses
	// its brackets, splits on commas and gives rows for ids 12 and 34. Each row shows the name
	// from dateTimeFormatter.getEntityName and has an " X " remove control.
	void renderSelectedValues(FormField2 field, int type, String pickedValues) {
		LinearLayout layout = (LinearLayout) field.getView();
		if (layout != null) {
			layout.removeAllViews();
		}
		String selected = field.getLocalValue();
		if (!TextUtils.isEmpty(selected)) {
			selected = selected.replace("[", "").replace("]", "").trim();

			String[] splits = selected.split(",");
			if (splits != null && splits.length > 0) {
				for (int loop = 0; loop < splits.length; loop++) {
					splits[loop] = splits[loop].trim();
					LinearLayout entry = new LinearLayout(this);
					entry.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
							1);
					labelLayoutParams.leftMargin = 0;
					labelLayoutParams.rightMargin = 0;
					labelLayoutParams.topMargin = 0;
					labelLayoutParams.bottomMargin = 0;

					TextView value = new TextView(this);
					value.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					value.setPadding(0, 10, 0, 05);
					// Long.parseLong needs every comma-separated piece to be a number after
					// trimming.
					value.setText(dateTimeFormatter.getEntityName(Long.parseLong(splits[loop])));
					entry.addView(value, labelLayoutParams);

					LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams3.leftMargin = 06;
					layoutParams3.rightMargin = 0;
					layoutParams3.topMargin = 0;
					layoutParams3.bottomMargin = 0;

					TextView remove = new TextView(this);
					remove.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					remove.setPadding(0, 10, 0, 05);
					remove.setText(" X ");
					// The remove control carries its own id in a tag, so the shared click listener
					// knows which value to drop.
					remove.setTag(R.id.delete_list_item, splits[loop]);
					remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							String selected = (String) view.getTag(R.id.delete_list_item);
							String selectedValues = field.getLocalValue();
							if (!TextUtils.isEmpty(selectedValues) && !TextUtils.isEmpty(selected)) {
								String[] splits = selectedValues.split(",");
								// Removes the tagged id from the raw comma-split local value. It
								// then makes this the active field and refreshes, which rebuilds
								// the list through this method.
								field.setLocalValue(AppUtils.removeValue(splits, selected));
							}

							activeField = field;
							refreshWithSource(RefreshSource.FromNormal);

						}
					});

					if ((((field.getEditable() != null) && (field.getEditable() == 0)) || (field.getRemoteField() != null
							&& field.getRemoteField() == 1)) || (type == 2)) {
						value.setEnabled(false);
						remove.setEnabled(false);
					} else {
						value.setEnabled(true);
						remove.setEnabled(true);
					}

					entry.addView(remove, layoutParams3);

					layout.addView(entry, buttonLayoutParams);

					AppUtils.styleValueList(this, layout);
				}

				// The grey background is applied only when at least one value row was added.
				layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
			}
		}

		// The field's sub-view is its pick button. It follows the same enable rule as the value
		// rows.
		Button button = (Button) field.getSubView();
		if ((((field.getEditable() != null) && (field.getEditable() == 0))
				|| (type == 2))
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		button.setTextColor(field.getColor());

	}

	void addSpinnerToContainer(FormField2 layout, LinearLayout mainLayout) {
		Spinner spinner = new Spinner(this);
		mainLayout.addView(spinner, rowParams);
		layout.setView(spinner);
		bindSpinnerListener(spinner, layout);

		AppUtils.styleFieldView(mainLayout, spinner, this.appContext);
	}

	// Refreshes a media field's button row. The view/delete controls are hidden when there is
	// neither a local path nor a remote id. View needs a local path, and delete follows the
	// editable rule.
	void updateFieldButtons(FormField2 field, int type) {
		LinearLayout layout = (LinearLayout) field.getView();
		MediaValue fieldFile = field.getFile();
		LinearLayout editControl = (LinearLayout) layout.findViewById(R.id.edit_controls_layout);
		Button viewButton = (Button) layout.findViewById(R.id.view_button);
		Button deleteButton = (Button) layout.findViewById(R.id.delete_button);
		Button captureButton = (Button) layout.findViewById(R.id.capture_button);
		Button pickButton = (Button) layout.findViewById(R.id.pick_button);
		if (TextUtils.isEmpty(fieldFile.getLocalPath()) && (fieldFile.getRemoteId() == null)) {
			editControl.setVisibility(View.GONE);
		} else {
			viewButton.setEnabled(!TextUtils.isEmpty(fieldFile.getLocalPath()));
			if ((((field.getEditable() != null) && (field.getEditable() == 0))
					|| (type == 2))
					|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(true);
			}
			editControl.setVisibility(View.VISIBLE);
		}
		if ((((field.getEditable() != null) && (field.getEditable() == 0))
				|| (type == 2))
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			captureButton.setEnabled(false);
			pickButton.setEnabled(false);
		} else {
			captureButton.setEnabled(true);
			pickButton.setEnabled(true);

		}

		// Gallery picking stays disabled when the "pickFromGallary" setting is false. The setting
		// defaults to true.
		if (!preferences.getBoolean("pickFromGallary", true)) {
			pickButton.setEnabled(false);
		}
		viewButton.setTextColor(field.getColor());
		deleteButton.setTextColor(field.getColor());
		captureButton.setTextColor(field.getColor());
		pickButton.setTextColor(field.getColor());
		// The buttons are looked up again on each refresh. If this is the active field, its saved
		// sub-view id is used to rebind the matching new button, so focusCurrentField targets a
		// widget that is still on screen.
		if (activeField != null && field.equals(activeField) && activeField.getSubView() != null
				&& activeField.getSubViewId() != null) {
			if (activeField.getSubViewId() == primaryIndex) {
				activeField.setSubView(viewButton);
				field.setSubView(viewButton);
			} else if (activeField.getSubViewId() == defaultGroupId) {
				activeField.setSubView(deleteButton);
				field.setSubView(deleteButton);
			} else if (activeField.getSubViewId() == captureAction) {
				activeField.setSubView(captureButton);
				field.setSubView(captureButton);
			} else if (activeField.getSubViewId() == choiceFieldType) {
				activeField.setSubView(pickButton);
				field.setSubView(pickButton);
			}
			focusCurrentField();
		}

	}

	// Fills a field's spinner. With purpose 1 the values come from dependencyHelper; otherwise the
	// options come from customerLookup. A "Pick a value" prompt is inserted at index 0, which
	// shifts every real entry up by one.
	void populateSpinner(FormField2 layout, final int type, String pickedValues, int purpose) {
		currentSectionIndex++;
		if (type == 1) {
			countryLoadCount++;
		}

		Spinner spinner = (Spinner) layout.getView();
		List<String> entries;
		if (purpose == 1) {
			entries = dependencyHelper.getValuesByFieldSpec(layout.getFieldSpecId());
			entries.add(0, "Pick a value");
		} else {
			entries = customerLookup.getOptionsByFieldSpec(layout.getFieldSpecId());
			entries.add(0, "Pick a value");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// An empty remote value selects the prompt. Otherwise the position of pickedValues is
		// looked up in the list that already contains the prompt.
		if (TextUtils.isEmpty(layout.getRemoteValue())) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(AppUtils.indexOf(entries, pickedValues));
		}

		if ((((layout.getEditable() != null) && (layout.getEditable() == 0))
				|| (type == 2))
				|| (layout.getRemoteField() != null && layout.getRemoteField() == 1)) {
			spinner.setEnabled(false);
		} else {
			spinner.setEnabled(true);
		}
		// The text colour can only be set once the spinner has a selected view. Before layout,
		// getSelectedView may be null and the colour is skipped.
		if (spinner.getSelectedView() != null) {
			((TextView) spinner.getSelectedView()).setTextColor(layout.getColor());
		}
	}

}
