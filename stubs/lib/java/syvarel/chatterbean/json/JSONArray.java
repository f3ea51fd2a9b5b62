/*
 * Stand-in for the AIML library's JSON array: the members the bot manager calls, on top of
 * Android's org.json.
 */
package syvarel.chatterbean.json;

import org.json.JSONException;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String json) throws JSONException {
        super(json);
    }

    /**
     * The object at index, as this package's JSONObject.
     */
    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        // Returns a copy, so its edits miss this array; org.json returns the stored object.
        return new JSONObject(super.getJSONObject(index).toString());
    }

    /**
     * Puts value at index, padding any gap with nulls.
     */
    @Override
    public JSONArray put(int index, Object value) {
        try {
            super.put(index, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
