/*
 * Binds custom-entity cursor rows to RecyclerView cards and wires each card's add-activity button,
 * check-in/out switch and selection checkbox. When a row template is set, each new view holder
 * turns the template into rows of text cells and stores the raw cell text and its "<...>"
 * selectors as view tags. bindViewHolder then resolves those selectors through the field DAOs on
 * every bind; without a template, a fixed layout shows the title, the form summary values and the
 * location address. Check-in taps open dialogs with this adapter as the WorkSyncListener, and
 * onSyncRequested re-enables the tapped row and rebinds every row. The cardLayout, checkInLayout
 * and checkInSwitch fields track the last tapped row (or the last holder created), and rowCount is
 * written by buildRows and read by bindViewHolder.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomEntitiesActivity;
import in.dorsanex.effortplus.CustomEntityOptionsActivity;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySettingsStore;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomEntityAdapter extends CursorRecyclerAdapter<CustomEntityAdapter.EntityViewHolder> implements WorkSyncListener {
    private SettingsStore preferences;
    private FormRepository formRepository;
    /**
     * Template text whose lines become card rows and whose "|"-separated parts become cells; null,
     * empty or exactly "\r\n" selects the fixed layout instead.
     */
    private String rowTemplate;
    private CustomEntityDao entityHelper;
    private FieldsDao selectorHelper;
    private FormSpecDao dialogHelper;
    private CustomEntitySettingsStore lookupHelper;
    /**
     * When non-null, bindActions enables the add-activity layout.
     */
    private Long employeeId;
    /**
     * Set from the "removeBlankLines" setting (default true); when true, a template row whose
     * cells all end up empty is hidden.
     */
    boolean removeBlankLines;
    boolean startWorkMandatory;
    /**
     * Read once in the constructor, so a later change to the "working" setting is seen only by a
     * newly built adapter.
     */
    boolean working;
    boolean enforceCheckIn;
    /**
     * Always this adapter; passed to the check-in and check-out dialogs so that their result
     * reaches onSyncRequested.
     */
    private WorkSyncListener actionListener;
    private Context context;
    /**
     * Zero (the default) means no customer sort order is set for the day plan.
     */
    private long customerSortOrder;
    /**
     * Display mode: "pick" and "pickFromReports" hide all actions, "pick_for_day_planner" shows
     * selection checkboxes, and any other value shows the normal actions.
     */
    private String action;
    /**
     * Views of the row whose check-in was tapped last, or of the last holder created;
     * enableCheckInViews and onSyncRequested re-enable these views only.
     */
    LinearLayout cardLayout, checkInLayout;
    SwitchCompat checkInSwitch;
    /**
     * The add button is hidden when both flags are false.
     */
    private boolean formActivityVisible, workActivityVisible;
    /**
     * When false, rows that are already checked in the day-planner map get a disabled checkbox, so
     * they cannot be unchecked here.
     */
    private boolean selectionEnabled;
    /**
     * Number of template lines, written by buildRows each time a holder is created and set to 0 if
     * parsing fails, which makes bindViewHolder skip its row loop.
     */
    private int rowCount;

    /**
     * Every setting is read here once; later setting changes affect only rendering that reads
     * preferences directly, such as the check-in state of a switch.
     */
    public CustomEntityAdapter(Context context, Cursor data, String action, String rowTemplate, boolean removeBlankLines, boolean selectionEnabled) {
        super(context, data);
        this.context = context;
        this.action = action;
        actionListener = this;
        preferences = SettingsStore.getInstance(context);
        entityHelper = CustomEntityDao.getInstance(context);
        CheckInLocationDao.getInstance(context);
        LocationsDao.getInstance(context);
        formRepository = FormRepository.getInstance(context);
        selectorHelper = FieldsDao.getInstance(context);
        dialogHelper = FormSpecDao.getInstance(context);
        lookupHelper = CustomEntitySettingsStore.getInstance(context);
        this.selectionEnabled = selectionEnabled;

        this.startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        this.working = preferences.getBoolean("working", false);
        boolean removeBlankLinesSetting = preferences.getBoolean("removeBlankLines", true);
        this.employeeId = preferences.getLong("employeeId");
        this.rowTemplate = rowTemplate;
        this.removeBlankLines = removeBlankLinesSetting;
        dialogHelper.findIdByPurpose(4);

        this.customerSortOrder = preferences.getLongOr("customerSortOrderForDayPlan", 0);
        boolean orderedByCustomer = customerSortOrder != 0;
        formActivityVisible = preferences.getBoolean("formActivityVisibility", true);
        workActivityVisible = preferences.getBoolean("workActivityVisibility", true);
    }

    /**
     * Returns column 4 as it stands, or "" when it is null; with one element the join adds no
     * separator, so "12.9,77.6" comes back unchanged.
     */
    private String joinFormIdentifiers(Cursor cursor) {
        List<String> formIdentifiers = new ArrayList<>();

        if (!cursor.isNull(4)) {
            formIdentifiers.add(cursor.getString(4));
        }

        return TextUtils.join(", ", formIdentifiers);
    }

    /**
     * Takes the text between the first "<" and the first ">", so "<F12>" yields "F12", and asks
     * FieldSpecDao whether that selector is of type 18 for the given id; empty text returns false.
     */
    private boolean hasCheckInSelector(long entityId, String cellSelectorText) {
        if (!TextUtils.isEmpty(cellSelectorText)) {
            int first = cellSelectorText.indexOf("<", 0);
            int second = cellSelectorText.indexOf(">", 0);
            String selectorIdStr = cellSelectorText.substring(first + 1, second);

            return FieldSpecDao.getInstance(context).hasSelectorOfType18(entityId, selectorIdStr);
        }
        return false;
    }

    /**
     * The template branch finds rows and cells by the same id formulas buildRows used, so the two
     * must change together. Rows go in cursor order, and each row is hidden or shown again on
     * every bind, because holders are recycled.
     */
    private void bindViewHolder(Cursor cursor, EntityViewHolder holder) {
        if (rowTemplate != null && !rowTemplate.equalsIgnoreCase("\r\n") && !rowTemplate.isEmpty()) {
            LinearLayout dynamicLayout = holder.rootLayout.findViewById(R.id.rows_layout_id);

            // Column 1 is the local entity id; its form spec id scopes both the selector
            // resolution and the type-18 check.
            Long localId = cursor.getLong(1);
            Long formSpec = FormRepository.getInstance(context).getFormSpecIdByFormId(localId);
            boolean checkInSelectorIsEmpty;

            // loop through all the linear layout rows
            for (int i = 0; i < rowCount; i++) {
                // Row ids are rows_layout_id + i + 180, as assigned in buildRows.
                LinearLayout linearLayout = dynamicLayout.findViewById(R.id.rows_layout_id + i + 180);
                // The tag is the cell count stored by buildRows.
                int textViewInAction = (Integer) linearLayout.getTag();
                boolean rowHasAllBlankSelectors = true;

                // loop through all the textviews inside the row
                for (int j = 0; j < textViewInAction; j++) {

                    // The lookup is scoped to this row's layout, so only j has to tell the cells
                    // apart even though i + j repeats across rows.
                    TextView textView = linearLayout.findViewById(R.id.item_description_id + i + j);
                    checkInSelectorIsEmpty = false;

                    // The tag holds the cell text with quotes removed; each selector in it is
                    // replaced by its resolved value, e.g. "Name: <F5>" with F5 resolving to
                    // "Acme" becomes "Name: Acme".
                    String original = (String) textView.getTag();
                    final ArrayList<String> selectors = (ArrayList<String>) textView.getTag(R.id.item_selectors_id);
                    if (selectors != null && selectors.size() > 0) {
                        // resolve all selectors
                        for (String text : selectors) {
                            // resolveSelector returns "" rather than null, so a selector with no
                            // value is removed from the text.
                            String resolved = resolveSelector(text, localId, formSpec);

                            // A cell is marked for address lookup if any one of its selectors is
                            // of type 18.
                            boolean isCheckInSelectorAtFirstPosition = hasCheckInSelector(formSpec, text);

                            if (isCheckInSelectorAtFirstPosition) {
                                checkInSelectorIsEmpty = true;
                            }

                            if (resolved != null) {
                                original = original.replace(text, resolved);
                            }
                        }
                    }
                    String finalText = original;

                    // the row stays hidden only while every cell is blank and blank lines are removed
                    if (!TextUtils.isEmpty(finalText) || !removeBlankLines) {
                        rowHasAllBlankSelectors = false;
                    }

                    if (textView != null) {
                        textView.setText(finalText);

                        // For a marked, non-empty cell, column 4 is read as "lat,long", e.g.
                        // "12.5,77.1" gives 12.5 and 77.1, and the text view is filled with the
                        // looked-up address.
                        if (checkInSelectorIsEmpty && !TextUtils.isEmpty(finalText)) {
                            // trigger adress fetching service and populate the text view
                            String formIdentifiersData = joinFormIdentifiers(cursor);
                            if (!formIdentifiersData.isEmpty()) {
                                String[] allEntityFormIdentifiers = TextUtils.split(formIdentifiersData, ",");
                                Double lati = null;
                                Double longi = null;
                                if (!TextUtils.isEmpty(allEntityFormIdentifiers[0])) {
                                    lati = Double.parseDouble(allEntityFormIdentifiers[0]);
                                }

                                if (!TextUtils.isEmpty(allEntityFormIdentifiers[1])) {
                                    longi = Double.parseDouble(allEntityFormIdentifiers[1]);
                                }
                                // Equivalent to: start work is not mandatory, or the user is
                                // working.
                                if ((startWorkMandatory && working) || (!startWorkMandatory)) {
                                    boolean showAddress = true;
                                    if (action != null) {
                                        // In the two pick modes the cell keeps its resolved text
                                        // and no address lookup is started.
                                        if (action != null && action.equals("pick") || "pickFromReports".equals(action)) {
                                            showAddress = false;
                                        }
                                    }
                                    if (showAddress) {
                                        AppUtils.displayAddress(context, textView, formIdentifiersData, "", lati, longi, false);
                                    } // end of if
                                }
                            }
                        }
                    } // if text view != null
                } // end of for
                // A row whose cells are all blank is hidden only when removeBlankLines is on,
                // because the flag is cleared for every cell when the setting is off.
                if (rowHasAllBlankSelectors) {
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            } // endof textview ( cell outer loop)
            // end of  display layout

        } else {
            // display row
            holder.titleTextView.setText(cursor.getString(3));
            // The form summary holds "label:value" lines; newlines become ":" and the odd
            // positions are kept, so "Name:Acme\nCity:Pune" gives "Acme\nPune\n". A ":" inside a
            // label or value shifts this pairing.
            String formIdentifiersData = formRepository.getFormSummary(Long.parseLong(cursor.getString(1)));
            formIdentifiersData = TextUtils.isEmpty(formIdentifiersData) ? "" : formIdentifiersData;
            if (formIdentifiersData.isEmpty()) {
                holder.identifiersTextView.setText(formIdentifiersData);
            } else {
                // split and set form data
                String formattedFormIdentifiers = "";
                String result = formIdentifiersData.replaceAll("\n", ":");
                String[] aux = result.split(":");
                for (int i = 0; i < aux.length; i++) {
                    if (i % 2 != 0) {
                        formattedFormIdentifiers += aux[i] + "\n";
                    }
                }
                holder.identifiersTextView.setText(formattedFormIdentifiers);
            }

            // display entity location
            String entityLocationStr = cursor.getString(4);
            LatLng entityLocation = null;
            if (!TextUtils.isEmpty(entityLocationStr)) {
                String[] latLong = entityLocationStr.split(",");
                if (!TextUtils.isEmpty(latLong[0]) && !TextUtils.isEmpty(latLong[1])) {
                    entityLocation = AppUtils.toLatLng(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
                }
            }

            // The raw coordinates are shown first; displayAddress is then called with null
            // coordinates when none could be parsed.
            holder.locationTextView.setText(entityLocationStr);
            AppUtils.displayAddress(context, holder.locationTextView, null, null, (entityLocation != null) ? entityLocation.latitude : null, (entityLocation != null) ? entityLocation.longitude : null, false);
            // end of display entity location
        }
    }

    /**
     * Stores the local entity id as a tag on the three layouts so that click listeners read it
     * back from the clicked view. Any exception stops the remaining wiring for this row and does
     * not reach bindView.
     */
    private void bindActions(Cursor cursor, EntityViewHolder holder, final Long localEntityId) {
        try {
            holder.addLayout.setTag(R.id.custom_entity_local_id, localEntityId);
            holder.checkInLayout.setTag(R.id.custom_entity_local_id, localEntityId);
            holder.entityCardLayout.setTag(R.id.custom_entity_local_id, localEntityId);

            if (employeeId != null) {
                holder.addLayout.setEnabled(true);
            }

            // Hidden when both activity kinds are invisible, or when the "addForm" setting is
            // false.
            boolean addForm = preferences.getBoolean("addForm", true);
            if (!formActivityVisible && !workActivityVisible || !addForm) {
                holder.addLayout.setVisibility(View.GONE);
            }
            // The listener reads both ids from tags; the spec id tag is set in bindView before
            // bindActions runs.
            holder.addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long localId = (Long) v.getTag(R.id.custom_entity_local_id);
                    Long customEntityId = (Long) v.getTag(R.id.custom_entity_spec_id);

                    // The start-work rule is checked before check-in enforcement. Check-in
                    // enforcement is read from the settings of this row's spec.
                    boolean rowEnforceCheckIn = false;
                    if (customEntityId != null) {
                        HashMap<String, String> rowSettings = lookupHelper.getSettings(customEntityId);
                        rowEnforceCheckIn = Boolean.parseBoolean(rowSettings.get("enforceCustomEntityCheckIn"));
                    }
                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else if (rowEnforceCheckIn && !AppUtils.isSameId(localId, preferences.getLongOr("checkInCustomEntity", 0))) {
                        Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        openEntityOptions(localId, customEntityId);
                    }
                }
            });

            // check the switch if this entity is the checked-in one
            Long id = preferences.getLong("checkInCustomEntity");
            // Both branches enable the card, layout and switch; they differ only in whether the
            // switch shows this row as the checked-in one.
            if (AppUtils.isSameId(localEntityId, id)) {
                holder.entityCardLayout.setClickable(true);
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
            } else {
                holder.entityCardLayout.setClickable(true);
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
            }

            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Controls are disabled before any dialog opens, to block repeated taps. They
                    // are turned on again by the start-work toast path, by onSyncRequested, by
                    // enableCheckInViews, or at once when canCheckInOut is false.
                    cardLayout = holder.entityCardLayout;
                    CustomEntityAdapter.this.checkInLayout = holder.checkInLayout;
                    CustomEntityAdapter.this.checkInSwitch = holder.checkInSwitch;
                    holder.entityCardLayout.setClickable(false);
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);

                    // v is the check-in layout, so the switch is looked up inside it.
                    SwitchCompat switchCompat = v.findViewById(R.id.checkinoutButton);
                    switchCompat.setEnabled(false);

                    // do check-out if check-in by show check out confirmation dialog and vice versa
                    final Long customEntityId = (Long) v.getTag(R.id.custom_entity_local_id);
                    if (AppUtils.canCheckInOut(context)) {
                        Long checkedInEntityId = preferences.getLong("checkInCustomEntity");
                        // Loads the entity checked in now, using 0 when no id is stored; null
                        // means there is no such entity.
                        CustomEntityDto checkedInEntity = entityHelper.findEntity(preferences.getLongOr("checkInCustomEntity", 0));

                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            holder.entityCardLayout.setClickable(true);
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                        } else if (switchCompat.isChecked() == false) {
                            if (checkedInEntityId != null && checkedInEntity != null && !AppUtils.isSameId(checkedInEntityId, customEntityId)) {
                                // perform check-out for old entity before performing check-in
                                String checkedInEntityTitle = entityHelper.getTitle(checkedInEntity.getLocalId());
                                String currentEntityTitle = entityHelper.getTitle(customEntityId);
                                String message = context.getString(R.string.check_out_of) + " " + checkedInEntityTitle + " " + context.getString(R.string.check_in_to) + " " + currentEntityTitle;
                                AppUtils.showCheckOutAndCheckInDialog((Activity) context, actionListener, message, customEntityId, null, 2003);
                            } else { // perform check-in for current entity
                                String message = context.getString(R.string.check_in_dialog) + " " + entityHelper.getTitle(customEntityId);
                                AppUtils.showCheckInDialog((Activity) context, actionListener, message, customEntityId, null, 2001);
                            }
                        } else {
                            String message = context.getString(R.string.check_out_dialog) + " " + entityHelper.getTitle(customEntityId);
                            AppUtils.showCheckOutDialog((Activity) context, actionListener, message, customEntityId, null, 2002);
                        } // end of if

                    } else {
                        // When check-in/out is not allowed, no dialog opens, so the controls are
                        // re-enabled here at once.
                        holder.entityCardLayout.setClickable(true);
                        holder.checkInLayout.setClickable(true);
                        holder.checkInLayout.setEnabled(true);
                        switchCompat.setEnabled(true);
                    }
                }

            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the text between the first "<" and the first ">", e.g. "<F12>" gives "F12". An id
     * containing "-200" resolves to this entity's value for the spec's unique field; otherwise
     * text containing "F" resolves to the field's formatted display value. Any other case, or a
     * missing value, gives "", never null.
     */
    public String resolveSelector(String selectorText, Long localEntityId, Long customEntitySpecId) {
        String result = "";
        if (!TextUtils.isEmpty(selectorText)) {

            int first = selectorText.indexOf("<", 0);
            int second = selectorText.indexOf(">", 0);
            String fieldSpecIdStr = selectorText.substring(first + 1, second);

            if (fieldSpecIdStr.contains("-200")) {
                String unique = entityHelper.getUniqueFieldSpecId(customEntitySpecId);
                if (unique != null && !unique.isEmpty()) {
                    String remoteValue = FieldsDao.getInstance(context).getRemoteValue(1, localEntityId, unique);
                    result = remoteValue != null ? remoteValue : "";
                }
            } else if (selectorText.contains("F")) {
                FormField formField = selectorHelper.getFieldWithFormattedValue(localEntityId, fieldSpecIdStr, customEntitySpecId);
                result = formField != null && formField.getDisplayValue() != null ? formField.getDisplayValue() : "";
            }
        }
        return result;
    }

    public void setSelectionMode(final boolean selectionEnabled) {
    }

    /**
     * Opens CustomEntityOptionsActivity with the "fillforcustomentity" action, passing the spec id
     * and the local entity id as extras.
     */
    public void openEntityOptions(long localEntityId, long customEntityId) {
        Intent intent = new Intent(context, CustomEntityOptionsActivity.class);
        intent.setAction("fillforcustomentity");
        intent.putExtra("customEntitySpecId", customEntityId);
        intent.putExtra("localCustomEntityId", localEntityId);
        context.startActivity(intent);
    }

    /**
     * Works only on the views of the row whose check-in was tapped last (before any tap, of the
     * last view holder created), not on every row.
     */
    public void enableCheckInViews() {
        if (checkInLayout != null) {
            if (checkInSwitch != null) {
                // cardLayout is set together with checkInLayout, in the holder constructor and on
                // each check-in tap, so it is non-null here.
                cardLayout.setClickable(true);
                checkInLayout.setClickable(true);
                checkInLayout.setEnabled(true);
                checkInSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Reads the local id from column 0 (0 when null) and the spec id from column 2. It binds the
     * content first, then resets the action views to visible and hides them again according to
     * spec settings and the mode.
     */
    @Override
    public void bindView(EntityViewHolder holder, final Cursor cursor) {
        String temp = cursor.getString(0);
        String entitySpecId = cursor.getString(2);
        Long localEntityId = temp != null ? Long.parseLong(temp) : 0L;

        HashMap<String, String> settings = lookupHelper.getSettings(Long.parseLong(entitySpecId));
        // Stored on the adapter; the add button reads its own row's spec settings when clicked.
        this.enforceCheckIn = settings.containsKey("enforceCustomEntityCheckIn") ? Boolean.parseBoolean(settings.get("enforceCustomEntityCheckIn")) : false;
        bindViewHolder(cursor, holder);

        // Read back by the add button's click listener to load this row's spec settings.
        holder.addLayout.setTag(R.id.custom_entity_spec_id, Long.parseLong(entitySpecId));

// show the bottom action layout
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.checkInLayout.setVisibility(View.VISIBLE);
        holder.addLayout.setVisibility(View.VISIBLE);
        bindActions(cursor, holder, localEntityId);

        // The tag is set before the checkbox is bound, so a listener left on a recycled holder
        // that fires during setChecked writes to this row's key.
        holder.selectCheckBox.setTag(localEntityId + "");

        HashMap<String, String> customEntitySettings = lookupHelper.getSettings(Long.parseLong(entitySpecId));
        // The spec setting "hideCustomEntityCheckIn" hides the check-in control for every row of
        // that spec.
        String hideCustomEntityCheckIn = customEntitySettings.get("hideCustomEntityCheckIn");
        if (Boolean.parseBoolean(hideCustomEntityCheckIn)) {
            holder.checkInLayout.setVisibility(View.GONE);
        }

        // hide add activity button if there are no active activities
        boolean noActiveFormSpecs = !entityHelper.hasActiveActivities(Long.parseLong(entitySpecId));
        if (noActiveFormSpecs) {
            holder.addLayout.setVisibility(View.GONE);
        }
        // The pick modes show only the card content: both actions, both action layouts and the
        // distance text are hidden.
        if (action != null && (action.equals("pick") || "pickFromReports".equals(action))) {
            holder.checkInLayout.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
            holder.actionHorizontalLayout.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.distanceTextView.setVisibility(View.GONE);
        } else {
            if ((action != null && action.equals("pick_for_day_planner"))) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                // checkedMap keys are local ids as strings; a missing key counts as unchecked.
                Boolean isChecked = CustomEntitiesActivity.checkedMap.get(localEntityId + "");
                holder.selectCheckBox.setChecked(isChecked != null && isChecked);
                holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CustomEntitiesActivity.checkedMap.put(((String) buttonView.getTag()).trim(), isChecked);
                    }
                });
                if (isChecked != null && isChecked) {
                    // The checkbox is disabled only for already checked rows when selection is
                    // off. Unchecked rows are always enabled.
                    if (selectionEnabled) {
                        holder.selectCheckBox.setEnabled(true);
                    } else {
                        holder.selectCheckBox.setEnabled(false);
                    }

                } else {
                    holder.selectCheckBox.setEnabled(true);
                }
            } else {
                holder.actionLayout.setVisibility(View.VISIBLE);
                bindActions(cursor, holder, localEntityId);

            }

        }
        View itemView = holder.itemView;

    }

    /**
     * Inflating the row also runs the holder constructor, which builds the template rows once per
     * holder.
     */
    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_custom_entities, parent, false);
        return new EntityViewHolder(rowView);
    }


    /**
     * Called back by the check-in/out dialogs; the arguments are ignored. The tapped row is
     * re-enabled, and every row is rebound so each switch matches the stored checked-in entity.
     */
    @Override
    public void onSyncRequested(String reason, CheckInOutContinueOptionsDto options, boolean performAddressFetch, boolean force, CurrentLocationCallback callback) {
        if (checkInLayout != null) {
            if (checkInSwitch != null) {
                cardLayout.setClickable(true);
                checkInLayout.setClickable(true);
                checkInLayout.setEnabled(true);
                checkInSwitch.setEnabled(true);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Set by the hosting screen to receive short clicks on a whole card.
     */
    public interface OnEntityClickListener {
        /**
         * Short click on item
         */
        void onEntityClick(View view, int position);
    }

    public OnEntityClickListener entityClickListener;

    public void setEntityClickListener(OnEntityClickListener entityClickListener) {
        this.entityClickListener = entityClickListener;
    }
    /**
     * Shows either the template layout or the fixed layout, based on rowTemplate when the holder
     * is created. It also points the adapter's last-row view fields at itself.
     */
    public class EntityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleTextView;
        private LinearLayout rootLayout, staticLayout, actionLayout;
        private final LinearLayout entityCardLayout;
        private LinearLayout addLayout;
        private LinearLayout actionHorizontalLayout;
        private LinearLayout checkInLayout;
        private CheckBox selectCheckBox;
        private SwitchCompat checkInSwitch;
        public TextView identifiersTextView;
        public TextView locationTextView;
        private final TextView distanceTextView;
        private final TextView distance1TextView;

        public EntityViewHolder(View view) {
            super(view);

            rootLayout = view.findViewById(R.id.rootLayout);
            staticLayout = view.findViewById(R.id.staticLayout);
            actionLayout = view.findViewById(R.id.actionLayout);
            entityCardLayout = view.findViewById(R.id.custom_entity_card);
            addLayout = view.findViewById(R.id.addLayout);
            actionHorizontalLayout = view.findViewById(R.id.actionHorizontalLayout);
            checkInLayout = view.findViewById(R.id.checkInLayout);
            selectCheckBox = view.findViewById(R.id.selectCustomEntity);
            checkInSwitch = view.findViewById(R.id.checkinoutButton);
            distanceTextView = view.findViewById(R.id.distanceTextView);
            distance1TextView = view.findViewById(R.id.distance1TextView);
            titleTextView = staticLayout.findViewById(R.id.entityTitle);
            identifiersTextView = staticLayout.findViewById(R.id.formIdentifiers);
            locationTextView = staticLayout.findViewById(R.id.entityLocation);

            // Same test as in bindViewHolder: an empty template, or exactly "\r\n", selects the
            // fixed layout, which shows distanceTextView instead of distance1TextView.
            if (TextUtils.isEmpty(rowTemplate)
                    || rowTemplate.equalsIgnoreCase("\r\n")
                    || rowTemplate == null) {
                // display row
                rootLayout.setVisibility(View.GONE);
                staticLayout.setVisibility(View.VISIBLE);
                distanceTextView.setVisibility(View.VISIBLE);
                distance1TextView.setVisibility(View.GONE);
            } else {
                rootLayout.setVisibility(View.VISIBLE);
                staticLayout.setVisibility(View.GONE);
                distance1TextView.setVisibility(View.VISIBLE);
                distanceTextView.setVisibility(View.GONE);

                //display layout
                buildRows(rootLayout);

            }
            // Gives enableCheckInViews and onSyncRequested a target before any check-in tap.
            cardLayout = entityCardLayout;
            CustomEntityAdapter.this.checkInLayout = this.checkInLayout;
            CustomEntityAdapter.this.checkInSwitch = this.checkInSwitch;
            entityCardLayout.setOnClickListener(this);
        }

        /**
         * Builds one horizontal row per template line and one equal-weight TextView per "|" cell.
         * For example, a template with the lines "Name: <F5>"|<F6> and City: <F7> gives 2 rows,
         * the first with 2 cells. Each cell's raw text and selector list are stored as tags for
         * bindViewHolder.
         */
        private void buildRows(final LinearLayout layout) {
            try {
                // layout for row
                LinearLayout dynamicLayout = new LinearLayout(context);
                dynamicLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams rootLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                dynamicLayout.setLayoutParams(rootLayout);
                dynamicLayout.setId(R.id.rows_layout_id);

                // split string into lines
                String formattedTmpl = rowTemplate.replace("\\r\\n", "\n");

                BufferedReader br = new BufferedReader(new StringReader(formattedTmpl));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                ArrayList<String> lines = new ArrayList<>();

                String rawLine = null;
                // prepare array containing all lines
                while ((rawLine = br.readLine()) != null) {
                    lines.add(rawLine.trim());
                }
                /** assign global data **/
                rowCount = lines.size();

                // iterate through each line and build layout
                for (int i = 0; i < rowCount; i++) {
                    String line = lines.get(i);

                    LinearLayout linearLayout = new LinearLayout(context);
                    // set linearlayout id
                    linearLayout.setId(R.id.rows_layout_id + i + 180);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // set margins for linear layout using constants of other views
                    linearLayoutParams = applyMargins(linearLayoutParams);

                    linearLayout.setLayoutParams(linearLayoutParams);
                    // split takes a regex, so the pipe is escaped; trailing empty cells are
                    // dropped, so "a|b||" gives 2 cells.
                    String[] cells = line.split("\\|");
                    int cellNumbers = cells.length;
                    // The weight sum equals the cell count and each cell has weight 1, so the
                    // cells share the width equally.
                    linearLayout.setWeightSum(cellNumbers);
                    // The cell count is read back in bindViewHolder to know how many cells to look
                    // up.
                    linearLayout.setTag(cells.length);

                    // loop through every cell
                    for (int j = 0; j < cellNumbers; j++) {
                        LinearLayout.LayoutParams cellLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                        // set margins for cell layout using constants of other views
                        cellLayoutParam.setMargins(1, 1, 12, 0); // params indicate left top right bottom respectively
                        String original = cells[j];

                        if (!TextUtils.isEmpty(original)) {
                            // remove double quotes
                            original = original.replace("\"", "").trim();

                        }

                        TextView view = new TextView(context);
                        // Unique only within the row, which is enough because lookups are scoped
                        // to the row layout.
                        view.setId(R.id.item_description_id + i + j);
                        // setting original value as tag
                        view.setTag(original);
                        // set selectors, if any

                        view.setTag(R.id.item_selectors_id, parseSelectors(original));

                        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        linearLayout.addView(view, cellLayoutParam);
                    }

                    // add new linear layout to parent layout
                    dynamicLayout.addView(linearLayout);

                } // endof row (outer loop)

                layout.addView(dynamicLayout);

            } catch (Exception ignored) {
                // A failed build leaves no rows to bind, so bindViewHolder's loop is skipped.
                rowCount = 0;
            }
        }

        /**
         * Sets all four margins from dimension resources and returns the same object.
         */
        private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams lp) {
            lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
            lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
            lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
            return lp;
        }

        /**
         * Returns each "<...>" span, pairing each ">" with the nearest "<" before it. For example,
         * "<1> and <2>" gives "<1>" and "<2>", and "a < b <1>" gives "<1>". Text with no "<"
         * returns null, and callers check for that.
         */
        private ArrayList<String> parseSelectors(String text) {
            // all selector texts will start with <
            if (text.contains("<")) {
                ArrayList<String> stringArrayList = new ArrayList<>();

                int first = 0, last = 0;
                // the first search starts at the current index, later ones after the previous match
                boolean firstSearch = true;
                while (true) {
                    // The first search starts at index 0; later searches start one past the last
                    // match start, so the loop always moves forward.
                    first = text.indexOf("<", first + ((firstSearch) ? 0 : 1));
                    // A "<" with no ">" after it gives -1, and nothing is added for it.
                    last = first > -1 ? text.indexOf(">", first) : -1;
                    if (first > -1 && last > -1) {
                        // Moves the start to the nearest "<" before the ">", so "a < b <1>" yields
                        // "<1>" and not "< b <1>".
                        first = text.lastIndexOf("<", last);
                        stringArrayList.add(text.substring(first, last + 1));
                    }
                    // The loop ends only once no further "<" is found.
                    if (first <= -1) {
                        break;
                    }
                    firstSearch = false;
                } // endof while (true)

                return stringArrayList;
            }
            return null;
        }
        /**
         * Calls entity click event for Activity
         */
        @Override
        public void onClick(View view) {
            if (CustomEntityAdapter.this.entityClickListener != null) {
                CustomEntityAdapter.this.entityClickListener.onEntityClick(view, getAdapterPosition());
            }
        }


    }
}
