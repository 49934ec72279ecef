package com.bririrex.app.sdk.jni.model.output;

/**
 * One entry of a native (JNI) result buffer, SR_S_RES_BUF; nothing reads its fields yet.
 */
public class SR_S_RES_INFO {
}
