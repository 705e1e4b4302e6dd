/*
 * Stand-in for CSIP's client library (csip.utils.JSONUtils), which no registry here serves:
 * only the member this project calls.
 */
package csip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtils {
  /** Maps each element's "name" to the element, in order. */
  public static Map<String, JSONObject> preprocess(JSONArray arr) throws JSONException {
    Map<String, JSONObject> map = new LinkedHashMap<>();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.getJSONObject(i);
      map.put(o.getString("name"), o);
    }
    return map;
  }
}
