/*
 * Carries optional extra settings for one form section field and copies them from server JSON into
 * a database row. The settings cover help text, currency and number formatting, formula input, a
 * location pick rule and static media. fromJson reads each key separately, and toContentValues
 * writes every field under a column name. Most column names match the JSON keys, but not all: JSON
 * formSectionFieldSpecExtraId goes to column formSectionFieldSpecsExtraId, and JSON
 * staticFieldMediaId is kept in staticMediaId and written to column staticMediaId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormSectionFieldExtra implements Serializable {
    private Long formSectionFieldSpecExtraId;
    private Long sectionFieldSpecId;
    private String showHelpText;
    private Long formSpecId;
    private String numberToWordCurrencyType;
    /**
     * Held as a number, not a Boolean, so whatever integer the server sends is stored unchanged.
     */
    private Integer enableCommaSeperator;
    private String currencyFormat;
    private Long enableUserInputsForTextFieldFormula;
    private Integer restrictLocationPickCondition;
    private Boolean staticField;
    private Long staticMediaId;
    private Long staticFieldThumbnailMediaId;

    public static FormSectionFieldExtra fromJson(JSONObject jsonObject, Context context) {
        if(jsonObject==null){
            // A null object yields null rather than an empty extra, so a field with no extras gets
            // no object at all.
            return null;
        }
        FormSectionFieldExtra formSectionFieldExtra = new FormSectionFieldExtra();
        formSectionFieldExtra.formSectionFieldSpecExtraId = AppUtils.getJsonLong(jsonObject,"formSectionFieldSpecExtraId");
        formSectionFieldExtra.sectionFieldSpecId = AppUtils.getJsonLong(jsonObject,"sectionFieldSpecId");
        formSectionFieldExtra.showHelpText = AppUtils.getJsonString(jsonObject,"showHelpText");
        formSectionFieldExtra.formSpecId = AppUtils.getJsonLong(jsonObject,"formSpecId");
        formSectionFieldExtra.numberToWordCurrencyType = AppUtils.getJsonString(jsonObject,"numberToWordCurrencyType");
        formSectionFieldExtra.enableCommaSeperator = AppUtils.getJsonInteger(jsonObject,"enableCommaSeperator");
        formSectionFieldExtra.currencyFormat = AppUtils.getJsonString(jsonObject,"currencyFormat");
        formSectionFieldExtra.enableUserInputsForTextFieldFormula = AppUtils.getJsonLong(jsonObject,"enableUserInputsForTextFieldFormula");
        // The static field settings are read from JSON as well and stay null when absent.
        formSectionFieldExtra.staticField = AppUtils.getJsonBoolean(jsonObject,"staticField");
        formSectionFieldExtra.staticMediaId = AppUtils.getJsonLong(jsonObject,"staticFieldMediaId");
        formSectionFieldExtra.staticFieldThumbnailMediaId = AppUtils.getJsonLong(jsonObject,"staticFieldThumbnailMediaId");
        formSectionFieldExtra.restrictLocationPickCondition = AppUtils.getJsonInteger(jsonObject,"restrictLocationPickCondition");
        return formSectionFieldExtra;
    }

    /**
     * Uses the passed ContentValues, or a new one when given null, and adds all twelve fields
     * through the AppUtils put helpers.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if(contentValues==null){
            contentValues = new ContentValues();
        }
        // Queries on this table must use the column spelling with Specs, not the JSON key
        // spelling.
        AppUtils.putLong(contentValues,"formSectionFieldSpecsExtraId",formSectionFieldSpecExtraId);
        AppUtils.putLong(contentValues,"sectionFieldSpecId",sectionFieldSpecId);
        AppUtils.putString(contentValues,"showHelpText",showHelpText);
        AppUtils.putLong(contentValues,"formSpecId",formSpecId);
        AppUtils.putString(contentValues,"numberToWordCurrencyType",numberToWordCurrencyType);
        AppUtils.putInteger(contentValues,"enableCommaSeperator",enableCommaSeperator);
        AppUtils.putString(contentValues,"currencyFormat",currencyFormat);
        AppUtils.putLong(contentValues,"enableUserInputsForTextFieldFormula",enableUserInputsForTextFieldFormula);
        // This value is read last in fromJson but written before the static fields here.
        // ContentValues is a key-value map, so the order of puts carries no meaning.
        AppUtils.putInteger(contentValues,"restrictLocationPickCondition",restrictLocationPickCondition);
        // The static field values are written as well, with null values when the JSON lacked them.
        AppUtils.putBoolean(contentValues,"staticField",staticField);
        AppUtils.putLong(contentValues, "staticMediaId", staticMediaId);
        AppUtils.putLong(contentValues, "staticFieldThumbnailMediaId", staticFieldThumbnailMediaId);

        return contentValues;
    }


}
