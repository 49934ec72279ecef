/*
 * Builds java.util.Timer instances whose background thread carries the given name.
 */
package com.bririrex.app.sdk.utils;

import java.util.Timer;

/**
 * A named daemon timer, so a pending check never keeps the process alive.
 */
public class VTimer extends Timer {

    public VTimer(String name) {
        super(name, true);
    }
}
