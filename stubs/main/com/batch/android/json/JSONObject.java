/* Stand-in for the Batch push SDK (see Batch): its JSON object, here Android's org.json one. */
package com.batch.android.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject
{
    public JSONObject(String json) throws JSONException
    {
        super(json);
    }

    /** The integer under name, from a number or a numeric string; fallback otherwise. */
    public Integer reallyOptInteger(String name, Integer fallback)
    {
        Object value = opt(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
