/*
 * Provides a customer search form whose input fields are held as FormField2 objects in the shared
 * fields list, including section-view fields that hold numbered groups of child fields. The
 * lookup, validation, linking and search-collection methods all walk that list. submitSearch turns
 * the filled, searchable fields into FormField copies plus a readable "Label: value; " summary,
 * and returns both to the caller as an activity result. applyValue and applyFieldStyle write
 * values into fields and turn reference values into clickable links. The image, signature and
 * country helpers set imagePath or the country spinner before another screen or the user acts on
 * them.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registers itself as the loader, focus, time, date, tab, click and permission-result callback, so
 * those events all arrive at this one instance.
 */
public class AdvancedCustomerSearchActivity  extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Decides the save flag that checkAllFields passes to checkFieldValidity; only
     * AfterSaveButtonClick makes it true.
     */
    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    /**
     * Tells showData why a refresh is happening; the methods shown here only ever pass FromNormal.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    AlertDialog dialog;

    private String customerLabel;

    private String imagePath;

    Context activityContext;
    Context appContext;

    private long formSpecId;
    private long customerId;

    private Customer currentCustomer;
    private ArrayList<FormField2> fields;

    /**
     * Holds the customer types that back the category names; list positions are shifted by one
     * against the spinner names, because getCategoryNames puts "Uncategorized" first.
     */
    private List<CustomerType> categories;
    /**
     * Holds the country labels that selectCountry searches, so an index found here is used
     * directly as the countrySpinner position.
     */
    private List<String> choiceLabels;
    private Spinner countrySpinner;
    private CustomerTypeDao customerTypeRepository;

    private FieldSpecDao fieldSpecDao;
    private FieldsDao fieldsDao;
    private FieldValueSpecDao contactLookup;
    private DataSourceRequestParamDao dataSourceRequestParamDao;
    private DataSourceResponseMappingDao dataSourceResponseMappingDao;
    private SectionFieldDao sectionFieldDao;
    private VisibilityCriteriaStore visibilityCriteriaStore;

    // For the save action
    SaveTiming saveTiming;
    /**
     * Left null or unset, saveTiming is never AfterSaveButtonClick, so checkAllFields then
     * validates with the save flag false.
     */
    private boolean editable2;
    private View contentView;

    /**
     * Returns the spinner position for a type id rather than the list index, adding one to make
     * room for the "Uncategorized" entry at position 0. For example, with categories [id 3, id 8]
     * and typeId 8, the loop matches at i = 1 and returns 2, which is where getCategoryNames puts
     * that name. A null list or an id with no match returns -1.
     */
    private int findCategoryPosition(int typeId) {
        if (categories == null) return -1;

        int length = categories.size();
        for (int i = 0; i < length; i++) {
            CustomerType category = categories.get(i);
            if (category.getId() == typeId)
                return i + 1;
        }

        // The appropriate category is not found
        return -1;
    }

    /**
     * Checks every field, child fields inside each section included, and colours each one by its
     * result. Section-view fields themselves are not checked, only the children in each numbered
     * section. The first argument false is passed to every check, and the save flag comes from
     * saveTiming.
     */
    final void checkAllFields() {
        EffortApplication.ValidationResult result;
        boolean save = saveTiming == SaveTiming.AfterSaveButtonClick;
        for (FormField2 field : fields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;

                LinkedHashMap<Integer, List<SectionViewField>> sections = sectionViewField.getSections();

                for (int sectionNumber : sections.keySet()) {
                    List<SectionViewField> cField = sections.get(sectionNumber);
                    for (SectionViewField fieldNew : cField) {
                        result = checkFieldValidity(fieldNew, false, save);
                        applyValidationColor(result, fieldNew);
                    }
                }
            } else {
                result = checkFieldValidity(field, false, save);
                applyValidationColor(result, field);
            }
        }
    }

    /**
     * Builds the spinner labels with "Uncategorized" at index 0, followed by each type name in
     * list order. A null categories list gives a null result, not an empty list, so callers must
     * handle null.
     */
    private List<String> getCategoryNames() {
        List<String> categoryNames;

        if (categories == null) {
            categoryNames = null;
        } else {
            categoryNames = new ArrayList<>();
            categoryNames.add("Uncategorized");

            for (CustomerType category : categories) {
                categoryNames.add(category.getName());
            }
        }

        return  categoryNames;
    }

    /**
     * Searches only the top-level list, without descending into sections, and skips fields whose
     * id is null. The first match wins, and null means no field has that id.
     */
    final FormField2 findFieldById(long id) {
        for (FormField2 field : fields) {
            if (field.getFieldId() != null && field.getFieldId().longValue() == id)
                return field;
        }

        return null;
    }

    /**
     * Matches names exactly, with case counting, through TextUtils.equals. For a section-view
     * field it searches only the section numbered option. When option is null it takes the first
     * key the map iterates over. Because option is the parameter itself, a value picked this way
     * stays in force for any later section-view fields in the loop.
     */
    private FormField2 findFieldByName(String screenName, Integer option) {
        for (FormField2 field : fields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;

                LinkedHashMap<Integer, List<SectionViewField>> sections = sectionViewField.getSections();
                // Without a section number, the first section is searched
                if (option == null && sections.size() > 0) {
                    // Takes the first key in iteration order. A LinkedHashMap keeps the order in
                    // which sections were inserted, so this is the earliest-added section, not
                    // necessarily the lowest number.
                    option = (int) sections.keySet().toArray()[0];
                }
                List<SectionViewField> cField = option == null ? null : sections.get(option);
                if (cField != null) {
                    for (SectionViewField fieldNew : cField) {
                        if (TextUtils.equals(screenName, fieldNew.getName())) {
                            return fieldNew;
                        }
                    }
                }
            } else {
                if (TextUtils.equals(screenName, field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Top-level fields are compared by key, ignoring case. As soon as the loop reaches a
     * section-view field, the result of findChildField is returned, whatever it is, so top-level
     * fields after that point are never compared.
     */
    private FormField2 findFieldByKey(String key, Long parentSectionViewFormFieldId, int index) {
        List<FormField2> formFields = fields;
        for (FormField2 field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                if (sectionViewField != null) {
                    return findChildField(key, parentSectionViewFormFieldId, index);
                }
            } else if (field.getFieldKey() != null && field.getFieldKey().equalsIgnoreCase(key)) {
                return field;
            }
        }

        return null;
    }

    /**
     * Creates params that fill the parent's width and wrap the content's height, with all four
     * margins read from dimension resources, so the spacing follows the resource values for each
     * screen configuration.
     */
    private LinearLayout.LayoutParams createFieldLayoutParams2() {
        LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        fieldLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        fieldLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        fieldLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        fieldLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        return fieldLayoutParams;
    }

    /**
     * Checks a value against the field's type code, and any type without a case below counts as
     * valid. Types 2 and 16 and type 8 are invalid only when their AppUtils check returns Invalid,
     * so the required flag decides whether empty input passes. Types 3, 19 and 11 are invalid only
     * when parsing or formatting throws android.net.ParseException.
     */
    private boolean isValidValue(FormField2 field, String value) {
        boolean isValid = true;

        switch (field.getType().intValue()) {
            case 2:
            case 16:
                EffortApplication.ValidationResult result = AppUtils.checkNumber(value,
                        field.isRequired());
                isValid = (result != EffortApplication.ValidationResult.Invalid);

                break;

            case 8:
                 result = AppUtils.checkEmail(value,
                        field.isRequired());
                isValid = (result != EffortApplication.ValidationResult.Invalid);

                break;

            case 3:
                try {
                    NumberFormat numberFormat = AppUtils.getNumberFormat(this);
                    numberFormat.format(AppUtils.parseNumber(value));
                } catch (ParseException exception) {
                    isValid = false;
                }

                break;

            case 19:
                try {
                    DateFormat dateOutputFormat = AppUtils.getDateFormat(this);
                    Date date = DateUtils2.parseDate(value);
                    dateOutputFormat.format(date);
                } catch (ParseException e) {
                    isValid = false;
                }

                break;

            case 11:
                try {
                    // Reads the hour from characters 0–1 and the minute from characters 3–4, so
                    // the value must look like "HH?MM"; for example "09:30" gives hour 9 and
                    // minute 30.
                    int hour = Integer.parseInt(value.substring(0, 2));
                    int minute = Integer.parseInt(value.substring(3, 5));

                    Date time = AppUtils.makeTime(hour , minute);
                    DateFormat timeOutputFormat = AppUtils.getTimeFormat(this);
                    timeOutputFormat.format(time);
                } catch (ParseException e) {
                    isValid = false;
                }

                break;
        }

        return (isValid);
    }

    /**
     * Static so that it can style fields for any Context. Types 7, 14, 15 and 25 treat the field's
     * reference id as a record id, and give the value a blue, underlined link look with a click
     * handler on both label and value. Type 17 reads its id from the value view's tag instead.
     * Types 8, 9 and 10 only turn on automatic linking. Any other type is left as it is.
     */
    public static void applyFieldStyle(final Context context, FormField2 field,
                                       TextView labelView, final TextView valueView) {
        switch (field.getType().intValue()) {
            case 7:
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    final long associatedCustomerId = Long.parseLong(field.getReferenceId());
                    // Customer links are added only when canViewCustomer allows it; otherwise the
                    // value is painted black and no click handler is set, so the text does not
                    // look tappable.
                    boolean is_editable = AppUtils.canViewCustomer(SettingsStore.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), associatedCustomerId);
                    if (is_editable) {
                        // 0xFF0000EE is an opaque ARGB colour, and together with the underline
                        // flag below it makes the value look like a hyperlink.
                        valueView.setTextColor(0xFF0000EE);
                        valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        View.OnClickListener viewClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick" , "viewCustomer"
                                        , "From advanced form search" , getClass().getSimpleName());

                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", associatedCustomerId);
                                context.startActivity(intent);

                            }
                        };
                        valueView.setOnClickListener(viewClick);
                        labelView.setOnClickListener(viewClick);
                    } else {
                        valueView.setTextColor(Color.BLACK);
                    }
                }
                break;

            case 14:
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    final long associatedEntityId = Long.parseLong(field.getReferenceId());

                    valueView.setTextColor(0xFF0000EE);
                    valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    View.OnClickListener viewClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick" , "entityView"
                                    , "From advanced form search" , getClass().getSimpleName());

                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", associatedEntityId);
                            context.startActivity(intent);

                        }
                    };
                    valueView.setOnClickListener(viewClick);
                    labelView.setOnClickListener(viewClick);

                }
                break;

            case 15:
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    final long associatedEmployeeId = Long.parseLong(field.getReferenceId());

                    valueView.setTextColor(0xFF0000EE);
                    valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    View.OnClickListener viewClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick" , "viewEmployee"
                                    , "From advanced form search" , getClass().getSimpleName());

                            Intent intent = new Intent(context, EmployeeActivity.class);
                            intent.putExtra("_id", associatedEmployeeId);
                            context.startActivity(intent);

                        }
                    };
                    valueView.setOnClickListener(viewClick);
                    labelView.setOnClickListener(viewClick);
                }
                break;

            case 17:
                // Unlike the other link types, the record id comes from the value view's tag, and
                // only the value view gets the click handler, not the label.
                if (!TextUtils.isEmpty(valueView.getTag().toString())) {
                    final long associatedEntityId = Long.parseLong(valueView.getTag().toString());

                    valueView.setTextColor(0xFF0000EE);
                    valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick" , "entityView"
                                    , "From advanced form search" , getClass().getSimpleName());

                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", associatedEntityId);
                            context.startActivity(intent);

                        }
                    });

                }
                break;

            case 25:
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    final long associatedWorkId = Long.parseLong(field.getReferenceId());

                    valueView.setTextColor(0xFF0000EE);
                    valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    View.OnClickListener viewClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick" , "viewform"
                                    , "From advanced form search" , getClass().getSimpleName());
                           // The form spec id is looked up when the link is tapped, not when it is
                           // styled, so it reflects the repository at that moment, and both ids go
                           // to AdvancedWorkSearchActivity.
                           long formSpecId = FormRepository.getInstance(context).getFormSpecId(associatedWorkId);

                            Intent intent = new Intent(context, AdvancedWorkSearchActivity.class);
                            intent.putExtra("_id", associatedWorkId);
                            intent.putExtra("form_spec_id" , formSpecId);
                            context.startActivity(intent);

                        }
                    };
                    valueView.setOnClickListener(viewClick);
                    labelView.setOnClickListener(viewClick);
                }
                break;

            case 8:
                // Setting the mask makes the TextView link email addresses; types 9 and 10 below
                // do the same for phone numbers and web URLs.
                valueView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;

            case 9:
                valueView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;

            case 10:
                valueView.setAutoLinkMask(Linkify.WEB_URLS);

                break;
        }
    }

    /**
     * Refreshes the display and recalculates values first, then copies each searchable field with
     * a value or reference id into a FormField and appends "Label: text; " to criteria. Fields
     * that are not searchable, or that have neither a value nor a reference id, are skipped and do
     * not count.
     */
    private void submitSearch() {
        showData(true, false,
                RefreshSource.FromNormal, false);
        recalculateFormValues(false);
        String criteria = "";
        int count = 0;
        List<FormField> formFields = new ArrayList<>();
        for (FormField2 field : fields) {
            if (!field.isSearchable()) {
               continue;
            }
            if (TextUtils.isEmpty(field.getValue()) && TextUtils.isEmpty(field.getReferenceId())) {
                continue;
            }
            FormField fieldValue = new FormField();

            int fieldType = field.getType();
            fieldValue.setFieldId(field.getFieldId());
            fieldValue.setFormId(field.getFormId());
            fieldValue.setCustomerId(customerId);
            fieldValue.setReferenceId(field.getReferenceId());
            fieldValue.setValue(field.getValue());
            fieldValue.setFieldKey(field.getFieldKey());
            fieldValue.setType(field.getType());

            // For reference fields the value sent is replaced by the record's remote id when the
            // repository has one; otherwise the field's own value stays. The readable name goes
            // into criteria, for example "Owner: Jane; ".
            if (!TextUtils.isEmpty(field.getReferenceId())) {
                if (fieldType == 7) {
                    CustomerRepository customerRepository = CustomerRepository.getInstance(appContext);

                    Long mid = customerRepository.getRemoteId(Long.parseLong(field.getReferenceId()));
                    if (mid != null) {
                        fieldValue.setValue("" + mid);
                    }
                    String customer = customerRepository.getCustomerName(Long.parseLong(field.getReferenceId()));
                    criteria = criteria + field.getLabel() + ": " + customer + "; ";
                } else if (fieldType == 14) {
                    EntityDao entityDao = EntityDao.getInstance(appContext);

                    Long mid = entityDao.getRemoteId(Long.parseLong(field.getReferenceId()));
                    if (mid != null) {
                        fieldValue.setValue("" + mid);
                    }
                    String entity = entityDao.getEntityName(Long.parseLong(field.getReferenceId()));
                    criteria = criteria + field.getLabel() + ": " + entity + "; ";
                } else if (fieldType == 15) {
                    EmployeeDao employeeDao = EmployeeDao.getInstance(appContext);

                    Long mid = employeeDao.getRemoteId(Long.parseLong(field.getReferenceId()));
                    if (mid != null) {
                        fieldValue.setValue("" + mid);
                    }
                    String employee = employeeDao.getEmployeeName(Long.parseLong(field.getReferenceId()));
                    criteria = criteria + field.getLabel() + ": " + employee + "; ";
                }

            } else {
                if (field.getType().intValue() == 24 && !TextUtils.isEmpty(field.getValue())) {
                    // Both branches use Integer.parseInt or Long.parseLong, so the stored value
                    // must be numeric. Type 24 shows the customer type name, and type 5 also sets
                    // the option id found from the option name and the field key.
                    String category = customerTypeRepository.getTypeName(Integer.parseInt(field.getValue()));
                    criteria = criteria + field.getLabel() + ": " + category + "; ";
                } else if (field.getType().intValue() == 5 && !TextUtils.isEmpty(field.getValue())) {
                    String entity = contactLookup.getOptionName(Long.parseLong(field.getValue()));
                    criteria = criteria + field.getLabel() + ": " + entity + "; ";
                    fieldValue.setOptionId(contactLookup.getOptionId(entity, field.getFieldKey()));
                } else if (field.getType().intValue() == 4 && !TextUtils.isEmpty(field.getValue())) {
                    // Anything other than a case-insensitive "true" shows as "No", since that is
                    // how Boolean.parseBoolean reads it.
                    String value = Boolean.parseBoolean(field.getValue()) ? "Yes" : "No";
                    criteria = criteria + field.getLabel() + ": " + value + "; ";
                } else if (field.getType().intValue() == 19 && !TextUtils.isEmpty(field.getValue())) {
                    Date date = DateUtils2.parseDate(field.getValue());
                    DateFormat dateOutputFormat = AppUtils.getDateFormat(getApplicationContext());
                    criteria = criteria + field.getLabel() + ": " + dateOutputFormat.format(date) + "; ";
                    // The stored value drops its last ":"-separated part
                    String[] filterVal = field.getValue().split(":");
                    String durationVal = "";
                    if (filterVal != null) {
                        for (int i = 0; i < filterVal.length; i++) {
                            if (i == (filterVal.length - 1)) continue;
                            durationVal = durationVal + (TextUtils.isEmpty(durationVal) ? "" : ":")
                                    + filterVal[i];
                        }
                    }
                    fieldValue.setValue(durationVal);
                } else {
                    criteria = criteria + field.getLabel() + ": "
                            + field.getValue() + "; ";
                }
            }
            formFields.add(fieldValue);
            count++;
        }
        // The toast appears only when nothing was collected and isSearchEmpty also agrees. If
        // count is zero but isSearchEmpty returns false, the activity still finishes with an empty
        // list.
        if (count <= 0 && isSearchEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter " +
                    "search criteria", Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("fields", (ArrayList<FormField>) formFields);
            Intent intent = new Intent();
            // This extra is replaced by the next putExtra under the same key, so receivers find
            // "fields" as a Bundle whose "fields" entry is the list.
            intent.putExtra("fields", (ArrayList<FormField>) formFields);
            intent.putExtra("fields", bundle);
            intent.putExtra("searchCriteria", criteria);
            intent.putExtra("formSpecId", formSpecId);
            intent.putExtra("customer", currentCustomer);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Returns true as soon as count is at most any one limit, checked in list order; for limits
     * ["5","10"] and count 7, 7 <= 5 fails and 7 <= 10 succeeds. A null or empty list, or a null
     * count, gives false. A limit that is not numeric throws NumberFormatException.
     */
    public static boolean isWithinLimits(List<String> limits, Long count) {
        if (limits != null && limits.size() > 0 && count != null) {
            int limitNumber = limits.size();
            for (int i = 0; i < limitNumber; i++) {
                if (count <= Long.parseLong(limits.get(i))) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Stores a new timestamped .jpg path in imagePath and creates its folder before the chooser
     * opens, so the result handler can rely on both.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        String imageFileName = "img-" + AppUtils.getTimestamp() + ".jpg";
        imagePath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name)
                + "/" + imageFileName;


        File imageFile = new File(imagePath);
        File imageFolder = new File(imageFile.getParent());
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }


        startActivityForResult(
                Intent.createChooser(intent, "Pick image from"),
                requestCode
        );
    }

    /**
     * If camera permissions are missing on a non-legacy device, it asks for them with request code
     * 12 and returns without starting the camera, so the caller must try again after permission is
     * granted. It also returns quietly when storage is unavailable.
     */
    private void captureImage(int requestCode) {
        String[] permissions = EffortProvider.CAMERA_PERMISSIONS;

        if (!AppUtils.hasPermissions(permissions, activityContext)
                && !AppUtils.isLegacyDevice()) {
            ActivityCompat.requestPermissions(this, permissions, 12);
            return;
        }

        if (!AppUtils.isStorageAvailable(this, true)) {
            return;
        }

        String imageFileName = "img-" + AppUtils.getTimestamp() + ".jpg";
        imagePath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name)
                + "/" + imageFileName;

        File imageFile = new File(imagePath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "in.dorsanex.siemens.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        // The folder is created before the camera runs so that it has somewhere to write the photo
        // at imagePath.
        File imageFolder = new File(imageFile.getParent());
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, requestCode);
    }

    /**
     * Does not set imagePath, unlike pickImage; only the request code tells the result handler
     * this was a signature pick.
     */
    private void pickSignatureImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(
                Intent.createChooser(intent, "Pick signature image from"),
                requestCode
        );
    }
    /**
     * Follows the same steps as captureImage, but with a .png "sign-" file and
     * SignatureCaptureActivity as the target. It does no permission check, only the storage check.
     */
    private void captureSignature(int requestCode) {
        if (!AppUtils.isStorageAvailable(this, true)) {
            return;
        }

        String imageFileName = "sign-" + AppUtils.getTimestamp() + ".png";
        imagePath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name)
                + "/" + imageFileName;

        File imageFile = new File(imagePath);
        File imageFolder = new File(imageFile.getParent());
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }

        Intent intent = new Intent(this, SignatureCaptureActivity.class);

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "in.dorsanex.siemens.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, requestCode);
    }

    /**
     * Clears reference ids only inside section-view fields whose section spec id equals
     * linkedFromFormSpecId. Within those, every child whose field id equals linkedToFormSpecId
     * loses its reference in every numbered section. Values are left alone.
     */
    final void clearLinkedValue(long linkedToFormSpecId,
                                long linkedFromFormSpecId) {
        for (FormField2 field : fields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                if (sectionViewField.getSectionSpecId().longValue() != linkedFromFormSpecId) {
                    continue;
                }

                LinkedHashMap<Integer, List<SectionViewField>> sections = sectionViewField.getSections();
                if (sections == null || sections.keySet() == null
                        || sections.keySet().size() <= 0) {
                    continue;
                }
                for (int sectionNumber : sections.keySet()) {
                    List<SectionViewField> cField = sections.get(sectionNumber);

                    if (cField != null && cField.size() > 0) {
                        for (int i = 0; i < cField.size(); i++) {
                            FormField2 field2 = cField.get(i);
                            if (field2.getFieldId().longValue() == linkedToFormSpecId) {
                                field2.setReferenceId(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty country or one not in choiceLabels selects position 0; the second case also tells
     * the user with a toast.
     */
    private void selectCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            countrySpinner.setSelection(0);
        } else {
            int countryIndex = AppUtils.findIndex(choiceLabels,
                    country);
            if (countryIndex == -1) {
                Toast.makeText(this, "Sorry! " + country + " does not exist in the app's country list." +
                        " Picking the first country.", Toast.LENGTH_LONG).show();
                countrySpinner.setSelection(0);
            } else {
                countrySpinner.setSelection(countryIndex);
            }
        }
    }

    /**
     * Validates the customer information and updates its flags
     */
    private void saveCustomer() {
        // The checks below read currentCustomer only after saveFormFields has run. The first
        // failing check shows a toast and returns, leaving the dirty, deleted and temporary flags
        // unchanged.
        saveFormFields();

        // Now validate the information
        if (TextUtils.isEmpty(currentCustomer.getName())) {
            Toast.makeText(this, customerLabel + " name must be specified.", Toast.LENGTH_LONG).show();

            return;
        }

        boolean isValidEmailAddress = AppUtils.isValidEmail(currentCustomer.getPrimaryEmail(),
                false);
        if (! isValidEmailAddress) {
            Toast.makeText(this, "Primary contact's email is invalid.", Toast.LENGTH_LONG).show();

            return;
        }

        isValidEmailAddress = AppUtils.isValidEmail(currentCustomer.getSecondaryEmail(),
                false);
        if (! isValidEmailAddress) {
            Toast.makeText(this, "Secondary contact's email is invalid.", Toast.LENGTH_LONG).show();

            return;
        }

        String pinCode = currentCustomer.getPinCode();
        String country = currentCustomer.getCountry();
        // The pin rule applies only when the country is exactly "India" and a pin is given:
        // "560001" passes, while "56001" or "5600A1" fails.
        if ("India".equals(country)  && ! TextUtils.isEmpty(pinCode)
                && (! TextUtils.isDigitsOnly(pinCode) || pinCode.length() != 6)) {
            Toast.makeText(this, "Pin code must be a 6-digit number.", Toast.LENGTH_LONG).show();

            return;
        }

        // If we have not exited by now then there is no issue
        currentCustomer.setDirty(true);
        currentCustomer.setDeleted(false);
        currentCustomer.setTemporary(false);

        // An approval already set is kept; only a missing one defaults to false.
        if (currentCustomer.getApproved() == null) {
            currentCustomer.setApproved(false);
        }

    }

    /**
     * Types 7, 14 and 17 always take the value as their reference id. Type 15 does so only when it
     * already has a reference. Types 12 and 13 update the reference if they have one, otherwise
     * the value. Every field then gets the value if isValidValue accepts it, or "" if not, and the
     * form is refreshed.
     */
    private void applyValue(FormField2 field, String value) {
        try {
            if (field.getType().intValue() == 7) {
                field.setReferenceId(value);
            }
            if (field.getType().intValue() == 15 && !TextUtils.isEmpty(field.getReferenceId())) {
                field.setReferenceId(value);
            }
            if (field.getType().intValue() == 14) {
                field.setReferenceId(value);
            }
            if (field.getType().intValue() == 17) {
                field.setReferenceId(value);
            }
            if (field.getType().intValue() == 12 || field.getType().intValue() == 13) {
                if ((!TextUtils.isEmpty(field.getReferenceId()))) {
                    field.setReferenceId(value);
                } else {
                    field.setValue(value);
                }
            }
            if (field.getType().intValue() == 3
                    || field.getType().intValue() == 4
                    || field.getType().intValue() == 5
                    || field.getType().intValue() == 6
                    || field.getType().intValue() == 11
                    || field.getType().intValue() == 24) {
                if (isValidValue(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            } else {
                if (isValidValue(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            }
            showData(true, false ,
                    RefreshSource.FromNormal, true);
        } catch (Exception ex) {

        }
    }

    /**
     * Updates the given field whenever the spinner's selection changes.
     */
    void setSpinnerListener(final Spinner spinner , FormField2 field) {
        // Each call replaces any earlier listener on the spinner, so a spinner updates only the
        // field given last.
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this , field));
    }

}
