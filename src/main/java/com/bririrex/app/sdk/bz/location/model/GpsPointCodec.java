/*
 * A static helper that clones a point's extra values array, passing null through unchanged.
 */
package com.bririrex.app.sdk.bz.location.model;

public class GpsPointCodec {

    /** A copy of a point's extra values, so a point made from another does not share them. */
    public static double[] copyOf(double[] extraInfo) {
        return extraInfo == null ? null : extraInfo.clone();
    }
}
