/*
 * Adds the JSON body to the base reply's fields; json starts null.
 */
package com.bririrex.app.sdk.net.message;

import org.json.JSONObject;

/**
 * A reply whose body is a JSON object.
 */
public class JsonMessage extends DeviceMessage {
    public JSONObject json;
}
