/*
 * Carries one promotion-and-discount entity spec record from server JSON into a local row.
 * fromJson always builds a new object from the JSON, so localId stays null until a caller sets it
 * with setLocalId. toContentValues then writes every field under its snake_case column, adding the
 * local key only when it is set.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class PromotionAndDiscountEntitySpecDto implements Serializable {

    private Long remoteId;

    private Long localId;

    private Long companyId;

    private String title;

    private Integer entityType;

    /**
     * Read from the JSON key promotionAndDisCountEntitySpecId; this spec id is a Long, while the
     * field spec id below is kept as a String.
     */
    private Long promotionAndDiscountEntitySpecId;

    private Integer promotionAndDiscountEntitySpecType;

    private String promotionAndDiscountEntityFieldSpecId;

    private Integer promotionAndDiscountEntityFieldSpecType;

    private Long createdBy;

    private Long modifiedBy;

    private Date createdTime;

    private Date modifiedTime;

    private Boolean deleted;

    /**
     * Returns null for a null JSON object. JSON keys are case-sensitive, so the four spec keys
     * must keep the capital C in "DisCount" to match what is read here; a key spelled any other
     * way would not be found.
     */
    public static PromotionAndDiscountEntitySpecDto fromJson(JSONObject json, Context context) {
        if (json == null) return null;
        PromotionAndDiscountEntitySpecDto promotionAndDiscountEntitySpecDetails = new PromotionAndDiscountEntitySpecDto();
        promotionAndDiscountEntitySpecDetails.remoteId = AppUtils.optLong(json, "id");
        promotionAndDiscountEntitySpecDetails.companyId = AppUtils.optLong(json, "companyId");
        promotionAndDiscountEntitySpecDetails.title = AppUtils.optString(json, "title");
        promotionAndDiscountEntitySpecDetails.entityType = AppUtils.optInteger(json, "entityType");
        promotionAndDiscountEntitySpecDetails.promotionAndDiscountEntitySpecId = AppUtils.optLong(json, "promotionAndDisCountEntitySpecId");
        promotionAndDiscountEntitySpecDetails.promotionAndDiscountEntitySpecType = AppUtils.optInteger(json, "promotionAndDisCountEntitySpecType");
        promotionAndDiscountEntitySpecDetails.promotionAndDiscountEntityFieldSpecId = AppUtils.optString(json, "promotionAndDisCountEntityFieldSpecId");
        promotionAndDiscountEntitySpecDetails.promotionAndDiscountEntityFieldSpecType = AppUtils.optInteger(json, "promotionAndDisCountEntityFieldSpecType");
        promotionAndDiscountEntitySpecDetails.createdBy = AppUtils.optLong(json, "createdBy");
        promotionAndDiscountEntitySpecDetails.modifiedBy = AppUtils.optLong(json, "modifiedBy");
        promotionAndDiscountEntitySpecDetails.createdTime = AppUtils.optDate(json, "createdTime");
        promotionAndDiscountEntitySpecDetails.modifiedTime = AppUtils.optDate(json, "modifiedTime");
        promotionAndDiscountEntitySpecDetails.deleted = AppUtils.optBoolean(json, "deleted");
        return promotionAndDiscountEntitySpecDetails;
    }

    /**
     * Accepts a ContentValues to extend, creating one when null is passed. The local key is
     * written under the column "id", not BaseColumns._ID, so the table's key column must carry
     * that name; it is left out while localId is null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putString(values, "title", title);
        AppUtils.putInteger(values, "entity_type", entityType);
        AppUtils.putLong(values, "promotion_and_discount_entity_spec_id", promotionAndDiscountEntitySpecId);
        AppUtils.putInteger(values, "promotion_and_discount_entity_spec_type", promotionAndDiscountEntitySpecType);
        AppUtils.putString(values, "promotion_and_discount_entity_field_spec_id", promotionAndDiscountEntityFieldSpecId);
        AppUtils.putInteger(values, "promotion_and_discount_entity_field_spec_type", promotionAndDiscountEntityFieldSpecType);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        // Dates go through AppUtils.putDate, so their stored form is whatever that helper
        // produces.
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * The only setter for localId; fromJson never assigns it.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        // Labels localId as id and wraps the four spec fields in single quotes.
        return "PromotionAndDiscountEntitySpecDetails{" +
                "id=" + localId +
                ",remoteId=" + remoteId +
                ", companyId=" + companyId +
                ", title=" + title +
                ", entityType=" + entityType +
                ", promotionAndDiscountEntitySpecId='" + promotionAndDiscountEntitySpecId + '\'' +
                ", promotionAndDiscountEntitySpecType='" + promotionAndDiscountEntitySpecType + '\'' +
                ", promotionAndDiscountEntityFieldSpecId='" + promotionAndDiscountEntityFieldSpecId + '\'' +
                ", promotionAndDiscountEntityFieldSpecType='" + promotionAndDiscountEntityFieldSpecType + '\'' +
                ", createdBy=" + createdBy +
                ", createdBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", deleted=" + deleted +
                '}';
    }
}
