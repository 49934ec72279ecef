/*
 * Turns JSON messages from a camera device into updates on its CameraDevice model, and builds the
 * JSON request bodies sent back to it. Parse and handle methods read a JsonMessage or raw
 * JSONObject and write fields on the device, its params, storage info, SIM card info or live info.
 * Many of them then persist through deviceManager.deviceDao.insert and send numeric codes through
 * the device service, the message service or the live service. Pack methods cast the request's
 * param or target to the type they expect and return a JSON string; when a put throws
 * JSONException they log it and still return what was built. Association parsing links sub-devices
 * to a master, creating devices for unknown bssids, and drives each one's connection through
 * handleOnlineChange.
 */
package com.bririrex.app.sdk.device.msg;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.alarm.manager.JacAlarmManager;
import com.bririrex.app.sdk.bz.alarm.model.EventMessage;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CameraParams;
import com.bririrex.app.sdk.bz.device.model.CloudConfig;
import com.bririrex.app.sdk.bz.device.model.DeviceLogonInfo;
import com.bririrex.app.sdk.bz.device.model.DeviceParamMap;
import com.bririrex.app.sdk.bz.device.model.StorageInfo;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.file.model.FileInfo;
import com.bririrex.app.sdk.bz.record.controller.RecordController;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.common.ParamFormat;
import com.bririrex.app.sdk.core.language.LanguageConfig;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;
import com.bririrex.app.sdk.net.message.JsonMessage;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own beyond the cached device service; each update lands on the
 * CameraDevice passed in or on services reached through the SdkContext singleton.
 */
public class DeviceMsgHandler {

    /**
     * Captured once at construction, so a later replacement of SdkContext's deviceService is not
     * seen here; handleOnlineChange and parseDeviceDetail also call SdkContext services directly.
     */
    private DeviceConfigs deviceManager;

    public DeviceMsgHandler() {
        // SdkContext must already hold its device service when a handler is built, because almost
        // every parse path later calls deviceDao.insert or notifyMsg on this reference.
        this.deviceManager = SdkContext.getInstance().deviceService;
    }

    //===========================================================

    private void handleOnlineChange(CameraDevice dev, boolean isOnline) {
        // Sets the new online flag and reconciles the connection with it: coming online connects
        // the device, through checkSlaveConnect for slaves or a full connect for others, while
        // going offline tears down only a device that was connected.
        VLog.v("DeviceMsgHandlerHepler", "handleDevOnlineChange->" + dev);
        VLog.v("DeviceMsgHandlerHepler", "handleDevOnlineChange;dev.isOnLine" + dev.isOnline +"isOnline:"+ isOnline);
        // The flag is stored before branching, so even an offline report for a device that was
        // never connected leaves isOnline false when the method returns early.
        dev.isOnline = isOnline;
        if (dev.isOnline) {
            // Slaves are not connected through connect; checkSlaveConnect returning 0 marks them
            // connected, and the 265220 notification goes to the main device, followed by the
            // album service's connected callback.
            if(dev.isSlave()) {
                int ret = deviceManager.checkSlaveConnect(dev);
                deviceManager.deviceDao.insert(dev);
                dev.isConnected = ret == 0;
                deviceManager.notifyMsg(265220, dev.getMainDevice());
                SdkContext.getInstance().albumService.onDeviceConnected(dev);
                return;
            }
            // A device whose model is null or empty has not had its base info read; it is queried
            // and persisted first, and if the query returns non-zero no connection is attempted.
            if(dev.model == null || dev.model.isEmpty()){
                int ret = deviceManager.queryBaseInfo(dev);
                deviceManager.deviceDao.insert(dev);
                if(ret != 0)
                    return;
            }
            // The access level passed to connect comes from getMainDevice(), not from dev itself.
            deviceManager.connect(dev, dev.getMainDevice().level, true, true, true);
        } else {
            // An offline report for a device that is not connected changes nothing beyond
            // isOnline, so repeated offline reports do no extra work.
            if(!dev.isConnected) {
                return;
            }
            LogcatUtils.printStack("DeviceMsgHandlerHepler",dev.toString());
            // isConnected is cleared before onDisconnect runs and before the device is persisted,
            // and 265220 is sent on the main device as on the online slave path.
            dev.isConnected = false;
            dev.onDisconnect();
            deviceManager.deviceDao.insert(dev);
            deviceManager.notifyMsg(265220, dev.getMainDevice());
            // Only when this device is the one currently being connected is the connecting marker
            // cleared and 262145 sent for the device itself.
            if (dev.getConnectingDev() == dev) {
                dev.clearConnecting();
                SdkContext.getInstance().deviceService.notifyMsg(262145, dev);
            }
        }
    }

    /**
     * Remaining traffic is the two totals minus the two used amounts; e.g. totalDir 1000 and
     * totalFree 500 with usedDir 200 and usedFree 100 give 1200, and the result goes negative when
     * usage exceeds the totals.
     */
    private long computeSpareDataFlow(CameraDevice dev) {
        return dev.params.totalDirTraffic + dev.params.totalFreeTraffic - dev.params.usedDirTraffic - dev.params.usedFreeTraffic;
    }

    /**
     * Drops cached file data for a device: album files and file-loader state always, the file list
     * and its counters only when the storage supports a file list; edogVersion is blanked and the
     * device persisted.
     */
    private void clearDevice(CameraDevice dev) {
        SdkContext.getInstance().albumService.clearDeviceFiles(dev);
        SdkContext.getInstance().albumService.getFileLoader(dev).reset(true);
        if (dev.storageInfo.supportFileList) {
            dev.storageInfo.fileList.clear();
            dev.storageInfo.loadedNum = 0;
            dev.storageInfo.fileNum = 0;
        }
        dev.edogVersion = "";
        deviceManager.deviceDao.insert(dev);
    }

    //===========================================================

