/*
 * Turns a time-ordered list of GPS fixes into a series sized for a recording. filterGpsByTime
 * keeps the fixes inside a time window. fillGpsSeries builds a list aiming at recording-seconds
 * times rate entries: it puts empty points before the first fix, fills gaps between seconds with
 * copies of the earlier fix whose latitude is stepped toward the later one, and repeats the last
 * entry once the source runs out. fillGpsForRecord feeds fillGpsSeries from a CropParam. All time
 * comparisons first truncate milliseconds to whole seconds.
 */
package com.bririrex.app.sdk.bz.gps.util;

import android.util.Log;

import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.location.model.GpsPointCodec;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 行车轨迹转换工具
 *
 */
public class GprmcUtils {
    /**
     * 裁剪gps
     *
     * @param startTime  开始裁剪点
     * @param lengthTime 从开始裁剪点lengthTime裁剪结束, 裁剪长度
     */
    public static List<GpsPoint> filterGpsByTime(List<GpsPoint> oldGpsList, long startTime, long lengthTime) {
        // A new list is returned even on empty or rejected input, so callers may add to it.
        List<GpsPoint> dest = new ArrayList<GpsPoint>();
        Log.i("GprmcUtils", "checkoutGpsInfoByTime:" + startTime + " " + lengthTime + " " + oldGpsList);
        if (startTime <= 0 || oldGpsList == null || oldGpsList.isEmpty()) {
            return dest;
        }
        long endTime = startTime + lengthTime;
        for (int i = 0; i < oldGpsList.size(); i++) {
            GpsPoint item = oldGpsList.get(i);
            // Both bounds are inclusive after truncation, e.g. start 10400 and length 5000 give
            // 10000..15000, so a fix at 15900 is kept and one at 16000 is not.
            if (item.time / 1000 * 1000 >= startTime / 1000 * 1000 && item.time / 1000 * 1000 <= endTime / 1000 * 1000) {
                dest.add(item);
            }
        }
        return dest;
    }

