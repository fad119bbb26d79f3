/*
 * Builds and keeps current the card for one repeatable form section, whose instances, groups and
 * fields are FormItem rows in the activity's database. createView assembles a title bar, a
 * groups_layout container and the edit-mode buttons, then calls refreshSection. refreshSection
 * shows or hides the card, fills groups_layout with group cards or instance cards, sets which add
 * buttons are visible and puts the error count on the title. Views are found again later by string
 * tags and view ids, and the activity is the click listener for every button and title.
 * onPickClick dispatches on the clicked view's tag to add, remove, expand or pick instances, then
 * refreshes; matchesFilter, bindValue, reset and release connect the section to validation, saving
 * and reloading of the form.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import in.dorsanex.effortplus.dao.FieldBasedSectionDao;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.siemens.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Renders a form section as a card. The section's instances stored in the
 * local database get a card each, grouped by category when the section is set
 * up that way, and add buttons let the user create more instances. The
 * orientation button stores the new field orientation and rebuilds the form.
 */

public class FormSectionRenderer extends FormField {

    /**
     * Set from SectionSpecDao in createView and again in canRemoveInstance; refreshSection uses a
     * local variable of the same name instead.
     */
    private SectionSpecDao sectionSpecDao;
    /**
     * Reassigned from its singleton accessor just before each add or remove visibility check
     * queries it, so no earlier setup is needed.
     */
    private FormAutoFillSectionDao formAutoFillSectionDao;
    /**
     * Fetched the same way as formAutoFillSectionDao, right before findIdByActionSpec is called
     * with the activity's current id.
     */
    private WorkFormAutoFillSpecStore workFormAutoFillSpecStore;
    private SettingsStore settingsStore;
    /**
     * Holds the cardviewStyleForms setting, default false, read again on every addInstanceCard
     * call; when true, vertical field lists get no divider drawable.
     */
    private Boolean cardStyleEnabled;

    public FormSectionRenderer(Context context, FormController activity, LinearLayout container, FormItem item) {
        super(context, activity, container, item);
    }

