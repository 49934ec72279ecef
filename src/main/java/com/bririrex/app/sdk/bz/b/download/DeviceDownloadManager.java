/*
 * Keeps one camera's download queues for images, videos and crop videos and drains them on
 * background threads through a DownloadHandler. allFiles indexes every known file, while
 * imageList, videoList and cropList hold the files still to fetch; listLock guards every change to
 * these four. updateFiles and startDownloadThread fill the queues, and startDownloadThread starts
 * a round thread (unless one is running) that runs doAutoDownload. doAutoDownload spawns an image
 * worker and a video worker, and each keeps fetching the head of its queue until isNeedDownload
 * fails. Finished, failed or cancelled files leave the queues through removeFiles, reached from
 * onDownloadOk, checkRetryLimit, cancelDownload and deleteFiles. Bus messages and connection
 * events, subscribed in the constructor and dropped in destroy, reset, requery, restart or stop
 * the queues.
 */
package com.bririrex.app.sdk.bz.b.download;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.DeviceStateListener;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;
import com.bririrex.app.sdk.bz.filemgr.DownloadListener;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.FileStats;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * One instance serves one camera. Other instances are reached through manager.downloadRegistry, so
 * that only one active device runs a video worker at a time.
 */
public class DeviceDownloadManager implements DeviceStateListener, Listener {
    /**
     * Idle notifications for whoever called lockDownload. onAllIdle can fire more than once per
     * lock: from lockDownload itself, from either worker's onEnd, and from the round thread's
     * onEnd.
     */
    public interface DownloadCallback {
        void onVideoIdle();

        void onImageIdle();

        void onAllIdle();
    }

    private static final String LOG_TAG = "DeviceDownloadMgr";

    /**
     * Static, so shared by every manager. When true, isNeedDownload looks only at the queues.
     */
    public static boolean isNeedDownCloud = false;

    /**
     * Static, so shared by every manager: whether the app is paused; the camera tab clears it when
     * it comes back to the front.
     */
    public static boolean isPaused = false;

    /**
     * Set by lockDownload and cleared by clearCallback, which destroy and restartAll call. Every
     * use checks for null, so no callback means no notifications.
     */
    private DownloadCallback callback;

    protected final CameraDevice device;

    /**
     * Used as the key for the DAO queries in refreshDownloadList; removeFiles, updateFiles and
     * msgArrival count files by WifiFilter.getDevId(device) instead.
     */
    protected final int deviceId;

    /**
     * Performs the transfers. This class aborts the file in flight by setting the handler's
     * imageCancelled or videoCancelled flag, and stopAllDownloads sets both.
     */
    protected DownloadHandler downloadHandler;

    /**
     * Read by isNeedDownload unless isNeedDownCloud is set. startDownloadThread sets it;
     * resetDownload, onStop and stopAllDownloads clear it, which ends the dispatcher and both
     * workers at their next check.
     */
    private boolean isEnableDownload = false;

    /**
     * True from the moment startDownloadThread claims a round until that round thread's onEnd.
     * refreshDownloadList does nothing while it is set.
     */
    protected boolean isDownloading = false;

    /**
     * Set by the dispatcher just before it starts a video worker and cleared in that worker's
     * onEnd. Other managers read it through isOtherDeviceVideoDowning.
     */
    private boolean isVideoDowning = false;

    /**
     * Set just before an image worker starts and cleared in its onEnd, so at most one image worker
     * runs per manager.
     */
    private boolean isImageDowning = false;

    /**
     * While true, updateFiles indexes and queues files but starts no round.
     */
    private boolean isLockVideoDowning = false;

    /**
     * Guards allFiles and the three queues. Java monitors are re-entrant, so resetDownload and
     * cancelDownload can call removeFiles while holding it.
     */
    private Object listLock = new Object();

    /**
     * Guards only the check and set of isDownloading in startDownloadThread.
     */
    private Object downloadLock = new Object();

    private DeviceManager manager;

    // 所有文件的索引表
    private HashSet<DownloadFile2> allFiles = new HashSet<DownloadFile2>();

    /**
     * Workers read element 0 and never remove it themselves; the head leaves only through
     * removeFiles. Each bulk change re-sorts the queue by DownloadFile2's natural order.
     */
    private ArrayList<DownloadFile2> imageList = new ArrayList<DownloadFile2>();

    private ArrayList<DownloadFile2> videoList = new ArrayList<DownloadFile2>();

    private ArrayList<DownloadFile2> cropList = new ArrayList<DownloadFile2>();//裁剪超级圈速导列表

    private FileStats fileStats = new FileStats();

    /**
     * updateFiles and restartDownload skip these files; onStop empties the set.
     */
    private HashSet<DownloadFile2> ignoredFiles = new HashSet<DownloadFile2>();

    /**
     * Updated by message 327684 when its payload is non-null. In the isMiniOne branch of
     * doAutoDownload, false stops the wait for thumbnails.
     */
    private boolean isThumbEnabled = true;

    /**
     * Builds the handler with a back reference to this manager, then subscribes to network state
     * and to five message ids. Call destroy to undo these registrations.
     */
    public DeviceDownloadManager(DeviceManager manager, CameraDevice device, int deviceId, DownloadListener listener) {
        this.manager = manager;
        this.device = device;
        this.deviceId = deviceId;
        downloadHandler = new DownloadHandler(manager, this, device, deviceId, listener);
        SdkContext.getInstance().networkDelegate.networkManager.addListener(this);
        SdkContext.getInstance().deviceService.register(263169, this);
        SdkContext.getInstance().deviceService.register(263170, this);
        SdkContext.getInstance().deviceService.register(263171, this);
        SdkContext.getInstance().configService.register(393473, this);
        SdkContext.getInstance().configService.register(327684, this);
    }

