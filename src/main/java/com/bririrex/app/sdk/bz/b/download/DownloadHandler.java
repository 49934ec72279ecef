/*
 * Downloads camera media to local files: one image at a time under imageLock, one video at a time
 * under videoLock, and queued thumbnails on a single background worker. downloadImage and
 * downloadVideo each reset their cancel flag and replace the shared FileStats. They then pick a
 * downloader from device.storageType and the file type, and pass it a DownloadCallback. That
 * callback records the file in the manager's DAO on start and checks its size on finish. It also
 * forwards each event to the DownloadListener and reports the result to DeviceDownloadManager
 * (onDownloadOk or checkRetryLimit). downloadVideo first tries the video's thumbnail clip in the
 * same thread. isDownloading answers from the current FileStats.
 */
package com.bririrex.app.sdk.bz.b.download;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.DownloadListener;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.FileStats;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.net.config.NetConfig;
import com.bririrex.app.sdk.net.download.HttpDownloader;
import com.bririrex.app.sdk.net.download.multi.MultiDownloader;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DownloadHandler {
    private static final String TAG = "DownloadHandler";

    private DeviceManager manager;
    private DeviceDownloadManager downloadManager;
    private DownloadListener callback;
    /**
     * Replaced at the start of each downloadVideo call. Its downloading flag stays true until that
     * call returns, and isDownloading reads it.
     */
    public FileStats videoInfo = new FileStats();
    public FileStats imageInfo = new FileStats();
    /**
     * Reset to false at the start of each downloadImage call and read by that call's isCancelled.
     */
    protected boolean imageCancelled = false;
    /**
     * Reset to false at the start of each downloadVideo call. It is read by the video callback, by
     * the thumbnail retry loop and by the check right after the thumbnail step.
     */
    protected boolean videoCancelled = false;
    private final CameraDevice device;
    private final int deviceId;

    /**
     * Separate locks, so an image and a video can download at the same time while two calls of the
     * same kind wait for each other.
     */
    private Object videoLock = new Object();
    private Object imageLock = new Object();

    /**
     * Shared with the worker, so every use goes through the list's lock.
     */
    protected List<String> thumbUrls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Set to true by every downloadThumbnails call that leaves a non-empty queue. The worker exits
     * as soon as it sees it false.
     */
    protected boolean thumbPending = false;
    /**
     * Read and written under the thumbUrls lock, so at most one thumbnail worker runs at a time.
     */
    protected boolean thumbRunning = false;


    public DownloadHandler(DeviceManager manager,DeviceDownloadManager downloadManager,
                           CameraDevice device,int deviceId,DownloadListener callback) {
        this.manager=manager;
        this.downloadManager=downloadManager;
        this.device=device;
        this.deviceId=deviceId;
        this.callback=callback;
    }


    /**
     * True only for a non-null video that is urgent, or any non-null video on the Custom_NE
     * platform. A null video gives false.
     */
    private boolean shouldForceDownload(CropParam video) {
        if(video != null) {
            if(video.urgent) {
                return true;
            }
            if(GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_NE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when storageType is not 1, the device supports thumbnail video and the video is
     * not urgent. It blocks the calling thread, which still holds videoLock.
     */
    private void downloadThumbnail(final CropParam video) {
        if (device.storageType != 1 && device.supportsThumbVideo()
                && !video.urgent) {
            // The file's existence is the success marker for the retry loop below; the callbacks
            // delete it on stop or error.
            final File file = new File(video.getThumbLocalPath());
            DownloadCallback thumbListener = new DownloadCallback() {

                @Override
                public void onStart(long downSize) {
                    VLog.v(TAG,
                            video.name + ":onStart thumnailVideo");
                }

                @Override
                public void onProgress(long downloadSize) {

                }

                @Override
                public void onStop(String info) {
                    VLog.w(TAG, video.getThumbRemotePath()
                            + " download thumnailVideo stopped, downSize = "
                            + file.length());
                    file.delete();
                }

                @Override
                public void onFinish(String info) {
                    // A result under 1000 bytes counts as failed. Debug builds first copy the file
                    // named by info into the errorFile folder, then onError deletes the local
                    // file.
                    if (file.length() < 1000) {
                        if (GlobalConfig.debugBuild) {
                            String errorPath = PathConfig.rootDir+"errorFile/";
                            FileUtils.createIfNoExists(errorPath);
                            FileUtils.copyFile(info,
                                    errorPath + FileUtils.getFileName(info));
                        }
                        onError(null);
                    } else {
                        VLog.v(TAG, video.name
                                + " download thumnailVideo"
                                + " finish, downSize = "
                                + file.length());
                    }
                }

                @Override
                public void onError(DownloadError error) {
                    VLog.w(TAG, video.getThumbRemotePath()
                            + " download thumnailVideo error, downSize = "
                            + file.length());
                    file.delete();
                }

                @Override
                public boolean isCancelled() {
                    return videoCancelled;
                }
            };

            // up to three attempts, stopped early when the video download is cancelled
            for (int i = 0; i < 3; i++) {
                if (videoCancelled) {
                    break;
                }
                // Once a previous attempt has produced the file, the remaining iterations only log
                // that it exists.
                if (file.exists()) {
                    VLog.v(TAG,
                            "file " + video.getThumbRemotePath() + " has exist.");
                } else {
                    try {
                        device.getDownloader(CameraDevice.DOWNLOAD_CHANNEL).download(
                                video.getThumbRemotePath(), file, thumbListener, device.downloadFlag());
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                        // An exception goes through onError, so any partial file is deleted and
                        // the next iteration tries again.
                        thumbListener.onError(new DownloadError(e));
                    }
                }
            }
        }
    }

    public void downloadImage(final ImageFile image) {
        synchronized (imageLock) {
            // Returns with no callback at all when storageType is 1 and the SD card is busy;
            // imageInfo then still holds the previous download's stats.
            if (device.storageType == 1 && device.isSdBusy()) {
                return;
            }
            imageCancelled = false;
            final File file = new File(image.localPath);
            // A fresh FileStats per call, so isDownloading compares against this image's path.
            imageInfo = new FileStats(image.localPath, image.name);
            imageInfo.downloading = true;
            DownloadCallback photoListener = new DownloadCallback() {
                // The DAO record chosen in onStart. onFinish writes through it, so onFinish relies
                // on onStart having run first.
                ImageFile target = null;

                @Override
                public void onStart(long downSize) {
                    image.fileSize = downSize;
                    imageInfo.totalSize = downSize;

                    // Reuses an existing record for the same local path and updates only its size;
                    // otherwise the image itself is inserted and becomes the target.
                    target = manager.imageDao.queryByPath(image.localPath, false);
                    if (target == null) {
                        target = image;
                        manager.imageDao.insert(image);
                    } else {
                        target.fileSize = downSize;
                        manager.imageDao.updateSize(target);
                    }
                    callback.onStart(imageInfo);

                }

                @Override
                public void onProgress(long downSize) {
                    imageInfo.downSize = downSize;
                    callback.onProgress(imageInfo);
                }

                @Override
                public void onStop(String info) {
                    VLog.w(TAG, image.name
                            + " download stopped, downSize = "
                            + file.length());
                    file.delete();
                    callback.onStop(imageInfo);
                }

                @Override
                public void onFinish(String info) {
                    // Fails when the file is under 1000 bytes or shorter than the size from
                    // onStart. For example, a reported 5000 bytes with 4000 on disk goes to
                    // onError.
                    if (file.length() < 1000 || file.length() < image.fileSize) {
                        if (GlobalConfig.debugBuild) {
                            String errorPath = PathConfig.rootDir+"errorFile/";
                            FileUtils.createIfNoExists(errorPath);
                            FileUtils.copyFile(info,
                                    errorPath + FileUtils.getFileName(info));
                        }
                        onError(null);
                    } else {
                        // Type 9 images are retyped on success: a name starting with "G_" gives
                        // type 0, and an empty name or any other name gives type 1.
                        if (image.type == 9) {
                            if (StringUtils.isEmpty(image.name) || !image.name.startsWith("G_")) {
                                target.type = 1;
                            }else {
                                target.type = 0;
                            }
                        }
                        target.isDownloaded = true;
                        manager.imageDao.update(target);
                        // Refreshes only this one path after the record is marked downloaded.
                        manager.imageDao.refreshPaths(new String[]{target.localPath});
                        VLog.w(TAG, image.name
                                + " download finish, downSize = " + file.length() +" albumsId:"+target.albumsId);
                        downloadManager.onDownloadOk(image);
                        callback.onFinish(imageInfo);
                    }
                }

                @Override
                public void onError(DownloadError error) {
                    // retryCount is raised before checkRetryLimit, so the download manager sees the new
                    // count.
                    image.retryCount++;
                    downloadManager.checkRetryLimit(image);
                    VLog.w(TAG, image.name
                            + " download error, downSize = " + file.length());
                    file.delete();
                    callback.onError(imageInfo);
                }

                @Override
                public boolean isCancelled() {
                    // When storageType is 1 and the SD card is busy, all downloads are stopped
                    // through the manager and this one reports cancelled. Otherwise only
                    // imageCancelled decides.
                    if (device.storageType == 1 && device.isSdBusy()) {
                        downloadManager.stopAllDownloads();
                        return true;
                    }
                    return imageCancelled;
                }
            };

            // A local file that already exists is never downloaded again; the else branch treats
            // it as a finished download.
            if (!file.exists()) {
                try {
                    String url;
                    // With storageType 0, type 9 images are fetched by plain HTTP with devicePath
                    // used as the URL, and other types go through the device channel by name. With
                    // storageType 1 the URL is built from the device address. Any other
                    // storageType downloads nothing and fires no callback.
                    if (device.storageType == 0) {
                        VLog.v(TAG, "downloadImage File.type:" + image.type);
                        if (image.type == 9) {
                            HttpDownloader down = new HttpDownloader();
                            url = image.devicePath;
                            down.download(url, file, photoListener, false);
                        } else {
                            device.getDownloader(CameraDevice.DOWNLOAD_CHANNEL).download(
                                    image.name, file, photoListener, device.downloadFlag());
                        }
                    } else if (device.storageType == 1) {
                        HttpDownloader downloader = new HttpDownloader();
                        // Builds the URL from ipAddress and devicePath. Backslashes become forward
                        // slashes before getFilePathNoDriver is applied.
                        url = "http://"
                                + device.ipAddress
                                + FileUtils.getFilePathNoDriver(image.devicePath.replace("\\", "/"));
                        downloader.download(url, file, photoListener, false);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    // Routes the exception through onError, which raises retryCount and reports
                    // the error, then removes any leftover file.
                    photoListener.onError(new DownloadError(e));
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {//file已经存在,表示下载成功
                // A file that already exists reports its own length as both total and downloaded
                // size, and finishes without touching the DAO.
                imageInfo.totalSize = imageInfo.downSize = file.length();
                downloadManager.onDownloadOk(image);
                callback.onFinish(imageInfo);
                VLog.v(TAG, "file " + image.name
                        + " has exist.");
            }
            // These notifications go out whenever the file exists after the attempt, including one
            // that existed before.
            if (file.exists()) {
                manager.notifyMessage(198145, image.localPath);
                manager.notifyMessage(196611, null);
            }
            // Cleared when the method returns, after all the synchronous work above.
            imageInfo.downloading = false;
        }
    }

    public void downloadVideo(final CropParam video) {
        synchronized (videoLock) {
            // Same SD-busy early return as for images: no callback, and videoInfo is left
            // unchanged.
            if (device.storageType == 1 && device.isSdBusy()) {
                return;
            }
            // Switches the device into download mode before anything is fetched, for urgent videos
            // or the Custom_NE platform.
            if(shouldForceDownload(video)) {
                SdkContext.getInstance().deviceService.switchDownloadMode(device, true);
            }
            videoCancelled = false;
            final File file = new File(video.localPath);
            videoInfo = new FileStats(video.localPath, video.name);
            videoInfo.downloading = true;
            DownloadCallback videoListener = new DownloadCallback() {
                // Set in onStart to the existing DAO record for this path, or to the video itself.
                // onFinish then fills in its GPS and flags.
                CropParam target = null;

                @Override
                public void onStart(long downSize) {
                    videoInfo.totalSize = downSize;
                    video.fileSize = downSize;

                    target = manager.videoDao.queryByPath(video.localPath, false);
                    if(target == null) {
                        target = video;
                        manager.videoDao.insert(video);
                    } else {
                        target.fileSize = downSize;
                        manager.videoDao.updateSize(target);
                    }

                    callback.onStart(videoInfo);

                }

                @Override
                public void onProgress(long downSize) {
                    videoInfo.downSize = downSize;
                    callback.onProgress(videoInfo);

                }

                @Override
                public void onStop(String info) {
                    VLog.w(TAG, video.name
                            + " download stopped, downSize = "
                            + file.length());
                    file.delete();
                    callback.onStop(videoInfo);
                }

                @Override
                public void onFinish(String info) {
                    // Same size check as for images: under 1000 bytes, or shorter than the size
                    // from onStart, is treated as an error.
                    if (file.length() < 1000 || file.length() < video.fileSize) {
                        if (GlobalConfig.debugBuild) {
                            String errorPath = PathConfig.rootDir+"errorFile/";
                            FileUtils.createIfNoExists(errorPath);
                            FileUtils.copyFile(info,
                                    errorPath + FileUtils.getFileName(info));
                        }
                        onError(null);
                    } else {
                        // GPS values are read from the downloaded file, and the first two entries
                        // are stored only when the read returns non-null.
                        String gps[] = MapUtils.readGpsByVideoFile(
                                target.localPath);
                        if (gps != null) {
                            target.gpsPrimary = gps[0];
                            target.gpsSecondary = gps[1];
                        }

                        target.isDownloaded = true;

                        // Queries the record again to choose insert or update. Because onStart
                        // normally inserts or finds the row, this usually ends in an update.
                        CropParam storedVideo = manager.videoDao.queryByPath(
                                target.localPath);
                        VLog.v(TAG, "onFinish tmpVideo = " + storedVideo);
                        // Marks the record as special recording while the device is in that mode;
                        // the flag is never cleared here.
                        if (device.isSpecialRecordMode()) {
                            target.specialRecord = true;
                        }

                        if(storedVideo == null) {
                            manager.videoDao.insert(target);
                        } else {
                            manager.videoDao.update(target);
                        }
                        manager.videoDao.refreshPaths(new String[]{target.localPath});
                        // Queues the finished video for the storage service only when its job
                        // queue exists.
                        if(SdkContext.getInstance().storageService.jobQueue != null) {
                            SdkContext.getInstance().storageService.jobQueue.addJob(target);
                        }
                        VLog.v(TAG, video.name
                                + " download finish, downSize = " + file.length());
                        downloadManager.onDownloadOk(video);
                        callback.onFinish(videoInfo);
                        VLog.v(TAG, "downonFinish mListener:" + callback);
                        SdkContext.getInstance().downloadObserver.onVideoDownloaded();
                    }
                }

                @Override
                public void onError(DownloadError error) {
                    // Unlike the image path, the file is deleted before checkRetryLimit runs;
                    // retryCount is still raised first, so the manager sees the new count.
                    video.retryCount++;

                    VLog.w(TAG, video.name
                            + " download error, downSize = " + file.length());
                    file.delete();
                    downloadManager.checkRetryLimit(video);
                    callback.onError(videoInfo);
                }

                @Override
                public boolean isCancelled() {
                    // When storageType is 1 and the SD card is busy, all downloads are stopped
                    // through the manager and this one reports cancelled. Otherwise only
                    // videoCancelled decides.
                    if (device.storageType == 1 && device.isSdBusy()) {
                        downloadManager.stopAllDownloads();
                        return true;
                    }
                    return videoCancelled;
                }
            };
            // The thumbnail clip is fetched first, in this thread. A cancel during that step means
            // the main download never starts.
            downloadThumbnail(video);

            // A cancel during the thumbnail step ends the call with onStop, and no DAO or retry
            // bookkeeping runs.
            if (videoCancelled) {
                callback.onStop(videoInfo);
                videoInfo.downloading = false;
                return;
            }


            if (!file.exists()) {
                try {
                    if (device.storageType == 0) {
                        // With storageType 0, type 3 videos are fetched over HTTP from the device
                        // address plus the remote path. The multi-thread downloader is used when
                        // the device allows it, otherwise a single-thread HttpDownloader. Other
                        // types go through the device channel.
                        if (video.type == 3) {
                            if (DeviceUpgradeChecker.canMultiDownload(device)) {
                                String murl = "http://" + device.ipAddress
                                        + "/" + video.getRemotePath();
                                VLog.v(TAG, "Multi tread Download: " + murl);
                                MultiDownloader multiDownloader = new MultiDownloader(murl, file, NetConfig.multiThreadCount);
                                multiDownloader.start(videoListener);
                            } else {
                                String url = "http://" + device.ipAddress
                                        + "/" + video.getRemotePath();
                                VLog.v(TAG, "Single tread download: " + url);
                                HttpDownloader downloader = new HttpDownloader();
                                downloader.threadCount = 1;
                                downloader.download(url,
                                        file, videoListener, device.downloadFlag());

                            }

                        } else {
                            device.getDownloader(CameraDevice.DOWNLOAD_CHANNEL).download(
                                    video.getRemotePath(), file, videoListener, device.downloadFlag());
                        }
                    } else if (device.storageType == 1) {
                        // With storageType 1, the URL is built from the device address and
                        // devicePath the same way as for images.
                        String url = "http://"
                                + device.ipAddress
                                + FileUtils.getFilePathNoDriver(video.devicePath.replace("\\", "/"));
                        HttpDownloader downloader = new HttpDownloader();
                        downloader.download(url, file, videoListener, false);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    videoListener.onError(new DownloadError(e));
                }
            } else {//file已经存在,表示下载成功
                // As for images, an existing file is reported as finished with its own length and
                // no DAO update.
                videoInfo.totalSize = videoInfo.downSize = file.length();
                VLog.v(TAG, "file " + video.name
                        + " has exist.");
                downloadManager.onDownloadOk(video);
                callback.onFinish(videoInfo);
            }
            if (file.exists()) {
                // Video downloads send only this one notification, and only when the file exists
                // afterwards.
                manager.notifyMessage(196611, null);
            }
            videoInfo.downloading = false;
        }
    }


    /**
     * Queues one thumbnail name per file, taken from the file name of its local path. Only one
     * worker runs at a time. Names added while a worker is running are appended to the shared list
     * and picked up by that same worker.
     */
    public void downloadThumbnails(Collection<DownloadFile2> files) {
        // A null collection adds nothing, but names still queued from earlier calls can start a
        // worker.
        if(files != null) {
            for (DownloadFile2 file : files) {
                String thumbUrl = FileUtils.getUrlFileName(file.localPath);
                thumbUrls.add(thumbUrl);
            }
        }
        // An empty queue returns before either flag is touched.
        if (thumbUrls.isEmpty()) {
            return;
        }
        thumbPending = true;
        // Checking and setting thumbRunning under the list's lock means concurrent callers start
        // at most one worker.
        synchronized (thumbUrls) {
            if (thumbRunning) {
                return;
            }

            thumbRunning = true;
        }
        VRunnable runnable = new VRunnable("res_down_thumb") {
            // Set by onStart for the current file and compared after download. If onStart does not
            // fire, the size from the previous file remains.
            long expectedSize;
            DownloadCallback thumbCallback =  new DownloadCallback() {

                @Override
                public void onStart(long downSize) {
                    expectedSize = downSize;
                }

                @Override
                public void onProgress(long downloadSize) {

                }

                @Override
                public void onStop(String info) {

                }

                @Override
                public void onFinish(String info) {
                    VLog.v(TAG, "onFinish " + info);
                }

                @Override
                public void onError(DownloadError error) {
                    VLog.e(TAG, error);
                }

                @Override
                public boolean isCancelled() {
                    // Thumbnail requests are never cancelled through the callback; the worker
                    // stops only through its loop check.
                    return false;
                }

            };

            @Override
            public void vrun() {
                // The worker stops when the queue is empty or when thumbPending is cleared. The
                // running flag is cleared under the list's lock, with the same check, so a name
                // queued meanwhile is either taken here or starts a new worker.
                while (true) {
                    String url;
                    synchronized (thumbUrls) {
                        if (thumbUrls.isEmpty() || !thumbPending) {
                            thumbRunning = false;
                            break;
                        }
                        url = thumbUrls.remove(0);
                    }
                    // For a queued name x, the local file is the thumbnail folder plus x +
                    // "_thumb.JPG", and the device is asked for x + "_T.jpg".
                    String path = PathConfig.getThumbDir(
                            device, 0);
                    String dstPath = path + url + "_thumb.JPG";
                    File file = new File(dstPath);
                    String shortName = url + "_T.jpg";
                    // A thumbnail already on disk is skipped without a request.
                    if (file.exists()) {
                        continue;
                    }
                    try {
                        // On devices that isMiniOne accepts, each request waits 200 ms first.
                        if (DeviceUpgradeChecker.isMiniOne(device)) {
                            VLog.v(TAG, "miniOne down res thumb.  sleep 200");
                            TimeUtils.sleep(200L);
                        }
                        device.getDownloader(CameraDevice.DOWNLOAD_CHANNEL).download(
                                shortName, file, thumbCallback, device.downloadFlag());
                        // Keeps the file only when it has at least 1000 bytes and matches the size
                        // from onStart exactly. For example, onStart 8000 with 7999 on disk is
                        // deleted.
                        if (file.length() >= 1000
                                && file.length() == expectedSize) {

                        } else {//预览缩略图下载失败
                            file.delete();
                        }
                    } catch (Exception e) {
                        file.delete();
                        VLog.e(TAG, e);
                    }
                }
                // Sent once when the worker exits, after the queue has drained or thumbPending was
                // cleared.
                manager.notifyMessage(197635, null);
            }
        };
        runnable.start();
    }

    /**
     * Null gives false. Videos are checked against videoInfo and other files against imageInfo, so
     * only the file currently being fetched, matched by local path, counts.
     */
    public boolean isDownloading(DownloadFile2 file) {
        if (file == null) {
            return false;
        }
        if (file.isVideo()) {
            return videoInfo.downloading && videoInfo.path.equals(file.localPath);
        } else {
            return imageInfo.downloading && imageInfo.path.equals(file.localPath);
        }
    }

}