    /**
     * Re-applies the section's state to an existing card: visibility, expansion, orientation icon,
     * group or instance cards, the add, add multiple and multi forms buttons, and the title's
     * error count. addGroupCard and addInstanceCard reuse cards already present by view id, so
     * repeated calls only add cards for new items; paths that remove items either remove the card
     * first or empty groups_layout before calling this.
     */
    private void refreshSection(CardView sectionCard) {

        // Runs first so that a dependency change which hides or shows the section is applied
        // before the card's own visibility is set from the same test below.
        syncExpandState();

        if (form.isVisibleAndEditable(activity)) {
            sectionCard.setVisibility(View.VISIBLE);
        } else {
            sectionCard.setVisibility(View.GONE);
        }

        // groups_layout holds the column header and the group or instance cards; collapsing the
        // section hides all of them at once while the title bar stays.
        LinearLayout groupsLayout = sectionCard.findViewWithTag("groups_layout");
        groupsLayout.setVisibility(form.isExpanded() ? View.VISIBLE : View.GONE);

        ImageButton expandButton = sectionCard.findViewWithTag("expand_section_button");
        expandButton.setImageDrawable(form.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());

        // The orientation button is found by tag because createSectionTitle built it;
        // updateOrientationIcon decides whether it shows at all.
        ImageButton orientationButton = sectionCard.findViewWithTag("orientation_button");
        updateOrientationIcon(orientationButton);

        final boolean autoCreateSectionInstance = form.getSectionSpec(activity).isAutoCreateSectionInstance();
        boolean hasCategories = !TextUtils.isEmpty(form.getSectionSpec(activity).getGroupByCategories());
        final Long sectionSpecId = form.getSectionSpec(activity).getSectionSpecId();

        List<FormItem> groups;

        // This local SectionSpecDao shadows the field of the same name and serves the selection
        // type lookups in both branches below.
        SectionSpecDao sectionSpecDao = SectionSpecDao.getInstance(activity.getApplicationContext());
        PromotionFormSpecDao promotionFormSpecDao = PromotionFormSpecDao.getInstance(activity.getApplicationContext());

        // Both values are read once per refresh but only the flat branch uses them; only key 4 of
        // fieldSpecMap is consulted, to single out one section.
        boolean autoApplyEnabled = PromotionDiscountStore.getInstance(activity.getApplicationContext()).hasEnabledConfiguration(activity.getFormUuid());
        HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao.getFieldSpecMapByType(activity.getFormUuid(), 1, 4);
        // The grouped layout needs all four conditions: auto-created instances, a non-empty
        // group-by category setting, the global grouping switch, and a device selection type of 1
        // read fresh from the DAO. Any other combination lists the instances flat in
        // groups_layout.
        if (autoCreateSectionInstance && hasCategories && AdvancedFormActivity.sectionGroupingEnabled && sectionSpecDao.getSectionSpec(sectionSpecId).getSelectionTypeInDevice() == 1) {
            // Each header item becomes one group card, and addGroupCard places that group's
            // instances inside it.
            groups = FormItem.findGroupHeaderItems(activity.getDatabase(), sectionSpecId);
            for (FormItem group : groups) {
                addGroupCard(groupsLayout, group);
            }

            // In grouped mode Add is offered only for manual selection with selection type 1, no
            // saved field labels, fewer group cards than the count countDistinctGroupIds returns,
            // and an auto-fill rule that allows adding.
            if (activity.isInEditMode()) {
                Button addButton = sectionCard.findViewWithTag("add_button");
                int sectionGroups = FormItem.countDistinctGroupIds(activity.getDatabase(), form.getSectionSpec(activity));
                if (form.getSectionSpec(activity).isManualSelection() && sectionSpecDao.getSelectionType(form.getSectionSpecId()) == 1) {
                    if (hasSavedValues(context, form.getSectionSpecId())) {
                        addButton.setVisibility(View.GONE);
                    } else {
                        // Example: two group header cards against three distinct group ids keeps
                        // Add; three against three hides it.
                        if (groups.size() < sectionGroups) {
                            if (addButton != null) {
                                SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                                formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                                workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                                Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                                Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                                // This auto-fill test passes when the current record has no
                                // auto-fill spec, when that spec allows adding instances, or when
                                // the section has no configuration under it. Only a configured
                                // section whose spec refuses adding hides the button; the same
                                // test repeats in the flat branches below.
                                if (workFormAutoFillId == null || formAutoFillSectionDao.canAddSectionInstance(workFormAutoFillId) || !sectionFlag) {
                                    addButton.setVisibility(View.VISIBLE);
                                } else {
                                    addButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            addButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    addButton.setVisibility(View.GONE);
                }
                // The multi forms button exists only when createView found saved field labels; it
                // is shown while the section has no groups and hidden once one exists.
                Button multiButton = sectionCard.findViewWithTag("multi_forms_button");
                if (multiButton != null && !(groups.size() <= 0)) {
                    multiButton.setVisibility(View.GONE);
                } else if (multiButton != null) {
                    multiButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Flat layout: every section instance gets its own card directly inside groups_layout.
            groups = FormItem.findSectionGroupItems(activity.getDatabase(), sectionSpecId, autoCreateSectionInstance);
            for (FormItem group : groups) {
                addInstanceCard(groupsLayout, group);
            }
            // hide the add button when the max instance count is reached or
            // the instances are created automatically or picked elsewhere
            if (activity.isInEditMode()) {
                Button addButton = sectionCard.findViewWithTag("add_button");
                // With promotion auto-apply enabled for the form, the fieldSpecMap entry decides
                // which section is excluded; otherwise three fixed form and section pairs play
                // that role.
                if (autoApplyEnabled) {
                    // Add is offered only for sections without auto-created instances or saved
                    // labels, and not for the section whose id matches the key-4 entry; an empty
                    // fieldSpecMap skips that last test.
                    if (!form.getSectionSpec(activity).isAutoCreateSectionInstance() && !hasSavedValues(context, form.getSectionSpecId()) && (fieldSpecMap.size() <= 0 || !form.getSectionSpec(activity).getSectionSpecId().equals(activity.lookupId(fieldSpecMap.get(4))))) {
                        // A null maximum means no cap, so only the auto-fill test decides;
                        // otherwise the section needs room for one more instance.
                        if (form.getSectionSpec(activity).getMaxEntries() != null) {
                            int maxEntries = form.getSectionSpec(activity).getMaxEntries();
                            // Example: max 3 with 2 instances keeps Add visible, while 3 instances
                            // hide it.
                            if (groups.size() < maxEntries) {
                                SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                                formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                                workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                                Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                                Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                                if (workFormAutoFillId == null || formAutoFillSectionDao.canAddSectionInstance(workFormAutoFillId) || !sectionFlag) {
                                    addButton.setVisibility(View.VISIBLE);
                                } else {
                                    addButton.setVisibility(View.GONE);
                                }
                            } else {
                                addButton.setVisibility(View.GONE);
                            }
                        } else {
                            SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                            formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                            workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                            Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                            Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                            if (workFormAutoFillId == null || formAutoFillSectionDao.canAddSectionInstance(workFormAutoFillId) || !sectionFlag) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        addButton.setVisibility(View.GONE);
                    }
                } else {
                    // Auto-created sections, sections with saved labels and the three fixed form
                    // and section pairs hide Add; the pairs mirror those that get a Pick
                    // Supplements button in createView.
                    if (form.getSectionSpec(activity).isAutoCreateSectionInstance() || hasSavedValues(context, form.getSectionSpecId()) || (activity.getFormUuid().equals("306df11d-967e-46c3-ae98-cb48a42bd307") && form.getSectionSpec(activity).getSectionSpecId().equals(activity.lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"))) || (activity.getFormUuid().equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056") && form.getSectionSpec(activity).getSectionSpecId().equals(activity.lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"))) || (activity.getFormUuid().equals("a3334edd-1884-4601-be10-43c232e3ceff") && form.getSectionSpec(activity).getSectionSpecId().equals(activity.lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f")))) {
                        addButton.setVisibility(View.GONE);
                    } else {
                        // Same capacity rule as the auto-apply branch: a null maximum leaves the
                        // decision to the auto-fill test, otherwise instances must be fewer than
                        // the maximum.
                        if (form.getSectionSpec(activity).getMaxEntries() != null) {
                            int maxEntries = form.getSectionSpec(activity).getMaxEntries();
                            if (groups.size() < maxEntries) {
                                SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                                formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                                workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                                Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                                Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                                if (workFormAutoFillId == null || formAutoFillSectionDao.canAddSectionInstance(workFormAutoFillId) || !sectionFlag) {
                                    addButton.setVisibility(View.VISIBLE);
                                } else {
                                    addButton.setVisibility(View.GONE);
                                }
                            } else {
                                addButton.setVisibility(View.GONE);
                            }
                        } else {
                            SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                            formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                            workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                            Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                            Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                            if (workFormAutoFillId == null || formAutoFillSectionDao.canAddSectionInstance(workFormAutoFillId) || !sectionFlag) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // For selection type 2 with auto-created instances, add multiple stays while
                // matching entities exist and their number differs from the instance count;
                // example: 5 entities and 5 instances hide it, 5 and 3 show it.
                if (sectionSpecDao.getSectionSpec(sectionSpecId).getSelectionTypeInDevice() == 2 && autoCreateSectionInstance) {
                    Button addMultipleButton = sectionCard.findViewWithTag("add_multiple_button");
                    // This FormItem is built only as query input for EntityPickerField and is not
                    // saved here; it names the section and the type 14 field spec picked by the
                    // section's auto-create type extra.
                    FormItem formItemObject = new FormItem();
                    formItemObject.setSectionSpecId(sectionSpecId);
                    long id = SectionFieldDao.getInstance(activity.getApplicationContext()).getFieldSpecIdByTypeExtra(sectionSpecId, 14, sectionSpecDao.getSectionSpec(sectionSpecId).getAutoCreateFieldTypeExtra());
                    formItemObject.setFieldSpecId(id);
                    formItemObject.setType(14);
                    List<Long> ids = EntityPickerField.findMatchingEntityIds(activity, formItemObject);
                    // The button is built in createView only under extra conditions, so it can be
                    // absent here.
                    if (addMultipleButton != null) {
                        if (!(ids == null || ids.isEmpty()) && !(groups.size() == ids.size())) {
                            addMultipleButton.setVisibility(View.VISIBLE);
                        } else {
                            addMultipleButton.setVisibility(View.GONE);
                        }
                    }
                }
                Button multiButton = sectionCard.findViewWithTag("multi_forms_button");
                if (multiButton != null && !(groups.size() <= 0)) {
                    multiButton.setVisibility(View.GONE);
                } else if (multiButton != null) {
                    multiButton.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView title = (TextView) sectionCard.findViewWithTag("section_title");
        // The count from countErrorsInSection is shown as the title's error text; zero clears any
        // previous error.
        int errors = FormItem.countErrorsInSection(activity.getDatabase(), form.getSectionSpecId());
        if (errors > 0) {
            title.setError(String.valueOf(errors));
        } else {
            title.setError(null);
        }
    }

    /**
     * On first call builds a card for one category group with its title, the column header and a
     * card for each instance whose group id is among the group's ids. Later calls find the card by
     * the group's view id and only update the remove button, instance visibility, expand icon and
     * error count, which is how toggleGroup applies a change.
     */
    private void addGroupCard(LinearLayout groupsLayout, FormItem group) {
        CardView groupCard = groupsLayout.findViewById(group.getViewId());
        if (groupCard == null) {
            groupCard = new CardView(context);
            // Group cards use half the maximum elevation, while the section card uses the full
            // maximum.
            groupCard.setCardElevation(groupCard.getMaxCardElevation() / 2);
            groupCard.setId(group.getViewId());
            // The tags set here are what later findViewWithTag lookups and onPickClick rely on.
            group.applyViewTags(groupCard, "group_card");
            applyCardPadding(groupCard);

            LinearLayout groupLayout = new LinearLayout(context);
            groupLayout.setOrientation(LinearLayout.VERTICAL);
            group.applyViewTags(groupLayout, "group_layout");

            View groupTitle = createGroupTitle(group);
            groupLayout.addView(groupTitle);

            groupCard.setPadding(0, 16, 16, 16);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 16, 16, 16);
            groupCard.setLayoutParams(layoutParams);

            groupCard.setRadius(8);
            LinearLayout instancesLayout = new LinearLayout(context);
            instancesLayout.setOrientation(LinearLayout.VERTICAL);
            group.applyViewTags(instancesLayout, "instances_layout");

            // Column labels are added only for horizontal sections; addFieldLabels adds nothing
            // otherwise.
            addFieldLabels(instancesLayout);
            // Instances are selected by the group's list of group ids within the same section
            // spec.
            List<FormItem> instances = FormItem.findItemsByGroupIds(activity.getDatabase(), group.getSectionSpecId(), group.getSectionGroupIds());
            for (FormItem instance : instances) {
                addInstanceCard(instancesLayout, instance);
            }

            groupLayout.addView(instancesLayout);

            groupCard.addView(groupLayout);

            groupsLayout.addView(groupCard);
        }
        // The remove button was built by createGroupTitle on the creation path, so it is looked up
        // by tag each time. INVISIBLE keeps its space in the title row, unlike GONE.
        ImageButton removeGroupButton = groupCard.findViewWithTag("remove_group_button");
        if (activity.isInEditMode()) {
            // Groups are removable only in edit mode and only when the section uses manual
            // selection.
            if (group.getSectionSpec(activity).isManualSelection()) {
                removeGroupButton.setVisibility(View.VISIBLE);
            } else {
                removeGroupButton.setVisibility(View.INVISIBLE);
            }
        } else {
            removeGroupButton.setVisibility(View.INVISIBLE);
        }

        // The instances and the column header collapse together with the group's expanded flag.
        LinearLayout instancesLayout = groupCard.findViewWithTag("instances_layout");
        instancesLayout.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);

        ImageButton expandGroupButton = groupCard.findViewWithTag("expand_group_button");
        expandGroupButton.setImageDrawable(group.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());

        TextView groupTitle = groupCard.findViewWithTag("group_title");
        // Errors are counted over the section spec restricted to this group's ids.
        int groupErrors = FormItem.countErrorsInGroup(activity.getDatabase(), form.getSectionSpecId(), group.getSectionGroupIds());
        if (groupErrors > 0) {
            groupTitle.setError(String.valueOf(groupErrors));
        } else {
            groupTitle.setError(null);
        }
    }

    /**
     * On first call builds the card for one instance: horizontal sections put the fields in one
     * row after a remove button, vertical ones show a title bar above the fields. Later calls only
     * update remove button visibility, field visibility, expand icon and error count.
     * OkClickListener calls it from the same package after creating instances.
     */
    final void addInstanceCard(LinearLayout groupsLayout, FormItem instance) {
        CardView instanceCard = groupsLayout.findViewById(instance.getViewId());
        settingsStore = SettingsStore.getInstance(context);
        // The setting is read on every call, before the reuse check, although it matters only
        // while a vertical card is built.
        cardStyleEnabled = settingsStore.getBoolean("cardviewStyleForms", false);
        if (instanceCard == null) {
            instanceCard = new CardView(context);
            instanceCard.setCardElevation(instanceCard.getMaxCardElevation() / 2);
            instanceCard.setId(instance.getViewId());
            instance.applyViewTags(instanceCard, "instance_card");
            applyCardPadding(instanceCard);

            LinearLayout instanceLayout = new LinearLayout(context);
            instanceLayout.setOrientation(LinearLayout.VERTICAL);
            instance.applyViewTags(instanceLayout, "instance_layout");

            LinearLayout fieldsLayout = new LinearLayout(context);

            LinearLayout.LayoutParams layoutParams;
            SectionSpec sectionSpec = form.getSectionSpec(activity);
            // Horizontal cards get no title bar, so the expand button and instance title do not
            // exist for them; the null checks further down depend on this.
            if (sectionSpec.isHorizontalOrientation()) {
                fieldsLayout.setOrientation(LinearLayout.HORIZONTAL);
                // In a horizontal row the remove button comes first, lining up with the blank cell
                // that addFieldLabels puts at the start of the header.
                addRemoveButton(instance, fieldsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                View instanceTitle = createInstanceTitle(instance);
                instanceLayout.addView(instanceTitle);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Vertical cards get 16-pixel margins on all sides; horizontal rows get none so
                // they line up under the header.
                layoutParams.setMargins(16, 16, 16, 16);

                fieldsLayout.setOrientation(LinearLayout.VERTICAL);
                // Dividers go only between fields, and with card style on no drawable is set.
                fieldsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                if (!cardStyleEnabled) {
                    fieldsLayout.setDividerDrawable(activity.getDividerDrawable());
                }
            }
            instanceCard.setPadding(0, 16, 0, 16);
            instanceCard.setLayoutParams(layoutParams);

            instanceCard.setRadius(8);

            instance.applyViewTags(fieldsLayout, "fields_layout");

            // Fields are added into fields_layout before it is attached, so the card appears
            // complete.
            addFieldRows(form.getSectionSpecId(), instance, fieldsLayout);

            instanceLayout.addView(fieldsLayout);
            instanceLayout.setLayoutParams(layoutParams);

            instanceCard.addView(instanceLayout);

            groupsLayout.addView(instanceCard);
        }
        // Same auto-fill test as the add buttons in refreshSection, but with
        // canDeleteSectionInstance; canRemoveInstance runs first so the minimum count and
        // selection type rules still apply.
        ImageButton removeInstanceButton = instanceCard.findViewWithTag("remove_instance_button");
        if (activity.isInEditMode()) {
            if (canRemoveInstance()) {
                SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
                formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(activity.getApplicationContext());
                workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext());
                Long workFormAutoFillId = workFormAutoFillSpecStore.findIdByActionSpec(activity.getCurrentId());
                Boolean sectionFlag = formAutoFillSectionDao.hasSectionConfiguration(sectionSpecLocal.getSectionSpecUniqueId(), workFormAutoFillId);
                if (workFormAutoFillId == null || formAutoFillSectionDao.canDeleteSectionInstance(workFormAutoFillId) || !sectionFlag) {
                    removeInstanceButton.setVisibility(View.VISIBLE);
                } else {
                    removeInstanceButton.setVisibility(View.GONE);
                }
            } else {
                removeInstanceButton.setVisibility(View.GONE);
            }
        } else {
            removeInstanceButton.setVisibility(View.GONE);
        }

        // Even in horizontal layout, where there is no expand button, the fields are hidden when
        // the instance's expanded flag is false.
        LinearLayout fieldsLayout = instanceCard.findViewWithTag("fields_layout");
        fieldsLayout.setVisibility(instance.isExpanded() ? View.VISIBLE : View.GONE);

        ImageButton expandInstanceButton = instanceCard.findViewWithTag("expand_instance_button");
        if (expandInstanceButton != null) {
            expandInstanceButton.setImageDrawable(instance.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());
        }
        TextView instanceTitle = instanceCard.findViewWithTag("instance_title");
        if (instanceTitle != null) {
            // Errors are counted per instance id within the section spec.
            int instanceErrors = FormItem.countErrorsInInstance(activity.getDatabase(), form.getSectionSpecId(), instance.getSectionInstanceId());
            if (instanceErrors > 0) {
                instanceTitle.setError(String.valueOf(instanceErrors));
            } else {
                instanceTitle.setError(null);
            }
        }
    }

    /**
     * Adds one field view per FormItem of the instance, in the order findItemsByInstance returns
     * them, with ItemHelperFactory choosing the helper for each field.
     */
    private void addFieldRows(Long sectionSpecId, final FormItem instance, LinearLayout fieldsLayout) {
        List<FormItem> fields = FormItem.findItemsByInstance(activity.getDatabase(), sectionSpecId, instance.getSectionInstanceId());
        for (FormItem field : fields) {
            // A field with a background colour selector takes its colour from the item that
            // selector names in the same instance; the colour is written back through
            // updateBackgroundColor and also set on the in-memory field before its helper draws
            // it.
            if (!TextUtils.isEmpty(field.getBackgroundColorSelector())) {
                FormItem formItem = FormItem.findItemBySelector(activity.getDatabase(), field.getBackgroundColorSelector(), instance.getSectionInstanceId());
                FormItem.updateBackgroundColor(activity, field.getBackgroundColorSelector(), formItem.getBackgroundColor(), field.getSectionInstanceId());
                field.setBackgroundColor(formItem.getBackgroundColor());
            }
            FormField inputHelper = ItemHelperFactory.createItemHelper(context, activity, fieldsLayout, field);
            inputHelper.addToContainer();
        }
    }

    /**
     * The orientation toggle is offered only for sections SectionFieldDao reports as simple; for
     * others it is INVISIBLE, keeping its space in the title row.
     */
    private void updateOrientationIcon(ImageButton orientationButton) {
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());
        if (sectionFieldDao.isSectionSimple(form.getSectionSpecId())) {
            orientationButton.setVisibility(View.VISIBLE);
            // The two drawables mark the current orientation; toggling rebuilds the form, so the
            // icon is set again on the new card.
            if (form.getSectionSpec(activity).isHorizontalOrientation()) {
                orientationButton.setImageDrawable(activity.getErrorIcon());
            } else {
                orientationButton.setImageDrawable(activity.getIconDrawable());
            }
        } else {
            orientationButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds each field of one instance to the given record at the given position by creating its
     * helper against the instance_layout and calling bindValue. Nothing happens when the section
     * view is not attached; an exception while finding the card or binding ends this instance
     * only, and bindValue goes on with the next.
     */
    private void updateInstanceFields(FormItem instance, DatabaseWrapper database, long recordId, int position) {
        List<FormItem> instanceItems = FormItem.findItemsByInstance(activity.getDatabase(), form.getSectionSpecId(), instance.getSectionInstanceId());
        if (findView() != null) {
            try {
                CardView instanceCard = findView().findViewById(instance.getViewId());
                LinearLayout instanceLayout = instanceCard.findViewWithTag("instance_layout");
                for (FormItem item : instanceItems) {
                    FormField inputHelper = ItemHelperFactory.createItemHelper(context, activity, instanceLayout, item);
                    inputHelper.bindValue(database, recordId, position);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only top and bottom content padding come from dimension resources; left and right are zero.
     */
    private void applyCardPadding(CardView cardView) {
        Resources resources = context.getResources();
        cardView.setContentPadding(0, resources.getDimensionPixelSize(R.dimen.field_padding_top),
                0, resources.getDimensionPixelSize(R.dimen.field_padding_bottom));
    }

    /**
     * Applies a field's optional font spec to a column label: l, m and s select the platform
     * Large, Medium and Small appearances and any other size keeps the current one. A zero colour
     * or zero style leaves that property unchanged, and underline is only ever added.
     * setTextAppearance runs first because it also sets colour and style, which would otherwise
     * replace the values set after it.
     */
    private void applyTextStyle(TextView textView, SectionFieldSpec sectionFieldSpec) {

        String fontSize;
        int color;
        int textStyle;
        boolean isUnderline;
        Long fontSpecId = sectionFieldSpec.getFontSpecId();
        if (fontSpecId != null) {
            FontSpecDao fontSpecDao = FontSpecDao.getInstance(context.getApplicationContext());
            FontSpec fontSpec = fontSpecDao.getFontSpec(fontSpecId);
            if (fontSpec != null) {
                fontSize = fontSpec.getFontSize();
                if (!TextUtils.isEmpty(fontSize)) {
                    switch (fontSize) {
                        case "l":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                            break;
                        case "m":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                            break;
                        case "s":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                            break;
                    }
                }
                color = fontSpec.getColor();
                if (color != 0) {
                    textView.setTextColor(color);
                }
                textStyle = fontSpec.getFontStyle();
                if (textStyle != 0) {
                    // Passing the current typeface combines the style with the existing font
                    // family.
                    textView.setTypeface(textView.getTypeface(), textStyle);
                }
                Boolean underLine = fontSpec.getUnderLine();
                if (underLine != null) {
                    isUnderline = fontSpec.getUnderLine();
                    if (isUnderline) {
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            }
        }
    }

    /**
     * Multi-choice picker for new category groups. keys supply the shown labels and values the
     * matching entries, paired by index, so both lists need the same order and length. Checked
     * indexes are collected in selectedIds, whose entries are removed when unchecked.
     */
    private void showCategoryPicker() {
        final List<String> values = FormItem.getGroupValues(activity, form.getSectionSpec(activity));
        final List<String> keys = FormItem.getGroupKeys(activity, form.getSectionSpec(activity));
        final CharSequence[] keyArray = keys.toArray(new String[0]);
        final ArrayList<Integer> selectedIds = new ArrayList<>();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("Select the categories");
        builder.setMultiChoiceItems(keyArray, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            // if the user checked the item, add it to the selected items
                            selectedIds.add(which);
                        } else if (selectedIds.contains(which)) {
                            // else if the item is already in the array, remove it
                            selectedIds.remove(Integer.valueOf(which));
                        }
                    }
                });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean groupAppended = false;
                // One record row is inserted for the section before the groups are created, and
                // its local and server ids go into every new group item.
                long localId = activity.insertRecord(form.getSectionSpec(activity));
                long serverId = activity.getRecordId(form.getSectionSpec(activity));

                for (Integer index : selectedIds) {
                    // Each checked index creates one group item from the key and value at that
                    // index.
                    FormItem.createGroupFormItem(activity, form.getSectionSpec(activity), keys.get(index), values.get(index), localId, serverId, false);
                    groupAppended = true;
                }

                // groups_layout is emptied so refreshSection rebuilds every group card from the
                // database; with nothing checked the record row is still inserted but the view is
                // not rebuilt.
                if (groupAppended) {
                    CardView sectionCard = (CardView) findView();
                    LinearLayout groupsLayout = sectionCard.findViewWithTag("groups_layout");
                    groupsLayout.removeAllViews();
                    refreshSection(sectionCard);
                }
            }
        });
        // Cancel only closes the dialog; no record is inserted.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Picker used by add multiple for auto-created sections with manual selection. The query with
     * argument 1 fills values and with 0 fills keys, paired by index. On OK the checked values and
     * the entities already used in the section are passed to EntitiesForMultiListActivity, whose
     * result returns to the host activity with request code 1112.
     */
    private void showGroupPicker() {
        final List<String> values = FormItem.queryGroupValuesForIds(activity, form.getSectionSpec(activity),1, null);
        final List<String> keys = FormItem.queryGroupValuesForIds(activity, form.getSectionSpec(activity),0, null);
        final SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());
        final List<String> grocIdlist = new ArrayList<>();
        final CharSequence[] keyArray = keys.toArray(new String[0]);
        final ArrayList<Integer> selectedIds = new ArrayList<>();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("Select the categories");
        builder.setMultiChoiceItems(keyArray, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // if the user checked the item, add it to the selected items
                    selectedIds.add(which);
                } else if (selectedIds.contains(which)) {
                    // else if the item is already in the array, remove it
                    selectedIds.remove(Integer.valueOf(which));
                }
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The returned local id is not kept; the server id selects the field text used to
                // find instance items.
                activity.insertRecord(form.getSectionSpec(activity));
                long serverId = activity.getRecordId(form.getSectionSpec(activity));
                for (Integer index : selectedIds) {
                    grocIdlist.add(values.get(index));
                }
                final SectionSpec sectionSpec = form.getSectionSpec(activity);
                // The view ids of all auto-created group items are joined with commas as a filter,
                // e.g. view ids 12 and 15 give 12,15; with no groups the filter stays empty.
                List<FormItem> groupItems = FormItem.findSectionGroupItems(activity.getDatabase(), sectionSpec.getSectionSpecId(), true);
                List<Integer> groupIds = new ArrayList<>();
                for (FormItem groupItem : groupItems) {
                    groupIds.add(groupItem.getViewId());
                }
                String groupIdListString = "";

                if (groupIds.size() > 0) {
                    groupIdListString = TextUtils.join(",", groupIds);
                }
                // The local values of the matching instance items are joined into ids and passed
                // on as entities already picked.
                List<FormItem> formItems = FormItem.findInstanceItems(activity.getDatabase(), sectionSpec.getSectionSpecId(), sectionFieldDao.getFieldText(serverId), groupIdListString);
                List<String> dates = new ArrayList<>();
                List<Long> grocIdlistLong = new ArrayList<>();
                for (int i = 0; i < formItems.size(); i++) {
                    dates.add(formItems.get(i).getLocalValue());
                }
                for (int i = 0; i < grocIdlist.size(); i++) {
                    // Each checked value must parse as a long, since Long.valueOf throws
                    // otherwise.
                    grocIdlistLong.add(Long.valueOf(grocIdlist.get(i)));
                }
                String ids = "";
                if (dates.size() > 0) {
                    ids = TextUtils.join(",", dates);
                }
                Intent intent = new Intent(context, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", AppUtils.toIdsExtra(ids));
                intent.putExtra("groupFieldSpecId", sectionSpec.getGroupByCategories());
                intent.putExtra("groupId", TextUtils.join(",", grocIdlistLong));
                // The auto-create field type extra must be a numeric string, as Long.parseLong
                // turns it into the _id extra.
                intent.putExtra("_id", Long.parseLong(sectionSpec.getAutoCreateFieldTypeExtra()));
                intent.putExtra("section_spec_id", form.getSectionSpecId());
                activity.getHostActivity().startActivityForResult(intent, 1112);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Flips and saves a group's expanded flag, then addGroupCard finds the existing card and
     * updates instance visibility and icon. The clicked title part carries the group's view id
     * under tag_view_id.
     */
    private void toggleGroup(View groupTitle) {
        LinearLayout groupsLayout = findView().findViewWithTag("groups_layout");

        int groupViewId = (Integer) groupTitle.getTag(R.id.tag_view_id);
        FormItem group = FormItem.findItemByViewId(activity.getDatabase(), groupViewId);

        group.setExpanded(!group.isExpanded());
        group.saveItem(activity.getDatabase());
        addGroupCard(groupsLayout, group);
    }

    /**
     * Flips and saves an instance's expanded flag, then addInstanceCard updates the existing card.
     * The condition matches the one refreshSection uses to choose grouped layout, so the lookup
     * goes to the group's instances_layout, found through the section group view id tag, or else
     * to groups_layout, where the card was placed.
     */
    private void toggleInstance(View instanceTitle) {
        final int instanceViewId = (Integer) instanceTitle.getTag(R.id.tag_view_id);
        FormItem instance = FormItem.findItemByViewId(activity.getDatabase(), instanceViewId);

        instance.setExpanded(!instance.isExpanded());
        instance.saveItem(activity.getDatabase());

        LinearLayout viewLayout;
        if (form.getSectionSpec(activity).isAutoCreateSectionInstance() && form.getSectionSpec(activity).hasGroupByCategories() && AdvancedFormActivity.sectionGroupingEnabled && form.getSectionSpec(activity).getSelectionTypeInDevice() == 1) {
            int groupViewId = (Integer) instanceTitle.getTag(R.id.tag_section_group_view_id);
            CardView groupLayout = findView().findViewById(groupViewId);
            viewLayout = groupLayout.findViewWithTag("instances_layout");
        } else {
            viewLayout = findView().findViewWithTag("groups_layout");
        }
        addInstanceCard(viewLayout, instance);
    }

    /**
     * refreshSection hides or shows groups_layout and swaps the expand icon from the saved flag.
     */
    private void toggleSection() {
        form.setExpanded(!form.isExpanded());
        form.saveItem(activity.getDatabase());
        CardView sectionCard = (CardView) findView();
        refreshSection(sectionCard);
    }

    /**
     * Horizontal sections get a header row of column labels, one per visible field spec, each
     * weighted 1 like the fields below. When instances can be removed, a 48-pixel blank cell leads
     * the row so the labels sit above fields and not above the 48-pixel remove buttons. Vertical
     * sections get no header.
     */
    private void addFieldLabels(LinearLayout instancesLayout) {
        if (form.isHorizontalSection(activity)) {
            LinearLayout instanceTitle = new LinearLayout(context);
            instanceTitle.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);

            SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());
            List<SectionFieldSpec> sectionFieldSpecs = sectionFieldDao.getFieldSpecsForSection(activity.getFormId(),
                    form.getSectionSpecId(), false);
            instanceTitle.setPadding(0, 20, 0, 0);
            TextView blankTitle = new TextView(context);
            blankTitle.setText(null);
            blankTitle.setLayoutParams(layoutParams);
            if (canRemoveInstance()) {
                blankTitle.setLayoutParams(new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.MATCH_PARENT, 0));
                instanceTitle.addView(blankTitle);
            }

            // Hidden field specs get no column, keeping the header in step with the fields shown
            // in each row.
            for (SectionFieldSpec fieldSpec : sectionFieldSpecs) {
                if (!fieldSpec.isVisible()) {
                    continue;
                }
                TextView fieldTitle = new TextView(context);
                fieldTitle.setText(fieldSpec.getLabel());
                fieldTitle.setLayoutParams(layoutParams);
                fieldTitle.setGravity(Gravity.CENTER);
                applyTextStyle(fieldTitle, fieldSpec);
                instanceTitle.addView(fieldTitle);
            }

            instancesLayout.addView(instanceTitle);
        }
    }

    /**
     * Creates an instance's remove button and adds it to the given layout. It is 48 pixels wide to
     * match the blank header cell from addFieldLabels. Visibility follows edit mode and
     * canRemoveInstance here; addInstanceCard later applies the auto-fill test on top.
     */
    private void addRemoveButton(FormItem instance, LinearLayout layout, ViewGroup.LayoutParams layoutParams) {
        ImageButton removeInstanceButton = new ImageButton(context);
        removeInstanceButton.setLayoutParams(new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding is cleared only for vertical sections; horizontal rows keep the button's default
        // padding.
        if (!form.isHorizontalSection(activity)) {
            removeInstanceButton.setPadding(0, 0, 0, 0);
        }
        removeInstanceButton.setImageDrawable(activity.getRemoveDrawable());
        removeInstanceButton.setBackgroundColor(Color.TRANSPARENT);
        removeInstanceButton.setOnClickListener(activity);
        // The tags let onPickClick route a click to instance removal and read the instance's view
        // id.
        instance.applyViewTags(removeInstanceButton, "remove_instance_button");

        if (activity.isInEditMode()) {
            if (canRemoveInstance()) {
                removeInstanceButton.setVisibility(View.VISIBLE);
            } else {
                removeInstanceButton.setVisibility(View.GONE);
            }
        } else {
            removeInstanceButton.setVisibility(View.GONE);
        }

        layout.addView(removeInstanceButton);
    }

    /**
     * Title bar of a vertical instance: remove button, the instance's display value in bold taking
     * the remaining width, and an expand button. The row, the title and the expand button carry
     * tags that onPickClick sends to toggleInstance.
     */
    private View createInstanceTitle(FormItem instance) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        instance.applyViewTags(layout, "instance_title_layout");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );

        addRemoveButton(instance, layout, layoutParams);

        TextView instanceTitle = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        instanceTitle.setText(Html.fromHtml("<b>" + instance.getDisplayValue() + "</b>"));
        instance.applyViewTags(instanceTitle, "instance_title");
        instanceTitle.setGravity(Gravity.CENTER);
        instanceTitle.setLayoutParams(textLayoutParams);
        instanceTitle.setOnClickListener(activity);
        layout.addView(instanceTitle);

        ImageButton expandInstanceButton = new ImageButton(context);
        expandInstanceButton.setLayoutParams(layoutParams);
        expandInstanceButton.setPadding(0, 0, 0, 0);
        expandInstanceButton.setImageDrawable(instance.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());
        expandInstanceButton.setBackgroundColor(Color.TRANSPARENT);
        instance.applyViewTags(expandInstanceButton, "expand_instance_button");
        expandInstanceButton.setOnClickListener(activity);
        layout.addView(expandInstanceButton);
        layout.setOnClickListener(activity);

        return layout;
    }

    /**
     * Title bar of a group card, laid out like the instance title. The remove button appears only
     * in edit mode with manual selection and otherwise stays INVISIBLE; the row, title and expand
     * button carry tags that onPickClick sends to toggleGroup.
     */
    private View createGroupTitle(FormItem group) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        group.applyViewTags(layout, "group_title_layout");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );

        ImageButton removeGroupButton = new ImageButton(context);
        removeGroupButton.setLayoutParams(layoutParams);
        removeGroupButton.setPadding(0, 0, 0, 0);
        removeGroupButton.setImageDrawable(activity.getRemoveDrawable());
        removeGroupButton.setBackgroundColor(Color.TRANSPARENT);
        removeGroupButton.setOnClickListener(activity);
        group.applyViewTags(removeGroupButton, "remove_group_button");

        if (activity.isInEditMode()) {
            if (form.getSectionSpec(activity).isManualSelection()) {
                removeGroupButton.setVisibility(View.VISIBLE);
            } else {
                removeGroupButton.setVisibility(View.INVISIBLE);
            }
        } else {
            removeGroupButton.setVisibility(View.INVISIBLE);
        }

        layout.addView(removeGroupButton);

        TextView groupTitle = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        groupTitle.setText(Html.fromHtml("<b>" + group.getDisplayValue() + "</b>"));
        group.applyViewTags(groupTitle, "group_title");
        groupTitle.setGravity(Gravity.CENTER);
        groupTitle.setLayoutParams(textLayoutParams);
        groupTitle.setOnClickListener(activity);
        layout.addView(groupTitle);

        ImageButton expandGroupButton = new ImageButton(context);
        expandGroupButton.setLayoutParams(layoutParams);
        expandGroupButton.setPadding(0, 0, 0, 0);
        expandGroupButton.setImageDrawable(group.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());
        expandGroupButton.setBackgroundColor(Color.TRANSPARENT);
        group.applyViewTags(expandGroupButton, "expand_group_button");
        expandGroupButton.setOnClickListener(activity);
        layout.addView(expandGroupButton);
        layout.setOnClickListener(activity);

        return layout;
    }

    /**
     * Section title bar: orientation toggle, bold section name filling the remaining width, and
     * expand button.
     */
    private View createSectionTitle() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // The tags used here are section_title_layout and orientation_button. onPickClick matches
        // the section_title_layout tag, so a click on this layout toggles the section.
        form.applyViewTags(layout, "section_title_layout");

        ImageButton removeInstanceButton = new ImageButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        removeInstanceButton.setLayoutParams(layoutParams);
        removeInstanceButton.setPadding(0, 0, 0, 0);
        removeInstanceButton.setImageDrawable(activity.getRemoveDrawable());
        removeInstanceButton.setBackgroundColor(Color.TRANSPARENT);
        removeInstanceButton.setOnClickListener(activity);
        // The button held in removeInstanceButton is tagged orientation_button and starts with the
        // remove drawable until updateOrientationIcon sets its icon or hides it.
        form.applyViewTags(removeInstanceButton, "orientation_button");
        updateOrientationIcon(removeInstanceButton);
        layout.addView(removeInstanceButton);

        TextView instanceTitle = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        instanceTitle.setText(Html.fromHtml("<b>" + form.getDisplayValue() + "</b>"));
        form.applyViewTags(instanceTitle, "section_title");
        instanceTitle.setGravity(Gravity.CENTER);
        instanceTitle.setLayoutParams(textLayoutParams);
        instanceTitle.setOnClickListener(activity);
        layout.addView(instanceTitle);

        ImageButton expandInstanceButton = new ImageButton(context);
        expandInstanceButton.setLayoutParams(layoutParams);
        expandInstanceButton.setPadding(0, 0, 0, 0);
        expandInstanceButton.setImageDrawable(form.isExpanded() ? activity.getCollapseDrawable() : activity.getExpandDrawable());
        expandInstanceButton.setBackgroundColor(Color.TRANSPARENT);
        form.applyViewTags(expandInstanceButton, "expand_section_button");
        expandInstanceButton.setOnClickListener(activity);
        layout.addView(expandInstanceButton);
        layout.setOnClickListener(activity);
        return layout;
    }

    /**
     * Asks how many instances to add when the spec uses instance numbering. The box takes up to
     * five digits and is pre-filled with the remaining capacity. Both buttons get null listeners
     * here and are wired in NumberDialogListener.onShow, so the OK handler decides whether the
     * dialog closes.
     */
    public void showNumberDialog(final SectionSpec sectionSpec, final CardView sectionCard) {
        EditText sectionItemNumber = new EditText(context.getApplicationContext());
        sectionItemNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        sectionItemNumber.setInputType(InputType.TYPE_CLASS_NUMBER); //number only
        sectionItemNumber.setTextColor(Color.BLACK);
        final Long sectionSpecId = form.getSectionSpec(activity).getSectionSpecId();
        final boolean autoCreateSectionInstance =  form.getSectionSpec(activity).isAutoCreateSectionInstance();
        // The existing instance count uses the same query as the flat layout in refreshSection;
        // OkClickListener checks the typed number against it.
        final List<FormItem> groups = FormItem.findSectionGroupItems(activity.getDatabase(), sectionSpecId, autoCreateSectionInstance);
        int prevInstanceNumber = groups.size();

        // A section spec without a maximum leaves the box empty, as it has no capacity to pre-fill.
        if (sectionSpec.getMaxEntries() == null) {
        } else if (prevInstanceNumber > 0) {
            // Example: max 10 with 3 instances pre-fills 7; with no instances the full 10.
            sectionItemNumber.setText(String.valueOf(sectionSpec.getMaxEntries() - prevInstanceNumber));
        } else {
            sectionItemNumber.setText(String.valueOf(sectionSpec.getMaxEntries()));
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Number of " + sectionSpec.getSectionTitle())
                .setMessage("Please enter number of " + sectionSpec.getSectionTitle() + "\n(Max: " + sectionSpec.getMaxEntries() + ")")
                .setView(sectionItemNumber)
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(new NumberDialogListener(this, dialog, sectionItemNumber, sectionSpec, prevInstanceNumber, sectionSpecId, autoCreateSectionInstance, sectionCard));
        // Neither touching outside nor the back key closes the dialog; only its two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Section validation. Hidden or read-only sections pass. A section with saved labels but no
     * instances fails with error 1, and fewer instances than minEntries fails with the minimum as
     * error text, e.g. min 2 with one instance stores 2. Otherwise every instance's fields are
     * checked; the loop does not stop at the first failure.
     */
    @Override
    protected boolean matchesFilter(VisibilityState filter) {
        if (!form.isVisibleAndEditable(activity)) {
            return true;
        }
        boolean hasMatches = true;
        final List<FormItem> groups = FormItem.findSectionGroupItems(activity.getDatabase(), form.getSectionSpecId(), form.getSectionSpec(activity).isAutoCreateSectionInstance());

        // The error is saved on the form item before refreshSection reads error counts for the
        // title.
        if (hasSavedValues(context, form.getSectionSpecId()) && groups.size() <= 0) {
            form.setError("1");
            form.saveItem(activity.getDatabase());
            CardView sectionCard = (CardView) findView();
            refreshSection(sectionCard);
            return false;
        }

        final Integer minEntries = form.getSectionSpec(activity).getMinEntries();
        if (minEntries != null && groups.size() < minEntries) {
            form.setError(String.valueOf(minEntries));
            form.saveItem(activity.getDatabase());
            CardView sectionCard = (CardView) findView();
            refreshSection(sectionCard);
            return false;
        }

        for (FormItem group : groups) {
            if (!validateInstance(filter, group)) {
                hasMatches = false;
            }
        }
        return hasMatches;
    }

    /**
     * Builds the section card once: title bar, groups_layout, then the edit-mode buttons in this
     * order: Add, multi forms, add multiple, Pick Supplements. Finally refreshSection fills in
     * instances and sets button visibility. refreshSection uses add_button from this card in edit
     * mode, so Add is created in edit mode even when hidden.
     */
    @Override
    public View createView() {

        Resources resources = context.getResources();

        CardView sectionCard = new CardView(context);
        sectionCard.setId(form.getViewId());
        form.applyViewTags(sectionCard, "section_card");
        sectionCard.setCardElevation(sectionCard.getMaxCardElevation());
        applyCardPadding(sectionCard);

        LinearLayout sectionLayout = new LinearLayout(context);
        form.applyViewTags(sectionLayout, "section_layout");
        sectionLayout.setOrientation(LinearLayout.VERTICAL);

        View sectionTitle = createSectionTitle();
        sectionLayout.addView(sectionTitle);

        LinearLayout groupsLayout = new LinearLayout(context);
        form.applyViewTags(groupsLayout, "groups_layout");
        groupsLayout.setOrientation(LinearLayout.VERTICAL);

        boolean autoCreateSectionInstance = form.getSectionSpec(activity).isAutoCreateSectionInstance();
        boolean hasCategories = !TextUtils.isEmpty(form.getSectionSpec(activity).getGroupByCategories());
        // Sections with both auto-created instances and categories get no top-level header; group
        // cards add their own through addGroupCard.
        if (!autoCreateSectionInstance || !hasCategories) {
            addFieldLabels(groupsLayout);
        }

        sectionLayout.addView(groupsLayout);
        sectionLayout.setGravity(Gravity.CENTER);

        sectionSpecDao = SectionSpecDao.getInstance(activity.getApplicationContext());
        if (activity.isInEditMode()) {
            int addButtonHeight = resources.getDimensionPixelSize(R.dimen.customer_name_right_margin);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, addButtonHeight);
            Button addButton = new Button(context);
            activity.styleTextView(addButton);
            addButton.setText("Add");
            addButton.setLayoutParams(layoutParams);
            addButton.setPadding(6, 0, 6, 0);
            activity.styleButton(addButton);

            form.applyViewTags(addButton, "add_button");
            addButton.setOnClickListener(activity);
            // With saved field labels, Add is created but hidden and the multi forms button is
            // added, labelled from the displayLabel entry or a default text.
            if (hasSavedValues(context, form.getSectionSpecId())) {
                addButton.setVisibility(View.GONE);
            }
            sectionLayout.addView(addButton);
            if (hasSavedValues(context, form.getSectionSpecId())) {
                Button multiLineButton = new Button(context);
                Boolean work = true;
                multiLineButton.setText(getMultiButtonLabel(work));
                 form.applyViewTags(multiLineButton, "multi_forms_button");
                 activity.styleTextView(multiLineButton);
                multiLineButton.setLayoutParams(layoutParams);
                multiLineButton.setPadding(6, 0, 6, 0);
                activity.styleButton(multiLineButton);
                multiLineButton.setOnClickListener(activity);
                sectionLayout.addView(multiLineButton);
            }
        }

        // Add multiple is built only in edit mode, for selection type 2 with auto-created
        // instances, and only when no enabled auto-fill exists for the form and the current
        // record.
        if (activity.isInEditMode() && sectionSpecDao.getSelectionType(form.getSectionSpecId()) == 2 && autoCreateSectionInstance && WorkFormAutoFillSpecStore.getInstance(activity.getApplicationContext()).findEnabledAutoFill(activity.getFormUuid(), activity.getCurrentId()) == null) {
            int addButtonHeight = resources.getDimensionPixelSize(R.dimen.customer_name_right_margin);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, addButtonHeight);
            Button addButton = new Button(context);
            layoutParams.setMargins(0, 20, 0, 20);
            addButton.setText("add multiple");
            activity.styleTextView(addButton);
            addButton.setLayoutParams(layoutParams);
            addButton.setPadding(6, 0, 6, 0);
            activity.styleButton(addButton);

            sectionSpecDao.getSelectionType(form.getSectionSpecId());
            form.applyViewTags(addButton, "add_multiple_button");
            addButton.setOnClickListener(activity);
            sectionLayout.addView(addButton);
            // The check by tag adds a multi forms button only if the Add block did not, so the tag
            // stays unique within the section layout.
            if (hasSavedValues(context, form.getSectionSpecId()) && sectionLayout.findViewWithTag("multi_forms_button") == null) {
                Button multiLineButton = new Button(context);
                Boolean work = true;
                multiLineButton.setText(getMultiButtonLabel(work));
                form.applyViewTags(multiLineButton, "multi_forms_button");
                activity.styleTextView(multiLineButton);
                multiLineButton.setLayoutParams(layoutParams);
                multiLineButton.setPadding(6, 0, 6, 0);
                activity.styleButton(multiLineButton);
                multiLineButton.setOnClickListener(activity);
                sectionLayout.addView(multiLineButton);
            }
        }

        // Pick Supplements: with promotion auto-apply, the button goes on the section whose id
        // resolves from the key-4 entry; otherwise on the three fixed form and section pairs that
        // refreshSection also handles.
        boolean autoApplyEnabled = PromotionDiscountStore.getInstance(activity.getApplicationContext()).hasEnabledConfiguration(activity.getFormUuid());
        PromotionFormSpecDao promotionFormSpecDao = PromotionFormSpecDao.getInstance(activity.getApplicationContext());
        HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao.getFieldSpecMapByType(activity.getFormUuid(), 1, 4);


        if (autoApplyEnabled) {
            if (fieldSpecMap.size() > 0) {
                if (activity.isInEditMode()) {
                    if (form.getSectionSpec(activity).getSectionSpecId().equals(SectionFieldDao.getInstance(activity.getApplicationContext()).getSectionIdByUniqueId(fieldSpecMap.get(4)))) {
                        Button addButton = new Button(context);
                        addButton.setText("Pick Supplements");
                        form.applyViewTags(addButton, "add_supplements_button");
                        activity.styleTextView(addButton);
                        addButton.setOnClickListener(activity);
                        sectionLayout.addView(addButton);
                    }
                }
            }
        } else {
            if (activity.isInEditMode()) {
                if (activity.getFormUuid().equals("306df11d-967e-46c3-ae98-cb48a42bd307") && (form.getSectionSpec(activity).getSectionSpecId().equals(SectionFieldDao.getInstance(activity.getApplicationContext()).getSectionIdByUniqueId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5")))) {
                    Button addButton = new Button(context);
                    addButton.setText("Pick Supplements");
                    form.applyViewTags(addButton, "add_supplements_button");
                    activity.styleTextView(addButton);
                    addButton.setOnClickListener(activity);
                    sectionLayout.addView(addButton);
                } else if (activity.getFormUuid().equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056") && (form.getSectionSpec(activity).getSectionSpecId().equals(SectionFieldDao.getInstance(activity.getApplicationContext()).getSectionIdByUniqueId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5")))) {
                    Button addButton = new Button(context);
                    addButton.setText("Pick Supplements");
                    form.applyViewTags(addButton, "add_supplements_button");
                    activity.styleTextView(addButton);
                    addButton.setOnClickListener(activity);
                    sectionLayout.addView(addButton);
                } else if (activity.getFormUuid().equals("a3334edd-1884-4601-be10-43c232e3ceff") && (form.getSectionSpec(activity).getSectionSpecId().equals(SectionFieldDao.getInstance(activity.getApplicationContext()).getSectionIdByUniqueId("c1436ab4-663f-4bad-b359-8b2f1ce0289f")))) {
                    Button addButton = new Button(context);
                    addButton.setText("Pick Supplements");
                    form.applyViewTags(addButton, "add_supplements_button");
                    activity.styleTextView(addButton);
                    addButton.setOnClickListener(activity);
                    sectionLayout.addView(addButton);
                }
            }
        }

        // The layout is attached before refreshSection because that method looks up children by
        // tag starting from the card.
        sectionCard.addView(sectionLayout);
        refreshSection(sectionCard);
        return sectionCard;
    }

    /**
     * Dispatches on the clicked view's string tag, compared ignoring case; item view ids come from
     * the view's tag_view_id tag. Activities started here return their results to the host
     * activity with request codes 112, 1112 and 119.
     */
    @Override
    protected void onPickClick(View view) {
        String viewTag = (String) view.getTag();
        if ("multi_forms_button".equalsIgnoreCase(viewTag)) {
            // With false, getMultiButtonLabel returns the sectionFieldSpecId entry of the saved
            // labels, used here as a field unique id, or an empty string.
            String uniqueId = getMultiButtonLabel(false);
            String typeExtra = SectionFieldDao.getInstance(context).getFieldTypeExtraForm(uniqueId);
            Long sectionFieldSpecId = SectionFieldDao.getInstance(context).getFieldSpecIdByUniqueId(uniqueId);
            // This item is query input for getChildItems with instance id 1; it is not saved here.
            FormItem item = new FormItem();
            item.setFieldSpecId(sectionFieldSpecId);
            item.setFieldSpecUniqueId(uniqueId);
            item.setSectionSpecId(form.getSectionSpecId());
            item.setSectionInstanceId(1);
            Intent multipleFormPickIntent = FormsMultiSelectActivity.createIntent(context, typeExtra, FormsMultiSelectActivity.ActivityMode.PICK,
                    activity.getLocalFormId(), null, null, activity.getChildItems(item), null, form.getSectionSpecId());
            activity.getHostActivity().startActivityForResult(multipleFormPickIntent, 112);
        } else if ("add_button".equalsIgnoreCase(viewTag)) {
            SectionSpec sectionSpec = form.getSectionSpec(activity);
            // Add creates instances in one of three ways: the category picker for auto-created
            // manual sections, the number dialog when instance numbering is on, or one appended
            // instance. refreshSection runs right after all three, before any dialog is answered,
            // so the dialog paths update the view again themselves.
            if (sectionSpec.isAutoCreateSectionInstance() && sectionSpec.isManualSelection()) {
                showCategoryPicker();
            } else if (sectionSpec.getInstanceNumbering() != null
                    && sectionSpec.getInstanceNumbering()) {
                showNumberDialog(sectionSpec, (CardView) findView());
            } else {
                FormItem.addSectionGroupAppended(activity, form.getSectionSpecId(), null, null, null, null, null);
                // Expanding and clearing the error lets the new instance show at once and drops a
                // previous too-few-instances error.
                form.setExpanded(true);
                form.setError(null);
                form.saveItem(activity.getDatabase());
            }
            CardView sectionCard = (CardView) findView();
            refreshSection(sectionCard);
        } else if ("add_multiple_button".equalsIgnoreCase(viewTag)) {
            final SectionSpec sectionSpecLocal = form.getSectionSpec(activity);
            final long serverId = activity.getRecordId(form.getSectionSpec(activity));
            if(sectionSpecLocal.isAutoCreateSectionInstance() && sectionSpecLocal.isManualSelection()){
                showGroupPicker();
            } else{
                // Without manual selection, the local values of all existing auto-created
                // instances are sent as already-picked ids, and groupId is sent as an empty string
                // since emptyGroupIds gets no entries.
                List<FormItem> groupItems = FormItem.findSectionGroupItems(activity.getDatabase(), sectionSpecLocal.getSectionSpecId(), true);
                List<Integer> groupIds = new ArrayList<>();
                for(FormItem groupItem:groupItems){
                    groupIds.add(groupItem.getViewId());
                }
                String groupIdListString = "";
                if(groupIds.size() > 0){
                     groupIdListString = TextUtils.join(",", groupIds);
                }
                SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());
                List<FormItem> formItems = FormItem.findInstanceItems(activity.getDatabase(), sectionSpecLocal.getSectionSpecId(), sectionFieldDao.getFieldText(serverId), groupIdListString);
                List<String> dates = new ArrayList<>();
                List<Integer> emptyGroupIds = new ArrayList<>();
                for(int i=0; i<formItems.size();i++){
                    dates.add(formItems.get(i).getLocalValue());
                }
                String ids ="";
                if(dates.size()>0){
                    ids = TextUtils.join(",", dates);
                }
                Intent intent = new Intent(context, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                // Only this path sets fromSectionHelper; showGroupPicker starts the same activity
                // without it.
                intent.putExtra("fromSectionHelper", true);
                intent.putExtra("ids", AppUtils.toIdsExtra(ids));
                intent.putExtra("groupFieldSpecId", sectionSpecLocal.getGroupByCategories());
                intent.putExtra("groupId", TextUtils.join(",", emptyGroupIds));
                intent.putExtra("_id", Long.parseLong(sectionSpecLocal.getAutoCreateFieldTypeExtra()));
                intent.putExtra("section_spec_id", form.getSectionSpecId());
                activity.getHostActivity().startActivityForResult(intent, 1112);
            }


        } else if ("add_supplements_button".equalsIgnoreCase(viewTag)) {
            // With promotion auto-apply, fieldSpecMap supplies the field ids: 7 for the section
            // whose records are loaded, 2 and 3 for the customer and date fields, and 4 for
            // already picked items. Otherwise three fixed forms use their own field ids, and any
            // other form does nothing.
            if (PromotionDiscountStore.getInstance(context.getApplicationContext()).hasEnabledConfiguration(activity.getFormUuid())) {
                HashMap<Integer, String> fieldSpecMap = PromotionFormSpecDao.getInstance(context.getApplicationContext()).getFieldSpecMap(activity.getFormUuid(), 1);
                if (fieldSpecMap.size() > 0) {
                    SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());
                    Long replacedSectionId = sectionFieldDao.getSectionIdByUniqueId(fieldSpecMap.get(7));

                    List<StringFieldsHolder> stringFieldsHolders = FormItem.loadRecordsByMappedIds7To9(fieldSpecMap, activity.getDatabase(), replacedSectionId);
                    Intent supplementaryItemsIntent = new Intent(context, SupplementaryMultiItemsActivity.class);
                    supplementaryItemsIntent.setAction("pick");

                    FormItem customerField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), fieldSpecMap.get(2), null);
                    FormItem dateField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), fieldSpecMap.get(3), null);

                    supplementaryItemsIntent.putExtra("formSpecUniqueId", activity.getFormUuid());
                    // formSpecId is added only on the promotion path.
                    supplementaryItemsIntent.putExtra("formSpecId", activity.getFormId());
                    // A missing customer or date field passes an empty selector rather than null.
                    supplementaryItemsIntent.putExtra("customer", FormItem.findDisplayValueBySelector(activity, customerField != null ? customerField.getSelector() : ""));
                    supplementaryItemsIntent.putExtra("date", FormItem.findDisplayValueBySelector(activity, dateField != null ? dateField.getSelector() : ""));
                    supplementaryItemsIntent.putExtra("pickedSupplementaryItems", FormItem.joinFieldValues(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId(fieldSpecMap.get(4)), fieldSpecMap.get(4)));
                    supplementaryItemsIntent.putExtra("discountItems", (Serializable) stringFieldsHolders);
                    activity.getHostActivity().startActivityForResult(supplementaryItemsIntent, 119);
                }
            } else if (activity.getFormUuid().equals("306df11d-967e-46c3-ae98-cb48a42bd307")) {
                SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());

                List<StringFieldsHolder> stringFieldsHolders = FormItem.loadRecordsByFixedIdSetF(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("317fdc09-152f-411c-af6c-125f9137e38d"));
                Intent supplementaryItemsIntent = new Intent(context, SupplementaryMultiItemsActivity.class);
                supplementaryItemsIntent.setAction("pick");

                FormItem customerField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "a23a8ad7-f0cb-4e98-a6bb-2478abade4cb", null);
                FormItem dateField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "8670fc1b-4522-4245-892d-60059840c34b", null);

