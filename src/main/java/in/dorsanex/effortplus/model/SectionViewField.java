/*
 * Holds one form section's spec data and its runtime state. This covers the spec id, the title,
 * the entry limits, an instance id, two ordered maps keyed by Integer (one to lists of
 * SectionViewField, one to View), and the category, group and orientation settings. It extends
 * FormField2 and overrides the parent's background, collapse, dependency, color-dependency and
 * view accessors so they work on this class's own copies. The View references are transient, so
 * Java serialization skips them; they come back null after deserialization and must be set again
 * before use.
 */
package in.dorsanex.effortplus.model;

import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Section entry of a form. Several fields shadow the parent's state under new names, such as
 * collapsed2, view2 and backgroundColor2, and the overridden getters and setters use only these
 * copies, except setTargetFieldExpression, which also updates the parent. Other state kept in
 * FormField2's own fields is therefore not seen through this class.
 */
public class SectionViewField extends FormField2 implements Serializable {

    private Long sectionSpecId;
    private String sectionTitle;
    /**
     * Boxed and possibly null. They are stored as given, and nothing here ties them to each other
     * or to the number of entries in instanceFieldsMap.
     */
    private Integer minEntries;
    private Integer maxEntries;
    private Integer sectionInstanceId;
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order entries were added.
     * getInstanceFieldsMap, getGroupedFields, getSections and getSectionInstances all return this
     * same map object, so a change made through any of them shows through the others.
     */
    private LinkedHashMap<Integer, List<SectionViewField>> instanceFieldsMap;
    /**
     * Transient because Android views are not Serializable. Its keys are whatever the caller of
     * setInstanceFieldsViewMap put in; this class does not match them against instanceFieldsMap.
     */
    protected transient LinkedHashMap<Integer, View> instanceFieldsViewMap;
    private Boolean collapsed2;
    private Boolean instanceNumbering, autoCreateSectionInstance, sectionOrientationHorizontal;
    private String autoCreateFieldTypeExtra;
    protected transient ViewGroup sectionHorizontalLayoutView;
    protected transient View view2, viewMode2;

    /**
     * These have package access, so code in the same package can change them directly, bypassing
     * the overridden setters.
     */
    String backgroundColor2;
    /**
     * A primitive that stays 0 until setDependencyType is called here, whatever the parent holds.
     */
    private int dependencyType2;
    /**
     * Within this class it is read only by toString; the parent receives the same value through
     * super.
     */
    private String targetFieldExpression3;
    private String groupByCategories;
    private Boolean manualSelection;
    /**
     * Both lists are stored and returned as the same reference, without copying, so a caller's
     * later changes to a list show up here.
     */
    private ArrayList<EntityGroup> sectionGroups;
    private ArrayList<EntityCategory> categories;

    boolean formFieldsColorDependsOnOwnFields2;
    boolean formFieldsColorDependsOnOtherFields2;
    List<FormFieldColorDependencyCriteria> formFieldsColorDependencyCriterias2;
    private Integer valuesFilter;

