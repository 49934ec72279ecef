/*
 * Maps each "device" command to the packer that builds its body and the parser that reads its
 * reply. It also maps each mailbox event type to its handler method; all of these are inherited
 * from DeviceMsgHandler.
 */
package com.bririrex.app.sdk.device.msg;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.command.CommandHandler;
import com.bririrex.app.sdk.mail.MailMsgType;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;

import org.json.JSONObject;

/**
 * The handler of the "device" commands and of the events a camera leaves in its mailbox: the
 * request bodies come from DeviceMsgHandler's packers, a reply without fault goes to its parser,
 * and each event to its event method.
 */
public class DeviceCommandHandler extends DeviceMsgHandler implements CommandHandler {

    @Override
    public String getRequestKey(CommandType cmdType) {
        // The key is the enum's own requestKey, so this handler never renames a command.
        return cmdType.requestKey;
    }

    @Override
    public String buildReply(CommandType cmdType, DeviceRequest request) {
        switch (cmdType) {
            case LOGON:
                return buildAccountParams(request);
            case BASE_INFO:
                return buildBaseParams();
            case CROP_AUDIT:
            case SUPER_DOWNLOAD:
            case DOWNLOAD_MODE:
                // The three switch commands share one packer, which is given the request.
                return packSwitch(request);
            default:
                // Any other command goes out with an empty body, which CommandSender sends as a
                // GET.
                return "";
        }
    }

    @Override
    public void onResponse(CommandType cmdType, DeviceMessage msg) {
        // A fault reported by the camera stops here, so the parsers only see replies with faultNo
        // 0. CommandSender already skips this call when no reply was parsed.
        if (msg.faultNo != 0) {
            return;
        }
        switch (cmdType) {
            case LOGON:
                parseAcSession(msg);
                break;
            case BASE_INFO:
                parseBaseInfo(msg);
                break;
            case DEVICE_DETAIL:
                parseDeviceDetail(msg);
                break;
            case STORAGE_INFO:
                parseStorageInfo(msg);
                break;
            // CROP_AUDIT, SUPER_DOWNLOAD and DOWNLOAD_MODE have no parser; their reply only
            // reaches the caller of sendCmd.
            default:
                break;
        }
    }

    @Override
    public void handleEvent(CameraDevice device, Object msgType, JSONObject event) {
        // msgType must be a non-null MailMsgType: another type fails the cast, and null fails the
        // switch.
        switch ((MailMsgType) msgType) {
            case MSG_EventOccured:
                handleErrorCode(event);
                break;
            case MSG_RecordStatus:
                handleRecordStatus(device, event);
                break;
            case MSG_PowerOff:
                handlePowerOff(device, event);
                break;
            case MSG_SdError:
                handleErrorResponse(device, event);
                break;
            case MSG_RearCamera:
                dispatchRearCam(device, event);
                break;
            case MSG_ButtonBattery:
                updateButtonBattery(device, event);
                break;
            default:
                break;
        }
    }
}
