/*
 * Holds one promotion-and-discount form spec detail as received from the server and turns it into
 * ContentValues for storage. In the code shown, data flows one way: fromJson fills every field
 * except localId, setLocalId adds the row id, and toContentValues writes the whole record. There
 * is no cursor reader here, so a stored record is not rebuilt by this class.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class PromotionAndDiscountFormSpecDetails implements Serializable {

    /**
     * Row id, written under the key "id" rather than "_id", and only when it is non-null.
     */
    private Long localId;
    private Long promotionAndDiscountFormSpecDetailId;
    private Long companyId;
    private String title;
    private String promotionAndDiscountFormSpecUniqueId;
    /**
     * Type code kept as a nullable Integer and stored through putInteger.
     */
    private Integer promotionAndDiscountFormSpecType;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean deleted;

    /**
     * Null input gives null. The JSON keys are used exactly as spelled: the detail id, unique id
     * and type keys spell "DisCount" with a capital C, and the audit keys are snake_case, unlike
     * the camelCase keys of companyId and title. A key spelled any other way is not matched by
     * these lookups.
     */
    public static PromotionAndDiscountFormSpecDetails fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) return null;
        PromotionAndDiscountFormSpecDetails promotionAndDiscountFormSpecDetails = new PromotionAndDiscountFormSpecDetails();
        promotionAndDiscountFormSpecDetails.promotionAndDiscountFormSpecDetailId = AppUtils.getJsonLong(jsonObject, "promotionAndDisCountFormSpecDetailId");
        promotionAndDiscountFormSpecDetails.companyId = AppUtils.getJsonLong(jsonObject, "companyId");
        promotionAndDiscountFormSpecDetails.title = AppUtils.getJsonString(jsonObject, "title");
        promotionAndDiscountFormSpecDetails.promotionAndDiscountFormSpecUniqueId = AppUtils.getJsonString(jsonObject, "promotionAndDisCountFormSpecUniqueId");
        promotionAndDiscountFormSpecDetails.promotionAndDiscountFormSpecType = AppUtils.getJsonInteger(jsonObject, "promotionAndDisCountFormSpecType");
        promotionAndDiscountFormSpecDetails.createdBy = AppUtils.getJsonLong(jsonObject, "created_by");
        promotionAndDiscountFormSpecDetails.modifiedBy = AppUtils.getJsonLong(jsonObject, "modified_by");
        promotionAndDiscountFormSpecDetails.createdTime = AppUtils.getJsonDate(jsonObject, "created_time");
        promotionAndDiscountFormSpecDetails.modifiedTime = AppUtils.getJsonDate(jsonObject, "modified_time");
        promotionAndDiscountFormSpecDetails.deleted = AppUtils.getJsonBoolean(jsonObject, "deleted");
        return promotionAndDiscountFormSpecDetails;
    }

    /**
     * Fills the supplied values, or a new instance when the argument is null, and returns that
     * instance. The audit fields and the deleted flag go to AppUtils as they are, including null
     * values.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("id", localId);
        }
        AppUtils.putLong(values, "promotion_and_discount_form_spec_detail_id", promotionAndDiscountFormSpecDetailId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "promotion_and_discount_form_spec_unique_id", promotionAndDiscountFormSpecUniqueId);
        AppUtils.putInteger(values, "promotion_and_discount_form_spec_type", promotionAndDiscountFormSpecType);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getPromotionAndDiscountFormSpecDetailId() {
        return promotionAndDiscountFormSpecDetailId;
    }


    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        // Labels use the JSON spelling "DisCount" rather than the field names.
        return "PromotionAndDiscountFormSpecDetails{" +
                "id=" + localId +
                ",promotionAndDisCountFormSpecDetailId=" + promotionAndDiscountFormSpecDetailId +
                ", companyId=" + companyId +
                ", title=" + title +
                ", promotionAndDisCountFormSpecUniqueId=" + promotionAndDiscountFormSpecUniqueId +
                ", promotionAndDisCountFormSpecType='" + promotionAndDiscountFormSpecType + '\'' +
                ", createdBy=" + createdBy +
                ", createdBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", deleted=" + deleted +
                '}';
    }
}
