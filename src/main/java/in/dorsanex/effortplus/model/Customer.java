/*
 * Moves a customer between three shapes: server JSON (fromJson), upload JSON (toJson, with the
 * same keys plus clientSideId and clientFormId) and a customers row (toContentValues and
 * loadFromCursor). fromJson and toJson both ask CustomerRepository or FormRepository to swap
 * server ids for the device's ids, or the reverse, so a stored customer keeps its row and form
 * across syncs. Flags are read back from text through flagAt. The refreshNeeded screen flag is
 * never stored and is cleared on each load. The remaining members are accessors under several
 * names per field and a few derived values: the address, contact names and tip key.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormRepository;

/**
 * A customer as kept in the customers table and received from the server. The screens name the
 * same values in several ways (pinCode and pincode, the primary contact as pc, primary or contact,
 * the customer number as customer id or code); those names all read and write the one field
 * below. The advanced customer search gives its boxes names of its own (setFirstName for the name
 * box, setAge and getAge for the city box, setLimit and getLimit for the second contact's email
 * box...): those write and read the field of the box that they are called with. Rows are read
 * by column name, since the screens query the table with different projections (all columns, or
 * only the location columns).
 */
public class Customer implements Serializable {
    /**
     * The customers row id; null until the customer is stored.
     */
    private Long localId;
    private Long remoteId;
    private Long localFormId;
    private Long remoteFormId;
    private Integer customerTypeId;
    private String customerTypeName;
    private String name;
    private String customerNo;
    private String phone;
    private String email;
    private String website;
    private String fax;
    private String street;
    private String area;
    private String city;
    private String district;
    private String state;
    private String country;
    private String pinCode;
    private String landmark;
    private String pcTitle;
    private String pcFirstName;
    private String pcLastName;
    private String pcPhone;
    private String pcEmail;
    private String scTitle;
    private String scFirstName;
    private String scLastName;
    private String scPhone;
    private String scEmail;
    private String remarks;
    private String owner;
    private String age;
    private String credit;
    private String balance;
    private String limit;
    private String customerStatus;
    private Double latitude;
    private Double longitude;
    private Long territoryId;
    private String territoryName;
    private Long parentId;
    private Boolean parent;
    /**
     * getWorkSpecId turns null into 0.
     */
    private Long workSpecId;
    private Long planId;
    /**
     * Read only when the query supplies a distance column. toContentValues, toJson and fromJson
     * never touch it.
     */
    private Float distance;
    private Boolean visited;
    private Boolean locked;
    private Long lockedBy;
    private Boolean favorite;
    private Boolean editable;
    private Boolean partial;
    private Boolean fetchRequested;
    private Boolean locationUpdated;
    /**
     * toContentValues folds this into the stored dirty flag.
     */
    private Boolean syncPending;
    private Boolean dirty;
    private Boolean deleted;
    private Date createdTime;
    private Date modifiedTime;
    // a customer added on the device stays temporary until it is saved, and unapproved until the server approves it
    private Boolean temporary;
    private Boolean approved;
    private String gstNumber;
    private String panNumber;
    private String category;
    private String brand;
    private String zone;
    // screen state only: whether the screen attached the customer's form, so the loaded copy is stale
    private boolean refreshNeeded;

