/*
 * A plain holder filled with a sample count and a per-sample speed array.
 */
package com.bririrex.app.sdk.jni.model.output;

/**
 * What the SR sport-data analyser (a native library of the camera SDK) reads from an SR file:
 * length is the number of samples, one per index the overlay steps through.
 */
public class SR_S_FEATURE_INFO {
	public int length;
	/** The speed (km/h) at each sample. */
	public float[] speed;
}
