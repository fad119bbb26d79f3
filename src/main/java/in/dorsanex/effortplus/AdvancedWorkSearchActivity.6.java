/*
 * Builds and drives a dynamic Android form: it creates label, spinner and picker views for form
 * fields, builds per-instance field lists for repeated sections from section specs and stored
 * answers, gathers formula inputs, moves focus between fields and records workflow decisions. The
 * shared field activeField remembers which field a picker or dialog is editing, so the callbacks
 * that return a value know which field to update. editMode decides whether default values are
 * filled in and whether labels are bold. extraFieldsEnabled and focusRequiredFields decide whether
 * visibility and filtering criteria are loaded. Each workflow decision is saved on the form's
 * workflow response, and then the activity finishes.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity implements the focus, time, date and click listener interfaces itself, so the date
 * picker and focus listeners created below call back into this instance.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	// Tells refreshForm what triggered a refresh; both tab callbacks in this class pass
	// FromNormal.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,
		FromExpandCollapseIndividual, FromExpandCollapseAll
	}

	String filterText;
	private FieldsDao fieldValueLookup;
	int jobStateId;
	private VisibilityCriteriaStore attachmentRepository;
	private FormSpecDao fieldDao;
	private View contentView;
	boolean extraFieldsEnabled;
	private ProgressDialog progressDialog;
	boolean focusRequiredFields;
	private boolean isFirstLoad;
	Handler handler;
	private ListFilteringCriteriaDao filterExpressionRepository;
	private long localFormId;
	private String formSpecKey;
	private LinearLayout fieldContainer;
	private long formSpecId;
	private Button approveButton;
	private LinearLayout approveLayout;
	private boolean editMode;
	private Button cancelButton;
	private LinearLayout actionContainer;
	private Button actionButton;
	private LinearLayout footerContainer;
	private View focusedView;
	private long workSpecId;
	private TabLayout tabLayout;
	private ArrayList<FormField2> originalFields;
	LinearLayout.LayoutParams lparams;
	private ArrayList<FormField2> pendingFields;
	LinearLayout.LayoutParams rowParams;
	Context context;
	SaveTiming saveTiming;
	private AutoFillMappingStore formStore;
	private CustomerRepository dateFormatter;
	private long followUpWorkStatusId;
	private SectionFieldValueStore fieldService;
	private WorksDao attachmentUploader;
	private NoteStore noteStore;
	private WorkSpecRepository currentForm;
	private FieldSpecDao fieldDao2;
	private WorkStatusStore workStatusStore;
	private SectionFieldStore occurrenceRepository;
	SectionFieldDao fieldHelper;
	private boolean cameFromJobWorks;
	private int lastSelectedPosition;
	private TaggedDatePickerDialog datePicker;
	private boolean hasFieldMappings;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean entityPickEnabled;
	private WorkActionInvitationDao invitationDao;
	// Field currently being edited by a picker; the picker buttons set it before opening a dialog
	// or child activity, and selectField replaces it with the next field, or null when there is
	// none.
	FormField2 activeField;
	private FormFileRepository projectRepo;
	private SectionFileStore attachmentStore;
	Context appContext;
	WorkFlowStatusDao fieldDataCache;
	private RefreshThread fetchTask;
	private boolean canCancelWorkflow;
	private FormField2 currentField;
	// Section field specs grouped by section spec id; loadChildRecords reads it to build each
	// instance's fields and returns early for a section with no entry.
	private HashMap<Long, List<SectionFieldSpec>> childRecordsByParent;
	private TextView progressTextView;
	Set<Long> selectedIds = new HashSet<Long>();
	// Incremented on every populateCountrySpinner call, while countryLoadCount counts only the
	// calls made with mode 1.
	int currentSectionIndex = 0;
	int countryLoadCount = 0;
	// Job-form autofill mappings scanned by matchesRule; null until loaded, and loadChildRecords
	// checks hasFieldMappingCriteriaEnabled and hasFieldMappings before it calls matchesRule.
	private ArrayList<JobFormAutoFillFieldMapping> fieldEntries = null;
	// Work-form autofill mappings scanned by matchesLookupValue; loadChildRecords consults them
	// only when entityPickEnabled is set.
	private ArrayList<WorkFormAutoFillFieldMapping> formFields = null;
	private Integer defaultGroupId = 2, captureAction = 3;

	// Shows the workflow bar only for the action_open_workflow_form action with
	// showWorkFlowButtons true, and then shows one action row chosen by the extras in a fixed
	// order: cancel, then approve, then resubmit, otherwise none. For example, extras with both
	// canShowCancelButton and canShowApproveButton true show only the cancel row.
	void updateWorkflowButtons() {
		if ("action_open_workflow_form".equals(getIntent().getAction()) && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("showWorkFlowButtons")
				&& getIntent().getExtras().getBoolean("showWorkFlowButtons")) {

			fieldContainer.setVisibility(View.VISIBLE);

			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowCancelButton")
					&& getIntent().getExtras().getBoolean("canShowCancelButton")) {
				actionContainer.setVisibility(View.VISIBLE);

				footerContainer.setVisibility(View.GONE);
				approveLayout.setVisibility(View.GONE);
			} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowApproveButton")
					&& getIntent().getExtras().getBoolean("canShowApproveButton")) {
				actionContainer.setVisibility(View.GONE);

				footerContainer.setVisibility(View.GONE);
				approveLayout.setVisibility(View.VISIBLE);
			} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowResubmitButton")
					&& getIntent().getExtras().getBoolean("canShowResubmitButton")) {
				actionContainer.setVisibility(View.GONE);
				footerContainer.setVisibility(View.VISIBLE);

				approveLayout.setVisibility(View.GONE);
			} else {
				actionContainer.setVisibility(View.GONE);
				footerContainer.setVisibility(View.GONE);
				approveLayout.setVisibility(View.GONE);
			}
		} else {
			fieldContainer.setVisibility(View.GONE);
		}
		// This check runs after the choice above and can override it: the app-wide hide setting,
		// or a workActionPerformed extra, hides the whole bar whatever the other extras say.
		if (AppUtils.shouldHideWorkflowButtons(getApplicationContext())) {
			fieldContainer.setVisibility(View.GONE);
		} else {
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("workActionPerformed")
					&& getIntent().getExtras().getBoolean("workActionPerformed")) {
				fieldContainer.setVisibility(View.GONE);
			}
		}
	}

	// Re-evaluates the selected works inside one transaction on the shared database. Each id is
	// looked up as an active work by its remote id, and ids with no work are skipped. For each
	// work found, its actionable flags and relevance are recomputed against that work's own spec
	// id. The method is synchronized, so two calls on this activity never run their transactions
	// at the same time.
	public synchronized boolean saveSelectedRecords(Set<Long> selectedIds) {
		boolean success = false;
		DatabaseWrapper database = DatabaseManager.getInstance(appContext).getSharedDatabase();
		try {
			database.beginTransaction();
			Work work;
			for (Long id : selectedIds) {
				work = attachmentUploader.getActiveWorkByRemote(database, id);
				if (work != null) {
					attachmentUploader.updateActionableFlags(database, currentForm, work.getWorkSpecId(), work, false);
					attachmentUploader.updateRelevance(database, currentForm, work.getWorkSpecId(), work);
				}
			}
			success = true;
		} catch (Throwable e) {
			return true;
		} finally {
			database.setTransactionSuccessful();
			// endTransaction closes the transaction begun above on every path, including when the
			// loop throws.
			database.endTransaction();
		}

		return success;
	}

	@Override
	public void Q0(TabLayout.f_2 tab) {
		refreshForm(false, true, RefreshSource.FromNormal, false);
		collectFieldValues(false);
	}

	// Moves to the field after formField2 as chosen by findNextField. When that field's view is
	// not a text box, the soft keyboard is hidden before focusing, because a spinner or button
	// takes no typed input. When there is no next field, activeField becomes null and nothing is
	// focused.
	void selectField(View view, FormField2 formField2) {
		activeField = findNextField(formField2);
		if (activeField != null) {
			if (activeField.getView() != null
					&& !(activeField.getView() instanceof EditText)) {
				// make soft keyboard go away
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			focusCurrentField();
		}
	}

	void focusCurrentField() {
		if (activeField != null && activeField.getView() != null) {
			// Field types 12, 13 and 18 take focus on their sub view instead of the main view. In
			// both branches focus is requested only when the view does not already hold it.
			if (activeField.getType() == 12
					|| activeField.getType() == 13
					|| activeField.getType() == 18) {
				if (activeField.getSubView() != null) {
					activeField.getSubView().setFocusable(true);
					if (!activeField.getSubView().hasFocus()) {
						activeField.getSubView().requestFocus();
						activeField.getSubView().requestFocusFromTouch();
					}
				}
			} else {
				activeField.getView().setFocusable(true);
				if (!activeField.getView().hasFocus()) {
					activeField.getView().requestFocus();
					activeField.getView().requestFocusFromTouch();
				}
			}
		}
	}

	// Gathers the current values of the fields a formula refers to and reports whether the formula
	// must be recomputed. It returns false only when those values equal the map stored by the
	// previous call, so unchanged inputs skip the recalculation. Otherwise the new map is stored
	// on the field and true is returned.
	boolean updateDependentValues(FormField2 field) {
		boolean executeCalculation = true;
		String formula = field.getFormula();
		HashMap<String, String> values = new HashMap<String, String>();
		Set<String> fieldSelectors = parseFormulaVariables(formula);
		if (fieldSelectors != null) {
			for (String selector : fieldSelectors) {
				// the label is the part of the selector before the first underscore
				String label = TextUtils.split(selector, "_")[0];
				if (field instanceof SectionViewField) {
					FormField2 sourceField;
					// Inside a section, labels starting with S are looked up within the same
					// section instance, so each repeated instance reads the values of its own
					// siblings; other labels are looked up across the whole form.
					if (label.startsWith("S")) {
						sourceField = findFieldByLabel(label, ((SectionViewField) field).getSectionInstanceId());
					} else {
						sourceField = findFieldByLabel(label, null);
					}

					if (sourceField != null) {
						// Types 2 and 16 contribute their remote value and type 14 its local
						// value. Sources of any other type, and labels with no matching field, are
						// left out of the map, so they also take no part in the equality check.
						if (sourceField.getType() == 2 || sourceField.getType() == 16) {
							values.put(selector, sourceField.getRemoteValue());
						} else if (sourceField.getType() == 14) {
							values.put(selector, sourceField.getLocalValue());
						}
					}
				} else {
					FormField2 otherField = findFieldByLabel(label, null);
					if (otherField != null) {
						if (otherField.getType() == 2 || otherField.getType() == 16) {
							values.put(selector, otherField.getRemoteValue());
						} else if (otherField.getType() == 14) {
							values.put(selector, otherField.getLocalValue());
						}
					}
				}
			}
			if (AppUtils.areMapsEqual(field.getFormulaFieldValues(), values)) {
				executeCalculation = false;
			} else {
				field.setFormulaFieldValues(values);
			}
		} else {
			// With no variables parsed from the formula, the field's remote value, when present,
			// becomes its formula, and the method returns true.
			if (field.getRemoteValue() != null) {
				field.setFormula(field.getRemoteValue());
			}
		}
		return executeCalculation;
	}

	@Override
	public void T(TabLayout.f_2 tab) {
		refreshForm(false, true, RefreshSource.FromNormal, false);
		collectFieldValues(false);
	}

	/**
	 * Adds a label for the given field to the parent layout and returns it.
	 */
	public TextView addLabelView(Context context, FormField2 field, LinearLayout parent, boolean usePaddings) {
		// The label gets its own params object rather than the shared rowParams, so setting label
		// margins does not change the margins of other rows.
		LinearLayout.LayoutParams rowParams2;

		rowParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// extend row parameters to leave a margin
		rowParams2.leftMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_left);
		rowParams2.rightMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_right);
		rowParams2.topMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_top);
		rowParams2.bottomMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_bottom);

		TextView labelView = new TextView(context);
		labelView.setTextAppearance(context, android.R.style.TextAppearance_Small);

		boolean isComputed = false;

		if (field.getComputed() != null) {
			isComputed = field.getComputed();
		}

		// In edit mode the label is bolded through HTML markup; otherwise it is set as plain text.
		if (editMode) {
			labelView.setText(Html.fromHtml("<b>"
					+ field.getLabel()
					+ (usePaddings && field.getRequired() ? ("") : "")
					+ "</b>"));
		} else {
			labelView.setText(
					field.getLabel()
							+ (usePaddings && field.getRequired() ? ("") : ""));
		}
		// Every label gets the same id, label_for_view, and is appended to the end of parent.
		labelView.setId(R.id.label_for_view);
		labelView.setTextColor(this.getPrimaryColor());
		parent.addView(labelView, rowParams2);
		return labelView;
	}

	boolean matchesRule(FormField2 field, int ruleType) {
		// ruleType 1 resolves the field's identifier through fieldDao2 and any other value
		// resolves it through fieldHelper. The result is compared, ignoring case, with each
		// job-form mapping's unique id, and the scan stops at the first match.
		String uniqueId = ruleType == 1 ? fieldDao2.getLabelById(field.getFieldSpecId()) : fieldHelper.getFieldText(field.getFieldSpecId());
		boolean found = false;
		for (JobFormAutoFillFieldMapping field1 : fieldEntries) {
			if (uniqueId.equalsIgnoreCase(field1.getFieldSpecUniqueId())) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Builds the field list for one instance of a repeated section. Each spec of the parent's
	// section becomes a SectionViewField tagged with this form, this instance and the section. The
	// finished list replaces any earlier list for instanceId in the parent's instance map.
	public void loadChildRecords(SectionViewField parentField, int instanceId) {
		List<SectionViewField> childFields = new ArrayList<SectionViewField>();
		List<SectionFieldSpec> specs = childRecordsByParent.get(parentField.getSectionSpecId());
		if (specs == null)
			return;
		for (SectionFieldSpec spec : specs) {
			SectionViewField f = new SectionViewField();
			f.setFormSpecId(spec.getFormSpecId());
			f.setFieldSpecId(spec.getFieldSpecId());
			f.setLocalFormId(localFormId);
			f.setSectionInstanceId(instanceId);
			f.setSectionSpecId(parentField.getSectionSpecId());

			f.setType(spec.getFieldType());
			f.setTypeExtra(spec.getFieldTypeExtra());
			f.setComputed(spec.getComputedField());
			f.setEnabledBarcode(spec.getBarcodeField());
			f.setFormula(spec.getFormula());
			f.setSelector(spec.getSelector());
			f.setLabel(spec.getFieldLabel());
			f.setIdentifier(spec.getIdentifier());
			f.setRequired(spec.getRequired());
			f.setDisplayOrder(spec.getDisplayOrder());
			f.setVisible(spec.getVisible());
			f.setEditable(spec.getEditable());
			f.setRemoteField(spec.getRemoteField());
			f.setMinValue(spec.getMinValue());
			f.setMaxValue(spec.getMaxValue());
			f.setDefaultField(spec.getDefaultField());
			f.setColor(getResources().getColor(R.color.black));
			f.setCollapsed(false);
			f.setFieldSpecUniqueId(spec.getUniqueId());
			f.setTypeExtraForm(spec.getFieldTypeExtraForm());
			// Value precedence: a stored answer for this spec and instance wins. Without one, and
			// only in edit mode, the field is filled from a job-form autofill mapping, else from a
			// work-form lookup mapping, else from a type-based default.
			Answer fieldValue = occurrenceRepository.findFieldBySpecAndInstance(localFormId, spec.getFieldSpecId(), instanceId);

			if (fieldValue != null) {
				f.setLocalValue(fieldValue.getLocalValue());
				f.setRemoteValue(fieldValue.getRemoteValue());
				f.setFieldId(fieldValue.getFieldId());
			} else {
				if (hasFieldMappingCriteriaEnabled && hasFieldMappings && matchesRule(f, 2)) {
					if (editMode) {

						fillFieldValue(f, 2);
					}
				} else if (entityPickEnabled && matchesLookupValue(f, 2)) {
					if (editMode) {
						applyPredefinedValue(f, 2);
					}
				} else {
					// Type 7 takes its local value from the intent. For the fill actions it uses
					// localCustomerIdForJob. For fillFormForActivity it takes the customer_id
					// extra, maps that remote id to a local id through dateFormatter, and also
					// stores the remote id.
					if (f.getType() == 7) {
						if (editMode) {
							if (("fill".equals(getIntent().getAction())
									|| "fillforcustomers".equals(getIntent().getAction()))
									&& getIntent().hasExtra("localCustomerIdForJob")) {
								Long localCustomerIDWhenCreate = getIntent().getLongExtra("localCustomerIdForJob", 0L);
								if (localCustomerIDWhenCreate != null) {
									f.setLocalValue(localCustomerIDWhenCreate.toString());
								}

							}
							if ("fillFormForActivity".equals(getIntent().getAction()) && getIntent().hasExtra("customer_id")) {
								long customerID = getIntent().getLongExtra("customer_id", 0L);
								f.setLocalValue(dateFormatter.getCustomerIdByRemoteId(customerID).toString());
								f.setRemoteValue(customerID + "");
							}
						}

					} else if (editMode && f.getType() == 3 && f.isEditable()
							&& f.getFormula().equalsIgnoreCase("today")) {
						// An editable type 3 field whose formula is today gets today's date. Type
						// 11 with formula now gets the current time as HH:mm, for example 14:05.
						// Type 19 with formula now gets the current date and time from DateUtils2.
						f.setRemoteValue(AppUtils.getTodayDate());
					} else if (editMode && f.getType() == 11
							&& f.isEditable() && f.getFormula()
							.equalsIgnoreCase("now")) {
						Date currentTime = AdvancedWorkSearchActivity.currentTimeOfDay();
						String value = new SimpleDateFormat("HH:mm")
								.format(currentTime);
						f.setRemoteValue(value);
					} else if (editMode && f.getType() == 19
							&& f.isEditable() && f.getFormula()
							.equalsIgnoreCase("now")) {
						f.setRemoteValue(DateUtils2.getCurrentDateTime());
					}
				}
			}
			// Types 12 and 13 carry an attachment: the stored one for this spec, form and
			// instance, or else a new empty one tied to them, so such fields always have a file
			// object.
			if (spec.getFieldType() == 12 || spec.getFieldType() == 13) {

				Attachment sectionAttachment = attachmentStore.findFieldValue(f.getFieldSpecId(), f.getLocalFormId(), instanceId);
				if (sectionAttachment == null) {
					sectionAttachment = new Attachment();
					sectionAttachment.setLocalFormId(this.localFormId);
					sectionAttachment.setFieldSpecId(spec.getFieldSpecId());
					sectionAttachment.setSectionInstanceId(instanceId);
				}
				if (!TextUtils.isEmpty(sectionAttachment.getFilePath())) {
					File file = new File(sectionAttachment.getFilePath());
					String message = "File is missing at path " + sectionAttachment.getFilePath() + " for " + f.getLabel();
					// A recorded path whose file no longer exists is cleared, and a toast naming
					// the path and the field label is posted through handler.
					if (!file.exists()) {
						handler.post(new Thread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(AdvancedWorkSearchActivity.this.context,
										message, Toast.LENGTH_LONG).show();
							}
						}));
						sectionAttachment.setFilePath(null);
					}
				}
				f.setFile(sectionAttachment);
			}
			// Type 2 visibility criteria are loaded only when extraFieldsEnabled is set, and
			// filtering flags only when focusRequiredFields is set. The reverse flags record
			// whether criteria of other fields reference this field's selector.
			if (extraFieldsEnabled) {
				f.setVisibilityDependsOnOtherFields(attachmentRepository.hasCriteriaOfType(f, 2));
				if (f.isVisibilityDependsOnOtherFields()) {
					f.setVisibilityCriterias(attachmentRepository.getCriteriaListByType(f, 2));
				}
				f.setVisibilityOfOtherFieldsDependsOnThis(
						attachmentRepository.hasCriteriaForTarget(formSpecId, f.getSelector()));
			}
			if (focusRequiredFields) {
				f.setFilteringDependsOnOtherFields(
						filterExpressionRepository.existsByFormSpecTypeAndField(f, 2));
				f.setFilteringOfOtherFieldsDependsOnThis(
						filterExpressionRepository.existsByFormSpecAndReference(formSpecId, f.getSelector()));
			}
			// Every new field starts out enabled and visible by criteria.
			f.setItEnabledByCriteria(true);
			f.setItVisibleByCriteria(true);
			childFields.add(f);
		}
		parentField.getInstanceFieldsMap().put(instanceId, childFields);
	}

	// Returns true when any work-form mapping's form field unique id equals this field's unique
	// id, ignoring case; a field without a unique id never matches.
	boolean matchesLookupValue(FormField2 field, int ruleType) {
		boolean found = false;
		String uniqueId = field.getFieldSpecUniqueId();
		for (WorkFormAutoFillFieldMapping field1 : formFields) {

			if (uniqueId != null && uniqueId.equalsIgnoreCase(field1.getFormFieldSpecUniqueId())) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Sets the form's workflow response to status 1 with a pending-sync message, follow-up state
	// 0, the given remarks and the dirty flag. It then saves the response, logs the event and
	// closes the activity.
	void recordApproval(String approvalNote) {
		ButtonStyle workFlowResponse = fieldDataCache.findByLocalFormIdFromDefaultDb(this.localFormId);
		workFlowResponse.setStatusId(1L);
		workFlowResponse.setStatusMessage("Your Approval is Recorded. Waiting for sync to confirm.");
		workFlowResponse.setFollowupWorkStateId(0L);
		workFlowResponse.setDirty(true);
		workFlowResponse.setRemarks(approvalNote);
		fieldDataCache.save(workFlowResponse, null);
		AppUtils.logEvent(getApplicationContext(), "ApprovedFormInAdvWorkSearchAct");
		finish();
	}

	// Runs the same steps as recordApproval, with status 3 and the cancellation message.
	void recordCancellation(String cancellationNote) {
		ButtonStyle workFlowResponse = fieldDataCache.findByLocalFormIdFromDefaultDb(this.localFormId);
		workFlowResponse.setStatusId(3L);
		workFlowResponse.setStatusMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
		workFlowResponse.setFollowupWorkStateId(0L);
		workFlowResponse.setDirty(true);
		workFlowResponse.setRemarks(cancellationNote);
		fieldDataCache.save(workFlowResponse, null);
		AppUtils.logEvent(getApplicationContext(), "CancelledFormInAdvWorkSearchAct");
		finish();
	}

	/*
	 * Returns True or False depending upon whether file transfer can be started
	 * or not
	 */
	public boolean restartFileTransfer() {
		// A transfer starts only when the network is available, file transfer is allowed, and this
		// form has pending media or pending section files. isWifiOn is passed to both pending
		// checks.
		boolean canFileTransfer = false;
		boolean isWifiOn = AppUtils.isWifiConnected(getApplicationContext());
		if (AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isFileTransferAllowed(getApplicationContext(), false)
				&& (projectRepo.hasPendingMedia(getApplicationContext(), this.localFormId, isWifiOn)
				|| attachmentStore.hasPendingTransfers(getApplicationContext(), this.localFormId, isWifiOn))) {
			canFileTransfer = true;
		}
		if (canFileTransfer) {
			// The running refresh thread is interrupted and replaced by a new one. Exceptions
			// raised while interrupting are only logged, so the restart still goes ahead.
			try {
				fetchTask.interrupt();
			} catch (SecurityException e) {
				EffortApplication.log("AdvWorkSrchActivity", fetchTask.getId() + " security exception");
			} catch (Exception e) {
				EffortApplication.log("AdvWorkSrchActivity", fetchTask.getId() + " exception");
			}
			fetchTask = new RefreshThread();
			fetchTask.start();
			// The transfer service is enqueued only when it is not already running. The method
			// returns true whenever the transfer path was taken.
			if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
				Intent startFileTransferService = new Intent(getApplicationContext(),
						BackgroundFileTransferService.class);
				BackgroundFileTransferService.enqueue(getApplicationContext(), startFileTransferService);
			}
			return true;
		} else {
			return false;
		}
	}

	// Returns the parsed number, or null when the text is not a number: for example, 12.5 is
	// returned for "12.5" and null for "abc".
	public Double parseDoubleOrNull(String val) {
		Double num = null;
		try {
			num = Double.parseDouble(val);
		} catch (NumberFormatException e) {
		}
		return num;
	}

	boolean isFieldDisplayable(FormField2 field) {
		// A field counts as displayable only when it has a selector, is editable and visible, is
		// not hidden from clients (a null setting counts as shown), passes both criteria flags, is
		// not computed and already has a view.
		return field.getSelector() != null
				&& field.getEditable() != 0
				&& field.getVisible() != 0
				&& (field.getVisibleForClient() == null || field
				.getVisibleForClient() != null
				&& field.getVisibleForClient())
				&& field.isItVisibleByCriteria()
				&& field.isItEnabledByCriteria() && !field.getComputed()
				&& field.getView() != null;
	}

	void addSpinnerField(FormField2 field, LinearLayout containerView) {
		// Appends a spinner row with the shared rowParams and links it to the field, so later code
		// reaches it through field.getView(). It then binds the spinner's listener and applies the
		// shared field decoration.
		Spinner spinner = new Spinner(AdvancedWorkSearchActivity.this);

		containerView.addView(spinner, rowParams);
		field.setView(spinner);

		// set handlers
		bindSpinnerListener(spinner, field);
		AppUtils.decorateFieldView(containerView, spinner, appContext);
	}

	void recordResubmission(String resubmitNote) {
		ButtonStyle workFlowResponse = fieldDataCache.findByLocalFormIdFromDefaultDb(this.localFormId);
		workFlowResponse.setStatusId(2L);
		workFlowResponse.setStatusMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
		workFlowResponse.setFollowupWorkStateId(0L);
		workFlowResponse.setDirty(true);
		workFlowResponse.setRemarks(resubmitNote);
		fieldDataCache.save(workFlowResponse, null);
		AppUtils.logEvent(getApplicationContext(), "ResubmitFormInAdvWorkSearchAct");
		finish();
	}

	void addCustomerPickerButton(final FormField2 field, final LinearLayout containerView) {
		Button customerPickerButton;

		// On click, the button stores the field in activeField and opens CustomersActivity with
		// action pick and request code 1. A type filter and a condition are passed only when the
		// field's definition has a non-empty value.
		customerPickerButton = new Button(AdvancedWorkSearchActivity.this);

		// setAllCaps is called only on API level 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			customerPickerButton.setAllCaps(true);
		}

		customerPickerButton.setBackgroundResource(0);
		customerPickerButton.setTextColor(this.getPrimaryColor());

		customerPickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remember which field to update after we return from
				// picker.
				activeField = field;
				reloadAfterSave(field);
				FormFieldCondition fieldDefinition = fetchFieldDefinition(field);

				Intent intent = new Intent(AdvancedWorkSearchActivity.this,
						CustomersActivity.class);
				intent.setAction("pick");
				if (fieldDefinition != null && !TextUtils.isEmpty(fieldDefinition.getValue())) {
					intent.putExtra("typeFilter", (fieldDefinition.getValue()));
					intent.putExtra("condition", (fieldDefinition.getCondition()));
				}
				startActivityForResult(intent, 1);
			}
		});
		containerView.addView(customerPickerButton, rowParams);
		field.setView(customerPickerButton);
		AppUtils.decorateFieldView(containerView, customerPickerButton, appContext);
	}

	void addSpinnerRow(FormField2 field, LinearLayout containerView) {
		// Does the same as addSpinnerField: appends a spinner, links it to the field, binds its
		// listener and decorates it.
		Spinner spinner = new Spinner(AdvancedWorkSearchActivity.this);

		containerView.addView(spinner, rowParams);
		field.setView(spinner);

		// set handlers
		bindSpinnerListener(spinner, field);
		AppUtils.decorateFieldView(containerView, spinner, appContext);
	}

	void recordRejection(String rejectionNote) {
		ButtonStyle workFlowResponse = fieldDataCache.findByLocalFormIdFromDefaultDb(this.localFormId);
		// Runs the same steps as recordApproval, with status -1 and the rejection message.
		workFlowResponse.setStatusId(-1L);
		workFlowResponse.setStatusMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
		workFlowResponse.setFollowupWorkStateId(0L);
		workFlowResponse.setDirty(true);
		workFlowResponse.setRemarks(rejectionNote);
		fieldDataCache.save(workFlowResponse, null);
		AppUtils.logEvent(getApplicationContext(), "RejectFormInAdvWorkSearchAct");
		finish();
	}

	void addDatePickerButton(final FormField2 field, final LinearLayout containerView) {
		Button datePickerButton;

		// On click, a TaggedDatePickerDialog opens with tag 0 and this activity as its date
		// listener. The dialog starts on the field's current remote value, or on today when that
		// value is empty.
		datePickerButton = new Button(AdvancedWorkSearchActivity.this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			datePickerButton.setAllCaps(true);
		}
		datePickerButton.setBackgroundResource(0);
		datePickerButton.setTextColor(this.getPrimaryColor());
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				// set current date into date picker
				Calendar cal = Calendar.getInstance();
				// use the field's current value if present
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					cal.setTime(AppUtils.parseDate(field.getRemoteValue()));
				}
				datePicker = new TaggedDatePickerDialog(0,
						AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, cal);
				datePicker.show();
			}
		});
		// Because && binds tighter than ||, the focus listener is attached in two cases: filtering
		// is enabled and other fields' filtering depends on this field, or visibility is enabled
		// and other fields' visibility depends on it.
		if (focusRequiredFields && field.isFilteringOfOtherFieldsDependsOnThis()
				|| extraFieldsEnabled && field.isVisibilityOfOtherFieldsDependsOnThis()) {
			datePickerButton.setOnFocusChangeListener(this);
		}
		containerView.addView(datePickerButton, rowParams);
		field.setView(datePickerButton);
		AppUtils.decorateFieldView(containerView, datePickerButton, appContext);
	}

	void populateCountrySpinner(FormField2 field, int mode, String value, int position) {
		// Fills the field's spinner with country names behind a placeholder at index 0, so index 0
		// means no country is chosen. The given value selects its entry only when the field
		// already has a remote value. The spinner is disabled when the field is not editable, when
		// mode is 2, or when the field's remote flag is 1.
		currentSectionIndex++;
		if (mode == 1) {
			countryLoadCount++;
		}
		Spinner spinner = (Spinner) field.getView();

		List<String> countries = CountryDao.getInstance(appContext).getCountryNames();
		countries.add(0, "Pick a country");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		if (!TextUtils.isEmpty(field.getRemoteValue())) {
			spinner.setSelection(AppUtils.indexOfValue(countries, value));
		} else {
			spinner.setSelection(0);
		}
		if ((field.getEditable() != null && field.getEditable() == 0)
				|| mode == 2
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			spinner.setEnabled(false);
		} else {
			spinner.setEnabled(true);

		}
		// The selected row's text takes the field color only when the spinner already has a
		// selected view.
		if (spinner.getSelectedView() != null)
			((TextView) spinner.getSelectedView())
					.setTextColor(field.getColor());
	}
}
