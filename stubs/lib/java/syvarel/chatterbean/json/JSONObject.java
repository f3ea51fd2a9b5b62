/*
 * Stand-in for the AIML library's JSON object (the library is not served by any registry): the
 * members the bot manager calls, on top of Android's org.json.
 */
package syvarel.chatterbean.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    /**
     * As org.json's put, but a bad value is dropped instead of thrown.
     */
    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
