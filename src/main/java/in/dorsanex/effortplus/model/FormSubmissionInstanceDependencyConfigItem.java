/*
 * Represents one dependency entry of a form submission instance configuration. It holds the
 * entry's own id, the id of the configuration it belongs to, and the unique id of a referenced
 * form. fromJson builds it from a JSON object, and toContentValues writes it to a ContentValues
 * map. The JSON key and the column name for the referenced form are spelled exactly as written
 * here.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormSubmissionInstanceDependencyConfigItem implements Serializable {

  private Long formSubmissionInstanceDependencyConfigItemId;
  private Long formSubmissionInstanceConfigurationId;
  private String referenceFormUniqueId;

  /**
   * A null JSON object gives null rather than an empty instance, so callers must check the result.
   */
  public static FormSubmissionInstanceDependencyConfigItem fromJson(JSONObject json, Context context) {
    if (json == null) {
      return null;
    }
    FormSubmissionInstanceDependencyConfigItem formSubmissionInstanceDependencyConfigItem = new FormSubmissionInstanceDependencyConfigItem();
    formSubmissionInstanceDependencyConfigItem.formSubmissionInstanceDependencyConfigItemId = AppUtils.optLong(json, "formSubmissionInstanceDependencyConfigItemId");
    formSubmissionInstanceDependencyConfigItem.formSubmissionInstanceConfigurationId = AppUtils.optLong(json, "formSubmissionInstanceConfigurationId");
    formSubmissionInstanceDependencyConfigItem.referenceFormUniqueId = AppUtils.optString(json, "refernceFormUniqueId");
    return formSubmissionInstanceDependencyConfigItem;
  }

  /**
   * The entry id goes into its own named column rather than "_id". A null map argument is replaced
   * by a new map, and the map is returned in both cases.
   */
  public ContentValues toContentValues(ContentValues values) {
    if (values == null) {
      values = new ContentValues();
    }
    AppUtils.putLong(values, "form_submission_instance_dependency_config_item_id", this.formSubmissionInstanceDependencyConfigItemId);
    AppUtils.putLong(values, "form_submission_instance_configuration_id", this.formSubmissionInstanceConfigurationId);
    AppUtils.putString(values, "refernce_form_unique_id", this.referenceFormUniqueId);
    return values;
  }

  public Long getFormSubmissionInstanceDependencyConfigItemId() {
    return this.formSubmissionInstanceDependencyConfigItemId;
  }

  /**
   * The output has the form
   * FormSubmissionInstanceDependencyConfigItems{formSubmissionInstanceDependencyConfigItemId=...,
   * ...}. It is meant for logging only.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("FormSubmissionInstanceDependencyConfigItems{");
    sb.append("formSubmissionInstanceDependencyConfigItemId=").append(this.formSubmissionInstanceDependencyConfigItemId);
    sb.append(", formSubmissionInstanceConfigurationId='").append(this.formSubmissionInstanceConfigurationId);
    sb.append(", refernceFormUniqueId='").append(this.referenceFormUniqueId).append('}');
    return sb.toString();
  }
}
