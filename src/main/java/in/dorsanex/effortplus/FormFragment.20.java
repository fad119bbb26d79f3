package in.dorsanex.effortplus;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FormFragment extends Fragment  implements View.OnFocusChangeListener,
        TrackingController, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    boolean hasChildren;
    boolean customerSummaryActive;
    private boolean hasFlag;
    boolean filterEnabled;
    boolean hasFocusRule;
    private boolean formReady;
    private boolean capturePending;
    private long lastUpdateTime;
    Handler handler;

    private long formSpecId;
    LinearLayout.LayoutParams fieldLayoutParams;
    Context context;
    Context appContext;
    CustomerRepository customerStore;
    private ActivitySpecDao checkInHelper;
    private SectionFieldStore entityLoader;
    private FormRepository formStore2;
    FormField2 focusedItem;
    private View focusedView;
    private SettingsStore settings;
    private ColorDependencyDao deviceStore;

    boolean captureLocation;
    private TaggedTimePickerDialog clock;
    private TaggedDatePickerDialog commonHelper;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;
    private View contentView;
    private ArrayList<FormField2> fieldList;

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only types 3 and 19 take a date; a picker result arriving for any other focused field is
        // ignored.
        if (focusedItem != null && (focusedItem.getType() == 3
                || focusedItem.getType() == 19)) {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields so a date-only value carries midnight rather than the
            // current clock time.
            calendar.clear();
            calendar.set(year, monthOfYear, dayOfMonth);
            if (focusedItem != null && focusedItem.getView() != null && focusedItem.getView() instanceof Button) {
                String value = DateUtils2.formatDate(calendar.getTime());
                // A date that fails the allowed-date check leaves both the stored value and the
                // button text unchanged, though the refresh below still runs.
                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(AppUtils.formatStoredDate(calendar.getTime()));
                    ((Button) focusedItem.getView())
                            .setText(dateFormat.format(calendar.getTime()));
                }

                // A refresh is needed only when other fields filter on, show or hide by, or
                // form-filter on this one; otherwise the form is left as is.
                if ((hasChildren && focusedItem.isFilteringOfOtherFieldsDependsOnThis())
                        || (hasFocusRule && focusedItem.isVisibilityOfOtherFieldsDependsOnThis())) {
                    refreshForm(RefreshReason.FromNormal);
                } else {
                    if (filterEnabled && focusedItem.isFormFilteringOfOtherFieldsDependsOnThis()) {
                        refreshForm(RefreshReason.FromNormal);
                    }
                }
            } else if (focusedItem != null && focusedItem.getView() != null
                    && focusedItem.getView() instanceof LinearLayout) {
                // For the combined date-and-time layout the existing time of day is kept and only
                // year, month and day are replaced; with no stored value the current time supplies
                // the time part.
                String dateValueString = focusedItem.getRemoteValue();
                Date dateValue;
                if (!TextUtils.isEmpty(dateValueString)) {
                    dateValue = DateUtils2.parseDate(dateValueString);
                } else {
                    dateValue = Calendar.getInstance().getTime();
                }
                Calendar time = Calendar.getInstance();
                time.setTime(dateValue);
                time.set(Calendar.YEAR, year);
                time.set(Calendar.MONTH, monthOfYear);
                time.set(Calendar.DATE, dayOfMonth);
                String value = DateUtils2.formatDate(time.getTime());
                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(DateUtils2.formatDate(time.getTime()));
                }

                // Listeners are notified even when the new date was rejected, so they see the
                // unchanged stored value.
                onFieldValueChanged(focusedItem);
                LinearLayout buttonsContainer = (LinearLayout) focusedItem.getView();
                Button datePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_date_button);
                Button timePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_time_buton);
                // The button labels are rebuilt from the stored value, so a rejected date shows
                // the previous value or the placeholder texts.
                if (TextUtils.isEmpty(focusedItem.getRemoteValue())) {
                    datePickerButton.setText(context.getString(R.string.pick_date_text));
                    timePickerButton.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date remoteDate = DateUtils2.parseDate(focusedItem.getRemoteValue());
                    SimpleDateFormat remoteDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat remoteTimeFormat = AppUtils.getTimeFormat(appContext);
                    datePickerButton.setText(remoteDateFormat.format(remoteDate));
                    timePickerButton.setText(remoteTimeFormat.format(remoteDate));
                }
            }

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final FormField2 field = getFieldForView(v);
        // While a capture is pending focus changes are ignored, so focusedItem keeps pointing at
        // the field the capture result belongs to.
        if (field != null && !capturePending) {
            if (hasFocus) {
                if (!capturePending) {
                    focusedItem = field;
                }
                focusedView = v;
            }
            if (!hasFocus && v instanceof EditText) {
                // Leaving a text box triggers recalculation so computed fields reflect the typed
                // value.
                recalculateValues();
            }

            if (!hasFocus) {
                // The refresh is posted rather than run inline so it happens after the focus
                // change finishes; it runs only if this view was the last one to gain focus.
                if (focusedView == v) {
                    handler.post(new Runnable() {
                        public void run() {
                            if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                                    || hasFlag
                                    || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())
                                    || filterEnabled) {
                                refreshForm(RefreshReason.FromNormal);
                            }
                        }
                    });
                }
            }
        }
    }

    enum RefreshReason {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,
        FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The result is recorded before the request code is handled, whatever the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.recordPermissionResult(context, permissions, grantResults);
        switch (requestCode) {
            // Each request code retries the action that asked for the permission once all
            // requested permissions are granted.
            case 22:
                boolean audioPermission = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (audioPermission) {
                    startAudioCapture(22);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                boolean camera = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (camera) {
                    startImageCapture(12);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 27:
                camera = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (camera) {
                    startVideoCapture(27);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;

            case 9:
                boolean contacts = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (contacts) {
                    // The contacts pick answers with request code 20, handled in the activity
                    // result.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            Uri.parse("content://contacts"));
                    intent.setType("vnd.android.cursor.dir/phone_v2");
                    startActivityForResult(intent, 20);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(F0(),
                        "android.permission.READ_CONTACTS")) {
                    final AlertDialog dialog = new AlertDialog.Builder(
                            F0()).setMessage("You have permanently disabled the contacts permission, Click on the go to settings to enable the permission.")
                            .setPositiveButton("Go to Settings",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            openAppSettings();
                                        }
                                    })
                            .setNegativeButton("Don't Go", null)
                            .setCancelable(false).create();
                    dialog.setTitle("Give permission manually");
                    dialog.show();
                } else {
                    Toast.makeText(context,
                            "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only types 11 and 19 take a time; other focused fields ignore the callback.
        if (focusedItem != null && (focusedItem.getType() == 11 || focusedItem.getType() == 19)) {
            if (focusedItem != null && focusedItem.getView() != null && focusedItem.getView() instanceof Button) {
                // The time is checked in dayFormat, the same format that gets stored, so the check
                // and the saved value agree.
                String value = dayFormat.format(AppUtils.buildTime(hourOfDay, minute));

                if (AppUtils.isTimeAllowed(value, true)) {
                    value = dayFormat.format(AppUtils.buildTime(hourOfDay, minute));
                    focusedItem.setRemoteValue(value);
                    ((Button) focusedItem.getView()).setText(timeFormat.format(AppUtils.buildTime(hourOfDay, minute)));
                }
                if ((hasChildren && focusedItem.isFilteringOfOtherFieldsDependsOnThis())
                        || (hasFocusRule && focusedItem.isVisibilityOfOtherFieldsDependsOnThis())) {
                    refreshForm(RefreshReason.FromNormal);
                } else {
                    if (filterEnabled && focusedItem.isFormFilteringOfOtherFieldsDependsOnThis()) {
                        refreshForm(RefreshReason.FromNormal);
                    }
                }
            } else if (focusedItem != null && focusedItem.getView() != null
                    && focusedItem.getView() instanceof LinearLayout) {
                String dateValueString = focusedItem.getRemoteValue();
                Date dateValue;
                if (!TextUtils.isEmpty(dateValueString)) {
                    dateValue = DateUtils2.parseDate(dateValueString);
                } else {
                    dateValue = Calendar.getInstance().getTime();
                }
                // For the combined layout the stored date is kept and only the time is replaced;
                // seconds and milliseconds are zeroed so the stored value is minute-exact.
                Calendar time = Calendar.getInstance();
                time.setTime(dateValue);
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);


                String value = DateUtils2.formatDate(time.getTime());

                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(DateUtils2.formatDate(time.getTime()));
                }
                // Listeners are notified whether or not the new time passed the allowed-date
                // check.
                onFieldValueChanged(focusedItem);
                LinearLayout buttonsContainer = (LinearLayout) focusedItem.getView();
                Button datePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_date_button);
                Button timePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_time_buton);
                if (TextUtils.isEmpty(focusedItem.getRemoteValue())) {
                    datePickerButton.setText(context.getString(R.string.pick_date_text));
                    timePickerButton.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date remoteDate = DateUtils2.parseDate(focusedItem.getRemoteValue());
                    SimpleDateFormat remoteTimeFormat = AppUtils.getTimeFormat(appContext);
                    datePickerButton.setText(dateFormat.format(remoteDate));
                    timePickerButton.setText(remoteTimeFormat.format(remoteDate));
                }
            }
        }
    }

    void addSpinnerField2(final FormField2 field, LinearLayout linearLayout) {

        Spinner view = new Spinner(context);

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        bindSpinnerSelection(view, field);

        AppUtils.registerView(linearLayout, view, appContext);
    }

    void addCustomEntityPicker(final FormField2 field, LinearLayout linearLayout) {
        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Intent intent = new Intent(context, CustomEntitiesActivity.class);
                ArrayList<CustomEntityFilteringCriteria> customEntityFilteringCriterias = buildFieldValues(field, 1, null);

                if (F0() instanceof CustomEntityActivity) {
                    intent.setAction("customEntityInCustomEntity");
                } else {
                    intent.setAction("pick");
                }

                // The entity type extra must hold a number; parseLong throws on anything else,
                // including null or an empty string.
                intent.putExtra("customEntitySpecId", Long.parseLong(focusedItem.getCustomEntityTypeExtra()));

                // The criteria are passed on only when none of them carries a value.
                if (customEntityFilteringCriterias != null) {
                    boolean valueFound = false;
                    for (CustomEntityFilteringCriteria dependency : customEntityFilteringCriterias) {
                        if (!TextUtils
                                .isEmpty(dependency.getValue())) {
                            valueFound = true;
                            break;
                        }
                    }
                    if (valueFound) {
                        customEntityFilteringCriterias = null;
                    }
                }

                if (customEntityFilteringCriterias != null) {
                    intent.putExtra("filteringCriterias", customEntityFilteringCriterias);
                }
                // Results come back with request code 35.
                startActivityForResult(intent, 35);
            }
        });

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);
    }

    // Copies the background color of the field that each field's color depends on.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copyFieldBackgrounds(boolean sectionView) {
        // sourceView is declared outside the loop, so when a field's source is not found the
        // previous field's source view is reused.
        View sourceView = null;
        for (FormField2 field : fieldList) {

            if (field.isFormFieldsColorDependsOnOtherFields()) {
                FormField2 sourceField = findFieldByKey(deviceStore.getTargetFieldExpression(field.getFieldSpecId()));
                View destinationView;
                // Section view colors the edit views; otherwise the view-mode views are used.
                if (sectionView) {
                    destinationView = field.getView();
                    if (sourceField != null) {
                        sourceView = sourceField.getView();
                    }
                } else {
                    destinationView = field.getViewMode();
                    if (sourceField != null) {
                        sourceView = sourceField.getViewMode();
                    }
                }
                if (sourceView != null) {
                    Drawable background = sourceView.getBackground();
                    // Only plain color backgrounds can be copied; other drawables are left alone.
                    if (background instanceof ColorDrawable) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            int colorCode = ((ColorDrawable) background).getColor();
                            if (destinationView != null) {
                                destinationView.setBackgroundColor(colorCode);
                            }
                        }
                    }
                }

            }

        }
    }

    @Override
    public void setTrackingState(final int triggerNatureCode) {

        // Validation and save run only when hosted by a work or follow-up work activity; elsewhere
        // the call does nothing.
        if (context instanceof WorkActivity
                || context instanceof FollowupWorkActivity) {

            recalculateValues();
            StringBuilder errorListBuilder = new StringBuilder();
            EffortApplication.ValidationResult result;
            // nextIndex starts at 1 and grows with each warning collected, so a value above 1
            // means at least one warning message exists.
            int nextIndex = 1;
            for (FormField2 field : fieldList) {
                result = validateField(field, true, true);
                if (result == EffortApplication.ValidationResult.Invalid) {
                    // Error type 2 counts as a warning that is listed but does not block; any
                    // other invalid field stops the save with no dialog.
                    if (field.getErrorType() != null
                            && field.getErrorType() == 2) {
                        // A warning with an empty message is skipped and does not count toward
                        // showing the dialog.
                        if (!TextUtils.isEmpty(field.getErrorMsg())) {
                            errorListBuilder.append(" * " + field.getErrorMsg() + "\n");
                            nextIndex++;
                        }
                    } else {
                        return;
                    }
                }
            }
            if (nextIndex > 1) {
                showWarningDialog(errorListBuilder, triggerNatureCode, 1, false);
            } else {
                saveForm(triggerNatureCode);
            }

        }
    }

    void addCustomerPicker(final FormField2 field, LinearLayout linearLayout) {

        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.setAction("pick");
                FormFieldCondition fieldCondition = fetchReferenceItem(field);
                ArrayList<FormFilteringCriteria> filteringCriterias = resolveRelatedDisplayValues(field, 1, null);
                // checkInOnly tells the picker whether this form spec has activities attached.
                intent.putExtra("checkInOnly", checkInHelper.hasActivitiesForFormSpec(formSpecId));

                // The type filter and the filtering criteria are passed only when a condition with
                // a non-empty value exists; criteria alone are never sent.
                if (fieldCondition != null) {
                    if (!TextUtils.isEmpty(fieldCondition.getValue())) {
                        intent.putExtra("typeFilter", fieldCondition.getValue());
                        intent.putExtra("condition", fieldCondition.getCondition());
                        if (filteringCriterias != null) {
                            intent.putExtra("filteringCriterias", filteringCriterias);
                        }
                    }
                }

                // Customer picks return with request code 1.
                startActivityForResult(intent, 1);
            }
        });

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);

    }

    // Moves on to the next field when the keyboard's "next" action is pressed.
    public void setNextActionListener(final EditText editText, final FormField2 field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // contentView records the editor the "next" action came from before focus
                    // moves on.
                    contentView = editText;
                    focusNextField(v, field);
                    // Returning true consumes the action so the system does not move focus as
                    // well.
                    return true;
                }
                return false;
            }
        });
    }

    void addSpinnerFieldWithReset(FormField2 field, LinearLayout linearLayout) {

        Spinner view = new Spinner(context);
        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        bindSpinnerSelection(view, field);

        AppUtils.registerView(linearLayout, view, appContext);
    }

    void addDatePickerButton(final FormField2 field, LinearLayout linearLayout) {
        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                String fieldSpecId = field.getFieldSpecUniqueId();
                Long fieldSpecId2 = FieldSpecDao.getInstance(F0()).getIdByUniqueId(
                        fieldSpecId);
                String maxDays = FieldValidationCriteriaDao.getInstance(F0()).getMaxDaysForCondition12(fieldSpecId2);
                String minDays = FieldValidationCriteriaDao.getInstance(F0()).getMaxDaysForCondition13(fieldSpecId2);


                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(AppUtils.parseStoredDate(field.getRemoteValue()));
                }

                // Any open time or date dialog is dismissed first so only one picker is ever
                // showing and its result lands on the field just set as focusedItem.
                if (clock != null) {
                    clock.dismiss();
                }
                if (commonHelper != null) {
                    commonHelper.dismiss();
                }

                // The date callback goes to onDateSet, which reads focusedItem, so focusedItem
                // must be set before this dialog is shown.
                commonHelper = new TaggedDatePickerDialog(0, context, FormFragment.this, calendar);
                if (maxDays != null) {
                    // maxDays is a day count turned into milliseconds from now, so "3" allows
                    // dates up to 3 × 86,400,000 = 259,200,000 ms past the current instant; a
                    // non-numeric value throws NumberFormatException.
                    commonHelper.getDatePicker().setMaxDate((System.currentTimeMillis() + (Long.parseLong(maxDays) * 24 * 60 * 60 * 1000)));
                }
                if (minDays != null) {
                    // The value read for the lower bound is subtracted from now, so "2" allows
                    // dates back to 172,800,000 ms before the current instant.
                    commonHelper.getDatePicker().setMinDate((System.currentTimeMillis() - (Long.parseLong(minDays) * 24 * 60 * 60 * 1000)));
                }


                commonHelper.show();
            }
        });
        // Focus listening is attached only to buttons whose value drives filtering or visibility
        // of other fields, so other buttons never trigger refreshes.
        if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())) {
            view.setOnFocusChangeListener(FormFragment.this);
        } else if (filterEnabled && field.isFormFilteringOfOtherFieldsDependsOnThis()) {
            view.setOnFocusChangeListener(FormFragment.this);
        }
        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);
    }

    void bindSpinnerSelection(final Spinner view, final FormField2 field) {
        view.setOnItemSelectedListener(new ItemSelectedListener(FormFragment.this, field));
    }

    void addDateTimeButtons(final FormField2 field, LinearLayout linearLayout) {
        Button datePickerButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            datePickerButton.setAllCaps(true);
        }
        datePickerButton.setBackgroundResource(0);

        Button timePickerButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            timePickerButton.setAllCaps(true);
        }
        timePickerButton.setBackgroundResource(0);

        // Fixed ids let the date and time callbacks find these two buttons inside the container
        // with findViewById.
        datePickerButton.setId(R.id.pick_date_button);
        timePickerButton.setId(R.id.pick_time_buton);

        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(DateUtils2
                            .parseDate(field.getRemoteValue()));
                }
                if (clock != null) {
                    clock.dismiss();
                }
                if (commonHelper != null) {
                    commonHelper.dismiss();
                }

                commonHelper = new TaggedDatePickerDialog(0, context,
                        FormFragment.this, calendar);

                commonHelper.show();
            }
        });
        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Calendar calendar = Calendar.getInstance();
                // The clock starts at the current time of day unless a stored value exists.
                calendar.setTime(FormFragment.currentTimeOfDay());
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(DateUtils2
                            .parseDate(field.getRemoteValue()));
                }
                if (clock != null) {
                    clock.dismiss();
                }
                if (commonHelper != null) {
                    commonHelper.dismiss();
                }

                clock = new TaggedTimePickerDialog(0, context,
                        FormFragment.this, calendar);

                clock.show();
            }
        });

        // Unlike the single date button, form filtering alone does not attach focus listening
        // here.
        if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())) {
            timePickerButton.setOnFocusChangeListener(FormFragment.this);

            datePickerButton.setOnFocusChangeListener(FormFragment.this);
        }

        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.addView(datePickerButton, buildHalfWeightParams());
        buttonsContainer.addView(timePickerButton, buildHalfWeightParams());
        linearLayout.addView(buttonsContainer, fieldLayoutParams);
        // The container is the field's view, which is why the callbacks treat a LinearLayout as
        // the combined date-and-time field.
        field.setView(buttonsContainer);
        field.setDefaultSubView(datePickerButton);
        AppUtils.registerView(linearLayout, timePickerButton, appContext);
    }

    void saveFormEntry(Form form) {

        // Filler id and name are set only once, while modifier id and name are overwritten on
        // every save.
        if (form.getFilledById() == null) {
            form.setFilledById(settings.getLong("employeeId"));
        }
        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(settings.getString("employeeName"));
        }

        form.setModifiedById(settings.getLong("employeeId"));
        form.setModifiedByName(settings.getString("employeeName"));
        // Temporary forms keep their creation time as the modification time; all others get the
        // current time.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        } else {
            form.setModificationTime(new Date());
        }
        formStore2.saveForm(form, false, null);

        // The event is reported only for forms that already have a remote id and when location
        // capture is off.
        if (form.getRemoteId() != null && !captureLocation) {
            AppUtils.reportFormEvent(appContext, "FormFragment");
        }
    }
}
