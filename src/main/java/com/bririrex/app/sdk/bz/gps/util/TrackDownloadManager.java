/*
 * Downloads GPS track files from a connected camera, unpacks them, merges each record's newly
 * downloaded segments into one track text file, thins that file, and saves the resulting motion
 * summary. A device connection starts three background workers: one for the first live record, one
 * for all other records, and one that loads current.gpx into the live track. Running flags keep a
 * second worker of the same kind from starting while one is active. All workers share the volatile
 * downloading flag. onStop and message 263169 clear it, which makes the per-file loops exit. For
 * each record, downloadTrackSegments fetches the pending files and then calls finishTrackDownload,
 * which runs filterNewDownloadFiles, then compressTrackFile, then saves the track and notifies the
 * tracker.
 */
package com.bririrex.app.sdk.bz.gps.util;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.DeviceStateListener;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.location.model.TrackFile;
import com.bririrex.app.sdk.bz.location.model.TrackRecord;
import com.bririrex.app.sdk.bz.paiyouq.service.PaiyouqManager;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.net.error.ConnectionException;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 类描述： 轨迹文件下载管理器
 * 
 */
public class TrackDownloadManager implements DeviceStateListener, Listener, AlarmListener {
    private static final String TAG = "TrackDownMgr";
    /**
     * Every line written to a track file ends with this separator. It falls back to "\n" when the
     * property is unset.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private LocationTracker trackManager;
    private Context         context;
    /**
     * Set under synchronized(this) in startTrackDownload and cleared in the worker's onEnd, so a
     * call made while a worker is active returns at once.
     */
    private volatile boolean trackTaskRunning   = false;
    private volatile boolean liveTaskRunning    = false;
    /**
     * Each worker sets this to true when it starts. onStop and msgArrival clear it. Download loops
     * check it only before each file, so clearing it stops the work after the current transfer,
     * not during it.
     */
    private volatile boolean downloading         = false;
    private Object          lock                = new Object();
    private int             retryCount           = 0;
    /**
     * Set before the current.gpx worker starts and cleared in that worker's onEnd.
     */
    private boolean             cacheCurrentRunning = false;

    /**
     * Registers for the three message codes that msgArrival handles. Connection and alarm
     * callbacks only arrive after registerListener is called.
     */
    public TrackDownloadManager(Context context, LocationTracker trackManager) {
        this.context = context;
        this.trackManager = trackManager;
        SdkContext.getInstance().deviceService.register(263169, this);
        SdkContext.getInstance().deviceService.register(263170, this);
        SdkContext.getInstance().deviceService.register(263171, this);
    }

