/*
 * Reads a protocol number from a camera's version string.
 */
package com.bririrex.app.sdk.device.msg;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/**
 * The command protocol a camera speaks, from its firmware version: the version's first number
 * ("v2.1.0" gives 2), 0 when it has none.
 */
class ProtocolVersionResolver {

    static int resolve(CameraDevice dev) {
        // At most nine digits are kept, so parseInt cannot overflow. "beta" keeps none and gives
        // 0. version must not be null.
        String digits = dev.version.replaceFirst("^\\D*(\\d{0,9}).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
