/*
 * Moves one job state between server JSON, the job_states table and callers, and orders states by
 * id. Unlike the other specs, it keeps the id and the eight requirement flags as primitives.
 * fromJson, flag and loadFromCursor therefore turn any missing value into 0 or false, and the
 * getters never return null for them. Only formSpecId stays nullable.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * A job state, stored in job_states: its name, the form filled on reaching it and what it asks of
 * the employee (form, signature, location, comment, photo). States order by id, so two lists of
 * the same states sort alike. Columns are read by position in the order of toContentValues.
 */
public class ItemRecord2 implements Serializable, Comparable<ItemRecord2> {
    private long id;
    private String name;
    private Long formSpecId;
    private boolean formMandatory;
    private boolean signatureRequired;
    private boolean locationRequired;
    private boolean commentRequired;
    private boolean revisitable;
    private boolean customerNotified;
    private boolean photoRequired;
    private boolean visible;

    public static ItemRecord2 fromJson(JSONObject jsonObject, Context context) {
        ItemRecord2 state = new ItemRecord2();
        Long id = AppUtils.optLong(jsonObject, "jobStateId");
        // A missing jobStateId becomes 0, because id is a primitive.
        state.id = id == null ? 0 : id;
        state.name = AppUtils.optString(jsonObject, "name");
        state.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        state.formMandatory = flag(jsonObject, "formMandatory");
        state.signatureRequired = flag(jsonObject, "signatureRequired");
        state.locationRequired = flag(jsonObject, "locationRequired");
        state.commentRequired = flag(jsonObject, "commentRequired");
        state.revisitable = flag(jsonObject, "revisitable");
        state.customerNotified = flag(jsonObject, "customerNotified");
        state.photoRequired = flag(jsonObject, "photoRequired");
        state.visible = flag(jsonObject, "visible");
        return state;
    }

    /**
     * Returns false when the key yields null, so an absent flag counts as not required or, for
     * visible, as hidden.
     */
    private static boolean flag(JSONObject jsonObject, String key) {
        Boolean value = AppUtils.optBoolean(jsonObject, key);
        return value != null && value;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // _id is always put, even as 0 for a state parsed without an id.
        values.put("_id", id);
        AppUtils.putString(values, "name", name);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putBoolean(values, "form_mandatory", formMandatory);
        AppUtils.putBoolean(values, "signature_required", signatureRequired);
        AppUtils.putBoolean(values, "location_required", locationRequired);
        AppUtils.putBoolean(values, "comment_required", commentRequired);
        AppUtils.putBoolean(values, "revisitable", revisitable);
        AppUtils.putBoolean(values, "customer_notified", customerNotified);
        AppUtils.putBoolean(values, "photo_required", photoRequired);
        AppUtils.putBoolean(values, "visible", visible);
        return values;
    }

    /**
     * Boolean.parseBoolean gives false for null text, so a null flag column reads as false, and
     * only the text true in any case reads as true. formSpecId alone is checked with isNull and
     * can stay null.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        name = cursor.getString(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        formMandatory = Boolean.parseBoolean(cursor.getString(3));
        signatureRequired = Boolean.parseBoolean(cursor.getString(4));
        locationRequired = Boolean.parseBoolean(cursor.getString(5));
        commentRequired = Boolean.parseBoolean(cursor.getString(6));
        revisitable = Boolean.parseBoolean(cursor.getString(7));
        customerNotified = Boolean.parseBoolean(cursor.getString(8));
        photoRequired = Boolean.parseBoolean(cursor.getString(9));
        visible = Boolean.parseBoolean(cursor.getString(10));
    }

    @Override
    public int compareTo(ItemRecord2 other) {
        // Compares the ids instead of subtracting them, because a long difference could overflow
        // or lose its sign when cast to int. Ids 3 and 7 give -1, 7 and 3 give 1, and equal ids
        // give 0.
        return id < other.id ? -1 : id == other.id ? 0 : 1;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public boolean isFormMandatory() {
        return formMandatory;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public boolean isLocationRequired() {
        return locationRequired;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

    public boolean isRevisitable() {
        return revisitable;
    }

    public boolean isCustomerNotified() {
        return customerNotified;
    }

    public boolean isPhotoRequired() {
        return photoRequired;
    }

    public boolean isVisible() {
        return visible;
    }
}