    /**
     * Thins a track file recursively until its point count is at most numCondition. It acts only
     * when numCondition is between 2 and 9999 and the line count in the file name is at least
     * numCondition. Example with numCondition 9999: a name tagged 12000 is thinned; if the first
     * pass keeps 8000 points, the next call rewrites the file with 8000 as the last name field.
     */
    private void compressTrackFile(CameraDevice device, TrackRecord trackRecord, List<GpsPoint> routesParam, int numCondition, int index) {
        List<GpsPoint> routes = routesParam;
        FileWriter fWriter = null;
        if (numCondition < 2 || numCondition > 9999) {
            return;
        }
        try {
            // Group 1 is the 14-digit leading number and group 2 the next number. Groups 4 and 5
            // form the optional trailing pair, and group 5 is read as the line count.
            Pattern trackFileNamePattern = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
            Matcher trackFileNameMatcher = trackFileNamePattern.matcher(trackRecord.trackFileName);
            if (!trackFileNameMatcher.matches()) {
                VLog.v(TAG, "can not filter compres, because gps track file name no matches. "
                        + trackRecord);
                return;
            }
            String lineNum = trackFileNameMatcher.group(5);
            if (StringUtils.isEmpty(lineNum) || Integer.parseInt(lineNum) < numCondition) {
                VLog.v(TAG, "not need filter compres, gps line num tag condition down. "
                        + trackRecord);
                return;
            }

            // On the first call the caller passes null, so the points are parsed from the record's
            // current file. Recursive calls pass the list thinned by the previous level.
            if (routes == null) {
                routes = MapUtils.getRoutesByFlie(device, new File(trackRecord.getTrackFilePath()));
            }
            // The new name keeps groups 1, 2 and 4 and puts the actual point count in place of the
            // old count. The old file is deleted before the new one is written.
            if (routes.size() <= numCondition) {
                trackRecord.lineNum = routes.size();
                String filterName = trackRecord.getDirPath() + "GPS_" + trackFileNameMatcher.group(1) + "_"
                        + trackFileNameMatcher.group(2) + "_" + trackFileNameMatcher.group(4) + "_"
                        + routes.size() + ".txt";
                new File(trackRecord.getTrackFilePath()).delete();
                File file = new File(filterName);
                // The writer opens in append mode, so lines are added after any existing content
                // of a file with this name.
                fWriter = new FileWriter(file, true);
                for (GpsPoint point : routes) {
                    if (point.eventPoints != null) {
                        for (TrackPointData pointData : point.eventPoints) {
                            fWriter.append(pointData.originalFlag + LINE_SEPARATOR);
                        }
                    }
                    fWriter.append(point.getRmcLine() + LINE_SEPARATOR);
                    if (point.getGgaLine() != null) {
                        fWriter.append(point.getGgaLine() + LINE_SEPARATOR);
                    }
                    if (point.sensorData != null) {
                        if (point.sensorData.rawLine != null) {
                            fWriter.append(point.sensorData.rawLine + LINE_SEPARATOR);
                        }
                    }
                }
                // An end marker line follows the last point.
                fWriter.append("$GPSENDTIME"+LINE_SEPARATOR);
                // Later getTrackFilePath calls then resolve to the thinned file.
                trackRecord.trackFileName = file.getName();
                VLog.i(TAG, "result ok end with compres level:" + index + " size:"
                        + routes.size() + " " + trackRecord);
                return;
            } else {
                // The level goes up before filtering, so a first call with index 1 filters at
                // level 2. Each deeper level passes a higher value to isPointValid.
                index++;
                List<GpsPoint> kept = new ArrayList<>();
                GpsPoint lastKept = null;
                GpsPoint lastpoint = null;
                for (GpsPoint point : routes) {
                    // The first point and every point carrying events are always kept. Other
                    // points are kept only when isPointValid accepts them against the last kept
                    // point at this level.
                    if (lastKept == null || point.eventPoints != null || MapUtils.isPointValid(lastKept, point, index)) {
                        kept.add(point);
                        lastKept = point;
                    }
                    lastpoint = point;
                }
                // The final point is re-added if the filter dropped it, so the track keeps its
                // true end.
                if (lastKept != lastpoint) {
                    kept.add(lastpoint);
                }
                VLog.i(TAG, "compres level:" + index + " result:" + kept.size() + " " + trackRecord);
                // Each level works on the previous level's kept list. The recursion stops once
                // that list fits within numCondition.
                compressTrackFile(device, trackRecord, kept, numCondition, index);
            }
        } catch (Exception e) {
            // Failures are logged only. The finally block closes this frame's writer, which is
            // null in frames that recursed.
            VLog.e(TAG, "compres level:" + index + "　" + trackRecord, e);
        }
        finally {
            IoUtils.closeSilently(fWriter);
        }
    }

