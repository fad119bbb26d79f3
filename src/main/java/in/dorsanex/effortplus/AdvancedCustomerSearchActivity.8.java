/*
 * Builds and refreshes the input controls of a dynamic customer form: image or signature buttons,
 * multi-select tag lists keyed by entity ids, a location picker, spinners and time buttons. Each
 * builder creates its views, stores the main view on the FormField2 with setView and sometimes a
 * button with setSubView, and a later update method finds those views again to set their text,
 * enabled state and colour. When a control is used, the field is stored in activeField and the
 * action code in the item's sub view id before a refresh. This lets updateImageControls point the
 * record at the newly built button of the same action and request focus again. Every update method
 * disables a control the same way: when editable is 0, when remoteField is 1, or when fieldType is
 * 2.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.Editable;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the form and serves as its own listener for focus, time, date, click and
 * permission callbacks, so the views built below can pass this to setOnFocusChangeListener.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private long customerTypeId;
    private boolean isOnCreateCalled;
    boolean autoRefreshEnabled;
    boolean isReadOnly;
    private View footerView;
    private View dividerView;
    boolean newDropDownStyle;
    private EditText customerNameEdit;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams rowLayoutParams;
    /**
     * Field whose control was used last; it is set before each refresh so that updateImageControls
     * can move its sub view to the rebuilt button and restore focus.
     */
    FormField2 activeField;
    private ArrayList<FormField> fieldList;
    private Customer currentCustomer;
    private CustomerRepository customerStore;
    private SettingsStore labelStore;
    private SimpleDateFormat dateFormat;
    private FieldSpecDao customerQuery;
    private View anchorView;
    private FieldsDao entityRepository;
    private FieldValueSpecDao contactLookup;
    private View areaLayout;
    private SectionFieldValueStore sectionFieldValueStore;
    private EntityDao countryLookup;
    private EditText ageInput;
    private EmployeeDao employeeLookup;
    Context activityContext;
    Context appContext;
    /**
     * While true, edits in text fields do not trigger recalculateFormValues; the capture button
     * sets it before the camera is launched.
     */
    private boolean ignoreFocusChanges;
    private int selectedIndex = -1;
    /**
     * Index 0 is a prompt and not an answer, so real answers start at index 1.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    /**
     * These four distinct codes (1 to 4) are stored with FormField2.setSubViewId to record which
     * button of a field was pressed, and updateImageControls compares against them.
     */
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    /**
     * Counts every populateSpinner call; dropdownSetupCount below counts only the calls where
     * fieldType is 1.
     */
    int spinnerSetupCount = 0;
    int dropdownSetupCount = 0;

    /**
     * Watches text fields and recalculates form values on every change; the before and after hooks
     * do nothing.
     */
    class TextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recalculation is skipped while ignoreFocusChanges is set, so values written by code
            // during a refresh do not trigger another pass.
            if (!ignoreFocusChanges) {
                recalculateFormValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Tells the refresh code which event caused it; the methods here only pass FromNormal.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Builds a vertical container with two rows, view/delete on top (edit_controls_layout) and
     * capture/pick below, and gives each a fixed id. updateImageControls finds these views again
     * through findViewById on the container stored with item.setView, so the ids must stay in step
     * with that method.
     */
    void addImageSignatureControls(final FormField2 item, LinearLayout parentLayout) {

        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.HORIZONTAL);


        final Button viewButton = new Button(this);
        viewButton.setCompoundDrawablesWithIntrinsicBounds(activityContext.getResources()
                .getDrawable(in.dorsanex.siemens.R.drawable.ic_action_full_screen), null, null, null);
        viewButton.setText(in.dorsanex.siemens.R.string.view_image_or_signature_form);
        viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the action and button before the refresh, so the rebuilt view button can
                // take focus again afterwards.
                item.setSubViewId(viewAction);
                item.setSubView(viewButton);
                activeField = item;
                requestFieldFocus();
                resetAndRefresh(item);
                MediaValue iValue = item.getFile();

                // Opens a viewer only when a local path exists; a value that has only a media id
                // shows nothing here.
                if (!TextUtils.isEmpty((iValue.getPath()))) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    File f = new File(iValue.getPath());

                    Uri uri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(
                                AdvancedCustomerSearchActivity.this,
                                "in.dorsanex.siemens.fileprovider",
                                f);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(f);
                    }

                    intent.setDataAndType(uri, iValue.getMimeType());

                    startActivity(intent);
                }


            }
        });
        viewButton.setId(in.dorsanex.siemens.R.id.view_button);

        editLayout.addView(viewButton, createWeightedLayoutParams());

        final Button delButton = new Button(this);
        delButton.setCompoundDrawablesWithIntrinsicBounds(activityContext.getResources()
                .getDrawable(in.dorsanex.siemens.R.drawable.ic_action_discard), null, null, null);
        delButton.setText(in.dorsanex.siemens.R.string.delete_image_or_signature_form);
        delButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The path and MIME type are cleared and the form is redrawn first, so the control
                // shows as empty whether or not the file delete below succeeds.
                item.setSubViewId(deleteAction);
                item.setSubView(delButton);
                activeField = item;

                MediaValue image = item.getFile();
                String oldPath = image.getPath();
                image.setPath(null);
                image.setMimeType(null);

                showData(true, false, RefreshSource.FromNormal, false);

                // Only files under the app's media directory are deleted; a path outside it, such
                // as one picked from the gallery, is just unlinked from the field.
                if (!TextUtils.isEmpty(oldPath) && oldPath.startsWith(AppUtils.getMediaDirectoryPath())) {

                    // Possible that the path is re-assigned
                    if (isDuplicateValue(oldPath)) {
                        // This early return also skips the resetAndRefresh at the end of the
                        // handler.
                        return;
                    }

                    File file = new File(oldPath);
                    boolean deleted = file.delete();
                    if (deleted) {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Deleted " + oldPath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Could not delete " + oldPath, Toast.LENGTH_LONG).show();
                    }
                }
                resetAndRefresh(item);
            }
        });

        delButton.setId(in.dorsanex.siemens.R.id.delete_button);

        editLayout.addView(delButton, createWeightedLayoutParams());

        editLayout.setId(in.dorsanex.siemens.R.id.edit_controls_layout);

        // rowLayoutParams is a shared field and must be set before any builder runs, because each
        // addView here uses it.
        containerLayout.addView(editLayout, rowLayoutParams);

        // Add the buttons that appear when it is in editable state
        LinearLayout modeLayout = new LinearLayout(this);
        modeLayout.setOrientation(LinearLayout.HORIZONTAL);


        final Button addButton = new Button(this);
        // Removing the background makes the button look like a text link in the primary colour.
        addButton.setBackgroundResource(0);
        addButton.setTextColor(getPrimaryColor());
        addButton.setText(in.dorsanex.siemens.R.string.capture_image_or_signature_form);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before leaving for the camera so that text changes made while results are
                // loaded do not trigger a recalculation; nothing in this handler clears it.
                ignoreFocusChanges = true;

                item.setSubViewId(captureAction);
                item.setSubView(addButton);
                activeField = item;
                resetAndRefresh(item);

                // 12 is passed straight to captureImage; the result comes back through the
                // activity result callbacks.
                captureImage(12);

            }
        });
        addButton.setId(in.dorsanex.siemens.R.id.capture_button);

        modeLayout.addView(addButton, createWeightedLayoutParams());

        final Button pickButton = new Button(this);
        pickButton.setBackgroundResource(0);
        pickButton.setTextColor(getPrimaryColor());
        pickButton.setText(in.dorsanex.siemens.R.string.pick_image_or_signature_form);
        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                item.setSubViewId(pickAction);
                item.setSubView(pickButton);
                activeField = item;
                resetAndRefresh(item);
                pickImage(3);
            }
        });

        modeLayout.addView(pickButton, createWeightedLayoutParams());

        containerLayout.addView(modeLayout, rowLayoutParams);
        // The id is set after the button is added; this is fine because updateImageControls looks
        // it up later.
        pickButton.setId(in.dorsanex.siemens.R.id.pick_button);


        parentLayout.addView(containerLayout, rowLayoutParams);

        // updateImageControls and the focus logic expect getView to return this LinearLayout
        // container.
        item.setView(containerLayout);
        item.setColor(getPrimaryColor());

    }

    /**
     * Rebuilds the list of chosen entities from the item's local value. For example "[4, 7]" loses
     * its brackets to become "4, 7", then splits into "4" and " 7", which are trimmed to the ids 4
     * and 7. Each id becomes a row holding countryLookup's name for it and an " X " remove label.
     * The field's add button, taken from getSubView, is then enabled or disabled.
     */
    void populateSelectedItems(final FormField2 item, int fieldType, String tagWithSelectedIds) {

        LinearLayout listLayout = (LinearLayout) item.getView();

        if (listLayout != null) {
            // The old rows are cleared first, so repeated refreshes do not stack duplicate rows.
            listLayout.removeAllViews();
        }

        String selectedTags = item.getLocalValue();
        if (!TextUtils.isEmpty(selectedTags)) {
            selectedTags = selectedTags.replace("[", "");
            selectedTags = selectedTags.replace("]", "");
            selectedTags = selectedTags.trim();
            // Every token must parse as a long at the getEntityName call; a non-numeric token
            // makes Long.parseLong throw NumberFormatException.
            String[] selectedTagsArray = selectedTags.split(",");
            String selectedTag;

            if (selectedTagsArray != null && selectedTagsArray.length > 0) {
                for (int i = 0; i < selectedTagsArray.length; i++) {
                    selectedTag = selectedTagsArray[i];
                    selectedTag = selectedTag.trim();

                    LinearLayout lineLayout = new LinearLayout(this);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams tagTextLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tagTextLayoutParam.leftMargin = 0;
                    tagTextLayoutParam.rightMargin = 0;
                    tagTextLayoutParam.topMargin = 0;
                    tagTextLayoutParam.bottomMargin = 0;

                    final TextView tagTextView = new TextView(this);
                    tagTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    tagTextView.setPadding(0, 10, 0, 5);
                    String tagText = countryLookup.getEntityName(Long.parseLong(selectedTag));
                    tagTextView.setText(tagText);
                    lineLayout.addView(tagTextView, tagTextLayoutParam);

                    LinearLayout.LayoutParams tagDeleteLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tagDeleteLayoutParam.leftMargin = 6;
                    tagDeleteLayoutParam.rightMargin = 0;
                    tagDeleteLayoutParam.topMargin = 0;
                    tagDeleteLayoutParam.bottomMargin = 0;

                    final TextView tagDeleteTextView = new TextView(this);
                    tagDeleteTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    tagDeleteTextView.setPadding(0, 10, 0, 5);
                    tagDeleteTextView.setText(" X ");
                    // The raw id is kept as a tag on the remove label, so the click handler reads
                    // it from the view that was clicked.
                    tagDeleteTextView.setTag(in.dorsanex.siemens.R.id.delete_list_item, selectedTag);
                    tagDeleteTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            TextView selectedTagTextView = (TextView) v;
                            String selectedIds = (String) selectedTagTextView.getTag(in.dorsanex.siemens.R.id.delete_list_item);
                            String existingTags = item.getLocalValue();
                            // The id is removed from the comma-separated local value and the
                            // result is stored back. The async refresh then rebuilds this list
                            // without the removed row.
                            if (!TextUtils.isEmpty(existingTags) && !TextUtils.isEmpty(selectedIds)) {
                                String[] existingTagArray = existingTags.split(",");
                                existingTags = AppUtils.removeFromArray(existingTagArray, selectedIds);
                                item.setLocalValue(existingTags);
                            }

                            activeField = item;
                            showDataAsync(RefreshSource.FromNormal);
                        }
                    });

                    // Disable the entries if not editable
                    if (!(item.getEditable() != null && item.getEditable() == 0)) {
                        if ((item.getRemoteField() != null && item.getRemoteField() == 1)
                                || fieldType == 2) {
                            tagTextView.setEnabled(false);
                            tagDeleteTextView.setEnabled(false);
                        } else {
                            tagTextView.setEnabled(true);
                            tagDeleteTextView.setEnabled(true);
                        }
                    } else {
                        tagTextView.setEnabled(false);
                        tagDeleteTextView.setEnabled(false);
                    }

                    lineLayout.addView(tagDeleteTextView, tagDeleteLayoutParam);

                    listLayout.addView(lineLayout, fieldLayoutParams);

                    AppUtils.refreshView(this, listLayout);
                }

                listLayout.setBackgroundColor(getResources().getColor(in.dorsanex.siemens.R.color.light_grey));

            }

        }

        // The sub view must be the add button that addMultiListPicker stored with setSubView;
        // otherwise this cast fails.
        Button addButton = (Button) item.getSubView();

        if ((item.getEditable() != null && item.getEditable() == 0) || fieldType == 2
                || (item.getRemoteField() != null && item.getRemoteField() == 1)) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }

        addButton.setTextColor(item.getColor());
    }

    /**
     * Stacks a text field showing the location above a pick button that opens the map picker. The
     * text field is the default sub view, and it is tagged with the item so that this activity's
     * focus callback can tell which field lost focus.
     */
    void addLocationPicker(final FormField2 item, LinearLayout parentLayout) {

        LinearLayout containerLayout;
        final EditText locationEdit = new EditText(this);
        locationEdit.setId(in.dorsanex.siemens.R.id.pick_location_edittext);
        final Button pickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setTextColor(getPrimaryColor());
        locationEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_location_button);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_a_location);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSubViewId(pickAction);
                item.setSubView(pickButton);
                activeField = item;
                resetAndRefresh(item);
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, LocationPickerFromMapActivity.class);
                try {
                    // The stored value is "latitude,longitude". For example "12.97,77.59" splits
                    // into 12.97 and 77.59, which are passed as extras so the map opens there.
                    // Without a comma no extras are sent.
                    if (!TextUtils.isEmpty(item.getRemoteValue()) && item.getRemoteValue().indexOf(",") != -1) {
                        String[] coordinates = item.getRemoteValue().split(",");
                        intent.putExtra("latitude", Double.parseDouble(coordinates[0]));
                        intent.putExtra("longitude", Double.parseDouble(coordinates[1]));
                    }
                    // The picked location comes back to onActivityResult with request code 7.
                    startActivityForResult(intent, 7);
                } catch (NumberFormatException e) {
                    // Malformed stored coordinates: the picker is not opened
                }
            }
        });

        containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        containerLayout.addView(locationEdit, rowLayoutParams);
        containerLayout.addView(pickButton, rowLayoutParams);
        parentLayout.addView(containerLayout, rowLayoutParams);

        if (((isReadOnly && item.isVisibilityOfOtherFieldsDependsOnThis()) || (autoRefreshEnabled && item.isFilteringOfOtherFieldsDependsOnThis()))) {
            locationEdit.setOnFocusChangeListener(this);
        }

        // The default is set only when no sub view exists, so a pick button recorded by an earlier
        // click survives the rebuild.
        if (item.getSubView() == null) {
            item.setSubViewId(viewAction);
            item.setSubView(locationEdit);
        }
        item.setView(containerLayout);
        // The item tag on the text field lets the shared onFocusChange callback find the field it
        // belongs to.
        locationEdit.setTag(item);
        locationEdit.setOnFocusChangeListener(this);
        AppUtils.registerView(parentLayout, locationEdit, appContext);
    }

    /**
     * Sets visibility, enabled state and colour of the four image buttons, which it finds by id
     * inside the container made by addImageSignatureControls; item.getView must therefore be that
     * container.
     */
    void updateImageControls(FormField2 item, int fieldType) {


        LinearLayout containerLayout = (LinearLayout) item.getView();
        final MediaValue iValue = item.getFile();

        final LinearLayout editControlsLayout = (LinearLayout) containerLayout.findViewById(in.dorsanex.siemens.R.id.edit_controls_layout);
        final Button viewButton = (Button) containerLayout.findViewById(in.dorsanex.siemens.R.id.view_button);
        final Button deleteButton = (Button) containerLayout.findViewById(in.dorsanex.siemens.R.id.delete_button);
        final Button captureButton = (Button) containerLayout.findViewById(in.dorsanex.siemens.R.id.capture_button);
        final Button pickButton = (Button) containerLayout.findViewById(in.dorsanex.siemens.R.id.pick_button);

        // The view/delete row is hidden only when there is neither a path nor a media id. With a
        // media id but no path the row shows, but View stays disabled because there is no local
        // file to open.
        if (TextUtils.isEmpty(iValue.getPath()) && iValue.getMediaId() == null) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            viewButton.setEnabled((!TextUtils.isEmpty(iValue.getPath())));
            // Disable delete button if not editable
            if (!(item.getEditable() != null && item.getEditable() == 0)) {
                if (fieldType == 2
                        || (item.getRemoteField() != null && item.getRemoteField() == 1)) {
                    deleteButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                }
            } else {
                deleteButton.setEnabled(false);
            }

            editControlsLayout.setVisibility(View.VISIBLE);
        }

        if ((item.getEditable() != null && item.getEditable() == 0)
                || fieldType == 2
                || (item.getRemoteField() != null && item.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
        }

        // Picking from the gallery can be turned off in the settings
        if (!labelStore.getBoolean("pickFromGallary", true)) {
            pickButton.setEnabled(false);
        }

        viewButton.setTextColor(item.getColor());
        deleteButton.setTextColor(item.getColor());
        captureButton.setTextColor(item.getColor());
        pickButton.setTextColor(item.getColor());

        // Re-attach the active field's sub view to the newly built button of the same action
        if (activeField != null && item.equals(activeField) && activeField.getSubView() != null && activeField.getSubViewId() != null) {

            if (activeField.getSubViewId() == viewAction) {
                activeField.setSubView(viewButton);
                item.setSubView(viewButton);

            } else if (activeField.getSubViewId() == deleteAction) {
                activeField.setSubView(deleteButton);
                item.setSubView(deleteButton);
            } else if (activeField.getSubViewId() == captureAction) {
                activeField.setSubView(captureButton);
                item.setSubView(captureButton);
            } else if (activeField.getSubViewId() == pickAction) {
                activeField.setSubView(pickButton);
                item.setSubView(pickButton);
            }
            requestFieldFocus();
        }
    }

    /**
     * Lists the allowed values, from contactLookup for control type 1 or sectionFieldValueStore
     * for type 2; any other type leaves the list empty. The stored remote ids are turned into
     * those display values and the matching positions are marked as checked. Example: values
     * ["Red","Green","Blue"] and remote value "5, 9"; spaces are removed, giving ids 5 and 9, and
     * if getValue(5) is "Green" then index 1 is set. Values not in the list are ignored.
     * PickerClickListener gets the items, the flags and the button.
     */
    void addMultiSelectButton(final FormField2 item, LinearLayout parentLayout, int controlType) {

        final Button addButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addButton.setAllCaps(true);
        }

        addButton.setBackgroundResource(0);
        addButton.setTextColor(getPrimaryColor());

        List<String> values = new ArrayList<>();
        if (controlType == 1) {
            if (item.getRequired()) {
                values = contactLookup
                        .getValues(item.getFieldSpecId());
            } else {
                values = contactLookup
                        .getValues(item.getFieldSpecId());
            }
        } else if (controlType == 2) {
            if (item.getRequired()) {
                values = sectionFieldValueStore.getValues(item.getFieldSpecId());
            } else {
                values = sectionFieldValueStore.getValues(item.getFieldSpecId());
            }
        }

        int size = values.size();
        String[] items = values.toArray(new String[values.size()]);
        // The flags array is the same length as items and in the same order, so an index from
        // values marks the right checkbox.
        boolean[] selectedItems = new boolean[size];

        if (!TextUtils.isEmpty(item.getRemoteValue())) {
            String tagWithSelectedIds = item.getRemoteValue();
            if (!TextUtils.isEmpty(tagWithSelectedIds)) {
                tagWithSelectedIds = tagWithSelectedIds.replace(" ", "");
                if (!TextUtils.isEmpty(tagWithSelectedIds)) {
                    String[] selectedIds = tagWithSelectedIds.split(",");
                    if (selectedIds != null) {
                        for (int i = 0; i < selectedIds.length; i++) {

                            String selectedId = selectedIds[i];
                            selectedIds[i] = selectedId.trim();
                            if (controlType == 1) {
                                selectedIds[i] = contactLookup
                                        .getValue(Long.parseLong(selectedIds[i]));
                            } else if (controlType == 2) {
                                selectedIds[i] = sectionFieldValueStore
                                        .getValue(Long.parseLong(selectedIds[i]));
                            }

                            if (values.contains(selectedIds[i])) {
                                // The index in values is also the index in items, because items
                                // was copied from values in the same order.
                                int selectedIndex = values.indexOf(selectedIds[i]);
                                selectedItems[selectedIndex] = true;
                            }
                        }
                    }

                }

            }

        }

        addButton.setOnClickListener(new PickerClickListener(this, item, items, selectedItems, addButton));

        parentLayout.addView(addButton, rowLayoutParams);

        // For this control the view stored on the item is the button itself, not a container.
        item.setView(addButton);
        AppUtils.registerView(parentLayout, addButton, appContext);
    }

    /**
     * Fills the spinner stored as the item's view with the allowed values, inserting "Pick a
     * value" at index 0 so that every real value moves up by one.
     */
    void populateSpinner(FormField2 item, int fieldType, String selectedValue, int controlType) {
        // Counters updated on each setup; fieldType 1 also bumps the drop-down count.
        spinnerSetupCount++;
        if (fieldType == 1) {
            dropdownSetupCount++;
        }

        Spinner spinner = (Spinner) item.getView();
        List<String> values = null;
        if (controlType == 1) {
            values = contactLookup
                    .getValues(item.getFieldSpecId());
            values.add(0, "Pick a value");
        } else {
            values = sectionFieldValueStore.getValues(item.getFieldSpecId());
            values.add(0, "Pick a value");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // An empty remote value selects the prompt; otherwise selectedValue is searched in the
        // list that already contains the prompt, so the index it returns matches the adapter.
        if (TextUtils.isEmpty(item.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOfValue(values, selectedValue));
        }

        // Disable spinner if not editable
        if (!(item.getEditable() != null && item.getEditable() == 0)) {
            if (fieldType == 2
                    || (item.getRemoteField() != null && item.getRemoteField() == 1)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
        } else {
            spinner.setEnabled(false);
        }

        // getSelectedView can be null before the spinner has been laid out, so the colour is
        // applied only when a view is present.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(item.getColor());
        }
    }

    /**
     * Builds the tag rows for the chosen entities the same way populateSelectedItems does, inside
     * a container stored as the item's view. The add button goes below the rows and is stored as
     * the sub view, and populateSelectedItems later enables or disables it. The button opens
     * EntitiesForMultiListActivity with action "pick", the current ids and the entity type id, and
     * expects the result on request code 9.
     */
    void addMultiListPicker(final FormField2 item, LinearLayout mainLayout) {
        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        final Button addButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addButton.setAllCaps(true);
        }
        addButton.setBackgroundResource(0);

        String selectedTags = item.getLocalValue();
        if (!TextUtils.isEmpty(selectedTags)) {
            selectedTags = selectedTags.replace("[", "");
            selectedTags = selectedTags.replace("]", "");
            selectedTags = selectedTags.trim();
            String[] selectedTagsArray = selectedTags.split(",");
            String selectedTag;

            if (selectedTagsArray != null && selectedTagsArray.length > 0) {
                for (int i = 0; i < selectedTagsArray.length; i++) {
                    selectedTag = selectedTagsArray[i];
                    selectedTag = selectedTag.trim();

                    LinearLayout lineLayout = new LinearLayout(this);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams tagTextLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tagTextLayoutParam.leftMargin = 0;
                    tagTextLayoutParam.rightMargin = 0;
                    tagTextLayoutParam.topMargin = 0;
                    tagTextLayoutParam.bottomMargin = 0;

                    final TextView tagTextView = new TextView(this);
                    tagTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    tagTextView.setPadding(0, 10, 0, 5);
                    String tagText = countryLookup.getEntityName(Long.parseLong(selectedTag));
                    tagTextView.setText(tagText);
                    lineLayout.addView(tagTextView, tagTextLayoutParam);

                    LinearLayout.LayoutParams tagDeleteLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tagDeleteLayoutParam.leftMargin = 6;
                    tagDeleteLayoutParam.rightMargin = 0;
                    tagDeleteLayoutParam.topMargin = 0;
                    tagDeleteLayoutParam.bottomMargin = 0;

                    final TextView tagDeleteTextView = new TextView(this);
                    tagDeleteTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    tagDeleteTextView.setPadding(0, 10, 0, 5);
                    tagDeleteTextView.setText(" X ");
                    tagDeleteTextView.setTag(in.dorsanex.siemens.R.id.delete_list_item, selectedTag);
                    tagDeleteTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            TextView selectedTagTextView = (TextView) v;
                            String selectedId = (String) selectedTagTextView.getTag(in.dorsanex.siemens.R.id.delete_list_item);
                            String existingTags = item.getLocalValue();
                            if (!TextUtils.isEmpty(existingTags) && !TextUtils.isEmpty(selectedId)) {
                                String[] existingTagsArray = existingTags.split(",");
                                existingTags = AppUtils.removeFromArray(existingTagsArray, selectedId);
                                item.setLocalValue(existingTags);
                            }

                            activeField = item;
                            showDataAsync(RefreshSource.FromNormal);
                        }
                    });

                    lineLayout.addView(tagDeleteTextView, tagDeleteLayoutParam);

                    containerLayout.addView(lineLayout, fieldLayoutParams);

                    AppUtils.refreshView(this, containerLayout);
                }

                // The grey background is applied only when there is at least one row, so an empty
                // list stays plain.
                containerLayout.setBackgroundColor(getResources().getColor(in.dorsanex.siemens.R.color.light_grey));

            }

        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activeField = item;
                resetAndRefresh(item);

                String[] selectedTags = null;

                // The local value wins over the remote one. For example local "3, 8" loses its
                // spaces to give "3,8", which splits into ["3","8"].
                if (!TextUtils.isEmpty(item.getLocalValue())) {
                    String tagWithSelectedIds = item.getLocalValue();
                    if (!TextUtils.isEmpty(tagWithSelectedIds)) {
                        tagWithSelectedIds = tagWithSelectedIds.replaceAll(" ", "");
                        selectedTags = tagWithSelectedIds.split(",");
                    }
                } else if (!TextUtils.isEmpty(item.getRemoteValue())) {
                    String tagWithSelectedIds = item.getRemoteValue();

                    if (!TextUtils.isEmpty(tagWithSelectedIds)) {
                        tagWithSelectedIds.replace(" ", "");
                        selectedTags = tagWithSelectedIds.split(",");

                        // Remote ids are mapped to local ids where one is known
                        for (int i = 0; i < selectedTags.length; i++) {
                            String selectedItem = selectedTags[i].trim();

                            selectedTags[i] = selectedTags[i].trim();

                            // Remote ids are turned into local ids where a mapping exists. For
                            // example tokens "101" and "102": if getLocalIdFor(101) returns 7 the
                            // first becomes "7", and if 102 returns null it stays "102".
                            Long localId = countryLookup
                                    .getLocalIdFor(Long.parseLong(selectedItem));
                            if (localId != null) {
                                selectedTags[i] = String.valueOf(localId);
                            }
                        }
                    }

                }

                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                // When both values are empty, selectedTags is still null and a null array is sent
                // as the "ids" extra.
                intent.putExtra("ids", selectedTags);
                // The type extra must be a numeric string; anything else makes Long.parseLong
                // throw inside the click handler.
                intent.putExtra(BaseColumns._ID, Long.parseLong(item.getTypeExtra()));
                startActivityForResult(intent, 9);
            }
        });

        // The container is added before the button, so the picked rows appear above the pick
        // button.
        mainLayout.addView(containerLayout, rowLayoutParams);
        mainLayout.addView(addButton, rowLayoutParams);


        item.setView(containerLayout);

        item.setColor(getPrimaryColor());
        item.setSubView(addButton);
        addButton.setText("Click to pick " + item.getLabel());
    }

    /**
     * Shows the time value on the button, or the pick_time prompt when the value is empty. It then
     * applies the shared editability rule and sets the colours last, after the text and enabled
     * state.
     */
    void updateTimeButton(FormField2 item, int fieldType, String value) {

        Button selectTimeBtn = (Button) item.getView();
        if (TextUtils.isEmpty((value))) {
            selectTimeBtn.setText(in.dorsanex.siemens.R.string.pick_time);
        } else {
            selectTimeBtn.setText((value));
        }
        // Disable time button if not editable
        if (!(item.getEditable() != null && item.getEditable() == 0)) {
            if (fieldType == 2
                    || (item.getRemoteField() != null && item.getRemoteField() == 1)) {
                selectTimeBtn.setEnabled(false);
            } else {
                selectTimeBtn.setEnabled(true);
            }
        } else {
            selectTimeBtn.setEnabled(false);
        }

        applyTextColors(item);
    }

}
