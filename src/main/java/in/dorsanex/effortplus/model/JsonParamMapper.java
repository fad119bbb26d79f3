/*
 * Extracts request parameter values from a JSON object into an output map. Each value is keyed by
 * the decimal text of its summary's id. parseRequestParams goes through the summaries in turn: for
 * type 1 it follows a dot-separated path in the JSON, and for every other type it stores the
 * summary's default value. Paths with two or more segments go to resolveNestedPath, which either
 * puts one value into output or, for repetitive params, adds per-index rows to nestedResults keyed
 * by the parent path. When all summaries are done, mergeNestedResults turns each parent path's
 * rows into a list and stores it in output under that path.
 */
package in.dorsanex.effortplus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParamMapper {

  /**
   * The list follows the map's iteration order. For a HashMap keyed by "0", "1" and so on, that
   * order is not guaranteed to match the index order.
   */
  public static List<Map<String, String>> flattenToList(Map<String, Map<String, String>> nested) {
    List<Map<String, String>> result = new ArrayList<>();
    for (Map.Entry<String, Map<String, String>> entry : nested.entrySet()) {
      result.add(entry.getValue());
    }
    return result;
  }

  private static void mergeNestedResults(Map<String, Map<String, Map<String, String>>> nestedResults, Map<String, Object> output) {
    for (Map.Entry<String, Map<String, Map<String, String>>> entry : nestedResults.entrySet()) {
      output.put(entry.getKey(), flattenToList(entry.getValue()));
    }
  }

  public static void parseRequestParams(JSONObject json, List<MobileAppToolRequestParamSummary> paramSummaries, Map<String, Object> output, boolean storeInstanceJson) throws JSONException {
    HashMap<String, Map<String, Map<String, String>>> nestedResults = new HashMap<>();
    for (MobileAppToolRequestParamSummary summary : paramSummaries) {
      String path = summary.getParamValuePathInRequest();
      if (summary.getParamType() == 1) {
        // The regex escapes the dot so that it splits on a literal dot. For example,
        // "order.items.qty" gives three segments and a depth of 3.
        String[] segments = path.split("\\.");
        int depth = segments.length;
        if (depth == 1) {
          // A missing top-level key leaves no entry in output for this summary.
          if (json.has(path)) {
            String value = json.getString(path);
            output.put(summary.getId() + "", value);
          }
        } else {
          // Each nested summary gets its own copy of the JSON, rebuilt by reparsing its text.
          JSONObject jsonCopy = new JSONObject(json.toString());
          resolveNestedPath(jsonCopy, output, summary, segments, depth, nestedResults, storeInstanceJson);
        }
      } else {
        // This covers every type other than 1. The default value is stored as is, even when it is
        // null.
        output.put(summary.getId() + "", summary.getParamDefaultValue());
      }
    }
    // The merge runs after the loop so that every repetitive param sharing a parent path has added
    // its column to the same rows before they become lists.
    mergeNestedResults(nestedResults, output);
  }

  /**
   * Treats null, whitespace-only text and the literal text "null" as empty.
   */
  public static boolean isEmptyValue(String value) {
    return value == null || value.trim().length() <= 0 || value.equals("null");
  }

  /**
   * Walks the segments one level at a time. It stops silently as soon as a segment is missing or
   * the current value is not an object.
   */
  public static void resolveNestedPath(JSONObject json, Map<String, Object> output, MobileAppToolRequestParamSummary summary, String[] segments, int depth, Map<String, Map<String, Map<String, String>>> nestedResults, boolean storeInstanceJson) throws JSONException {
    Object current = json;
    int i = 0;
    String resolvedPath = "";
    while (i < depth) {
      String segment = segments[i];
      if (!(current instanceof JSONObject) || !((JSONObject) current).has(segment)) {
        return;
      }
      current = ((JSONObject) current).get(segment);
      // Builds up the path walked so far, for example "order" and then "order.items". At the
      // repetitive step this path becomes the nestedResults key.
      if (!isEmptyValue(resolvedPath)) {
        resolvedPath = resolvedPath + "." + segment;
      } else {
        resolvedPath = segment;
      }
      // For repetitive params, read the last segment from every element of the parent and store one row per index.
      if (summary.getRepetitive() && i == depth - 2) {
        // For example, with "order.items.qty" the walk stops at i = 1 with current set to the
        // items value. Each element j then gives row "j" with the summary id mapped to that
        // element's qty.
        String finalSegment = segments[i + 1];
        // Existing rows are reused, so a second param under the same parent fills the same row j
        // instead of starting a new list.
        Map<String, Map<String, String>> repetitiveData = nestedResults.get(resolvedPath);
        if (repetitiveData == null) {
          repetitiveData = new HashMap<>();
        }
        JSONArray arr = new JSONArray();
        if (current instanceof JSONArray) {
          arr = (JSONArray) current;
        } else if (current instanceof JSONObject) {
          // A single object is wrapped as a one-element array, so it yields just row "0".
          arr.put((JSONObject) current);
        }
        for (int j = 0; j < arr.length(); j++) {
          Map<String, String> repetitiveRow = repetitiveData.get(j + "");
          if (repetitiveRow == null) {
            repetitiveRow = new HashMap<>();
          }
          // Elements that are not objects, or that lack the final segment, still get an empty row
          // at their index.
          JSONObject itemObj = arr.optJSONObject(j);
          if (itemObj != null) {
            if (itemObj.has(finalSegment)) {
              repetitiveRow.put(summary.getId() + "", itemObj.getString(finalSegment));
              if (storeInstanceJson) {
                // instanceJson holds the whole element's JSON text beside the extracted value.
                repetitiveRow.put("instanceJson", itemObj.toString());
              }
            }
          }
          repetitiveData.put(j + "", repetitiveRow);
        }
        nestedResults.put(resolvedPath, repetitiveData);
        return;
      }
      if (i == depth - 1) {
        // The final value is stored through toString, so an object or an array becomes its JSON
        // text.
        output.put(summary.getId() + "", current.toString());
        return;
      }
      // Non-repetitive paths follow only the first element of an array.
      if (current instanceof JSONArray) {
        // An empty array ends the walk with no output.
        if (((JSONArray) current).length() == 0) {
          return;
        }
        // Only the first element is followed. If it is not an object, the check at the top of the
        // next pass returns.
        current = ((JSONArray) current).get(0);
      } else if (current instanceof JSONObject) {
        current = (JSONObject) current;
      }
      i++;
    }
  }

  /**
   * Passes its arguments straight to parseRequestParams and adds no behaviour of its own.
   */
  public static void extractValues(JSONObject json, List<MobileAppToolRequestParamSummary> paramSummaries, Map<String, Object> output, boolean storeInstanceJson) throws JSONException {
    parseRequestParams(json, paramSummaries, output, storeInstanceJson);
  }
}
