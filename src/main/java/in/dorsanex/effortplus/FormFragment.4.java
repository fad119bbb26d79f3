package in.dorsanex.effortplus;

import static in.dorsanex.effortplus.EffortApplication.ValidationResult.Invalid;
import static in.dorsanex.effortplus.EffortApplication.ValidationResult.ValidWithData;
import static in.dorsanex.effortplus.EffortApplication.ValidationResult.ValidWithoutData;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.db.ControllerManager;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private Long selectedId;
	
	private long lastUpdateTime;
	private long lastFieldId;
	
	private long formSpecId; // form spec id
	private long formId2;
	Context context ;
	private FormRepository formStore2;
	private FormSpecDao customerIdRepository; // manage formspecs
	private TextView pendingWorkField;
	private TextView pendingWorkSync;
	CustomerRepository customerStore;
	EmployeeDao employeeStore;
	
	private boolean editMode;
	private boolean enabled;
	private boolean fromWork;
	private Long parentId;
	private boolean hasStoredChoices;
	private ArrayList<String> choiceList;
	  private WorkSharingMappingDao colorStore;
	    private  WorksDao choiceStore3;
	private String placeholderText = "";
	/****** Path of the picture, video, audio or signature being captured ******/
	private String capturedFilePath;
	 Context appContext;

	/**
	 * Validates one form field and returns Invalid at the first failed check. A toast is shown
	 * only when issave is true, so silent checks can run without user feedback. Required checks
	 * apply only when the field is required and validateNotVisibleFieldsForClient is true.
	 */
	private EffortApplication.ValidationResult validateField(FormField2 field, boolean issave,boolean validateNotVisibleFieldsForClient) {

		// Computed fields and fields hidden from the client are never checked and always count as
		// ValidWithData.
		if ((field.getComputed() != null && field.getComputed()) || !field.isVisibleForClient()) {
			return ValidWithData;
		}
		// A null or zero editable or visible flag also skips every check, so read-only and hidden
		// fields cannot block a save.
		if (field.getEditable()==null || field.getEditable() == 0 || field.getVisible() == null || field.getVisible() == 0) {
			return ValidWithData;
		}
		
		// Fields hidden or disabled by criteria are skipped in the same way.
		if(!field.isItVisibleByCriteria()|| !field.isItEnabledByCriteria()){
			
			return ValidWithData;
		}

		EffortApplication.ValidationResult isValid = ValidWithoutData;

		// required check: picked fields use the local value, file fields the file path, others the remote value
		if (field.getType()==7
				|| field.getType()==32
				|| field.getType()==15
				|| field.getType()==25
				|| field.getType()==14
				|| field.getType()==17
				|| field.getType()==30) {
			// For these types the picked value is kept in the local value, so the required check
			// reads it rather than the remote value.
			isValid = AppUtils.validateRequired(field.getLocalValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			
		    if (isValid == Invalid) {
		        if (issave)
		            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
		        return Invalid;
		    }
		}
		else if(field.getType()==12 || field.getType()==13 || field.getType()==22 ||
				 field.getType()==27 || field.getType()==33){
			
				// File-backed types are judged by the file path. getFile() is dereferenced without
				// a null check, so these types need a file object to be set.
				isValid = AppUtils.validateRequired(field.getFile().getPath(), field.getRequired() && validateNotVisibleFieldsForClient);
				if (isValid == Invalid) {
			        if (issave)
			            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
			        return Invalid;
			    }
		}
		else {
			isValid = AppUtils.validateRequired(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		
		// email
		if (field.getType()==8) {
			isValid = AppUtils.validateEmail(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not a valid email address.", Toast.LENGTH_LONG).show();
				return isValid;
			}
			
		}

		// numeric values
		if (field.getType()==2 || field.getType()==16) {
			isValid = AppUtils.validateNumber(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not number.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
			// The range check runs only after the value has parsed as a number, so errorMsg here
			// reports bounds alone. A non-null message is appended to the label.
			String errorMsg = AppUtils.validateNumberRange(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getMinValue(), field.getMaxValue());
			if (errorMsg!=null) {
				if (issave)
					Toast.makeText(context, field.getLabel()+errorMsg, Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
		}

		// date
		if (field.getType()==3) {
			
			isValid = AppUtils.validateDate(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				// The error message is stored on the field even when no toast is shown, so the
				// view can show it later.
				field.setErrorMsg(field.getLabel() + " is not valid date.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid date.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		    
			// A true result means a limit check failed, and the message is already on the field.
			if (runValidationsWithLimits(field)) {				
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		       	   
		}
		// time
		if (field.getType()==11) {
			isValid = AppUtils.validateTime(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				field.setErrorMsg(field.getLabel() + " is not valid time.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid time.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			if(runValidationsWithLimits(field)){
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}		
		// date and time
		if(field.getType()==19){
			isValid = AppUtils.validateDateTime(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				field.setErrorMsg(field.getLabel() + " is not valid DateTime.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid DateTime.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
			if (runValidationsWithLimits(field)) {
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}
		
		// location
		if(field.getType()==18){
			isValid = AppUtils.validateLocation(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if(isValid==Invalid){
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not a valid location.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		// text
		if (field.getType()==1 || field.getType()==9) {
		
			// This result is overwritten on return whenever a later check sets isValid. Only the
			// length message decides failure here.
			isValid = AppUtils.validateRequired(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			String errorMsg = AppUtils.validateTextLength(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getMinValue(), field.getMaxValue());
			if (errorMsg!=null) {
				if (issave)
					Toast.makeText(context, field.getLabel()+errorMsg, Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		
		// The start/end comparison runs only for date-time fields that are the skeleton start or
		// end date field. It runs only when both fields exist and are visible to the client.
		if(field.getType()==19){
			Long startFieldId = EffortProvider.ColumnIds.startDateFieldId;
			Long endFieldId = EffortProvider.ColumnIds.endDateFieldId;
			// start date must not be after end date
			if(AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), startFieldId)
					|| AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), endFieldId)){
			final FormField2 endDateField = findFieldById(endFieldId);
			final FormField2 startDateField = findFieldById(startFieldId);
			if(startDateField!=null && endDateField!=null && endDateField.isVisibleForClient() && startDateField.isVisibleForClient()){
				final String startTime = startDateField.getRemoteValue();
				Date startDate =  null;
				if(!TextUtils.isEmpty(startTime))
					 startDate = DateUtils2.parseDate(startTime);
				
				final String endTime = endDateField.getRemoteValue();
				
				Date endDate = null;
				if(!TextUtils.isEmpty(endTime))
					endDate = DateUtils2.parseDate(endTime);
				
				// An empty or unparsable date on either side skips the order check. Equal dates
				// pass.
				if((startDate!=null && endDate!=null) && startDate.after(endDate)){
					isValid = Invalid;
				}			
				if (isValid == Invalid){
					if (issave)
						Toast.makeText(context, startDateField.getLabel()+" should be less than "+endDateField.getLabel(), Toast.LENGTH_LONG).show();
					return Invalid;
				}				
				else if (startDate != null && "starts".equals(startDate)){
					Toast.makeText(context, startDateField.getLabel()+" equal "+endDateField.getLabel(), Toast.LENGTH_LONG).show();
				}
			}
			}
			// When a work is selected, the field matching that work spec's auto-complete field
			// must not fall before the start date field.
			final WorkSpecRepository workSpecStore=WorkSpecRepository.getInstance(context);
			if (selectedId!=null) {
				if(field.getFieldSpecUniqueId().equals(workSpecStore.getAutoCompleteFieldSpecUniqueId(selectedId))){
					FormField2 startDateField = findFieldById(startFieldId);
					// startDateField is used without a null check, so this branch needs the start
					// date field to be present on the form.
					final String startTime1 = startDateField.getRemoteValue();
					Date startDate1= null;
					if(!TextUtils.isEmpty(startTime1))
						startDate1 = DateUtils2.parseDate(startTime1);
					Date endDate1 = null;
					
					final String endTime1 = field.getRemoteValue();
					// The end date is parsed only when the start text is non-empty, so an empty
					// start value leaves endDate1 null and the check passes.
					if(!TextUtils.isEmpty(startTime1))
						endDate1 = DateUtils2.parseDate(endTime1);
					if((startDate1!=null && endDate1!=null))
						if(startDate1.after(endDate1))
							isValid = Invalid;
					if (isValid == Invalid){
						if (issave)
							Toast.makeText(context, field.getLabel()+" should be greater than "+startDateField.getLabel(), Toast.LENGTH_LONG).show();
						return Invalid;
					}
				}

			}
		}
		if(field.getType()==1){
			// The validation expression check runs last for type 1, after the length check has
			// passed.
			isValid = AppUtils.validateExpression(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getValidationExpr());
			if(isValid==Invalid){
				field.setErrorMsg("" + field.getValidationErrorMsg());
				if(issave)
					Toast.makeText(context, "" + field.getValidationErrorMsg(), Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		if(field.getType()==2 || field.getType()==16){
			// runValidations returns true on failure, like runValidationsWithLimits.
			if (runValidations(field)) {
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}
		return isValid;
	}

	/**
	 * Stores the form's mode flags and resolves the form spec version. It loads any work-sharing
	 * choices, then loads the data synchronously.
	 */
	private void bindForm(final Long formSpecId, Long formId, final boolean editMode,
                          final boolean enabled, final boolean fromWork, long lastUpdateTime,
                          Long parentId) {

			this.editMode = editMode;
			this.enabled = enabled;
			this.fromWork = fromWork;
			this.parentId = parentId;
			this.lastUpdateTime = lastUpdateTime;
			// A zero lastUpdateTime means there is no prior update, so lastFieldId is left
			// unchanged.
			if(lastUpdateTime!=0){
				lastFieldId = formStore2.getFormSpecIdByFormId(lastUpdateTime);
			}
		if (formSpecId != null) {
			this.formSpecId = formSpecId;
			this.formId2 = formId;
			// When viewing an existing form, the spec id stored with the form is used. A result of
			// 0 means no match, so the given id is kept.
			if (formId != 0 && !this.editMode) {
                long latestFormSpecId = formStore2.getFormSpecIdByFormId(formId);//find the latest formspec id using formid
                if (latestFormSpecId != 0) {
					this.formSpecId = latestFormSpecId;
				}
			}
			// In edit mode the latest version of the spec wins, even over the form's own spec id.
			if(this.editMode){
	           	Long latestFormSpecId = customerIdRepository.getLatestVersionId(formSpecId);			        	
	        	if(latestFormSpecId!=null){
	        		this.formSpecId = latestFormSpecId;
	        	}
			}
			hasStoredChoices = choiceStore3.isWorkShared(parentId);
			if (hasStoredChoices) {
				// Employee ids are kept as a comma-separated list. For example, "4,9" gives
				// choiceList ["4","9"].
				String choices = choiceStore3.getWorkSharingEmpIds(parentId);
				if (TextUtils.isEmpty(choices))
				{//fall back to the sharing mapping and store what it has
					// When the work holds no ids, the sharing mapping is asked, and a non-empty
					// answer is written back for next time.
					choices = colorStore.getRemoteEmployeeIds(parentId);
					if (!TextUtils.isEmpty(choices)) {
					choiceStore3.setWorkSharingEmpIds(parentId, choices);
				}
				}
				if (!TextUtils.isEmpty(choices)) {
					String empIds[] = choices.split(",");
					if (empIds != null)
					{
						choiceList = new ArrayList<String>();
						for (int i = 0; i < empIds.length; i++) {
							choiceList.add(empIds[i]);
						}
					}
					placeholderText = employeeStore.getFirstNames(choices);
				}
			}
			showMessageDialog(context.getString(R.string.loading));
			try {
				// get() blocks the calling thread until the task finishes. Interruption and task
				// failure are ignored, so the form continues with whatever was loaded.
				new DataLoadTask().execute().get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}

    /**** Returns the criterion of the field's spec, taking its value from the referenced field when it has none ****/
	private FormFieldCondition fetchReferenceItem(FormField2 field) {
		// A criterion with an empty value takes the remote value of the field its expression id
		// points to. The criterion object itself is modified.
		FormFieldCondition criterion = ControllerManager.getInstance(context).getCriteriaForFieldSpec(field.getFieldSpecId());
		if (criterion != null && TextUtils.isEmpty(criterion.getValue())) {
			FormField2 criteriaField = findFieldByKey(criterion.getReferenceFieldExpressionId());
			if (criteriaField != null)
				criterion.setValue(criteriaField.getRemoteValue());
		}
	return criterion;
	}

	/**
	 * Returns a date holding only the current hour of day and minute,
	 * so that it can be used for time operations.
	 */
	private static Date currentTimeOfDay() {
	    // The date is cleared, then only hour and minute are set, so the result falls on the
	    // calendar epoch date with zero seconds. Compare it only against values built the same
	    // way.
	    Calendar originCal = Calendar.getInstance();
	    int hour = originCal.get(Calendar.HOUR_OF_DAY);
	    int minute = originCal.get(Calendar.MINUTE);
	    originCal.clear();
	    originCal.set(Calendar.HOUR_OF_DAY, hour);
	    originCal.set(Calendar.MINUTE, minute);
	    return originCal.getTime();
	}

	private LinearLayout.LayoutParams buildEditLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
		lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
		lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
		lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);

		return lp;
	}


    /**
     * Criteria with an empty value are filled from the referenced field. Type 31 supplies its
     * remote value and type 14 its local value. Other types leave the value empty.
     */
    private List<EmployeeFieldFilter> loadLookupItems(FormField2 field) {
        List<EmployeeFieldFilter> criterionList = EmployeeFilteringCriteriaDao.getInstance(context).getByFieldSpecId(field.getFieldSpecId());
        if (criterionList != null) {
            for (EmployeeFieldFilter criterion : criterionList) {
                if (TextUtils.isEmpty(criterion.getValue())) {
                    FormField2 criteriaField = findFieldByKey(criterion.getReferenceFieldExpressionId());
                    if (criteriaField != null && criteriaField.getType() == 31 ) {
                        criterion.setValue(criteriaField.getRemoteValue());
                    } else if (criteriaField != null && criteriaField.getType() == 14) {
                        criterion.setValue(criteriaField.getLocalValue());
                    }
                }
            }
        }
        return criterionList;
    }

    /**
     * Only the start date field of a form with no linked work triggers this.
     */
    private void updateDateButtons(FormField2 field) {

        // when the start date changes on a form without a work, derive the end date from the work spec
        if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.startDateFieldId)
                && choiceStore3.getWorkByFormId(field.getLocalFormId()) == null) {
                WorkSpecRepository workSpecStore=WorkSpecRepository.getInstance(appContext);
                Long id=customerIdRepository.getUniqueId(field.getFormSpecId());
                WorkSpec workSpec = workSpecStore.findByFormSpecUniqueId(id);
                if (workSpec != null && field.getRemoteValue() != null) {
                    Date startDate = DateUtils2.parseDate(field.getRemoteValue());
                    // The end time duration is in hours. For example, a start of 10:00 with a
                    // duration of 2 gives an end of 12:00. parseDate must succeed, because a null
                    // result would fail here.
                    Date endDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration() * 3600000L);
                    FormField2 field2 = findFieldById(EffortProvider.ColumnIds.endDateFieldId);
                    field2.setRemoteValue(DateUtils2.formatDate(endDate));
                    // The end date field's view must be a LinearLayout holding both pick buttons.
                    LinearLayout l =(LinearLayout) field2.getView();
                    Button pickDateButton=(Button) l.findViewById(R.id.pick_date_button);
                    Button pickTimeButton=(Button) l.findViewById(R.id.pick_time_buton);

                    if (TextUtils.isEmpty(field2.getRemoteValue())) {
                        pickDateButton.setText(context.getString(R.string.pick_date_text));
                        pickTimeButton.setText(context.getString(R.string.pick_time_text));
                    } else {
                        Date value = DateUtils2.parseDate(field2.getRemoteValue());							    
                        SimpleDateFormat dateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                        pickDateButton.setText(dateFormat.format(value));
                        pickTimeButton.setText(timeFormat.format(value));
                    }
                }
        }
    }
    /**
     * Returns true as soon as any id in the list is greater than or equal to empId. A null or
     * empty list, or a null empId, gives false. A non-numeric entry throws NumberFormatException.
     */
    public static boolean isAnyAtLeast(List<String> choiceList, Long empId) {
        Long firstId=0l;
        if(choiceList!=null && choiceList.size()>0 && empId!=null){
            int size = choiceList.size();
            for (int i = 0; i < size; i++) {
                firstId=Long.parseLong(choiceList.get(i));
                if (empId <= firstId)
                    return true;
            }
        }
        return false;
    }
    private void startAudioCapture(int requestcodeAudioCapture) {
        String[] permissions=EffortProvider.AUDIO_PERMISSIONS;

        // The capture is abandoned until permission is granted. Request code 22 marks the audio
        // request in the permission callback.
        if (!AppUtils.hasPermissions(permissions,context) && !AppUtils.shouldSkipPermissions()) {
            requestPermissions(permissions,22);
            return;
        }
        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        // create a file to save the audio
        capturedFilePath = AppUtils.createAudioFilePath(context);
        File audioFile = new File(capturedFilePath);
        File audioFileDir = new File(audioFile.getParent());
        if (!audioFileDir.exists())
            audioFileDir.mkdirs();
        // create Intent to take an audio and return control to the calling application
        Intent intent = new Intent(context, AudioCaptureActivity.class);
        // set the audio file name as an extra
        intent.putExtra("audioPath", capturedFilePath);
        // start the audio capture Intent
        startActivityForResult(intent,requestcodeAudioCapture);
    }


    private void startImageCapture(int requestCodeImageCapture) {
        String[] permissions=EffortProvider.CAMERA_PERMISSIONS;
        if (!AppUtils.hasPermissions(permissions, context) && !AppUtils.shouldSkipPermissions()) {
            // Request code 12 marks the camera request for image capture.
            requestPermissions(permissions, 12);
            return;
        }

        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());

        capturedFilePath = AppUtils.createImageFilePath(context);

        File file=new File(capturedFilePath);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // if Android version is Nougat or higher
        if (Build.VERSION.SDK_INT >= 24) {
            // define URI protocol from file name of image
            uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//set permissions to access this
        } else {
            uri = Uri.fromFile(file);
        }
        // The parent directory must exist before the camera app writes to the path.
        File audioFileDir = new File(file.getParent());
        if (!audioFileDir.exists())
            audioFileDir.mkdirs();
        i.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        startActivityForResult(i, requestCodeImageCapture);

	}
    private int getFieldTypeId(FormField2 field) {

        // Despite its name, this returns the label font color, or 0 when there is no label font
        // spec.
        FontSpec label = field.getLabelFontSpec(
        );
        if (label != null) {
            return label.getColor();
        }
        return 0;
    }


    /**
     * Signature capture asks for no runtime permission, because it uses an in-app activity.
     */
    private void startSignatureCapture(int requestCodeSignatureCapture) {

        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        capturedFilePath = AppUtils.createSignatureFilePath(context);
        File file=new File(capturedFilePath);
        Uri uri;
		  File audioFileDir = new File(file.getParent());
		  if (!audioFileDir.exists())
				 audioFileDir.mkdirs();
        // create Intent to capture a signature
        Intent intent = new Intent(context, SignatureCaptureActivity.class);

        // if Android version is Nougat or higher
        if (Build.VERSION.SDK_INT >= 24) {
            // define URI protocol from file name of image
            uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        // start the signature capture Intent
        startActivityForResult(intent,requestCodeSignatureCapture);
	}


    private LinearLayout.LayoutParams buildFullWeightParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    }

    private void startVideoCapture(int reqCodeVideoCapture) {
        String[] permissions=EffortProvider.CAMERA_PERMISSIONS;
        if (!AppUtils.hasPermissions(permissions, context) && !AppUtils.shouldSkipPermissions()) {
            // Request code 27 marks the camera request for video capture.
            requestPermissions(permissions, 27);
            return;
        }
        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        capturedFilePath = AppUtils.createVideoFilePath(context);

        Log.d("FormFragment", "Capturing video as: " + capturedFilePath);

        File file=new File(capturedFilePath);
        File audioFileDir = new File(file.getParent());
		  if (!audioFileDir.exists())
				 audioFileDir.mkdirs();

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Unlike image capture, this passes the absolute path as a String rather than a Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file.getAbsolutePath());

        startActivityForResult(intent, reqCodeVideoCapture);


	}


    /**
     * Shows a not-synced notice when a referenced customer form or dependent form still needs
     * syncing. The notice replaces the sync indicator only when that indicator is visible.
     */
    private void updatePendingWorkViews(FormField2 field) {

        if (field instanceof SectionViewField) {
            SectionViewField section = (SectionViewField)field;
            showPendingWorkStatus(section);
        } else  if (field.getIsGroupFieldSpec() == 1) {
                    // For a group field, each customer in the group is looked up. The result is
                    // not used, so no notice is shown here.
                    List<FormField2> fieldList = field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
            for (FormField2 formField2 : fieldList) {
                if(formField2.getType()==7 && formField2.getLocalValue()!=null && !TextUtils.isEmpty(formField2.getLocalValue())){
                    Long customerId=Long.parseLong(formField2.getLocalValue());//customer id
                    customerStore.getCustomerById(customerId).getFormId();
                }

            }
        } else  if (field.getType() == 7 && field.getLocalValue()!=null && !TextUtils.isEmpty(field.getLocalValue())){
                  Long customerId=Long.parseLong(field.getLocalValue());//customer id
                // getCustomerById must return a customer for every stored id, because its result
                // is dereferenced directly.
                Long formId=customerStore.getCustomerById(customerId).getFormId();//formid
                pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                if(formId!=null && formStore2.needsSync(formId)){
                    if (pendingWorkSync != null && pendingWorkSync.getVisibility() == View.VISIBLE) {
                        pendingWorkSync.setVisibility(View.GONE);
                       pendingWorkField.setVisibility(View.VISIBLE);
                        pendingWorkField.setText("");
                        pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
                    }
                }
        } else if (field.getType() == 25 && field.getLocalValue()!=null && !TextUtils.isEmpty(field.getLocalValue())){
            Long formId=Long.parseLong(field.getLocalValue());
            pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
            pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
				// Unlike the customer branch, pendingWorkSync is not null-checked here, so the
				// layout must contain it.
				if (formId != null && formStore2.needsSync(formId) && pendingWorkSync.getVisibility()==View.VISIBLE) {

                        pendingWorkSync.setVisibility(View.GONE);
						pendingWorkField.setVisibility(View.VISIBLE);
                       pendingWorkField.setText("");
                       pendingWorkField.setText(". Dependant form has not yet synced");

				}
        }
    }

    private LinearLayout.LayoutParams buildHalfWeightParams() {
        // Zero width with weight 50 lets two such views split a row equally.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
    }
}