    /**
     * 补齐gps为录制所用, 丢弃裁剪后的多余gps
     *
     * @param createTime 录制时刻
     * @param length     录制时长(ms)
     * @param rate       晃动率, 1, 1 point/s, 5: 5point/s
     * @return 补齐后的gps串, 可能起点不是录制时刻
     */
    public static List<GpsPoint> fillGpsSeries(List<GpsPoint> oldGpsList, long createTime, long length, int rate) {
        // length arrives in milliseconds and counts whole seconds from here; the result aims at
        // length * rate entries, e.g. 60000 ms at rate 5 gives 300.
        length = length / 1000;
        List<GpsPoint> series = new ArrayList<GpsPoint>();
        if (oldGpsList == null || oldGpsList.isEmpty()) {
            return series;
        }
        GpsPoint lastDataGps = oldGpsList.get(oldGpsList.size() - 1);
        if (lastDataGps.time < createTime) {// 最后一个gps信息时间都比录制的时间早
            VLog.v("GprmcUtils", "lastDataGps.time  < createTime");
            return series;
        }
        // A rate of 0 would make the target size 0, so it is raised to one point per second.
        if (rate == 0) {
            rate = 1;
        }
        GpsPoint firstGps = oldGpsList.get(0);
        VLog.v("GprmcUtils", "fistHasDataGps:" + firstGps + " " + createTime + " " + length + " " + rate);
        int startIndex = 0;
        // 是否需要添加缺失的gps
        boolean isNeedMeanFill = false;
        // Finds the first fix in or after the recording's start second; since the last fix is not
        // earlier than createTime, the scan finds one. Front padding is needed when the first fix
        // has no time or starts after createTime.
        if (firstGps.time != 0 && firstGps.time / 1000 * 1000 == createTime / 1000 * 1000) {
        } else {
            if (firstGps.time != 0 && createTime / 1000 * 1000 >= firstGps.time / 1000 * 1000) {
            } else {// 最前的gps信息时间比录制的时间晚, 或没有时间
                isNeedMeanFill = true;
            }
            for (int i = 0; i < oldGpsList.size(); i++) {
                if (oldGpsList.get(i).time / 1000 * 1000 >= createTime / 1000 * 1000) {
                    firstGps = oldGpsList.get(i);
                    startIndex = i;
                    break;
                }
            }
        }

        if (firstGps.time / 1000 * 1000 < createTime / 1000 * 1000) {
            Log.v("GprmcUtils", "fistHasDataGps.time  != createTime");
            return series;
        }

        if (isNeedMeanFill) {
            // Example: createTime 10500, first usable fix 13200, rate 2, length 60 s gives |10 -
            // 13| * 2 = 6 empty points, capped at 120.
            long addCount = Math.abs(createTime / 1000 - firstGps.time / 1000);
            // 最多添加录制时长的数据
            addCount = addCount * rate > length * rate ? length * rate : addCount * rate;
            // 前面补齐
            for (int i = 0; i < addCount; i++) {
                GpsPoint firstAddGps = new GpsPoint();
                series.add(firstAddGps);
            }
        }
        if (series.size() >= length * rate) {
            return series;
        }

        // 原始数据级别补齐， 1<-->1, 1<-->n, n<----n
        int lastPoint = startIndex;
        // 计算时间差和插值所用的基准点
        int basePoint = startIndex;
        // Each pass adds one source fix, then the inner loop takes following fixes that belong
        // together; basePoint tracks the latest fix taken and is the reference for gap size and
        // interpolation.
        while (lastPoint < oldGpsList.size()
                && series.size() < length * rate) {
            series.add(oldGpsList.get(lastPoint));
            int firstPoint = lastPoint;
            long timeDiff = 1;
            int numDiff = 1;
            // At rate > 1 fixes in the same second are gathered and counted in numDiff; at rate 1
            // fixes up to one second apart are taken. The first fix that breaks this stops the
            // loop and sets timeDiff in seconds from basePoint.
            for (lastPoint = firstPoint + 1; lastPoint < oldGpsList.size(); lastPoint++) {
                if (rate > 1) {
                    if (oldGpsList.get(lastPoint).time / 1000 * 1000 == oldGpsList.get(firstPoint).time / 1000 * 1000) {
                        if (series.size() >= length * rate) {
                            lastPoint = firstPoint;
                            break;
                        }
                        numDiff++;
                        series.add(oldGpsList.get(lastPoint));
                        firstPoint = lastPoint;
                        basePoint = lastPoint;
                        continue;
                    }
                    timeDiff = oldGpsList.get(lastPoint).time / 1000 - oldGpsList.get(basePoint).time / 1000;
                } else {
                    timeDiff = oldGpsList.get(lastPoint).time / 1000 - oldGpsList.get(basePoint).time / 1000;
                    if (timeDiff <= 1) {
                        if (series.size() >= length * rate) {
                            lastPoint = firstPoint;
                            break;
                        }
                        series.add(oldGpsList.get(lastPoint));
                        firstPoint = lastPoint;
                        basePoint = lastPoint;
                        continue;
                    }
                }
                break;
            }
            // 原始数据已遍历完, 停在最后添加的点
            if (lastPoint >= oldGpsList.size()) {
                lastPoint = firstPoint;
            }

            // 中间需要补齐
            if (timeDiff > 1 || numDiff < rate) {
                numDiff = rate - numDiff;
                // 如果两次1000ms之间的数据不够， 则扩充， 补足真实震动数据
                int addCount = (int) (timeDiff - 1) * rate + numDiff;
                // Dividing by addCount + 1 keeps the added latitudes strictly between the two
                // fixes; only latitude is stepped here.
                float latitudeStep = (oldGpsList.get(lastPoint).latitude - oldGpsList.get(basePoint).latitude) / (addCount + 1);
                for (int i = 0; i < addCount && series.size() < length * rate; i++) {
                    GpsPoint addPoint = new GpsPoint(oldGpsList.get(basePoint).getRmcLine());
                    addPoint.latitude += (i + 1) * latitudeStep;

                    if (oldGpsList.get(basePoint).getExtraInfo() != null) {
                        addPoint.setExtraInfo(
                                GpsPointCodec.copyOf(oldGpsList.get(basePoint).getExtraInfo()));
                    }
                    addPoint.status = oldGpsList.get(basePoint).status;
                    series.add(addPoint);
                }
                basePoint = lastPoint;
            }

            // 已到达原始数据的最后时刻, 原始数据无法补齐时用最后一个补齐
            if (oldGpsList.get(oldGpsList.size() - 1).time == series.get(series.size() - 1).time) {
                if (series.size() < length * rate) {
                    int addCount = (int) length * rate - series.size();
                    for (int i = 0; i < addCount; i++) {
                        series.add(series.get(series.size() - 1));
                    }
                }
                return series;
            }
        }
        return series;
    }

    /**
     * cropInfo.duration must be in milliseconds, as fillGpsSeries divides it by 1000.
     */
    public static List<GpsPoint> fillGpsForRecord(List<GpsPoint> oldGpsList, CropParam cropInfo, int rate) {
        return fillGpsSeries(oldGpsList, cropInfo.startTime, cropInfo.duration, rate);
    }
}
