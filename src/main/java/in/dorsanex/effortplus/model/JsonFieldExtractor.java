/*
 * Pulls values out of a JSON response into a flat map keyed by summary id, guided by a list of
 * MobileAppToolResponseParamSummary entries that each name a dot-separated path. extractFields, or
 * extractValues, which only delegates to it, walks that list: single-segment paths are read
 * directly, and longer ones go through extractNestedField. Repetitive fields build one row map per
 * array element in a shared repetitiveMap keyed by container path. After all summaries are
 * processed, putFlattenedSections stores each container's rows as a list in the same output map
 * under that path.
 */
package in.dorsanex.effortplus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldExtractor {

    /**
     * Copies the row maps into a list in the map's iteration order; for the HashMaps built below,
     * that order is not tied to the numeric row keys "0", "1" and so on.
     */
    public static List<Map<String, String>> valuesAsList(Map<String, Map<String, String>> map) {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            values.add(entry.getValue());
        }
        return values;
    }

    private static void putFlattenedSections(Map<String, Map<String, Map<String, String>>> sectionMap, Map<String, Object> fieldValueMap) {
        for (Map.Entry<String, Map<String, Map<String, String>>> entry : sectionMap.entrySet()) {
            fieldValueMap.put(entry.getKey(), valuesAsList(entry.getValue()));
        }
    }

    /**
     * The output map holds String values under summary ids and List values under container paths,
     * hence its Object values. repetitiveMap lives for one call, so summaries sharing a container
     * path merge their values into the same rows by index.
     */
    public static void extractFields(JSONObject response, List<MobileAppToolResponseParamSummary> paramSummaries, Map<String, Object> fieldValueMap, boolean considerInstanceJson, String repetitivePrimaryKey, String repetitiveSecondaryKey) throws JSONException {
        String fullFieldName;
        Map<String, Map<String, Map<String, String>>> repetitiveMap = new HashMap<String, Map<String, Map<String, String>>>();
        JSONObject responseCopy = new JSONObject(response.toString());
        for (MobileAppToolResponseParamSummary summary : paramSummaries) {
            fullFieldName = summary.getParamValuePathInResponse();
            // Param type 1 reads the value from the response path; any other type uses the default value
            if (summary.getParamType().intValue() != 1) {
                fieldValueMap.put("" + summary.getSummaryId(), summary.getParamDefaultValue());
                continue;
            }
            // split takes a regex, so the dot is escaped; "a.b.c" gives three segments and "name"
            // gives one.
            String[] params = fullFieldName.split("\\.");
            int len = params.length;
            if (len == 1) {
                // A missing top-level key leaves no entry at all for the summary id, not a null
                // one.
                if (response.has(fullFieldName)) {
                    fieldValueMap.put("" + summary.getSummaryId(), response.getString(fullFieldName));
                }
            } else {
                extractNestedField(responseCopy, fieldValueMap, summary, params, len, repetitiveMap, considerInstanceJson, repetitivePrimaryKey, repetitiveSecondaryKey);
            }
        }
        // Runs after the loop so every repetitive summary has added its value to the shared rows
        // before the rows become lists.
        putFlattenedSections(repetitiveMap, fieldValueMap);
    }

    public static boolean isEmptyValue(String value) {
        if (value == null || value.trim().length() <= 0 || value.equals("null"))
            return true;
        return false;
    }

    /**
     * Walks params one segment at a time and stops silently at the first segment that is missing
     * or whose parent is not a JSONObject. For a repetitive summary with id 7 and path
     * data.items.name over {"data":{"items":[{"name":"A"},{"name":"B"}]}}, the walk stops at items
     * (i == len - 2) and records repetitiveMap["data.items"] = {"0":{"7":"A"},"1":{"7":"B"}}. A
     * non-repetitive path stores the toString of its last value, so a JSON null becomes the text
     * null.
     */
    public static void extractNestedField(JSONObject json, Map<String, Object> fieldValueMap, MobileAppToolResponseParamSummary summary, String[] params, int len, Map<String, Map<String, Map<String, String>>> repetitiveMap, boolean considerInstanceJson, String repetitivePrimaryKey, String repetitiveSecondaryKey) throws JSONException {
        String keyToSearch;
        String currentKeyPath = "";
        Object inputObj = json;
        Map<String, Map<String, String>> sectionMap;
        Map<String, String> temporarySectionMap;
        JSONObject temporaryJson;
        JSONArray responseJsonArray;
        for (int i = 0; i < len; i++) {
            keyToSearch = params[i];
            if (inputObj instanceof JSONObject && ((JSONObject) inputObj).has(keyToSearch)) {
                inputObj = ((JSONObject) inputObj).get(keyToSearch);
                if (isEmptyValue(currentKeyPath)) {
                    currentKeyPath = keyToSearch;
                } else {
                    currentKeyPath += "." + keyToSearch;
                }
                if (summary.getRepetitive() && i == len - 2) {
                    keyToSearch = params[i + 1];
                    sectionMap = repetitiveMap.get(currentKeyPath);
                    if (sectionMap == null) {
                        sectionMap = new HashMap<String, Map<String, String>>();
                    }
                    responseJsonArray = new JSONArray();
                    // A single object is wrapped as a one-row array so both shapes are handled
                    // alike; any other value yields zero rows.
                    if (inputObj instanceof JSONArray) {
                        responseJsonArray = (JSONArray) inputObj;
                    } else if (inputObj instanceof JSONObject) {
                        responseJsonArray.put((JSONObject) inputObj);
                    }
                    for (int j = 0; j < responseJsonArray.length(); j++) {
                        temporarySectionMap = sectionMap.get("" + j);
                        // A row is stored for every element, even one lacking the key, which keeps
                        // row indexes aligned across summaries sharing this container.
                        if (temporarySectionMap == null) {
                            temporarySectionMap = new HashMap<String, String>();
                        }
                        temporaryJson = responseJsonArray.optJSONObject(j);
                        if (temporaryJson != null && temporaryJson.has(keyToSearch)) {
                            temporarySectionMap.put("" + summary.getSummaryId(), temporaryJson.getString(keyToSearch));
                            if (considerInstanceJson) {
                                temporarySectionMap.put("instanceJson", temporaryJson.toString());
                            }
                        }
                        sectionMap.put("" + j, temporarySectionMap);
                    }
                    repetitiveMap.put(currentKeyPath, sectionMap);
                    break;
                }
                if (i == len - 1) {
                    fieldValueMap.put("" + summary.getSummaryId(), inputObj.toString());
                } else {
                    // Only the first element of an intermediate array is followed; an empty array
                    // becomes an empty object, so the next lookup fails and the walk ends.
                    if (inputObj instanceof JSONArray) {
                        if (((JSONArray) inputObj).length() > 0) {
                            inputObj = ((JSONArray) inputObj).get(0);
                        } else {
                            inputObj = new JSONObject();
                        }
                    } else if (inputObj instanceof JSONObject) {
                        inputObj = (JSONObject) inputObj;
                    }
                }
            } else {
                break;
            }
        }
    }

    public static void extractValues(JSONObject response, List<MobileAppToolResponseParamSummary> paramSummaries, Map<String, Object> fieldValueMap, boolean considerInstanceJson, String repetitivePrimaryKey, String repetitiveSecondaryKey) throws JSONException {
        extractFields(response, paramSummaries, fieldValueMap, considerInstanceJson, repetitivePrimaryKey, repetitiveSecondaryKey);
    }
}
