/*
 * Renders a dynamic form from the `fields` list into `formLinearLayout` and keeps it in step with
 * field values, visibility rules and the selected tab. `showData` is the core: in edit mode it
 * builds or rebinds an input widget per field, and otherwise it adds read-only text, image and
 * media views. `showDataAsync` runs a non-clearing rebind behind a loading dialog, and
 * `setFieldValueByName` writes values into top-level fields and section instance fields. Shared
 * state such as `fields`, `editMode`, `activeField` and `ignoreFocusChanges` ties these together,
 * so `fields` must be filled before any of them run.
 */
package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.FieldSpec;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.VisibilityCriteria;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdvancedCustomerSearchActivity extends BaseActivity implements b.o.a.a_2.a_3<Cursor>,
		View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {
	/**
	 * Zero means there is no existing record; `loadDependencies` does nothing in that case.
	 */
	private long customerId;
	private boolean isEditable;
	private long formSpecId;
	/**
	 * Reset to -1 each time the delayed refresh in `showDataAsync` finishes.
	 */
	int pageIndex;
	private long lastRefreshServerTime;
	private View headerView;
	private View buttonView;
	boolean autoRefreshEnabled;
	private boolean fieldsResponseEditable;
	private EditText searchEditText;
	private List<SectionSpec> sectionSpecList;
	private EditText filterEditText;
	private TabLayout tabLayout;
	boolean isReadOnly;
	LinearLayout.LayoutParams fieldLayoutParams;
	/**
	 * On a resume rebind, a field of type 12, 13 or 17 that equals this one is rebuilt instead of
	 * being kept as it is.
	 */
	FormField2 activeField;
	private ArrayList<FieldSpec> fieldSpecs;
	private ArrayList<FormField2> fields;
	private Customer customer;
	private Customer originalCustomer;
	private CustomerFieldStore customerFormsDAO;
	AlertDialog dialog;
	private SectionFieldDao sectionFieldDao;
	private EditText valueEditText;
	private EntityDao entityDao;
	private EmployeeDao employeeDao;
	private DataSourceFormSpecDao dataSourceFormSpecDao;
	private EditText inputEditText;
	Context appContext;
	private View rowView;
	/**
	 * Set to true for the whole of `showData` and cleared only after every field has been built or
	 * rebound.
	 */
	private boolean ignoreFocusChanges;
	private DataSourceResponseMappingDao responseMappingDao;
	private FormFileRepository formFileDao;
	/**
	 * Chooses between the editable-widget branch and the read-only display branch in `showData`,
	 * and gates both value recalculations.
	 */
	private boolean editMode;
	/**
	 * Passed unchanged to the type 14 picker's build and update calls; it starts at -1.
	 */
	private int selectedIndex = -1;
	private String[] items = {"Pick Yes or No", "Yes", "No"};
	/**
	 * Both counters are reset to zero at the start of every `showData` call.
	 */
	int spinnerSetupCount = 0;
	int dropdownSetupCount = 0;
	/**
	 * Enables the "delay" timing logs in `showData`; `lastClickTime` holds the start time for the
	 * whole-pass measurement.
	 */
	boolean debugLogging = true;
	long lastClickTime = 0L;

	/**
	 * Names the action that asked for a refresh; `showDataAsync` forwards its argument to
	 * `showData`.
	 */
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	}

	/**
	 * Matches field unique ids case-insensitively and applies the value to every match. Top-level
	 * fields are matched whatever `instanceFieldId` is. For section fields, -1 means every
	 * instance of every section is searched, while any other id delegates to `findChildField` once
	 * per section field. A RuntimeException thrown during the walk is swallowed, and fields
	 * already updated keep their new values.
	 */
	@SuppressWarnings("unchecked")
	public void setFieldValueByName(String fieldName, String value, long sectionInstanceSpecId, int instanceFieldId) {
		try {

			for (FormField2 formField : fields) {
				if (formField instanceof SectionViewField) {
					SectionViewField sectionViewField = (SectionViewField) formField;
					// -1 works as a wildcard: for example, a name that appears in instances 0 and
					// 2 of one section gets the value applied twice.
					if (instanceFieldId == -1) {
						if (sectionViewField.getInstanceFieldsMap() != null
								&& sectionViewField.getInstanceFieldsMap().keySet() != null
								&& sectionViewField.getInstanceFieldsMap().keySet().size() > 0) {
							// Each key of the map is one section instance, and its list holds that
							// instance's child fields.
							for (int count : sectionViewField.getInstanceFieldsMap().keySet()) {
								List<SectionViewField> instanceFields = sectionViewField.getInstanceFieldsMap()
										.get(count);
								if (instanceFields != null && instanceFields.size() > 0) {
									for (int j = 0; j < instanceFields.size(); j++) {
										SectionViewField instanceField = instanceFields.get(j);
										if (instanceField.getFieldSpecUniqueId().equalsIgnoreCase(fieldName)) {

											applyValue(instanceField, value);
										}
									}
								}
							}
						}
					} else {
						// The result of `findChildField` goes straight to `applyValue` without a
						// null check.
						applyValue(findChildField(fieldName, sectionInstanceSpecId, instanceFieldId), value);
					}
				} else {
					if (formField.getFieldSpecUniqueId().equalsIgnoreCase(fieldName)) {
						applyValue(formField, value);
					}
				}
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Applies text colours only to existing view.
	 */
	void applyTextColors(FormField2 formField) {
		View v = formField.getView();
		if (v != null) {
			// The view type decides what gets tinted: text inputs and spinner selections take the
			// field's own colour, and buttons take the primary colour.
			if (v instanceof EditText) {
				((EditText) v).setTextColor(formField.getColor());
			} else if (v instanceof Button) {
				((Button) v).setTextColor(getPrimaryColor());
			} else if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				// A spinner may have no selected view yet, for example before its adapter is set.
				// The selected view is cast to TextView.
				if (sp.getSelectedView() != null)
					((TextView) sp.getSelectedView()).setTextColor(formField.getColor());
			} else if (v instanceof LinearLayout) {
				// For composite layouts, the field type decides which child views are looked up
				// inside `getLayout()`.
				if (formField.getType().intValue() == 12) {

					// Types 12 and 13 tint the same four buttons: view, delete, capture and pick.
					// Each lookup assumes the layout contains that id.
					Button view_button = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.view_button);

					Button delete_button = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.delete_button);

					Button newCaptureButton = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.capture_button);
					Button newFromGalleryButton = (Button) formField.getLayout()
							.findViewById(in.dorsanex.siemens.R.id.pick_button);
					view_button.setTextColor(getPrimaryColor());
					delete_button.setTextColor(getPrimaryColor());
					newCaptureButton.setTextColor(getPrimaryColor());
					newFromGalleryButton.setTextColor(getPrimaryColor());
				} else if (formField.getType().intValue() == 13) {
					Button view_button = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.view_button);
					Button delete_button = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.delete_button);
					Button newCaptureButton = (Button) formField.getLayout().findViewById(in.dorsanex.siemens.R.id.capture_button);
					Button newFromGalleryButton = (Button) formField.getLayout()
							.findViewById(in.dorsanex.siemens.R.id.pick_button);
					view_button.setTextColor(getPrimaryColor());
					delete_button.setTextColor(getPrimaryColor());
					newCaptureButton.setTextColor(getPrimaryColor());
					newFromGalleryButton.setTextColor(getPrimaryColor());
				} else if (formField.getType().intValue() == 18) {
					// Type 18 colours the location text with the field colour and its pick button
					// with the primary colour.
					EditText editText = (EditText) formField.getLayout().findViewById(
							in.dorsanex.siemens.R.id.pick_location_edittext);
					Button picklocationButton = (Button) formField.getLayout().findViewById(
							in.dorsanex.siemens.R.id.pick_location_button);
					editText.setTextColor(formField.getColor());
					picklocationButton.setTextColor(getPrimaryColor());
				} else if (formField.getType().intValue() == 17) {
					// Type 17 keeps its button as the field's sub-view, which may be null, so it
					// is checked first.
					View button = formField.getSubView();
					if (button != null) {
						((Button) button).setTextColor(getPrimaryColor());
					}
				}
			}
		}
	}

	/**
	 * Starts one `AttachmentLoader` for each data source of `formSpecId` that has a non-null id.
	 * This happens only for an existing record (`customerId` not 0) in edit mode. Each loader gets
	 * -1 and true as its extra arguments.
	 */
	public void loadDependencies() {
		if (customerId != 0 && editMode) {
			List<FormSpecDataSource> datasources = dataSourceFormSpecDao.getDataSources(formSpecId);

			if (datasources != null && datasources.size() > 0) {
				for (FormSpecDataSource dataSource : datasources) {
					if (dataSource.getFormSpecDataSourceId() != null) {
						new AttachmentLoader(dataSource, -1, true).execute();
					}
				}
			}
		}
	}

	/**
	 * Searches for focus only inside the form container. If focus is held anywhere else, the
	 * keyboard stays as it is.
	 */
	@Override
	public void F0(TabLayout.f_2 tab) {
		View focus = findViewById(in.dorsanex.siemens.R.id.formLinearLayout).findFocus();

		// Hide the keyboard only when a form view currently has focus
		if (focus != null) {
			// Uses the application context's input manager and the focused view's window token;
			// flag 0 asks for no special hide behaviour.
			InputMethodManager imm = ((InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * `fromResume` reuses each field's stored layout and only rebinds values, while a false value
	 * builds new widgets. `full` clears the container first and re-applies default-driven
	 * dependent values. `shouldHideShowFields` is passed on to `recalculateFormValues`. Only
	 * searchable fields whose page matches the selected tab are shown.
	 */
	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showData(boolean fromResume, boolean full, RefreshSource fromSource, boolean shouldHideShowFields) {
		// Held until the end of the pass so that widgets being created or rebound run with the
		// flag raised.
		ignoreFocusChanges = true;
		spinnerSetupCount = 0;
		dropdownSetupCount = 0;
		if (debugLogging) {
			Log.v("delay", "showdata begining ");
			lastClickTime = System.currentTimeMillis();
		}
		// Calculate enabled, visible and computed values
		if (editMode) {
			if (full) {
				for (FormField2 formField : fields) {
					if (formField instanceof SectionViewField) {
						SectionViewField sectionViewField = (SectionViewField) formField;

						// Unlike `setFieldValueByName`, this loop expects every section to have a
						// non-null instance map.
						for (int key : sectionViewField.getInstanceFieldsMap().keySet()) {
							List<SectionViewField> instanceViews = sectionViewField.getInstanceFieldsMap().get(key);
							for (SectionViewField instanceField : instanceViews) {
								if (instanceField.getDefaultField()) {
									applyDependentValues(instanceField);
								}
							}
						}
					} else {
						if (formField.getDefaultField()) {
							applyDependentValues(formField);
						}
					}
				}
			}
			recalculateFormValues(shouldHideShowFields);
		}

		LinearLayout formLinearLayout = (LinearLayout) findViewById(in.dorsanex.siemens.R.id.formLinearLayout);
		if (full) {
			// Only a full pass clears the container. A pass that is neither full nor a resume adds
			// new layouts below the existing ones.
			formLinearLayout.removeAllViews();
		}
		for (final FormField2 formField : fields) {
			long startBuildingTime = System.currentTimeMillis();
			// A field with editable set to 0 is still flagged as enabled by criteria.
			if (formField.getEditable() != null && formField.getEditable() == 0) {
				formField.setItEnabledByCriteria(true);
			}
			// Hidden fields are never rendered, but they are flagged as visible by criteria.
			// Criteria that ignore hidden targets (see the check below) therefore still evaluate
			// against them.
			if (formField.getVisible() != null && formField.getVisible() == 0) {
				formField.setItVisibleByCriteria(true);
				continue;
			} else if (formField.getSearchableField() != null && formField.getSearchableField()) {
				// Page filtering applies only while the tab bar is visible and has tabs. The
				// object obtained for the selected position is cast to TabItem, and fields that
				// `AppUtils.matchesPage` rejects for its page id are skipped.
				if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
					TabItem tabItem = (TabItem) tabLayout.v(tabLayout.getSelectedTabPosition())
							.f();
					if (!AppUtils.matchesPage(formField.getPageId(), tabItem.getPageId())) {
						continue;
					}
				}
				// Sections never get a formatted value, and both branches below skip them.
				boolean isSection = formField instanceof SectionViewField;
				String fieldValue = null;
				if (!isSection) {
					fieldValue = formatValue(formField);
				}

				if (editMode) {
					if (isSection) {
						continue;
					}

					List<VisibilityCriteria> visibilityCriterias = null;
					if (formField.isVisibilityDependsOnOtherFields()) {
						visibilityCriterias = formField.getVisibilityCriterias();
					}
					LinearLayout linearLayout;
					// On resume, the layout saved on the field by an earlier pass is reused, so a
					// resume pass must follow a build pass.
					if (fromResume) {
						linearLayout = (LinearLayout) formField.getLayout();
					} else {
						linearLayout = new LinearLayout(this);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
					}
					formField.setLayout(linearLayout);
					// On resume, a field is left untouched unless its displayed state may have
					// changed. That covers computed fields, visibility-dependent fields, filtered
					// type 14 fields, the active type 12, 13 or 17 field, and every type 7 field.
					// Kept fields also skip the per-field timing log.
					if (fromResume
							&& (formField.getComputed() == null || !formField.getComputed())
							&& !formField.isVisibilityDependsOnOtherFields()
							&& !(formField.getType().intValue() == 14 && formField
									.isFilteringDependsOnOtherFields())
							&& !((formField.getType().intValue() == 12 || formField.getType().intValue() == 13 || formField
									.getType().intValue() == 17) && activeField != null && activeField
									.equals(formField))
							&& !(formField.getType().intValue() == 7)) {
						if (debugLogging)
							Log.v("delay", "keeping this field as it is..");
						continue;
					} else if (fromResume) {
						if (debugLogging)
							Log.v("delay", "fields has  dependency ");
					}
					int visibilityType = 0;
					// The starting value comes from the first criterion's conjunction, and each
					// criterion then combines using its own conjunction. For example, with a first
					// conjunction of 1 the start is true; a satisfied A keeps it true, and an
					// unsatisfied B with conjunction 0 gives true || false = true. Targets that
					// cannot be found are skipped. If every target is skipped, the starting value
					// stands.
					if (formField.isVisibilityDependsOnOtherFields() && visibilityCriterias != null
							&& !visibilityCriterias.isEmpty()) {
						// Visibility depends on one or more field conditions; a conjunction of 0 is "OR".
						boolean isVisible = false;
						if (visibilityCriterias.get(0).getConjunction() == 0) {
							isVisible = false;
						} else {
							isVisible = true;
						}
						for (VisibilityCriteria visibilityCriteria : visibilityCriterias) {
							FormField2 targetField = findFieldByName(visibilityCriteria.getTargetFieldExpression(),
									null);
							if (targetField != null) {
								if (visibilityCriteria.isIgnoreHiddenFields() && !targetField.isItVisibleByCriteria()) {
									continue;
								}
								boolean isSatisfied = AppUtils.isCriteriaSatisfied(targetField, visibilityCriteria);
								if (visibilityCriteria.getConjunction() == 0) {
									isVisible = isVisible || isSatisfied;
								} else {
									isVisible = isVisible && isSatisfied;
								}
							}
						}
						// The visibility type is taken only from the first criterion, and only
						// when the combined result is true. Otherwise it stays 0, and the field is
						// shown and enabled.
						if (isVisible) {
							visibilityType = visibilityCriterias.get(0).getVisibilityType();
						}
						// 1 hides the field, 2 disables it
						if (visibilityType == 1) {
							// Hiding clears the field's local and remote values and the attached
							// file's metadata. It also blanks `fieldValue`, so the bind call below
							// renders an empty widget.
							formField.setRemoteValue(null);
							formField.setLocalValue(null);
							MediaValue file = formField.getFile();
							if (file != null) {
								file.setRemoteId(null);
								file.setLocalPath(null);
								file.setMimeType(null);
								file.setFileName(null);
							}
							formField.setLocalValue(null);
							formField.setRemoteValue(null);
							fieldValue = "";
							linearLayout.setVisibility(View.GONE);
							formField.setItVisibleByCriteria(false);
						} else {
							linearLayout.setVisibility(View.VISIBLE);
							formField.setItVisibleByCriteria(true);
						}
						if (visibilityType == 2) {
							formField.setItEnabledByCriteria(false);
						} else {
							formField.setItEnabledByCriteria(true);
						}
					} else {
						formField.setItVisibleByCriteria(true);
						formField.setItEnabledByCriteria(true);
						linearLayout.setVisibility(View.VISIBLE);
					}

					// Labels are added only when building, and types 10, 9, 1, 28, 2, 16 and 8 get
					// none.
					if (!fromResume && formField.getType().intValue() != 10
							&& formField.getType().intValue() != 9
							&& formField.getType().intValue() != 1
							&& formField.getType().intValue() != 28
							&& formField.getType().intValue() != 2
							&& formField.getType().intValue() != 16
							&& formField.getType().intValue() != 8) {
						createLabelView(this, formField, linearLayout, true);
					}
					// Each case builds its widget only when not resuming. It then always calls the
					// matching update method with `visibilityType` and `fieldValue`, so a resume
					// pass refreshes state on the existing views. Types without a case fall
					// through to a text field.
					switch (formField.getType().intValue()) {

						case 3:
							if (!fromResume) {
								addDatePickerButton(formField, linearLayout);
							}
							updateDateButton(formField, visibilityType, fieldValue);
							break;

						case 4:
							if (!fromResume) {
								addSpinnerField2(formField, linearLayout);
							}
							bindYesNoSpinner(formField, visibilityType, fieldValue);
							break;

						case 5:
							if (!fromResume) {
								addYesNoSpinner(formField, linearLayout);
							}
							populateSpinner(formField, visibilityType, fieldValue, 1);
							break;

						case 6:
							if (!fromResume) {
								addMultiSelectButton(formField, linearLayout, 1);
							}
							bindPickButton(formField, visibilityType, fieldValue);
							break;

						case 7:
							if (!fromResume) {
								addCustomerPickButton(formField, linearLayout);
							}
							updateCustomerButton(formField, visibilityType, fieldValue);
							break;

						case 11:
							if (!fromResume) {
								addTimePickerButton(formField, linearLayout);
							}
							updateTimeButton(formField, visibilityType, fieldValue);
							break;

						case 12:
							if (!fromResume) {
								addImageSignatureControls(formField, linearLayout);
							}
							updateButtonStates(formField, visibilityType);
							break;

						case 13:
							if (!fromResume) {
								addImageOrSignatureControls(formField, linearLayout);
							}
							updateImageControls(formField, visibilityType);
							break;

						case 14:
							if (!fromResume) {
								addEntityPicker(formField, linearLayout, 1, selectedIndex);
							}
							updateEntityButton(formField, visibilityType, fieldValue, 1, selectedIndex);
							break;
						case 15:

							if (!fromResume) {

								addEmployeePicker(formField, linearLayout);
							}
							updateEmployeeButton(formField, visibilityType, fieldValue);
							break;
						case 17:
							if (!fromResume) {
								addMultiListPicker(formField, linearLayout);
							}
							populateSelectedItems(formField, visibilityType, fieldValue);
							break;
						case 18:
							if (!fromResume) {
								addLocationPicker(formField, linearLayout);
							}
							bindLocationField(formField, visibilityType, fieldValue);
							break;
						case 19:
							if (!fromResume) {
								addDateTimeButtons(formField, linearLayout);
							}
							updateDateTimeText(formField, visibilityType, fieldValue);
							break;
						case 20:
							if (!fromResume) {
								addCountrySpinnerField(formField, linearLayout);
							}
							updateCountrySpinner(formField, visibilityType, fieldValue, 1);
							break;
						case 24:
							if (!fromResume) {
								addSpinnerField(formField, linearLayout);
							}
							updateCustomerTypeSpinner(formField, visibilityType, fieldValue, 1);
							break;
						case 25:
							if (!fromResume) {
								addFormPicker(formField, linearLayout);
							}
							updateFormButton(formField, visibilityType, fieldValue);
							break;
						default:
							if (!fromResume) {
								addTextField(formField, linearLayout);
							}
							updateTextField(formField, visibilityType, fieldValue);
							break;
					}
					// Footers are added once, at build time, and never for types 25, 17, 12, 13, 6
					// and 18.
					if (!fromResume && formField.getType().intValue() != 25
							&& formField.getType().intValue() != 17
							&& formField.getType().intValue() != 12
							&& formField.getType().intValue() != 13
							&& formField.getType().intValue() != 6
							&& formField.getType().intValue() != 18) {

						AppUtils.addFieldFooter(this, formField, linearLayout);
					}
					// On resume, the reused layout is already attached to the container, so it is
					// not added again.
					if (!fromResume)
						formLinearLayout.addView(linearLayout);

				} else {

					// If not edit mode

					MediaValue file = null;
					if (isSection) {
						continue;
					}
					// Media types are shown only when a stored file has a local path, or a remote
					// id that is neither null nor -1. Other types are skipped when the formatted
					// value is empty.
					if (formField.getType().intValue() == 12
							|| formField.getType().intValue() == 13) {
						file = formFileDao.getFile(formField.getFieldSpecId(), formField.getLocalFormId());
						if (file == null
								|| (TextUtils.isEmpty(file.getLocalPath()) && (file.getRemoteId() == null || file
										.getRemoteId() == -1))) {
							continue;
						}
					} else if (TextUtils.isEmpty(fieldValue)) {
						continue;
					}
					TextView formTitle;

					// In read-only mode, the label and value views go straight into the container
					// with no per-field layout.
					formTitle = createLabelView(this, formField, formLinearLayout, false);

					switch (formField.getType()) {

						case 12:
						case 13:

							// A preview is shown only for a local copy; the bitmap is loaded from
							// its path.
							if (!TextUtils.isEmpty(file.getLocalPath())) {

								ImageView iv = new ImageView(this);
								iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								iv.setAdjustViewBounds(true);

								final Bitmap bmp = AppUtils.getBitmapFromPath(file.getLocalPath(), this);
								iv.setImageBitmap(bmp);
								final MediaValue mediaValue = file;
								iv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppUtils.trackEvent("actionClick", "viewImage", "From advanced form search",
												getClass().getSimpleName());
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										Uri data = null;
										File imageFile = new File(mediaValue.getLocalPath());
										// From Android N onward, file URIs cannot be shared with
										// other apps. A FileProvider content URI with read and
										// write grants is used there, and a plain file URI before
										// that.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											data = FileProvider.getUriForFile(AdvancedCustomerSearchActivity.this, "in.dorsanex.siemens.fileprovider",
													imageFile);
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
													| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
										} else {
											data = Uri.fromFile(imageFile);
										}
										intent.setDataAndType(data, mediaValue.getMimeType());
										startActivity(intent);

									}
								});
								formLinearLayout.addView(iv, fieldLayoutParams);
							}

							String fileName = file.getDisplayName(this);
							// The download button appears only when the display name is not "Tap
							// to view" and a remote id exists.
							if (!"Tap to view".equals(fileName) && file.getRemoteId() != null) {
								Button btn = new Button(this);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									btn.setAllCaps(true);
								}
								btn.setText(fileName);
								final MediaValue fileValue = file;
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppUtils.trackEvent("actionClick", "viewMedia", "From advanced form search",
												getClass().getSimpleName());
										if (fileValue.getRemoteId() != null) {
											// Clearing the local path and toggling the request
											// flag turns a tap into a download request, or a
											// cancellation of one. Null becomes true, true becomes
											// false and false becomes true. The change is
											// persisted before the transfer check runs.
											fileValue.setLocalPath(null);

											if (fileValue.getDownloadRequested() == null) {
												fileValue.setDownloadRequested(true);
											} else {
												fileValue.setDownloadRequested(!fileValue.getDownloadRequested());
											}
											formFileDao.updateFile(fileValue);
											startFileTransferIfNeeded();
										}
									}
								});
								formLinearLayout.addView(btn, fieldLayoutParams);
							}
							break;
						case 17:
							// The local value is a comma-separated list of entity ids. For
							// example, "12, 40" is split and trimmed to "12" and "40". Each id is
							// resolved through `entityDao` into its own selectable TextView,
							// tagged with the id.
							String entityIdListString = formField.getLocalValue();
							String[] entityNames;
							if (!TextUtils.isEmpty(entityIdListString)) {
								String[] entityIdList = entityIdListString.split(",");
								entityNames = new String[entityIdList.length];
								for (int i = 0; i < entityIdList.length; i++) {
									entityIdList[i] = entityIdList[i].trim();
									entityNames[i] = entityDao.getEntityName(Long.parseLong(entityIdList[i]));
									TextView listText = new TextView(this);
									listText.setTextAppearance(this, android.R.style.TextAppearance_Small);
									listText.setText(entityNames[i]);
									listText.setTag(entityIdList[i]);
									applyFieldStyle(this, formField, formTitle, listText);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										listText.setTextIsSelectable(true);
									}
									formLinearLayout.addView(listText, fieldLayoutParams);
								}
							}
							break;
						case 28:
							TextView feedbackView = new TextView(this);
							feedbackView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
							feedbackView
									.setTextColor(getResources().getColor(in.dorsanex.siemens.R.color.form_view_label_color));
							feedbackView.setText(fieldValue);
							formLinearLayout.addView(feedbackView, fieldLayoutParams);
							break;
						default:
							TextView tv = new TextView(this);
							tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
							applyFieldStyle(this, formField, formTitle, tv);
							// Type 19 values are parsed with `DateUtils2.parseDateTime` and shown
							// in the app's date-time format, not as the raw stored string.
							if (formField.getType().intValue() == 19) {
								Date date = DateUtils2.parseDateTime(fieldValue);
								tv.setText(AppUtils.getDateTimeFormat(getApplicationContext()).format(date));
							} else {
								tv.setText(fieldValue);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								tv.setTextIsSelectable(true);
							}
							formLinearLayout.addView(tv, fieldLayoutParams);
							break;
					}
					AppUtils.addFieldFooter(this, formField, formLinearLayout);
				}
			} else {
				// Non-searchable fields are not rendered but are flagged as visible by criteria,
				// like hidden ones.
				formField.setItVisibleByCriteria(true);
				continue;
			}
			if (debugLogging)
				Log.d("delay", "each field time " + formField.getSelector() + " "
						+ (System.currentTimeMillis() - startBuildingTime));
		}
		if (debugLogging) {
			Log.d("delay", "showdata ending time " + (System.currentTimeMillis() - lastClickTime));
			lastClickTime = System.currentTimeMillis();
		}

		ignoreFocusChanges = false;
		// Recalculation runs a second time, after every widget has been built or rebound; the
		// first run came before any view work. Focus is requested last.
		if (editMode) {
			recalculateFormValues(shouldHideShowFields);
			requestFieldFocus();
		}
	}

	/**
	 * Shows a loading alert, then after 250 ms runs a non-full resume pass of `showData`. That
	 * pass reuses the layouts saved by an earlier build, so one must have happened. The Thread
	 * object is only posted as a Runnable, so its `run` executes on the handler's looper and no
	 * new thread starts. Afterwards the dialog is dismissed, `isEditable` is set to false and
	 * `pageIndex` to -1.
	 */
	void showDataAsync(final RefreshSource fromSource) {
		showAlert(getString(in.dorsanex.siemens.R.string.loading));
		final boolean shouldHideShowFields = false;
		AppUtils.handler.postDelayed(new Thread(new Runnable() {
			@Override
			public void run() {
				showData(true, false, fromSource, shouldHideShowFields);
				dismissDialog();
				isEditable = false;
				pageIndex = -1;
			}
		}), 250);

	}
}