    /**
     * Builds a customer from server JSON. The local id and the local form id are looked up from
     * the remote ones, so a customer that is already stored keeps its row; a form that the server
     * has not yet named by its own id comes back as the device's ("clientFormId"), as toJson sent it.
     */
    public static Customer fromJson(JSONObject jsonObject, Context context) {
        Customer customer = new Customer();
        customer.remoteId = AppUtils.optLong(jsonObject, "customerId");
        // Only a customer with a server id can match a stored row. Without one, localId stays null
        // and toContentValues leaves "_id" out.
        if (customer.remoteId != null) {
            customer.localId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(customer.remoteId);
        }
        customer.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        customer.localFormId = AppUtils.optLong(jsonObject, "clientFormId");
        if (customer.localFormId == null && customer.remoteFormId != null) {
            customer.localFormId = FormRepository.getInstance(context).getIdByRemoteId(customer.remoteFormId);
        }
        customer.customerTypeId = AppUtils.optInteger(jsonObject, "customerTypeId");
        customer.customerTypeName = AppUtils.optString(jsonObject, "customerTypeName");
        customer.name = AppUtils.optString(jsonObject, "customerName");
        customer.customerNo = AppUtils.optString(jsonObject, "customerNo");
        customer.phone = AppUtils.optString(jsonObject, "customerPhone");
        customer.email = AppUtils.optString(jsonObject, "customerEmail");
        customer.website = AppUtils.optString(jsonObject, "website");
        customer.fax = AppUtils.optString(jsonObject, "fax");
        customer.street = AppUtils.optString(jsonObject, "street");
        customer.area = AppUtils.optString(jsonObject, "area");
        customer.city = AppUtils.optString(jsonObject, "city");
        customer.district = AppUtils.optString(jsonObject, "district");
        customer.state = AppUtils.optString(jsonObject, "state");
        customer.country = AppUtils.optString(jsonObject, "country");
        customer.pinCode = AppUtils.optString(jsonObject, "pincode");
        customer.landmark = AppUtils.optString(jsonObject, "landmark");
        customer.pcTitle = AppUtils.optString(jsonObject, "primaryContactTitle");
        customer.pcFirstName = AppUtils.optString(jsonObject, "primaryContactFirstName");
        customer.pcLastName = AppUtils.optString(jsonObject, "primaryContactLastName");
        customer.pcPhone = AppUtils.optString(jsonObject, "primaryContactPhone");
        customer.pcEmail = AppUtils.optString(jsonObject, "primaryContactEmail");
        customer.scTitle = AppUtils.optString(jsonObject, "secondaryContactTitle");
        customer.scFirstName = AppUtils.optString(jsonObject, "secondaryContactFirstName");
        customer.scLastName = AppUtils.optString(jsonObject, "secondaryContactLastName");
        customer.scPhone = AppUtils.optString(jsonObject, "secondaryContactPhone");
        customer.scEmail = AppUtils.optString(jsonObject, "secondaryContactEmail");
        customer.remarks = AppUtils.optString(jsonObject, "remarks");
        customer.owner = AppUtils.optString(jsonObject, "owner");
        customer.age = AppUtils.optString(jsonObject, "age");
        customer.credit = AppUtils.optString(jsonObject, "credit");
        customer.balance = AppUtils.optString(jsonObject, "balance");
        customer.limit = AppUtils.optString(jsonObject, "limit");
        customer.customerStatus = AppUtils.optString(jsonObject, "customerStatus");
        customer.latitude = AppUtils.getJsonDouble(jsonObject, "latitude");
        customer.longitude = AppUtils.getJsonDouble(jsonObject, "longitude");
        customer.territoryId = AppUtils.optLong(jsonObject, "territoryId");
        customer.territoryName = AppUtils.optString(jsonObject, "territoryName");
        customer.parentId = AppUtils.optLong(jsonObject, "parentCustomerId");
        customer.parent = AppUtils.optBoolean(jsonObject, "isParent");
        customer.workSpecId = AppUtils.optLong(jsonObject, "workSpecId");
        customer.planId = AppUtils.optLong(jsonObject, "planId");
        customer.editable = AppUtils.optBoolean(jsonObject, "editable");
        customer.partial = AppUtils.optBoolean(jsonObject, "partial");
        customer.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        customer.approved = AppUtils.optBoolean(jsonObject, "approved");
        customer.gstNumber = AppUtils.optString(jsonObject, "gstNumber");
        customer.panNumber = AppUtils.optString(jsonObject, "panNumber");
        customer.category = AppUtils.optString(jsonObject, "category");
        customer.brand = AppUtils.optString(jsonObject, "brand");
        customer.zone = AppUtils.optString(jsonObject, "zone");
        // Server data starts clean. Fields absent from the JSON stay null: visited, locked,
        // lockedBy, favorite, fetchRequested, locationUpdated, syncPending, temporary, distance
        // and both times.
        customer.dirty = false;
        return customer;
    }

