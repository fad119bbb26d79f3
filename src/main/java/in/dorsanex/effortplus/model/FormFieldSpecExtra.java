package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.Utils;

/**
 * Extra display and input settings for one form field spec: help text, currency and number-to-word
 * formatting, comma separators, limits on location picking, and static media.
 */
public class FormFieldSpecExtra implements Serializable {

    private Long formFieldSpecExtraId;

    private Long fieldSpecId;

    private String showHelpText;

    private Long formSpecId;

    private String numberToWordCurrencyType;

    private Integer enableCommaSeperator;

    private String currencyFormat;

    private Long enableUserInputsForTextFieldFormula;

    private Integer restrictLocationPickCondition;

    private Boolean staticField;

    private Long staticFieldMediaId;

    private Long staticFieldThumbnailMediaId;

    /**
     * Returns null for null input. Every field is boxed, so any key missing from the JSON stays
     * null.
     */
    public static FormFieldSpecExtra fromJson(JSONObject formFieldSpecExtraJSONObject, Context context) {

        if (formFieldSpecExtraJSONObject == null) {
            return null;
        }
        FormFieldSpecExtra formFieldSpecExtra = new FormFieldSpecExtra();
        formFieldSpecExtra.formFieldSpecExtraId = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "formFieldSpecExtraId");
        formFieldSpecExtra.fieldSpecId = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "fieldSpecId");
        formFieldSpecExtra.showHelpText = Utils.getStringFromJson(formFieldSpecExtraJSONObject, "showHelpText");
        formFieldSpecExtra.formSpecId = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "formSpecId");
        formFieldSpecExtra.numberToWordCurrencyType = Utils.getStringFromJson(formFieldSpecExtraJSONObject, "numberToWordCurrencyType");
        // The key keeps the spelling "Seperator", both in JSON and as a column name. Any rename
        // has to change both sides together.
        formFieldSpecExtra.enableCommaSeperator = Utils.getIntegerFromJson(formFieldSpecExtraJSONObject, "enableCommaSeperator");
        formFieldSpecExtra.currencyFormat = Utils.getStringFromJson(formFieldSpecExtraJSONObject, "currencyFormat");
        // enableUserInputsForTextFieldFormula is read and stored as a Long, not a Boolean. Callers
        // must compare it as a number.
        formFieldSpecExtra.enableUserInputsForTextFieldFormula = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "enableUserInputsForTextFieldFormula");
        formFieldSpecExtra.restrictLocationPickCondition = Utils.getIntegerFromJson(formFieldSpecExtraJSONObject, "restrictLocationPickCondition");
        formFieldSpecExtra.staticField = Utils.getBooleanFromJson(formFieldSpecExtraJSONObject, "staticField");
        formFieldSpecExtra.staticFieldMediaId = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "staticFieldMediaId");
        formFieldSpecExtra.staticFieldThumbnailMediaId = Utils.getLongFromJson(formFieldSpecExtraJSONObject, "staticFieldThumbnailMediaId");

        return formFieldSpecExtra;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // The column names here are the camelCase JSON names, unlike the snake_case columns used
        // by the other models.
        Utils.putLong(cv, "formFieldSpecExtraId", formFieldSpecExtraId);
        Utils.putLong(cv, "fieldSpecId", fieldSpecId);
        Utils.putString(cv, "showHelpText", showHelpText);
        Utils.putLong(cv, "formSpecId", formSpecId);
        Utils.putString(cv, "numberToWordCurrencyType", numberToWordCurrencyType);
        Utils.putInteger(cv, "enableCommaSeperator", enableCommaSeperator);
        Utils.putString(cv, "currencyFormat", currencyFormat);
        Utils.putLong(cv, "enableUserInputsForTextFieldFormula", enableUserInputsForTextFieldFormula);
        Utils.putInteger(cv, "restrictLocationPickCondition", restrictLocationPickCondition);
        Utils.putBoolean(cv, "staticField", staticField);
        // The one exception to the naming rule above: staticFieldMediaId goes to the column
        // "staticMediaId", not a column named after the field.
        Utils.putLong(cv, "staticMediaId", staticFieldMediaId);
        Utils.putLong(cv, "staticFieldThumbnailMediaId", staticFieldThumbnailMediaId);
        return cv;
    }
}
