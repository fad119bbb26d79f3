/*
 * Describes a font style received from the server, stores it in a local table and reads it back,
 * and turns its stored text into Android drawing values. fromJson parses the server object,
 * including its created and modified times. toContentValues writes the same fields as columns, and
 * fromCursor restores them from a row whose nine columns must come in its fixed order. getColor
 * and getFontStyle derive a packed color int and a Typeface style constant from the color text and
 * the bold and italic flags.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

public class FontSpec implements Serializable {

    private Long fontId;
    private String fontName;
    private String fontColor;
    private String fontSize;
    private Boolean bold;
    private Boolean italic;
    private Boolean underLine;
    private Date remoteCreatedTime;
    private Date remoteModifiedTime;

    /**
     * The JSON must not be null and must hold a fontId, since getLong throws JSONException when
     * that key is missing or not a number; the other fields are read through the AppUtils helpers.
     * Lombok's SneakyThrows lets a ParseException from a bad time string escape without being
     * declared.
     */
    @SneakyThrows(ParseException.class)
    public static FontSpec fromJson(JSONObject json, Context context)
            throws JSONException {
        FontSpec result;

        result = new FontSpec();
        result.fontId = json.getLong("fontId");
        result.fontName = AppUtils.getJsonString(json, "fontName");
        result.fontColor = AppUtils.getJsonString(json, "fontColor");
        result.fontSize = AppUtils.getJsonString(json, "fontSize");
        result.bold = AppUtils.getJsonBoolean(json, "bold");
        result.italic = AppUtils.getJsonBoolean(json, "italic");
        result.underLine = AppUtils.getJsonBoolean(json, "underLine");
        // Each time is parsed only when it is present and non-null, so an absent time leaves the
        // field null instead of failing.
        if (!json.isNull("createdTime")) {
            result.remoteCreatedTime = DateParser.parseDateTime(
                    json.getString("createdTime"));
        }
        if (!json.isNull("modifiedTime")) {
            result.remoteModifiedTime = DateParser.parseDateTime(
                    json.getString("modifiedTime"));
        }
        return result;
    }

    public int getColor() {
        int color;

        // Null or empty color text yields 0, which as an ARGB int is fully transparent black.
        if (TextUtils.isEmpty(fontColor)) {
            color = 0;
        } else {
            // The stored text has no leading #, so one is added: "FF0000" becomes "#FF0000" and
            // parses to 0xFFFF0000, opaque red. Text that Color.parseColor cannot read makes it
            // throw IllegalArgumentException.
            color = Color.parseColor("#" + fontColor);
        }
        return color;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putLong(contentValues, "_id", fontId);
        AppUtils.putString(contentValues, "name", fontName);
        AppUtils.putString(contentValues, "color", fontColor);
        AppUtils.putString(contentValues, "size", fontSize);
        AppUtils.putBoolean(contentValues, "font_style_bold", bold);
        AppUtils.putBoolean(contentValues, "font_style_italic", italic);
        AppUtils.putBoolean(contentValues, "font_style_underLine", underLine);
        AppUtils.putDate(contentValues, "remote_created_time",
                remoteCreatedTime);
        AppUtils.putDate(contentValues, "remote_modified_time",
                remoteModifiedTime);

        return contentValues;
    }

    public int getFontStyle() {
        int fontStyle;

        // A null bold or italic flag is treated as false.
        if (Boolean.TRUE.equals(bold) && Boolean.TRUE.equals(italic)) {
            fontStyle = Typeface.BOLD_ITALIC;
        } else if (Boolean.TRUE.equals(bold)) {
            fontStyle = Typeface.BOLD;
        } else if (Boolean.TRUE.equals(italic)) {
            fontStyle = Typeface.ITALIC;
        } else {
            fontStyle = Typeface.NORMAL;
        }
        return fontStyle;
    }

    public Long getFontId() {
        return fontId;
    }

    public String getFontSize() {
        return fontSize;
    }

    public Boolean getUnderLine() {
        return underLine;
    }

    /**
     * Columns are read by position. The three flags are stored as text, so only "true" in any
     * letter case parses as true, and SQL NULL stays null.
     */
    public void fromCursor(Cursor c) {
        this.fontId = c.getLong(0);
        this.fontName = c.getString(1);
        this.fontColor = c.getString(2);
        this.fontSize = c.getString(3);
        this.bold = (c.isNull(4)) ?
                (null) : (Boolean.parseBoolean(c.getString(4)));
        this.italic = (c.isNull(5)) ?
                (null) : (Boolean.parseBoolean(c.getString(5)));
        this.underLine = (c.isNull(6)) ?
                (null) : (Boolean.parseBoolean(c.getString(6)));
        this.remoteCreatedTime = (c.isNull(7)) ?
                (null) : (DateUtils2.parseDbDate(c.getString(7)));
        this.remoteModifiedTime = (c.isNull(8)) ?
                (null) : (DateUtils2.parseDbDate(c.getString(8)));
    }

    @Override
    public String toString() {
        return "FontSpec{" +
                "id=" + fontId +
                ", name='" + fontName + '\'' +
                ", color='" + fontColor + '\'' +
                ", size='" + fontSize + '\'' +
                ", isBold=" + bold +
                ", isItalic=" + italic +
                ", isUnderLine=" + underLine +
                ", remoteCreationTime=" + remoteCreatedTime +
                ", remoteModificationTime=" + remoteModifiedTime +
                '}';
    }
}
