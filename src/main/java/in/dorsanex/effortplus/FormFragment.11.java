package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
	enum RefreshReason {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll,
	}

	Context context;
	Context appContext;
	private TaggedDatePickerDialog commonHelper;
	private TaggedTimePickerDialog clock;
	private ArrayList<FormField2> fieldList;
	private boolean capturePending;
	private FormRepository formStore2;
	private LocationsDao formStore;
	FormField2 focusedItem;
	private WorksDao choiceStore3;
	private FieldsDao attachmentStore;
	CustomerRepository customerStore;
	boolean hasFocusRule;
	boolean filterEnabled;
	private Integer playAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;
	private Integer pickAction = 4;
	private FormFileRepository attachmentStore4;
	boolean hasChildren;
	HashMap<String, StringListHolder> cachedFilteringResults;
	private Long selectedId;
	private SectionFieldStore entityLoader;
	private CustomEntityFilterDao dataProvider;
	private String lastQuery;
	private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<Long, MediaValue>();
	LinearLayout.LayoutParams fieldLayoutParams;

	void addSignatureControls(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		LinearLayout sigLayout = new LinearLayout(context);
		sigLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		// Removing the background resource gives a flat, text-only button.
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				MediaValue file = f.getFile();

				// A local file is opened directly; otherwise, if the file exists only on the
				// server (has a media id), a click toggles its download queue state instead.
				if (!TextUtils.isEmpty(file.getLocalMediaPath())) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File f = new File(file.getLocalMediaPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
						viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(f);
					}
					viewIntent.setDataAndType(uri, file.getMimeType());
					if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(viewIntent);
					} else {
						Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
					}
				} else if (TextUtils.isEmpty(file.getLocalMediaPath()) && file.getMediaId() != null) {
					AppUtils.initAnalytics(appContext);
					AppUtils.logAnalyticsEvent("actionClick", "viewMedia",
							"From form",
							SignatureViewer.class.getSimpleName());

					if (file.getMediaId() != null) {
						file.setLocalMediaPath(null);
						// A null queue flag counts as not queued, so the first click queues the
						// download; later clicks switch it on and off.
						if (file.getDownloadQueued() == null) {
							file.setDownloadQueued(true);
						} else {
							file.setDownloadQueued(!file.getDownloadQueued());
						}
						if (file.getDownloadQueued()) {
							viewButton.setText(context.getResources().getString(R.string.download_in_queue));
						} else {
							viewButton.setText(context.getResources().getString(R.string.download));
						}
						attachmentStore4.saveFormFile(file);
						// Each file is kept once per local id, so repeated clicks do not add
						// duplicate entries before the transfer restarts.
						if (!attachmentsByLocalId.containsKey(file.getLocalId())) {
							attachmentsByLocalId.put(file.getLocalId(), file);
						}
						restartFileTransfer();
					}
				}
			}
		});
		viewButton.setId(R.id.view_button);
		buttonLayout.addView(viewButton, buildHalfWeightParams());

		Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_signature);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				MediaValue file = f.getFile();
				String value = file.getLocalMediaPath();
				// The path and media id are cleared and the form is rebuilt before the file is
				// deleted, so the form never points at a removed file.
				file.setLocalMediaPath(null);
				file.setMediaId(null);
				rebuildForm(true, false,
						RefreshReason.FromNormal);

				// Only files inside the app's media directory are deleted; picked files elsewhere
				// are left on disk.
				if (!TextUtils.isEmpty(value) && value.startsWith(AppUtils.getMediaDirPath())) {
					// A file still referenced by another field is kept.
					if (isValueInUse(value)) {
						return;
					}

					if(new File(value).delete())
						Toast.makeText(context, "Deleted "+value, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, "Could not delete "+value, Toast.LENGTH_LONG).show();
				}
			}
		});
		deleteButton.setId(R.id.delete_button);
		buttonLayout.addView(deleteButton, buildHalfWeightParams());
		buttonLayout.setId(R.id.edit_controls_layout);
		sigLayout.addView(buttonLayout, fieldLayoutParams);

		LinearLayout signatureLayout = new LinearLayout(context);
		signatureLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);
		captureButton.setText(R.string.capture_signature);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				String formula = f.getFormula();
				// When the field has a formula, the HTML dialog is shown with the action code
				// instead of starting the capture or pick directly.
				if (!TextUtils.isEmpty(formula)) {
					showHtmlDialog(formula, ((Integer)captureAction));
				} else {
					startSignatureCapture(13);
				}
			}
		});
		captureButton.setId(R.id.capture_button);
		signatureLayout.addView(captureButton, buildHalfWeightParams());
		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_signature);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				String formula = f.getFormula();
				if (!TextUtils.isEmpty(formula)) {
					showHtmlDialog(formula, ((Integer)pickAction));
				} else {
					pickSignatureImage(4);
				}
			}
		});
		pickButton.setId(R.id.pick_button);
		signatureLayout.addView(pickButton, buildHalfWeightParams());
		sigLayout.addView(signatureLayout, fieldLayoutParams);

		linearLayout.addView(sigLayout, fieldLayoutParams);
		field.setView(sigLayout);
		// The capture button becomes the default sub-view for this field.
		field.setDefaultSubView(captureButton);
	}

	void addSpinnerField(FormField2 field, LinearLayout linearLayout) {
		Spinner spinner = new Spinner(context);
		linearLayout.addView(spinner, fieldLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);

		AppUtils.decorateFieldView(linearLayout, spinner, appContext);
	}

	void addDropdownField(FormField2 field, LinearLayout linearLayout) {
		Spinner spinner = new Spinner(context);
		linearLayout.addView(spinner, fieldLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);

		AppUtils.decorateFieldView(linearLayout, spinner, appContext);
	}

	void addDateTimeField(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		Button timeButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentTimeOfDay());
				// The remote value is read as "HH:mm": characters 0–1 give the hour and 3–4 the
				// minute, so "09:30" becomes 9 and 30. A shorter or non-numeric value throws.
				if (!TextUtils.isEmpty(f.getRemoteValue())) {
					String remoteValue = f.getRemoteValue();
					calendar.setTime(AppUtils.getTimeOfDay(Integer.parseInt(
							remoteValue.substring(0, 2)),
							Integer.parseInt(remoteValue.substring(3,
									5))));
				}
				// Any open time or date picker is dismissed first, so only one picker dialog is
				// showing at a time.
				if (clock != null) {
					clock.dismiss();
				}
				if (commonHelper != null) {
					commonHelper.dismiss();
				}
				clock = new TaggedTimePickerDialog(0, context, FormFragment.this,
						calendar);
				clock.show();
			}
		});

		// && binds tighter than ||, so focus tracking is attached when either the filtering pair
		// or the visibility pair holds. Form-level filtering is checked only when neither of those
		// pairs holds.
		if (hasChildren
				&& f.isFilteringOfOtherFieldsDependsOnThis()
				|| hasFocusRule
				&& f.isVisibilityOfOtherFieldsDependsOnThis()) {
			timeButton.setOnFocusChangeListener(this);
		} else if (filterEnabled && f.isFormFilteringOfOtherFieldsDependsOnThis()) {
			timeButton.setOnFocusChangeListener(this);
		}

		linearLayout.addView(timeButton, fieldLayoutParams);
		field.setView(timeButton);

		AppUtils.decorateFieldView(linearLayout, timeButton, appContext);
	}

	// Copies the selected customer's details into the matching form fields when autofill is on.
	void prefillFormFields() {
		// Autofill flag field
		FormField2 autofillField = findFieldById(EffortProvider.ColumnIds.flagFieldId);
		// Prefill runs only when the flag field exists and is itself the skeleton field for that
		// id.
		if (autofillField != null && autofillField.getSkeletonFormFieldSpecId() != null && autofillField.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.flagFieldId)) {
			String afValue = autofillField.getRemoteValue();
			// Only the exact lowercase string "true" turns autofill on; null or any other value
			// leaves the fields untouched.
			if ("true".equals(afValue)) {
				FormField2 customerIdField = findFieldById(EffortProvider.ColumnIds.customerIdFieldId);
				// With an empty customer id nothing is prefilled; a non-numeric id would make
				// Long.parseLong throw.
				if (customerIdField == null || TextUtils.isEmpty(customerIdField.getLocalValue()) || customerIdField.getLocalValue().equals(""))
					return;
				Long customerId = Long.parseLong(customerIdField.getLocalValue());

				Customer customer = customerStore.getCustomerById(customerId);

				if (customer != null) {
					//update fields only if skeleton form field is there
					FormField2 nameField = findFieldById(EffortProvider.ColumnIds.nameFieldId);
					if (nameField != null) {
						nameField.setRemoteValue(customer.getName());
						// The remote value is always updated, but the widget is touched only once
						// its view exists; the cast assumes these fields are rendered as EditText.
						if (nameField.getView() != null) {
							((EditText) nameField.getView()).setText(customer.getName());
						}
					}

					FormField2 secondaryField = findFieldById(EffortProvider.ColumnIds.secondaryFieldId);
					if (secondaryField != null) {
						secondaryField.setRemoteValue(customer.getSecondaryValue());
						if (secondaryField.getView() != null) {
							((EditText) secondaryField.getView()).setText(customer.getSecondaryValue());
						}
					}

					FormField2 phoneField = findFieldById(EffortProvider.ColumnIds.phoneFieldId);
					if (phoneField != null) {
						phoneField.setRemoteValue(customer.getPhone());
						if (phoneField.getView() != null) {
							((EditText) phoneField.getView()).setText(customer.getPhone());
						}
					}

					FormField2 ownerField = findFieldById(EffortProvider.ColumnIds.ownerFieldId);
					if (ownerField != null) {
						ownerField.setRemoteValue(customer.getOwner());
						if (ownerField.getView() != null) {
							((EditText) ownerField.getView()).setText(customer.getOwner());
						}
					}

					FormField2 contactField = findFieldById(EffortProvider.ColumnIds.contactFieldId);
					if (contactField != null) {
						contactField.setRemoteValue(customer.getContact());
						if (contactField.getView() != null) {
							((EditText) contactField.getView()).setText(customer.getContact());
						}
					}

					FormField2 categoryField = findFieldById(EffortProvider.ColumnIds.categoryFieldId);
					if (categoryField != null) {
						categoryField.setRemoteValue(customer.getCountry());
						Spinner categorySpinner = (Spinner) categoryField.getView();
						List<String> countries = new ArrayList<String>();

						// The customer's country goes first in the list so setSelection(0) selects
						// it; the full country list follows it, so that name may appear twice.
						if (customer.getCountry() != null && categorySpinner != null) {
							countries.add(customer.getCountry());
							countries.addAll(CountryDao.getInstance(appContext).getCountryNames());
							ArrayAdapter da = new ArrayAdapter<String>(context,
									android.R.layout.simple_spinner_item,
									countries);
							da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							categorySpinner.setAdapter(da);
							categorySpinner.setSelection(0);
						}
					}

					FormField2 emailField = findFieldById(EffortProvider.ColumnIds.emailFieldId);
					if (emailField != null) {
						emailField.setRemoteValue(customer.getEmail());
						if (emailField.getView() != null) {
							((EditText) emailField.getView()).setText(customer.getEmail());
						}
					}

					FormField2 taxField = findFieldById(EffortProvider.ColumnIds.taxFieldId);
					if (taxField != null) {
						taxField.setRemoteValue(customer.getTaxNumber());
						if (taxField.getView() != null) {
							((EditText) taxField.getView()).setText(customer.getTaxNumber());
						}
					}

					FormField2 locationField = findFieldById(EffortProvider.ColumnIds.locationFieldId);
					// Location is filled only when both coordinates exist, stored as "lat,lng",
					// for example "12.9,77.6".
					if (locationField != null && customer.getLatitude() != null && customer.getLongitude() != null) {
						locationField.setRemoteValue(customer.getLatitude() + "," + customer.getLongitude());
						if (locationField.getView() != null) {
							((EditText) ((LinearLayout) locationField.getView()).findViewById(R.id.pick_location_edittext)).setText(customer.getLatitude() + "," + customer.getLongitude());
						}
					}
				}
			}
		}
	}

	// Validates the form, asks for confirmation on warnings, then saves it and updates linked child forms.
	@Override
	public void deleteWorkAction(final Long srcWorkId) {

		// The session is fetched before the dialog so the "Continue" handler can save through the
		// same shared database.
		final DatabaseSession session = DatabaseManager.getInstance(appContext).getSharedDatabase();

		// The form is rebuilt and values recalculated before validation, so the checks see current
		// field values and computed results.
		rebuildForm(true, false,
				RefreshReason.FromNormal);
		recalculateValues();

		// warningCount starts at 1, so a form with no warnings leaves it at 1; every comparison
		// against it must use "> 1", not "> 0".
		int errorCount = 0, warningCount = 1;
		StringBuilder confirmationMsg = new StringBuilder();
		for(FormField2 f: fieldList){
			if(f.getIsGroupFieldSpec()!=null && f.getIsGroupFieldSpec()==1) {
				// Group fields are validated through their members listed under the group spec id;
				// the group entry itself is never validated here.
				for (FormField2 groupField : f.getGroupFieldsMap().get(f.getFormFieldGroupSpecId())) {
					EffortApplication.ValidationResult validationResult = validateField(groupField, true, true);
					if(validationResult == EffortApplication.ValidationResult.Invalid) {
						// Error type 2 is treated as a warning: it is counted only when it carries
						// a message, and a warning without a message neither blocks saving nor
						// shows up in the dialog.
						if (groupField.getErrorType()!=null && groupField.getErrorType() == 2) { //Warning Error
							if (!TextUtils.isEmpty(groupField.getErrorMsg())) {
								warningCount++;
								confirmationMsg.append(" * ").append(groupField.getErrorMsg()).append("\n");
							}
						} else {
							errorCount++;
						}
					}
				}
			} else {
				EffortApplication.ValidationResult validationResult = validateField(f, true, true);

				if (validationResult == EffortApplication.ValidationResult.Invalid) {
					if (f.getErrorType()!=null && f.getErrorType() == 2) { //Warning Error
						if (!TextUtils.isEmpty(f.getErrorMsg())) {
							warningCount++;
							confirmationMsg.append(" * ").append(f.getErrorMsg()).append("\n");
						}
					} else {
						errorCount++;
					}
				}
			}
		}

		// Proceeds only when no hard errors exist; since warningCount starts at 1, "> 1" means at
		// least one warning with a non-empty message was collected, which triggers the
		// confirmation dialog.
		if(errorCount == 0 && warningCount > 1){
			AlertDialog dialogAlert = new AlertDialog.Builder(context).setTitle("Warning !").setMessage(confirmationMsg)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// This path saves without opening a transaction, unlike the no-warning
							// path below, and it does not update child forms.
							saveFormData(session, false);
						}
					})
					.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();

			dialogAlert.setCanceledOnTouchOutside(false);
			dialogAlert.setCancelable(false);
			dialogAlert.show();
		}else{
			// Any hard error stops the save silently; the per-field error state set by
			// validateField is all the user sees.
			if(errorCount > 0) return;
			else{
				// The form save and every child work/form update share one transaction so they
				// commit together.
				session.beginTransaction();

				saveFormData(session, false);

				//Child Form Save
				if (srcWorkId != null) {
					Customer srcCustomer = customerStore.getCustomerById(srcWorkId);
					List<Long> formsMapList = choiceStore3.getCustomerFormIds(srcWorkId);
					if(formsMapList != null && formsMapList.size() > 0) {
						String formids = TextUtils.join(",", formsMapList);
						List<Work> destWorkList = choiceStore3.getWorksByIds(formids);
						for(Work destWork : destWorkList) {
							// Customer details are copied only into works whose form has the
							// autofill flag field set to true.
							boolean formFlag = attachmentStore.isFieldTrue(destWork.getLocalFormId(), EffortProvider.ColumnIds.flagFieldId);
							if(formFlag) {
								AppUtils.copyCustomerToWork(session, srcCustomer, destWork);

								destWork.setDirty(true);
								choiceStore3.saveWork(session, destWork, null, false);
								Form form = formStore2.getForm(destWork.getLocalFormId());
								// The form is marked dirty as well as the work, so both are picked
								// up as changed records.
								form.setDirty(true);
								formStore2.saveFormInDb(session, form, false, null);
							}
						}
					}
				}

				// The transaction is marked successful and ended only if it is still open; if
				// saveFormData already closed it, this step is skipped.
				if(session.inTransaction()) {
					session.setTransactionSuccessful();
					session.endTransaction();
				}
			}
		}
	}

	void addVideoControls(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		LinearLayout videoLayout = new LinearLayout(context);
		videoLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout editLayout = new LinearLayout(context);
		editLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button playButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			playButton.setAllCaps(true);
		}
		playButton.setBackgroundResource(0);
		playButton.setBackgroundResource(0);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked sub-view and its action code are stored on the field, so later focus
				// handling knows which button was used.
				f.setSubViewId((Integer)playAction);
				f.setSubView(playButton);
				focusedItem = f;
				focusCurrentField();
				MediaValue file = f.getFile();

				if (!TextUtils.isEmpty(file.getLocalMediaPath())) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File f = new File(file.getLocalMediaPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
						viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(f);
					}
					viewIntent.setDataAndType(uri, file.getMimeType());
					if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
						FormFragment.this.startActivity(viewIntent);
					} else {
						Toast.makeText(context, "Oops! No app found to view videos.", Toast.LENGTH_LONG).show();
					}
				} else if (TextUtils.isEmpty(file.getLocalMediaPath()) && file.getMediaId() != null) {
					AppUtils.initAnalytics(appContext);
					AppUtils.logAnalyticsEvent("actionClick", "viewMedia",
							"From form",
							VideoViewer.class.getSimpleName());

					if (file.getMediaId() != null) {
						file.setLocalMediaPath(null);
						if (file.getDownloadQueued() == null) {
							file.setDownloadQueued(true);
						} else {
							file.setDownloadQueued(!file.getDownloadQueued());
						}
						if (file.getDownloadQueued()) {
							playButton.setText(context.getResources().getString(R.string.download_in_queue));
						} else {
							playButton.setText(context.getResources().getString(R.string.download));
						}
						attachmentStore4.saveFormFile(file);
						if (!attachmentsByLocalId.containsKey(file.getLocalId())) {
							attachmentsByLocalId.put(file.getLocalId(), file);
						}
						restartFileTransfer();
					}
				}
			}
		});
		playButton.setId(R.id.play_button);
		editLayout.addView(playButton, buildHalfWeightParams());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				f.setSubViewId((Integer)deleteAction);
				f.setSubView(deleteButton);
				focusedItem = f;
				MediaValue file = f.getFile();
				String value = file.getLocalMediaPath();
				file.setLocalMediaPath(null);
				file.setMediaId(null);
				rebuildForm(true, false,
						RefreshReason.FromNormal);

				if (!TextUtils.isEmpty(value) && value.startsWith(AppUtils.getMediaDirPath())) {

					if (isValueInUse(value)) {
						return;
					}

					if(new File(value).delete())
						Toast.makeText(context, "Deleted "+value, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, "Could not delete "+value, Toast.LENGTH_LONG).show();
				}
			}
		});
		deleteButton.setId(R.id.delete_button);
		editLayout.addView(deleteButton, buildHalfWeightParams());
		editLayout.setId(R.id.edit_controls_layout);
		videoLayout.addView(editLayout, fieldLayoutParams);

		LinearLayout pictureLayout = new LinearLayout(context);
		pictureLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setText(R.string.capture_video_form);
		captureButton.setBackgroundResource(0);
		captureButton.setBackgroundResource(0);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending flag is set before starting capture so the result handler can
				// recognise a capture in progress.
				capturePending = true;

				f.setSubViewId((Integer)captureAction);
				f.setSubView(captureButton);

				focusedItem = f;
				startVideoCapture(27);
			}
		});
		captureButton.setId(R.id.capture_button);
		pictureLayout.addView(captureButton, buildHalfWeightParams());

		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setText(R.string.pick_video_form);
		pickButton.setBackgroundResource(0);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				f.setSubViewId((Integer)pickAction);
				f.setSubView(pickButton);

				focusedItem = f;
				pickVideo(17);
			}
		});
		pictureLayout.addView(pickButton, buildHalfWeightParams());
		videoLayout.addView(pictureLayout, fieldLayoutParams);
		pickButton.setId(R.id.pick_button);

		linearLayout.addView(videoLayout, fieldLayoutParams);
		field.setView(videoLayout);
		field.setDefaultSubView(captureButton);
	}
}
