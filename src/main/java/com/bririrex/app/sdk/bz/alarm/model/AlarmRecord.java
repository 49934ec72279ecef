/*
 * Holds one alarm entry as parsed from the cloud alarm list: its ids, timestamps, position, event
 * fields and media URLs. The natural ordering through compareTo sorts by time with the newest
 * first, so sorting a list in ascending order puts recent alarms at the front. equals and hashCode
 * cover every field except speed, so two records that differ only in speed are equal and hash
 * alike.
 */
package com.bririrex.app.sdk.bz.alarm.model;

import java.io.Serializable;

public class AlarmRecord implements Serializable,Comparable {

    private long id;
    private String uuid;
    private long time;
    private long serverTime;
    private double longitude;
    private double latitude;
    private double latd;
    private int eventType;
    private int changeReason;
    private int status;
    private String thumbnailUrl;
    private String hdUrl;
    private String videoUrl;
    private int speed;

    /**
     * 比较两个报警的时间
     *
     * @param o 比较的对象
     * @return 本对象时间晚于比较对象或比较对象为null时返回-1，相等返回0，否则返回1.
     */
    public int compareTimeTo(AlarmRecord o) {
        // A null argument counts as older, so this record sorts ahead of it. For example, time 200
        // against 100 gives 100 > 0 and returns -1, which places the 200 record first in an
        // ascending sort.
        if (o == null)
            return -1;
        if (time - o.time > 0) {
            return -1;
        } else if ((time - o.time) == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public long getId() {
        return id;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTime() {
        return time;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setLatd(double latd) {
        this.latd = latd;
    }

    public void setChangeReason(int changeReason) {
        this.changeReason = changeReason;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    @Override
    public int compareTo(Object another) {
       // Comparable is used raw, so the argument arrives as Object and is cast. Comparing with a
       // non-AlarmRecord throws ClassCastException.
       return   compareTimeTo((AlarmRecord) another);
    }

    public int getEventType() {
        return eventType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, an instance of a subclass never equals a plain
        // AlarmRecord.
        if (o == null || getClass() != o.getClass()) return false;

        AlarmRecord that = (AlarmRecord) o;

        if (id != that.id) return false;
        if (time != that.time) return false;
        if (serverTime != that.serverTime) return false;
        // Double.compare treats NaN as equal to NaN, so records whose coordinates were missing
        // (NaN from optDouble) can still be equal.
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.latd, latd) != 0) return false;
        if (eventType != that.eventType) return false;
        if (changeReason != that.changeReason) return false;
        if (status != that.status) return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        if (thumbnailUrl != null ? !thumbnailUrl.equals(that.thumbnailUrl) : that.thumbnailUrl != null)
            return false;
        if (hdUrl != null ? !hdUrl.equals(that.hdUrl) : that.hdUrl != null) return false;
        return videoUrl != null ? videoUrl.equals(that.videoUrl) : that.videoUrl == null;

    }

    public String getHdUrl() {
        return hdUrl;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = hdUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSpeed() {
        return speed;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, speed excluded, combined with the usual multiply-by-31
        // pattern. Long values and double bits are folded to int by XORing their high and low
        // halves.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (int) (serverTime ^ (serverTime >>> 32));
        long temp;
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latd);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + eventType;
        result = 31 * result + changeReason;
        result = 31 * result + status;
        result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
        result = 31 * result + (hdUrl != null ? hdUrl.hashCode() : 0);
        result = 31 * result + (videoUrl != null ? videoUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the times, event type and URLs; id, uuid, position, status and speed are left
        // out.
        return    "time:"+time+" "+"serverTime:"+serverTime+" "+"eventType:"+eventType+" "+"thumbnailurl:"+thumbnailUrl+" "+"hdurl:"+hdUrl+" "+"videourl:"+videoUrl;
    }
}
