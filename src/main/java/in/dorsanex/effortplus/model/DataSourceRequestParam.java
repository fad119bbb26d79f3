/*
 * Converts a data source request parameter between three forms: a JSON object (fromJson), a
 * ContentValues map (toContentValues) and a database cursor row (readFromCursor). The JSON keys
 * use camelCase and the ContentValues keys use snake_case column names. The cursor reader goes by
 * fixed column positions rather than names, so the query that produced the cursor must return its
 * columns in that order. The getters expose only some of the fields.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class DataSourceRequestParam implements Serializable {

  private Long dataSourceRequestParamId;
  private Long formSpecDataSourceId;
  private String paramName;
  private String paramText;
  private Boolean isListItem;
  private String fieldSpecUniqueId;
  private Long entityFieldSpecId;
  private Long entitySpecId;
  private Boolean isStatic;
  private Long fieldType;

  /**
   * Each field is filled through an AppUtils helper keyed by the JSON name. The context argument
   * is not read here.
   */
  public static DataSourceRequestParam fromJson(JSONObject json, Context context) {
    DataSourceRequestParam dataSourceRequestParam = new DataSourceRequestParam();
    dataSourceRequestParam.dataSourceRequestParamId = AppUtils.optLong(json, "dataSourceRequestParamId");
    dataSourceRequestParam.formSpecDataSourceId = AppUtils.optLong(json, "formSpecDataSourceId");
    dataSourceRequestParam.paramName = AppUtils.optString(json, "paramName");
    dataSourceRequestParam.paramText = AppUtils.optString(json, "paramText");
    dataSourceRequestParam.isListItem = AppUtils.optBoolean(json, "isListItem");
    dataSourceRequestParam.fieldSpecUniqueId = AppUtils.optString(json, "fieldSpecUniqueId");
    dataSourceRequestParam.entityFieldSpecId = AppUtils.optLong(json, "entityFieldSpecId");
    dataSourceRequestParam.entitySpecId = AppUtils.optLong(json, "entitySpecId");
    dataSourceRequestParam.isStatic = AppUtils.optBoolean(json, "isStatic");
    dataSourceRequestParam.fieldType = AppUtils.optLong(json, "fieldType");
    return dataSourceRequestParam;
  }

  /**
   * Writes into the caller's map when one is given, so fields can be added to an existing map, or
   * into a new map when the argument is null. The map is returned in both cases.
   */
  public ContentValues toContentValues(ContentValues values) {
    if (values == null) {
      values = new ContentValues();
    }
    // When the id is null, "_id" is left out instead of being stored as null.
    if (this.dataSourceRequestParamId != null) {
      values.put("_id", this.dataSourceRequestParamId);
    }
    AppUtils.putLong(values, "form_spec_data_source_id", this.formSpecDataSourceId);
    AppUtils.putString(values, "param_name", this.paramName);
    AppUtils.putString(values, "param_text", this.paramText);
    AppUtils.putBoolean(values, "is_list_item", this.isListItem);
    AppUtils.putString(values, "field_spec_unique_id", this.fieldSpecUniqueId);
    AppUtils.putLong(values, "entity_field_spec_id", this.entityFieldSpecId);
    AppUtils.putLong(values, "entity_spec_id", this.entitySpecId);
    AppUtils.putBoolean(values, "is_static", this.isStatic);
    AppUtils.putLong(values, "field_type", this.fieldType);
    return values;
  }

  public String getFieldSpecUniqueId() {
    return this.fieldSpecUniqueId;
  }

  public Long getFieldType() {
    return this.fieldType;
  }

  public Long getDataSourceRequestParamId() {
    return this.dataSourceRequestParamId;
  }

  public Boolean getIsStatic() {
    return this.isStatic;
  }

  public String getParamName() {
    return this.paramName;
  }

  public String getParamText() {
    return this.paramText;
  }

  /**
   * Null-safe form of getIsStatic: a missing flag counts as false, while getIsStatic would return
   * null.
   */
  public boolean isStatic() {
    return this.isStatic != null && this.isStatic;
  }

  /**
   * Expected column positions: 0 id, 1 form spec data source id, 2 param name, 3 param text, 4
   * list-item flag, 5 field spec unique id, 6 entity field spec id, 7 entity spec id, 8 static
   * flag, 9 field type. Numeric columns are checked with isNull first so that a SQL NULL stays
   * null instead of being read through getLong.
   */
  public void readFromCursor(Cursor cursor) {
    this.dataSourceRequestParamId = cursor.isNull(0) ? null : cursor.getLong(0);
    this.formSpecDataSourceId = cursor.isNull(1) ? null : cursor.getLong(1);
    this.paramText = cursor.getString(3);
    this.paramName = cursor.getString(2);
    // The flag is read as text and parsed with Boolean.parseBoolean, which gives true only for the
    // text "true" in any letter case.
    this.isListItem = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
    this.fieldSpecUniqueId = cursor.getString(5);
    this.entityFieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
    this.entitySpecId = cursor.isNull(7) ? null : cursor.getLong(7);
    this.fieldType = cursor.isNull(9) ? null : cursor.getLong(9);
    this.isStatic = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
  }

  @Override
  public String toString() {
    return "DataSourceRequestParam [id=" + this.dataSourceRequestParamId + ", formSpecDataSourceId=" + this.formSpecDataSourceId + ", paramName=" + this.paramName + ", paramText=" + this.paramText + ", isListItem=" + this.isListItem + ", fieldSpecUniqueId=" + this.fieldSpecUniqueId + ", entityFieldSpecId=" + this.entityFieldSpecId + ", entitySpecId=" + this.entitySpecId + ", isStatic=" + this.isStatic + ", fieldType=" + this.fieldType + "]";
  }
}
