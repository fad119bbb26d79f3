/*
 * Contract between a form screen and the helpers that build and drive its fields. Besides the
 * listener interfaces it extends for focus, clicks, date and time pickers, spinners, touch and
 * radio groups, it exposes the host activity, database, job and customer, record ids, caches for
 * section and field specs, item views, validation, drawables and styling, text formatting and
 * dialog bookkeeping. ItemHelperFactory hands the same controller to each helper it creates.
 * FormAction lists the ways a form can be opened, ViewMode says whether it is edited or only
 * viewed, and FieldOptions carries per-field flags.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;

import java.io.Serializable;
import java.util.ArrayList;

public interface FormController extends View.OnFocusChangeListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {



    // ===================== Core Context =====================

    androidx.appcompat.app.AppCompatActivity getHostActivity();

    Context getContext();
    Context getApplicationContext();

    SQLiteDatabase getDatabase();

    /**
     * Returned boxed, so it may be null, unlike getFormId, which returns a primitive long.
     */
    Long getCustomerId();

    long getFormId();

    Job getJob();

    boolean isInEditMode();
    boolean isTouched();
    boolean isEditable();
    boolean isOnlineForm();

    void finishEditing();
    void setLayoutRes(int layoutRes);

    // ===================== State Flags =====================

    boolean hasUnsavedChanges();
    void reset();

    // ===================== Record Handling =====================

    long getOrCreateRecordId(long recordIndex, String recordType, long parentRecordId);

    /**
     * Returns the id as a primitive long, so there is no null result to signal failure.
     */
    long insertRecord(SectionSpec sectionSpec);

    /**
     * Stores a SectionFieldSpec under its id, for later lookup through getCachedSectionFieldSpec
     * with the same id.
     */
    void cacheSectionFieldSpec(long fieldSpecId, SectionFieldSpec spec);

    /**
     * Stores a SectionSpec under its id, for later lookup through getCachedSectionSpec with the
     * same id.
     */
    void cacheSectionSpec(long sectionSpecId, SectionSpec sectionSpec);

    SectionSpec getCachedSectionSpec(long sectionSpecId);

    SectionFieldSpec getCachedSectionFieldSpec(long fieldSpecId);

    long getRecordId(SectionSpec sectionSpec);

    // ===================== Field / Entity Handling =====================

    Object getFieldValue(long formEntityId, String fieldValue);

    /**
     * These id getters all return boxed Long values, so any of them may be null.
     */
    Long getPendingId();

    Long getLastId();

    Long getLocalFormId();

    Long getCurrentId();

    Long getLocalCustomEntityId();

    Long lookupId(String key);

    void putValue(long recordId, String columnName, Object value);

    FieldSpec findEntity(long groupId, String childValue);

    EntityFieldSpec getFieldInfo(long relatedFieldId, String type);

    FieldSpec getEntity(long visibilityRelatedId);

    /**
     * Takes a controller argument as well, so a call may pass a controller other than the one it
     * is invoked on.
     */
    void linkEntity(FieldSpec entity, FormItem dataItem, FormController formController);

    void cacheFieldSpec(long fieldSpecId, FieldSpec spec);

    ArrayList<FormFilteringCriteria> getChildItems(FormItem item);

    // ===================== Form Fields / Widgets =====================

    View getRootView();

    String getLastButtonTag();

    String getFormUuid();

    Long getLocalWorkId();

    View getItemView(FormItem item);

    View createItemView(FormItem item);

    void updateAffectsRemoteFields(FormItem formItem);

    void refreshItem(FormItem formItem);

    void clearFields();

    void notifyItemChanged(FormItem item);

    void notifyDataChanged();

    // ===================== Validation =====================

    boolean hasValue(String value);

    boolean isValidValue(String value, String format);

    /**
     * skipState is a boxed Boolean, so callers may pass null as well as true or false.
     */
    boolean applyItemState(FormItem item, Boolean skipState);

    // ===================== Styling =====================

    Drawable getRemoveDrawable();
    Drawable getDividerDrawable();
    Drawable getIconDrawable();
    Drawable getRefreshDrawable();
    Drawable getErrorIcon();
    Drawable getExpandDrawable();
    Drawable getCollapseDrawable();

    void styleTextView(TextView view);
    void styleButton(Button button);

    void setViewEnabled(View view, boolean enabled);

    // ===================== Events / Actions =====================

    void handleItemAction(FormItem formItem);


    // ===================== Formatting / Transformations =====================

    String resolveText(String value, String entityRecordId);

    /**
     * index and offset are boxed Integers, so either one may be null.
     */
    String resolveFormattedText(String displayValue, String value, Integer index, Integer offset, String entityRecordId);

    String formatValue(String translate, String entityRecordId);

    /**
     * fractionMax and positiveMax are boxed Integers, so either limit may be null.
     */
    String formatLimitedText(String dateStyle, String value, Integer fractionMax, Integer positiveMax);

    String translate(String record);

    // ===================== Messages / Dialogs =====================

    void setLastButtonTag(String tag);

    /**
     * Counterpart of registerDialog, taking the same Dialog instance.
     */
    void unregisterDialog(Dialog dialog);

    void registerDialog(Dialog dialog);

    /** Starts a sync now, e.g. so that a file marked for download is fetched (BaseActivity's). */
    void startSync();


    /**
     * Declared inside an interface, so this enum is implicitly public and static.
     */
    enum FormAction {
        NEW_FORM,
        OPEN_FORM,
        FILL_ACTION_FORM,
        OPEN_ACTION_FORM,
        OPEN_CUSTOMER_HISTORY_FORM,
        OPEN_WORKFLOW_FORM,
        FILL_SIGN_IN_FORM,
        FILL_SIGN_OUT_FORM,
        FILL_WORK_ATTACHMENT_FORM,
        FILL_CUSTOMER_FORM,
        FILL_ACTIVITY_FORM,
        FILL_JOB_STAGE,
        FILL_WORK_REJECTION_FORM,
        FILL_WORK_ACTION_REJECTION_FORM,
        FILL_CUSTOM_ENTITY_FORM,
        EDIT_FORM,
        FILL_FORM_FOR_ENTITIES,
        OPEN_CUSTOM_ENTITY_HISTORY_FORM,
        FILL_CHECK_IN_FORM,
        APP_TOOL_FORM,
        OPEN_WORK_ATTACHMENT_FORM
    }
   /**
    * Two states only: EDIT for entering data and VIEW for display.
    */
   enum ViewMode {
       EDIT,
       VIEW
   }
    int getJobStateId();
    /**
     * Implicitly public and static as a member of an interface; being Serializable, it can be put
     * in a Bundle or Intent extras, and all four flags start as false.
     */
    class FieldOptions implements Serializable {
        public boolean required;
        public boolean readOnly;
        public boolean enabled;
        public boolean visible;
    }
}
