/*
 * Describes one summary parameter of a mobile app tool's response: its name, type, default value,
 * display type, and the paths to its value in the full and the filtered response. The same eleven
 * fields travel three ways. fromJson reads them from server keys, toContentValues writes them
 * under column names, and loadFromCursor reads them back by column position. The cursor query's
 * column order must therefore stay in step with the field order used here.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class MobileAppToolResponseParamSummary implements Serializable {
	private Long summaryId;
	private Long mobileAppToolId;
	private Integer paramType;
	private String paramName;
	private String paramDefaultValue;
	private String paramValuePathInResponse;
	private Integer summaryParamOrder;
	private Boolean repetitive;
	private String paramValuePathInFilteredResponse;
	private Integer paramValueDisplayType;
	private String displayTypeExtra;

	/**
	 * The id is read from the key MobileAppToolResponseParamSummaryId, not id. Unlike
	 * JobDto.fromJson, no null check is made on data.
	 */
	public static MobileAppToolResponseParamSummary fromJson(JSONObject data,
			Context context) {
		MobileAppToolResponseParamSummary dto = new MobileAppToolResponseParamSummary();
		dto.summaryId = AppUtils.getJsonLong(data,
				"MobileAppToolResponseParamSummaryId");
		dto.mobileAppToolId = AppUtils.getJsonLong(data, "mobileAppToolId");
		dto.paramType = AppUtils.getJsonInteger(data, "paramType");
		dto.paramName = AppUtils.getJsonString(data, "paramName");
		dto.paramDefaultValue = AppUtils.getJsonString(data, "paramDefaultValue");
		dto.paramValuePathInResponse = AppUtils.getJsonString(data,
				"paramValuePathInResponse");
		dto.summaryParamOrder = AppUtils
				.getJsonInteger(data, "summaryParamOrder");
		dto.repetitive = AppUtils.getJsonBoolean(data, "repetitive");
		dto.paramValuePathInFilteredResponse = AppUtils
				.getJsonString(data, "paramValuePathInFilteredResponse");
		dto.paramValueDisplayType = AppUtils.getJsonInteger(data, "paramValueDisplayType");
		dto.displayTypeExtra = AppUtils.getJsonString(data, "displayTypeExtra");
		return dto;
	}


	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// _id is written only when the id is known, so a summary without an id adds no _id key to
		// the map.
		if (summaryId != null) {
			contentValues.put("_id", summaryId);
		}

		AppUtils.putLong(contentValues,
				"mobile_app_tool_id",
				mobileAppToolId);
		AppUtils.putInteger(contentValues,
				"param_type",
				paramType);
		AppUtils.putString(contentValues,
				"param_name",
				paramName);
		AppUtils.putString(contentValues,
				"param_default_value",
				paramDefaultValue);
		AppUtils.putString(
				contentValues,
				"param_value_path_in_response",
				paramValuePathInResponse);
		// The keys summery_param_order and is_repetititve are used as they stand. They must keep
		// matching the column names of whichever table receives this map.
		AppUtils.putInteger(contentValues,
				"summery_param_order",
				summaryParamOrder);
		AppUtils.putBoolean(contentValues,
				"is_repetititve",
				repetitive);
		AppUtils.putString(
				contentValues,
				"param_value_path_in_filtered_response",
				paramValuePathInFilteredResponse);
		AppUtils.putInteger(contentValues,
				"param_value_display_type",
				paramValueDisplayType);
		AppUtils.putString(
				contentValues,
				"display_type_extra",
				displayTypeExtra);
		return contentValues;
	}

	public String getDisplayTypeExtra() {
		return displayTypeExtra;
	}

	public Long getSummaryId() {
		return summaryId;
	}

	public String getParamDefaultValue() {
		return paramDefaultValue;
	}

	public String getParamName() {
		return paramName;
	}

	public Integer getParamType() {
		return paramType;
	}

	public Integer getParamValueDisplayType() {
		return paramValueDisplayType;
	}

	public String getParamValuePathInFilteredResponse() {
		return paramValuePathInFilteredResponse;
	}

	public String getParamValuePathInResponse() {
		return paramValuePathInResponse;
	}

	public Boolean getRepetitive() {
		return repetitive;
	}

	/**
	 * Reads eleven columns, 0 to 10, in the order the fields are declared. Numeric and boolean
	 * columns are checked with isNull, while the five text columns are read with getString
	 * directly.
	 */
	public void loadFromCursor(Cursor cursor) {
		summaryId = cursor.isNull(0) ? null : cursor.getLong(0);
		mobileAppToolId = cursor.isNull(1) ? null : cursor.getLong(1);
		paramType = cursor.isNull(2) ? null : cursor.getInt(2);
		paramName = cursor.getString(3);
		paramDefaultValue = cursor.getString(4);
		paramValuePathInResponse = cursor.getString(5);
		summaryParamOrder = cursor.isNull(6) ? null : cursor.getInt(6);
		// repetitive is stored as text, and only a case-insensitive "true" reads as true. Any
		// other value, such as "1", reads as false.
		repetitive = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor
				.getString(7));
		paramValuePathInFilteredResponse = cursor.getString(8);
		paramValueDisplayType = cursor.isNull(9) ? null : cursor.getInt(9);
		displayTypeExtra = cursor.getString(10);
	}

	/**
	 * This is the only setter, letting a caller replace the display type after the object has been
	 * loaded.
	 */
	public void setParamValueDisplayType(Integer paramValueDisplayType) {
		this.paramValueDisplayType = paramValueDisplayType;
	}

	/**
	 * Text fields are wrapped in single quotes, so an empty string shows as '' and stands apart
	 * from null. displayTypeExtra is the one text field printed without quotes.
	 */
	@Override
	public String toString() {
		return "MobileAppToolResponseParamSummaryDto{" + "id=" + summaryId
				+ ", mobileAppToolId=" + mobileAppToolId + ", paramType="
				+ paramType + ", paramName='" + paramName
				+ '\'' + ", paramDefaultValue='" + paramDefaultValue
				+ '\'' + ", paramValuePathInResponse='"
				+ paramValuePathInResponse + '\'' + ", summaryParamOrder="
				+ summaryParamOrder + ", repetitive=" + repetitive
				+ ", paramValuePathInFilteredResponse='"
				+ paramValuePathInFilteredResponse + '\''
				+ ", paramValueDisplayType=" + paramValueDisplayType
				+ ", displayTypeExtra=" + displayTypeExtra + '}';
	}
}