    /**
     * Returns this class's copy, which is false until the matching setter here is called.
     */
    @Override
    public boolean isFormFieldsColorDependsOnOtherFields() {
        return formFieldsColorDependsOnOtherFields2;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    @Override
    public boolean isFormFieldsColorDependsOnOwnFields() {
        return formFieldsColorDependsOnOwnFields2;
    }

    public Integer getMinEntries() {
        return minEntries;
    }

    public ArrayList<EntityGroup> getSectionGroups() {
        return sectionGroups;
    }

    @Override
    public List<FormFieldColorDependencyCriteria> getFormFieldsColorDependencyCriterias() {
        return formFieldsColorDependencyCriterias2;
    }

    public ViewGroup getSectionHorizontalLayoutView() {
        return sectionHorizontalLayoutView;
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    public Boolean getSectionOrientationHorizontal() {
        return sectionOrientationHorizontal;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public Integer getValuesFilter() {
        return valuesFilter;
    }

    public void setAutoCreateFieldTypeExtra(String autoCreateFieldTypeExtra) {
        this.autoCreateFieldTypeExtra = autoCreateFieldTypeExtra;
    }

    /**
     * Does not call super, so the parent's own background color is left unchanged.
     */
    @Override
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor2 = backgroundColor;
    }

    public void setAutoCreateSectionInstance(Boolean autoCreateSectionInstance) {
        this.autoCreateSectionInstance = autoCreateSectionInstance;
    }

    @Override
    public void setCollapsed(Boolean collapsed) {
        this.collapsed2 = collapsed;
    }

    public void setCategories(ArrayList<EntityCategory> categories) {
        this.categories = categories;
    }

    public void setGroupByCategories(String groupByCategories) {
        this.groupByCategories = groupByCategories;
    }

    public void setInstanceFieldsMap(LinkedHashMap<Integer, List<SectionViewField>> instanceFieldsMap) {
        this.instanceFieldsMap = instanceFieldsMap;
    }

    public void setInstanceFieldsViewMap(LinkedHashMap<Integer, View> instanceFieldsViewMap) {
        this.instanceFieldsViewMap = instanceFieldsViewMap;
    }

    public void setInstanceNumbering(Boolean instanceNumbering) {
        this.instanceNumbering = instanceNumbering;
    }

    public void setManualSelection(Boolean manualSelection) {
        this.manualSelection = manualSelection;
    }

    public void setMaxEntries(Integer maxEntries) {
        this.maxEntries = maxEntries;
    }

    public void setMinEntries(Integer minEntries) {
        this.minEntries = minEntries;
    }

    public void setSectionGroups(ArrayList<EntityGroup> sectionGroups) {
        this.sectionGroups = sectionGroups;
    }

    @Override
    public void setDependencyType(int dependencyType) {
        this.dependencyType2 = dependencyType;
    }


    public void setSectionHorizontalLayoutView(ViewGroup sectionHorizontalLayoutView) {
        this.sectionHorizontalLayoutView = sectionHorizontalLayoutView;
    }

    public void setSectionInstanceId(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public void setSectionOrientationHorizontal(Boolean sectionOrientationHorizontal) {
        this.sectionOrientationHorizontal = sectionOrientationHorizontal;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setValuesFilter(Integer valuesFilter) {
        this.valuesFilter = valuesFilter;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor2;
    }

    @Override
    public Boolean getCollapsed() {
        return collapsed2;
    }

    /**
     * Unlike the other overrides, this also passes the value to the parent, so the parent's state
     * and this class's toString both show the new expression.
     */
    @Override
    public void setTargetFieldExpression(String targetFieldExpression) {
        this.targetFieldExpression3 = targetFieldExpression;
        super.setTargetFieldExpression(targetFieldExpression);
    }

    @Override
    public void setView(View view) {
        this.view2 = view;
    }

    @Override
    public void setViewMode(View viewMode) {
        this.viewMode2 = viewMode;
    }

    @Override
    public int getDependencyType () {
        return dependencyType2;
    }

    @Override
    public void setFormFieldsColorDependencyCriterias(List<FormFieldColorDependencyCriteria> formFieldsColorDependencyCriterias) {
        this.formFieldsColorDependencyCriterias2 = formFieldsColorDependencyCriterias;
    }

    @Override
    public void setFormFieldsColorDependsOnOtherFields(boolean formFieldsColorDependsOnOtherFields) {
        this.formFieldsColorDependsOnOtherFields2 = formFieldsColorDependsOnOtherFields;
    }

    @Override
    public void setFormFieldsColorDependsOnOwnFields(boolean formFieldsColorDependsOnOwnFields) {
        this.formFieldsColorDependsOnOwnFields2 = formFieldsColorDependsOnOwnFields;
    }

    /**
     * Returns only the view stored through this class's setView.
     */
    @Override
    public View getView() {
        return view2;
    }

    public String getAutoCreateFieldTypeExtra() {
        return autoCreateFieldTypeExtra;
    }

    @Override
    public View getViewMode() {
        return viewMode2;
    }

    public Boolean getAutoCreateSectionInstance() {
        return autoCreateSectionInstance;
    }

    public ArrayList<EntityCategory> getCategories() {
        return categories;
    }

    public String getGroupByCategories() {
        return groupByCategories;
    }

    public LinkedHashMap<Integer, List<SectionViewField>> getInstanceFieldsMap() {
        return instanceFieldsMap;
    }

    public LinkedHashMap<Integer, View> getInstanceFieldsViewMap() {
        return instanceFieldsViewMap;
    }

    public Boolean getInstanceNumbering() {
        return instanceNumbering;
    }

    public Boolean getManualSelection() {
        return manualSelection;
    }

    /**
     * Labels drop the suffixes of the shadow fields. Nested instance fields and views are printed
     * through their own toString, so a section with many entries produces long output.
     */
    @Override
    public String toString() {
        return "SectionViewField{" +
                "sectionSpecId=" + sectionSpecId +
                ", sectionTitle='" + sectionTitle + '\'' +
                ", minEntries=" + minEntries +
                ", maxEntries=" + maxEntries +
                ", sectionInstanceId=" + sectionInstanceId +
                ", instanceFieldsMap=" + instanceFieldsMap +
                ", instanceFieldsViewMap=" + instanceFieldsViewMap +
                ", collapsed=" + collapsed2 +
                ", instanceNumbering=" + instanceNumbering +
                ", autoCreateFieldTypeExtra='" + autoCreateFieldTypeExtra + '\'' +
                ", autoCreateSectionInstance=" + autoCreateSectionInstance +
                ", sectionOrientationHorizontal=" + sectionOrientationHorizontal +
                ", sectionHorizontalLayoutView=" + sectionHorizontalLayoutView +
                ", view=" + view2 +
                ", viewMode=" + viewMode2 +
                ", backgroundColor='" + backgroundColor2 + '\'' +
                ", dependencyType=" + dependencyType2 +
                ", targetFieldExpression='" + targetFieldExpression3 + '\'' +
                ", groupByCategories='" + groupByCategories + '\'' +
                ", manualSelection=" + manualSelection +
                ", sectionGroups=" + sectionGroups +
                ", categories=" + categories +
                ", formFieldsColorDependsOnOwnFields=" + formFieldsColorDependsOnOwnFields2 +
                ", formFieldsColorDependsOnOtherFields=" + formFieldsColorDependsOnOtherFields2 +
                ", formFieldsColorDependencyCriterias=" + formFieldsColorDependencyCriterias2 +
                ", valuesFilter=" + valuesFilter +
                '}';
    }

    /**
     * Same map as getInstanceFieldsMap and getSectionInstances, returned without copying.
     */
    public LinkedHashMap<Integer, List<SectionViewField>> getGroupedFields() {
        return instanceFieldsMap;
    }

    public LinkedHashMap<Integer, List<SectionViewField>> getSections() {
        return instanceFieldsMap;
    }

    public LinkedHashMap<Integer, List<SectionViewField>> getSectionInstances() {
        return instanceFieldsMap;
    }
}
