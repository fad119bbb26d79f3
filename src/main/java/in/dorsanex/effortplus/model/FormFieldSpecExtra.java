/*
 * Carries extra display and input settings for one field of a form spec, such as help text,
 * currency formatting, the location-pick restriction and static media ids, and turns them from a
 * JSON object into a ContentValues row. fromJson returns null for a null object and otherwise
 * reads twelve keys into the twelve fields. toContentValues writes those fields under column names
 * that mostly reuse the JSON key names, so the row layout follows the payload. The class has no
 * cursor reader or getters, so within it data flows only from JSON to a row.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormFieldSpecExtra implements Serializable {

    /**
     * Id of this extra record; toContentValues writes it as an ordinary column, not as _id.
     */
    private Long formFieldSpecExtraId;

    private Long fieldSpecId;

    private String showHelpText;

    private Long formSpecId;

    private String numberToWordCurrencyType;

    private Integer enableCommaSeperator;

    private String currencyFormat;

    private Long enableUserInputsForTextFieldFormula;

    private Integer restrictLocationPickCondition;

    /**
     * Boxed Boolean, so it can hold null as well as true and false.
     */
    private Boolean staticField;

    private Long staticFieldMediaId;

    private Long staticFieldThumbnailMediaId;

    public static FormFieldSpecExtra fromJson(JSONObject formFieldSpecExtraJSONObject, Context context) {

        if (formFieldSpecExtraJSONObject == null) {
            return null;
        }
        FormFieldSpecExtra formFieldSpecExtra = new FormFieldSpecExtra();
        formFieldSpecExtra.formFieldSpecExtraId = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "formFieldSpecExtraId");
        formFieldSpecExtra.fieldSpecId = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "fieldSpecId");
        formFieldSpecExtra.showHelpText = AppUtils.getStringFromJson(formFieldSpecExtraJSONObject, "showHelpText");
        formFieldSpecExtra.formSpecId = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "formSpecId");
        formFieldSpecExtra.numberToWordCurrencyType = AppUtils.getStringFromJson(formFieldSpecExtraJSONObject, "numberToWordCurrencyType");
        formFieldSpecExtra.enableCommaSeperator = AppUtils.getIntegerFromJson(formFieldSpecExtraJSONObject, "enableCommaSeperator");
        formFieldSpecExtra.currencyFormat = AppUtils.getStringFromJson(formFieldSpecExtraJSONObject, "currencyFormat");
        formFieldSpecExtra.enableUserInputsForTextFieldFormula = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "enableUserInputsForTextFieldFormula");
        formFieldSpecExtra.restrictLocationPickCondition = AppUtils.getIntegerFromJson(formFieldSpecExtraJSONObject, "restrictLocationPickCondition");
        formFieldSpecExtra.staticField = AppUtils.getBooleanFromJson(formFieldSpecExtraJSONObject, "staticField");
        formFieldSpecExtra.staticFieldMediaId = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "staticFieldMediaId");
        formFieldSpecExtra.staticFieldThumbnailMediaId = AppUtils.getLongFromJson(formFieldSpecExtraJSONObject, "staticFieldThumbnailMediaId");

        return formFieldSpecExtra;
    }

    /**
     * Fills cv, or a new ContentValues when cv is null, and returns it; unlike FormFieldCondition
     * it never puts an _id column.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        AppUtils.putLong(cv, "formFieldSpecExtraId", formFieldSpecExtraId);
        AppUtils.putLong(cv, "fieldSpecId", fieldSpecId);
        AppUtils.putString(cv, "showHelpText", showHelpText);
        AppUtils.putLong(cv, "formSpecId", formSpecId);
        AppUtils.putString(cv, "numberToWordCurrencyType", numberToWordCurrencyType);
        AppUtils.putInteger(cv, "enableCommaSeperator", enableCommaSeperator);
        AppUtils.putString(cv, "currencyFormat", currencyFormat);
        AppUtils.putLong(cv, "enableUserInputsForTextFieldFormula", enableUserInputsForTextFieldFormula);
        AppUtils.putInteger(cv, "restrictLocationPickCondition", restrictLocationPickCondition);
        AppUtils.putBoolean(cv, "staticField", staticField);
        // The media id is written under staticMediaId, not its JSON key staticFieldMediaId, so any
        // table or query using this row must use that column name.
        AppUtils.putLong(cv, "staticMediaId", staticFieldMediaId);
        AppUtils.putLong(cv, "staticFieldThumbnailMediaId", staticFieldThumbnailMediaId);
        return cv;
    }
}