                supplementaryItemsIntent.putExtra("formSpecUniqueId", activity.getFormUuid());
                supplementaryItemsIntent.putExtra("customer", FormItem.findDisplayValueBySelector(activity, customerField != null ? customerField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("date", FormItem.findDisplayValueBySelector(activity, dateField != null ? dateField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("pickedSupplementaryItems", FormItem.joinFieldValues(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), "62fc7cbe-b347-4c15-9ea8-45b0879e74c5"));
                supplementaryItemsIntent.putExtra("discountItems", (Serializable) stringFieldsHolders);
                activity.getHostActivity().startActivityForResult(supplementaryItemsIntent, 119);
            } else if (activity.getFormUuid().equals("a3334edd-1884-4601-be10-43c232e3ceff")) {
                SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());

                List<StringFieldsHolder> stringFieldsHolders = FormItem.loadRecordsByFixedIdSetC(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("45fa6a04-68fa-42bf-89c3-a8f8a5847a38"));

                FormItem customerField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "ad966d7d-279c-495a-ae7a-51eef22f82bd", null);
                FormItem dateField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "61a87dfa-2af2-453a-9b80-b55f0632de3e", null);


                Intent supplementaryItemsIntent = new Intent(context, SupplementaryMultiItemsActivity.class);
                supplementaryItemsIntent.setAction("pick");
                supplementaryItemsIntent.putExtra("formSpecUniqueId", activity.getFormUuid());
                supplementaryItemsIntent.putExtra("customer", FormItem.findDisplayValueBySelector(activity, customerField != null ? customerField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("date", FormItem.findDisplayValueBySelector(activity, dateField != null ? dateField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("pickedSupplementaryItems", FormItem.joinFieldValues(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("c1436ab4-663f-4bad-b359-8b2f1ce0289f"), "c1436ab4-663f-4bad-b359-8b2f1ce0289f"));
                supplementaryItemsIntent.putExtra("discountItems", (Serializable) stringFieldsHolders);
                activity.getHostActivity().startActivityForResult(supplementaryItemsIntent, 119);
            } else if (activity.getFormUuid().equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
                SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(activity.getApplicationContext());

                List<StringFieldsHolder> stringFieldsHolders = FormItem.loadRecordsByFixedIdSetG(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("317fdc09-152f-411c-af6c-125f9137e38d"));


                Intent supplementaryItemsIntent = new Intent(context, SupplementaryMultiItemsActivity.class);
                supplementaryItemsIntent.setAction("pick");
                FormItem customerField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "ad966d7d-279c-495a-ae7a-51eef22f82bd", null);
                FormItem dateField = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "61a87dfa-2af2-453a-9b80-b55f0632de3e", null);


                supplementaryItemsIntent.putExtra("formSpecUniqueId", activity.getFormUuid());
                supplementaryItemsIntent.putExtra("customer", FormItem.findDisplayValueBySelector(activity, customerField != null ? customerField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("date", FormItem.findDisplayValueBySelector(activity, dateField != null ? dateField.getSelector() : ""));
                supplementaryItemsIntent.putExtra("pickedSupplementaryItems", FormItem.joinFieldValues(activity.getDatabase(), sectionFieldDao.getSectionIdByUniqueId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), "62fc7cbe-b347-4c15-9ea8-45b0879e74c5"));
                supplementaryItemsIntent.putExtra("discountItems", (Serializable) stringFieldsHolders);
                activity.getHostActivity().startActivityForResult(supplementaryItemsIntent, 119);
            }

        } else if ("remove_instance_button".equalsIgnoreCase(viewTag)) {
            // The instance's rows are deleted first, then its card is removed from whichever
            // layout holds it, group or section, and refreshSection updates buttons and error
            // counts.
            int instanceViewId = (Integer) view.getTag(R.id.tag_view_id);
            FormItem.deleteItemsByInstanceView(activity.getDatabase(), instanceViewId);
            View instanceCard = findView().findViewById(instanceViewId);
            LinearLayout parentLayout = (LinearLayout) instanceCard.getParent();
            parentLayout.removeView(instanceCard);
            CardView sectionCard = (CardView) findView();
            refreshSection(sectionCard);
        } else if ("remove_group_button".equalsIgnoreCase(viewTag)) {
            // Same order for a whole group: its rows are deleted, then its card is removed and the
            // section refreshed.
            int groupViewId = (Integer) view.getTag(R.id.tag_view_id);
            FormItem.deleteItemsByView(activity.getDatabase(), groupViewId);
            View cardView = findView().findViewById(groupViewId);
            LinearLayout parentLayout = (LinearLayout) cardView.getParent();
            parentLayout.removeView(cardView);
            CardView sectionCard = (CardView) findView();
            refreshSection(sectionCard);
        } else if ("expand_instance_button".equalsIgnoreCase(viewTag) ||
                "instance_title".equalsIgnoreCase(viewTag) ||
                "instance_title_layout".equalsIgnoreCase(viewTag)) {
            toggleInstance(view);
        } else if ("expand_section_button".equalsIgnoreCase(viewTag) ||
                "section_title".equalsIgnoreCase(viewTag) ||
                "section_title_layout".equalsIgnoreCase(viewTag)) {
            toggleSection();
        } else if ("expand_group_button".equalsIgnoreCase(viewTag) ||
                "group_title".equalsIgnoreCase(viewTag) ||
                "group_title_layout".equalsIgnoreCase(viewTag)) {
            toggleGroup(view);

        } else if ("orientation_button".equalsIgnoreCase(viewTag)) {
            // Existing cards are reused by view id and were laid out for the old orientation, so
            // the container is emptied before the activity is told to reload.
            SectionSpecDao.getInstance(activity.getApplicationContext()).setOrientationHorizontal(form.getSectionSpecId(), !form.getSectionSpec(activity).isHorizontalOrientation());
            container.removeAllViews();
            activity.notifyDataChanged();
            activity.clearFields();
        }
    }

