/*
 * Extends FieldSpec for fields that sit inside a form section, adding the section id, the initial
 * and skeleton section field ids, and a values filter. fromJson builds an instance through
 * populateFromJson, which lets FieldSpec fill the shared fields and then replaces the id with one
 * from a section-specific key. toContentValues starts from FieldSpec's map, strips a fixed set of
 * inherited columns and adds the section columns. populateFromCursor fills both the inherited and
 * the own fields itself from a fixed column layout.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class SectionFieldSpec extends FieldSpec implements Serializable {
	public final static Integer DEFAULT_FILTER_VALUE = 1;
	private Long sectionSpecId;
	private Long initialFormSectionFieldSpecId;
	private Long skeletonFormSectionFieldSpecId;
	private Integer valuesFilter;

	/**
	 * The instance is created first and then passed to populateFromJson, so the override below,
	 * not FieldSpec's version alone, fills it.
	 */
	public static SectionFieldSpec fromJson(JSONObject data, Context context)
			throws JSONException {
		SectionFieldSpec dto = new SectionFieldSpec();
		dto.populateFromJson(data, context);
		return dto;
	}
	/**
	 * Removes eleven keys that FieldSpec's toContentValues may have put, so the returned map
	 * carries none of them. Removing a key that is absent does nothing.
	 */
	private void removeHiddenColumns(ContentValues contentValues) {
		contentValues.remove("visible_for_creation");
		contentValues.remove("visible_for_client");
		contentValues.remove("is_group_field_spec");
		contentValues.remove("form_field_group_spec_id");
		contentValues.remove("group_expression");
		contentValues.remove("page_id");
		contentValues.remove("initial_form_field_spec_id");
		contentValues.remove("skeleton_form_field_spec_id");
		contentValues.remove("searchable_field");
		contentValues.remove("reminder_config_enabled");
		contentValues.remove("reminder_remarks_field");
	}

	@Override
	public void populateFromJson(JSONObject data, Context context)
			throws JSONException {
		// Runs first, so the section fields set below and the id replaced at the end are not
		// overwritten by FieldSpec's parsing.
		super.populateFromJson(data, context);
		sectionSpecId = AppUtils.getJsonLong(data, "sectionSpecId");

		initialFormSectionFieldSpecId = AppUtils
				.getJsonLong(data, "initialFormSectionFieldSpecId");
		skeletonFormSectionFieldSpecId = AppUtils.getJsonLong(data,
				"skeletonFormSectionFieldSpecId");
		valuesFilter = AppUtils.getJsonInteger(data, "valuesFilter");

		// section fields carry their id under a separate key
		this.fieldSpecId = AppUtils.getJsonLong(data,
				"sectionFieldSpecId");
	}

	public Long getSectionSpecId() {
		return sectionSpecId;
	}

	public Integer getValuesFilter() {
		return valuesFilter;
	}

	@Override
	public ContentValues toContentValues(ContentValues contentValues) {
		// The order matters. FieldSpec fills the map first, removeHiddenColumns then drops the
		// inherited keys, and only after that are the section columns added, so none of them can
		// be removed.
		contentValues = super.toContentValues(contentValues);
		removeHiddenColumns(contentValues);
		AppUtils.putLong(contentValues, "section_spec_id",
				sectionSpecId);
		AppUtils.putLong(contentValues,
				"initial_form_section_field_spec_id",
				initialFormSectionFieldSpecId);
		AppUtils.putLong(contentValues,
				"skeleton_form_section_field_spec_id",
				skeletonFormSectionFieldSpecId);
		AppUtils.putInteger(contentValues,
				"values_filter",
				valuesFilter);
		return contentValues;
	}

	@Override
	public String toString() {
		return "SectionFieldSpec{" + super.toString() + ", sectionSpecId="
				+ sectionSpecId
				+ ", initialFormSectionFieldSpecId="
				+ initialFormSectionFieldSpecId
				+ ", skeletonFormSectionFieldSpecId="
				+ skeletonFormSectionFieldSpecId + ", valuesFilter="
				+ valuesFilter
				+ '}';
	}

	/**
	 * Does not call FieldSpec's version; every inherited and own field is set here from positions
	 * 0 to 51. The projection must supply all of them in exactly this order, because a column
	 * added or dropped anywhere shifts every later index.
	 */
	@Override
	public void populateFromCursor(Cursor cursor) {
		fieldSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
		formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
		fieldLabel = cursor.getString(2);
		fieldType = cursor.isNull(3) ? null : cursor.getInt(3);
		identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor
				.getString(4));
		required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor
				.getString(5));
		displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
		fieldTypeExtra = cursor.getString(7);
		fieldSelector = cursor.getString(8);
		// Selectors and formulas are kept in upper case, so "a+b" becomes "A+B". Null and empty
		// strings are left as they are.
		if (!TextUtils.isEmpty(fieldSelector)) {
			fieldSelector = fieldSelector.toUpperCase();
		}
		computedField = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor
				.getString(9));
		formula = cursor.getString(10);
		if (!TextUtils.isEmpty(formula)) {
			formula = formula.toUpperCase();
		}
		sectionSpecId = cursor.isNull(11) ? null : cursor.getLong(11);
		uniqueId = cursor.getString(12);
		pickDiffCustomer = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
		// Unlike the Integer fields guarded by isNull, visible, editable and the other plain
		// getInt reads below take whatever the cursor returns for a NULL column.
		visible = cursor.getInt(14);
		editable = cursor.getInt(15);
		minValue = cursor.isNull(16) ? null : cursor.getLong(16);
		maxValue = cursor.isNull(17) ? null : cursor.getLong(17);
		defaultField = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor
				.getString(18));
		initialFormSectionFieldSpecId = cursor.isNull(19) ? null : cursor
				.getLong(19);
		skeletonFormSectionFieldSpecId = cursor.isNull(20) ? null : cursor
				.getLong(20);
		remoteField = cursor.getInt(21);
		fieldTypeExtraForm = cursor.getString(22);
		mediaPickCondition = cursor.isNull(23) ? null : cursor.getInt(23);
		locationPickCondition = cursor.isNull(24) ? null : cursor.getInt(24);
		validationExpr = cursor.getString(25);
		validationErrorMsg = cursor.getString(26);
		imageSizeEnabled = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
		imageSize = cursor.getInt(28);
		radioButtonCondition = cursor.isNull(29) ? null : cursor.getInt(29);
		radioButtonDefaultValue = cursor.getString(30);
		enableSpinnerCondition = cursor.isNull(31) ? null : cursor.getInt(31);
		// The modification time is stored as text and parsed with DateUtils2.parseDate. A NULL
		// column gives a null date without calling the parser.
		serverModificationTime = cursor.isNull(32) ? null : DateUtils2.parseDate(cursor.getString(32));
		textFieldMultiLineValue = cursor.getInt(33);
		decimalValueLimit = cursor.getInt(34);
		valuesFilter = cursor.getInt(35);
		updateFormAsProcessed = cursor.getInt(36);
		restrictToCaps = cursor.getInt(37);
		otpExpiryTimeInSeconds = cursor.isNull(38) ? null : cursor.getInt(38);
		noOfOtpDigits = cursor.isNull(39) ? null : cursor.getInt(39);
		readOnlyCondition = cursor.isNull(40) ? null : cursor.getInt(40);
		// For a NULL column, simpleSearch, functionField and restrictDataFromMobile fall back to
		// false rather than null. Like the other flags, they read true only for a case-insensitive
		// "true".
		simpleSearch = cursor.isNull(41)? false : Boolean.parseBoolean(cursor.getString(41));
		pickEmployeesFromGroupIds = cursor.getString(42);
		// Index 43 is skipped, so column 43 must still be present in the projection for the later
		// indices to line up.
		fieldTypeExtraCustomEntity = cursor.getString(44);
		fieldLabelFontId = cursor.isNull(45) ? null : cursor.getLong(45);
		fieldValueFontId = cursor.isNull(46) ? null : cursor.getLong(46);
		guidField = cursor.getInt(47);
		readDataFromBluetoothWeight = cursor.getInt(48);
		functionField = cursor.isNull(49)?false : Boolean.parseBoolean(cursor.getString(49));
		functionName = cursor.isNull(50)?null : cursor.getString(50);
		restrictDataFromMobile = cursor.isNull(51)?false:Boolean.parseBoolean(cursor.getString(51));
	}
}
