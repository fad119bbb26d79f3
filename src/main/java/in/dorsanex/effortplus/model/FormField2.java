/*
 * Holds one form field's specification and its current value, together with the Android views that
 * the form screen builds for it. The value is kept in two slots: id-typed fields keep it in
 * localValue and other fields keep it in remoteValue, and getValue and setValue pick the slot from
 * type at call time. Many settings are nullable wrappers; the is* methods turn them into plain
 * answers with fixed defaults. The dependency and criteria flags are written through setters by
 * code outside this class, and the views are transient, so Java serialization carries only spec
 * and value data.
 */
package in.dorsanex.effortplus.model;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FormField2 implements Serializable {

	protected Long fieldSpecId;
	protected Long fieldId;
	protected String label;
	protected Integer type;
	protected Boolean required;
	protected Boolean identifier;
	/**
	 * Outer map keyed by integer, each inner map going from string to string. It is stored apart
	 * from formulaFieldValues, and this class only stores and returns it.
	 */
	private HashMap<Integer, HashMap<String, String>> instanceFormulaFieldValues;
	protected Integer displayOrder;
	protected String typeExtra;
	protected String customEntityTypeExtra;
	private Integer textFieldMultiLineValue;
	private Boolean visibleForClient;
	/**
	 * The views are transient, so Java serialization skips them. A deserialized field has null
	 * views until screen code sets them again.
	 */
	protected transient ViewGroup layout;
	protected transient View subView;
	protected transient View defaultSubView;
	/**
	 * Primitive, so it reads 0 until setLastUpdatedTime is called.
	 */
	private long lastUpdatedTime;
	protected String fieldSpecUniqueId;
	protected transient View view;
	protected transient View viewMode;
	protected Long formSpecId;
	protected Boolean defaultField;
	/**
	 * setRemoteValue trims before storing. setValue writes this field without trimming, so it can
	 * hold surrounding spaces that getRemoteValue removes on read.
	 */
	protected String remoteValue;
	protected transient View errorView;
	/**
	 * Shared slot: getValue for id types, getReferenceId and getIdValue all read it, and setValue
	 * for id types, setReferenceId and setLocalValue all write it.
	 */
	protected String localValue;
	protected transient View labelView;
	protected Long localFormId;
	protected Long remoteFormId;
	protected Integer pageId;
	private Integer autofillFieldEditable;
	protected String selector;
	protected String formula;
	protected Integer subViewId;
	/**
	 * Null counts as expanded in isExpanded, the same as false.
	 */
	private Boolean collapsed;
	protected MediaValue file;
	private String empGroupIdsForWorkFields;
	private Integer editable;
	protected String typeExtraForm;
	private Integer remoteField;
	private Integer radioButtonCondition;
	private String radioButtonDefaultValue;
	protected transient View groupLayout;
	private FontSpec fieldFontSpec;
	private FontSpec labelFontSpec;
	private Long formFieldGroupSpecId;
	/**
	 * Read by isVisible, where null or any non-zero number means visible. fieldVisibility is a
	 * separate field and has no effect on isVisible.
	 */
	private Integer visible;
	private Boolean groupIdentifier;
	private HashMap<String, String> formulaFieldValues;
	protected Boolean computed;
	protected Boolean enabledBarcode;
	private Boolean searchableField;
	private Integer restrictToCaps;
	private Long maxValue;
	private Long minValue;
	private String validationExpr;
	private String validationErrorMsg;
	private Integer enableSpinnerCondition;
	private Integer fieldVisibility;
	private String dataSourceUrl;
	private String targetFieldExpression;
	/**
	 * Primitive, so it reads 0 until setDependencyType is called.
	 */
	private int dependencyType;
	private Integer decimalValueLimit;
	List<VisibilityCriteria> visibilityCriterias;
	List<FieldValidationCriteria> fieldValidationCriterias;
	List<FormFieldColorDependencyCriteria> formFieldsColorDependencyCriterias;
	private String errorMsg;
	private Boolean imageSizeEnabled;
	private Integer imageSize;
	private String groupExpression;
	protected Integer errorType;
	private Integer locationPickCondition;
	private Integer mediaPickFromGallery;
	private Boolean visibleForCreation;
	private Boolean useInComputed;
	private Long skeletonFormFieldSpecId;
	private Integer isGroupFieldSpec;
	/**
	 * Insertion-ordered map from a Long key to a list of nested FormField2 objects. Iterating it
	 * returns the entries in the order they were put in.
	 */
	private LinkedHashMap<Long, List<FormField2>> groupFieldsMap;

	String backgroundColor;
	/**
	 * Primitive, so an unset color reads as 0.
	 */
	int color;

	/**
	 * These flags are package-private and false until their setters are called. This class never
	 * computes them itself.
	 */
	boolean visibilityDependsOnOtherFields;
	boolean filteringDependsOnOtherFields;
	boolean formFilteringDependsOnOtherFields;
	boolean formFieldsColorDependsOnOwnFields;
	boolean formFieldsColorDependsOnOtherFields;

	/**
	 * Reverse direction of the flags above: each one marks that other fields read this field for
	 * visibility, filtering, form filtering or colour.
	 */
	boolean visibilityOfOtherFieldsDependsOnThis;
	boolean filteringOfOtherFieldsDependsOnThis;
	boolean formFilteringOfOtherFieldsDependsOnThis;
	boolean formFieldsColorDependsOfOtherFieldsDependsOnThis;
	/**
	 * Both criteria results start as false. A new instance therefore reports not visible and not
	 * enabled by criteria until the setters run.
	 */
	boolean isItVisibleByCriteria;
	boolean isItEnabledByCriteria;
	ArrayList<FormFilteringCriteria> formFilteringCriterias;
	/**
	 * Whether the form screen currently shows this field's row; screen state only.
	 */
	private transient boolean displayed;

	public MediaValue getFile() {
		return file;
	}

	public boolean isFormFieldsColorDependsOnOtherFields() {
		return formFieldsColorDependsOnOtherFields;
	}

	public void setImageSizeEnabled(Boolean imageSizeEnabled) {
		this.imageSizeEnabled = imageSizeEnabled;
	}

	public FontSpec getFieldFontSpec() {
		return fieldFontSpec;
	}

	public boolean isFormFieldsColorDependsOnOwnFields() {
		return formFieldsColorDependsOnOwnFields;
	}

	public void setInstanceFormulaFieldValues(
			HashMap<Integer, HashMap<String, String>> instanceFormulaFieldValues) {
		this.instanceFormulaFieldValues = instanceFormulaFieldValues;
	}

	public Long getFormFieldGroupSpecId() {
		return formFieldGroupSpecId;
	}

	public boolean isFormFilteringDependsOnOtherFields() {
		return formFilteringDependsOnOtherFields;
	}

	public void setIsGroupFieldSpec(Integer isGroupFieldSpec) {
		this.isGroupFieldSpec = isGroupFieldSpec;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
	 * field.
	 */
	public List<FormFieldColorDependencyCriteria> getFormFieldsColorDependencyCriterias() {
		return formFieldsColorDependencyCriterias;
	}

	public boolean isFormFilteringOfOtherFieldsDependsOnThis() {
		return formFilteringOfOtherFieldsDependsOnThis;
	}

	public void setItEnabledByCriteria(boolean isItEnabledByCriteria) {
		this.isItEnabledByCriteria = isItEnabledByCriteria;
	}

	public Long getFormSpecId() {
		return formSpecId;
	}

	public boolean isItEnabledByCriteria() {
		return isItEnabledByCriteria;
	}

	public void setItVisibleByCriteria(boolean isItVisibleByCriteria) {
		this.isItVisibleByCriteria = isItVisibleByCriteria;
	}

	public String getFormula() {
		return formula;
	}

	public boolean isItVisibleByCriteria() {
		return isItVisibleByCriteria;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the stored map itself, or null if it was never set.
	 */
	public HashMap<String, String> getFormulaFieldValues() {
		return formulaFieldValues;
	}

	public boolean isVisibilityDependsOnOtherFields() {
		return visibilityDependsOnOtherFields;
	}

	public void setLabelFontSpec(FontSpec labelFontSpec) {
		this.labelFontSpec = labelFontSpec;
	}

	public String getGroupExpression(){
		return groupExpression;
	}

	public boolean isVisibilityOfOtherFieldsDependsOnThis() {
		return visibilityOfOtherFieldsDependsOnThis;
	}

	public void setLabelView(View labelView) {
		this.labelView = labelView;
	}

	/**
	 * Null until setGroupFieldsMap is called. The map returned is the stored instance, so edits to
	 * it change this field.
	 */
	public LinkedHashMap<Long, List<FormField2>> getGroupFieldsMap(){
		return groupFieldsMap;
	}

	// A field without an explicit client visibility is treated as visible.
	public boolean isVisibleForClient() {
		// Null gives true, Boolean.TRUE gives true and Boolean.FALSE gives false.
		return visibleForClient == null || (visibleForClient != null && visibleForClient);
	}

	public void setLayout(ViewGroup layout) {
		this.layout = layout;
	}

	public View getGroupLayout() {
		return groupLayout;
	}

	public void setAutofillFieldEditable(Integer autofillFieldEditable) {
		this.autofillFieldEditable = autofillFieldEditable;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setLocalFormId(Long localFormId) {
		this.localFormId = localFormId;
	}

	public Integer getImageSize() {
		return imageSize;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public Boolean getImageSizeEnabled() {
		return imageSizeEnabled;
	}

	public void setCollapsed(Boolean collapsed) {
		this.collapsed = collapsed;
	}

	public void setLocalValue(String localValue) {
		this.localValue = localValue;
	}

	public HashMap<Integer, HashMap<String, String>> getInstanceFormulaFieldValues() {
		return instanceFormulaFieldValues;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLocationPickCondition(Integer locationPickCondition) {
		this.locationPickCondition = locationPickCondition;
	}

	public Integer getIsGroupFieldSpec() {
		return isGroupFieldSpec;
	}

	public void setComputed(Boolean computed) {
		this.computed = computed;
	}

	public void setMaxValue(Long maxValue) {
		this.maxValue = maxValue;
	}

	public String getLabel() {
		return label;
	}

	public void setCustomEntityTypeExtra(String customEntityTypeExtra) {
		this.customEntityTypeExtra = customEntityTypeExtra;
	}

	public void setMediaPickFromGallery(Integer mediaPickFromGallery) {
		this.mediaPickFromGallery = mediaPickFromGallery;
	}

	public FontSpec getLabelFontSpec() {
		return labelFontSpec;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public void setMinValue(Long minValue) {
		this.minValue = minValue;
	}

	public View getLabelView() {
		return labelView;
	}

	public void setDataSourceUrl(String dataSourceUrl) {
		this.dataSourceUrl = dataSourceUrl;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public ViewGroup getLayout() {
		return layout;
	}

	public void setDecimalValueLimit(Integer decimalValueLimit) {
		this.decimalValueLimit = decimalValueLimit;
	}

	public void setRadioButtonCondition(Integer radioButtonCondition) {
		this.radioButtonCondition = radioButtonCondition;
	}

	public Long getLocalFormId() {
		return localFormId;
	}

	public void setDefaultField(Boolean defaultField) {
		this.defaultField = defaultField;
	}

	public void setRadioButtonDefaultValue(String radioButtonDefaultValue) {
		this.radioButtonDefaultValue = radioButtonDefaultValue;
	}

	public String getLocalValue() {
		return localValue;
	}

	public void setDefaultSubView(View defaultSubView) {
		this.defaultSubView = defaultSubView;
	}

	public void setRemoteField(Integer remoteField) {
		this.remoteField = remoteField;
	}

	public Integer getLocationPickCondition() {
		return locationPickCondition;
	}

	public void setDependencyType(int dependencyType) {
		this.dependencyType = dependencyType;
	}

	public void setRemoteValue(String remoteValue) {
		// TextUtils.isEmpty is true for null and for "", so those values are stored unchanged,
		// while "  42 " is stored as "42".
		if (TextUtils.isEmpty(remoteValue)) {
			this.remoteValue = remoteValue;
		} else {
			this.remoteValue = remoteValue.trim();
		}
	}

	public Long getMaxValue() {
		return maxValue;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Integer getMediaPickFromGallery() {
		return mediaPickFromGallery;
	}

	public void setEditable(Integer editable) {
		this.editable = editable;
	}

	public void setRestrictToCaps(Integer restrictToCaps) {
		this.restrictToCaps = restrictToCaps;
	}

	public Long getMinValue() {
		return minValue;
	}

	public void setEmpGroupIdsForWorkFields(String empGroupIdsForWorkFields) {
		this.empGroupIdsForWorkFields = empGroupIdsForWorkFields;
	}

	public void setSearchableField(Boolean searchableField) {
		this.searchableField = searchableField;
	}

	public Integer getPageId() {
		return pageId;
	}

	public void setEnableSpinnerCondition(Integer enableSpinnerCondition) {
		this.enableSpinnerCondition = enableSpinnerCondition;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public Integer getRadioButtonCondition() {
		return radioButtonCondition;
	}

	public void setEnabledBarcode(Boolean enabledBarcode) {
		this.enabledBarcode = enabledBarcode;
	}

	public void setSkeletonFormFieldSpecId(Long skeletonFormFieldSpecId) {
		this.skeletonFormFieldSpecId = skeletonFormFieldSpecId;
	}

	public Integer getAutofillFieldEditable() {
		return autofillFieldEditable;
	}

	public String getRadioButtonDefaultValue() {
		return radioButtonDefaultValue;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setSubView(View subView) {
		this.subView = subView;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public Integer getRemoteField() {
		return remoteField;
	}

	public void setErrorType(Integer errorType) {
		this.errorType = errorType;
	}

	public void setSubViewId(Integer subViewId) {
		this.subViewId = subViewId;
	}

	public Boolean getCollapsed() {
		return collapsed;
	}

	public String getRemoteValue() {
		// Trims again on read, which covers values written untrimmed by setValue or directly by
		// subclasses. With a stored value of " 7 " this returns "7".
		if (TextUtils.isEmpty(remoteValue)) {
			return remoteValue;
		}
		return remoteValue.trim();
	}

	public void setErrorView(View errorView) {
		this.errorView = errorView;
	}

	public String getTargetFieldExpression() {
		return targetFieldExpression;
	}

	public void setTargetFieldExpression(String targetFieldExpression) {
		this.targetFieldExpression = targetFieldExpression;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Raw wrapper, which may be null. isRequired is the null-safe form.
	 */
	public Boolean getRequired() {
		return required;
	}

	/** Unset counts as not required. */
	public boolean isRequired() {
		// With required null this returns false, and it also returns false when required is
		// Boolean.FALSE.
		return required != null && required;
	}

	public void setGroupIdentifier(Boolean groupIdentifier) {
		this.groupIdentifier = groupIdentifier;
	}

	public void setTextFieldMultiLineValue(Integer textFieldMultiLineValue) {
		this.textFieldMultiLineValue = textFieldMultiLineValue;
	}

	public Boolean getComputed() {
		return computed;
	}

	public Integer getRestrictToCaps() {
		return restrictToCaps;
	}

	public void setFieldSpecId(Long fieldSpecId) {
		this.fieldSpecId = fieldSpecId;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getCustomEntityTypeExtra() {
		return customEntityTypeExtra;
	}

	public Boolean getSearchableField() {
		return searchableField;
	}

	public void setFieldSpecUniqueId(String fieldSpecUniqueId) {
		this.fieldSpecUniqueId = fieldSpecUniqueId;
	}

	public void setTypeExtra(String typeExtra) {
		this.typeExtra = typeExtra;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public String getSelector() {
		return selector;
	}

	public void setFieldValidationCriterias(List<FieldValidationCriteria> fieldValidationCriterias) {
		this.fieldValidationCriterias = fieldValidationCriterias;
	}

	public void setTypeExtraForm(String typeExtraForm) {
		this.typeExtraForm = typeExtraForm;
	}

	public void setFieldVisibility(Integer fieldVisibility) {
		this.fieldVisibility = fieldVisibility;
	}

	public void setUseInComputed(Boolean useInComputed) {
		this.useInComputed = useInComputed;
	}

	public String getDataSourceUrl() {
		return dataSourceUrl;
	}

	public Long getSkeletonFormFieldSpecId() {
		return skeletonFormFieldSpecId;
	}

	public void setFile(MediaValue file) {
		this.file = file;
	}

	public void setValidationErrorMsg(String validationErrorMsg) {
		this.validationErrorMsg = validationErrorMsg;
	}

	public Integer getDecimalValueLimit() {
		return decimalValueLimit;
	}

	public View getSubView() {
		return subView;
	}

	public void setFieldFontSpec(FontSpec fieldFontSpec) {
		this.fieldFontSpec = fieldFontSpec;
	}

	public void setValidationExpr(String validationExpr) {
		this.validationExpr = validationExpr;
	}

	public Boolean getDefaultField() {
		// Declared Boolean but never returns null, because an unset defaultField becomes false.
		return defaultField == null ? false : defaultField.booleanValue();
	}

	public Integer getSubViewId() {
		return subViewId;
	}

	public void setFilteringDependsOnOtherFields(boolean filteringDependsOnOtherFields) {
		this.filteringDependsOnOtherFields = filteringDependsOnOtherFields;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getDefaultSubView() {
		return defaultSubView;
	}

	public Integer getTextFieldMultiLineValue() {
		return textFieldMultiLineValue;
	}

	public void setFilteringOfOtherFieldsDependsOnThis(boolean filteringOfOtherFieldsDependsOnThis) {
		this.filteringOfOtherFieldsDependsOnThis = filteringOfOtherFieldsDependsOnThis;
	}

	public void setViewMode(View viewMode) {
		this.viewMode = viewMode;
	}

	public int getDependencyType() {
		return dependencyType;
	}

	public Integer getType() {
		return type;
	}

	public void setFormFieldGroupSpecId(Long formFieldGroupSpecId) {
		this.formFieldGroupSpecId = formFieldGroupSpecId;
	}

	public void setVisibilityCriterias(List<VisibilityCriteria> visibilityCriterias) {
		this.visibilityCriterias = visibilityCriterias;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public String getTypeExtra() {
		return typeExtra;
	}

	public void setFormFieldsColorDependencyCriterias(
			List<FormFieldColorDependencyCriteria> formFieldsColorDependencyCriterias) {
		this.formFieldsColorDependencyCriterias = formFieldsColorDependencyCriterias;
	}

	public void setVisibilityDependsOnOtherFields(boolean visibilityDependsOnOtherFields) {
		this.visibilityDependsOnOtherFields = visibilityDependsOnOtherFields;
	}

	public Integer getEditable() {
		return editable;
	}

	public String getTypeExtraForm() {
		return typeExtraForm;
	}

	public void setFormFieldsColorDependsOnOtherFields(boolean formFieldsColorDependsOnOtherFields) {
		this.formFieldsColorDependsOnOtherFields = formFieldsColorDependsOnOtherFields;
	}

	public void setVisibilityOfOtherFieldsDependsOnThis(boolean visibilityOfOtherFieldsDependsOnThis) {
		this.visibilityOfOtherFieldsDependsOnThis = visibilityOfOtherFieldsDependsOnThis;
	}

	public String getEmpGroupIdsForWorkFields() {
		return empGroupIdsForWorkFields;
	}

	public Boolean getUseInComputed() {
		return useInComputed;
	}

	public void setFormFieldsColorDependsOnOwnFields(boolean formFieldsColorDependsOnOwnFields) {
		this.formFieldsColorDependsOnOwnFields = formFieldsColorDependsOnOwnFields;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public Integer getEnableSpinnerCondition() {
		return enableSpinnerCondition;
	}

	public String getValidationErrorMsg() {
		return validationErrorMsg;
	}

	public void setFormFilteringDependsOnOtherFields(boolean formFilteringDependsOnOtherFields) {
		this.formFilteringDependsOnOtherFields = formFilteringDependsOnOtherFields;
	}

	public void setVisibleForClient(Boolean visibleForClient) {
		this.visibleForClient = visibleForClient;
	}

	public Boolean getEnabledBarcode() {
		return enabledBarcode;
	}

	public String getValidationExpr() {
		return validationExpr;
	}

	public void setFormFilteringOfOtherFieldsDependsOnThis(boolean formFilteringOfOtherFieldsDependsOnThis) {
		this.formFilteringOfOtherFieldsDependsOnThis = formFilteringOfOtherFieldsDependsOnThis;
	}

	public void setVisibleForCreation(Boolean visibleForCreation) {
		this.visibleForCreation = visibleForCreation;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public View getView() {
		return view;
	}

	public void setFormSpecId(Long formSpecId) {
		this.formSpecId = formSpecId;
	}

	public Integer getErrorType() {
		return errorType;
	}

	public View getViewMode() {
		return viewMode;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	@Override
	public String toString() {
		// Concatenates the views' own toString output and the whole groupFieldsMap, so nested
		// group fields are printed in turn. remoteValue is printed as stored, without the trim
		// that getRemoteValue applies.
		return "ViewField{fieldId=" + fieldId + ", formSpecId=" + formSpecId + ", fieldSpecId=" + fieldSpecId
				+ ", localFormId=" + localFormId + ", remoteFormId=" + remoteFormId + ", localValue='" + localValue
				+ "', remoteValue='" + remoteValue + "', label='" + label + "', type=" + type + ", identifier="
				+ identifier + ", required=" + required + ", displayOrder=" + displayOrder + ", layout=" + layout
				+ ", view=" + view + ", viewMode=" + viewMode + ", subView=" + subView + ", defaultSubView="
				+ defaultSubView + ", errorView=" + errorView + ", labelView=" + labelView + ", subViewId="
				+ subViewId + ", file=" + file + ", typeExtra='" + typeExtra + "', computed=" + computed
				+ ", enabledBarcode=" + enabledBarcode + ", formula='" + formula + "', selector='" + selector
				+ "', pageId=" + pageId + ", visible=" + visible + ", editable=" + editable + ", minValue="
				+ minValue + ", maxValue=" + maxValue + ", fieldSpecUniqueId='" + fieldSpecUniqueId
				+ "', defaultField=" + defaultField + ", formulaFieldValues=" + formulaFieldValues
				+ ", remoteField=" + remoteField + ", typeExtraForm='" + typeExtraForm
				+ "', autofillFieldEditable=" + autofillFieldEditable + ", fieldVisibility=" + fieldVisibility
				+ ", textFieldMultiLineValue=" + textFieldMultiLineValue + ", decimalValueLimit="
				+ decimalValueLimit + ", isItVisibleByCriteria=" + isItVisibleByCriteria
				+ ", isItEnabledByCriteria=" + isItEnabledByCriteria + ", visibilityDependsOnOtherFields="
				+ visibilityDependsOnOtherFields + ", filteringDependsOnOtherFields=" + filteringDependsOnOtherFields
				+ ", formFieldsColorDependsOnOwnFields=" + formFieldsColorDependsOnOwnFields
				+ ", formFieldsColorDependsOnOtherFields=" + formFieldsColorDependsOnOtherFields
				+ ", visibilityOfOtherFieldsDependsOnThis=" + visibilityOfOtherFieldsDependsOnThis
				+ ", filteringOfOtherFieldsDependsOnThis=" + filteringOfOtherFieldsDependsOnThis
				+ ", formFieldsColorDependsOfOtherFieldsDependsOnThis="
				+ formFieldsColorDependsOfOtherFieldsDependsOnThis + ", visibilityCriterias=" + visibilityCriterias
				+ ", fieldValidationCriterias=" + fieldValidationCriterias + ", formFieldsColorDependencyCriterias="
				+ formFieldsColorDependencyCriterias + ", color=" + color + ", backgroundColor='" + backgroundColor
				+ "', dependencyType=" + dependencyType + ", visibleForClient=" + visibleForClient
				+ ", skeletonFormFieldSpecId=" + skeletonFormFieldSpecId + ", dataSourceURL='" + dataSourceUrl
				+ "', errorMsg='" + errorMsg + "', mediaPickFromGallery=" + mediaPickFromGallery
				+ ", locationPickCondition=" + locationPickCondition + ", validationExpr='" + validationExpr
				+ "', validationErrorMsg='" + validationErrorMsg + "', imageSizeEnabled=" + imageSizeEnabled
				+ ", imageSize=" + imageSize + ", useInComputed=" + useInComputed + ", visibleForCreation="
				+ visibleForCreation + ", isGroupFieldSpec=" + isGroupFieldSpec + ", formFieldGroupSpecId="
				+ formFieldGroupSpecId + ", groupExpression='" + groupExpression + "', groupFieldsMap="
				+ groupFieldsMap + ", collapsed=" + collapsed + ", groupLayout=" + groupLayout
				+ ", radioButtonCondition=" + radioButtonCondition + ", radioButtonDefaultValue='"
				+ radioButtonDefaultValue + "', enableSpinnerCondition=" + enableSpinnerCondition
				+ ", searchableField=" + searchableField + ", targetFieldExpression='" + targetFieldExpression
				+ "', instanceFormulaFieldValues=" + instanceFormulaFieldValues
				+ ", formFilteringDependsOnOtherFields=" + formFilteringDependsOnOtherFields
				+ ", formFilteringOfOtherFieldsDependsOnThis=" + formFilteringOfOtherFieldsDependsOnThis
				+ ", formFilteringCriterias=" + formFilteringCriterias + ", restrictToCaps=" + restrictToCaps
				+ ", empGroupIdsForWorkFields=" + empGroupIdsForWorkFields + ", errorType=" + errorType
				+ ", labelFontSpec=" + labelFontSpec + ", filedFontSpec=" + fieldFontSpec
				+ ", customEntityTypeExtra=" + customEntityTypeExtra + ", fieldGroupIdentifier=" + groupIdentifier
				+ "}";
	}

	public View getErrorView() {
		return errorView;
	}

	public List<VisibilityCriteria> getVisibilityCriterias() {
		return visibilityCriterias;
	}

	public void setFormulaFieldValues(HashMap<String, String> formulaFieldValues) {
		this.formulaFieldValues = formulaFieldValues;
	}

	public Boolean getGroupIdentifier() {
		return groupIdentifier;
	}

	public Integer getVisible() {
		return visible;
	}

	public void setGroupExpression(String groupExpression) {
		this.groupExpression = groupExpression;
	}

	public Long getFieldSpecId() {
		return fieldSpecId;
	}

	public Boolean getVisibleForClient() {
		return visibleForClient;
	}

	public void setGroupFieldsMap(LinkedHashMap<Long, List<FormField2>> groupFieldsMap) {
		this.groupFieldsMap = groupFieldsMap;
	}

	public String getFieldSpecUniqueId() {
		return fieldSpecUniqueId;
	}

	public Boolean getVisibleForCreation() {
		return visibleForCreation;
	}

	public void setGroupLayout(View groupLayout) {
		this.groupLayout = groupLayout;
	}

	public List<FieldValidationCriteria> getFieldValidationCriterias() {
		return fieldValidationCriterias;
	}

	public boolean isFilteringDependsOnOtherFields() {
		return filteringDependsOnOtherFields;
	}

	public void setIdentifier(Boolean identifier) {
		this.identifier = identifier;
	}

	public Integer getFieldVisibility() {
		return fieldVisibility;
	}

	public boolean isFilteringOfOtherFieldsDependsOnThis() {
		return filteringOfOtherFieldsDependsOnThis;
	}

	public void setImageSize(Integer imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Alias for label, as is getFieldName.
	 */
	public String getName() {
		return label;
	}

	/** The field's value: the local id that a lookup-style field holds, else the remote value. */
	public void setValue(String value) {
		// Routing depends on type at the moment of the call, so type has to be set before the
		// value. If type changes between setValue and getValue, the read goes to the other slot.
		if (FieldSpec.isIdType(type)) {
			this.localValue = value;
		} else {
			this.remoteValue = value;
		}
	}

	/** Only an explicit 0 hides the field. */
	public boolean isVisible() {
		// A visible value of 0 returns false, while 1, 2 or null return true.
		return visible == null || visible != 0;
	}

	public Long getFieldId() {
		return fieldId;
	}

	/**
	 * Returns the local form id only. No remote form id is consulted.
	 */
	public Long getFormId() {
		return localFormId;
	}

	/**
	 * Alias for selector.
	 */
	public String getFieldKey() {
		return selector;
	}

	public String getFieldName() {
		return label;
	}

	public String getValue() {
		// Reads the same slot that setValue writes. For a non-id type it returns remoteValue
		// without the trim that getRemoteValue applies, so the two methods can differ, for example
		// "a " against "a".
		return FieldSpec.isIdType(type) ? localValue : remoteValue;
	}

	/** The local id that an id-typed field (customer, entity, employee) holds. */
	public String getReferenceId() {
		// Reads localValue whatever the type is. For a non-id type this is not the value that
		// getValue returns.
		return localValue;
	}

	/**
	 * Writes localValue regardless of type. For a non-id type, a later getValue call does not see
	 * this write.
	 */
	public void setReferenceId(String referenceId) {
		this.localValue = referenceId;
	}

	public String getIdValue() {
		return localValue;
	}

	public boolean isSearchable() {
		// Only Boolean.TRUE counts. Null and Boolean.FALSE both return false.
		return searchableField != null && searchableField;
	}

	public View getInputView() {
		// Alias for view, the same object that getView returns.
		return view;
	}

	public View getGroupView() {
		return groupLayout;
	}

	public Boolean getIdentifier() {
		return identifier;
	}

	/** A group field spec repeats its fields once per group row. */
	public boolean isRepeatable() {
		// Only the exact value 1 marks a group spec. The values 0, 2 and null all return false.
		return isGroupFieldSpec != null && isGroupFieldSpec == 1;
	}

	/** True when the field has validation criteria of its own. */
	public Boolean getValidationEnabled() {
		// Never returns null. A null list and an empty list both give false.
		return fieldValidationCriterias != null && !fieldValidationCriterias.isEmpty();
	}

	public boolean isDisplayed() {
		// Transient, so it is false again after deserialization.
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	/** A field is expanded unless it is collapsed. */
	public Boolean isExpanded() {
		// With collapsed null or FALSE this returns true; with collapsed TRUE it returns false.
		return collapsed == null || !collapsed;
	}

	public void setExpanded(boolean expanded) {
		// Always stores a non-null Boolean. After this call, getCollapsed no longer returns null.
		this.collapsed = !expanded;
	}
}