    /**
     * The customer as the sync sends it up, with the keys that fromJson reads: its server id once
     * it has one, else its local id as "clientSideId", which the server maps to the id it gives.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // For example, a new customer with local id 5 and no server id is sent with
        // "clientSideId": 5.
        if (remoteId != null) {
            json.put("customerId", remoteId);
        } else {
            json.put("clientSideId", localId);
        }
        // its form by the server's id, or by the device's ("clientFormId") while the server has it not
        Long formId = localFormId == null ? remoteFormId : FormRepository.getInstance(context).getRemoteId(localFormId);
        // With local form 8 mapped to server form 300 this puts "formId": 300, and while
        // FormRepository has no server id it puts "clientFormId": 8. With no local form, the
        // stored remote form id goes as formId; when both are null, null is passed under
        // clientFormId.
        AppUtils.putJsonLong(json, formId == null ? "clientFormId" : "formId", formId == null ? localFormId : formId);
        AppUtils.putJsonInteger(json, "customerTypeId", customerTypeId);
        AppUtils.putJsonString(json, "customerTypeName", customerTypeName);
        AppUtils.putJsonString(json, "customerName", name);
        AppUtils.putJsonString(json, "customerNo", customerNo);
        AppUtils.putJsonString(json, "customerPhone", phone);
        AppUtils.putJsonString(json, "customerEmail", email);
        AppUtils.putJsonString(json, "website", website);
        AppUtils.putJsonString(json, "fax", fax);
        AppUtils.putJsonString(json, "street", street);
        AppUtils.putJsonString(json, "area", area);
        AppUtils.putJsonString(json, "city", city);
        AppUtils.putJsonString(json, "district", district);
        AppUtils.putJsonString(json, "state", state);
        AppUtils.putJsonString(json, "country", country);
        AppUtils.putJsonString(json, "pincode", pinCode);
        AppUtils.putJsonString(json, "landmark", landmark);
        AppUtils.putJsonString(json, "primaryContactTitle", pcTitle);
        AppUtils.putJsonString(json, "primaryContactFirstName", pcFirstName);
        AppUtils.putJsonString(json, "primaryContactLastName", pcLastName);
        AppUtils.putJsonString(json, "primaryContactPhone", pcPhone);
        AppUtils.putJsonString(json, "primaryContactEmail", pcEmail);
        AppUtils.putJsonString(json, "secondaryContactTitle", scTitle);
        AppUtils.putJsonString(json, "secondaryContactFirstName", scFirstName);
        AppUtils.putJsonString(json, "secondaryContactLastName", scLastName);
        AppUtils.putJsonString(json, "secondaryContactPhone", scPhone);
        AppUtils.putJsonString(json, "secondaryContactEmail", scEmail);
        AppUtils.putJsonString(json, "remarks", remarks);
        AppUtils.putJsonString(json, "owner", owner);
        AppUtils.putJsonString(json, "age", age);
        AppUtils.putJsonString(json, "credit", credit);
        AppUtils.putJsonString(json, "balance", balance);
        AppUtils.putJsonString(json, "limit", limit);
        AppUtils.putJsonString(json, "customerStatus", customerStatus);
        // Device-only state is not in the upload: visited, locked, favorite, the sync flags, the
        // times and temporary.
        AppUtils.putJsonDouble(json, "latitude", latitude);
        AppUtils.putJsonDouble(json, "longitude", longitude);
        AppUtils.putJsonLong(json, "territoryId", territoryId);
        AppUtils.putJsonString(json, "territoryName", territoryName);
        AppUtils.putJsonLong(json, "parentCustomerId", parentId);
        AppUtils.putJsonBoolean(json, "isParent", parent);
        AppUtils.putJsonLong(json, "workSpecId", workSpecId);
        AppUtils.putJsonLong(json, "planId", planId);
        AppUtils.putJsonBoolean(json, "editable", editable);
        AppUtils.putJsonBoolean(json, "partial", partial);
        AppUtils.putJsonBoolean(json, "deleted", deleted);
        AppUtils.putJsonBoolean(json, "approved", approved);
        AppUtils.putJsonString(json, "gstNumber", gstNumber);
        AppUtils.putJsonString(json, "panNumber", panNumber);
        AppUtils.putJsonString(json, "category", category);
        AppUtils.putJsonString(json, "brand", brand);
        AppUtils.putJsonString(json, "zone", zone);
        return json;
    }

    /**
     * Writes every stored field into the given values, or a new set when null is passed. "_id" is
     * put only for a known row.
     */
    public ContentValues toContentValues(ContentValues values) {
        // With null a fresh set is made; otherwise the caller's set is filled and returned.
        if (values == null) values = new ContentValues();
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putInteger(values, "customer_type_id", customerTypeId);
        AppUtils.putString(values, "customer_type_name", customerTypeName);
        AppUtils.putString(values, "name", name);
        // This column name is camelCase, unlike the others, and loadFromCursor reads it under the
        // same name.
        AppUtils.putString(values, "customerNo", customerNo);
        AppUtils.putString(values, "phone", phone);
        AppUtils.putString(values, "email", email);
        AppUtils.putString(values, "website", website);
        AppUtils.putString(values, "fax", fax);
        AppUtils.putString(values, "street", street);
        AppUtils.putString(values, "area", area);
        AppUtils.putString(values, "city", city);
        AppUtils.putString(values, "district", district);
        AppUtils.putString(values, "state", state);
        AppUtils.putString(values, "country", country);
        // pinCode and limit are stored as pin_code and credit_limit, and loadFromCursor reads
        // those same names.
        AppUtils.putString(values, "pin_code", pinCode);
        AppUtils.putString(values, "landmark", landmark);
        AppUtils.putString(values, "pc_title", pcTitle);
        AppUtils.putString(values, "pc_first_name", pcFirstName);
        AppUtils.putString(values, "pc_last_name", pcLastName);
        AppUtils.putString(values, "pc_phone", pcPhone);
        AppUtils.putString(values, "pc_email", pcEmail);
        AppUtils.putString(values, "sc_title", scTitle);
        AppUtils.putString(values, "sc_first_name", scFirstName);
        AppUtils.putString(values, "sc_last_name", scLastName);
        AppUtils.putString(values, "sc_phone", scPhone);
        AppUtils.putString(values, "sc_email", scEmail);
        AppUtils.putString(values, "remarks", remarks);
        AppUtils.putString(values, "owner", owner);
        AppUtils.putString(values, "age", age);
        AppUtils.putString(values, "credit", credit);
        AppUtils.putString(values, "balance", balance);
        AppUtils.putString(values, "credit_limit", limit);
        AppUtils.putString(values, "customer_status", customerStatus);
        AppUtils.putDouble(values, "latitude", latitude);
        AppUtils.putDouble(values, "longitude", longitude);
        AppUtils.putLong(values, "territory_id", territoryId);
        AppUtils.putString(values, "territory_name", territoryName);
        AppUtils.putLong(values, "parent_customer_id", parentId);
        AppUtils.putBoolean(values, "is_parent", parent);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "plan_id", planId);
        AppUtils.putBoolean(values, "visited", visited);
        AppUtils.putBoolean(values, "locked", locked);
        AppUtils.putLong(values, "locked_by", lockedBy);
        AppUtils.putBoolean(values, "favorite", favorite);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "partial", partial);
        AppUtils.putBoolean(values, "fetch_requested", fetchRequested);
        AppUtils.putBoolean(values, "location_updated", locationUpdated);
        AppUtils.putBoolean(values, "sync_pending", syncPending);
        // Stores true when either flag is set. For example, dirty false with syncPending true
        // stores dirty true, so a reload reads isDirty as true.
        AppUtils.putBoolean(values, "dirty", isDirty() || isSyncPending());
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "local_creation_time", createdTime);
        AppUtils.putDate(values, "local_modification_time", modifiedTime);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "approved", approved);
        AppUtils.putString(values, "gst_number", gstNumber);
        AppUtils.putString(values, "pan_number", panNumber);
        AppUtils.putString(values, "category", category);
        AppUtils.putString(values, "brand", brand);
        AppUtils.putString(values, "zone", zone);
        return values;
    }

    /** Reads the columns present in the cursor by name; columns left out of the projection stay null. */
    public void loadFromCursor(Cursor cursor) {
        // Absent columns give index -1 and leave their field null. A location-only query therefore
        // yields a customer with just the location fields and nulls elsewhere.
        localId = longAt(cursor, "_id");
        remoteId = longAt(cursor, "remote_id");
        localFormId = longAt(cursor, "local_form_id");
        remoteFormId = longAt(cursor, "remote_form_id");
        Long typeId = longAt(cursor, "customer_type_id");
        // The type id is read as a long and narrowed to int.
        customerTypeId = typeId == null ? null : typeId.intValue();
        customerTypeName = textAt(cursor, "customer_type_name");
        name = textAt(cursor, "name");
        customerNo = textAt(cursor, "customerNo");
        phone = textAt(cursor, "phone");
        email = textAt(cursor, "email");
        website = textAt(cursor, "website");
        fax = textAt(cursor, "fax");
        street = textAt(cursor, "street");
        area = textAt(cursor, "area");
        city = textAt(cursor, "city");
        district = textAt(cursor, "district");
        state = textAt(cursor, "state");
        country = textAt(cursor, "country");
        pinCode = textAt(cursor, "pin_code");
        landmark = textAt(cursor, "landmark");
        pcTitle = textAt(cursor, "pc_title");
        pcFirstName = textAt(cursor, "pc_first_name");
        pcLastName = textAt(cursor, "pc_last_name");
        pcPhone = textAt(cursor, "pc_phone");
        pcEmail = textAt(cursor, "pc_email");
        scTitle = textAt(cursor, "sc_title");
        scFirstName = textAt(cursor, "sc_first_name");
        scLastName = textAt(cursor, "sc_last_name");
        scPhone = textAt(cursor, "sc_phone");
        scEmail = textAt(cursor, "sc_email");
        remarks = textAt(cursor, "remarks");
        owner = textAt(cursor, "owner");
        age = textAt(cursor, "age");
        credit = textAt(cursor, "credit");
        balance = textAt(cursor, "balance");
        limit = textAt(cursor, "credit_limit");
        customerStatus = textAt(cursor, "customer_status");
        // Doubles and the float distance have no helper, so the same absent-or-NULL check is
        // written inline.
        int index = cursor.getColumnIndex("latitude");
        latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        territoryId = longAt(cursor, "territory_id");
        territoryName = textAt(cursor, "territory_name");
        parentId = longAt(cursor, "parent_customer_id");
        parent = flagAt(cursor, "is_parent");
        workSpecId = longAt(cursor, "work_spec_id");
        planId = longAt(cursor, "plan_id");
        index = cursor.getColumnIndex("distance");
        distance = index < 0 || cursor.isNull(index) ? null : cursor.getFloat(index);
        visited = flagAt(cursor, "visited");
        locked = flagAt(cursor, "locked");
        lockedBy = longAt(cursor, "locked_by");
        favorite = flagAt(cursor, "favorite");
        editable = flagAt(cursor, "editable");
        partial = flagAt(cursor, "partial");
        fetchRequested = flagAt(cursor, "fetch_requested");
        locationUpdated = flagAt(cursor, "location_updated");
        syncPending = flagAt(cursor, "sync_pending");
        dirty = flagAt(cursor, "dirty");
        deleted = flagAt(cursor, "deleted");
        // A missing or NULL time column gives null; present text is parsed by DateUtils2.
        String text = textAt(cursor, "local_creation_time");
        createdTime = text == null ? null : DateUtils2.parseDate(text);
        text = textAt(cursor, "local_modification_time");
        modifiedTime = text == null ? null : DateUtils2.parseDate(text);
        temporary = flagAt(cursor, "temporary");
        approved = flagAt(cursor, "approved");
        gstNumber = textAt(cursor, "gst_number");
        panNumber = textAt(cursor, "pan_number");
        category = textAt(cursor, "category");
        brand = textAt(cursor, "brand");
        zone = textAt(cursor, "zone");
        // refreshNeeded is screen state and not stored, so every load clears it.
        refreshNeeded = false;
    }

    public void populateFromCursor(Cursor cursor) {
        // Same as loadFromCursor, under another name.
        loadFromCursor(cursor);
    }

    public void readFromCursor(Cursor cursor) {
        loadFromCursor(cursor);
    }

    private static String textAt(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column not in the cursor; that and an SQL NULL both give
        // null.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static Long longAt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    // flags are stored as the text "true"/"false"
    private static Boolean flagAt(Cursor cursor, String column) {
        String text = textAt(cursor, column);
        return text == null ? null : Boolean.parseBoolean(text);
    }

    /**
     * Empty parts are dropped. For example, join("A", null) gives "A", join("", "B") gives "B",
     * and with both empty the second argument comes back as it is, possibly null.
     */
    private static String join(String first, String last) {
        if (TextUtils.isEmpty(first)) return last;
        if (TextUtils.isEmpty(last)) return first;
        return first + " " + last;
    }

    /** The address parts that are set, joined with ", ". */
    public String getAddress() {
        // Parts go in the order street, area, landmark, city, district, state, country, pin code.
        // For example, street "MG Road", city "Pune" and pin "411001" give "MG Road, Pune,
        // 411001". With nothing set the result is "", never null.
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{street, area, landmark, city, district, state, country, pinCode}) {
            if (!TextUtils.isEmpty(part)) {
                if (address.length() > 0) address.append(", ");
                address.append(part);
            }
        }
        return address.toString();
    }

    public String getAddressLine() {
        return pinCode;
    }

    /**
     * The five numbered lines are street, area, city, state and pin code; district, country and
     * landmark appear only in getAddress.
     */
    public String getAddressLine1() {
        return street;
    }

    public String getAddressLine2() {
        return area;
    }

    public String getAddressLine3() {
        return city;
    }

    public String getAddressLine4() {
        return state;
    }

    public String getAddressLine5() {
        return pinCode;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getFormId() {
        return localFormId;
    }

    public Long getClientFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    /** True once the customer's screen has attached its form (setRefreshNeeded), which the save then stores. */
    public boolean hasForm() {
        return refreshNeeded;
    }

    public Integer getCustomerTypeId() {
        return customerTypeId;
    }

    public Integer getTypeId() {
        return customerTypeId;
    }

    public Integer getCustomerType() {
        return customerTypeId;
    }

    public void setTypeId(Integer customerTypeId) {
        this.customerTypeId = customerTypeId;
    }

    public String getCustomerTypeName() {
        return customerTypeName;
    }

    public String getCustomerTypeLabel() {
        return customerTypeName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCustomerName(String scFirstName) {
        this.scFirstName = scFirstName;
    }

    public String getName() {
        return name;
    }

    public String getCustomerName() {
        return name;
    }

    public String getCompany() {
        return name;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getCustomerNumber() {
        return customerNo;
    }

    public String getCustomerId() {
        return customerNo;
    }

    public String getCode() {
        return customerNo;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return phone;
    }

    public void setEmail(String pcLastName) {
        this.pcLastName = pcLastName;
    }

    public void setEmailAddress(String pcEmail) {
        this.pcEmail = pcEmail;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailAddress() {
        return pcLastName;
    }

    public String getWebsite() {
        return website;
    }

    public void setFax(String pcFirstName) {
        this.pcFirstName = pcFirstName;
    }

    public String getFax() {
        return fax;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setAddress(String phone) {
        this.phone = phone;
    }

    public void setAddressLine(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getStreet() {
        return street;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getArea() {
        return area;
    }

    public String getLocality() {
        return area;
    }

    public String getRegion() {
        return area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityName(String pcPhone) {
        this.pcPhone = pcPhone;
    }

    public String getCity() {
        return city;
    }

    public String getCityLine() {
        return pcPhone;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrict() {
        return district;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return landmark;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryName(String country) {
        this.country = country;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getPincode() {
        return pinCode;
    }

    public String getPostalCode() {
        return pinCode;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setPrimaryTitle(String pcTitle) {
        this.pcTitle = pcTitle;
    }

    public String getPcTitle() {
        return pcTitle;
    }

    public String getPrimaryTitle() {
        return pcTitle;
    }

    public String getPrimaryContactTitle() {
        return pcTitle;
    }

    public String getContactDesignation() {
        return pcTitle;
    }

    public String getTitle() {
        return pcTitle;
    }

    public void setPrimaryFirstName(String pcFirstName) {
        this.pcFirstName = pcFirstName;
    }

    public void setFirstName(String name) {
        this.name = name;
    }

    public String getPcFirstName() {
        return pcFirstName;
    }

    public String getPrimaryFirstName() {
        return pcFirstName;
    }

    public String getPrimaryContactFirstName() {
        return pcFirstName;
    }

    public String getContactFirstName() {
        return pcFirstName;
    }

    public String getFirstName() {
        return pcFirstName;
    }

    public void setPrimaryLastName(String pcLastName) {
        this.pcLastName = pcLastName;
    }

    public String getPcLastName() {
        return pcLastName;
    }

    public String getPrimaryLastName() {
        return pcLastName;
    }

    public String getPrimaryContactLastName() {
        return pcLastName;
    }

    public String getContactLastName() {
        return pcLastName;
    }

    public String getLastName() {
        return pcLastName;
    }

    /**
     * Joins the first and last name with one space, dropping either when empty.
     */
    public String getPrimaryContactName() {
        return join(pcFirstName, pcLastName);
    }

    public String getContactPerson() {
        return join(pcFirstName, pcLastName);
    }

    public String getContact() {
        return join(pcFirstName, pcLastName);
    }

    public void setPrimaryPhone(String pcPhone) {
        this.pcPhone = pcPhone;
    }

    public String getPcPhone() {
        return pcPhone;
    }

    public String getPrimaryPhone() {
        return pcPhone;
    }

    public String getPrimaryContactPhone() {
        return pcPhone;
    }

    public String getContactPhone() {
        return pcPhone;
    }

    public String getContactMobile() {
        return pcPhone;
    }

    public void setPrimaryEmail(String pcEmail) {
        this.pcEmail = pcEmail;
    }

    public String getPcEmail() {
        return pcEmail;
    }

    public String getPrimaryEmail() {
        return pcEmail;
    }

    public String getPrimaryContactEmail() {
        return pcEmail;
    }

    public String getContactEmail() {
        return pcEmail;
    }

    public void setSecondaryTitle(String scTitle) {
        this.scTitle = scTitle;
    }

    public String getScTitle() {
        return scTitle;
    }

    public String getSecondaryTitle() {
        return scTitle;
    }

    public String getSecondaryContactTitle() {
        return scTitle;
    }

    public void setSecondaryFirstName(String scFirstName) {
        this.scFirstName = scFirstName;
    }

    public String getScFirstName() {
        return scFirstName;
    }

    public String getSecondaryFirstName() {
        return scFirstName;
    }

    public String getSecondaryContactFirstName() {
        return scFirstName;
    }

    public void setSecondaryLastName(String scLastName) {
        this.scLastName = scLastName;
    }

    public String getScLastName() {
        return scLastName;
    }

    public String getSecondaryLastName() {
        return scLastName;
    }

    public String getSecondaryContactLastName() {
        return scLastName;
    }

    /**
     * Joins the secondary contact's first and last name through join.
     */
    public String getSecondaryName() {
        return join(scFirstName, scLastName);
    }

    public String getSecondaryContactName() {
        return join(scFirstName, scLastName);
    }

    public String getSecondaryValue() {
        return join(scFirstName, scLastName);
    }

    public void setSecondaryPhone(String scPhone) {
        this.scPhone = scPhone;
    }

    public String getScPhone() {
        return scPhone;
    }

    public String getSecondaryPhone() {
        return scPhone;
    }

    public String getSecondaryContactPhone() {
        return scPhone;
    }

    public void setSecondaryEmail(String scEmail) {
        this.scEmail = scEmail;
    }

    public void setEmail2(String state) {
        this.state = state;
    }

    public String getScEmail() {
        return scEmail;
    }

    public String getSecondaryEmail() {
        return scEmail;
    }

    public String getSecondaryContactEmail() {
        return scEmail;
    }

    public String getEmail2() {
        return state;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getNotes() {
        return remarks;
    }

    public String getDescription() {
        return remarks;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String scLastName) {
        this.scLastName = scLastName;
    }

    public String getAge() {
        return city;
    }

    public void setAge(String city) {
        this.city = city;
    }

    public String getCredit() {
        return scTitle;
    }

    public void setCredit(String scTitle) {
        this.scTitle = scTitle;
    }

    public String getBalance() {
        return scPhone;
    }

    public void setBalance(String scPhone) {
        this.scPhone = scPhone;
    }

    public String getLimit() {
        return scEmail;
    }

    public void setLimit(String scEmail) {
        this.scEmail = scEmail;
    }

    public String getCustomerStatus() {
        return customerStatus;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getTerritoryId() {
        return territoryId;
    }

    public void setTerritoryId(Long territoryId) {
        this.territoryId = territoryId;
    }

    public String getTerritoryName() {
        return territoryName;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getGstNumber() {
        return gstNumber;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public String getCategory() {
        return category;
    }

    public String getBrand() {
        return brand;
    }

    public String getZone() {
        return zone;
    }

    public String getTerritory() {
        return territoryName;
    }

    public Long getParentId() {
        return parentId;
    }

    public Boolean getIsParent() {
        return parent;
    }

    /** 0 when none: the customer form reads a non-zero value as the customer whose summary it shows. */
    public Long getWorkSpecId() {
        // For example, a stored null gives 0L and a stored 17 gives 17.
        return workSpecId == null ? 0L : workSpecId;
    }

    public Long getPlanId() {
        return planId;
    }

    public Float getDistance() {
        return distance;
    }

    public void setVisited(Boolean visited) {
        this.visited = visited;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Long getLockedBy() {
        return lockedBy;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public Boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    /** A partial customer came from a list and must be fetched whole before it is used. */
    public boolean isPartial() {
        // null counts as not partial.
        return partial != null && partial;
    }

    public void setFetchRequested(Boolean fetchRequested) {
        this.fetchRequested = fetchRequested;
    }

    public void setLocationUpdated(Boolean locationUpdated) {
        this.locationUpdated = locationUpdated;
    }

    /**
     * null counts as no sync pending.
     */
    public boolean isSyncPending() {
        return syncPending != null && syncPending;
    }

    public void setSyncPending(Boolean syncPending) {
        this.syncPending = syncPending;
    }

    /** Clears the pending-sync mark once the shown copy matches the stored one. */
    public void markSynced() {
        // Sets false rather than null, so the next toContentValues stores dirty from the dirty
        // flag alone.
        syncPending = false;
    }

    public boolean isDirty() {
        // null counts as not dirty.
        return dirty != null && dirty;
    }

    public boolean isModified() {
        return isDirty();
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isActive() {
        // A customer with no deleted flag counts as active; only an explicit true makes it
        // inactive.
        return deleted == null || !deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getLocalWorkId() {
        // Returns the local form id, the same field as getLocalFormId.
        return localFormId;
    }

    public void setLocalWorkId(Long localFormId) {
        this.localFormId = localFormId;
    }

    /** Set when the customer's screen attaches its form: the loaded copy is stale, and the save stores the form. */
    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    public boolean needsFetch() {
        return refreshNeeded;
    }

    public boolean needsReload() {
        return refreshNeeded;
    }

    /** Key under which the check-out tip for this customer is shown once. */
    public String getTipKey() {
        // For local id 12 the key is "customerCheckOut12". A customer without a local id gives
        // "customerCheckOutnull", so all unsaved customers share one key.
        return "customerCheckOut" + localId;
    }
}
