package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.Clock;
import in.dorsanex.common.DateTimeUtils;
import in.dorsanex.effortplus.db.ActionStore;
import in.dorsanex.effortplus.db.AmountFormatter;
import in.dorsanex.effortplus.db.AttachmentFileStore;
import in.dorsanex.effortplus.db.AttachmentRepository;
import in.dorsanex.effortplus.db.AttachmentRuleStore;
import in.dorsanex.effortplus.db.AttachmentStore;
import in.dorsanex.effortplus.db.CalendarHelper;
import in.dorsanex.effortplus.db.CategoryStore;
import in.dorsanex.effortplus.db.ChoiceLookup;
import in.dorsanex.effortplus.db.CommentStore;
import in.dorsanex.effortplus.db.ContentStore;
import in.dorsanex.effortplus.db.CustomerStore;
import in.dorsanex.effortplus.db.CustomerTypeStore;
import in.dorsanex.effortplus.db.DetailStore;
import in.dorsanex.effortplus.db.DeviceStore;
import in.dorsanex.effortplus.db.EmployeeStore;
import in.dorsanex.effortplus.db.ExportManager;
import in.dorsanex.effortplus.FieldSpecRegistry;
import in.dorsanex.effortplus.db.FieldStore;
import in.dorsanex.effortplus.db.FileStore;
import in.dorsanex.effortplus.db.FilterStore;
import in.dorsanex.effortplus.db.FormStore;
import in.dorsanex.effortplus.db.GroupStore;
import in.dorsanex.effortplus.db.LabelResolver;
import in.dorsanex.effortplus.db.LockStore;
import in.dorsanex.effortplus.db.MediaFileStore;
import in.dorsanex.effortplus.db.OptionStore;
import in.dorsanex.effortplus.db.PlaceholderTextStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.db.SyncStore;
import in.dorsanex.effortplus.db.TerritoryStore;
import in.dorsanex.effortplus.listeners.FormListener;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AutoCompleteValues;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldReference;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.VisibilityRule;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, FormListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

	Context context;
	private SettingsStore settings;
	LinearLayout.LayoutParams childLayoutParams;
	CustomerStore customerStore;
	LinearLayout.LayoutParams fieldLayoutParams;
	boolean hasCalendarEvents;
	private FormStore formStore2;
	private CustomerTypeStore customerTypeStore;
	private FieldStore fieldStore;
	private TerritoryStore territoryStore;
	private FieldSpecRegistry fieldSpecRegistry;
	private DownloadReceiver downloadReceiver;
	private CategoryStore categoryStore;
	private Long selectedId;
	private OptionStore optionStore;
	View rootView;
	private ChoiceLookup choiceLookup;
	private AttachmentStore attachmentStore2;
	private boolean hasStoredChoices;
	private ActionStore actionStore;
	private TextView pendingWorkSync;
	private AmountFormatter amountFormatter;
	private boolean autoFillEmployee;
	private String lastQuery;
	private LabelResolver labelResolver;
	private PlaceholderTextStore placeholderTextStore;
	private ArrayList<String> selectedValues;
	private AttachmentRuleStore attachmentStore3;
	private Clock clock;
	boolean filterEnabled;
	private SimpleDateFormat dateFormat;
	private boolean validationEnabled;
	private SimpleDateFormat timeFormat;
	Context appContext;
	FormField currentField;
	private Long employeeFilterId;
	private boolean canEdit;
	private FormField pendingField;
	private Long endFilterId;
	private View formView;
	private ContentStore contentView;
	private boolean hasChkInChkOut;
	private AttachmentFileStore attachmentStore4;
	private MediaFileStore mediaStore;
	private ExportManager exportManager;
	private RefreshThread refreshThread;
	private List<FieldSpec> fieldSpecs;
	private long formId2;
	private String formName;
	private long formSpecId;
	private CalendarHelper calendarHelper;
	private long lastFieldId;
	EmployeeStore employeeStore;
	private long parentRowId;
	private LockStore lockStore;
	private DetailStore detailStore;
	private boolean editMode;
	private DeviceStore deviceStore;
	private CommentStore commentStore;
	boolean hasFocusRule;
	private FileStore fileStore;
	boolean hasChildren;
	private boolean hasFlag;
	Handler handler;
	private AttachmentRepository attachmentRepo;
	private SyncStore syncStore;
	private FilterStore filterStore;
	HashMap<String, AutoCompleteValues> allResults;
	private GroupStore groupStore;
	private ArrayList<FormField> fieldList;
	private boolean autoFillToday = false;
	private Integer deleteAction = 2;
	private HashMap<String, Object> formValues = new HashMap<String, Object>();
	int spinnerCount = 0;
	int dropdownCount = 0;
	private int noSelectionIndex = 2;
	private String placeholderText = "";
	private Long parentId;
	private ArrayList<FormField> savedFields;
	private Long formId;
	private Long linkedFormId;
	private boolean contactPickerEnabled;

	private class AttachmentCompressTask extends AsyncTask<Void, Void, Void> {
		String filePath;
		FormField field;
		Integer maxSizeBytes;

		AttachmentCompressTask(String filePath, FormField field) {
			this.filePath = filePath;
			this.field = field;
			// Compression applies only when the field asks for it and gives a positive limit in
			// KB; otherwise maxSizeBytes stays null and doInBackground skips compressing. For
			// example, 500 KB gives 512000 bytes.
			if (field.isCompressImage() != null && this.field.isCompressImage() && this.field.getMaxImageSizeKb() != null
					&& this.field.getMaxImageSizeKb().intValue() > 0) {
				maxSizeBytes = this.field.getMaxImageSizeKb().intValue() * 1024;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Integer size = maxSizeBytes;
			// A null or non-positive limit means the file is left as it is, but onPostExecute
			// still runs and refreshes the size.
			if (size != null && size.intValue() > 0) {
				FormUtils.compressImage(FormFragment.this.context, filePath, maxSizeBytes);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Attachment attachment = field.getAttachment();
			// The size is read back from the local path after any compression, so it matches the
			// file that is stored now.
			attachment.setFileSize(new File(attachment.getLocalPath()).length());
			attachment.setCompressPath(null);
			FormField current = field;
			// A field with neither a view nor a section layout has never been rendered, so the
			// form is reloaded with the other flag pair than for a field already on screen.
			if (current != null && current.getView() == null && field.getSectionLayout() == null) {
				FormFragment.this.reloadForm(false, true, RefreshReason.FromNormal);
			} else {
				FormFragment.this.reloadForm(true, false, RefreshReason.FromNormal);
			}
		}
	}

	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is handled only while editing and only when it names a local
			// attachment id; other broadcasts are ignored.
			if (intent.getAction().equalsIgnoreCase("download") && FormFragment.this.editMode && intent.hasExtra("localId")) {
				Long localId = intent.getLongExtra("localId", 0L);
				Object pending = FormFragment.this.downloadingAttachments.get(localId);
				// Only downloads this fragment is waiting for are applied; an id not in the
				// pending map is dropped.
				if (pending == null) {
					return;
				}
				Attachment attachment = (Attachment) pending;
				// The stored record holds the path and URL written by the download, and they are
				// copied onto the attachment object the form already holds.
				Attachment downloaded = FormFragment.this.attachmentStore4.getAttachment(localId);
				attachment.setLocalPath(downloaded.getLocalPath());
				attachment.setMediaUrl(downloaded.getMediaUrl());
				FormFragment.this.reloadForm(true, false, RefreshReason.FromNormal);
			}
		}
	}

	/**
	 * Passed to reloadForm and refreshForm to say what triggered a redraw.
	 */
	enum RefreshReason {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	/**
	 * Builds a FormField for every spec in the section of the given field and stores the list in
	 * that field's section map under its section id. A null spec list returns early and leaves the
	 * map as it was.
	 */
	public void loadSectionFields(FormField field) {

        FormField item;
        Attachment attachment;

        List<FormField> sectionFields = new ArrayList<FormField>();

        List<FieldSpec> categories = categoryStore.getSpecsForSection(formSpecId, field.getSectionId());

        // Read once before the loop because the same answer is used for every field in the
        // section.
        boolean firstCheckInPending = calendarHelper.isCheckInPending(formId);

        if (categories == null)
            return;

        for (FieldSpec cat : categories) {
            item = new FormField();
            item.setSpecId(cat.getSpecId());
            item.setFieldId(cat.getFieldId());
            item.setFormId(formId2);
            item.setType(cat.getType());
            item.setSubType(cat.getSubType());
            item.setDisplayOrder(cat.getDisplayOrder());
            item.setDescription(cat.getDescription());
            item.setName(cat.getName());
            item.setEntitySpecId(cat.getEntitySpecId());
            item.setRequired(cat.isRequired());
            item.setMinLength(cat.getMinLength());
            item.setMaxLength(cat.getMaxLength());
            item.setMinValue(cat.getMinValue());
            item.setMaxValue(cat.getMaxValue());
            item.setUnique(cat.isUnique());
            item.setDecimalPlaces(cat.getDecimalPlaces());
            item.setPattern(cat.getPattern());
            item.setHint(cat.getHint());
            item.setFormula(cat.getFormula());
            item.setComputed(cat.isComputed());
            item.setTextColor(getResources().getColor(R.color.black));
            item.setDefaultValue(cat.getDefaultValue());
            item.setSearchable(cat.isSearchable());
            item.setHidden(cat.isHidden());
            item.setHelpText(cat.getHelpText());
            item.setValidationMessage(cat.getValidationMessage());
            item.setValidationExpression(cat.getValidationExpression());
            item.setMinDate(cat.getMinDate());
            item.setMaxDate(cat.getMaxDate());
            item.setDateFormat(cat.getDateFormat());
            item.setCurrencyCode(cat.getCurrencyCode());
            item.setMultiSelect(cat.isMultiSelect());
            item.setSelectionCount(0);
            item.setExpanded(false);
            item.setLookupEntityType(cat.getLookupEntityType());
            item.setLookupEntityId(cat.getLookupEntityId());
            item.setEditable(cat.isEditable());
            item.setBarcode(cat.isBarcode());
            item.setCaptureLocation(cat.isCaptureLocation());
            item.setMaxFileSize(cat.getMaxFileSize());
            item.setFileTypes(cat.getFileTypes());
            item.setMandatory(cat.isMandatory());
            item.setAccessLevel(cat.getAccessLevel());

            // When editing with autoFillToday set, a field stays mandatory only if it is
            // conditionally mandatory and either the first check-in is still pending or its filter
            // group matches lastFieldId.
            if (canEdit && autoFillToday) {
                boolean employeeChange = this.filterStore.matchesFilter(item.getFilterGroupId(), this.lastFieldId);
                if (!item.isConditionallyMandatory()) {
                    item.setMandatory(false);
                } else if (!firstCheckInPending && !employeeChange) {
                    item.setMandatory(false);
                }
            }

            item.setOptions(categoryStore.getOptions(cat.getSpecId(), cat.getEntitySpecId()));

            FieldValue formFieldGroup = fieldStore.getFieldValue(formId2, cat.getFieldId());

            // A stored value wins over any "today" or "now" default; those defaults are applied
            // only to fields with no saved value, and only in edit mode.
            if (formFieldGroup != null) {
                if (hasFlag) {
                    item.setFlagValues(deviceStore.getFlagValues(item.getFieldId()));
                    item.setFlagEnabled(deviceStore.isFlagEnabled(item));
                    item.setFlagRules(deviceStore.getFlagRules(item.getFieldId()));
                    if (item.hasFlagConditions()) {
                        item.setFlagConditions(deviceStore.getFlagConditions(item, 1));
                    }


                    if (item.hasFlagActions())
                        item.setFlagActions(deviceStore
                                .getFlagActions(item.getFieldId()));
                }

                // Empty stored values become "" rather than null, so an existing but blank value
                // still counts as a value in later null checks.
                item.setValueId(TextUtils.isEmpty(formFieldGroup.getValueId()) ? "" : formFieldGroup.getValueId());
                item.setValue(TextUtils.isEmpty(formFieldGroup.getValue()) ? "" : formFieldGroup.getValue());


                item.setFieldValueId(formFieldGroup.getId());
                List<DependencyRule> dependentFields = item.getDependencyRules();
                if (dependentFields != null) {
                    // Dependency rules are checked in order and the first one that reports an
                    // error stops the loop; a null result clears the error.
                    for (DependencyRule dependencyRule : dependentFields) {
                        String errorMessage = FormUtils.validateDependency(item,
                                formFieldGroup.getValue(), dependencyRule, this.fieldList, false, context);
                        item.setDependencyError(errorMessage);
                        if (errorMessage != null)
                            break;
                    }
                }

            } else if (editMode && item.getType() == 3
                    && (item.isAutoPopulate() || item.isReadOnly())
                    && "today".equalsIgnoreCase(item.getDefaultValue())) {

                item.setValue(FormUtils.getTodayDate());

            } else if (editMode && item.getType() == 11
                    && (item.isAutoPopulate() || item.isReadOnly())
                    && "now".equalsIgnoreCase(item.getDefaultValue())) {

                Date date = currentTimeOfDay();
                // Filled as 24-hour hours and minutes, such as "14:05".
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                item.setValue(sdfTime.format(date));

            } else if (editMode
                    && item.getType() == 19
                    && (item.isAutoPopulate() || item.isReadOnly())
                    && "now".equalsIgnoreCase(item.getDefaultValue())) {

                String currentDateTime = DateTimeUtils.now();
                item.setValue(currentDateTime);

            }

            // A literal default that names no other field is copied into read-only or
            // auto-populated fields, after the type-specific branches above. A null result from
            // parseReferencedFields means no field is referenced, and then the default overwrites
            // any value set above.
            if (!TextUtils.isEmpty(item.getDefaultValue())
                    && ((item.isReadOnly() != null && item.isReadOnly()) || (item
                    .isAutoPopulate() != null && item.isAutoPopulate()))) {
                Set<String> fieldKeys = parseReferencedFields(item.getDefaultValue());
                if (fieldKeys == null)
                    item.setValue(item.getDefaultValue());
            }

            // These types carry an attachment; a field without a stored one gets an empty
            // Attachment tied to this form and field, so later code can rely on getAttachment not
            // being null.
            if (cat.getType() == 12
                    || cat.getType() == 22
                    || cat.getType() == 27
                    || cat.getType() == 13 || cat.getType() == 33) {

                attachment = attachmentStore4.findAttachment(
                        item.getFieldId(), item.getRowId());
                if (attachment == null) {
                    attachment = new Attachment();
                    attachment.setFormId(formId2);
                    attachment.setFieldId(cat.getFieldId());
                }

                //If local file is missing notify in toast
                if(!TextUtils.isEmpty(attachment.getLocalPath())) {
                    File f = new File(attachment.getLocalPath());
                    final String tText= "File is missing at path " + attachment.getLocalPath() +" for "+ item.getLabel();
                    if(!f.exists()) {
                        // The toast is posted through the handler so it is shown on that handler's
                        // thread; only the Runnable's run method is used, never a new thread.
                        handler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, tText,Toast.LENGTH_LONG).show();
                            }
                        }));
                        attachment.setLocalPath(null);
                    }
                }

                item.setAttachment(attachment);
            }

            // The focus-rule block runs twice in a row with the same calls, so the second pass
            // replaces the first results with equal ones.
            if (this.hasFocusRule) {
                item.setRules(lockStore.getRules(item, 1));
                if (item.hasVisibilityRules()) {
                    item.setVisibilityRules(lockStore.getVisibilityRules(item, 1));
                }

                item.setItemRules(lockStore.getRulesForItem(formSpecId, item.getItemRef()));
            }

            if (hasFocusRule) {
                item.setRules(lockStore.getRules(item, 1));
                if (item.hasVisibilityRules()) {
                    item.setVisibilityRules(lockStore.getVisibilityRules(item, 1));
                }

                item.setItemRules(lockStore.getRulesForItem(formSpecId, item.getItemRef()));
            }

            // Flag data is loaded again here for every field, including fields that already loaded
            // it in the stored-value branch.
            if (hasFlag) {
                item.setFlagValues(deviceStore.getFlagValues(item.getFieldId()));
                item.setFlagEnabled(deviceStore.isFlagEnabled(item));
                item.setFlagRules(deviceStore.getFlagRules(item.getFieldId()));
                if (item.hasFlagConditions()) {
                    item.setFlagConditions(deviceStore.getFlagConditions(item, 1));
                }

                if (item.hasFlagActions())
                    item.setFlagActions(deviceStore.getFlagActions(item.getFieldId()));
            }

            if (this.hasChildren) {
            	item.setChildRules(attachmentRepo.getChildRules(item, 1));
            	item.setChildItemRules(attachmentRepo.getChildItemRules(formSpecId, item.getItemRef()));
            }

            if (this.filterEnabled) {
            	item.setFilterRules(attachmentStore3.getFilterRules(item, 1));
            	item.setFilterItemRules(attachmentStore3.getFilterItemRules(formSpecId, item.getItemRef()));
            }

            // Every field starts enabled and displayed; visibility rules applied later may hide
            // it.
            item.setEnabled(true);
            item.setDisplayed(true);

            item.setGroupRules(groupStore.getGroupRules(item, false));
            item.setLabelText(placeholderTextStore.getText(cat.getLabelKey()));
            item.setHintText(placeholderTextStore.getText(cat.getHintKey()));
            sectionFields.add(item);

        }

        // The map entry is replaced each time, so calling this again rebuilds the section instead
        // of adding to it.
        field.getSectionFields().put(field.getSectionId(),
                sectionFields);
    }

    /**
     * Recalculates values first so references resolve against current values, then sets a display
     * text on each reference that has a field key. A key with no matching field gets a null
     * display value, and a null reference list is returned as it is.
     */
    protected ArrayList<FieldReference> buildFieldValues(
			final FormField item, int order, Integer itemId) {

		recalculateValues();

		ArrayList<FieldReference> fieldValues = contentView
				.getReferences(formSpecId, item.getFieldId(), order);
		if (fieldValues != null)
			for (FieldReference fieldValue : fieldValues) {
				if (!TextUtils.isEmpty(fieldValue.getFieldKey())) {
					FormField field = this.findFieldByKey(fieldValue.getFieldKey());
					String shortName = null;
					if (field != null)
						switch (field.getType()) {
							// Date and type 4 fields show their raw value; id-backed types look up
							// a name by the numeric value id, and an empty id leaves the name
							// null.
							case 3:
							case 4:
								shortName = field.getValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(field.getValueId())) {
									shortName = "" + customerStore.getCustomerName(Long
											.parseLong(field.getValueId()));
								}
								break;
							case 11:
								shortName = field.getValue();
								break;
							case 25:
                                FieldSpec category = categoryStore.getSpec(fieldValue.getSpecId());

                                FieldSpec refCategoryItem = CategoryStore.getInstance(context).findSpec(fieldValue.getRefSpecId());
                                FieldSpec customCategoryItem = FieldSpecRegistry.getInstance(context).findSpec(fieldValue.getRefSpecId());

                                // A form name is shown only when the spec and one of the
                                // referenced specs are both type 25 and an id is set; otherwise
                                // the generic display value is used.
                                if (!TextUtils.isEmpty(field.getValueId()) && category.getType() == 25
                                        && ((refCategoryItem != null && refCategoryItem.getType() == 25)
                                        || (customCategoryItem != null && customCategoryItem.getType() == 25))) {
                                    shortName = "" + formStore2.getFormName(Long.valueOf(Long.parseLong(field
                                            .getValueId())));
                                } else {
                                    shortName = getDisplayValue(field);
                                }
                                break;
							case 32:
								if (!TextUtils.isEmpty(field.getValueId())) {
									shortName = "" + amountFormatter.getItemName(Long
											.parseLong(field.getValueId()));
								}
								break;
							case 14:
								if (!TextUtils.isEmpty(field.getValueId())) {
									shortName = "" + choiceLookup.getChoiceName(Long
											.parseLong(field.getValueId()));
								}
								break;
							case 15:
								if (!TextUtils.isEmpty(field.getValueId())) {
									shortName = "" + employeeStore.getEmployeeName(Long.parseLong(field.getValueId()));
								}
								break;
							default:
								shortName = getDisplayValue(field);
						}
					fieldValue.setDisplayValue(shortName);
				}
			}

		return fieldValues;
	}

	/**
	 * Updates a picker button from the field's value. A hidden field has its value cleared. With
	 * visibility 1 the choices are refiltered, and the value is cleared when it is no longer
	 * offered or set when exactly one choice is left.
	 */
	void updateFieldButton(FormField field, int groupPosition,
                           String employeeName, int visibility, int state) {
        Button fieldButton = (Button) field.getView();

        if (!field.isVisible()) {
            field.setValueId(null);
            field.setValue(null);
            employeeName = "";
        } else {

            List<String> filteredValues = new ArrayList<String>();

            if (visibility == 1) {
                String value = this.choiceLookup.buildQuery(
                        (ArrayList) resolveDisplayValues(field, 1), "",
                        Long.parseLong(field.getLookupId()));

                AutoCompleteValues autoCompleteValues = allResults
                        .get(field.getItemRef());
                // Cached results that no longer contain the current id are dropped so they are
                // fetched again.
                if (!TextUtils.isEmpty(field.getValueId())
                        && autoCompleteValues != null
                        && !isAnyAtLeast(autoCompleteValues.getValues(),
                        Long.parseLong(field.getValueId())))
                    autoCompleteValues = null;

                // Results are fetched again when nothing is cached or the cached query differs,
                // ignoring case, from the one just built, and are then cached under the item ref.
                if (autoCompleteValues == null
                        || (autoCompleteValues != null
                        && value != null && !value
                        .equalsIgnoreCase(autoCompleteValues
                                .getQuery()))) {
                    autoCompleteValues = choiceLookup.getValues(value, Long.parseLong(field.getLookupId()));
                }
                autoCompleteValues.setItemRef(field.getItemRef());
                allResults.put(field.getItemRef(),
                        autoCompleteValues);
                filteredValues = autoCompleteValues.getValues();
            }

            // Several choices, or none known, keep the value only if it is among them.
            if (filteredValues == null || filteredValues.size() > 1) {
                if (FormUtils.indexOf(filteredValues,
                        field.getValueId()) == -1) {
                    field.setValueId(null);
                    field.setValue(null);
                    employeeName = "";

                }
            } else if (filteredValues == null
                    || (filteredValues != null && filteredValues
                    .size() == 1)) {
                // With exactly one choice it is chosen automatically, unless the field is
                // protected.
                if (!isProtectedField(field)) {

                    field.setValueId(filteredValues.get(0));
                    employeeName = this.getDisplayValue(field);
                }
            }

        }

        if (TextUtils.isEmpty(employeeName)) {
            fieldButton.setText("Pick " + field.getLabel());
        } else {
            fieldButton.setText(employeeName);
        }

        // The button is disabled for read-only fields, edit state 0, protected fields, group
        // position 2 or permission 0.
        if ((field.isReadOnly() != null && field.isReadOnly())
                || (field.getEditState() != null && field.getEditState() == 0) || isProtectedField(field)
                || groupPosition == 2 || (field.getPermission() != null && field.getPermission() == 0)) {
            fieldButton.setEnabled(false);
        } else {
            fieldButton.setEnabled(true);
        }
        fieldButton.setTextColor(field.getTextColor());

    }

	/**
	 * Builds a section title, with "*" appended when required. For a non-embedded section the
	 * header is added to the parent only when some field has a value and one such field is
	 * displayed. The click listener toggles every field's expanded state and redraws the form.
	 */
	public TextView createSectionHeader(Context context, final FormField item,
                                        final LinearLayout parent,
                                        boolean isRequired, boolean isEmbedded){
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams lp = null;
        if (isEmbedded) {
            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        } else {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        TextView textView = new TextView(context);
        if (isEmbedded)
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        String title = labelResolver.getSectionTitle(item.getSectionId());
        textView.setText(title + (isRequired ? "*" : ""));
        FormField firstField = null;
        if (!isEmbedded) {
            List<FormField> items = (List<FormField>) item.getSectionFields().get(item.getSectionId());
            // Counts the fields that have a value or value id and keeps the first such field,
            // which is later used as the title's tag.
            int oOR_ITEM = 0;
            for (int l = 0; l < items.size(); l++) {
                if (items.get(l).getValue() != null || items.get(l).getValueId() != null) {
                    if (oOR_ITEM == 0)
                        firstField = items.get(l);
                    oOR_ITEM++;
                }
            }
            // The header is shown only if a field with a value is also displayed
            boolean hasVisibleField = false;
            for (int l = 0; l < items.size(); l++) {
                if ((items.get(l).getValue() != null || items.get(l).getValueId() != null) && items.get(l).isDisplayed()) {
                    items.get(l).setDisplayed(true);
                    hasVisibleField = true;
                    break;
                }
            }

            if (oOR_ITEM > 0 && hasVisibleField) {
                headerLayout.addView(textView, childLayoutParams);

                if (!isEmbedded) {
                    // The arrow follows the first field's expanded state; since a click toggles
                    // all fields together, they stay in step.
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            items.get(0)
                                    .isExpanded() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse,
                            0);
                }

                headerLayout.setLayoutParams(createViewLayoutParamsBottomTop());
                textView.setTag(firstField);
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        List<FormField> items1 = (List<FormField>) item.getSectionFields().get(item.getSectionId());
                        for (FormField i : items1) {
                            i.setExpanded(!i.isExpanded());
                        }
                        // The parent is emptied before the refresh so the redraw does not add
                        // views on top of the old ones.
                        parent.removeAllViews();
                        refreshForm(RefreshReason.FromExpandCollapseIndividual);
                    }
                });

                parent.addView(headerLayout);
            }
            return textView;
        }
        // An embedded header is only laid out inside its own row and is not added to the parent
        // here.
        headerLayout.addView(textView, lp);
        return textView;
    }

	/**
	 * Applies the section's visibility rules. When they hide the section, every field value and
	 * attachment in it is cleared, the fields are marked not displayed, and the method returns
	 * without rendering. Otherwise everything is marked displayed and the header and section are
	 * rebuilt.
	 */
	@TargetApi(19)
	void applySectionVisibility(FormField field, boolean schedulePreviewMode, boolean autoExpandAll,
								RefreshReason reason, boolean forceRefresh, LinearLayout parentLayout) {
		LinearLayout sectionLayout = (LinearLayout) field.getSectionLayout();
		if (sectionLayout != null && field != null) {
			List<FormField> groupFields = (List<FormField>) field.getSectionFields().get(field.getSectionId());
			if (field != null) {
				List<VisibilityRule> rules;
				if (field.hasVisibilityRules()) {
					rules = field.getVisibilityRules();
				} else {
					rules = null;
				}
				if (field.hasVisibilityRules() && rules != null && !rules.isEmpty()) {
					int index = 0;
					// Rules with condition 0 are OR-combined, all others AND-combined
					boolean matched = rules.get(0).getCondition().intValue() != 0;
					for (VisibilityRule rule : rules) {
						FormField ruleField = findFieldByKey(rule.getFieldKey());
						if (ruleField != null && (!rule.requiresVisible() || ruleField.isVisible())) {
							boolean ruleMatched = FormUtils.evaluateRule(ruleField, rule);
							matched = rule.getCondition().intValue() == 0 ? matched || ruleMatched : matched && ruleMatched;
						}
					}
					// The action comes from the first rule and applies only when the rules
					// matched; 0 means no action.
					int action = matched ? rules.get(0).getAction().intValue() : 0;
					if (rules != null && rules.size() > 0 && rules.get(0).getAction() != null) {
						rules.get(0).getAction().intValue();
					}
					// Action 1 hides the section; cleared values are not restored if the section
					// shows again.
					if (action == 1) {
						for (int i = 0; i < groupFields.size(); i++) {
							FormField groupField = groupFields.get(i);
							groupField.setValueId(null);
							groupField.setValue(null);
							Attachment attachment = groupField.getAttachment();
							if (attachment != null) {
								attachment.setMediaUrl(null);
								attachment.setLocalPath(null);
								attachment.setCompressPath(null);
								attachment.setFileSize(null);
							}
							groupField.setDisplayed(false);
							groupFields.get(i).setDisplayed(false);
						}
						sectionLayout.setVisibility(View.GONE);
						return;
					}
					sectionLayout.setVisibility(View.VISIBLE);
					field.setDisplayed(true);
					for (; index < groupFields.size(); index++) {
						groupFields.get(index).setDisplayed(true);
						groupFields.get(index).setDisplayed(true);
					}
				}
			}
			ImageButton expandAllButton = (ImageButton) sectionLayout.findViewById(R.id.expand_all_button);
			ImageButton collapseAllButton = (ImageButton) sectionLayout.findViewById(R.id.collapse_all_button);
			LinearLayout embeddedLayout = (LinearLayout) sectionLayout.findViewById(R.id.sections_embedded_layout);
			if (groupFields != null && groupFields.size() > 1) {
				for (FormField groupField : groupFields) {
					groupField.isExpanded().booleanValue();
				}
			}
			// The embedded container is emptied before the header and section are redrawn, so
			// repeated calls do not pile up views.
			embeddedLayout.removeAllViews();
			createSectionHeader(context, field, parentLayout, false, editMode);
			renderSection(field, null, schedulePreviewMode, autoExpandAll, reason, false, false);
		}
	}
}
