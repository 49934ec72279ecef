/*
 * CommandSender drives this contract for each command: getRequestKey and buildReply before the
 * POST, onResponse after a parsed reply.
 */
package com.bririrex.app.sdk.command;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;

import org.json.JSONObject;

/**
 * Handles one kind of a device's commands: names the request, builds its body, takes the reply,
 * and handles the events the device sends on its own.
 */
public interface CommandHandler {
    String getRequestKey(CommandType cmdType);

    /**
     * Returns the body CommandSender posts. An empty string sends none.
     */
    String buildReply(CommandType cmdType, DeviceRequest request);

    void onResponse(CommandType cmdType, DeviceMessage msg);

    /**
     * DeviceCommandHandler casts msgType to MailMsgType.
     */
    void handleEvent(CameraDevice device, Object msgType, JSONObject event);
}
