/*
 * Close helper for finally blocks that accepts null: closing never throws, so it cannot replace an
 * error thrown earlier.
 */
package com.bririrex.app.sdk.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /** Closes c if it is not null; a failure to close is ignored. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
