/*
 * Lets the user fill a form's searchable fields and turns the entered values into a list of search
 * criteria. Fields live in workFields as FormField2 objects. SectionViewField entries hold
 * per-instance field lists keyed by section instance id. Values are written through setWorkValue
 * and updateMatchingWorkValues, shown through formatDisplayValue, and gathered by
 * buildSearchCriteria into attachments. Lookups are chosen by each field's numeric type, and the
 * camera, signature and gallery helpers record their target file in mediaPath before starting
 * another activity.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The SimpleDateFormat and InflateParams lint warnings are suppressed for the whole class, which
 * also serves as its own focus, click, permission, time, date and tab listener.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, DatePickerDialog.OnDateSetListener {
	// Used by formatDisplayValue to turn a type 7 local id into a customer name.
	private CustomerRepository dateFormatter;
	// Gives form descriptions for type 25 values and the form spec id used by
	// applyPredefinedValue.
	private FormRepository draftRepository;
	// Gives employee full names for type 15 values in formatDisplayValue.
	private EmployeeDao choiceRepo;
	// Gives entity names for type 14 values and for each id in a type 17 list.
	private EntityDao dateTimeFormatter;
	// Resolves option labels for type 5 and 6 fields that sit inside a section.
	private SectionFieldValueStore customerLookup;
	// Resolves names for type 24 ids, both in the criteria text and on screen.
	private CustomerTypeDao codeLabelResolver;
	Context context;
	Context appContext;
	// Spec whose searchable fields buildSearchCriteria checks before accepting criteria.
	private long formSpecId;
	// Copied onto every criteria entry built by buildSearchCriteria.
	private long localFormId;
	private FieldsDao fieldValueLookup;
	private SectionFieldStore occurrenceRepository;
	private FieldSpecDao fieldDao2;
	SectionFieldDao fieldHelper;
	// Live list of fields that the search, clearing and update methods walk.
	private ArrayList<FormField2> workFields;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean hasFieldMappings;
	private boolean changesPending;
	private long actionSpecId;
	// Starts null, so it must be filled before applyPredefinedValue iterates it.
	private ArrayList<WorkFormAutoFillFieldMapping> formFields = null;

	// Despite the name, this holds the search criteria entries, rebuilt from scratch on each
	// buildSearchCriteria call.
	ArrayList<FormField> attachments;

	// Source form for auto-fill; a value of 0 makes applyPredefinedValue return without copying.
	private long workLocalFormId;

	private DataSourceFormSpecDao actionRepository;
	// Scanned by removeMissingFilesAndFinish for media values whose local file is gone.
	private ArrayList<FormField2> originalFields;
	// Overwritten by every camera, signature and gallery launch, so it only describes the latest
	// request.
	private String mediaPath;
	private AutoFillMappingStore formStore;
	// Resolves option values for top-level type 5 and 6 fields and builds joined value ids for
	// type 5 criteria.
	private FieldValueSpecDao dependencyHelper;
	// Maps a field's unique id to the data source ids used by startAttachmentDownloads.
	private DataSourceRequestParamDao actionParamStore;
	private SimpleDateFormat dateFormat2;
	// Removes stale media for top-level fields.
	private FormFileRepository projectRepo;
	// Removes stale media for a field inside a given section instance.
	private SectionFileStore attachmentStore;
	private boolean canCancelWorkflow;

	private Integer defaultGroupId = 2;
	AlertDialog activeDialog;
	// When set, buildSearchCriteria appends an extra entry whose local value is the marker
	// "actionable".
	String actionableFilter;
	// When set, buildSearchCriteria appends an extra entry whose local value is the marker
	// "inCompleteWorks".
	String inCompleteFilter;

	// Re-collects field values on every keystroke, but only while no capture is pending; the other
	// two callbacks do nothing.
	class SearchTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!capturePending) {
				collectFieldValues(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	// Tells refreshView why a refresh happens; the search and value-setting paths here always pass
	// FromNormal.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll,
	}

	// The view is refreshed and values collected first, so the loop reads what the user has just
	// typed. Each visible field with a local or remote value becomes one FormField copy, and some
	// types also add a "label: text; " fragment to strCriteria.
	private void buildSearchCriteria() {
		refreshView(true, false, RefreshSource.FromNormal, false);
		collectFieldValues(false);
		String strCriteria = "";
		attachments = new ArrayList<>();
		for (FormField2 field : workFields) {

			// Fields hidden by their display criteria never take part in the search, even when
			// they hold a value.
			if (!field.isItVisibleByCriteria()) {
				continue;
			}
			// A field is dropped only when both values are empty; one non-empty value is enough to
			// keep it.
			if (TextUtils.isEmpty(field.getRemoteValue()) && TextUtils.isEmpty(field.getLocalValue())) {
				continue;
			}
			FormField formField = new FormField();
			int fieldType = field.getType();

			formField.setFieldSpecId(field.getFieldSpecId());
			formField.setFormSpecId(field.getFormSpecId());
			formField.setLocalFormId(localFormId);

			formField.setLocalValue(field.getLocalValue());
			formField.setRemoteValue(field.getRemoteValue());
			formField.setFieldSpecUniqueId(field.getFieldSpecUniqueId());
			formField.setFieldType(field.getType());

			// A local value is a local row id. When the lookup finds a remote id, it replaces the
			// copied remote value; when the lookup returns null, the field's own remote value is
			// kept.
			if (!TextUtils.isEmpty(field.getLocalValue())) {
				if (fieldType == 7) {

					// Type 7 ids are resolved through CustomerRepository, both for the remote id
					// and for the name shown in the criteria text.
					CustomerRepository customerRepository = CustomerRepository.getInstance(appContext);
					final Long remoteId = customerRepository.getRemoteIdOf(Long.parseLong(field
							.getLocalValue()));
					if (remoteId != null) {
						formField.setRemoteValue(remoteId + "");
					}
					String customerName = customerRepository.getCustomerName(Long.parseLong(field
							.getLocalValue()));
					strCriteria += field.getLabel() + ": " + customerName + "; ";

				} else if (fieldType == 14) {
					// Type 14 ids are resolved through EntityDao in the same way.
					EntityDao entityRepository = EntityDao.getInstance(appContext);
					Long remoteId = entityRepository.getRemoteIdOf(Long.parseLong(field
							.getLocalValue()));
					if (remoteId != null) {
						formField.setRemoteValue(remoteId + "");
					}
					String entityName = entityRepository.getEntityName(Long.parseLong(field
							.getLocalValue()));
					strCriteria += field.getLabel() + ": " + entityName + "; ";

				} else if (fieldType == 15) {

					// Type 15 ids are resolved through EmployeeDao, using the employee id stored
					// for that row.
					EmployeeDao employeeRepository = EmployeeDao.getInstance(appContext);
					final Long remoteId = employeeRepository.getEmpIdByRowId(Long.parseLong(field
							.getLocalValue()));
					if (remoteId != null) {
						formField.setRemoteValue(remoteId + "");
					}
					String employeeName = employeeRepository.getEmployeeFullName(Long.parseLong(field
							.getLocalValue()));
					strCriteria += field.getLabel() + ": " + employeeName + "; ";

				}
			} else {

				// Reached only when the local value is empty, so every branch here works from the
				// remote value alone.
				if (field.getType() == 24
						&& !TextUtils.isEmpty(field.getRemoteValue())) {
					String nameById = codeLabelResolver.getNameById(Integer.parseInt(field.getRemoteValue()));
					strCriteria += field.getLabel() + ": " + nameById + "; ";
				} else if (field.getType() == 5
						&& !TextUtils.isEmpty(field.getRemoteValue())) {
					// The criteria text shows the option label. The extra value holds the ids that
					// getValueIdsJoined returns for that label and unique id, so options that
					// share the label are matched together.
					String strValue = dependencyHelper.getValueById(Long.parseLong(field
							.getRemoteValue()));
					strCriteria += field.getLabel() + ": " + strValue + "; ";
					formField.setExtraValue(dependencyHelper.getValueIdsJoined(strValue,
							field.getFieldSpecUniqueId()));
				} else if (field.getType() == 4
						&& !TextUtils.isEmpty(field.getRemoteValue())) {
					// Boolean.parseBoolean treats anything except "true" (any case) as false, so
					// "TRUE" gives Yes and "1" gives No.
					String value = Boolean.parseBoolean(field.getRemoteValue()) ? "Yes" : "No";
					strCriteria += field.getLabel() + ": " + value + "; ";
				} else if (field.getType() == 19
						&& !TextUtils.isEmpty(field.getRemoteValue())) {
					// The date is shown in the short date format, while the remote value sent on
					// is trimmed just below.
					Date dateValue = DateUtils2.parseDate(field.getRemoteValue());
					String strValue = AppUtils.getShortDateFormat(getApplicationContext()).format(dateValue);
					strCriteria += field.getLabel() + ": " + strValue + "; ";

					// Keep every ':'-separated part except the last one
					String duplicateCheckRemoteValue = field.getRemoteValue();
					// For example, "a:b:c" splits into a, b and c; the last part is dropped and
					// the rest are re-joined, giving "a:b". A value with no ':' becomes the empty
					// string.
					String[] split = duplicateCheckRemoteValue.split(":");
					String splitString = "";
					if (split != null) {
						for (int i = 0; i < split.length; i++) {
							if (i == split.length - 1) {
								continue;
							}
							String appender = TextUtils.isEmpty(splitString) ? "" : ":";
							splitString = splitString + appender + split[i];
						}
					}
					formField.setRemoteValue(splitString);
				} else {
					// Any other type shows its raw remote value. A field with a local value but a
					// type other than 7, 14 or 15 is still added, but adds no text.
					strCriteria += field.getLabel() + ": " + field.getRemoteValue() + "; ";
				}
			}
			attachments.add(formField);
		}
		// Filter entries carry no field spec; their local value is a marker and their remote value
		// is the filter itself.
		if (!TextUtils.isEmpty(actionableFilter)) {
			FormField formField = new FormField();
			formField.setLocalValue("actionable");
			formField.setRemoteValue(actionableFilter);
			attachments.add(formField);
		}
		if (!TextUtils.isEmpty(inCompleteFilter)) {
			FormField formField = new FormField();
			formField.setLocalValue("inCompleteWorks");
			formField.setRemoteValue(inCompleteFilter);
			attachments.add(formField);
		}

		// This check runs after the list is built. With no searchable fields it shows a message
		// and stops there.
		if (!fieldDao2.hasSearchableFields(formSpecId)) {
			Toast.makeText(getApplicationContext(), "No searchable fields available",
					Toast.LENGTH_LONG).show();
			return;
		}
		// attachments is assigned above, so only the empty case applies, and it produces a prompt
		// to enter criteria.
		if (attachments != null && attachments.size() <= 0) {
			Toast.makeText(getApplicationContext(), "Please enter search criteria",
					Toast.LENGTH_LONG).show();
		}
	}

	// If permissions are missing and the check is not skipped, permissions are requested with code
	// 12 and this call ends without opening the camera. The photo goes to img-<timestamp>.jpg
	// under the app-name folder on external storage.
	private void launchCameraCapture(int reqCode) {
		String[] permissions = EffortProvider.CAMERA_PERMISSIONS;
		if (!AppUtils.hasPermissions(permissions, context)) {
			if (!AppUtils.shouldSkipPermissionCheck()) {
				ActivityCompat.requestPermissions(this, permissions, 12);
				return;

			}
		}
		if (!AppUtils.checkStorageAccess(this, true)) {
			return;
		}
		mediaPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-" + AppUtils.getTimeStamp() + ".jpg";
		File file = new File(mediaPath);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(this, "com.example.fieldapp.fileprovider", file);
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			imageUri = Uri.fromFile(file);
		}
		// The folder is created before launching, so the camera app has a place to write the
		// output file.
		File file2 = new File(file.getParent());
		if (!file2.exists()) {
			file2.mkdirs();
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, reqCode);
	}

	// Works like launchCameraCapture but asks for no runtime permissions. It writes a .png and
	// opens SignatureCaptureActivity within this app.
	private void launchSignatureCapture(int reqCode) {
		if (!AppUtils.checkStorageAccess(this, true)) {
			return;
		}
		mediaPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/sign-" + AppUtils.getTimeStamp() + ".png";
		File file = new File(mediaPath);
		File parent = new File(file.getParent());
		if (!parent.exists()) {
			parent.mkdirs();
		}
		Intent signCapture = new Intent(this, SignatureCaptureActivity.class);
		Uri fileUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(this, "com.example.fieldapp.fileprovider", file);
			signCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			fileUri = Uri.fromFile(file);
		}
		signCapture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(signCapture, reqCode);
	}

	// mediaPath is set and its folder created, although the chooser intent carries no output
	// extra; the chosen image comes back through the activity result.
	private void pickImageFromGallery(int reqCode) {
		Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
		pickImage.setType("image/*");
		mediaPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-" + AppUtils.getTimeStamp() + ".jpg";
		File file = new File(mediaPath);
		File parent = new File(file.getParent());
		if (!parent.exists()) {
			parent.mkdirs();
		}
		startActivityForResult(
				Intent.createChooser(pickImage, "Pick image from"), reqCode);
	}

	// Unlike the other launchers, this one leaves mediaPath unchanged.
	private void pickSignatureImage(int reqCode) {
		Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
		pickImage.setType("image/*");

		startActivityForResult(
				Intent.createChooser(pickImage, "Pick signature image from"), reqCode);
	}

	// Clears only the local value, leaving the remote value, of every field with targetFieldSpecId
	// in each instance of the section sourceSectionSpecId. Top-level fields are skipped.
	final void clearLinkedWorkValue(long targetFieldSpecId, long sourceSectionSpecId) {
		for (FormField2 field : workFields) {
			if (!(field instanceof SectionViewField)) {
				continue;
			}
			SectionViewField sectionViewField = (SectionViewField) field;
			if (sectionViewField.getSectionSpecId() != sourceSectionSpecId) {
				continue;
			}
			// Sections with no instances are skipped, as is any instance with a null or empty
			// field list.
			if (sectionViewField.getInstanceFieldsMap() != null && sectionViewField.getInstanceFieldsMap().keySet() != null && sectionViewField
					.getInstanceFieldsMap().keySet().size() > 0) {
				for (int k : sectionViewField.getInstanceFieldsMap().keySet()) {
					List<SectionViewField> fields = sectionViewField.getInstanceFieldsMap().get(k);
					if (fields == null || fields.size() <= 0) {
						continue;
					}
					for (int i = 0; i < fields.size(); i++) {
						FormField2 formField2 = fields.get(i);
						if (formField2.getFieldSpecId() == targetFieldSpecId) {
							formField2.setLocalValue(null);
						}
					}
				}

			}

		}
	}

	// A type 12 or 13 value is removed only when it has a path, the file no longer exists, and it
	// has no remote id (null or -1), so uploaded media is kept. The activity always finishes
	// afterwards.
	private void removeMissingFilesAndFinish() {
		for (FormField2 field2 : originalFields) {
			if (field2 instanceof SectionViewField) {
				SectionViewField sectionViewField = (SectionViewField) field2;
				for (int k : sectionViewField.getInstanceFieldsMap().keySet()) {
					List<SectionViewField> fields = sectionViewField.getInstanceFieldsMap().get(k);
					for (FormField2 field : fields) {
						if (!(field.getType() == 12
								|| field.getType() == 13)) {
							continue;
						}
						MediaValue mediaValue = (Attachment) field.getFile();
						if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())
								&& !new File(mediaValue.getPath()).exists() && (mediaValue.getRemoteId() == null
								|| mediaValue.getRemoteId() == -1)) {
							// Section values are removed per instance key k; top-level values go
							// through projectRepo.
							attachmentStore.removeFieldValue(field.getFieldSpecId(),
									field.getLocalFormId(), k, false);
						}
					}
				}
			} else {
				if (!(field2.getType() == 12
						|| field2.getType() == 13)) {
					continue;
				}
				MediaValue mediaValue = field2.getFile();
				if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())
						&& !new File(mediaValue.getPath()).exists() && (mediaValue.getRemoteId() == null
						|| mediaValue.getRemoteId() == -1)) {
					projectRepo.removeFieldMedia(field2.getFieldSpecId(),
							field2.getLocalFormId(), false);
				}
			}

		}
		finish();
	}

	// Errors from dismiss are ignored. Clearing the reference makes a second call a no-op.
	private void dismissDialog() {
		try {
			if (activeDialog != null) {
				activeDialog.dismiss();
				activeDialog = null;
			}
		} catch (Exception e) {

		}
	}

	// Returns ValidWithData whatever the arguments are.
	private EffortApplication.ValidationResult checkValidity(FormField2 field, boolean b, boolean isFieldEdited) {
		return EffortApplication.ValidationResult.ValidWithData;
	}

	// Types 7, 14 and 17 always take the value as their local value. Type 15 takes it only if it
	// already has one, and types 12 and 13 replace whichever of local or remote is in use. Every
	// type then gets value as its remote value when isValidValue accepts it, or "" otherwise.
	private void setWorkValue(FormField2 formField2, String value) {
		try {
			if (formField2.getType() == 7) {
				formField2.setLocalValue(value);
			}
			if (formField2.getType() == 15
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				formField2.setLocalValue(value);
			}
			if (formField2.getType() == 14) {
				formField2.setLocalValue(value);
			}
			if (formField2.getType() == 17) {
				formField2.setLocalValue(value);
			}
			if (formField2.getType() == 12
					|| formField2.getType() == 13) {
				if (!TextUtils.isEmpty(formField2.getLocalValue())) {
					formField2.setLocalValue(value);
				} else {
					formField2.setRemoteValue(value);
				}
			}
			if (formField2.getType() == 4
					|| formField2.getType() == 5
					|| formField2.getType() == 6
					|| formField2.getType() == 3
					|| formField2.getType() == 11
					|| formField2.getType() == 24) {
				if (isValidValue(formField2, value)) {
					formField2.setRemoteValue(value);
				} else {
					formField2.setRemoteValue("");
				}
			} else {
				if (isValidValue(formField2, value)) {
					formField2.setRemoteValue(value);
				} else {
					formField2.setRemoteValue("");
				}
			}
			// The refresh runs only when nothing above throws. Any exception is swallowed, so a
			// field can be left half updated.
			refreshView(true, false, RefreshSource.FromNormal, true);
		} catch (Exception e) {

		}
	}

	// When the stored criterion has no fixed value, it borrows the remote value of the field found
	// by its reference expression id. For section fields, that lookup is limited to the same
	// section instance. The returned condition object itself is modified.
	private FormFieldCondition fetchFieldDefinition(FormField2 formField2) {
		FormFieldCondition condition = CustomerFilterStore.getInstance(context).getCriteriaForFieldSpec(formField2.getFieldSpecId());
		if (condition != null && TextUtils.isEmpty(condition.getValue())) {
			String expressionId = condition.getReferenceFieldExpressionId();
			FormField2 field2 = null;
			if (formField2 instanceof SectionViewField) {
				SectionViewField sF2 = (SectionViewField) formField2;
				field2 = findFieldByLabel(expressionId, sF2.getSectionInstanceId());
			} else {
				field2 = findFieldByLabel(expressionId, null);
			}
			if (field2 != null) {
				condition.setValue(field2.getRemoteValue());
			}
		}
		return condition;
	}

	// Starts one FetchActionTask for each non-zero data source id linked to the field's unique id
	// that resolves to a record. The instance id is -1 for top-level fields and the section
	// instance id otherwise.
	final void startAttachmentDownloads(FormField2 formField2) {
		if (formField2.getFieldSpecUniqueId() == null) {
			return;
		}
		List<Long> ids = actionParamStore.getFormSpecDataSourceIds(formField2.getFieldSpecUniqueId());
		if (ids == null || ids.size() <= 0) {
			return;
		}

		for (int i = 0; i < ids.size(); i++) {
			long longValue = ids.get(i);
			if (longValue != 0) {
				FormSpecDataSource formSpecDataSource = actionRepository.findById(longValue);
				if (formSpecDataSource != null) {
					int instanceIdValue = -1;
					if (formField2 instanceof SectionViewField) {
						SectionViewField sectionViewField = (SectionViewField) formField2;
						instanceIdValue = sectionViewField.getSectionInstanceId();
					}
					new FetchActionTask(formSpecDataSource, instanceIdValue, false).execute();
				}
			}
		}

	}

	// Calendar.clear resets every field, so the result keeps only the current hour and minute on
	// the calendar's epoch day. At 14:37:52 it yields 14:37:00 on that day.
	private static Date currentTimeOfDay() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		calendar.clear();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		return calendar.getTime();
	}

	// Local-id types are checked first and resolved to names; other types format their remote
	// value. Any RuntimeException, such as a non-numeric id, gives "", and unmatched types fall
	// back to the raw remote value.
	public String formatDisplayValue(FormField2 formField2) {
		try {
			if (formField2.getType() == 7
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				return dateFormatter.getCustomerName(Long.parseLong(formField2
						.getLocalValue()));

			} else if (formField2.getType() == 25
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				return draftRepository.getFormDescription(Long.parseLong(formField2
						.getLocalValue()));

			} else if (formField2.getType() == 15
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				return choiceRepo.getEmployeeFullName(Long.parseLong(formField2
						.getLocalValue()));

			} else if (formField2.getType() == 14
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				return dateTimeFormatter.getEntityName(Long.parseLong(formField2
						.getLocalValue()));
			} else if (formField2.getType() == 25
					&& !TextUtils.isEmpty(formField2.getLocalValue())) {
				return draftRepository.getFormDescription(Long.parseLong(formField2
						.getLocalValue()));
			} else if (formField2.getType() == 17) {
				// Type 17 holds comma-separated entity ids. For example, "3, 8" is trimmed to ids
				// 3 and 8, and their two names are joined with ", ".
				String strValue = formField2.getLocalValue();
				if (!TextUtils.isEmpty(strValue)) {
					String[] arrayValues = strValue.split(",");
					ArrayList<String> output = new ArrayList<String>();
					for (int i = 0; i < arrayValues.length; i++) {
						arrayValues[i] = arrayValues[i].trim();
						long v = Long.parseLong(arrayValues[i]);
						String entityName = dateTimeFormatter.getEntityName(v);
						output.add(entityName);
					}
					return TextUtils.join(", ", output);
				} else {
					return null;
				}
			} else if (formField2.getType() == 28) {
				return formField2.getRemoteValue();
			} else if (formField2.getType() == 12
					|| formField2.getType() == 13) {
				if (!TextUtils.isEmpty(formField2.getLocalValue())) {
					return formField2.getLocalValue();
				}
				return formField2.getRemoteValue();
			}

			else if (!TextUtils.isEmpty(formField2.getRemoteValue())) {
				// Reached only when the remote value is non-empty; type 3 is parsed and re-shown
				// in the app date format.
				if (formField2.getType() == 3) {
					return AppUtils.getDateFormat(this).format(
							AppUtils.parseDate(formField2.getRemoteValue()));
				} else if (formField2.getType() == 4) {
					return Boolean.parseBoolean(formField2.getRemoteValue()) ? "Yes" : "No";
				} else if (formField2.getType() == 5) {
					// Section fields resolve options through customerLookup, and top-level fields
					// through dependencyHelper.
					if (formField2 instanceof SectionViewField) {
						return customerLookup.getValue(Long.parseLong(formField2
								.getRemoteValue()));
					} else {

						return dependencyHelper.getValueById(Long.parseLong(formField2
								.getRemoteValue()));
					}
				} else if (formField2.getType() == 6) {
					if (formField2 instanceof SectionViewField) {
						String strValue = formField2.getRemoteValue();
						if (!TextUtils.isEmpty(strValue)) {
							String[] arrayValues = strValue.split(",");
							ArrayList<String> output = new ArrayList<String>();
							for (int i = 0; i < arrayValues.length; i++) {
								arrayValues[i] = arrayValues[i].trim();
								long v = Long.parseLong(arrayValues[i]);
								String entityName = customerLookup.getValue(v);
								output.add(entityName);
							}
							return TextUtils.join(", ", output);
						} else {
							return null;
						}
					} else {
						String strValue = formField2.getRemoteValue();
						if (!TextUtils.isEmpty(strValue)) {
							String[] arrayValues = strValue.split(",");
							ArrayList<String> output = new ArrayList<String>();
							for (int i = 0; i < arrayValues.length; i++) {
								arrayValues[i] = arrayValues[i].trim();
								long v = Long.parseLong(arrayValues[i]);
								String entityName = dependencyHelper.getValueById(v);
								output.add(entityName);
							}
							return TextUtils.join(", ", output);
						} else {
							return null;
						}
					}
				} else if (formField2.getType() == 11) {
					String strValue = formField2.getRemoteValue();
					// Expects HH:mm at fixed positions: "09:45" gives hour 9 and minute 45. A
					// shorter string throws and ends up as "".
					int hour = Integer.parseInt(strValue.substring(0, 2));
					int min = Integer.parseInt(strValue.substring(3, 5));
					return AppUtils.getTimeFormat(this)
							.format(AppUtils.buildTime(hour, min));
				} else if (formField2.getType() == 24) {
					return codeLabelResolver.getNameById(Integer.parseInt(formField2.getRemoteValue()));
				}
			}
		} catch (RuntimeException e) {
			return "";
		}
		// Reached for types with no branch above or with an empty remote value, and may return
		// null.
		return formField2.getRemoteValue();
	}

	// Takes the first mapping whose form unique id matches the field's unique id, ignoring case.
	// It then finds the mapped work field in the source form, first as a top-level spec and then
	// as a section spec. The copy is made from a FormField or an Answer accordingly.
	void applyPredefinedValue(FormField2 formField2, int counter) {
		WorkFormAutoFillFieldMapping matchedMapping = null;
		for (WorkFormAutoFillFieldMapping mapping1 : formFields) {
			String uniqueId = formField2.getFieldSpecUniqueId();
			if (uniqueId != null && uniqueId
					.equalsIgnoreCase(mapping1.getFormFieldSpecUniqueId())) {
				matchedMapping = mapping1;
				break;
			}
		}

		if (matchedMapping != null) {
			// This local formSpecId is the source work form's spec and hides the field of the same
			// name.
			Long formSpecId = draftRepository.getFormSpecIdByFormId(workLocalFormId);
			Long fieldSpecIdByUniqueIdInForm = fieldDao2.getIdByUniqueIdInForm(matchedMapping
					.getWorkFieldSpecUniqueId(), formSpecId);
			if (fieldSpecIdByUniqueIdInForm != null) {
				if (workLocalFormId == 0 || fieldSpecIdByUniqueIdInForm == null) {
					return;
				}
				FormField formField = fieldValueLookup.findFieldBySpecId(workLocalFormId, fieldSpecIdByUniqueIdInForm);
				if (formField != null) {
					copyPrefilledValue(formField2, formField, null);
				}
			} else {

				Long fieldSpecIdByUniqueIdAndForm = fieldHelper.getFieldSpecIdByUniqueIdAndForm(
						matchedMapping.getWorkFieldSpecUniqueId(), formSpecId);
				if (workLocalFormId == 0 || fieldSpecIdByUniqueIdAndForm == null) {
					return;
				}
				Answer answer = occurrenceRepository.findFieldBySpec(workLocalFormId, fieldSpecIdByUniqueIdAndForm);

				if (answer != null) {
					copyPrefilledValue(formField2, null, answer);
				}

			}

		}
	}

	// Sets newValue on every field whose unique id matches targetUniqueId, ignoring case. For
	// sections, index -1 means every instance's matching fields; any other index looks up one
	// grouped field for each section in workFields. A RuntimeException, for example from a field
	// with a null unique id, stops the remaining updates silently.
	public void updateMatchingWorkValues(String targetUniqueId, String newValue, long instanceId, int groupedFieldsIndex) {
		try {
			for (FormField2 formField2 : workFields) {
				if (formField2 instanceof SectionViewField) {
					SectionViewField sectionViewField = (SectionViewField) formField2;
					if (groupedFieldsIndex == -1) {
						if (sectionViewField.getInstanceFieldsMap() != null && sectionViewField.getInstanceFieldsMap().keySet() != null && sectionViewField.getInstanceFieldsMap().keySet().size() > 0) {
							for (int k : sectionViewField.getInstanceFieldsMap().keySet()) {
								List<SectionViewField> fields = sectionViewField.getInstanceFieldsMap().get(k);
								if (fields == null || fields.size() <= 0) {
									continue;
								}
								for (int i = 0; i < fields.size(); i++) {
									FormField2 formField2ToReplace = fields.get(i);
									if (formField2ToReplace.getFieldSpecUniqueId().equalsIgnoreCase(targetUniqueId)) {
										setWorkValue(formField2ToReplace, newValue);
									}
								}
							}

						} else {
							continue;
						}
					} else {
						FormField2 groupedFieldByName = findGroupedFieldByName(targetUniqueId, instanceId, groupedFieldsIndex);
						setWorkValue(groupedFieldByName, newValue);
						continue;

					}

				} else {
					if (formField2.getFieldSpecUniqueId().equalsIgnoreCase(targetUniqueId)) {
						setWorkValue(formField2, newValue);
					}
				}


			}
		} catch (RuntimeException e) {

		}
	}
}
