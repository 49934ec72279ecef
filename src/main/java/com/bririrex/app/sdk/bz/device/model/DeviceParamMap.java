/*
 * Keeps integer and text settings apart; LinkedHashMap keeps keys in the order they were put.
 */
package com.bririrex.app.sdk.bz.device.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Camera settings to set, by key.
 */
public class DeviceParamMap {
    public final Map<String, Integer> intParams = new LinkedHashMap<>();
    public final Map<String, String> stringParams = new LinkedHashMap<>();
}