    /**
     * Writes the section to the given record: instances are numbered from 1 in query order and
     * each is bound at its position. The next unused position, e.g. 4 after three instances, is
     * then passed to deleteRemainingInstances.
     */
    @Override
    protected void bindValue(DatabaseWrapper database, long recordId, Integer position) {
        int index = 1;
        List<FormItem> instances = FormItem.findSectionGroupItems(activity.getDatabase(), form.getSectionSpecId(),
                form.getSectionSpec(activity).isAutoCreateSectionInstance());
        for (FormItem instance : instances) {
            updateInstanceFields(instance, database, recordId, index);
            index++;
        }
        deleteRemainingInstances(database, recordId, index);
    }

    /**
     * Refreshes each field item of the section through its input helper, then re-checks dependency
     * visibility.
     */
    @Override
    protected void reset() {
        List<FormItem> items = FormItem.findSectionItems(activity.getDatabase(), form.getSectionSpecId());
        for (FormItem item : items) {
            BaseInputHelper helper = InputHelperFactory.createHelper(context, activity, item);
            helper.refresh();
        }
        syncExpandState();
    }

    /**
     * Refreshes the card first, then returns each field item to its default through refreshDefault
     * and re-checks dependency visibility.
     */
    @Override
    protected void release() {
        CardView sectionCard = (CardView) findView();
        refreshSection(sectionCard);
        List<FormItem> items = FormItem.findSectionItems(activity.getDatabase(), form.getSectionSpecId());
        for (FormItem item : items) {
            BaseInputHelper helper = InputHelperFactory.createHelper(context, activity, item);
            helper.refreshDefault();
        }
        syncExpandState();
    }

