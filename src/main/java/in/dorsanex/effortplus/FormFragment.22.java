package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.FieldMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.UniqueConfigurationDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.WorkActionLinkDao;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.interfaces.TrackingController;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

	Context context;
	CustomerRepository customerStore;
	EmployeeTerritoryMappingDao contactStore;
	private FormRepository formStore2;
	private FormSpecDao customerIdRepository;
	private FieldSpecDao categoryStore;
	private Long parentId;
	private FormSubmissionDependencyDao commentStore;
	private FormFilteringDao attachmentStore3;
	boolean filterEnabled;
	Context appContext;
	private Long dateFieldValue;
	private Long pendingId;
	private Long selectedId;
	private CustomEntityFilterDao customerProvider;
	private boolean formReady;
	private FormFileRepository attachmentStore4;
	private UniqueConfigurationDao choiceStore2;
	private List<FieldSpec> entries;
	private long formId2;
	private String formName;
	private long formSpecId;
	private long lastFieldId;
	private long parentRowId;
	private VisibilityCriteriaStore lockStore;
	private boolean editMode;
	private ColorDependencyDao deviceStore;
	private FontSpecDao choiceStore;
	boolean hasFocusRule;
	private FormSubmissionStatusDao fileStore;
	boolean hasChildren;
	private boolean hasFlag;
	private long lastUpdateTime;
	Handler handler;
	private ListFilteringCriteriaDao attachmentRepo;
	private WorksDao choiceStore3;
	private WorkSubTaskAutoFillStore progressDialog;
	ArrayList<WorkToSubTaskAutoFillConfiguration> jobRecords;
	private FieldMappingDao sectionCodec;
	ArrayList<FieldSpec2> fieldValues;
	private ArrayList<WorkActionLinkDao> originalFields;
	private ArrayList<WorkActionLinkDao> fieldList;
	private int selectedIndex = -1;
	private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
	private Long formId;
	private Long currentWorkId;
	private boolean validationEnabled;

	/**
	 * Collects the current values of every field referenced by this field's formula and decides
	 * whether the formula result needs recomputing.
	 */
	boolean fillPlaceholders(WorkActionLinkDao field) {
		String formula = field.getFormula();
		Set<String> variables = parseReferencedFields(formula);
		HashMap<String, String> map = new HashMap<>();
		if (variables != null) {
			for (String variable : variables) {
				String finalField = variable;
				String separator = "_";
				// A variable name is split on "_" and only the part before the first underscore is
				// used to look up the field, while the whole name stays the map key.
				String[] fieldConfig = TextUtils.split(finalField, separator);
				String configId = fieldConfig[0];
				WorkActionLinkDao variableField = findFieldByKey(configId);
				if (variableField != null) {
					// these field types contribute their local value
					if (isVisibleType(variableField)) {
						if (variableField.getType() == 14 || variableField.getType() == 7 || variableField.getType() == 32
								|| variableField.getType() == 15 || variableField.getType() == 17 || variableField.getType() == 30) {
							String value = variableField.getLocalValue();
							map.put(finalField, value);
						} else {
							String value = variableField.getRemoteValue();
							map.put(finalField, value);
						}
					} else {
						if (variableField.getType() == 14 || variableField.getType() == 7 || variableField.getType() == 32
								|| variableField.getType() == 15 || variableField.getType() == 17 || variableField.getType() == 30) {
							String value = variableField.getLocalValue();
							map.put(finalField, value);
						}
					}
				}
			}
			// Returns true when the formula result must be recomputed, false when the stored
			// result is still current.
			boolean modified = true;
			HashMap<String, String> fieldValues = field.getFormulaFieldValues();
			// Skips the comparison only when the previous snapshot is an empty non-null map and
			// nothing was collected now; in every other case the previous and current values are
			// compared.
			if (fieldValues == null || fieldValues.size() != 0 || map.size() != 0) {
				// When the referenced values are unchanged and the field already holds a remote or
				// local value, the formula is not re-evaluated; a field with no value yet is
				// always reported as modified.
				if (AppUtils.mapsEqual(fieldValues, map)) {
					String value = field.getRemoteValue();
					if (value != null || field.getLocalValue() != null) {
						modified = false;
					}
				} else {
					// Stores the new snapshot so the next call compares against it rather than
					// re-triggering on the same values.
					field.setFormulaFieldValues(map);
				}
			}
			return modified;
		} else {
			if (field.getRemoteValue() != null) {
				field.setFormula(field.getRemoteValue());
			} else {
				field.setFormula("");
			}
			return true;
		}
	}

	/**
	 * Orders fields by ascending display order; equal orders compare as 0, so their relative order
	 * depends on the sorting algorithm used.
	 */
	class ElementComparator implements Comparator<WorkActionLinkDao> {
		@Override
		public int compare(WorkActionLinkDao item, WorkActionLinkDao other) {
			long orderA = item.getDisplayOrder();
			long orderB = other.getDisplayOrder();
			// Compares explicitly instead of subtracting, since the difference of two longs can
			// overflow and flip the sign.
			if (orderA > orderB) {
				return 1;
			} else if (orderA < orderB) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	private class FileSaveTask extends AsyncTask<Void, Void, Void> {
		String path;
		WorkActionLinkDao field;
		Integer size;

		FileSaveTask(String path, WorkActionLinkDao field) {
			this.path = path;
			this.field = field;
			// The configured image size is multiplied by 1024, so a setting of 200 gives a limit
			// of 204800; with no enabled, positive size no compression happens.
			if (field.getImageSizeEnabled() != null && this.field.getImageSizeEnabled() && this.field.getImageSize() != null && this.field.getImageSize() > 0) {
				this.size = this.field.getImageSize() * 1024;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (size != null && size > 0) {
				AppUtils.compressImage(context, path, size);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MediaValue attachment = field.getFile();
			// Reads the size from the attachment's existing local path rather than from the path
			// given to the task.
			File file = new File(attachment.getLocalPath());
			attachment.setFileSize(file.length());
			attachment.setRemotePath(null);
			// A field with neither its own view nor a container view has nothing to update in
			// place, so the whole form is rebuilt.
			if (field != null && field.getView() == null && field.getContainerView() == null) {
				rebuildForm(false, true, RefreshReason.FromNormal);
			} else {
				rebuildForm(true, false, RefreshReason.FromNormal);
			}
		}
	}

	/**
	 * Unlike the file task, this one points the attachment at the given path and marks it as a
	 * local JPEG before measuring its size.
	 */
	private class ImageAttachTask extends AsyncTask<Void, Void, Void> {
		String path;
		WorkActionLinkDao entry;
		Integer limit;

		ImageAttachTask(String path, WorkActionLinkDao field) {
			this.path = path;
			this.entry = field;
			if (field.getImageSizeEnabled() != null && this.entry.getImageSizeEnabled() && this.entry.getImageSize() != null && this.entry.getImageSize() > 0) {
				this.limit = this.entry.getImageSize() * 1024;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (limit != null && limit > 0) {
				AppUtils.compressImage(context, path, limit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void status) {
			MediaValue attachment = entry.getFile();
			attachment.setLocalFile(true);
			attachment.setMimeType("image/jpeg");
			attachment.setLocalPath(path);
			attachment.setRemotePath(null);
			File file = new File(path);
			attachment.setFileSize(file.length());
			if (entry != null && entry.getView() == null && entry.getContainerView() == null) {
				rebuildForm(false, true, RefreshReason.FromNormal);
			} else {
				rebuildForm(true, false, RefreshReason.FromNormal);
			}
		}
	}

	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "download" broadcasts, compared without case, are handled, and only while the
			// form is in edit mode.
			if (intent.getAction().equalsIgnoreCase("download")) {
				if (editMode) {
					if (intent.hasExtra("localId")) {
						// A missing extra is excluded by the hasExtra check, so the default of 0
						// is not expected to be used.
						Long localId = intent.getLongExtra("localId", 0L);
						MediaValue downloadingValue = attachmentsByLocalId.get(localId);
						// Ignores downloads for attachments this fragment is not tracking.
						if (downloadingValue == null)
							return;
						MediaValue attachment = attachmentStore4.getFile(localId);
						downloadingValue.setLocalPath(attachment.getLocalPath());
						downloadingValue.setMimeType(attachment.getMimeType());
						rebuildForm(true, false, RefreshReason.FromNormal);
					}
				}
			}
		}

	}

	enum RefreshReason {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	class DataLoadTask extends AsyncTask<Void, Void, Void> {
		Boolean forceReload = false;

		DataLoadTask(boolean forceReload) {
			this.forceReload = forceReload;
		}

		@SuppressLint("UseSparseArrays")
		@Override
		protected Void doInBackground(Void... params) {
			// A form id of 0 means a new form: a temporary, dirty record is saved against the
			// latest spec version so later steps have a local id to work with.
			if (formId2 == 0) {
				editMode = true;
				Long formId = customerIdRepository.getLatestVersionId(formSpecId);
				// Keeps the given spec id when no newer version is found.
				if (formId != null)
					formSpecId = formId;
				Form form = new Form();
				form.setFormSpecId(formSpecId);
				form.setTemporary(true);
				form.setDraft(null);
				form.setDirty(true);
				Date now = new Date();
				form.setCreationTime(now);
				form.setModificationTime(now);
				form.setLocalCreationTime(now);
				form.setLocalModificationTime(now);
				// The form must be saved before its local id is read, since getLocalId supplies
				// formId2.
				formStore2.saveForm(form, false, null);
				formId2 = form.getLocalId();
			} else {
				Form form = formStore2.getForm(formId2);
				// The message is built before the null check so the posted Runnable can capture it
				// as a final local.
				final String message = formName + " cannot be viewed/modified, as it no longer exists locally.";
				if (form == null) {
					handler.post(new Thread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}

					}));
				}
			}
			if (lastUpdateTime != 0) {
				String uniqueId = formStore2.getFormSpecUniqueId(lastUpdateTime);
				if (!TextUtils.isEmpty(uniqueId)) {
					fieldValues = sectionCodec.getFieldMappings(uniqueId);
				}
			}

			// formId is a Long, so this comparison unboxes it and needs it to be non-null here.
			if (formId != 0) {
				dateFieldValue = choiceStore3.getFormIdForWork(formId);
				pendingId = choiceStore3.getWorkSpecIdFor(formId);
				selectedId = choiceStore3.getWorkSpecIdFor(currentWorkId);
				if (!TextUtils.isEmpty(formStore2.getFormSpecUniqueId(dateFieldValue))) {
					jobRecords = progressDialog.getConfigurations(pendingId, selectedId);
				}
			}
			if (parentId != null && parentId > 0) {
				selectedId = choiceStore3.getWorkSpecIdFor(parentId);
				formReady = choiceStore2.isConfigured(selectedId);
			}
			hasFocusRule = lockStore.hasCriteria(formSpecId);
			hasChildren = attachmentRepo.hasCriteria(formSpecId);
			hasFlag = deviceStore.hasDependencies(formSpecId);
			filterEnabled = attachmentStore3.hasFiltering(formSpecId);
			entries = categoryStore.getFields(formSpecId, false, false);
			// Existing item lists are kept across loads unless a forced reload is requested.
			if (originalFields == null || forceReload) {
				originalFields = buildItems(entries, true);
			}
			if (fieldList == null || forceReload) {
				fieldList = buildItems(entries, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void untrue) {
			super.onPostExecute(untrue);
			// Runs on the UI thread after loading; the full rebuild comes before transfers restart
			// and before the form is marked as not cached.
			rebuildForm(false, true, RefreshReason.FromNormal);
			if (!editMode) {
				restartFileTransfer();
			}
			formStore2.setCached(formId2, false);
			dismissDialog();
		}

		DataLoadTask() {
		}
	}

	class EmptyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int end, int after) {

		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int end) {

		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}

	/**
	 * Rebuilds the form about once a second while pending file transfers remain, then rebuilds one
	 * last time and stops.
	 */
	private class RefreshThread extends Thread {

		@Override
		public void run() {
			// do forever until interrupted.
			while (!isInterrupted()) {
				// Work that touches views is posted to the activity's UI thread, because this loop
				// runs on a background thread.
				if (context != null) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							rebuildForm(false, true, RefreshReason.FromNormal);
						}

					});
				}

				// do check.
				boolean connected = AppUtils.isConnected(appContext);
				boolean canLoad = attachmentStore4.hasPendingTransfers(appContext, formId2, connected);
				// When no transfers remain, the form is refreshed once more so the final state is
				// shown, and the thread ends.
				if (!canLoad) {
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								rebuildForm(false, true, RefreshReason.FromNormal);
							}

						});
					}
					return;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interruption during the sleep ends the loop too, again after a final
					// refresh.
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								rebuildForm(false, true, RefreshReason.FromNormal);
							}

						});
					}
					return;
				}
			}
			if (context != null) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						rebuildForm(false, true, RefreshReason.FromNormal);
					}

				});
			}
		}
	}

}
