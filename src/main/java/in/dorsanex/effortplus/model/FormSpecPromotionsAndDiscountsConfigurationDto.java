/*
 * Maps one form specification's promotions-and-discounts settings between a server JSON object, an
 * in-memory object and Android ContentValues for a database row. Seven features (discount,
 * supplementary, unit conversion, stock master, product price, product, promotion) each carry an
 * enable flag, an integer module type and a string, alongside company and audit fields. fromJson
 * reads JSON keys named exactly like the Java fields, while toContentValues writes snake_case
 * column names, so the same value travels under two naming schemes. The local id belongs to
 * neither: JSON never fills it, and it reaches ContentValues only after setId has given it a
 * value.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Serializing the whole object works because every field type here (boxed numbers, String,
 * Boolean, Date) is itself serializable.
 */
public class FormSpecPromotionsAndDiscountsConfigurationDto implements Serializable {

    /**
     * Local row id, separate from the server configuration id below; it stays null until setId is
     * called, since fromJson never reads it.
     */
    private Long id;
    private Long formSpecPromotionsAndDiscountConfigurationId;
    private String formSpecUniqueId;
    /**
     * From here on the fields come in groups of three per feature: a Boolean switch, an Integer
     * module type and a String. All are boxed, so each can hold null as well as a value.
     */
    private Boolean enableDiscount;
    private Integer discountModuleType;
    private String discountMaster;
    private Boolean enableSupplementary;
    private Integer supplementaryModuleType;
    private String supplementaryMaster;
    private Boolean enableUnitConversion;
    private Integer unitConversionModuleType;
    private String unitConversionMaster;
    private Boolean enableStockMaster;
    private Integer stockMasterModuleType;
    private String stockMaster;
    private Boolean enableProductPrice;
    private Integer productPriceModuleType;
    private String productPrice;
    private Boolean enableProduct;
    private Integer productModuleType;
    private String product;
    private Boolean enablePromotion;
    private Integer promotionModuleType;
    private String promotion;
    private Long companyId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Returns null for a null JSON object. Otherwise it builds a new instance and reads each field
     * through the AppUtils getter for its type, under a key spelled like the field. The id field
     * is left null, and the handling of a missing or mistyped key is left to those getters.
     */
    public static FormSpecPromotionsAndDiscountsConfigurationDto fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        FormSpecPromotionsAndDiscountsConfigurationDto object = new FormSpecPromotionsAndDiscountsConfigurationDto();
        object.formSpecPromotionsAndDiscountConfigurationId = AppUtils.getJsonLong(jsonObject, "formSpecPromotionsAndDiscountConfigurationId");
        object.formSpecUniqueId = AppUtils.getJsonString(jsonObject, "formSpecUniqueId");
        object.enableDiscount = AppUtils.getJsonBoolean(jsonObject, "enableDiscount");
        object.discountModuleType = AppUtils.getJsonInteger(jsonObject, "discountModuleType");
        object.discountMaster = AppUtils.getJsonString(jsonObject, "discountMaster");
        object.enableSupplementary = AppUtils.getJsonBoolean(jsonObject, "enableSupplementary");
        object.supplementaryModuleType = AppUtils.getJsonInteger(jsonObject, "supplementaryModuleType");
        object.supplementaryMaster = AppUtils.getJsonString(jsonObject, "supplementaryMaster");
        object.enableUnitConversion = AppUtils.getJsonBoolean(jsonObject, "enableUnitConversion");
        object.unitConversionModuleType = AppUtils.getJsonInteger(jsonObject, "unitConversionModuleType");
        object.unitConversionMaster = AppUtils.getJsonString(jsonObject, "unitConversionMaster");
        object.enableStockMaster = AppUtils.getJsonBoolean(jsonObject, "enableStockMaster");
        object.stockMasterModuleType = AppUtils.getJsonInteger(jsonObject, "stockMasterModuleType");
        object.stockMaster = AppUtils.getJsonString(jsonObject, "stockMaster");
        object.enableProductPrice = AppUtils.getJsonBoolean(jsonObject, "enableProductPrice");
        object.productPriceModuleType = AppUtils.getJsonInteger(jsonObject, "productPriceModuleType");
        object.productPrice = AppUtils.getJsonString(jsonObject, "productPrice");
        object.enableProduct = AppUtils.getJsonBoolean(jsonObject, "enableProduct");
        object.productModuleType = AppUtils.getJsonInteger(jsonObject, "productModuleType");
        object.product = AppUtils.getJsonString(jsonObject, "product");
        object.enablePromotion = AppUtils.getJsonBoolean(jsonObject, "enablePromotion");
        object.promotionModuleType = AppUtils.getJsonInteger(jsonObject, "promotionModuleType");
        object.promotion = AppUtils.getJsonString(jsonObject, "promotion");
        object.companyId = AppUtils.getJsonLong(jsonObject, "companyId");
        object.createdBy = AppUtils.getJsonLong(jsonObject, "createdBy");
        object.modifiedBy = AppUtils.getJsonLong(jsonObject, "modifiedBy");
        // Both timestamps are parsed by AppUtils.getJsonDate, so the JSON date format accepted is
        // whatever that helper accepts.
        object.createdTime = AppUtils.getJsonDate(jsonObject, "createdTime");
        object.modifiedTime = AppUtils.getJsonDate(jsonObject, "modifiedTime");
        return object;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, and returns it. A caller
     * can therefore add these columns to values it already holds; ContentValues.put replaces any
     * entry with the same key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The id key is added only once an id has been set, so values from an object built by
        // fromJson carry no id column at all.
        if (id != null) {
            values.put("id", getId());
        }
        // Column names are snake_case forms of the field names. Each AppUtils helper receives the
        // boxed field as is, null included.
        AppUtils.putLong(values, "form_spec_promotions_and_discount_configuration_id", formSpecPromotionsAndDiscountConfigurationId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(values, "enable_discount", enableDiscount);
        AppUtils.putInteger(values, "discount_module_type", discountModuleType);
        AppUtils.putString(values, "discount_Master", discountMaster);
        AppUtils.putBoolean(values, "enable_supplementary", enableSupplementary);
        AppUtils.putInteger(values, "supplementary_module_type", supplementaryModuleType);
        AppUtils.putString(values, "supplementary_master", supplementaryMaster);
        AppUtils.putBoolean(values, "enable_unit_conversion", enableUnitConversion);
        AppUtils.putInteger(values, "unit_conversion_module_type", unitConversionModuleType);
        AppUtils.putString(values, "unit_conversion_master", unitConversionMaster);
        AppUtils.putBoolean(values, "enable_stock_master", enableStockMaster);
        AppUtils.putInteger(values, "stock_master_module_type", stockMasterModuleType);
        AppUtils.putString(values, "stock_master", stockMaster);
        AppUtils.putBoolean(values, "enable_product_price", enableProductPrice);
        AppUtils.putInteger(values, "product_price_module_type", productPriceModuleType);
        // Three fields gain a _master suffix in their column: productPrice is written to
        // product_price_master, product to product_master and promotion to promotion_master.
        AppUtils.putString(values, "product_price_master", productPrice);
        AppUtils.putBoolean(values, "enable_product", enableProduct);
        AppUtils.putInteger(values, "product_module_type", productModuleType);
        AppUtils.putString(values, "product_master", product);
        AppUtils.putBoolean(values, "enable_promotion", enablePromotion);
        AppUtils.putInteger(values, "promotion_module_type", promotionModuleType);
        AppUtils.putString(values, "promotion_master", promotion);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Lists every field, id included. String values are wrapped in single quotes except
     * formSpecUniqueId, and productPrice, product and promotion are labelled with the Master-style
     * names used for their columns.
     */
    @Override
    public String toString() {
        return "FormSpecPromotionsAndDiscountsConfigurationDto{" +
                "id=" + id +
                ", formSpecPromotionsAndDiscountConfigurationId=" + formSpecPromotionsAndDiscountConfigurationId +
                ", formSpecUniqueId=" + formSpecUniqueId +
                ", enableDiscount=" + enableDiscount +
                ", discountModuleType=" + discountModuleType +
                ", discountMaster='" + discountMaster + '\'' +
                ", enableSupplementary=" + enableSupplementary +
                ", supplementaryModuleType=" + supplementaryModuleType +
                ", supplementaryMaster='" + supplementaryMaster + '\'' +
                ", enableUnitConversion=" + enableUnitConversion +
                ", unitConversionModuleType=" + unitConversionModuleType +
                ", unitConversionMaster='" + unitConversionMaster + '\'' +
                ", enableStockMaster=" + enableStockMaster +
                ", stockMasterModuleType=" + stockMasterModuleType +
                ", stockMaster='" + stockMaster + '\'' +
                ", enableProductPrice=" + enableProductPrice +
                ", productPriceModuleType=" + productPriceModuleType +
                ", productPriceMaster='" + productPrice + '\'' +
                ", enableProduct=" + enableProduct +
                ", productModuleType=" + productModuleType +
                ", productMaster='" + product + '\'' +
                ", enablePromotion=" + enablePromotion +
                ", promotionModuleType=" + promotionModuleType +
                ", promotionMaster='" + promotion + '\'' +
                ", companyId=" + companyId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