    /**
     * Auto-created instances are removable only with selection type 2 and, when grouping is
     * switched on globally, only in edit mode. Manual instances are removable while their count
     * exceeds minEntries: min 2 with 3 instances allows removal, with 2 it does not; no minimum
     * allows it.
     */
    private boolean canRemoveInstance() {
        sectionSpecDao = SectionSpecDao.getInstance(activity.getApplicationContext());
        if (form.getSectionSpec(activity).isAutoCreateSectionInstance()) {
            return (sectionSpecDao.getSelectionType(form.getSectionSpecId()) == 2 && (!AdvancedFormActivity.sectionGroupingEnabled || activity.isInEditMode()));
        } else {
            Integer minEntries = form.getSectionSpec(activity).getMinEntries();
            if (minEntries != null) {
                int sectionCount = FormItem.countSectionInstances(activity.getDatabase(), form.getSectionSpecId());
                return (sectionCount > minEntries);
            } else {
                return true;
            }
        }
    }

    /**
     * True when FieldBasedSectionDao returns any field label entries for the section. Several
     * decisions use it: hiding Add, creating the multi forms button and failing validation when
     * the section has no instances.
     */
    public static boolean hasSavedValues(Context context, Long sectionSpecId) {
        FieldBasedSectionDao fieldBasedSectionDao = FieldBasedSectionDao.getInstance(context);
        HashMap<String, String> sectionFieldLabels = fieldBasedSectionDao.getSectionFieldLabels(sectionSpecId);
        return !sectionFieldLabels.isEmpty();
    }

