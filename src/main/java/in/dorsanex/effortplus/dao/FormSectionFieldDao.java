/*
 * Reads per-field settings from form_section_field_specs_extra, looked up by section field spec
 * id, and uses them to format amounts for display. formatAmount parses the value. For items of
 * type 16 whose comma separator flag is set, it adds the symbol from getCurrencySymbol, which
 * reads getCurrencyFormat, groups the digits with the default-locale NumberFormat and pads the
 * decimals through zeroPadding. Every other number goes through String.format. The boolean getters
 * return false when no row exists or the column is NULL, and save adds a new row.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.FormItem;
import in.dorsanex.effortplus.model.FormSectionFieldExtra;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class FormSectionFieldDao {

	private static FormSectionFieldDao instance;
	private Context context;

	/**
	 * Public, unlike the constructors of the other DAOs, so callers can also create instances
	 * separate from the shared one.
	 */
	public FormSectionFieldDao(Context context){
		this.context = context;
	}

	public static FormSectionFieldDao getInstance(Context context){
		if(instance == null){
			instance = new FormSectionFieldDao(context);
		}
		return instance;
	}

	/**
	 * Gives "" when no row exists. A stored NULL comes back as null from getString, which
	 * getCurrencySymbol allows for.
	 */
	public String getCurrencyFormat(Long sectionFieldSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		StringBuilder select = new StringBuilder();
		Cursor c = null;
		String currencyFormat = "";
		try {
			select.append("SELECT currencyFormat");
			select.append(" FROM form_section_field_specs_extra");
			select.append(" WHERE sectionFieldSpecId");
			select.append(" = ").append(sectionFieldSpecId);
			c = db.rawQuery(select.toString(), null);
			if (c.moveToNext()) {
				currencyFormat = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return currencyFormat;
	}

	// Maps the stored currency format code to its symbol
	public String getCurrencySymbol(Long sectionFieldSpecId) {
		String currencyFormat = getCurrencyFormat(sectionFieldSpecId);
		// A switch on a null String would throw, so null is mapped to "". That value, like any
		// code not listed, falls to the default and gives no symbol.
		switch (currencyFormat == null ? "" : currencyFormat) {
		case "1":
			return "Rs";
		case "2":
			return "$";
		case "3":
			return "$";
		case "4":
			return "Rs";
		case "5":
			return "Rp";
		default:
			return "";
		}
	}

	// Currency fields with comma separators get the symbol, grouping and zero-padded decimals
	public String formatAmount(String value, FormItem formItem, int decimal) {
		double doubleValue;
		String amount = "";
		String decimalZeros;
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		Double parsedValue = null;
		try {
			parsedValue = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
			// not a number
		}
		if (parsedValue != null) {
			doubleValue = parsedValue;
			if (formItem.getType() == 16
					&& isCommaSeparatorEnabled(formItem.getFieldSpecId())) {
				String currencySymbol = getCurrencySymbol(formItem
						.getFieldSpecId());
				NumberFormat numberFormat = NumberFormat.getInstance();
				// Raises the fraction digit limit to at least decimal but never lowers the
				// default. So with decimal 2, 1234.567 prints "1,234.567" in an English locale,
				// and the check below adds no zeros.
				numberFormat.setMaximumFractionDigits(Math.max(decimal,
						numberFormat.getMaximumFractionDigits()));
				String valueString = numberFormat.format(
						doubleValue);
				// Both the separator and the NumberFormat come from the default locale, so indexOf
				// searches for the same character the formatter wrote.
				char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
				int afterDot = valueString.indexOf(decimalSeparator);
				decimalZeros = "";
				if (afterDot >= 0) {
					// Digits after the decimal separator are counted on the grouped string,
					// which is the one printed.
					if (decimal - (valueString.length() - afterDot - 1) > 0) {
						decimalZeros += zeroPadding(decimal - (valueString.length() - afterDot - 1));
					}
				} else if (decimal > 0) {
					decimalZeros += decimalSeparator + zeroPadding(decimal);
				}
				amount = currencySymbol + valueString + decimalZeros;
			} else {
				// Rounds to decimal places in the default locale, with no symbol or grouping:
				// "3.14159" with decimal 2 gives "3.14".
				amount = String.format("%." + decimal + "f", doubleValue);
			}
		} else {
			return null;
		}

		return amount;
	}

	/**
	 * True only when a row exists and the column holds exactly 1.
	 */
	public boolean isCommaSeparatorEnabled(Long sectionFieldSpecId) {
		boolean commaSeparatorEnabled = false;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try {
			String select = "SELECT enableCommaSeperator"
					+ " FROM form_section_field_specs_extra"
					+ " WHERE sectionFieldSpecId"
					+ " = " + sectionFieldSpecId;
			c = db.rawQuery(select, null);
			if (c.moveToNext()) {
				if (!c.isNull(0)) {
					commaSeparatorEnabled = c.getInt(0) == 1 ? true : false;
				}

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return commaSeparatorEnabled;
	}

	public String getNumberToWordCurrencyType(Long sectionFieldSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		// Kept when no row exists. A row with a NULL column replaces it with null.
		String currencyType = "Rupees";

		try {
			c = db.rawQuery("SELECT numberToWordCurrencyType"
					+ " FROM form_section_field_specs_extra"
					+ " WHERE sectionFieldSpecId"
					+ " = " + sectionFieldSpecId, null);
			if (c.moveToNext()) {
				currencyType = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return currencyType;
	}

	// Zeros for the given number of decimal places; none for zero or fewer
	public String zeroPadding(int decimal) {
		String zeros = "";
		switch (decimal) {
		case 4:
			zeros="0000";
			break;
		case 3:
			zeros="000";
			break;
		case 1:
			zeros="0";
			break;

		default:
			// Builds decimal NUL characters and turns each into '0', so 2 gives "00". The explicit
			// cases above give the same result as this branch.
			zeros = decimal > 0 ? new String(new char[decimal]).replace('\0', '0') : "";
			break;
		}
		return zeros;
	}

	public String getHelpText(Long sectionFieldSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		String helpText = null;
		try {
			c = db.query("form_section_field_specs_extra",
					new String[] { "showHelpText" },
					"sectionFieldSpecId"
					+ " = " + sectionFieldSpecId, null, null, null,
					null);
			if (c.moveToNext()) {
				helpText = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return helpText;
	}

	/**
	 * Unlike the other lookups, this one also filters on formSpecId.
	 */
	public boolean isFormulaUserInputEnabled(Long sectionFieldSpecId, Long formSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		boolean isFormulaUserInputEnabled = false;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT enableUserInputsForTextFieldFormula");
			sb.append(" FROM form_section_field_specs_extra");
			sb.append(" WHERE sectionFieldSpecId");
			sb.append(" = ").append(sectionFieldSpecId);
			sb.append(" AND formSpecId = ").append(formSpecId);
			c = db.rawQuery(sb.toString(), null);
			if (c.moveToNext()) {
				if (!c.isNull(0)) {
					isFormulaUserInputEnabled = c.getInt(0) == 1 ? true
							: false;
				}

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return isFormulaUserInputEnabled;
	}

	public boolean isRestrictLocationPick(Long sectionFieldSpecId) {
		boolean isRestrictLocationPickCondition = false;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try {
			String select = "SELECT restrictLocationPickCondition"
					+ " FROM form_section_field_specs_extra"
					+ " WHERE sectionFieldSpecId"
					+ " = " + sectionFieldSpecId;
			c = db.rawQuery(select, null);
			if (c.moveToNext()) {
				if (!c.isNull(0)) {
					isRestrictLocationPickCondition = c.getInt(0) == 1 ? true
							: false;
				}

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return isRestrictLocationPickCondition;
	}

	/**
	 * Uses the handle the caller passes rather than fetching one; save passes the shared database.
	 */
	public synchronized void insert(DatabaseWrapper db,
									FormSectionFieldExtra formSectionFieldExtra) {
		db.insert("form_section_field_specs_extra", null,
				formSectionFieldExtra.toContentValues(null));
	}

	public synchronized void save(FormSectionFieldExtra formSectionFieldExtra) {
		DatabaseWrapper db = DatabaseManager.getInstance(context)
				.getSharedDatabase();
		insert(db, formSectionFieldExtra);
	}
}
