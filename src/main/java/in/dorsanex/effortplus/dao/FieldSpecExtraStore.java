/*
 * Reads per-field settings from the form_field_specs_extra table, keyed by fieldSpecId and
 * sometimes by formSpecId, and uses them to format numbers for display. formatNumber calls
 * isCommaSeparatorEnabled and then getCurrencySymbol, which in turn reads getCurrencyFormat, so
 * formatting one currency value costs up to two queries. Lookups that find no row fall back to a
 * fixed default: an empty string, false, null or the text Rupees, depending on the method. Writes
 * go through insert, and save supplies the shared database to it.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.FormItem;
import in.dorsanex.effortplus.model.FormFieldSpecExtra;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;

public class FieldSpecExtraStore {

    /**
     * Set lazily by getInstance; the constructor is public, so other instances with their own
     * context can also exist.
     */
    private static FieldSpecExtraStore instance;
    private Context context;

    public FieldSpecExtraStore(Context context) {
        this.context = context;
    }

    public static FieldSpecExtraStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldSpecExtraStore(context);
        }
        return instance;
    }

    /**
     * fieldSpecIds is spliced into an IN clause as given, so it must be a comma-separated list
     * such as "3,7". The result maps each matching fieldSpecId to its staticMediaId, only for rows
     * whose staticField text is 'true', and a repeated fieldSpecId keeps the value of the last row
     * read.
     */
    public HashMap<Long, Long> getStaticMediaIds(String fieldSpecIds, Long assetId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashMap<Long, Long> bindAudioLocalIdMap = new HashMap<>();
        try {
            cursor = db.query(
                    "form_field_specs_extra",
                    new String[]{
                            "fieldSpecId",
                            "staticMediaId"
                    },
                    "fieldSpecId IN (" + fieldSpecIds + ") AND " +
                            "formSpecId = " + assetId + " AND " +
                            "staticField = 'true'",
                    null,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                bindAudioLocalIdMap.put(cursor.getLong(0), cursor.getLong(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bindAudioLocalIdMap;
    }

    /**
     * Returns the currencyFormat of the first row for the field. It returns an empty string when
     * no row exists and null when the row's column is null.
     */
    public String getCurrencyFormat(Long fieldSpecLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery(
                    "SELECT currencyFormat FROM form_field_specs_extra" +
                            " WHERE fieldSpecId = " + fieldSpecLocalId
                    , null
            );

            if (cursor.moveToNext()) {
                return cursor.getString(0);
            } else {
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a format code to a prefix: "1" gives Rs, "2" and "3" give $, "5" gives Rp, and any
     * other code gives an empty string.
     */
    public String getCurrencySymbol(Long fieldSpecId) {
        String currencyFormat = getCurrencyFormat(fieldSpecId);
        // A row whose currencyFormat is null is treated as an empty format and gets no symbol.
        switch (currencyFormat == null ? "" : currencyFormat) {
            case "1":
                return "Rs";
            case "2":
            case "3":
                return "$";
            // Code "4" leaves the switch and reaches the final return, so it also yields Rs.
            case "4":
                break;
            case "5":
                return "Rp";
            default:
                return "";
        }
        return "Rs";
    }


    /**
     * Returns null for empty or unparseable text. Type 16 fields with the comma separator enabled
     * get a symbol and grouped digits; every other field is printed with exactly precision
     * decimals through String.format, so 3.14159 at precision 2 gives "3.14".
     */
    public String formatNumber(String numberText, FormItem formItem, int precision) {
        if (TextUtils.isEmpty(numberText)) {
            return null;
        }

        Double value = null;
        try {
            value = Double.parseDouble(numberText);
        } catch (NumberFormatException e) {

        }
        if (value != null) {

            // The type check comes first, so the comma-separator query only runs for type 16
            // fields.
            if (formItem.getType() == 16 && isCommaSeparatorEnabled(formItem.getFieldSpecId())) {
                String currencySymbol = getCurrencySymbol(formItem.getFieldSpecId());
                // decimalPlaces is counted on the plain decimal text of the value, so 1234.5 gives
                // "1234.5" and one place, and precision 2 adds a single "0" to give "Rs1,234.50".
                String valueStr = BigDecimal.valueOf(Math.abs(value)).toPlainString();
                int periodIdx = valueStr.indexOf('.');
                int decimalPlaces = valueStr.length() - periodIdx - 1;
                // Grouping and the decimal mark come from the default locale's NumberFormat, which
                // keeps at most three fraction digits by default. The padding below only ever
                // appends zeros, and when the value already has precision or more decimals nothing
                // is added.
                String format = NumberFormat.getInstance().format(value);
                int remSpaces = 0;
                String afterDecimal = "";
                // A whole number such as 1200.0 has no "." in the grouped text, so "." and
                // precision zeros are appended when precision is above zero: precision 2 gives
                // "1,200.00".
                if (format.contains(".")) {
                    // Zeros needed to reach precision: 1234.5 with precision 3 gives 3 - 1 = 2
                    // zeros, while zero or a negative result means the decimals already suffice.
                    remSpaces = precision - decimalPlaces;
                    if (remSpaces > 0) {
                        afterDecimal = zeroPad(remSpaces);
                    }

                } else {
                    afterDecimal = precision > 0 ? "." : "";
                    afterDecimal += zeroPad(precision);
                }
                return currencySymbol + format + afterDecimal;
            } else {
                return String.format("%." + precision + "f", value);
            }

        }
        return null;
    }

    /**
     * Returns a string of n zeros; zero or a negative n gives an empty string.
     */
    public String zeroPad(int n) {

        // Counts 1, 3 and 4 return literals; 2 and every other positive count build the string
        // from a char array of that length.
        switch (n) {
            case 1:
                return "0";
            case 3:
                return "000";
            case 4:
                return "0000";
            default:
                return n > 0 ? new String(new char[n]).replace('\0', '0') : "";
        }
    }

    /**
     * True only when the first row for the field has a non-null enableCommaSeperator equal to 1;
     * no row, a null column or any other number gives false.
     */
    public boolean isCommaSeparatorEnabled(Long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery(
                    "SELECT enableCommaSeperator FROM form_field_specs_extra" +
                            " WHERE fieldSpecId = " + fieldSpecId,
                    null
            );

            if (cursor.moveToNext()) {
                return !cursor.isNull(0) && cursor.getInt(0) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * A missing row gives the default "Rupees", but a row whose column is null returns null.
     */
    public String getNumberToWordCurrencyType(Long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery(
                    "SELECT numberToWordCurrencyType FROM form_field_specs_extra" +
                            " WHERE fieldSpecId = " + fieldSpecId,
                    null
            );

            if (cursor.moveToNext()) {
                return cursor.getString(0);
            } else {
                return "Rupees";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the showHelpText column of the first row, or null when the field has no row.
     */
    public String getHelpText(Long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.query(
                    "form_field_specs_extra",
                    new String[]{"showHelpText"},
                    "fieldSpecId = " + fieldSpecId,
                    null,
                    null,
                    null,
                    null
            );

            String helpText = null;
            if (cursor.moveToNext()) {
                helpText = cursor.getString(0);
            }

            return helpText;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * staticField is compared as the text 'true'. COUNT returns one row even when nothing matches,
     * so the result rests on the count being above zero.
     */
    public boolean hasStaticFields(Long assetId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) FROM form_field_specs_extra" +
                            " WHERE staticField = 'true' AND formSpecId = " + assetId
                    , null
            );

            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Filtered by both field and form; true only for a non-null 1 in the first row.
     */
    public boolean isUserInputsEnabledForTextFieldFormula(Long fieldSpecId, Long assetId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery(
                    "SELECT enableUserInputsForTextFieldFormula FROM form_field_specs_extra" +
                            " WHERE fieldSpecId = " + fieldSpecId + " AND formSpecId = " + assetId,
                    null
            );

            if (cursor.moveToNext()) {
                return !cursor.isNull(0) && cursor.getInt(0) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same rule as isCommaSeparatorEnabled, applied to restrictLocationPickCondition.
     */
    public boolean isLocationPickRestricted(Long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery(
                    "SELECT restrictLocationPickCondition FROM form_field_specs_extra" +
                            " WHERE fieldSpecId = " + fieldSpecId,
                    null
            );

            if (cursor.moveToNext()) {
                return !cursor.isNull(0) && cursor.getInt(0) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Takes the database to write to, so callers can insert through a wrapper of their choice.
     * This is a plain insert that adds a new row on every call, with no check for an existing one.
     */
    public synchronized void insert(DatabaseWrapper wrapper, FormFieldSpecExtra formFieldSpecExtra) {
        wrapper.insert(
                "form_field_specs_extra",
                null,
                formFieldSpecExtra.toContentValues(null)
        );
    }

    /**
     * Writes through the shared database.
     */
    public synchronized void save(FormFieldSpecExtra formFieldSpecExtra) {
        insert(
                DatabaseManager.getInstance(context).getSharedDatabase(),
                formFieldSpecExtra
        );
    }

}