    /**
     * Hands the section spec id and the first unused position to SectionFieldStore together with a
     * fixed description string.
     */
    private void deleteRemainingInstances(final DatabaseWrapper database, final long recordId,
                                          final int position) {
        SectionFieldStore sectionFieldStore = SectionFieldStore.getInstance(activity.getApplicationContext());
        sectionFieldStore.deleteFromInstance(database, recordId, form.getSectionSpecId(), position, "deleting remaining instances");
    }

    /**
     * Only sections with dependency criteria are affected. The form item is re-evaluated through
     * notifyItemChanged, and only if its visible-and-editable result changed does the activity
     * apply the new state and show or hide the section's item view.
     */
    private void syncExpandState() {
        if (!form.hasDependencyCriteria()) {
            return;
        }
        boolean before = form.isVisibleAndEditable(activity);
        activity.notifyItemChanged(form);
        boolean after = form.isVisibleAndEditable(activity);
        if (before != after) {
            activity.applyItemState(form, form.isVisibleAndEditable(activity));
            View sectionView = activity.getItemView(form);
            if (sectionView != null) {
                sectionView.setVisibility(form.isVisibleAndEditable(activity) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Both modes read the same label map: true returns the displayLabel entry or the default
     * button text, false returns the sectionFieldSpecId entry or an empty string. Missing and
     * empty entries are handled alike.
     */
    private String getMultiButtonLabel(Boolean isWork) {
        FieldBasedSectionDao fieldBasedSectionDao = FieldBasedSectionDao.getInstance(context);
        HashMap<String, String> sectionFieldLabels = fieldBasedSectionDao.getSectionFieldLabels(form.getSectionSpecId());
        String formWorkButton = null;
        String formButton = null;
        boolean isWorkButton;
        boolean isFormButton;
        if (isWork) {
            isWorkButton = sectionFieldLabels.containsKey("displayLabel");
            if (isWorkButton) {
                formWorkButton = sectionFieldLabels.get("displayLabel");
            }
            if (formWorkButton != null && !formWorkButton.isEmpty()) {
                return formWorkButton;
            } else {
                return "Add Multi Instances";
            }
        } else {
            isFormButton = sectionFieldLabels.containsKey("sectionFieldSpecId");
            if (isFormButton) {
                formButton = sectionFieldLabels.get("sectionFieldSpecId");
            }
            return formButton != null && !formButton.isEmpty() ? formButton : "";
        }
    }

    /**
     * Validates one instance by running matchesFilter on a helper for each of its fields, created
     * against the instance_layout of its card. Grouped instances are looked up inside their group
     * card, others directly under the section. If the card cannot be found, the exception is
     * ignored, instanceLayout stays null and the instance passes.
     */
    private boolean validateInstance(VisibilityState filter, FormItem instance) {
        List<FormItem> fields = FormItem.findItemsByInstance(activity.getDatabase(), form.getSectionSpecId(), instance.getSectionInstanceId());
        boolean hasMatches = true;
        Integer sectionGroupViewId = instance.getSectionGroupViewId();
        LinearLayout instanceLayout = null;
        try {
            if (sectionGroupViewId != null) {
                int sectionGroupView = instance.getSectionGroupViewId();
                CardView groupCard = findView().findViewById(sectionGroupView);
                CardView instanceCard = groupCard.findViewById(instance.getViewId());
                instanceLayout = instanceCard.findViewWithTag("instance_layout");

            } else {
                int instanceView = instance.getViewId();
                CardView instanceCard = findView().findViewById(instanceView);
                instanceLayout = instanceCard.findViewWithTag("instance_layout");
            }
        } catch (Exception ignored) {
        }
        if (instanceLayout != null) {
            for (FormItem field : fields) {
                FormField helper = ItemHelperFactory.createItemHelper(context, activity, instanceLayout, field);
                if (!helper.matchesFilter(filter)) {
                    hasMatches = false;
                }
            }
        }
        return hasMatches;
    }

}