    /**
     * 解析摄像头状态与MQTT状态
     */
    public void handleCameraStatus(DeviceMessage deviceMessage) {
        // Messages that are not JsonMessage are ignored and nothing is persisted.
        if (deviceMessage instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) deviceMessage).json;
            CameraDevice device = (CameraDevice) deviceMessage.device;
            // camstatues, read as spelled, defaults to 0 when missing and the same value is
            // written to both camStatus and liveInfo.status; mqttstatus defaults to 1 when absent.
            device.camStatus = device.liveInfo.status = data.optInt("camstatues");
            device.liveInfo.mqttStatus = data.optInt("mqttstatus", 1);
            deviceManager.deviceDao.insert(device);
        }
    }
    /**
     * 解析设备电源线插入状态
     */
    public void handlePlugStatus(DeviceMessage deviceMessage) {
        if (deviceMessage instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) deviceMessage).json;
            CameraDevice device = (CameraDevice) deviceMessage.device;
            // A missing plugstatus key stores 1, not 0.
            device.simCardParamInfo.plugstatus = data.optInt("plugstatus", 1);
            deviceManager.deviceDao.insert(device);
        }
    }
    /**
     * 解析基本信息 如 type model等
     */
    protected CameraDevice parseBaseInfo(DeviceMessage deviceMessage) {
        // The device is taken before the type check, so a non-JSON message returns its device
        // unchanged. optString yields an empty string for absent keys, so a missing model becomes
        // empty, which handleOnlineChange treats like null and answers with a base-info query.
        CameraDevice device = (CameraDevice) deviceMessage.device;
        if (deviceMessage instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) deviceMessage).json;
            device.manufacturer = data.optString("mfr");
            device.typeCode = data.optInt("type");
            device.model = data.optString("model");
            device.p2pUuid = data.optString("p2p_uuid");
        }
        return device;
    }
    /**
     * 生成基本信息的json字符串
     */
    protected String buildBaseParams() {
        long millis = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            // A new SimpleDateFormat uses the default time zone, so date is fourteen digits of
            // local time from year down to second.
            jsonObject.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(millis));
            jsonObject.put("imei", SdkContext.getInstance().phoneManager.getImei());
            // time_zone is the raw offset in seconds without daylight saving; e.g. a raw offset of
            // 28800000 ms gives 28800.
            jsonObject.put("time_zone", (TimeZone.getDefault().getRawOffset()) / 1000);
            jsonObject.put("format", ParamFormat.getFormat());
            jsonObject.put("lang", LanguageConfig.getLang());
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }

    /**
     * curConnectAp must be non-null; its ssid and password are sent under the keys name and
     * passwd.
     */
    protected String buildLoginParams(WifiHandler.WifiEntry curConnectAp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", curConnectAp.ssid);
            jsonObject.put("passwd", curConnectAp.password);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    /**
     * 生成账号信息的json字符串
     */
    protected String buildAccountParams(DeviceRequest msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // msg.target must be a CameraDevice; the uid sent is the phone IMEI, the same value
            // buildBaseParams sends as imei.
            jsonObject.put("user", ((CameraDevice) msg.target).user);
            jsonObject.put("password", ((CameraDevice) msg.target).password);
            jsonObject.put("level", ((CameraDevice) msg.target).level);
            jsonObject.put("uid", SdkContext.getInstance().phoneManager.getImei());
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    /**
     * 应用JSON到设备属性上，并保存
     */
    protected void applyJsonToDevice(CameraDevice dev, JSONObject jsonObject) {
        // The parameters are applied from the JSON text and then persisted through the device dao's insert.
        dev.paramUpdater.update(jsonObject.toString());
        deviceManager.deviceDao.insert(dev);
    }
    /**
     * 解析错误事件并更新告警状态
     */
    public void handleErrorCode(JSONObject data) {
        // A missing key reads as 0 and so sends EventMessage(2) for 327942; error 1 sends
        // EventMessage(1), and any other value sends nothing.
        int error = data.optInt("error");
        if (error == 0) {
            SdkContext.getInstance().msgService.onAlarmChanged(327942, new EventMessage(2));
        } else if (error == 1) {
            SdkContext.getInstance().msgService.onAlarmChanged(327942, new EventMessage(1));
        }
    }
    //解析acSessionId
    protected CameraDevice parseAcSession(DeviceMessage msg) {
        // acSessionId becomes an empty string when the key is absent; a non-JSON message leaves
        // the previous value.
        CameraDevice dev = (CameraDevice) msg.device;
        if (msg instanceof JsonMessage) {
            dev.acSessionId = ((JsonMessage) msg).json.optString("acSessionId");
        }
        return dev;
    }

    //生成打开关闭扬声器json字符串
    public String packSpeakerTurn(DeviceRequest request) {
        JSONObject jsonObject = new JSONObject();
        try {
            // request.param must be an Integer; any other type throws ClassCastException, which
            // the JSONException handler does not catch.
            jsonObject.put("speaker_turn", (Integer) request.param);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }

    /**
     * shareTimeDuration is filled only while it is still 0, so the first livetime seen stays until
     * something resets it to 0.
     */
    public void updateLiveStatus(CameraDevice device, JSONObject data) {
        long livetime = data.optLong("livetime");
        if (device.liveInfo.shareInfo.shareTimeDuration == 0) {
            device.liveInfo.shareInfo.shareTimeDuration = livetime;
        }
        long livetraffic = data.optLong("livetraffic");
        // Traffic fields and the spare flow are recomputed only when livetraffic differs from the
        // stored currentUsed, and 1114115 is sent once for each such change.
        if(livetraffic != device.liveInfo.shareInfo.currentUsed) {
            device.liveInfo.shareInfo.currentUsed = livetraffic;
            device.params.usedFreeTraffic = data.optLong("usedfreetraffic");
            device.params.usedDirTraffic = data.optLong("useddirtraffic");
            // Must follow the two used-traffic assignments, since computeSpareDataFlow reads them
            // back from device.params.
            device.liveInfo.shareInfo.currentSpareDataFlow = computeSpareDataFlow(device);
            deviceManager.notifyMsg(1114115, device);
        }
        int livestatus = data.optInt("livestatus");
        // Only a change of status drives sharing; isSharing is evaluated after the new status is
        // stored, and 1114114 is sent whether sharing started or stopped.
        if (device.liveInfo.status != livestatus) {
            device.liveInfo.status = livestatus;
            if (device.liveInfo.isSharing()) {
                SdkContext.getInstance().liveService.onSharingStarted(device, 0);
            } else {
                SdkContext.getInstance().liveService.onSharingStopped(device.liveInfo);
                // The last share state is cleared only after the live service has been told
                // sharing stopped, so onSharingStopped still sees it.
                device.liveInfo.shareInfo.cleareLastState();
            }
            deviceManager.notifyMsg(1114114, device);
        }
    }

    /**
     * 解析设备详情
     */
    protected CameraDevice parseDeviceDetail(DeviceMessage deviceMessage) {
        // Fills identity, version, run time and bitrate fields from the detail response, then
        // derives sdState from sdcapacity and updates alarms; detailParsed is set on this path.
        CameraDevice dev = (CameraDevice) deviceMessage.device;
        CameraParams camParam = dev.params;
        if (deviceMessage instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) deviceMessage).json;
            dev.name = data.optString("nickname");
            dev.model = data.optString("model");
            dev.version = data.optString("version");
            dev.btnVersion = data.optInt("btnver", 1);
            dev.orderNum = data.optString("ordernum");
            // These defaults apply only when the keys are absent, so a device that never reports
            // an edog model still gets one.
            dev.edogModel = data.optString("edog_model", "e-dog_vYou_e1");
            dev.edogVersion = data.optString("edog_version", "v0.0.0.0");
            dev.edogStatus = data.optInt("edog_status");
            dev.sn = data.optString("sn");
            // protocolVersion is resolved only when a version string arrived; otherwise the
            // earlier value stays.
            if (!StringUtils.isEmpty(dev.version)) {
                dev.extInfo.protocolVersion = ProtocolVersionResolver.resolve(dev);
            }
            // macAddr changes only for a non-empty value that differs from the current one, so a
            // response lacking macaddr never blanks a known address.
            if (!StringUtils.isEmpty(data.optString("macaddr")) && !data.optString("macaddr").equals(dev.macAddr)) {
                dev.macAddr = data.optString("macaddr");
            }
            dev.uuid = data.optString("uuid");
            dev.cid = data.optString("cid");
            dev.liveInfo.deviceCId = dev.cid;
            dev.liveInfo.devUuid = dev.uuid;
            dev.detailParsed = true;
            dev.defaultUser = data.optString("default_user");

            dev.totalRunTime = data.optInt("totalruntime");

            // A skipped upgrade forces upgradeState 0 whatever the device says; otherwise a
            // missing is_neeed_update key gives -1.
            if (DeviceUpgradeChecker.isUpgradeSkipped(dev)) {
                dev.upgradeState = 0;
            }else {
                dev.upgradeState = data.optInt("is_neeed_update", -1);
            }
            camParam.buttonBattery = data.optInt("button_battery");
            camParam.sdCapacity = data.optInt("sdcapacity");
            camParam.sdSpare = data.optInt("sdspare");
            camParam.hbBitrate = data.optInt("hbbitrate");
            camParam.hsBitrate = data.optInt("hsbitrate");
            camParam.mbBitrate = data.optInt("mbbitrate");
            camParam.msBitrate = data.optInt("msbitrate");
            camParam.lbBitrate = data.optInt("lbbitrate");
            camParam.lsBitrate = data.optInt("lsbitrate");
            // sdcapacity 0 sets sdState 2 with alarm 327937; -1 sets sdState 3, resets the
            // capacity to 0 and raises 327938; other negative values, and a positive capacity
            // while the card is busy, leave sdState untouched.
            if(camParam.sdCapacity == 0) {
                dev.sdState = 2;
                SdkContext.getInstance().msgService.onAlarmChanged(327937, new EventMessage(1));
            }else if(camParam.sdCapacity == -1) {
                dev.sdState = 3;
                camParam.sdCapacity = 0;
                SdkContext.getInstance().msgService.onAlarmChanged(327938, new EventMessage(1));
            }else if (camParam.sdCapacity > 0 && !dev.isSdBusy()) {
                dev.sdState = 0;
                SdkContext.getInstance().msgService.removeAlarmsOfType(1281);
                SdkContext.getInstance().msgCenter.notifyMsg(327936, true);
            }
        }
        return dev;
    }
    /**
     * 将通用键打包
     */
    public String packGeneralKeys(DeviceRequest msg) {
        // msg.param must be a String array; the key packing format is left to
        // JsonUtils.packGeneralKey.
        return JsonUtils.packGeneralKey((String[]) msg.param);
    }
    /**
     * 转发JSON
     */
    public void forwardJson(CameraDevice device, JSONObject jsonObject) {
        // The device argument is not read; the whole JSON is passed to the live service's
        // jsonHandler as text.
        SdkContext.getInstance().liveService.jsonHandler.handle(jsonObject.toString());
    }

    /**
     * 将参数列表打包成"int_params和string_params"形式
     */
    public String packParamsList(DeviceRequest msg) {
        // Produces {"int_params":[...],"string_params":[...]} from a DeviceParamMap in msg.param,
        // one general object per key; a JSONException in a helper stops the loops and returns what
        // was added so far without logging.
        JSONObject jsonObject = new JSONObject();
        JSONArray intParams = new JSONArray();
        JSONArray strParams = new JSONArray();
        try {
            jsonObject.put("int_params", intParams);
            jsonObject.put("string_params", strParams);
            DeviceParamMap map = (DeviceParamMap) msg.param;
            for (String key : map.intParams.keySet()) {
                intParams.put(JsonUtils.createIntGeneralObj(key, map.intParams.get(key)));
            }
            for (String key : map.stringParams.keySet()) {
                strParams.put(JsonUtils.createStringGeneralObj(key, map.stringParams.get(key)));
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    //处理错误码
    public void handleErrorResponse(CameraDevice dev, JSONObject data) {
        // Every call first removes alarms of type 1281, and each code except 7 is stored as
        // sdState, so a missing error key stores 0 and then falls to the default case.
        int errorCode = data.optInt("error");
        JacAlarmManager alarmManager = SdkContext.getInstance().msgService;
        alarmManager.removeAlarmsOfType(1281);
        // Code 7 only ends formatting and sends 263170, leaving the previous sdState.
        if (errorCode != 7) {
            dev.sdState = errorCode;
        }
        switch (errorCode) {
            case 1:
                alarmManager.onAlarmChanged(327939, new EventMessage(1));
                break;
            // Code 2 ends formatting, sends 327937 and clears album files for the device and, for
            // a master, each sub-device, but keeps file-loader state, unlike codes 5 and 6.
            case 2:
                dev.storageInfo.isFormatting = false;
                alarmManager.onAlarmChanged(327937, new EventMessage(1));
                SdkContext.getInstance().albumService.clearDeviceFiles(dev);
                if (dev.isMaster() && dev.subDevices != null) {
                    for (CameraDevice cDev : dev.subDevices) {
                        SdkContext.getInstance().albumService.clearDeviceFiles(cDev);
                    }
                }
                break;
            case 3:
                alarmManager.onAlarmChanged(327940, new EventMessage(1));
                break;
            // Code 4 cancels pending transfer tasks for the device and for each sub-device of a
            // master.
            case 4:
                alarmManager.onAlarmChanged(327936, new EventMessage(2));
                SdkContext.getInstance().transferService.taskManager.cancelTasks(dev);
                if (dev.isMaster() && dev.subDevices != null) {
                    for (CameraDevice cDev : dev.subDevices) {
                        SdkContext.getInstance().transferService.taskManager.cancelTasks(cDev);
                    }
                }
                break;
            // Code 5 ends formatting, sends 263171 and runs clearDevice on the device and a
            // master's sub-devices, which also resets loaders, file counters and edogVersion and
            // persists each one.
            case 5:
                dev.storageInfo.isFormatting = false;
                alarmManager.onAlarmChanged(327936, new EventMessage(2));
                deviceManager.notifyMsg(263171, dev);
                clearDevice(dev);
                if (dev.isMaster() && dev.subDevices != null) {
                    for (CameraDevice cDev : dev.subDevices) {
                        clearDevice(cDev);
                    }
                }
                break;
            // Code 6 ends formatting and resets only the file loaders of the device and a master's
            // sub-devices, leaving album files in place.
            case 6:
                dev.storageInfo.isFormatting = false;
                deviceManager.notifyMsg(263171, dev);
                alarmManager.onAlarmChanged(327941, new EventMessage(1));
                SdkContext.getInstance().albumService.getFileLoader(dev).reset(true);
                if (dev.isMaster() && dev.subDevices != null) {
                    for (CameraDevice cDev : dev.subDevices) {
                        SdkContext.getInstance().albumService.getFileLoader(cDev).reset(true);
                    }
                }
                break;
            case 7:
                dev.storageInfo.isFormatting = false;
                deviceManager.notifyMsg(263170, dev);
                break;
            case 8:
                alarmManager.onAlarmChanged(327941, new EventMessage(1));
                break;
            case 9:
                alarmManager.onAlarmChanged(327943, new EventMessage(1));
                break;
            case 10:
                alarmManager.onAlarmChanged(327944, new EventMessage(1));
                break;
            // Unlisted codes, including 0, end with just the 1281 removal and the sdState update
            // above.
            default:
                break;
        }
    }
    //从jsonMessage中解析出设备型号、版本等信息
    protected void parseModelInfo(DeviceMessage deviceMessage) {
        // Acts only on devices already typed CAM_TYPE_DDP, and only when macaddr is present, so a
        // response without a MAC changes none of the fields. Nothing is persisted here.
        CameraDevice dev = (CameraDevice) deviceMessage.device;
        if (dev.camType != CameraDevice.CAM_TYPE_DDP) {
            return;
        }
        CameraParams camParam = dev.params;
        if (deviceMessage instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) deviceMessage).json;
            if (StringUtils.isEmpty(data.optString("macaddr"))) {
                VLog.v("DeviceMsgHandlerHepler", "macaddr = null");
                return;
            }
            dev.name = data.optString("nickname");
            dev.model = data.optString("model");
            dev.version = data.optString("version");
            dev.orderNum = data.optString("ordernum");
            dev.macAddr = data.optString("macaddr");
            // bssid is set equal to the MAC for these devices.
            dev.bssid = dev.macAddr;
            dev.uuid = data.optString("uuid");
            camParam.hbBitrate = data.optInt("hbbitrate");
            camParam.hsBitrate = data.optInt("hsbitrate");
            camParam.mbBitrate = data.optInt("mbbitrate");
            camParam.msBitrate = data.optInt("msbitrate");
            camParam.lbBitrate = data.optInt("lbbitrate");
            camParam.lsBitrate = data.optInt("lsbitrate");
        }
    }
    /**
     * 打包文件信息
     */
    public String packFileInfo(DeviceRequest msg) {
        // Only the file-name part of info.path is sent, alongside info.md5; packSecondaryFileInfo
        // does the same with subPath and subMd5.
        JSONObject jsonObject = new JSONObject();
        try {
            FileInfo info = (FileInfo) msg.param;
            jsonObject.put("filename", FileUtils.getFileName(info.path));
            jsonObject.put("md5", info.md5);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }

    //处理设备关机事件
    public void handlePowerOff(CameraDevice device, JSONObject jsonObject) {
        // getCurrentDevice() must return a device, since its name is read for logging before any
        // check. If the powered-off device is the current one, 262145 is sent and the device
        // released; any other device goes through the offline branch of handleOnlineChange, which
        // acts only when it was connected.
        VLog.v("DeviceMsgHandlerHepler", "mailCameraPowerOff dev.getCurConnectDev() = " + deviceManager.getCurrentDevice().name + ", dev = "
                + device.name);
        if (device != null && deviceManager.getCurrentDevice().equals(device)) { // 当前连接设备退出，清除连接状态
            deviceManager.notifyMsg(262145, device);
            deviceManager.releaseDevice(device);
        } else {
            VLog.v("DeviceMsgHandlerHepler", "dev.isOnLine = " + device.isOnline + ", dev.isConnected = " + device.isConnected);
            handleOnlineChange(device, false);
        }
    }
    //应用json数据
    protected void applyDeviceJson(DeviceMessage deviceMessage) {
        // Non-JSON messages are ignored; the JSON goes whole to the device's paramUpdater and the
        // device is then persisted.
        if (deviceMessage instanceof JsonMessage) {
            JSONObject json = ((JsonMessage) deviceMessage).json;
            applyJsonToDevice((CameraDevice) deviceMessage.device, json);
        }
    }
    //打包另一文件的信息
    public String packSecondaryFileInfo(DeviceRequest msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            FileInfo info = (FileInfo) msg.param;
            jsonObject.put("filename", FileUtils.getFileName(info.subPath));
            jsonObject.put("md5", info.subMd5);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    //处理ret结果
    public void handleRetResult(CameraDevice device, JSONObject data) {
        // syncFlag is reset to 0 whatever ret holds; 262146 carries true only for ret 0, and a
        // missing ret also reads as 0.
        int ret = data.optInt("ret");
        device.syncFlag = 0;
        deviceManager.notifyMsg(262146, ret == 0);
    }
    //解析运行时间信息
    public void parseRunTime(DeviceMessage msg) {
        // Casts to JsonMessage without the instanceof check the other parsers use, and unwraps the
        // general response before reading system_run_time in seconds; e.g. 3600 sets bootTime one
        // hour before now.
        JSONObject json = ((JsonMessage) msg).json;
        json = JsonUtils.unpackGeneralRes2Comm(json);
        CameraDevice dev = (CameraDevice) msg.device;
        CameraParams param = dev.params;
        param.systemRunTime = json.optInt("system_run_time");
        param.bootTime = System.currentTimeMillis() - 1000 * param.systemRunTime;
    }
    //打包默认用户信息
    public String packDefaultUser(DeviceRequest msg) {
        JSONObject jsonObject = new JSONObject();
        JSONArray intParams = new JSONArray();
        JSONArray strParams = new JSONArray();
        try {
            // Builds the same int_params and string_params shape as packParamsList, with an empty
            // int list and a single default_user string entry.
            strParams.put(JsonUtils.createStringGeneralObj("default_user", (String) msg.param));
            jsonObject.put("int_params", intParams);
            jsonObject.put("string_params", strParams);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    //更新按钮电池容量
    public void updateButtonBattery(CameraDevice device, JSONObject data) {
        // A missing key stores 0 before 262152 is sent.
        device.params.buttonBattery = data.optInt("button_battery");
        deviceManager.notifyMsg(262152, device);
    }
    //解析存储信息
    public void parseStorageInfo(DeviceMessage msg) {
        if (msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice device = (CameraDevice) msg.device;
            StorageInfo info = device.storageInfo;
            // Sizes arrive in units scaled by 1024 here, and the L suffix makes each product a
            // long, so e.g. sdcapacity 2000000 gives 2048000000 without int overflow.
            info.totalSize = data.optInt("sdcapacity") * 1024L;
            info.normalNum = data.optInt("n_num");
            info.spareSize = data.optInt("sdspare") * 1024L;
            info.lockNum = data.optInt("g_num");

            // Locked space is estimated at 9113600 per locked file; e.g. 3 locked files give
            // 27340800.
            info.lockSize = info.lockNum * 9113600L;

            JacAlarmManager alarmManager =SdkContext.getInstance().msgService;
            // onSizeChanged runs after total, spare and lock values are set but before streamSize,
            // playbackSize and usedSize are computed below.
            info.onSizeChanged();
            // SMART fields are read only when smart_ok is present and equal to 1. Then 327943 gets
            // EventMessage(2) once remaining run time exceeds 24, e.g. 100 total minus 70 run
            // gives 30, and 327944 once more than 2 replacement blocks are left, each only while
            // that alarm is active.
            if(!data.isNull("smart_ok")) {
                info.smartOk = data.optInt("smart_ok") == 1;
                if(info.smartOk) {
                    info.increaseBadBlock = data.optInt("increasebadblock");
                    info.replaceBlockLeft = data.optInt("replaceblockleft");
                    info.totalRunTime = data.optInt("totalruntime");
                    info.runTime = data.optInt("runtime");
                    info.remainRunTime = info.totalRunTime - info.runTime;
                    if(info.remainRunTime > 24 && alarmManager.activeAlarms.containsKey(327943)) {
                        alarmManager.onAlarmChanged(327943,new EventMessage(2));
                    }
                    if(info.replaceBlockLeft > 2 && alarmManager.activeAlarms.containsKey(327944)) {
                        alarmManager.onAlarmChanged(327944,new EventMessage(2));
                    }
                }
            }
            // stmsize scaled by 1024, minus lockSize, plus 921600 per locked and per normal file;
            // e.g. stmsize 100000 with 1 locked and 2 normal files gives 102400000 - 9113600 +
            // 921600 + 1843200 = 96051200.
            info.streamSize = data.optInt("stmsize") * 1024L - info.lockSize + info.lockNum * 4096L * 225L + info.normalNum * 4096L * 225L;
            info.playbackSize = data.optInt("playback_size") * 1024L;
            info.cycleRecordSpace = data.optInt("cycle_record_space") * 1024L;
            // e.g. total 2048000, spare 1024000 and playback 102400 give a usedSize of 921600.
            info.usedSize = info.totalSize - info.spareSize - info.playbackSize;
            // A raw sdcapacity of -1 gives totalSize -1024, not 0, which is why the last branch
            // tests the raw value. Zero capacity while 327937 is already active matches no branch
            // and changes no alarm. Nothing is persisted here.
            if (info.totalSize > 0) {
                info.updateTime = System.currentTimeMillis();
                if(alarmManager.activeAlarms.containsKey(327937)) {
                    alarmManager.onAlarmChanged(327937,new EventMessage(2));
                }
                if(alarmManager.activeAlarms.containsKey(327938)) {
                    alarmManager.onAlarmChanged(327938,new EventMessage(2));
                }
            } else if (info.totalSize == 0 && !alarmManager.activeAlarms.containsKey(327937)) {
                if(alarmManager.activeAlarms.containsKey(327938)) {
                    alarmManager.onAlarmChanged(327938,new EventMessage(2));
                }
                alarmManager.onAlarmChanged(327937,new EventMessage(1));
            } else if (data.optInt("sdcapacity") == -1 && !alarmManager.activeAlarms.containsKey(327938)) {
                if(alarmManager.activeAlarms.containsKey(327937)) {
                    alarmManager.onAlarmChanged(327937,new EventMessage(2));
                }
                alarmManager.onAlarmChanged(327938,new EventMessage(1));
            }
        }
    }
    //打包登录信息
    public String packLogonInfo(DeviceRequest msg) {
        // Key names, including postion, match those parseDeviceList reads, so both sides use the
        // same DeviceLogonInfo fields.
        JSONObject jsonObject = new JSONObject();
        try {
            DeviceLogonInfo info = (DeviceLogonInfo) msg.param;
            jsonObject.put("device_name", info.deviceName);
            jsonObject.put("imei", info.imei);
            jsonObject.put("logon_time", info.logonTime);
            jsonObject.put("postion", info.position);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    //更新升级状态
    public void updateUpgradeState(CameraDevice device, JSONObject data) {
        // A missing key gives -1; unlike parseDeviceDetail, this path does not consult
        // DeviceUpgradeChecker's skip state.
        device.upgradeState = data.optInt("is_neeed_update", -1);
        deviceManager.notifyMsg(262147, device);
    }
    //解析设备日期
    public void parseTestDate(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            // The date is expected as yyyy-MM-dd HH:mm in the default time zone; a parse failure
            // is logged and leaves testDate unchanged, but the device is still persisted, while an
            // empty date skips both.
            String timeString = ((JsonMessage) msg).json.optString("date");
            if (!StringUtils.isEmpty(timeString)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    ((CameraDevice) msg.device).testDate = format.parse(timeString).getTime();
                } catch (ParseException e) {
                    VLog.e("DeviceMsgHandlerHepler", e);
                }
                deviceManager.deviceDao.insert((CameraDevice) msg.device);
            }
            VLog.v("DeviceMsgHandlerHepler",
                    "timeString=" + timeString + ",testDate=" + ((CameraDevice) msg.device).testDate);
        }
    }
    //处理整型结果
    public void handleRetInt(CameraDevice device, JSONObject data) {
        // A missing ret defaults to -1 here, so only an explicit 0 counts as success, and every
        // other value reaches 262914 as -1.
        int ret = data.optInt("ret", -1);
        deviceManager.notifyMsg(262914,ret == 0 ? 0 : -1);
    }
    //解析wifi模式
    public void parseWifiMode(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            // sta, ap&sta and na map to 1, 2 and 0; other or missing values are resolved by
            // turnString2Int.
            dev.extInfo.wifiMode = JsonUtils.turnString2Int(data,
                    "wifi",
                    new String[] { "sta", "ap&sta", "na" },
                    new int[] { 1, 2, 0 });
            deviceManager.deviceDao.insert((CameraDevice)msg.device);
        }
    }
    //打包runTime的键
    public String packRunTimeKeys(DeviceRequest msg) {
        // The request is not read; the only key is system_run_time, the one parseRunTime reads
        // from the reply.
        return JsonUtils.packGeneralKey(new String[] { "system_run_time" });
    }
    //打包开关信息
    public String packSwitch(DeviceRequest msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // msg.param must be a non-null Boolean, since it is unboxed; true yields
            // {"switch":"on"}.
            jsonObject.put("switch", ((Boolean)msg.param) ? "on" : "off");
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObject.toString();
    }
    //处理录制状态事件
    public void handleRecordStatus(CameraDevice device, JSONObject data) {
        // The flag from turn2Boolean picks between onRecordStarted and onRecordStopped on the
        // device's RecordController; nothing is persisted or notified here.
        boolean on = JsonUtils.turn2Boolean(data, "record_status", "on");
        RecordController rc= device.recordController;
        if(on) {
            rc.onRecordStarted();
        }else {
            rc.onRecordStopped();
        }
    }
    // 从jsonMessage中解析出关联设备
    public void parseAssociatedDevices(DeviceMessage deviceMessage) {
        // Reconciles a master's subDevices with the other array: each entry is matched by bssid or
        // created, linked to dev, persisted and set online or offline from its status, and devices
        // no longer listed are detached.
        if(deviceMessage instanceof JsonMessage) {
            JSONObject json= ((JsonMessage) deviceMessage).json;
            JSONObject own = json.optJSONObject("own");
            JSONArray other = json.optJSONArray("other");
            CameraDevice dev = (CameraDevice)deviceMessage.device;
            // relationship keeps its stored value when own is absent, so the check below uses
            // whatever was last recorded.
            if(own != null) {
                dev.params.relationship = JsonUtils.turnString2Int(own,
                        "relationship",
                        new String[] { "master", "slave", "na" },
                        new int[] { 1, 2, 0 });
            }

            // When dev is not a master or lists no associated devices, each existing sub-device is
            // taken offline, detached and persisted and the list emptied, then 265218 is sent; DDP
            // cameras skip this, and their rear-camera sub-device is set up by parseRearCam.
            if(dev.params.relationship != 1 || other == null || other.length() == 0) {
                if(dev.subDevices.size() > 0 && dev.camType != CameraDevice.CAM_TYPE_DDP) {
                    // The loop runs over a copy, so changes to subDevices while each
                    // device is taken offline cannot disturb it.
                    List<CameraDevice> subDevicesCopy = new ArrayList<CameraDevice>();
                    subDevicesCopy.addAll(dev.subDevices);
                    for (CameraDevice cDev : subDevicesCopy) {
                        handleOnlineChange(cDev, false);
                        cDev.setParentDevice(null);
                        deviceManager.deviceDao.insert(cDev);
                    }
                    dev.subDevices.clear();
                    SdkContext.getInstance().networkDelegate.networkManager.wifiHelper.getScanResultList();
                    deviceManager.notifyMsg(265218, deviceMessage.device);
                }
                return;
            }
            if (dev.subDevices == null) {
                VLog.v("DeviceMsgHandlerHepler", "rspMsg.device.subDevices == null");
                dev.subDevices = new ArrayList<>();
            }
            // An empty sub-device list counts as a change up front, so the first association
            // always sends 265218 even when the sizes end up equal.
            boolean isChange = dev.subDevices.size() == 0;
            List<CameraDevice> assocDevList = new ArrayList<CameraDevice>();
            for(int i = 0; i < other.length(); ++i) {
                JSONObject curDev = other.optJSONObject(i);
                String bssid = curDev.optString("bssid");
                String ip = curDev.optString("ip");
                String mac = curDev.optString("mac");
                String ssid = curDev.optString("ssid");
                boolean status = JsonUtils.turnString2Boolean(curDev,"status",
                        new String[] { "offline", "online" },
                        new boolean[] { false, true });
                int relation = JsonUtils.turnString2Int(curDev,
                        "relationship",
                        new String[] { "master", "slave", "na" },
                        new int[] { 1, 2, 0 });
                // 判断设备列表中是否有该设备有则更新，无则插入
                boolean isExist=true;
                // Lookup is by bssid among the network delegate's known devices; a miss creates a
                // device with GlobalConfig's default password, which is then added to the device
                // list and saved.
                CameraDevice cDev = SdkContext.getInstance().networkDelegate.getDeviceByBssid(bssid);
                if(cDev == null) {
                    cDev = new CameraDevice();
                    cDev.password = GlobalConfig.defaultPassword;
                    isExist = false;
                }
                cDev.bssid = bssid;
                cDev.ipAddress = ip;
                cDev.macAddr = mac;
                cDev.ssid = ssid;
                cDev.params.relationship = relation;

                cDev.setMasterMac(dev.macAddr); // 设置从设备与主设备的关联关系
                cDev.setParentDevice(dev); // 设置通信设备

                assocDevList.add(cDev);
                dev.addAssociation(cDev);

                if(!isExist) {
                    // 插入新的关联设备
                    deviceManager.deviceDao.insert(cDev);
                    deviceManager.getDevices().add(cDev);
                    DeviceConfigs.saveDevList(deviceManager.getDevices());
                } else {
                    // 更新关联关系到数据库
                    deviceManager.deviceDao.insert(cDev);
                }

                // Online state is applied after the device is linked and persisted, so
                // handleOnlineChange sees its parent and master MAC when it connects or notifies
                // the main device.
                handleOnlineChange(cDev, status);
            }

            // Reconciliation runs only when the sizes differ; devices missing from assocDevList
            // are taken offline, detached and persisted, then subDevices is replaced by
            // assocDevList in response order.
            if(dev.subDevices.size() != assocDevList.size()) {
                ArrayList<CameraDevice> subDevicesCopy = new ArrayList<CameraDevice>();
                subDevicesCopy.addAll(dev.subDevices);
                for (CameraDevice cDev : subDevicesCopy){
                    if (!assocDevList.contains(cDev)) {
                        handleOnlineChange(cDev,false);
                        cDev.setParentDevice(null);
                        deviceManager.deviceDao.insert(cDev);
                    }
                }
                dev.subDevices.clear();
                dev.subDevices.addAll(assocDevList);
                isChange = true;
            }
            if(isChange) {
                deviceManager.notifyMsg(265218, deviceMessage.device);
            }

        }
    }
    //打包同步配置信息
    public String packSyncConfig(DeviceRequest msg) {
        // msg.param must be a CloudConfig; its keys match those parseCloudConfig reads, so a
        // parsed config can be sent back field for field.
        CloudConfig config = (CloudConfig) msg.param;
        JSONObject json = new JSONObject();
        try {
            json.put("bucket", config.bucket);
            json.put("access_key", config.accessKey);
            json.put("secret_access_key", config.secretAccessKey);
            json.put("sync_time", config.syncTime);
            json.put("time_zone", config.timeZone);
            json.put("time_zone_id", config.timeZoneId);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }
    //更新速度和时间信息
    public void updateSpeedTime(CameraDevice device, JSONObject data) {
        // avg_speed is multiplied by 3600 as a long, so 5 becomes 18000; 265217 is sent with a
        // null payload. parseSpeedTime performs the same update from a DeviceMessage.
        device.avgSpeed = data.optInt("avg_speed") * 3600L;
        device.totalTime = data.optLong("total_time");
        device.totalMileage = data.optLong("total_mileage");
        deviceManager.notifyMsg(265217, null);
    }
    //读取事件数组
    public void parseEvents(DeviceMessage msg) {
        // Only checks that event is an array; a missing or non-array value is logged and the
        // device is left as it was.
        if(msg != null && msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice device = (CameraDevice) msg.device;
            try {
                data.getJSONArray("event");
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler", e.getMessage().toString());
            }
        }
    }
    //打包uuid匹配
    public String packUuidMatch(DeviceRequest msg) {
        String uuid = (String) msg.param;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uuid", uuid);
            // matchid is the current hour followed by day of month, so 14 o'clock on the 5th gives
            // 1405.
            jsonObj.put("matchid", new SimpleDateFormat("HHdd").format(new Date()));
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObj.toString();
    }
    //更新电子狗状态
    public void updateEdogStatus(CameraDevice device, JSONObject data) {
        // A missing key stores 0 before 262150 is sent.
        device.edogStatus = data.optInt("edog_status");
        deviceManager.notifyMsg(262150, device);
    }
    //解析acc状态
    public void parseAccStatus(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice device = (CameraDevice) msg.device;
            // The key is read as spelled, connetc_acc_status; accOn is true only for exactly on,
            // so a missing key sets it false. Nothing is persisted.
            String accStatus = data.optString("connetc_acc_status");
            device.accOn = "on".equals(accStatus);
        }
    }
    //打包摄像头状态
    public String packCamState(DeviceRequest msg) {
        JSONObject camState = new JSONObject();
        CameraDevice device = ((CameraDevice)msg.target);
        try {
            // msg.target must be a CameraDevice; date goes out as a decimal string of
            // lastModifyDate, the field parseSimInfo fills with Double.parseDouble.
            camState.put("state", device.simCardParamInfo.lifeState);
            camState.put("date", "" + device.simCardParamInfo.lastModifyDate);
            camState.put("assistantflag", device.simCardParamInfo.assistantflag);
        }catch(JSONException e) {
            VLog.e("DeviceMsgHandlerHepler",e.getMessage());
        }
        return camState.toString();
    }
    //解析关联设备JSON信息
    public void dispatchDeviceJson(CameraDevice device, JSONObject json) {
        // Wraps the device and raw JSON in a JsonMessage so the push path reuses
        // parseAssociatedDevices.
        JsonMessage deviceMessage= new JsonMessage();
        deviceMessage.json = json;
        deviceMessage.device = device;
        // 解析关联设备
        parseAssociatedDevices(deviceMessage);
    }
    //解析 mDeviceMsg中device的后视信息状态
    public void parseRearCam(DeviceMessage deviceMessage) {
        // Models a DDP camera's rear camera as one sub-device whose bssid, mac and ssid are the
        // master's with _ddp_rear appended; state 1 means online, any other present value offline,
        // and a null or missing state ends processing.
        if(deviceMessage != null && deviceMessage instanceof JsonMessage) {
            CameraDevice dev = (CameraDevice) deviceMessage.device;
            JSONObject json = ((JsonMessage) deviceMessage).json;
            int rearCamState = -1;
            if (json.isNull("state")) return;
            else
                rearCamState = json.optInt("state");

            VLog.v("DeviceMsgHandlerHepler", "rearCamState=" + rearCamState);

            List<CameraDevice> assocDevList = new ArrayList<CameraDevice>();
            if (dev.subDevices == null) {
                VLog.v("DeviceMsgHandlerHepler", "rspMsg.device.subDevices == null");
                dev.subDevices = new ArrayList<>();
            }
            boolean isChange = dev.subDevices.size() == 0;
            CameraDevice rearCamDev = null;
            String bssid = dev.bssid + "_ddp_rear";
            String mac = dev.macAddr + "_ddp_rear";
            boolean status = rearCamState == 1 ? true : false;
            boolean isExist = true;
            // A master that already has sub-devices reuses the first as the rear camera; otherwise
            // it is looked up by the derived bssid and created only if both miss. Creation reads
            // the current user's id, so getCurrentUser must return a user.
            if (!dev.subDevices.isEmpty() && dev.isMaster()) {
                rearCamDev = dev.subDevices.get(0);
            } else {
                rearCamDev = SdkContext.getInstance().networkDelegate.getDeviceByBssid(bssid);
            }
            if (rearCamDev == null) {
                rearCamDev = new CameraDevice();
                rearCamDev.password = GlobalConfig.defaultPassword;
                rearCamDev.ssid = dev.ssid + "_ddp_rear";
                rearCamDev.bssid = bssid;
                rearCamDev.macAddr = mac;
                rearCamDev.userId = SdkContext.getInstance().userService.getCurrentUser().id;
                isExist = false;
            }
            // Existing and new rear cameras alike get port 6202, DDP type, the master's IP and
            // protocol version, and the master is marked DDP and persisted before the rear camera
            // is linked.
            rearCamDev.servicePort = 6202;
            rearCamDev.camType = CameraDevice.CAM_TYPE_DDP;
            rearCamDev.setMasterMac(dev.macAddr); // 设置从设备与主设备的关联关系
            rearCamDev.setParentDevice(dev); // 设置通信设备
            rearCamDev.ipAddress = dev.ipAddress;
            rearCamDev.extInfo.protocolVersion = dev.extInfo.protocolVersion;
            dev.camType = CameraDevice.CAM_TYPE_DDP;

            deviceManager.deviceDao.insert(dev);

            assocDevList.add(rearCamDev);
            dev.addAssociation(rearCamDev);

            if (!isExist) {
                // 插入新的关联设备
                deviceManager.deviceDao.insert(rearCamDev);
                deviceManager.getDevices().add(rearCamDev);
                DeviceConfigs.saveDevList(deviceManager.getDevices());
            } else {
                // 更新关联关系到数据库
                deviceManager.deviceDao.insert(rearCamDev);
            }
            // Online state follows state after linking and persisting, as in
            // parseAssociatedDevices.
            handleOnlineChange(rearCamDev, status);

            // Any entries left from an earlier association are taken offline, detached and
            // persisted, and the list is reduced to the rear camera alone.
            if (dev.subDevices.size() != assocDevList.size()) {
                for (CameraDevice cDev : dev.subDevices) {
                    if (!assocDevList.contains(cDev)) {
                        handleOnlineChange(cDev, false);
                        cDev.setParentDevice(null);
                        deviceManager.deviceDao.insert(cDev);
                    }
                }
                dev.subDevices.clear();
                dev.subDevices.addAll(assocDevList);
                isChange=true;
            }
            if(isChange) {
                deviceManager.notifyMsg(265218, deviceMessage.device);
            }
        }
    }
    //打包停用状态
    public String packDeactivateState(DeviceRequest msg) {
        JSONObject camState = new JSONObject();
        CameraDevice device = ((CameraDevice)msg.target);
        try {
            // Stores the request time in seconds as tempModifyDate, which parseDeactivated later
            // copies into lastModifyDate; this must run first for that copy to carry this time.
            device.simCardParamInfo.tempModifyDate = System.currentTimeMillis()/1000L;
            camState.put("state","DEACTIVATED_NAME");
            camState.put("date",""+device.simCardParamInfo.tempModifyDate);
            camState.put("assistantflag",4);
        }catch(JSONException e) {
            VLog.e("DeviceMsgHandlerHepler",e.getMessage());
        }
        return camState.toString();
    }
    //解析json数据中的后视数据部分，并转发
    public void dispatchRearCam(CameraDevice device,JSONObject json) {
        // Wraps the device and raw JSON in a JsonMessage so the push path reuses parseRearCam.
        JsonMessage deviceMessage= new JsonMessage();
        deviceMessage.json = json;
        deviceMessage.device = device;
        // 解析后视设备
        parseRearCam(deviceMessage);
    }
    //解析数据流量信息
    public void parseTrafficInfo(DeviceMessage msg) {
        if(msg != null && msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice device = (CameraDevice) msg.device;
            // Missing keys become 0; these totals and used amounts feed computeSpareDataFlow in
            // updateLiveStatus.
            device.extInfo.netType = data.optInt("nettype");
            device.params.totalFreeTraffic = data.optInt("totalfreetraffic");
            device.params.usedFreeTraffic = data.optInt("usedfreetraffic");
            device.params.totalDirTraffic = data.optInt("totaldirtraffic");
            device.params.usedDirTraffic = data.optInt("useddirtraffic");
            deviceManager.deviceDao.insert(device);
        }
    }
    //打包起始信息
    public String packFromZero(DeviceRequest msg) {
        JSONObject fromZero = new JSONObject();
        try {
            // The request is not read; the body is always {"from":0}.
            fromZero.put("from",0);
        }catch(JSONException e) {
            VLog.e("DeviceMsgHandlerHepler",e.getMessage());
        }
        return fromZero.toString();
    }
    //ret为0时交给设备管理处理
    public void handleFlag(CameraDevice device, JSONObject data) {
        // A missing ret reads as 0 and counts as success, so refreshDevice runs.
        boolean isSuccess = data.optInt("ret") == 0;
        if(isSuccess) {
            deviceManager.refreshDevice(device);
        }
    }
    //解析SIM卡信息
    public void parseSimInfo(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            // Date strings that are empty or start with 0. or -0. are treated as 0; a value like
            // 12345.9 is later truncated to 12345.
            dev.simCardParamInfo.simSupport= data.optInt("supportsimcard");
            String date = data.optString("date");
            if (StringUtils.isEmpty(date) || (date != null && (date.startsWith("0.") || date.startsWith("-0.")))) {
                date = "0";
            }
            String simccid = data.optString("simccid");
            // SIM fields are replaced only when simSupport is 1 and a simccid is present, and then
            // only if the date is newer than lastModifyDate or the card ID changed; otherwise the
            // stored values stay, though the device is still persisted.
            if(dev.simCardParamInfo.simSupport == 1 && !StringUtils.isEmpty(simccid)) {
                // A non-numeric date makes Double.parseDouble throw NumberFormatException, which
                // is not caught here.
                if((long)(Double.parseDouble(date)) > dev.simCardParamInfo.lastModifyDate ||
                    !simccid.equals(dev.simCardParamInfo.simCcid)){
                    dev.simCardParamInfo.lifeState=data.optString("state");
                    dev.simCardParamInfo.lastModifyDate= (long)(Double.parseDouble(date));
                    dev.simCardParamInfo.simCcid=data.optString("simccid");
                    dev.simCardParamInfo.assistantflag= data.optInt("assistantflag");
                    dev.simCardParamInfo.simNetworkState= data.optInt("simnetwork");
                    dev.simCardParamInfo.assistantflag= data.optInt("assistantflag");
                    dev.simCardParamInfo.simCardType = data.optInt("category", 1);
                    dev.simCardParamInfo.plugstatus = data.optInt("plugstatus", 1);
                    // 17825809 is sent only when isNeedSimEnableTip holds for the newly stored
                    // values.
                    if(dev.simCardParamInfo.isNeedSimEnableTip()) {
                        deviceManager.notifyMsg(17825809, dev);
                    }
                }
            }
            VLog.d("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:" + dev.simCardParamInfo.toString());
            deviceManager.deviceDao.insert(dev);
        }
    }
    //打解包字符串
    public String unpackString(DeviceRequest msg) {
        return (String)msg.param;
    }
    //处理关系事件
    public void handleRelationship(CameraDevice device, JSONObject data) {
        // slave maps to true and master to false, with other values left to turnString2Boolean;
        // only the notification is sent and the device is not updated.
        boolean isSlave = JsonUtils.turnString2Boolean(data,
                "relationship",
                new String[]{ "master", "slave"},
                new boolean[]{ false, true});
        deviceManager.notifyMsg(265473, isSlave);
    }
    //解析停用信息
    public void parseDeactivated(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            CameraDevice dev = ((CameraDevice) msg.device);
            // Counterpart of packDeactivateState: lastModifyDate takes the tempModifyDate stored
            // there, so without that earlier call it takes whatever value the field already held.
            dev.simCardParamInfo.lifeState = "DEACTIVATED_NAME";
            dev.simCardParamInfo.assistantflag = 4;
            dev.simCardParamInfo.lastModifyDate=dev.simCardParamInfo.tempModifyDate;
            deviceManager.deviceDao.insert(dev);
        }
    }
    //打包数量参数
    public String packNum6(DeviceRequest msg) {
        JSONObject num6 = new JSONObject();
        try {
            // The request is not read; the body is always {"num":6}.
            num6.put("num", 6);
        }catch(JSONException e) {
            VLog.e("DeviceMsgHandlerHepler","",e);
        }
        return num6.toString();
    }
    //处理wifi ssid
    public void handleWifiSsid(CameraDevice device, JSONObject data) {
        VLog.v("DeviceMsgHandlerHepler",data.toString());
        // The ssid string, empty when missing, is the notification payload; nothing is stored.
        deviceManager.notifyMsg(17825813, data.optString("ssid"));
    }
    //解析流量数据
    public void parseDataFlow(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            // getLong and getDouble throw on a missing or non-numeric key, so fields before the
            // failure are updated and the rest, including planStatus, keep their old values; the
            // device is persisted either way.
            try {
                dev.simCardParamInfo.dataTotalTraffic = data.getLong("totalFlow");
                dev.simCardParamInfo.dataUsedTraffic = data.getLong("usedFlow");
                dev.simCardParamInfo.dataRemainTraffic = data.getLong("remainFlow");
                dev.simCardParamInfo.dataUsedThisMonth = data.getDouble("usedMonth");
                dev.simCardParamInfo.planStatus = data.optInt("planStatus", 2);
                VLog.d("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:" + dev.simCardParamInfo.toString());
            }catch(JSONException e) {
                VLog.e("DeviceMsgHandlerHepler",e.getMessage());
            }
            deviceManager.deviceDao.insert(dev);
        }
    }
    //打包json字符串
    public String packJsonString(DeviceRequest msg) {
        // msg.param must be a JSONObject, sent as its text form.
        return ((JSONObject)msg.param).toString();
    }
    //解析JSON 的摄像头状态，并转发
    public void dispatchCameraStatus(CameraDevice device,JSONObject json) {
        // Reuses handleCameraStatus, which persists the device, then sends 17825812 on the live
        // service; dispatchPlugStatus follows the same pattern.
        JsonMessage deviceMessage= new JsonMessage();
        deviceMessage.json = json;
        deviceMessage.device = device;
        handleCameraStatus(deviceMessage);
        SdkContext.getInstance().liveService.notifyMsg(17825812,device);
    }
    //解析录影照片大小
    public void parseVideoPhotoSize(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            try {
                // Both values are scaled by 1024; if video is missing the exception skips photo as
                // well. Nothing is persisted.
                dev.storageInfo.videoSize = data.getLong("video") * 1024;
                dev.storageInfo.photoSize = data.getLong("photo") * 1024;
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler",e.getMessage());
            }
        }
    }
    //解析电源插入信息，并转发
    public void dispatchPlugStatus(CameraDevice device,JSONObject json) {
        JsonMessage deviceMessage= new JsonMessage();
        deviceMessage.json = json;
        deviceMessage.device = device;
        handlePlugStatus(deviceMessage);
        SdkContext.getInstance().liveService.notifyMsg(17825812,device);
    }
    //解析wifi信息
    public void parseWifiCredentials(DeviceMessage msg) {
        if(msg instanceof  JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            try {
                dev.staUser = data.optString("username");
                dev.staPassword = data.optString("password");
                // optString returns an empty string for a missing key, so toLowerCase does not
                // fail here and staBssid becomes empty.
                dev.staBssid = data.optString("bssid").toLowerCase();
            } catch(Exception e) {
                VLog.e("DeviceMsgHandlerHepler",e);
            }
        }
    }
    //解析录制信息
    public void parseRecordCount(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            try {
                // A missing or non-integer num leaves fileNum unchanged.
                dev.storageInfo.fileNum = data.getInt("num");
            }catch(JSONException e) {
                VLog.e("DeviceMsgHandlerHepler",e.getMessage());
            }
        }
    }
    //处理直播状态更新
    public void handleDeviceUpdate(DeviceMessage msg){
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            // Delegates to updateLiveStatus, which notifies only on changed traffic or status.
            updateLiveStatus(dev,data);
        }
    }
    /**
     * 解析GPS与GSensor刷新参数
     */
    public void parseGpsRefresh(DeviceMessage msg) {
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            CameraDevice dev = (CameraDevice) msg.device;
            // Both refresh rates default to 1 when absent before the device is persisted.
            dev.gpsRefresh = data.optInt("gpsrefresh", 1);
            dev.gsensorRefresh = data.optInt("gsensorrefresh", 1);
            VLog.v("DeviceMsgHandlerHepler","handlerGpsAndGsensorRefresh:"+dev.gpsRefresh
                    +" "+dev.gsensorRefresh);
            deviceManager.deviceDao.insert(dev);
        }
    }
    /**
     * 分离设备列表信息
     */
    public Object parseDeviceList(DeviceMessage msg) {
        // Returns a list of DeviceLogonInfo: empty for non-JSON messages or a missing or empty
        // info array, and holding the entries parsed so far if an exception stops the loop.
        List<DeviceLogonInfo> devices = new ArrayList<>(6);
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            try {
                JSONArray infoJsonArray = data.getJSONArray("info");
                int infoLength = infoJsonArray.length();
                if(infoLength <= 0){
                    return devices;
                }
                JSONObject infoJson;
                for(int i = 0 ;i < infoLength ; i++) {
                    infoJson = infoJsonArray.getJSONObject(i);
                    DeviceLogonInfo logonInfo = new DeviceLogonInfo();
                    logonInfo.deviceName = infoJson.optString("device_name");
                    logonInfo.imei = infoJson.optString("imei");
                    logonInfo.logonTime = infoJson.optString("logon_time");
                    logonInfo.position = infoJson.optString("postion");
                    devices.add(logonInfo);
                }
            }catch (Exception e) {
            }
        }
        return devices;
    }
    /**
     * 获取验证参数
     */
    public void parseAuthValid(DeviceMessage msg) {
        // authValid is true only when isauth_valid equals 1, so a missing key sets it false.
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            try {
                ((CameraDevice) msg.device).authValid = data.optInt("isauth_valid") == 1;
            } catch (Exception e) {
            }
        }

    }
    /**
     * 获取云配置
     */
    public void parseCloudConfig(DeviceMessage msg) {
        // A new CloudConfig is stored in msg.cusObj even for non-JSON messages, with its fields
        // left at their defaults; the device is not touched.
        CloudConfig config = new CloudConfig();
        if(msg instanceof JsonMessage) {
            JSONObject data = ((JsonMessage) msg).json;
            try {
                config.bucket = data.optString("bucket");
                config.accessKey = data.optString("access_key");
                config.secretAccessKey = data.optString("secret_access_key");
                config.syncTime = data.optString("sync_time");
                config.timeZone = data.optInt("time_zone");
                config.timeZoneId = data.optString("time_zone_id");
            } catch (Exception e) {
            }
        }
        msg.cusObj = config;
    }
    /**
     * 解析速度时间业务信息
     */
    public void parseSpeedTime(DeviceMessage msg) {
        // Casts to JsonMessage without checking, then applies the same update and notification as
        // updateSpeedTime.
        JSONObject data = ((JsonMessage) msg).json;
        CameraDevice dev = (CameraDevice) msg.device;
        dev.avgSpeed = data.optInt("avg_speed") * 3600L;
        dev.totalTime = data.optLong("total_time");
        dev.totalMileage = data.optLong("total_mileage");
        deviceManager.notifyMsg(265217, null);
    }
}
