/*
 * Builds the rows of a search form at runtime and fills them with values. Each add method creates
 * a field's widgets, places them in the given LinearLayout using rowParams, and stores the widget
 * on the FormField2 with setView. The matching bind method later casts that stored view back and
 * sets its text, selection and enabled state from a status code and a display value. Click
 * handlers store the touched field in activeField and call reloadAfterSave before opening a dialog
 * or an activity with a request code. Results therefore come back to this activity's listeners
 * with the target field already known.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements
		View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2,
		View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	// context supplies the drawables in addImageControls, and appContext is passed to
	// AppUtils.decorateFieldView. Both must be set before any add method runs, because
	// context.getResources() is called on context.
	Context context, appContext;

	// Both ids are passed to FormsActivity.createIntent when the form picker button is clicked.
	private long localFormId, formSpecId;

	// In addTextField this chooses the bold HTML hint that includes the field type label. In
	// bindCustomerField it decides whether a matched lookup applies its predefined value.
	private boolean editMode;

	private Button actionButton;

	private SimpleDateFormat dateFormat;

	private ProgressDialog progressDialog;

	// The two mapping flags must both be true before rule-based filling runs. entityPickEnabled
	// enables the lookup branch. capturePending turns true on a capture click and then stops
	// SearchTextWatcher from collecting values.
	private boolean hasFieldMappings, hasFieldMappingCriteriaEnabled,
			entityPickEnabled, capturePending;

	private String mediaPath;

	private ArrayList<FormField2> formFields;

	private AutoFillMappingStore formFieldMappingStore;
	private CustomerTypeDao customerTypeDao;
	private CustomerRepository customerRepository;
	private TaggedDatePickerDialog taggedDatePickerDialog;

	private EmployeeDao employeeDao;

	private SettingsStore settingsStore;

	private TaggedTimePickerDialog taggedTimePickerDialog;

	// Every picker and media click sets this before launching anything, so the result callbacks
	// know which field the returned value belongs to.
	FormField2 activeField;

	// Every row view is added with these params, so they must be initialised before any add method
	// is called.
	LinearLayout.LayoutParams rowParams;

	// Only bindCustomerTypeField changes these. formSectionViewControl goes up on every call, and
	// fieldCount only when status is 1.
	int formSectionViewControl = 0, fieldCount = 0;

	SectionFieldDao sectionFieldDao;
	private View formLayout;

	String action;

	private int selectedIndex = -1;

	/**
	 * Sub view ids recorded on a field for the control that was last used.
	 */
	private Integer PRIMARY = 1, DEFAULT = 2, CAPTURE_ACTION = 3,
			CHOICE_FIELD_TYPE = 4;

	int mode;

	// Passed to refreshForm to say what triggered a rebuild. The image delete button passes
	// FromNormal.
	enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	// Attached only to the non-computed numeric field types 2 and 16, so editing those fields
	// re-collects form values on every keystroke.
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A capture sets capturePending first, so edits made while it is true do not trigger
			// collection.
			if (!capturePending) {
				collectFieldValues(false);
			}
		}

	}

	// Builds a horizontal row with a date button and a time button. Their fixed ids are what
	// bindDateTimeFields uses to find them again inside the group stored by setView.
	void addDateTimeField(final FormField2 field, final LinearLayout formLayout) {
		Button datePicker = new Button(this);
		// setAllCaps exists only from API 14, so older devices keep the default case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			datePicker.setAllCaps(true);
		}
		// Removing the background and using the primary colour makes the button look like a text
		// link.
		datePicker.setBackgroundResource(0);
		datePicker.setTextColor(getPrimaryColor());

		Button timePicker = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timePicker.setAllCaps(true);
		}
		timePicker.setBackgroundResource(0);
		timePicker.setTextColor(getPrimaryColor());
		datePicker.setId(R.id.pick_date_button);
		timePicker.setId(R.id.pick_time_buton);

		datePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				Calendar cal = Calendar.getInstance();
				// With no stored remote value the calendar stays at the current moment. A value
				// that fails to parse also falls back to now.
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					try {
						cal.setTime(
								DateUtils2.parse(field.getRemoteValue()));
					} catch (ParseException e) {
						cal.setTime(new Date());
					}
				}
				// This activity is both the context and the listener, so the chosen date arrives
				// in its onDateSet with activeField already set.
				taggedDatePickerDialog = new TaggedDatePickerDialog(0,
						AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, cal);
				taggedDatePickerDialog.show();
			}
		});

		timePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				Calendar cal = Calendar.getInstance();
				// The dialog starts from currentTimeOfDay and switches to the stored remote value
				// when there is one.
				cal.setTime(currentTimeOfDay());

				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					cal.setTime(
							DateUtils2.parse(field.getRemoteValue()));
				}
				taggedTimePickerDialog = new TaggedTimePickerDialog(0,
						AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, cal);
				taggedTimePickerDialog.show();
			}
		});

		LinearLayout groupLinearLayout = new LinearLayout(this);
		groupLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Both buttons get weighted params, so they split the row width between them.
		groupLinearLayout.addView(datePicker, createWeightedLayoutParams());
		groupLinearLayout.addView(timePicker, createWeightedLayoutParams());
		formLayout.addView(groupLinearLayout, rowParams);

		// The time button becomes the default sub view only when no sub view has been recorded, so
		// an earlier choice is kept.
		if (field.getSubView() == null) {
			field.setSubViewId(PRIMARY);
			field.setSubView(timePicker);
		}

		field.setView(groupLinearLayout);
	}

	// Decides a customer field's value by precedence. Rule-based mapping comes first, then entity
	// lookup, then auto-picking when exactly one customer qualifies. It then sets the button text
	// and enabled state. For example, if the filtered ids are [42], the field's local value
	// becomes "42", that customer is marked in use, and the button shows formatDisplayValue for
	// it.
	void bindCustomerField(FormField2 field, int status, String localValue) {
		Button button = (Button) field.getView();
		CustomerFilter customerFilter = findCustomerFilter(field);
		List<Long> customerIds;
		// The filter value must be integer text, because Integer.parseInt throws on anything else.
		// Without a usable filter, both arguments are 0.
		if (customerFilter != null && !TextUtils.isEmpty(customerFilter.getFilterValue())) {
			customerIds = customerRepository.getCustomerIds(
					Integer.parseInt(customerFilter.getFilterValue()),
					customerFilter.getFilterType());
		} else {
			customerIds = customerRepository.getCustomerIds(0, 0);
		}

		// Fields inside a section view are resolved as type 2, others as type 1.
		int fieldType;
		if (field instanceof SectionViewField) {
			fieldType = 2;
		} else {
			fieldType = 1;
		}

		// Branch order matters. When a mapping rule matches, neither the lookup nor the
		// single-customer choice is tried, even if only one customer exists.
		if (hasFieldMappingCriteriaEnabled && hasFieldMappings && matchesRule(field, fieldType)) {
			fillFieldValue(field, fieldType);
		} else if (entityPickEnabled && matchesLookupValue(field, fieldType)) {
			// A lookup match outside edit mode changes nothing, and because the branch is taken,
			// the single-customer choice is skipped too.
			if (editMode) {
				applyPredefinedValue(field, fieldType);
			}
		} else if (customerIds != null && customerIds.size() == 1) {
			Long customerId = customerIds.get(0);
			customerRepository.setInUse(customerId, true);
			field.setLocalValue("" + customerIds.get(0));
			localValue = formatDisplayValue(field);
		}

		// The placeholder uses the singular label from settings in lower case, so the default
		// "Customer" gives "Pick a customer".
		if (TextUtils.isEmpty(localValue)) {
			button.setText("Pick a "
					+ settingsStore.getHtmlString("label_customer_singular",
					"Customer").toLowerCase());
		} else {
			button.setText(localValue);
		}

		// The field is disabled when it is marked not editable (0), when status is 2, or when it
		// is a remote field (1). The other bind methods apply the same rule.
		if ((field.getEditable() != null && field.getEditable().intValue() == 0)
				|| status == 2
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}

		button.setTextColor(getPrimaryColor());
	}

	// Creates an EditText wrapped in a TextInputLayout. The hint and input type are chosen from
	// the field's settings and type code. The field is saved as the view's tag, so this activity's
	// focus listener can find the field from the view.
	void addTextField(FormField2 field, LinearLayout formLayout) {
		boolean isComputed = field.getComputed() == null ? false : field
				.getComputed();
		TextInputLayout textInputLayout = new TextInputLayout(this);
		EditText fieldValue = new EditText(this);

		if (editMode) {
			String fieldTypeLabel = AppUtils.getFieldTypeLabel(field);

			// If the type label were "Number" and the field label "Amount", the hint becomes
			// "<b>Amount(Number)</b>", shown in bold through Html.fromHtml. An empty type label
			// adds nothing.
			String label = (TextUtils.isEmpty(fieldTypeLabel)) ? "" : "("
					+ fieldTypeLabel + ")";

			StringBuilder hint = new StringBuilder().append("<b>").append(field.getLabel());
			if (editMode) {
				field.getRequired().booleanValue();
			}
			fieldValue.setHint(Html.fromHtml(hint.append("").append(label)
					.append("</b>").toString()));
		} else {
			StringBuilder hint = new StringBuilder().append(field.getLabel());
			if (editMode) {
				field.getRequired().booleanValue();
			}
			fieldValue.setHint(hint.append("").toString());
		}

		// A computed field is disabled, its hint is replaced by "Computed field", and it gets no
		// text watcher.
		if (isComputed) {
			fieldValue.setEnabled(false);
			fieldValue.setHint("Computed field");
		}

		// Types 2 and 16 take signed decimal numbers, and 8, 9, 10 and 28 get email, phone, URI
		// and plain text input. Any other type keeps the EditText default.
		switch (field.getType()) {
		case 2:
		case 16:
			fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			if (!isComputed) {
				fieldValue.addTextChangedListener(new SearchTextWatcher());
			}
			break;
		case 8:
			fieldValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 9:
			fieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 10:
			fieldValue.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			break;
		case 28:
			fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		default:
			break;
		}

		textInputLayout.addView(fieldValue, rowParams);

		formLayout.addView(textInputLayout, rowParams);
		field.setView(fieldValue);
		// The tag links the view back to its field for the shared OnFocusChangeListener set just
		// below.
		fieldValue.setTag(field);

		fieldValue.setOnFocusChangeListener(this);

		textInputLayout.setId(R.id.label_for_view);

		AppUtils.decorateFieldView(formLayout, textInputLayout, appContext);
		AppUtils.applyInputStyle(fieldValue, getApplicationContext());

		bindEditorAction(fieldValue, field);
	}

	// Fills the spinner with customer type names. A placeholder sits at index 0, so real names
	// start at index 1. When there are no names, a new list holding only "No customer types" is
	// used.
	void bindCustomerTypeField(FormField2 field, int status, String localValue,
			int position) {
		formSectionViewControl++;
		if (status == 1) {
			fieldCount++;
		}

		Spinner spinner = (Spinner) field.getView();
		List<String> customerTypes = customerTypeDao.getCustomerTypeNames();
		if (!customerTypes.isEmpty()) {
			// The placeholder is inserted into the list returned by the DAO, so that list itself
			// is changed.
			customerTypes.add(0, "Pick customer type");
		} else {
			customerTypes = new ArrayList<>();
			customerTypes.add(0, "No customer types");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, customerTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// A stored remote value selects the entry matching localValue. Otherwise the placeholder
		// stays selected.
		if (TextUtils.isEmpty(field.getRemoteValue())) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(AppUtils.getSelectionIndex(customerTypes, localValue));
		}

		if ((field.getEditable() != null && field.getEditable().intValue() == 0)
				|| status == 2
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			spinner.setEnabled(false);
		} else {
			spinner.setEnabled(true);
		}

		// getSelectedView can be null before the spinner has laid out its items, so the colour is
		// applied only when a view exists.
		if (spinner.getSelectedView() != null) {
			((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
		}
	}

	// Adds a flat button that opens EmployeesActivity with action "pick_work_reassignment". The
	// answer arrives under request code 11.
	void addEmployeePicker(final FormField2 field, final LinearLayout formLayout) {
		Button employeePicker = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			employeePicker.setAllCaps(true);
		}
		employeePicker.setBackgroundResource(0);
		employeePicker.setTextColor(getPrimaryColor());
		employeePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				Intent intent = new Intent(AdvancedWorkSearchActivity.this, EmployeesActivity.class);
				intent.setAction("pick_work_reassignment");
				startActivityForResult(intent, 11);
			}
		});

		formLayout.addView(employeePicker, rowParams);
		field.setView(employeePicker);

		AppUtils.decorateFieldView(formLayout, employeePicker, appContext);
	}

	// Shows the pick-date prompt when localValue is empty and otherwise the value itself. It then
	// applies the shared disable rule and text colours.
	void bindDateField(FormField2 field, int status, String localValue) {
		Button button = (Button) field.getView();
		if (TextUtils.isEmpty(localValue)) {
			button.setText(R.string.pick_date);
		} else {
			button.setText(localValue);
		}

		if ((field.getEditable() != null && field.getEditable().intValue() == 0)
				|| status == 2
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}

		applyTextColors(field);
	}

	// Adds a button that opens EntitiesActivity in pick mode. The button passes filter criteria
	// built from the current form. fieldType 2 also passes fieldMappingCriteria. A fieldType other
	// than 1 or 2 sends an empty list.
	void addEntityPicker(final FormField2 field,
			final LinearLayout formLayout, final int fieldType,
			final int fieldMappingCriteria) {
		Button pickEntity = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickEntity.setAllCaps(true);
		}
		pickEntity.setBackgroundResource(0);
		pickEntity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Current input is collected first, then the field is made active, and only after
				// that are the criteria built.
				collectFieldValues(false);
				activeField = field;
				reloadAfterSave(field);

				List<FilterCriteria> interactionList = new ArrayList<FilterCriteria>();

				if (fieldType == 1) {
					interactionList = populateOptionValues(field, 1, null);
				} else if (fieldType == 2) {
					interactionList = populateOptionValues(field, 2,
							fieldMappingCriteria);
				}

				Intent intent = new Intent(AdvancedWorkSearchActivity.this, EntitiesActivity.class);
				intent.setAction("pick");
				// getTypeExtra must hold numeric text, because it is parsed into the entity type
				// id and Long.parseLong throws otherwise.
				intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
				// The cast to ArrayList selects putExtra's Serializable overload.
				intent.putExtra("filteringCriterias",
						(ArrayList<FilterCriteria>) interactionList);

				startActivityForResult(intent, 5);
			}
		});

		formLayout.addView(pickEntity, rowParams);
		field.setView(pickEntity);
		field.setColor(getPrimaryColor());

		AppUtils.decorateFieldView(formLayout, pickEntity, appContext);
	}

	// Finds the two buttons by the ids set in addDateTimeField. It parses localValue once and
	// shows its date and time parts in the app's display formats. It does not change whether the
	// buttons are enabled.
	void bindDateTimeFields(FormField2 field, int status, String localValue) {
		LinearLayout groupLayout = (LinearLayout) field.getView();
		Button datePickerButton = (Button) groupLayout.findViewById(R.id.pick_date_button);
		Button timePickerButton = (Button) groupLayout.findViewById(R.id.pick_time_buton);
		if (TextUtils.isEmpty(localValue)) {
			datePickerButton.setText(getString(R.string.pick_date_text));
			timePickerButton.setText(getString(R.string.pick_time_text));
		} else {
			Date curValue = DateUtils2.parse(localValue);
			SimpleDateFormat displayDateFormat = AppUtils
					.getDateFormat(getApplicationContext());
			SimpleDateFormat displayTimeFormat = AppUtils
					.getTimeFormat(getApplicationContext());
			datePickerButton.setText(displayDateFormat.format(curValue));
			timePickerButton.setText(displayTimeFormat.format(curValue));
		}
	}

	// Adds a button that opens FormsActivity in PICK mode for formSpecId, excluding nothing beyond
	// what localFormId tells it. The result comes back under request code 31.
	void addFormPicker(final FormField2 field,
			final LinearLayout formLayout) {

		Button pickForm = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickForm.setAllCaps(true);
		}
		pickForm.setBackgroundResource(0);
		pickForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectFieldValues(false);
				activeField = field;
				reloadAfterSave(field);

				Intent intent = FormsActivity.createIntent(AdvancedWorkSearchActivity.this,
						formSpecId, FormsActivity.Mode.PICK, localFormId, null, null, null);
				startActivityForResult(intent, 31);
			}
		});
		formLayout.addView(pickForm, rowParams);
		field.setView(pickForm);
		field.setColor(getPrimaryColor());

		AppUtils.decorateFieldView(formLayout, pickForm, appContext);
	}

	// Same disable rule as the other binds, plus computed fields. Computed fields are therefore
	// never editable, whatever their status.
	void bindTextField(FormField2 field, int status, String localValue) {
		boolean isComputed = field.getComputed() == null ? false : field
				.getComputed().booleanValue();

		EditText inputField = (EditText) field.getView();
		inputField.setText(localValue);

		if ((field.getEditable() != null && field.getEditable().intValue() == 0)
				|| status == 2 || isComputed
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			inputField.setEnabled(false);
		} else {
			inputField.setEnabled(true);
		}

		inputField.setTextColor(field.getColor());
	}

	// Builds a vertical group of two rows: view and delete, then capture and pick. Each button
	// records its sub view id and itself on the field, so later code knows which control was used
	// last.
	void addImageControls(final FormField2 field,
			final LinearLayout formLayout) {
		/*
		 * The group layout.
		 */
		LinearLayout groupLayout = new LinearLayout(this);
		groupLayout.setOrientation(LinearLayout.VERTICAL);

		/*
		 * The layout to view and delete images.
		 */
		LinearLayout editControlsLayout = new LinearLayout(this);
		editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(this);
		viewButton
				.setCompoundDrawablesWithIntrinsicBounds(
						context.getResources().getDrawable(
								R.drawable.ic_action_full_screen), null, null,
						null);
		viewButton.setText(R.string.view_image_or_signature_form);
		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setSubViewId(PRIMARY);
				field.setSubView(viewButton);
				activeField = field;
				focusCurrentField();
				reloadAfterSave(field);

				MediaValue mValue = field.getFile();
				// A file opens only when a local path exists; otherwise the click just records the
				// field.
				if (!TextUtils.isEmpty(mValue.getLocalPath())) {

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					File file = new File(mValue.getLocalPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this,
								"in.dorsanex.siemens.fileprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file);
					}

					intent.setDataAndType(uri, mValue.getMimeType());
					startActivity(intent);
				}

			}
		});
		viewButton.setId(R.id.view_button);
		editControlsLayout.addView(viewButton, createWeightedLayoutParams());

		final Button deleteButton = new Button(this);
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(context
				.getResources().getDrawable(R.drawable.ic_action_discard),
				null, null, null);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setSubViewId(DEFAULT);
				field.setSubView(deleteButton);
				activeField = field;
				MediaValue mValue = field.getFile();
				String path = mValue.getLocalPath();

				// The path and mime type are cleared before the refresh, so the form is redrawn
				// without the media. This happens even if the file is later kept.
				mValue.setLocalPath(null);
				mValue.setMimeType(null);

				refreshForm(true, false, RefreshSource.FromNormal, false);

				// Only files inside the app's own media folder are deleted.
				if (!TextUtils.isEmpty(path)
						&& path.startsWith(AppUtils.getMediaDirectory())) {
					// When isFieldNameTaken accepts the path, the method returns here. The file
					// stays on disk and the final reloadAfterSave is skipped.
					if (isFieldNameTaken(path)) {
						return;
					}
					if (new File(path).delete()) {
						Toast.makeText(AdvancedWorkSearchActivity.this, "Deleted " + path,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AdvancedWorkSearchActivity.this, "Could not delete " + path,
								Toast.LENGTH_LONG).show();
					}
				}

				reloadAfterSave(field);
			}
		});
		deleteButton.setId(R.id.delete_button);
		editControlsLayout.addView(deleteButton, createWeightedLayoutParams());

		editControlsLayout.setId(R.id.edit_controls_layout);
		groupLayout.addView(editControlsLayout, rowParams);

		LinearLayout buttonsLayout2 = new LinearLayout(this);
		buttonsLayout2.setOrientation(LinearLayout.HORIZONTAL);

		final Button captureButton = new Button(this);
		captureButton.setBackgroundResource(0);
		captureButton.setTextColor(getPrimaryColor());
		captureButton.setText(R.string.capture_image_or_signature_form);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// capturePending is set before the camera opens, so text watchers stop collecting
				// values while the capture is under way. The capture uses request code 12.
				AdvancedWorkSearchActivity.this.capturePending = true;
				field.setSubViewId(CAPTURE_ACTION);
				field.setSubView(captureButton);

				activeField = field;
				reloadAfterSave(field);

				launchCameraCapture(12);

			}
		});
		captureButton.setId(R.id.capture_button);
		buttonsLayout2.addView(captureButton, createWeightedLayoutParams());

		final Button pickButton = new Button(this);
		pickButton.setBackgroundResource(0);
		pickButton.setTextColor(getPrimaryColor());
		pickButton.setText(R.string.pick_image_or_signature_form);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setSubViewId(CHOICE_FIELD_TYPE);
				field.setSubView(pickButton);
				activeField = field;
				reloadAfterSave(field);

				// Gallery picks return under request code 3, which keeps them apart from camera
				// captures (12).
				pickImageFromGallery(3);
			}
		});
		buttonsLayout2.addView(pickButton, createWeightedLayoutParams());

		groupLayout.addView(buttonsLayout2, rowParams);
		pickButton.setId(R.id.pick_button);

		formLayout.addView(groupLayout, rowParams);
		field.setView(groupLayout);
		field.setColor(getPrimaryColor());
	}

	// Shows the lowercased singular employee label from settings as a prompt when localValue is
	// empty, otherwise the value itself. It then applies the shared disable rule and the field's
	// text colours.
	void bindEmployeeField(FormField2 field, int status, String localValue) {

		Button button = (Button) field.getView();
		employeeDao.getEmployees();

		if (TextUtils.isEmpty(localValue)) {
			button.setText("Pick a "
					+ settingsStore.getHtmlString("label_employee_singular",
					"Employee").toLowerCase());
		} else {
			button.setText(localValue);
		}

		if ((field.getEditable() != null && field.getEditable().intValue() == 0)
				|| status == 2
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}

		applyTextColors(field);

	}

}
