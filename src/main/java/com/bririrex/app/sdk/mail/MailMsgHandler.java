/*
 * Handles a device's reply to a mail-message command. On success it splits the reply's msg array
 * into single messages and sends each to the handler registered for its message type and the
 * device model. Fault replies are logged, and two specific fault numbers mark the device as not
 * supporting mail messages. Event-occurred messages are moved ahead of all others before dispatch.
 * The class builds no reply content and rejects direct event calls.
 */
package com.bririrex.app.sdk.mail;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.command.CommandHandler;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.net.message.Device;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;
import com.bririrex.app.sdk.net.message.JsonMessage;
import com.bririrex.app.sdk.utils.VLog;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMsgHandler implements CommandHandler {

    /**
     * The same queue is reused for every response and cleared at the start of each one. It holds
     * the reordered messages only until they are dispatched.
     */
    private LinkedList<JSONObject> msgQueue = new LinkedList<JSONObject>();

    /* (non-Javadoc)
     * @see com.bririrex.app.sdk.command.CommandHandler#getRequestKey(com.bririrex.app.sdk.command.CommandType)
     */
    @Override
    public String getRequestKey(CommandType cmdType) {
        return cmdType.requestKey;
    }

    /* (non-Javadoc)
     * @see com.bririrex.app.sdk.command.CommandHandler#buildReply(com.bririrex.app.sdk.command.CommandType, com.bririrex.app.sdk.net.message.DeviceRequest)
     */
    @Override
    public String buildReply(CommandType cmdType, DeviceRequest request) {
        // Returns an empty reply for every command type.
        return "";
    }

    /* (non-Javadoc)
     * @see com.bririrex.app.sdk.command.CommandHandler#onResponse(com.bririrex.app.sdk.command.CommandType, com.bririrex.app.sdk.net.message.DeviceMessage)
     */
    @Override
    public void onResponse(CommandType cmdType, DeviceMessage msg) {
        if (msg.faultNo != 0) {
            VLog.w("MailMsgHandler", "faultNo:" + msg.faultNo);
            // The device is cast to CameraDevice here. Only these two fault numbers change
            // supportMailMsg; any other fault just returns.
            if (msg.faultNo == 1996488770 || msg.faultNo == 1996488765) {
                ((CameraDevice) msg.device).supportMailMsg = false;
            }
            return;
        }

        if (msg instanceof JsonMessage) {
            JSONObject json = ((JsonMessage) msg).json;
            try {
                msgQueue.clear();
                JSONArray msgs = json.getJSONArray("msg");
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject obj = msgs.getJSONObject(i);
                    if (obj.getString("msgid").equals(MailMsgType.MSG_EventOccured.msgId)) {
                        // Inserting at index 0 puts event messages first, in the reverse of their
                        // arrival order. For example, [A, E1, B, E2] becomes [E2, E1, A, B].
                        msgQueue.add(0, obj);
                    } else {
                        msgQueue.add(obj);
                    }
                }
                for (JSONObject obj : msgQueue) {
                    try {
                        // Failures are caught per message, so one bad entry does not stop the rest
                        // from being dispatched.
                        dispatchMessage(obj, msg.device);
                    } catch (Throwable e) {
                        VLog.e("MailMsgHandler", e);
                    }
                }
            } catch (Throwable e) {
                // Reached when msg is missing or an entry has no msgid, and in that case the whole
                // batch is dropped.
                VLog.e("MailMsgHandler", e);
            }
        }
    }

    @Override
    public void handleEvent(CameraDevice device, Object msgType, JSONObject event) {
        throw new UnsupportedOperationException();
    }

    public void dispatchMessage(JSONObject obj, Device device) throws JSONException {
        String id = obj.getString("msgid");
        // data is read as a string that holds JSON and is then parsed. A missing msgid or data
        // throws JSONException to the caller.
        String data = obj.getString("data");
        JSONObject json = new JSONObject(data);

        MailMsgType msg = MailMsgType.fromMsgId(id);
        // A msgid that fromMsgId does not recognise gives null, and the message is skipped without
        // any log.
        if (msg != null) {
            // 找到该消息的处理者
            com.bririrex.app.sdk.service.HandlerRegistry.getInstance().getHandler(msg.handlerType, device.devModel).handleEvent((CameraDevice) device, msg, json);
        }
    }
}
