/*
 * Fetches alarm pages, unread event counts and mark-read results from the cloud with JSON POST
 * requests, and tracks which alarms are currently active in each category. Alarm state changes
 * arrive from the device listener or as message 131331 from the message center, and all of them
 * pass through onAlarmStateChanged. That method updates activeAlarms, forwards the change to the
 * base class, and then reports an aggregate flag for categories 1281 and 1282. An alarm's category
 * is its id shifted right by 8 bits. register must be called before message-center messages
 * arrive, and the paging state kept from the last alarm query limits later queries.
 */
package com.bririrex.app.sdk.bz.alarm.manager;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.alarm.model.AlarmRecord;
import com.bririrex.app.sdk.bz.alarm.model.EventMessage;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.common.HttpHelper;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.bririrex.app.sdk.service.BaseManager;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JacAlarmManager extends BaseManager implements AlarmListener, Listener {
    /**
     * Each successful queryJacAlarms response overwrites totalCount and totalPage. While totalPage
     * is 0 no page limit is known, so the first query is never refused.
     */
    private long          totalCount;
    private int           totalPage = 0;
    /**
     * queryUnreadCount sets eventCount and unreadCount together, and only after a successful
     * response.
     */
    public long           eventCount = 0;
    public long           unreadCount = 0;
    /**
     * Holds the alarms whose last EventMessage had status 1, keyed by alarm id. ConcurrentHashMap
     * lets removeAlarmsOfType remove entries while it iterates the keys.
     */
    public ConcurrentHashMap<Integer, EventMessage> activeAlarms = new ConcurrentHashMap<Integer, EventMessage>();
    public static int           totalAlarms = 0;
    public static boolean enabled = true;
    public static String obdUnavailableMsg = "OBD不可用";

    public static String lastUrl = "";
    public static String lastBody = "";
    public static String lastError = "";
    /** BSSID of the camera the host app names; the camera tab searches for it on Custom_suning_app. */
    public static String deviceBssid;

    /**
     * 构造函数
     */
    public JacAlarmManager(Context context) {
        super(context);
    }

    /**
     * 一键标记为已读
     *
     * @param alarmIds  要标记的alarm列表
     * @return 0表示成功 -1 表示失败
     */
    public int markAlarmsRead(List<Long> alarmIds) {
        int reVal = -1;
        String url = String.format(ServerUrls.markReadUrl);
        CloudRequest request = CloudRequest.post(url);
        request.contentType(("application/json"));//Json body
        HttpHelper.prepare(request,false);
        try {
            JSONObject jsonBody = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // The body is {"ids":[...]}. An empty list sends an empty array, and a null list
            // throws inside the try, so the method returns -1.
            for (Long id : alarmIds) {
                jsonArray.put(id.longValue());
            }
            jsonBody.put("ids", jsonArray);
            request.send(jsonBody.toString());
            int code = request.code();
            String body = request.body();
            VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.markReadUrl, jsonBody.toString(),code,body));
            // The HTTP status is only logged and success depends on the body alone. optInt yields
            // 0 when error_code is absent, so a JSON body without it counts as success, while a
            // non-JSON body throws and the result stays -1.
            JSONObject respJson = new JSONObject(body);
            int errorCode = respJson.optInt("error_code");
            if (errorCode == 0) {
                reVal = 0;
                return reVal;
            }

        } catch (Exception e) {
            VLog.e(tag, e);
        }
        return reVal;
    }

    /**
     * @param device   摄像头对象
     * @param pageNum  请求的页数
     * @param pageSize 每页个数
     */
    public List<AlarmRecord> queryJacAlarms(CameraDevice device, int pageNum, int pageSize) {
        // Pages beyond the totalPage stored by the previous response are refused with null rather
        // than an empty list. For example, after a response with totalPage 3, pageNum 4 returns
        // null without sending a request.
        if(totalPage != 0 && pageNum > totalPage) {
            VLog.v(tag, "queryJACAlarm pageNum = " + pageNum + ", totalPage = " + totalPage + ", return.");
            return null;
        }

        List<AlarmRecord> items = new ArrayList<AlarmRecord>();
        String url = ServerUrls.alarmListUrl;
        CloudRequest request = CloudRequest.post(url);
        request.contentType(("application/json"));//Json body
        HttpHelper.prepare(request,false);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("uuid", device.uuid);
            // eventType is fixed at 7 here and in queryUnreadCount.
            jsonBody.put("eventType", 7);
            jsonBody.put("pageNum", pageNum);
            jsonBody.put("pageSize", pageSize);
            request.send(jsonBody.toString());
            int code = request.code();
            String body = request.body();
            VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, jsonBody.toString(), code, body));
            // Any other status returns the empty list and leaves totalCount and totalPage
            // unchanged.
            if (code == 200) {
                JSONObject respJson = new JSONObject(body);
                // error_info holds a JSON string that is parsed a second time to get total,
                // totalPage and data, and data is itself a JSON array string.
                String errorInfo = respJson.optString("error_info");
                JSONObject dataJson = new JSONObject(errorInfo);
                totalCount = dataJson.optLong("total");
                totalPage = dataJson.optInt("totalPage");
                String data = dataJson.optString("data");
                JSONArray dataList = new JSONArray(data);
                for (int i = 0; i < dataList.length(); ++i) {
                    // Fields missing from an entry get the optX defaults: 0 for numbers, an empty
                    // string for text, and NaN for doubles.
                    AlarmRecord alarm = new AlarmRecord();
                    JSONObject dataObj = (JSONObject) dataList.get(i);
                    alarm.setChangeReason(dataObj.optInt("changeReason"));
                    alarm.setLatitude(dataObj.optDouble("latitude"));
                    alarm.setLatd(dataObj.optDouble("latd"));
                    alarm.setServerTime(dataObj.optLong("serverTime"));
                    alarm.setId(dataObj.optLong("id"));
                    alarm.setTime(dataObj.optLong("time"));
                    alarm.setEventType(dataObj.optInt("eventType"));
                    alarm.setUuid(dataObj.optString("uuid"));
                    alarm.setLongitude(dataObj.optDouble("longitude"));

                    // If an entry has no detail object, optJSONObject returns null and the next
                    // line throws. The catch then ends the loop, and the records already parsed
                    // are returned.
                    JSONObject detailJson = dataObj.optJSONObject("detail");
                    alarm.setVideoUrl(detailJson.optString("videourl"));
                    alarm.setHdUrl(detailJson.optString("hdurl"));
                    alarm.setThumbnailUrl(detailJson.optString("thumbnailurl"));
                    alarm.setStatus(detailJson.optInt("status"));
                    alarm.setSpeed(detailJson.optInt("speed"));
                    items.add(alarm);
                }
            }

        } catch (Exception e) {
            VLog.v(tag, e.toString());
        }
        return items;
    }


    //队列消息监听注册
    @Override
    public void register() {
        // Subscribes this object to message 131331, passing 1000 as the second argument, and
        // msgArrival handles that message.
        SdkContext.getInstance().msgCenter.register(131331, 1000, this);
    }

    @Override
    public void onAlarmChanged(int alarmId, Object info) {
        // Every change is treated as a start and goes through onAlarmStateChanged.
        onAlarmStateChanged(alarmId,info,true);
    }

    @Override
    public void onAlarmStateChanged(final int alarmId, Object info, boolean start) {
        // Info that is not an EventMessage is ignored entirely, so neither the map nor the base
        // class hears about it.
        if (info == null || !(info instanceof EventMessage))
            return;

        EventMessage msg = (EventMessage) info;
        // Status 1 marks the alarm active and any other status clears it. Removing an id that is
        // not in the map does nothing.
        if (msg.status == 1) {
            activeAlarms.put(alarmId, msg);
        } else {
            activeAlarms.remove(alarmId);
        }

       // The base class is notified after the map update and before the category flag is sent.
       super.onAlarmStateChanged(alarmId, info,start);
        // 高位为alarm类别，同类别无活动alarm时通知对应状态
        int alarm = alarmId >> 8;
        if (1281 == alarm) {
            super.onAlarmChanged(327936, !hasActiveAlarm(1281));
        } else if (1282 == alarm) {
            super.onAlarmChanged(328192, !hasActiveAlarm(1282));
        }
    }

    @Override
    public void onDeviceConnected(CameraDevice device) {
                // Category 1281 alarms are cleared before true is reported, so the next
                // hasActiveAlarm(1281) check starts from an empty category.
                removeAlarmsOfType(1281);
                super.onAlarmChanged(327936, true);
    }

    public boolean hasActiveAlarm(int alarmType) {
        // Scans all keys and returns on the first match. For example, alarmType 1281 matches every
        // id from 327936 to 328191.
        for(Integer id : activeAlarms.keySet()) {
            if(alarmType == id >> 8)
                return true;
        }

        return false;
    }

    @Override
    public void unregister() {
        // Removes this object from both the message center and the device service's alarm
        // listeners.
        SdkContext.getInstance().msgCenter.unregister(this);
        SdkContext.getInstance().deviceService.unregister((AlarmListener) this);
    }

    public void removeAlarmsOfType(int alarmType) {
        // ConcurrentHashMap's weakly consistent key iterator allows removal inside this loop.
        for(Integer id : activeAlarms.keySet()) {
            if(alarmType == id >> 8)
                activeAlarms.remove(id);
        }
    }

    @Override
    public void onDeviceDisconnected(CameraDevice device) {
      // Unlike onDeviceConnected, existing alarms are kept, and true is reported only if no
      // category 1281 alarm is active.
      super.onAlarmChanged(327936, !hasActiveAlarm(1281));
    }

    @Override
    public void destroy() {

    }



    /**
     * 查询未读事件数
     */
    public void queryUnreadCount(CameraDevice device) {
        String url = ServerUrls.eventCountUrl;
        CloudRequest request = CloudRequest.post(url);
        request.contentType("application/json");//Json body
        HttpHelper.prepare(request,false);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("uuid", device.uuid);
            jsonBody.put("eventType", 7);
            jsonBody.put("readStatus", 0);

            request.send(jsonBody.toString());
            int code = request.code();
            String body = request.body();
            VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, jsonBody.toString(), code, body));
            if (code == 200) {
                JSONObject respJson = new JSONObject(body);
                String errorInfo = respJson.optString("error_info");
                // The counts change only on HTTP 200 with an error_code of 0 or no error_code. Any
                // other outcome leaves the previous values.
                if (respJson.optInt("error_code") == 0) {
                    eventCount = new JSONObject(errorInfo).optLong("eventCount");
                    unreadCount = eventCount;
                    // Notification 201731 is posted to the SDK handler instead of being sent on
                    // this thread. The runnable reads unreadCount when it runs, so listeners get
                    // the value current at that moment.
                    SdkContext.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SdkContext.getInstance().msgCenter.notifyMsg(201731, unreadCount);
                        }
                    });
                }
            }

        } catch (Exception e) {
            VLog.v(tag, e.toString());
        }
    }

    @Override
    public boolean msgArrival(int msgId, Object param) {
        switch (msgId) {
            // 收到alarm状态变化消息
            case 131331: {
                // A true param becomes EventMessage(2) and a false one EventMessage(1). The fixed
                // id 328193 falls in category 1282 after >> 8.
                onAlarmChanged(328193, (Boolean)param ?
                        new EventMessage(2) :
                            new EventMessage(1));
            }
            break;

            default:
                break;
        }

        // Returns false for every message id, handled or not.
        return false;
    }
}