    /**
     * Deletes files from the camera on a background thread. For devApiType 0 one batch command is
     * sent; on faultNo 0 the files leave the queues and index, 198401 is notified and, if
     * updateStore is set, their DB rows go too, otherwise 198402 is notified. For devApiType 1
     * each file is deleted separately and only the ones that succeed are removed, with no
     * notification or DB change. Any other type does nothing.
     */
    private void deleteDeviceFiles(final List<DownloadFile2> files, final boolean updateStore) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // The thread works on its own copy, so the caller can change or reuse its list after this
        // returns.
        final List<DownloadFile2> deletedList = new ArrayList<DownloadFile2>();
        deletedList.addAll(files);
        new VRunnable("deleteDeviceFiles") {
            @Override
            public void vrun() {
                if (device.devApiType == 0) {
                    if (CommandSender.sendCmd(device, CommandType.RES_EVENT_DEL, deletedList).faultNo == 0) {
                        removeFiles(deletedList, true);
                        manager.notifyMessage(198401, deletedList);
                        if (updateStore) {
                            for (DownloadFile2 f : deletedList) {
                                if (f.isVideo()) {
                                    manager.videoDao.deleteByName(f.name);
                                } else {
                                    manager.imageDao.deleteByName(f.name);
                                }
                            }
                        }
                    } else {
                        manager.notifyMessage(198402, deletedList);
                    }
                } else if (device.devApiType == 1) {
                    for (DownloadFile2 f : deletedList) {
                        if (CommandSender.sendCmd(device, CommandType.RES_EVENT_DEL, f).faultNo == 0) {
                            removeFiles(Collections.singletonList(f), true);
                        }
                    }
                }
            }
        }.start();
    }

    /***
     * 增加下载文件到下载队列
     * @param add
     */
    private void addDownloadFiles(List<DownloadFile2> add) {
        // Files reach the queues only through this method, restartDownload or updateFiles; null or
        // empty input is a no-op.
        if (add == null || add.isEmpty() ) {
            return;
        }
        synchronized (listLock) {
            // A crop file in state 3 replaces every queued download
            if(add.get(0).isVideo() && add.get(0).cropState == 3){
                // Only the first element is checked and queued. Example: add = [cropA, cropB],
                // both with cropState 3, leaves cropList = [cropA], empty image and video queues,
                // and cropB only in allFiles. Files taken this way keep their needDownload and
                // retryCount unchanged.
                allFiles.addAll(add);
                videoList.clear();
                cropList.clear();
                imageList.clear();
                cropList.add(add.get(0));
                Collections.sort(videoList);
                return;
            }

            // Every file is flagged and has its retry count reset, even when it is already queued;
            // the contains checks only stop a second queue entry, and they compare by equals.
            for (DownloadFile2 f : add) {
                if (!allFiles.contains(f)) {
                    allFiles.add(f);
                }
                // A retryCount of 0 gives the file three fresh attempts before checkRetryLimit
                // drops it.
                f.needDownload = true;
                f.retryCount = 0;
                // Videos with cropState 3 go to cropList and all other videos go to videoList.
                // Non-videos go to imageList.
                if (f.isVideo()) {
                    if (f.cropState == 3) {
                        if (cropList.contains(f)) {
                            continue;
                        }
                        cropList.add(f);
                    } else {
                        if (videoList.contains(f)) {
                            continue;
                        }
                        videoList.add(f);
                    }
                } else {
                    if (imageList.contains(f)) {
                        continue;
                    }
                    imageList.add(f);
                }
            }
            Collections.sort(videoList);
            Collections.sort(imageList);
            Collections.sort(cropList);
        }
    }

    /**
     * True only for a non-null file whose cropState is not 3, 0 or 8, on any platform except
     * Custom_NE. refreshDownloadList, cancelDownload and onDownloadOk use it to choose which files
     * to delete from the camera.
     */
    private boolean isDownloadable(DownloadFile2 file) {
        if (file != null && file.cropState != 3 && file.cropState != 0  && file.cropState != 8) {
            if (GlobalConfig.platform != GlobalConfig.AppPlatform.Custom_NE) {
                return true;
            }
        }
        return false;
    }

    /**
     * With isNeedDownCloud set, any queued file is enough. Otherwise downloading must be enabled,
     * the network monitor must allow it and the camera must be connected. Example: all three hold
     * and imageList has 2 files, but devApiType is 1 and the SD card is busy, so it returns false
     * and the dispatcher loop and workers stop.
     */
    private boolean isNeedDownload() {
        VLog.v(LOG_TAG, "isNeedDownCloud:"+isNeedDownCloud);
        if (isNeedDownCloud) {
            VLog.v(LOG_TAG, "imageList:"+imageList.size()+" videoList:"+videoList.size()+" cropList:"+cropList.size());
            return !imageList.isEmpty() || !videoList.isEmpty()
                    || !cropList.isEmpty();
        }
        try {
            // An exception thrown by any of these checks is logged and treated as "no download".
            if (isEnableDownload && SdkContext.getInstance().deviceService.netMonitor.canDownload() && device.isConnected) {
                if (!imageList.isEmpty() || !videoList.isEmpty()
                        || !cropList.isEmpty()) {
                    if (device.devApiType == 1
                            && device.isSdBusy()) {
                        VLog.v(LOG_TAG, "mDev.devApiType:"+device.devApiType);
                        return false;
                    }
                    return true;
                }
                VLog.v(LOG_TAG, "imageList:"+imageList.size()+" videoList:"+videoList.size()+" cropList:"+cropList.size());
                return false;
            }
            VLog.v(LOG_TAG, "isEnableDownload:"+isEnableDownload+" mDev.isConnected:"+device.isConnected);
        }catch (Exception e){
            VLog.e(LOG_TAG, e);
        }
        return false;
    }

    /**
     * True when another registered manager, for a different and active device, has a video worker
     * running. It is false whenever this device is inactive or the registry is missing.
     */
    private boolean isOtherDeviceVideoDowning() {
        if (null == device || !device.isActive() || null == manager || null == manager.downloadRegistry) {
            return false;
        }
        for (DeviceDownloadManager otherDev : manager.downloadRegistry.managers.values()) {
            // Skips this manager both by identity and by device equality, so two managers for
            // equal devices never block each other.
            if (otherDev != this && null != otherDev && !device.equals(otherDev.device))
            {
                if (null != otherDev.device && otherDev.device.isActive() && otherDev.isVideoDowning) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on message 263169. It passes a copy of the whole index to removeFiles, so the queues are
     * pruned of the same files the index loses, disables downloading, and clears the handler's
     * thumbnail flag, cancel flags and thumbUrls.
     */
    public void resetDownload() {
        synchronized (listLock) {
            removeFiles(new ArrayList<DownloadFile2>(allFiles), true);
            setEnableDownload(false);
            downloadHandler.thumbPending = false;
            downloadHandler.imageCancelled = false;
            downloadHandler.videoCancelled = false;
            downloadHandler.thumbUrls.clear();
        }
    }

    /**
     * Drops the file from the download queues once it has been retried three times.
     */
    public void checkRetryLimit(DownloadFile2 file) {
        // Example: at retryCount 3 the file leaves all three queues but stays in allFiles, because
        // removeFromAll is false, so restartDownload or addDownloadFiles can queue it again with
        // the count reset.
        if (file.retryCount >= 3) {
            file.needDownload = false;
            ArrayList<DownloadFile2> list = new ArrayList<DownloadFile2>();
            list.add(file);
            removeFiles(list, false);
        }
    }

    /**
     * Stores the callback and fires at once whichever idle events already hold. It then calls
     * stopAllDownloads, which empties the queues and sets both cancel flags, so running workers
     * leave their loops and their onEnd hooks report the rest.
     */
    public void lockDownload(DownloadCallback callback) {
        isLockVideoDowning = true;
        this.callback = callback;
        // onAllIdle needs no round thread and no video worker; a running image worker does not
        // block it here.
        if (!isDownloading && !isVideoDowning && null != callback) {
            callback.onAllIdle();
        }
        if (!isVideoDowning && null != this.callback) {
            this.callback.onVideoIdle();
        }
        if (!isImageDowning && null != this.callback) {
            this.callback.onImageIdle();
        }
        stopAllDownloads();
    }

    @Override
    public void onDeviceConnected(CameraDevice mDev) {
        isLockVideoDowning = false;
        if (null != mDev && mDev.isConnected) {
            startDownloadThread(null, 1000);
            downloadHandler.downloadThumbnails(null);
        }
    }

    @Override
    public void onDeviceEvent(CameraWifiInfo wifiInfo) {

    }

    /**
     * Dispatcher loop run by the round thread. It starts at most one image worker and one video
     * worker, guarded by isImageDowning and isVideoDowning, and keeps polling while
     * isNeedDownload holds. Outside the isMiniOne branch, videos wait until no image worker runs.
     * Inside it, a video worker may start on the pass after the image worker.
     */
    private boolean doAutoDownload() {
        VLog.d("DeviceDownloadMgr", "doAutoDownload():" + System.currentTimeMillis());
        // Every pass re-evaluates isNeedDownload, so disabling downloading or emptying the queues
        // ends the loop.
        while (isNeedDownload()) {
            // Only logged; the wait below has no upper bound.
            int waitDownThumbTime = 0;
            // When a worker is busy or another device is fetching video, there is one 500 ms pause
            // per pass, so the loop does not spin while it waits.
            if (isVideoDowning || isImageDowning || isOtherDeviceVideoDowning()) {
                TimeUtils.sleep(500);
            }

            if (DeviceUpgradeChecker.isMiniOne(device)) {
                VLog.v(LOG_TAG, "miniOne start download img, isImageDowning = " + isImageDowning + ", imageList.isEmpty() = " + imageList.isEmpty() + ", handler.isDownThumbing = " + downloadHandler.thumbRunning);
                // Holds back new workers while the handler is fetching thumbnails. The wait ends
                // when thumbRunning clears, when thumbnails are disabled by message 327684, or
                // when the camera disconnects.
                while (downloadHandler != null && downloadHandler.thumbRunning && isThumbEnabled && device.isConnected) {
                    TimeUtils.sleep(300);
                    waitDownThumbTime += 300;
                    VLog.v(LOG_TAG, "waitDownThumbTime = " + waitDownThumbTime);
                }
                if (!isImageDowning && !imageList.isEmpty()) {
                    isImageDowning = true;
                    new VRunnable("doAutoDownload_img_thread") {
                        @Override
                        public void vrun() {
                            // The image worker reads the head without taking it off, so it retries
                            // the same file every 100 ms until removeFiles drops it, for example
                            // through onDownloadOk or checkRetryLimit.
                            while (!imageList.isEmpty() && isNeedDownload()) {
                                ImageFile downFile = null;
                                synchronized (listLock) {
                                    if (!imageList.isEmpty()) {
                                        // The cast relies on every non-video entry in imageList
                                        // being an ImageFile, as updateFiles also assumes.
                                        downFile = (ImageFile) imageList.get(0);
                                    }
                                }
                                if (downFile != null) {
                                    downloadHandler.downloadImage(downFile);
                                }
                                TimeUtils.sleep(100);
                            }
                        }

                        @Override
                        protected void onEnd() {
                            // The flag is cleared before the idle checks and the video check, so
                            // they see the image side as idle.
                            isImageDowning = false;
                            super.onEnd();
                            if (!isDownloading && !isVideoDowning && null != callback) {
                                callback.onAllIdle();
                            }
                            if (null != callback) {
                                callback.onImageIdle();
                            }
                            VLog.v(LOG_TAG, "miniOne start download video 11111,isVideoDowning:" + isVideoDowning + " videoList:" + videoList.isEmpty());
                            // When the image worker ends, it starts the video worker itself, so
                            // videos follow the images without waiting for another dispatcher
                            // pass.
                            if (!isOtherDeviceVideoDowning() && !isVideoDowning && (!videoList.isEmpty() || !cropList.isEmpty())) {
                                isVideoDowning = true;
                                new VRunnable("doAutoDownload_video_thread") {
                                    @Override
                                    public void vrun() {
                                        // The crop queue is served before the ordinary video
                                        // queue.
                                        while ((!videoList.isEmpty() || !cropList.isEmpty())
                                                && isNeedDownload()) {
                                            CropParam cropParam = null;
                                            synchronized (listLock) {
                                                if (!cropList.isEmpty()) {
                                                    // The cast relies on every video entry being a
                                                    // CropParam, as updateFiles also assumes.
                                                    cropParam = (CropParam) cropList.get(0);
                                                    // When crop audit is enabled and the check returns
                                                    // that fault number, message 265478 is sent and the
                                                    // crop head is dropped. The continue skips the 300
                                                    // ms sleep and re-checks the loop condition at once.
                                                    if (GlobalConfig.isCropAuditEnabled() && SdkContext.getInstance().deviceService.checkCropAudit(device, true).faultNo == 1996488797) {
                                                        SdkContext.getInstance().msgCenter.notifyMsg(265478, null);
                                                        cropList.remove(cropParam);
                                                        continue;
                                                    }
                                                }
                                                // Falls back to the video head only when no crop
                                                // head was taken.
                                                if (null == cropParam && !videoList.isEmpty()) {
                                                    cropParam = (CropParam) videoList.get(0);
                                                }
                                            }
                                            if (cropParam != null) {
                                                downloadHandler.downloadVideo(cropParam);
                                            }
                                            TimeUtils.sleep(300);
                                        }
                                    }

                                    @Override
                                    protected void onEnd() {
                                        // Cleared before the callbacks run, so a listener that
                                        // checks state sees the video side as idle.
                                        isVideoDowning = false;
                                        super.onEnd();
                                        if (!isDownloading && null != callback) {
                                            callback.onAllIdle();
                                        }
                                        if (null != callback) {
                                            callback.onVideoIdle();
                                        }
                                    }
                                }.start();
                            }
                        }
                    }.start();
                    // Returns to the top, where isNeedDownload is checked again and the 500 ms
                    // pause applies because a worker is now running.
                    continue;
                }
                VLog.v(LOG_TAG, "miniOne start download video 22222,isVideoDowning:" + isVideoDowning + " videoList:" + videoList.isEmpty());
                // Also reached while an image worker is running, since only the video flag and the
                // other devices are checked; this is how the isMiniOne branch overlaps images and
                // videos.
                if (!isOtherDeviceVideoDowning() && !isVideoDowning && (!videoList.isEmpty() || !cropList.isEmpty())) {
                    isVideoDowning = true;
                    new VRunnable("doAutoDownload_video_thread") {
                        @Override
                        public void vrun() {
                            while ((!videoList.isEmpty() || !cropList.isEmpty()) && isNeedDownload()) {
                                CropParam cropParam = null;
                                synchronized (listLock) {
                                    if (!cropList.isEmpty()) {
                                        cropParam = (CropParam) cropList.get(0);
                                        if (GlobalConfig.isCropAuditEnabled() && SdkContext.getInstance().deviceService.checkCropAudit(device, true).faultNo == 1996488797) {
                                            SdkContext.getInstance().msgCenter.notifyMsg(265478, null);
                                            cropList.remove(cropParam);
                                            continue;
                                        }
                                    }
                                    if (null == cropParam && !videoList.isEmpty()) {
                                        cropParam = (CropParam) videoList.get(0);
                                    }
                                }
                                if (cropParam != null) {
                                    downloadHandler.downloadVideo(cropParam);
                                }
                                TimeUtils.sleep(300);
                            }
                        }

                        @Override
                        protected void onEnd() {
                            isVideoDowning = false;
                            super.onEnd();
                            if (!isDownloading && null != callback) {
                                callback.onAllIdle();
                            }
                            if (null != callback) {
                                callback.onVideoIdle();
                            }
                        }
                    }.start();
                }
                // The isMiniOne branch always loops back from here, so it never reaches the shared
                // video start below.
                continue;
            } else {
                VLog.v(LOG_TAG, "start download img, isImageDowning = " + isImageDowning + ", imageList.isEmpty() = " + imageList.isEmpty() + ", handler.isDownThumbing = " + downloadHandler.thumbRunning + "------->>>>>");
                // Unlike the isMiniOne branch, this wait ignores isThumbEnabled and ends only when
                // thumbRunning clears or the camera disconnects.
                while (downloadHandler != null && downloadHandler.thumbRunning && device.isConnected) {
                    TimeUtils.sleep(300);
                    waitDownThumbTime += 300;
                    VLog.v(LOG_TAG, "waitDownThumbTime = " + waitDownThumbTime);

                }
                // An image worker is started only when none is running and images are queued.
                // Otherwise control falls through to the video check below.
                if (!isImageDowning && !imageList.isEmpty()) {
                    isImageDowning = true;
                    new VRunnable("doAutoDownload_img_thread") {
                        @Override
                        public void vrun() {
                            while (!imageList.isEmpty() && isNeedDownload()) {
                                ImageFile downFile = null;
                                synchronized (listLock) {
                                    if (!imageList.isEmpty()) {
                                        downFile = (ImageFile) imageList.get(0);
                                    }
                                }
                                if (downFile != null) {
                                    downloadHandler.downloadImage(downFile);
                                }
                                TimeUtils.sleep(100);
                            }
                        }

                        @Override
                        protected void onEnd() {
                            isImageDowning = false;
                            super.onEnd();
                            if (!isDownloading && !isVideoDowning && null != callback) {
                                callback.onAllIdle();
                            }
                            if (null != callback) {
                                callback.onImageIdle();
                            }
                            VLog.v(LOG_TAG, "start download video------->>>>>");
                            // Chains the video worker after the images, with the same rules as in
                            // the isMiniOne branch.
                            if (!isOtherDeviceVideoDowning() && !isVideoDowning && (!videoList.isEmpty() || !cropList.isEmpty())) {
                                isVideoDowning = true;
                                new VRunnable("doAutoDownload_video_thread") {
                                    @Override
                                    public void vrun() {
                                        while ((!videoList.isEmpty() || !cropList.isEmpty())
                                                && isNeedDownload()) {
                                            CropParam cropParam = null;
                                            synchronized (listLock) {
                                                if (!cropList.isEmpty()) {
                                                    cropParam = (CropParam) cropList.get(0);
                                                    if (GlobalConfig.isCropAuditEnabled() && SdkContext.getInstance().deviceService.checkCropAudit(device, true).faultNo == 1996488797) {
                                                        SdkContext.getInstance().msgCenter.notifyMsg(265478, null);
                                                        cropList.remove(cropParam);
                                                        continue;
                                                    }
                                                }
                                                if (null == cropParam && !videoList.isEmpty()) {
                                                    cropParam = (CropParam) videoList.get(0);
                                                }
                                            }
                                            if (cropParam != null) {
                                                downloadHandler.downloadVideo(cropParam);
                                            }
                                            TimeUtils.sleep(300);
                                        }
                                    }

                                    @Override
                                    protected void onEnd() {
                                        isVideoDowning = false;
                                        super.onEnd();
                                        if (!isDownloading && null != callback) {
                                            callback.onAllIdle();
                                        }
                                        if (null != callback) {
                                            callback.onVideoIdle();
                                        }
                                    }
                                }.start();
                            }
                        }
                    }.start();
                    continue;
                }
            }

            // Outside the isMiniOne branch a video worker starts here only when no image worker
            // runs and the image queue is empty.
            if (!isImageDowning && imageList.isEmpty()) {
                VLog.v(LOG_TAG, "start download video 22222------->>>>>");
                if (!isOtherDeviceVideoDowning() && !isVideoDowning && (!videoList.isEmpty() || !cropList.isEmpty())) {
                    isVideoDowning = true;
                    new VRunnable("doAutoDownload_video_thread") {
                        @Override
                        public void vrun() {
                            while ((!videoList.isEmpty() || !cropList.isEmpty()) && isNeedDownload()) {
                                CropParam cropParam = null;
                                synchronized (listLock) {
                                    if (!cropList.isEmpty()) {
                                        cropParam = (CropParam) cropList.get(0);
                                        if (GlobalConfig.isCropAuditEnabled() && SdkContext.getInstance().deviceService.checkCropAudit(device, true).faultNo == 1996488797) {
                                            SdkContext.getInstance().msgCenter.notifyMsg(265478, null);
                                            cropList.remove(cropParam);
                                            continue;
                                        }
                                    }
                                    if (null == cropParam && !videoList.isEmpty()) {
                                        cropParam = (CropParam) videoList.get(0);
                                    }
                                }
                                if (cropParam != null) {
                                    downloadHandler.downloadVideo(cropParam);
                                }
                                TimeUtils.sleep(300);
                            }
                        }

                        @Override
                        protected void onEnd() {
                            isVideoDowning = false;
                            super.onEnd();
                            if (!isDownloading && null != callback) {
                                callback.onAllIdle();
                            }
                            if (null != callback) {
                                callback.onVideoIdle();
                            }
                        }
                    }.start();
                    continue;
                }
            }
        }

        // Always returns false. The loop ends when isNeedDownload turns false, and worker threads
        // may still be running at that point; their onEnd hooks report idle.
        return false;
    }

    /**
     * Reconciles the DB with a fresh camera listing; it does nothing while a round is running. A
     * file counts as known if it is in allFiles or in fileList. Example: the camera lists A and B,
     * queryLocalFiles returns A and C: C is reset and its DB row deleted, and A is later deleted
     * from the camera if isDownloadable(A) holds.
     */
    public void refreshDownloadList(Collection<DownloadFile2> fileList) {
        if (isDownloading) {
            return;
        }
        HashSet<DownloadFile2> newSet = new HashSet<DownloadFile2>();
        synchronized (listLock) {
            newSet.addAll(allFiles);
            newSet.addAll(fileList);
        }

        ArrayList<DownloadFile2> list = new ArrayList<DownloadFile2>();
        ArrayList<DownloadFile2> localFiles = new ArrayList<DownloadFile2>();
        localFiles.addAll(manager.imageDao.queryLocalFiles(deviceId));
        localFiles.addAll(manager.videoDao.queryLocalFiles(deviceId));
        // Rows from queryLocalFiles that the camera no longer knows are dropped from the DB. Known
        // rows that pass isDownloadable are collected for deletion from the camera.
        for (DownloadFile2 f : localFiles) {
            if (!newSet.contains(f)) {
                f.reset();
                if (f.isVideo()) {
                    manager.videoDao.deleteByName(f.name);
                } else {
                    manager.imageDao.deleteByName(f.name);
                }
                continue;
            }
            if (isDownloadable(f)) {
                list.add(f);
            }
        }

        boolean dbModified = false;
        ArrayList<DownloadFile2> deviceFiles = new ArrayList<DownloadFile2>();
        deviceFiles.addAll(manager.imageDao.queryDeviceFiles(deviceId));
        deviceFiles.addAll(manager.videoDao.queryDeviceFiles(deviceId));
        // Rows from queryDeviceFiles that the camera no longer lists are dropped from the DB. Only
        // these deletions set dbModified.
        for (DownloadFile2 f : deviceFiles) {
            if (!newSet.contains(f)) {
                f.reset();
                if (f.isVideo()) {
                    manager.videoDao.deleteByName(f.name);
                } else {
                    manager.imageDao.deleteByName(f.name);
                }
                dbModified = true;
            }
        }

        // Only this branch refreshes the album store, sends 197893 and 197892 and recounts
        // fileCount.
        if (dbModified) {
            manager.albumStore.refresh();
            manager.notifyMessage(197893, null);
            device.fileCount = manager.imageDao.countFiles(deviceId) + manager.videoDao
                    .countFiles(deviceId);
            manager.notifyMessage(197892, device);
        }
        // updateStore is true, so each file the camera deletes successfully also loses its DB row.
        deleteDeviceFiles(list, true);
    }

    /**
     * Marks each file as not needed and sets the matching cancel flag when the handler is
     * transferring it right now, then removes the files from every queue. The files leave allFiles
     * only when removeFromAll is set; with false, as from checkRetryLimit and deleteFiles,
     * restartDownload can queue them again.
     */
    public void removeFiles(Collection<DownloadFile2> fileList,
            boolean removeFromAll) {
        if (fileList == null)
            return;
        synchronized (listLock) {
            for (DownloadFile2 file : fileList) {
                file.needDownload = false;
                if (downloadHandler.isDownloading(file)) {
                    if (file.isVideo()) {
                        downloadHandler.videoCancelled = true;
                    } else {
                        downloadHandler.imageCancelled = true;
                    }
                }
            }
            if (removeFromAll) {
                allFiles.removeAll(fileList);
            }
            imageList.removeAll(fileList);
            videoList.removeAll(fileList);
            cropList.removeAll(fileList);
        }
        // fileCount is recounted from the DAOs outside the lock, then 197634 is sent with the
        // device.
        device.fileCount = manager.imageDao.countFiles(
                WifiFilter.getDevId(device)) +
                manager.videoDao.countFiles(WifiFilter.getDevId(device));
        manager.notifyMessage(197634, device);
    }

    /**
     * Removes the files from the queues and the index and cancels any that are in flight. It
     * deletes DB rows for files whose cropState is not 0, then deletes from the camera only the
     * files that pass isDownloadable, without touching the DB again. Example: a video with
     * cropState 0 leaves the queues but keeps its DB row and stays on the camera.
     */
    public void cancelDownload(final List<DownloadFile2> list) {
        List<DownloadFile2> deletedList = null;
        if (list == null || list.isEmpty()) {
            return;
        }
        deletedList = new ArrayList<DownloadFile2>();
        synchronized (listLock) {
            removeFiles(list, true);
            for (DownloadFile2 file : list) {
                if (isDownloadable(file)) {
                    deletedList.add(file);
                }
                if (file.isVideo()) {
                    if (downloadHandler.isDownloading(file)) {
                        downloadHandler.videoCancelled = true;
                    }
                    if (file.cropState != 0) {
                        manager.videoDao.deleteByName(file.name);
                    }
                } else {
                    if (downloadHandler.isDownloading(file)) {
                        downloadHandler.imageCancelled = true;
                    }
                    if (file.cropState != 0) {
                        manager.imageDao.deleteByName(file.name);
                    }
                }
            }
        }
        deleteDeviceFiles(deletedList, false);
    }

    /**
     * Queues the list, enables downloading and starts a round thread if none runs and
     * isNeedDownload holds. Example: updateFiles passes 5000 unless overwriteDown, so the round
     * begins 5 s later; onDeviceConnected uses 1000.
     */
    public void startDownloadThread(List<DownloadFile2> list, final long delay) {
        addDownloadFiles(list);
        setEnableDownload(true);

        //拉取列表指令超级圈速导       停止其他类型视频及图片下载，走专属超级圈下载
        if (list != null && !list.isEmpty()
                && (list.get(0)).isVideo() && (list.get(0)).cropState == 3){
            VLog.v(LOG_TAG, "handler.isStopVideoDown = true");
            downloadHandler.videoCancelled = true;
        }

        VLog.d("DeviceDownloadMgr", "startDownloadThread(final int delay):" + System.currentTimeMillis() + " isStopVideoDown:" + downloadHandler.videoCancelled);
        // Checking and setting must happen together, or two concurrent callers could each start a
        // round thread.
        synchronized (downloadLock) {
            if (!isDownloading && isNeedDownload()) {
                isDownloading = true;
            } else {
                // isNeedDownload is evaluated a second time here for the log, so the logged value
                // can differ from the one just tested.
                VLog.v(LOG_TAG, "isDownloading = " + isDownloading + ", isNeedDownload() = " + isNeedDownload());
                return;
            }
        }

        VLog.i(LOG_TAG, "start download remote file after delay " + delay + " millisecond.");
        new VRunnable(device.name + "_download_thread") {
            @Override
            public void vrun() {
                // The queues are not rechecked after the delay; doAutoDownload's loop condition
                // does that.
                TimeUtils.sleep(delay);
                manager.notifyMessage(197633, device);
                doAutoDownload();
            }

            @Override
            protected void onEnd() {
                // Clearing isDownloading lets the next startDownloadThread call start a new round.
                // 197634 is sent when the round ends and 197633 when it begins.
                isDownloading = false;
                manager.notifyMessage(197634, device);
                VLog.i(LOG_TAG, "one round download is finish.");
                if (!isVideoDowning && null != callback) {
                    callback.onAllIdle();
                }
            }
        }.start();

    }

    /**
     * Merges a camera listing into the index, the DB and the queues, then may start a round. Files
     * already in allFiles only have an image's extInfo synced to the DB. New files are inserted
     * into the DB and indexed. Files already in the DB are indexed again only if they are neither
     * downloaded nor deleted. needDownload follows autoDown throughout.
     */
    public void updateFiles(List<DownloadFile2> files, boolean removeMiss, boolean overwriteDown) {
        VLog.v(LOG_TAG, "updateFiles mDev.isAutoDown = " + device.autoDownload);

        // 处理是否自动下载
        boolean autoDown = false;
        // Files are queued automatically only when the camera allows auto download and the network
        // monitor allows it as well.
        if (device.autoDownload && SdkContext.getInstance().deviceService.netMonitor.isAutoDownAllowed()) {
            autoDown = true;
        }

        synchronized (listLock) {
            for (DownloadFile2 file : files) {
                // The continue leaves needDownload and the queue position of already indexed files
                // unchanged.
                if (allFiles.contains(file)) {
                    if (!file.isVideo()) {
                        ImageFile thisFile = (ImageFile) file;
                        if (!StringUtils.isEmpty(thisFile.extInfo)) {
                            ImageFile inDbFile = manager.imageDao
                                    .queryByName(file.name,
                                            false);

                            if (inDbFile != null
                                    && !thisFile.extInfo
                                            .equals(inDbFile.extInfo)) {

                                inDbFile.extInfo = thisFile.extInfo;
                                manager.imageDao.update(inDbFile);
                            }
                        }
                    }
                    continue;
                }

                if (file.isVideo()) {
                    CropParam cropParam = (CropParam) file;
                    CropParam existedFile = manager.videoDao
                            .queryByName(file.name, false);
                    // No DB row means the video is new: it is inserted, flagged with autoDown and
                    // indexed.
                    if (existedFile == null) {
                        manager.videoDao.insert(cropParam);
                        cropParam.needDownload = (autoDown);
                        allFiles.add(cropParam);
                    } else {
                        // A DB row that is downloaded or deleted keeps the file out of allFiles,
                        // so it is never queued from this listing.
                        if (!existedFile.isDownloaded && !existedFile.isDeleted) {
                            file.needDownload = (autoDown);
                            allFiles.add(file);
                        }
                    }
                } else {
                    ImageFile thisFile = (ImageFile) file;
                    ImageFile inDbFile = manager.imageDao
                            .queryByName(thisFile.name, false);
                    if (inDbFile == null) {
                        manager.imageDao.insert(thisFile);
                        thisFile.needDownload = (autoDown);
                        allFiles.add(thisFile);
                    } else {

                        // A non-empty incoming extInfo that differs from the stored one overwrites
                        // the DB value, whether or not the file gets indexed.
                        if (!StringUtils.isEmpty(thisFile.extInfo)
                                && !thisFile.extInfo
                                        .equals(inDbFile.extInfo)) {
                            inDbFile.extInfo = thisFile.extInfo;
                            manager.imageDao.update(inDbFile);
                        }
                        if (!inDbFile.isDownloaded && !inDbFile.isDeleted) {
                            file.needDownload = (autoDown);
                            allFiles.add(file);
                        }
                    }
                }
            }

            if (GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_NE) {
                // On Custom_NE every indexed image is queued, whatever its needDownload or ignored
                // state, and videos are never queued here.
                for (DownloadFile2 f : allFiles) {
                    if (!f.isVideo()) {
                        f.needDownload = true;
                        imageList.add(f);
                    }
                }
                startDownloadThread(null, overwriteDown ? 0 : 5000);
            } else {
                for (DownloadFile2 f : allFiles) {
                    // Ignored files are turned off before the check below, so they never enter the
                    // queues.
                    if (ignoredFiles.contains(f)) {
                        f.needDownload = false;
                    }
                    if (!f.needDownload) {
                        continue;
                    }

                    if (f.isVideo()) {

                        // Removing before adding keeps exactly one entry per file; the sorts below
                        // restore the order.
                        videoList.remove(f);
                        videoList.add(f);
                    } else {
                        imageList.remove(f);
                        imageList.add(f);
                    }

                }
                Collections.sort(videoList);
                Collections.sort(imageList);
            }
            // Thumbnails are requested for the whole index, including files that are not queued.
            downloadHandler.downloadThumbnails(allFiles);

            // The lock is set by lockDownload and cleared by onDeviceConnected, onStop and
            // restartAll.
            if (isLockVideoDowning) {
                VLog.v(LOG_TAG, " don't download when isLockVideoDowning");
            } else {
                // The null list only re-enables downloading and tries to start a round;
                // overwriteDown makes it start at once instead of after 5 s.
                startDownloadThread(null, overwriteDown ? 0 : 5000);
            }
        }

        // Runs after the lock is released: it refreshes the album, recounts files and notifies,
        // then passes the raw listing to the manager.
        manager.albumStore.refresh();
        manager.notifyMessage(197893, null);
        device.fileCount = manager.imageDao.countFiles(WifiFilter.getDevId(device)) + manager.videoDao
                .countFiles(WifiFilter.getDevId(device));

        manager.notifyMessage(197892, device);

        manager.onFilesUpdated(files);
    }

    public void setEnableDownload(boolean isEnable) {
        isEnableDownload = isEnable;
    }

    /**
     * true adds the files and false removes them. The change affects only later updateFiles and
     * restartDownload calls; files already queued stay queued.
     */
    public void setIgnoredFiles(boolean ignored, List<DownloadFile2> files) {
        if (files == null)
            return;
        for (DownloadFile2 file : files) {
            if (ignored && !ignoredFiles.contains(file)) {
                ignoredFiles.add(file);
            } else if (!ignored && ignoredFiles.contains(file)) {
                ignoredFiles.remove(file);
            }
        }
    }

    /**
     * Unsubscribes from everything the constructor registered. The callback is dropped before
     * stopAllDownloads, so workers that wind down afterwards report nothing.
     */
    public void destroy() {
        SdkContext.getInstance().networkDelegate.networkManager.removeListener(this);
        SdkContext.getInstance().deviceService.unregister(this);
        SdkContext.getInstance().configService.unregister(this);
        clearCallback();
        stopAllDownloads();
    }

    /**
     * Takes files out of the queues only; they stay in allFiles, so restartDownload can queue them
     * again.
     */
    public void deleteFiles(List<DownloadFile2> fileList) {
        removeFiles(fileList, false);
    }

    @Override
    public void onStop(boolean connected) {
        isLockVideoDowning = false;
        setEnableDownload(false);
        downloadHandler.thumbPending = false;
        ignoredFiles.clear();
    }

    /**
     * Takes the finished file out of the queues and the index. The camera copy is deleted only if
     * the file passes isDownloadable, keeping device files is off, and remotePath is empty or does
     * not start with "http".
     */
    public void onDownloadOk(DownloadFile2 file) {
        file.needDownload = false;
        List<DownloadFile2> list = new ArrayList<DownloadFile2>();
        list.add(file);

        removeFiles(list, true);

        if (isDownloadable(file)
                && !GlobalConfig.isKeepDeviceFiles()
                && (StringUtils.isEmpty(file.remotePath) || !file.remotePath
                        .startsWith("http")))
        {
            deleteDeviceFiles(list, false);
        }

        // After the last video or crop file is done, super download is switched off, except on the
        // two models named here.
        if (file.isVideo() && videoList.isEmpty() && cropList.isEmpty() &&
                !"BelteTix miniONE".equals(DeviceUpgradeChecker.getModelName(device)) &&
                !"BelteTix mix3".equals(DeviceUpgradeChecker.getModelName(device))
        ) {
            VLog.v(LOG_TAG, "onDownOk video down finish, setSuperDownloadEnable false.");
            SdkContext.getInstance().deviceService.setSuperDownloadEnable(device, false);
        }

        SdkContext.getInstance().deviceService.netMonitor.isAutoDownAllowed();
    }

    /**
     * Clears the queues (each file's needDownload is cleared first), disables downloading and
     * cancels both transfers in flight. allFiles is kept for restartDownload.
     */
    public void stopAllDownloads() {
        clearQueues();
        setEnableDownload(false);
        downloadHandler.imageCancelled = true;
        downloadHandler.videoCancelled = true;
    }

    /**
     * Uses equals through contains under listLock, so an equal but distinct object also counts as
     * queued.
     */
    public boolean isFileQueued(DownloadFile2 file) {
        if (file == null) {
            return false;
        }
        synchronized (listLock) {
            if (cropList.contains(file) || imageList.contains(file) || videoList.contains(file)) {//裁剪超级圈复
                return true;
            }
            return false;
        }
    }

    /**
     * Rebuilds the queues from allFiles with retry counts reset. Ignored files are marked off
     * instead. The empty list makes startDownloadThread re-enable downloading and start a round
     * at once.
     */
    public void restartDownload() {
        synchronized (listLock) {
            videoList.clear();
            cropList.clear();
            imageList.clear();
            for (DownloadFile2 f : allFiles) {
                if (ignoredFiles.contains(f)) {
                    f.needDownload = false;
                } else {
                    f.needDownload = true;
                    f.retryCount = 0;
                    if (f.isVideo()) {//裁剪超级圈复

                        // Routes videos like addDownloadFiles, but a cropState 3 file here does
                        // not clear the other queues.
                        if (f.cropState == 3) {
                            cropList.add(f);
                        } else {
                            videoList.add(f);
                        }
                    } else {
                        imageList.add(f);
                    }
                }
            }
            Collections.sort(videoList);//裁剪超级圈复
            Collections.sort(imageList);
            Collections.sort(cropList);

        }
        startDownloadThread(new ArrayList<DownloadFile2>(), 0);
    }

    /**
     * Each queued file is marked not needed before the lists are emptied; allFiles is left
     * untouched.
     */
    public void clearQueues() {
        synchronized (listLock) {
            Iterator<DownloadFile2> iterator = cropList.iterator();//裁剪超级圈复
            while (iterator.hasNext()) {
                DownloadFile2 f = iterator.next();
                f.needDownload = false;
            }
            iterator = videoList.iterator();
            while (iterator.hasNext()) {
                DownloadFile2 f = iterator.next();
                f.needDownload = false;
            }

            iterator = imageList.iterator();
            while (iterator.hasNext()) {
                DownloadFile2 f = iterator.next();
                f.needDownload = false;
            }
            cropList.clear();//裁剪超级圈复
            videoList.clear();
            imageList.clear();
        }
    }

    /**
     * Drops the callback and the lock from lockDownload, requests thumbnails, then rebuilds the
     * queues and starts a round immediately.
     */
    public void restartAll() {
        clearCallback();
        isLockVideoDowning = false;
        downloadHandler.downloadThumbnails(null);
        restartDownload();
    }

    public void clearCallback() {
        callback = null;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            case 263169:
                // Resets the queues and index, then recounts fileCount from the DAOs and sends
                // 197892.
                resetDownload();
                device.fileCount = manager.imageDao.countFiles(WifiFilter.getDevId(device))
                        + manager.videoDao.countFiles(WifiFilter.getDevId(device));
                manager.notifyMessage(197892, device);
                break;
            case 263170:
            case 263171:
                // The query command is sent on a background thread; rear cameras use the rear
                // variant.
                new VRunnable("updateDownloadList") {
                    @Override
                    public void vrun() {
                        if (device.isRearCamera()){
                            CommandSender.sendCmd(device, CommandType.RES_EVENT_QUERY_REAR,
                                    null);
                        }else{
                            CommandSender.sendCmd(device,
                                    CommandType.RES_EVENT_QUERY,
                                    null);
                        }
                    }
                }.start();
                break;
            case 327684:
                if (null != obj) {
                    // The payload must be a Boolean; a null payload leaves the setting as it was.
                    isThumbEnabled = (Boolean) obj;
                }
                break;
            case 393473:
                VLog.v(LOG_TAG, "isAutoDownFileOnWifi = " + SdkContext.getInstance().configService.settings.isAutoDownFileOnWifi);
                // Follows the auto-download-on-Wi-Fi setting: when on, it rebuilds the queues from
                // allFiles and starts a round; when off, it clears them and cancels the transfers.
                if (SdkContext.getInstance().configService.settings.isAutoDownFileOnWifi) {
                    VLog.v(LOG_TAG, "start download.");
                    restartDownload();
                } else {
                    VLog.v(LOG_TAG, "stop download.");
                    stopAllDownloads();
                }
                break;
            default:
                break;
        }
        return false;
    }
}
