/*
 * Turns the API's JSON search criteria into Operation trees by reading each object and then
 * reading its "children" recursively. A top-level array is folded so that the first entry becomes
 * the root and the others become its children.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the search criteria of the API: {"field", "condition", "value" | "values",
 * "logical_operator", "children": [...]}.
 */
public class RuleParser
{
    public static Operation fromJSONObject(JSONObject criteria)
    {
        // When both keys are present "values" wins; when neither is, the value is null.
        Object value = criteria.has("values") ? criteria.get("values") : criteria.opt("value");// No I18N
        // Anything other than "or", in any case and including a missing operator, joins with AND.
        boolean or = "or".equalsIgnoreCase(criteria.optString("logical_operator"));// No I18N
        // A missing "field" or "condition" throws a JSONException, and an unknown condition throws
        // IllegalArgumentException.
        Operation operation = new Operation(criteria.getString("field"), Operation.Conditions.fromKey(criteria.getString("condition")), value, or);// No I18N
        JSONArray children = criteria.optJSONArray("children");// No I18N
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                operation.getChildren().add(fromJSONObject(children.getJSONObject(i)));
            }
        }
        return operation;
    }

    /**
     * An array of criteria is read as the first one with the rest as its children.
     */
    public static Operation fromJSON(Object criteria)
    {
        if (criteria instanceof JSONArray) {
            JSONArray array = (JSONArray) criteria;
            // An empty array throws here, since it has no first entry. For [a, b, c] the result is
            // a, with children b and c, and each keeps its own logical_operator.
            Operation first = fromJSONObject(array.getJSONObject(0));
            for (int i = 1; i < array.length(); i++) {
                first.getChildren().add(fromJSONObject(array.getJSONObject(i)));
            }
            return first;
        }
        // Anything that is not a JSONArray or a JSONObject fails this cast.
        return fromJSONObject((JSONObject) criteria);
    }
}
