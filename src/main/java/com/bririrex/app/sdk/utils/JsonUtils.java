/*
 * Builds and flattens the camera's general-format JSON with org.json and maps text values to ints
 * or booleans through parallel arrays. It also shares one lenient Jackson ObjectMapper.
 * packGeneralKey and the create methods build requests; unpackGeneralRes2Comm flattens a reply,
 * and the turn methods read single values from JSON objects.
 */
package com.bririrex.app.sdk.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The camera's general parameter format, where each parameter is an object {"key": k, "value": v}
 * in the lists int_params and string_params; a query lists the keys it asks for.
 */
public class JsonUtils {
    /**
     * Configured once at class load and returned to every caller.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** A query of the keys: {"keys": [...]}. */
    public static String packGeneralKey(String[] keys) {
        JSONObject o = new JSONObject();
        try {
            // A JSONException is only logged, and "{}" is returned.
            o.put("keys", new JSONArray(keys));
        } catch (JSONException e) {
            VLog.e("JsonUtils", e);
        }
        return o.toString();
    }

    public static JSONObject createIntGeneralObj(String key, Integer value) throws JSONException {
        return new JSONObject().put("key", key).put("value", value);
    }

    public static JSONObject createStringGeneralObj(String key, String value) throws JSONException {
        return new JSONObject().put("key", key).put("value", value);
    }

    /** A reply in the general format as one plain object of key: value; any other keys are kept. */
    public static JSONObject unpackGeneralRes2Comm(JSONObject json) {
        JSONObject plain = new JSONObject();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only these two list keys are unpacked. Any other key, or either of these holding
                // something other than an array, is copied as it is.
                JSONArray list = "int_params".equals(key) || "string_params".equals(key) ? json.optJSONArray(key) : null;
                if (list == null) {
                    plain.put(key, json.get(key));
                    continue;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.optJSONObject(i);
                    if (p != null && p.has("key")) {
                        // Each {"key": k, "value": v} becomes k: v, so
                        // "int_params":[{"key":"a","value":1}] gives {"a":1}. A later duplicate
                        // key overwrites an earlier one, and entries without "key" are dropped.
                        plain.put(p.getString("key"), p.opt("value"));
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the keys put so far are still returned.
            VLog.e("JsonUtils", e);
        }
        return plain;
    }

    /** The value matching the key's text in names, -1 when none does. */
    public static int turnString2Int(JSONObject json, String key, String[] names, int[] values) {
        // names and values are read at the same index, so values must be at least as long as
        // names; a missing key reads as "".
        String text = json.optString(key);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(text)) {
                return values[i];
            }
        }
        return -1;
    }

    /** The value matching the key's text in names, false when none does. */
    public static boolean turnString2Boolean(JSONObject json, String key, String[] names, boolean[] values) {
        String text = json.optString(key);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(text)) {
                return values[i];
            }
        }
        return false;
    }

    public static boolean turn2Boolean(JSONObject json, String key, String trueValue) {
        // Exact, case-sensitive comparison, so "True" does not match "true".
        return trueValue.equals(json.optString(key));
    }

    /** One shared mapper; properties a class does not have are skipped. */
    public static ObjectMapper getObjectMapper() {
        return mapper;
    }
}
