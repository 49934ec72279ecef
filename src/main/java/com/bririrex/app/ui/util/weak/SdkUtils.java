/*
 * Starts the app from outside its own screens. Both launchers initialise the application first,
 * then open the splash screen or another screen depending on isNeedInitSplash. showCollisionDetail
 * also parses a JSON alarm message into the static collisionInfo. When no splash is needed, it
 * opens the alarm detail screen with that record. setCredentials stores a key and token in static
 * fields.
 */
package com.bririrex.app.ui.util.weak;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.alarm.model.AlarmRecord;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.JACAlarmDetailActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils{
    /**
     * Shared by every caller and replaced with a new record at the start of each
     * showCollisionDetail call, before parsing, so a message that fails to parse still leaves an
     * empty record here.
     */
    public static AlarmRecord collisionInfo ;
    public static String  appKey = "";
    public static String  appSecret = "";
    public static String  appToken = "";

    public static void startApp(Application application){
        VApplication.getApplication().initApplication(application);
        Intent intent = null;
        if(VApplication.getApplication().isNeedInitSplash) {
            intent = new Intent(VApplication.getApplication().getContext(), SplashActivity.class);
        } else {
            intent = new Intent(VApplication.getApplication().getContext(), MainActivity.class);
        }
        // The context comes from the application object, not an activity, and Android requires
        // NEW_TASK to start an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VApplication.getApplication().getContext().startActivity(intent);
    }

    public static void showCollisionDetail(Application application, String msg){
        VLog.v("SdkUitls","displayCollisionMessageDetail:"+msg);
        try {
            collisionInfo = new AlarmRecord();
            JSONObject obj =new JSONObject(msg);
            // The opt getters do not throw on a missing key: ints and longs fall back to 0,
            // doubles to NaN and strings to empty, so absent fields are stored as those defaults.
            collisionInfo.setChangeReason(obj.optInt("changeReason"));
            collisionInfo.setLatitude(obj.optDouble("latitude"));
            collisionInfo.setLatd(obj.optDouble("latd"));
            collisionInfo.setServerTime(obj.optLong("serverTime"));
            collisionInfo.setId(obj.optLong("id"));
            collisionInfo.setTime(obj.optLong("time"));
            collisionInfo.setEventType(obj.optInt("eventType"));
            collisionInfo.setUuid(obj.optString("uuid"));
            collisionInfo.setLongitude(obj.optDouble("longitude"));
            JSONObject detailObj = obj.optJSONObject("detail");
            collisionInfo.setVideoUrl(detailObj.optString("videourl"));
            collisionInfo.setHdUrl(detailObj.optString("hdurl"));
            collisionInfo.setThumbnailUrl(detailObj.optString("thumbnailurl"));
            collisionInfo.setStatus(detailObj.optInt("status"));
            collisionInfo.setSpeed(detailObj.optInt("speed"));

            VApplication.getApplication().initApplication(application);
            Intent intent = null;
            // On the splash path only the from_push_msg flag is sent; the record is not attached
            // and is held only in collisionInfo.
            if(VApplication.getApplication().isNeedInitSplash) {
                intent = new Intent(VApplication.getApplication().getContext(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_push_msg", true);
                VApplication.getApplication().getContext().startActivity(intent);
            } else {
                intent = new Intent(VApplication.getApplication().getContext(), JACAlarmDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jac_alarm_detail", collisionInfo);
                VApplication.getApplication().getContext().startActivity(intent);
            }
        } catch (JSONException e) {
            // Among the shown calls, only the JSONObject constructor throws JSONException, so on
            // malformed JSON nothing is launched and only this log line remains.
            VLog.v("SdkUitls",e.toString());
        }
    }

    public static void setCredentials(String key, String token ){
        appKey = key;
        appToken = token;
    }
}
