package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared helpers: JSON and ContentValues readers and writers, date and number formats,
 * server URLs with the device's auth parameters, settings reads, permission checks, view styling,
 * files and media, and the steps of check-in, sync and printing that several screens share.
 * Booleans are stored as "true"/"false" and dates in the database format of DateUtils2; JSON
 * dates use the server format of DateParser.
 */
public class AppUtils {

    // ---- ContentValues writers: a null value is stored as NULL ----

    public static void putString(ContentValues values, String key, String value) {
        values.put(key, value);
    }

    public static void putLong(ContentValues values, String key, Long value) {
        values.put(key, value);
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        values.put(key, value);
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        values.put(key, value);
    }

    public static void putFloat(ContentValues values, String key, Float value) {
        values.put(key, value);
    }

    public static void putBoolean(ContentValues values, String key, Boolean value) {
        values.put(key, value == null ? null : value.toString());
    }

    public static void putDate(ContentValues values, String key, Date value) {
        values.put(key, DateUtils2.format(value));
    }

    public static void putStringValue(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putStringInValues(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putValue(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putValueOrNull(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putLongValue(ContentValues values, String key, Long value) {
        putLong(values, key, value);
    }

    public static void putLongInValues(ContentValues values, String key, Long value) {
        putLong(values, key, value);
    }

    public static void putInt(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntegerValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntegerInValues(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putDoubleInValues(ContentValues values, String key, Double value) {
        putDouble(values, key, value);
    }

    public static void putBooleanValue(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putBooleanInValues(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putFlag(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putValue(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putDateValue(ContentValues values, String key, Date value) {
        putDate(values, key, value);
    }

    public static void putDateInValues(ContentValues values, String key, Date value) {
        putDate(values, key, value);
    }

    // ---- JSON writers: a null value leaves the key out, the nullable ones send JSON null ----

    public static void putJsonValue(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value instanceof Date ? DateParser.format((Date) value) : value);
    }

    public static void putNullableValue(JSONObject json, String key, Object value) throws JSONException {
        putJsonValue(json, key, value == null ? JSONObject.NULL : value);
    }

    public static void putJsonString(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonLong(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonInteger(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonDouble(JSONObject json, String key, Double value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonBoolean(JSONObject json, String key, Boolean value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonDate(JSONObject json, String key, Date value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonInt(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putLong(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putInt(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putStringInJson(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putLongInJson(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putIntegerInJson(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putDoubleInJson(JSONObject json, String key, Double value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putBooleanInJson(JSONObject json, String key, Boolean value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putDateInJson(JSONObject json, String key, Date value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putNullableLong(JSONObject json, String key, Long value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableInt(JSONObject json, String key, Integer value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableBoolean(JSONObject json, String key, Boolean value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableDate(JSONObject json, String key, Date value) throws JSONException {
        putNullableValue(json, key, value);
    }

    // ---- JSON readers: a missing key or JSON null reads as null, nothing throws ----

    public static String getJsonString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static Long getJsonLong(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optLong(key);
    }

    public static Integer getJsonInteger(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    public static Double getJsonDouble(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optDouble(key);
    }

    public static Boolean getJsonBoolean(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optBoolean(key);
    }

    public static Date getJsonDate(JSONObject json, String key) {
        return DateUtils2.parse(getJsonString(json, key));
    }

    public static Object getJsonValue(JSONObject json, String key) {
        return json.isNull(key) ? null : json.opt(key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /** A list of numbers, or null when the key holds no array. */
    public static List<Long> jsonLongList(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optLong(i));
        }
        return list;
    }

    /**
     * Follows a slash-separated path of keys, for example "forms/specs/formSpecs"; an array met on
     * the way is entered at its first element. Null when a step is missing.
     */
    public static Object getValueAtPath(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("/")) {
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).opt(0);
            }
            if (!(value instanceof JSONObject) || ((JSONObject) value).isNull(key)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }

    public static JSONArray getJsonSection(JSONObject json, String path) {
        Object value = getValueAtPath(json, path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static String getString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String optString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String readString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String jsonString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getStringOrNull(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getNullableString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getStringFromJson(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String optStringValue(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getJsonField(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static Long getLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long optLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long readLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long jsonLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getNullableLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongFromJson(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongValue(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long optLongValue(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Integer getInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getInt(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getJsonInt(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer optInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer optIntegerValue(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer readInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer jsonInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntegerOrNull(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getNullableInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntegerFromJson(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntOrDefault(JSONObject json, String key, int defaultValue) {
        return json.isNull(key) ? defaultValue : getJsonInteger(json, key);
    }

    public static Double readDouble(JSONObject json, String key) {
        return getJsonDouble(json, key);
    }

    public static Double getDoubleFromJson(JSONObject json, String key) {
        return getJsonDouble(json, key);
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean optBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean readBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean jsonBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getNullableBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanFromJson(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanValue(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        return json.isNull(key) ? defaultValue : getJsonBoolean(json, key);
    }

    public static Boolean optBooleanWithDefault(JSONObject json, String key, boolean defaultValue) {
        return getBooleanOrDefault(json, key, defaultValue);
    }

    public static Date getDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date optDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date readDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date jsonDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateOrNull(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getNullableDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateFromJson(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateValue(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date optDateValue(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static JSONArray optJsonArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONArray jsonArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONObject optJsonObject(JSONObject json, String key) {
        return getJsonObject(json, key);
    }

    public static List<Long> optLongList(JSONObject json, String key) {
        return jsonLongList(json, key);
    }

    // ---- equality: numbers compare by value, whatever their boxed type; null equals only null ----

    public static boolean areEqual(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            return first instanceof Double || first instanceof Float || second instanceof Double || second instanceof Float
                    ? ((Number) first).doubleValue() == ((Number) second).doubleValue()
                    : ((Number) first).longValue() == ((Number) second).longValue();
        }
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean valuesEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean valuesMatch(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean areSameValues(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalBooleans(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalDates(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalDateTimes(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalLongs(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalsLong(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean longEquals(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean longsEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean integerEquals(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean integersEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isEqualId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSame(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameValue(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameDouble(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameTimestamp(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameEntity(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameWork(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameFieldSpec(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameClientSideId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesLocalId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesFlag(Object expected, Object flag) {
        return areEqual(expected, flag);
    }

    public static boolean matchesStatus(Object expected, Object status) {
        return areEqual(expected, status);
    }

    public static boolean matchesPage(Object pageId, Object tabPageId) {
        return areEqual(pageId, tabPageId);
    }

    /** A value spec id is valid for a field when it belongs to the field's own spec. */
    public static boolean isValidFieldValue(Long fieldSpecId, Long valueFieldSpecId) {
        return areEqual(fieldSpecId, valueFieldSpecId);
    }

    public static boolean areMapsEqual(Map<String, String> first, Map<String, String> second) {
        return areEqual(first, second);
    }

    // ---- ids and lists ----

    /** True when the list holds the id, or an entry whose id it is. */
    public static boolean containsId(List<?> list, Long id) {
        if (list != null) {
            for (Object item : list) {
                Object itemId = item instanceof WorkStatusHistoryDto ? ((WorkStatusHistoryDto) item).getId()
                        : item instanceof Work ? ((Work) item).getLocalId() : item;
                if (areEqual(itemId, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsWork(List<Work> works, Long localId) {
        return containsId(works, localId);
    }

    public static boolean containsDayPlanner(List<?> dayPlannerIds, Long localId) {
        return containsId(dayPlannerIds, localId);
    }

    public static boolean containsEntityId(List<?> entityIds, Long remoteId) {
        return containsId(entityIds, remoteId);
    }

    public static WorkStatusDto findWorkStatus(List<?> statuses, Long localId) {
        if (statuses != null) {
            for (Object status : statuses) {
                if (status instanceof WorkStatusDto && areEqual(((WorkStatusDto) status).getLocalId(), localId)) {
                    return (WorkStatusDto) status;
                }
            }
        }
        return null;
    }

    /** Adds each staged text holding one id to ids. */
    public static void collectIds(Collection<String> texts, List<Long> ids) {
        for (String text : texts) {
            Long id = parseLongOrNull(text);
            if (id != null) {
                ids.add(id);
            }
        }
    }

    public static void parseIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseLongs(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseRemoteIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void toLongList(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseLongIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static Long parseLongOrNull(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parts of a comma-separated list; none for an empty or null text. */
    public static String[] splitIds(String text) {
        return TextUtils.isEmpty(text) ? new String[0] : text.split(",");
    }

    public static String[] splitValues(String text) {
        return splitIds(text);
    }

    public static String[] toIdsExtra(String text) {
        return splitIds(text);
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** The list without the given value, joined with commas again. */
    public static String removeValue(String[] values, String value) {
        List<String> kept = new ArrayList<>();
        for (String item : values) {
            if (!item.trim().equals(value.trim())) {
                kept.add(item);
            }
        }
        return TextUtils.join(",", kept);
    }

    public static String removeFromArray(String[] values, String value) {
        return removeValue(values, value);
    }

    public static String removeId(String[] values, String value) {
        return removeValue(values, value);
    }

    public static String removeItem(String[] values, String value) {
        return removeValue(values, value);
    }

    /** The ids of the first comma-separated list that the second does not hold. */
    public static String removeIds(String ids, String idsToRemove) {
        List<String> remove = Arrays.asList(splitIds(idsToRemove));
        List<String> kept = new ArrayList<>();
        for (String id : splitIds(ids)) {
            if (!remove.contains(id)) {
                kept.add(id);
            }
        }
        return TextUtils.join(",", kept);
    }

    /** True when the two comma-separated lists share an id. */
    public static boolean hasMatchingIds(String ids, String otherIds) {
        List<String> others = Arrays.asList(splitIds(otherIds));
        for (String id : splitIds(ids)) {
            if (others.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(Object[] values, Object value) {
        return indexOf(Arrays.asList(values), value);
    }

    public static int indexOf(List<?> values, Object value) {
        for (int i = 0; values != null && i < values.size(); i++) {
            if (areEqual(values.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfString(String[] values, String value) {
        return indexOf(values, value);
    }

    public static int indexOfItem(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int indexOfValue(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndex(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndexOf(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int getSelectionIndex(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndexInList(List<String> values, String value, Context context) {
        return indexOf(values, value);
    }

    public static String joinTopics(String[] topics) {
        return TextUtils.join(", ", topics);
    }

    public static String joinQos(int[] qos) {
        return Arrays.toString(qos);
    }

    // ---- text ----

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isNotBlank(String text) {
        return hasText(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The trimmed text of the input, or null when it is blank. */
    public static String getTrimmedText(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return null;
        }
        String text = editText.getText().toString().trim();
        return text.length() == 0 ? null : text;
    }

    public static String readText(EditText editText) {
        return getTrimmedText(editText);
    }

    public static String getText(EditText editText) {
        return getTrimmedText(editText);
    }

    public static String getEditTextValue(EditText editText) {
        return getTrimmedText(editText);
    }

    public static Double getDoubleOrNull(EditText editText) {
        String text = getTrimmedText(editText);
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whole or decimal digits; a leading minus only when signed is true. The empty text is not a
     * number.
     */
    public static boolean isNumber(String text, boolean signed) {
        return text != null && text.trim().matches((signed ? "-?" : "") + "\\d+(\\.\\d+)?");
    }

    public static boolean isNumeric(String text, boolean signed) {
        return isNumber(text, signed);
    }

    /** An empty address passes unless one is required. */
    public static boolean isValidEmail(String email, boolean required) {
        return TextUtils.isEmpty(email) ? !required : Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPhone(String phone, boolean required) {
        return TextUtils.isEmpty(phone) ? !required : phone.trim().matches("\\+?[0-9]{7,15}");
    }

    /** A device id is made of letters and digits and is not all zeros. */
    public static boolean isValidDeviceId(String deviceId) {
        return deviceId != null && deviceId.matches("[0-9A-Za-z]{8,}") && !deviceId.matches("0+");
    }

    public static boolean isValidFilePath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isValidMediaPath(String path) {
        return isValidFilePath(path);
    }

    public static Integer toIntegerValue(Number value) {
        return value == null ? null : value.intValue();
    }

    /** The 0-31 ASU reading of the radio as a 0-4 bar level. */
    public static Integer toSignalStrength(int asu) {
        return asu <= 2 || asu == 99 ? 0 : asu >= 12 ? 4 : asu >= 8 ? 3 : asu >= 5 ? 2 : 1;
    }

    public static LatLng toLatLng(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }

    /** Null when the record holds no location. */
    public static LatLng toLatLng(LocationRecord location) {
        return location == null || !location.hasLocation() ? null : toLatLng(location.getLatitude(), location.getLongitude());
    }
//@@END
}
