package com.bririrex.app.sdk.cmd;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.utils.VLog;

/**
 * Sends a command to a camera and returns its reply. The camera's command transport (how a request
 * reaches it and its reply comes back) is not part of this SDK build, so every command comes back
 * unsent: faultNo FAULT_NOT_SENT, never 0.
 */
public class CommandSender {
    public static final int FAULT_NOT_SENT = -1;

    public static DeviceMessage sendCmd(CameraDevice device, CommandType type, Object param) {
        VLog.w("CommandSender", type + " not sent to " + device + ": no command transport");
        DeviceMessage reply = new DeviceMessage();
        reply.device = device;
        reply.faultNo = FAULT_NOT_SENT;
        return reply;
    }
}