    /**
     * The check and the set of liveTaskRunning happen under one lock, so at most one live worker
     * runs at a time. trackRecord may be null when startTrackDownload found no live record; the
     * worker then still sets downloading but downloads nothing.
     */
    private void startLiveDownload(TrackRecord trackRecord, CameraDevice device) {
        synchronized (this) {
            if (this.liveTaskRunning) {
                return;
            }
            this.liveTaskRunning = true;
        }
        new VRunnable("do_clean_and_download_live") {

            @Override
            public void vrun() {
                downloading = true;
                // Skips the download when the device is disconnected, there is no record, or the
                // record is already fully downloaded. Exceptions are logged so they do not escape
                // the worker.
                if (device.isConnected && trackRecord != null && !trackRecord.isDownloaded()) {
                    try {
                        downloadTrackSegments(trackRecord, device);
                    }
                    catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }

            @Override
            protected void onEnd() {
                // Clearing the flag here lets the next connection start a new live worker.
                liveTaskRunning = false;
            }
        }.start();
    }

    /**
     * 查找轨迹文件
     * 
     * @param filePath
     * @return 找到的轨迹文件路径,未找到时返回原路径
     */
    private String findLocalTrackFile(String filePath) {
        // When the path is missing, this splits its directory into a base path and a numeric key.
        // It then looks in the base for a folder whose name contains the key and rebuilds the path
        // with that folder. Example: .../tracks/N_60/a.tar is missing but .../tracks/N_75 exists,
        // so .../tracks/N_75/a.tar is returned. In all other cases the original path comes back.
        if (!FileUtils.isFileExist(filePath)) {
            String fileUrl = FileUtils.getFileUrlNoName(filePath);

            File file = new File(filePath);
            if (!file.exists()) {
                String[] baseAndKey = splitTrackPath(fileUrl);
                if (baseAndKey == null) {
                    return filePath;
                }
                VLog.v(TAG, baseAndKey[0] + " ---- " + baseAndKey[1]);
                File folder = new File(baseAndKey[0]);
                if (folder.exists() && folder.isDirectory()) {
                    File[] fs = folder.listFiles();
                    String folderName = "";
                    boolean found = false;
                    for (int index = 0; index < fs.length; index++ ) {
                        folderName = fs[index].getName();
                        // The first folder whose name contains the key wins. The loop follows
                        // listFiles order.
                        if (folderName.contains(baseAndKey[1])) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        String foundPath = baseAndKey[0] + folderName + "/" + FileUtils.getFileName(filePath);
                        VLog.v(TAG, "isFind:" + filePath + " ---- " + foundPath);
                        return foundPath;
                    }
                }
                else {
                    VLog.v(TAG, "find folde unexists");
                    return filePath;
                }
            }
        }
        return filePath;
    }

    private String[] splitTrackPath(String filePath) {
        // Segments of 14 or more characters whose part before the first underscore passes
        // isNumeric become the key and are left out of the base. All other segments are joined
        // with "/". Example: "/storage/tracks/N_60" gives base "/storage/tracks/" and key N. If
        // several segments qualify, the last one sets the key.
        String[] segments = filePath.split("/");
        String[] result = { "", "" };
        int findTimeIndex = -1;
        for (int i = 0; i < segments.length; i++ ) {
            if (segments[i].length() >= 14) {
                String[] strs = segments[i].split("_");
                if (StringUtils.isNumeric(strs[0])) {
                    findTimeIndex = i;
                    result[1] = strs[0];
                    continue;
                }
            }
            result[0] += segments[i] + "/";
        }
        VLog.v(TAG, "findTimeIndex:" + findTimeIndex);
        // Returns null when no key segment was found or the base is 10 characters or shorter. For
        // example, "/sdcard/t/" has exactly 10 characters and is rejected.
        if (findTimeIndex != -1 && result[0].length() > 10) {
            return result;
        }
        return null;
    }

    /**
     * Resets the done flags of all four file lists, then downloads files one by one through a
     * single reused listener. Breaking out of the loop, including when downloading is cleared or
     * the device disconnects, still merges whatever has arrived. A ConnectionException returns
     * without merging.
     */
    private void downloadTrackSegments(final TrackRecord trackRecord, final CameraDevice device) {
        TrackRecord.setDone(trackRecord.gpsFiles, false);
        TrackRecord.setDone(trackRecord.accFiles, false);
        TrackRecord.setDone(trackRecord.rawFiles, false);
        TrackRecord.setDone(trackRecord.eventFiles, false);

        // One listener instance serves every file, so setTrackFile must be called before each
        // download. isCancelled always returns false, so a transfer in progress is never cancelled
        // from here.
        abstract class TrackFileListener implements DownloadCallback {
            TrackFile trackFile;

            public void setTrackFile(TrackFile trackFile) {
                this.trackFile = trackFile;
            }

            @Override
            public void onSpeed(long speed) {}

            @Override
            public void onProgress(long progress) {}

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onMessage(String message) {}

            @Override
            public void onError(DownloadError error) {
                // The download loop reads this count after download returns to decide between a
                // retry and giving up.
                trackFile.failCount++;
                VLog.e(TAG, trackFile.fileName+" file download error num:"+trackFile.failCount,error);
            }
        }

        TrackFileListener fileListener = new TrackFileListener() {

            @Override
            public void onFileReady(String filePath) {

                VLog.v(TAG,
                        "trackFile DownladOK:"
                                + new File(trackRecord.getDirPath()).listFiles().length + " " + filePath);

                // done is set before the size and unpack checks. A file that is too small or fails
                // to unpack is therefore deleted but not downloaded again.
                trackFile.done = true;
                // Only types 0 and 2 are unpacked as archives. Other types stay as downloaded.
                if (trackFile.type == 0
                        ||trackFile.type == 2) {
                    // The reported path may point to a folder that is not there;
                    // findLocalTrackFile redirects it to a matching existing folder.
                    filePath = findLocalTrackFile(filePath);
                    File tarFile = new File(filePath);

                    // Files under 100 bytes are deleted instead of being unpacked.
                    if (tarFile.length() < 100) {
                        tarFile.delete();
                        VLog.e(TAG, filePath + " file length exception.");
                        return;
                    }
                    //固件支持时,以tar.gz方式解压轨迹文件
                    if (DeviceUpgradeChecker.supportTarGz(device.version)
                            && trackFile.type == 0) {
                        // The archive is renamed to carry the extension that doUnTarGz expects.
                        // After a successful unpack the method returns; after a failure the
                        // archive is deleted.
                        String tarFileName = FileUtils.getFileNameNoEx(filePath);
                        tarFileName += ".tar.gz";

                        File tarGzFile = new File(tarFileName);
                        tarFile.renameTo(tarGzFile);

                        if (CommonUtil.doUnTarGz(device, tarFileName, trackRecord.getDirPath(),
                                true)) {
                            return;
                        }
                        FileUtils.deleteFile(tarFileName);
                        VLog.e(TAG, tarFileName + " doUnTarGz fail. delete it.");
                    }
                    else {
                        // Type 2 files, and type 0 files when the firmware does not support
                        // tar.gz, are unpacked as plain tar.
                        String tarFileName = FileUtils.getFileNameNoEx(filePath);
                        tarFileName += ".tar";

                        tarFile.renameTo(new File(tarFileName));
                        if (CommonUtil.unTar(tarFileName, trackRecord.getDirPath(), true)) {
                            return;
                        }
                        FileUtils.deleteFile(tarFileName);
                        VLog.e(TAG, filePath + " unTar fail. delete it.");
                    }
                }
            }

        };

        for(; ;){
            TrackFile trackFile = trackRecord.nextFile();
            // nextFile returning null ends the record. A cleared downloading flag or a lost
            // connection ends it early, while still merging.
            if (trackFile == null || !downloading || !device.isConnected) {
                break;
            }

            File file = new File(trackRecord.getDirPath() + trackFile.fileName);
            try {
                fileListener.setTrackFile(trackFile);
                // trackFile.done is read right after this call, so the code relies on the download
                // reporting through the listener before it returns.
                device.getDownloader(CameraDevice.FILE_TRANSPORT).download(trackFile.fileName,
                        file,fileListener,device.getDownloadTimeout());
            }
            catch (ConnectionException e) {
                // A transport error abandons the record without merging any of the files that did
                // arrive.
                VLog.v(TAG, "download file transport error:" + file.getAbsolutePath());
                return;
            }


            //下载失败,继续重新下载
            if (!trackFile.done) {
                VLog.v(TAG, trackFile.failCount+" num downlown failed. " + file.getName());
                // The partial file is deleted so that a retry starts clean.
                file.delete();

                // The third failure marks the file done and goes on with the next one, so the
                // record's other files are still downloaded and merged.
                if(trackFile.failCount >=3 ){
                    trackFile.done = true;
                    continue;
                }
                else{
                    // Waits 2 s, then asks nextFile again. The failed file is still not done at
                    // that point.
                    TimeUtils.sleep(2000);
                    continue;
                }
                
            }
        }

        finishTrackDownload(trackRecord, device);
    }

    private void finishTrackDownload(TrackRecord trackRecord, CameraDevice device) {
        // prepareFiles runs before the merge. A null result means there was no new track data, so
        // nothing is thinned, saved or notified.
        trackRecord.prepareFiles();
        ArrayList<TrackPointData> points = new ArrayList<>();
        MotionTrack mRecord = filterNewDownloadFiles(device, trackRecord, points);
        if (mRecord == null) {
            return;
        }

        // Records with zero or negative duration are not thinned, saved or reported.
        if (trackRecord.duration > 0) {
            // A 9999-line limit at level 1 means only files tagged with at least 9999 lines are
            // thinned.
            compressTrackFile(device, trackRecord, null, 9999, 1);
            PaiyouqManager.getInstance().trackStore.saveTrack(mRecord, trackRecord, device, points);

            trackManager.notifyMsg(721153, trackRecord);
            if(trackRecord.isLive()){//如果是实时轨迹
                // The live track's end is moved to the record's end, startTime + duration. Then
                // the live end time is set to Integer.MAX_VALUE * 1000L, computed in long so it
                // does not overflow: 2147483647000.
                trackManager.getLiveTrack().update(trackRecord.lastPoint, trackRecord.startTime+trackRecord.duration);
                trackManager.setLiveEndTime(Integer.MAX_VALUE * 1000L);
                trackManager.notifyMsg(721155, trackManager.getLiveTrack());
            }
        }

    }

    /**
     * 过滤相机上新增轨迹文件,整合新增轨迹
     * 
     * @param points 返回轨迹中的事件点及起止点
     * @return 新增轨迹的运动记录,没有可用的新增轨迹时返回null
     */
    public MotionTrack filterNewDownloadFiles(CameraDevice camera, TrackRecord trackRecord,
            ArrayList<TrackPointData> points) {
        // Copies the existing track to a temp file and appends the points of each new file. While
        // appending it collects speed, distance, elevation and sensor statistics. Then it renames
        // the temp file to the record's new name and deletes the old file. It returns null when
        // there are no new files, the copy, write or rename fails, or no new file held any points.
        ArrayList<TrackFile> newFiles = trackRecord.getNewFiles();
        VLog.v(TAG, "filterNewDownloadFiles() " + trackRecord.folderName + " needFilterFiles "
                + newFiles.size());
        if (newFiles.isEmpty()) {
            return null;
        }
        // 暂存文件的操作
        String trackFileName = trackRecord.getTrackFilePath();
        String tempName = trackRecord.getDirPath() + "GPS_" + MapUtils.formatCameraTimeStr(trackRecord.startTime, false)
                + "_temp.txt";
        //原轨迹文件存在
        if (new File(trackFileName).exists() && !FileUtils.copyFile(trackFileName, tempName)) {
            VLog.e(TAG, "filterNewDownloadFiles() cache old track failed.");
            return null;
        }

        // lastWritten is the last point written to the file and drives the filter. lastPoint is
        // the last point examined and drives the distance and climb sums.
        GpsPoint lastWritten = null;
        double totalMiles = 0;
        MotionTrack mRecord = null;
        File trackFile = new File(tempName);

        boolean find = false;
        GpsPoint firstP = null;
        GpsPoint lastPoint = null;
        float maxSpeed = 0;
        double climb = 0;
        double elevationSum = 0;
        double topElevation = 0;
        int elevationCount = 0;
        // The line counters continue from the record's stored totals, so they count the whole
        // merged file.
        int lineNum = trackRecord.lineNum;
        int gsvLineNum = trackRecord.gsvLineNum;
        FileWriter fWriter = null;
        try {
            fWriter = new FileWriter(trackFile, true);
            for (TrackFile f : newFiles) {
                List<GpsPoint> routes = MapUtils.getRoutesByFlie(camera, new File(trackRecord.getDirPath()
                        + f.fileName));
                if(routes.isEmpty()){
                    continue;
                }
                find = true;

                // The first point of the first non-empty file is written without the time-window
                // check and without its event lines. It becomes the track's first point.
                if (lastWritten == null) {
                    lastPoint = routes.get(0);
                    lineNum++;
                    fWriter.append(lastPoint.getRmcLine() + LINE_SEPARATOR);
                    if (lastPoint.getGgaLine() != null) {
                        fWriter.append(lastPoint.getGgaLine() + LINE_SEPARATOR);
                    }
                    if (lastPoint.sensorData != null) {
                        if (lastPoint.sensorData.rawLine != null) {
                            fWriter.append(lastPoint.sensorData.rawLine + LINE_SEPARATOR);
                        }
                    }
                    lastWritten = lastPoint;
                    firstP = lastWritten;
                }
                for (GpsPoint point : routes) {
                    // Points outside the file's own window are skipped, including their
                    // statistics. Example: startTime 1000 and duration 60 accept times 1000
                    // through 1060 inclusive.
                    if (point.time < f.startTime || point.time > f.startTime + f.duration) {
                        continue;
                    }

                    // Points with events are always written. Each event line adds to gsvLineNum,
                    // and the events are collected for the caller.
                    if (point.eventPoints != null) {
                        points.addAll(point.eventPoints);
                        for (TrackPointData pointData : point.eventPoints) {
                            gsvLineNum++;
                            fWriter.append(pointData.originalFlag + LINE_SEPARATOR);
                        }
                        lineNum++;
                        fWriter.append(point.getRmcLine() + LINE_SEPARATOR);
                        if (point.getGgaLine() != null) {
                            fWriter.append(point.getGgaLine() + LINE_SEPARATOR);
                        }
                        if (point.sensorData != null) {
                            if (point.sensorData.rawLine != null) {
                                fWriter.append(point.sensorData.rawLine + LINE_SEPARATOR);
                            }
                        }
                        lastWritten = point;
                    }
                    else {
                        // Points without events are written only when isPointValid accepts them
                        // against the last written point.
                        if (MapUtils.isPointValid(lastWritten, point)) {
                            lineNum++;
                            fWriter.append(point.getRmcLine() + LINE_SEPARATOR);
                            if (point.getGgaLine() != null) {
                                fWriter.append(point.getGgaLine() + LINE_SEPARATOR);
                            }
                            if (point.sensorData != null) {
                                if (point.sensorData.rawLine != null) {
                                    fWriter.append(point.sensorData.rawLine + LINE_SEPARATOR);
                                }
                            }
                            lastWritten = point;
                        }
                    }
                    maxSpeed = Math.max(maxSpeed, point.rawSpeed);
                    // Distance is summed between consecutive in-window points, including points
                    // the filter did not write, so thinning never shortens totalMileage. For the
                    // first point lastPoint is the point itself. Example: points 10 m apart with the
                    // middle one dropped still give 20.
                    totalMiles += MapUtils.getDistance(lastPoint, point);

                    // The abnormal sensor status latches: once set to 1, it is never reset here.
                    if (trackRecord.sensorStatus != 1) {
                        if (point.sensorData != null) {
                            if (point.sensorData.abnormal) {
                                trackRecord.sensorStatus = 1;
                            }
                        }
                    }
                    // Only points with a GGA line add to the elevation stats. Climb adds only
                    // rises over the previous examined point. Example: elevations 100, 105, 103,
                    // 110 give a climb of 5 + 7 = 12.
                    if(point.getGgaLine() != null){
                        trackRecord.hasElevation = true;
                        topElevation = Math.max(topElevation, point.elevation);
                        elevationSum += point.elevation;
                        elevationCount++;
                        if(point.getGgaLine() != null && point.elevation > lastPoint.elevation){
                            climb += (point.elevation - lastPoint.elevation);
                        }
                    }

                    lastPoint = point;
                }
            }
            // The last examined point is appended unless it equals the last written one, so the
            // stored track always ends at its true end.
            if (lastPoint != null && !lastPoint.equals(lastWritten)) {
                if (lastPoint.eventPoints != null) {
                    for (TrackPointData pointData : lastPoint.eventPoints) {
                        gsvLineNum++;
                        fWriter.append(pointData.originalFlag + LINE_SEPARATOR);
                    }
                }
                lineNum++;
                fWriter.append(lastPoint.getRmcLine() + LINE_SEPARATOR);
                if (lastPoint.getGgaLine() != null) {
                    fWriter.append(lastPoint.getGgaLine() + LINE_SEPARATOR);
                }
                if (lastPoint.sensorData != null) {
                    if (lastPoint.sensorData.rawLine != null) {
                        fWriter.append(lastPoint.sensorData.rawLine + LINE_SEPARATOR);
                    }
                }
            }
        }
        catch (Exception e) {
            VLog.e(TAG, "Write new track file falied.", e);
            // On a write failure the temp file is deleted and the record's fields are left
            // unchanged.
            IoUtils.closeSilently(fWriter);
            trackFile.delete();
            return null;
        }
        finally {
            IoUtils.closeSilently(fWriter);
        }

        // Peak speed only grows across merges; the raw maximum is converted through
        // GpsPoint.convertSpeed.
        trackRecord.peakSpeed = Math.max(trackRecord.peakSpeed, GpsPoint.convertSpeed(maxSpeed));
        TrackFile tfile = newFiles.get(newFiles.size() - 1);
        long oldTotalTime = trackRecord.duration;
        int oldLineNum = trackRecord.lineNum;
        int oldGsvLineNum = trackRecord.gsvLineNum;
        // Duration runs to the end of the last new file. Example: record start 1000, last file
        // start 1300 and duration 200 give 1300 + 200 - 1000 = 500.
        trackRecord.duration = tfile.startTime + tfile.duration - trackRecord.startTime;
        trackRecord.lineNum = lineNum;
        trackRecord.gsvLineNum = gsvLineNum;

        // The new name is built after duration and the counts are updated. If the rename fails,
        // the old values are restored.
        File destF = new File(trackRecord.getDirPath() + trackRecord.newTrackFileName());
        if (!trackFile.renameTo(destF)) {
            trackRecord.duration = oldTotalTime;
            trackRecord.lineNum = oldLineNum;
            trackRecord.gsvLineNum = oldGsvLineNum;
            
            VLog.e(TAG, "filterNewDownloadFiles rename failed. "+destF);
            return null;
        }

        trackRecord.trackFileName = destF.getName();
        new File(trackFileName).delete();

        // When no new file had points, the empty merge has still been renamed and the record's
        // duration and counts updated before null is returned.
        if (!find) {
            VLog.i(TAG, "filterNewDownloadFiles new download not find valid GPRMC data."+trackRecord);
            return null;
        }

        // firstPoint is set only by the first merge that finds points. lastPoint is replaced by
        // every merge.
        if (trackRecord.firstPoint == null) {
            trackRecord.firstPoint = firstP;
        }
        trackRecord.lastPoint = lastPoint;

        mRecord = new MotionTrack();
        mRecord.createTime = trackRecord.startTime;
        mRecord.startPos = firstP.formatPosition("////");
        mRecord.endPos = lastPoint.formatPosition("////");
        mRecord.sensorStatus = trackRecord.sensorStatus;
        mRecord.peakSpeed = trackRecord.peakSpeed;
        // totalTime holds the folder-name number times 1000, so dividing by 1000 gives that number
        // back. totalMileage covers only this batch's distance, truncated to an int.
        mRecord.totalTime = trackRecord.totalTime / 1000;
        mRecord.totalMileage = (int) totalMiles;
        // 海拔
        mRecord.totalElevationStr = elevationSum + "/" + elevationCount;
        mRecord.topElevation = topElevation;
        mRecord.addElevation = climb;

        // A type 7 point built from the first point and a type 8 point built from the last point
        // follow the collected event points. Both are tagged with the camera's bssid.
        TrackPointData tempPoint = new TrackPointData();
        tempPoint.type = 7;
        tempPoint.time = firstP.time;
        tempPoint.devBssid = camera.bssid;
        tempPoint.latitude = firstP.getLatitude();
        tempPoint.longitude = firstP.getLongitude();
        tempPoint.speed = firstP.getSpeed();
        tempPoint.elevation = firstP.elevation;
        points.add(tempPoint);
        tempPoint = new TrackPointData();
        tempPoint.type = 8;
        tempPoint.time = lastPoint.time;
        tempPoint.devBssid = camera.bssid;
        tempPoint.latitude = lastPoint.getLatitude();
        tempPoint.longitude = lastPoint.getLongitude();
        tempPoint.speed = lastPoint.getSpeed();
        tempPoint.elevation = lastPoint.elevation;
        points.add(tempPoint);
        return mRecord;
    }

    /**
     * 
     * 方法描述：读取轨迹列表
     * 
     */
    public ArrayList<TrackRecord> loadTrackList(CameraDevice device, String dir) {
        // Starts the asynchronous current.gpx download, then builds records only from folders
        // named as a 14-digit number, an underscore and a number of 1 to 8 digits. Example: a
        // folder ending in _600 gets totalTime 600000. A missing or empty directory yields an
        // empty list. The list is sorted before it is returned.
        downloadCurrentGpx(device);
        ArrayList<TrackRecord> records = new ArrayList<>();
        File[] fs = new File(dir).listFiles();
        if (fs != null && fs.length > 0) {
            Pattern p = Pattern.compile("([0-9]{14})_([0-9]{1,8})");
            TrackRecord record;
            Matcher m;
            for (File f : fs) {
                m = p.matcher(f.getName());
                if (f.isDirectory() && m.matches()) {
                    record = new TrackRecord(dir);
                    record.folderName = f.getName();
                    record.startTime = MapUtils.parseCameraTimeStr(m.group(1), true);
                    record.totalTime = Integer.parseInt(m.group(2)) * 1000;

                    records.add(record);
                }
            }
        }
        TrackRecord.sort(records, false);
        return records;
    }

    public void registerListener() {
        // Adds the network listener, which delivers onDeviceConnected, onStop and onDeviceEvent,
        // and the alarm listener.
        SdkContext.getInstance().networkDelegate.networkManager.addListener(this);
        SdkContext.getInstance().deviceService.register((AlarmListener) this);
    }

    @Override
    public void onDeviceConnected(CameraDevice device) {
        // Each connection refreshes the live track from current.gpx and then starts the record
        // downloads.
        downloadCurrentGpx(device);
        startTrackDownload(device);
    }

    /**
     * 缓存当前轨迹点
     */
    public void cacheTrackPoints(TrackRecord trackRecord, CameraDevice device) {
        // Downloads the record's cache file and passes each parsed point to the point store, keyed
        // by the record's start time and total time. A connection error returns quietly.
        try {
            File file = new File(trackRecord.getDirPath() + trackRecord.cacheFileName);
            device.getDownloader(CameraDevice.FILE_TRANSPORT).download(trackRecord.cacheFileName, file,null,device.getDownloadTimeout());
            List<TrackPointData> list = new ArrayList<>();
            MapUtils.getRoutesByFlie(device, file, list);
            for (TrackPointData d : list) {
                PaiyouqManager.getInstance().pointStore.addPoint(d,trackRecord.startTime, trackRecord.totalTime);
            }
        }
        catch (ConnectionException e) {
            return;
        }
    }

    @Override
    public void onDeviceEvent(CameraWifiInfo cameraWifiInfo) {
    }

    public void startTrackDownload(final CameraDevice device) {
        // The record list is copied under its lock so the worker iterates a stable snapshot. Only
        // the first live record goes to the live worker; any later live record joins the others.
        final ArrayList<TrackRecord> others = new ArrayList<>();
        
        TrackRecord live = null;
        synchronized (trackManager.trackRecords) {
            for (TrackRecord r : trackManager.trackRecords) {
                if(live ==null && r.isLive()){
                    live = r;
                }else{
                    others.add(r);
                }
            }
        }
        // The live download is started before the running check below, so it can begin while a
        // track worker from an earlier call is still active.
        startLiveDownload(live, device);

        synchronized (this) {
            if (this.trackTaskRunning) {
                return;
            }
            this.trackTaskRunning = true;
        }
        new VRunnable("do_clean_and_download_tracks") {

            @Override
            public void vrun() {
                downloading = true;
                
                // Records are downloaded in list order, skipping those already complete. A failure
                // in one record is logged and the next record still runs; disconnecting or
                // stopping ends the loop.
                for (TrackRecord r : others) {
                    if (!device.isConnected || !downloading) {
                        return;
                    }
                    if(r.isDownloaded()){
                        continue;
                    }
                    try {
                        downloadTrackSegments(r, device);
                        trackManager.onTrackDownloaded(r,device);
                    }
                    catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }

            @Override
            protected void onEnd() {
                trackTaskRunning = false;
            }
        }.start();
    }

    @Override
    public void onStop(boolean connected) {
        // Clears the flag whether or not the device is still connected. Running loops stop before
        // their next file.
        downloading = false;
    }

    public void downloadCurrentGpx(CameraDevice device) {
        // Returns when the device is null or disconnected, or when a current.gpx worker is already
        // running.
        if (device == null || !device.isConnected) {
            return;
        }
        if (cacheCurrentRunning) {
            return;
        }
        cacheCurrentRunning = true;
        new VRunnable("do_download_live_cachecurrent.gpx") {

            @Override
            protected void onEnd() {
                super.onEnd();
                cacheCurrentRunning = false;
            }

            @Override
            public void vrun() {
                // The previous copy is deleted first, so a failed download does not leave stale
                // data to parse on a later run.
                File currentGpx = new File(trackManager.getTrackDir() + "current.gpx");
                if (currentGpx.exists()) {
                    currentGpx.delete();
                }
                try {
                    device.getDownloader(CameraDevice.FILE_TRANSPORT).download("current.gpx", currentGpx,null,device.getDownloadTimeout());
                    ArrayList<TrackPointData> list = new ArrayList<>();
                    // The whole file replaces the live track's routes and events. The end time is
                    // then pushed far into the future and listeners are notified.
                    trackManager.getLiveTrack().setRoutes(MapUtils.getRoutesByFlie(device, currentGpx, list), list);
                    trackManager.setLiveEndTime(Integer.MAX_VALUE * 1000L);
                    trackManager.notifyMsg(721155, trackManager.getLiveTrack());
                }
                catch (ConnectionException e) {
                    // On a transport error the live track keeps its previous routes.
                    VLog.v(TAG, "download file transport error:" + currentGpx.getAbsolutePath());
                }
            }
        }.start();
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // 263169 stops downloading here and in the tracker; 263170 and 263171 both reload the
        // track list. Every message returns false.
        switch (what) {
            case 263169:
                downloading = false;
                trackManager.stopDownload();
                break;
            case 263170:
                trackManager.reloadTracks();
                break;
            case 263171:
                trackManager.reloadTracks();
                break;
            default:
                break;
        }
        return false;
    }
}
