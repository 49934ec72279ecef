/*
 * Merges each reported JSON object into one map, so keys from earlier reports stay until a later
 * report overwrites them.
 */
package com.bririrex.app.sdk.bz.device.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A camera's settings as it last reported them, by key.
 */
public class ParamUpdater {
    public final Map<String, Object> params = new HashMap<>();

    /** Takes every key of the JSON object text; text that is not one changes nothing. */
    public synchronized void update(String json) {
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are stored as the JSON library returns them, such as Integer, String, a
                // nested JSONObject or JSONObject.NULL.
                params.put(key, o.get(key));
            }
        } catch (JSONException e) {
            // not an object: nothing to take
        }
    }
}
