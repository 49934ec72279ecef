/*
 * Drives a sports-data overlay that follows video playback, and renders one overlay bitmap per
 * data sample. Data comes in through startAnalysis or initData, which first unpack or download a
 * packed sport file when needed. A background task loads it as either an SR_S_FEATURE_INFO or a
 * list of GpsPoint, and applyData hands it to the live view and the optional water view, then
 * starts a handler tick (message 131074) that moves the live view along with the player position.
 * joinWaterBitmap starts a worker thread that steps the water view through sample indices and
 * snapshots it into waterBitmaps, while message 1 polls until enough bitmaps exist; recycleBitmaps
 * drops bitmaps once playback passes them. Cropped GPS points can instead be appended to a
 * temporary GPX file, which finishSaveGpx completes and copies.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.gps.util.GprmcUtils;
import com.bririrex.app.sdk.bz.ddsport.util.NameConverter;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.bz.media.VideoBitmapHelper;
import com.bririrex.app.sdk.bz.media.VideoErrorListener;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.player.BasePlayer;
import com.bririrex.app.sdk.handler.WeakRefHandler;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.DimenUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SportHandlerMgr {
    /**
     * Live overlay shown over the player; its index is advanced by updatePlayProgress. Many
     * methods skip work when it is null.
     */
    private SportHandlerView sportView;
    private BasePlayer mediaPlayer;
    /**
     * Optional second overlay that is laid out off-screen and captured into bitmaps by
     * createWaterBitmap.
     */
    private SportHandlerView waterView;
    /**
     * Receives the result of joinWaterBitmap. It is called from the message 1 poll with true, or
     * directly with false when there is no water view or data is disabled.
     */
    private VCallBack joinCallBack;

    /**
     * Lazily opened in append mode on TEMP_GPX_PATH by updateNormalData; closed and nulled by
     * clearGpxFile.
     */
    private FileWriter gpxWriter;

    /**
     * Set by applyData once data has been handed to the views; initData returns true at once while
     * it is set, and release clears it so data can be loaded again.
     */
    public boolean dataReady = false;
    /**
     * Period of both handler messages and the worker's back-off sleep; message 1 is first sent
     * after three periods (150 ms).
     */
    private long frameDelayMs = 50;
    /**
     * Samples per second. 1000 / sampleRate is used as a divisor, so the value must lie between 1
     * and 1000; loadSrData forces it to 10.
     */
    private int sampleRate = 1;
    /**
     * Milliseconds between samples, recomputed as 1000 / sampleRate in startJoin (100 ms at
     * sampleRate 10); multiplied by a sample index it gives the waterBitmaps key.
     */
    private int frameIntervalMs = 1000;
    private int maxBitmapCount = 10;
    /**
     * Holds the last sample index pushed to the live view, not a second count; updatePlayProgress
     * only moves forward from it.
     */
    private int lastPlayedSecond;
    private boolean endMarkerEnabled = true;
    private long videoDuration;
    private boolean dataEnabled = true;
    /**
     * Stored here and forwarded to both views by setSportType.
     */
    private int sportType = 0;
    private boolean normalMode;
    /**
     * Chosen in applyData by the type of the loaded data; it selects updateSrIndex or
     * updateNormalIndex for both views.
     */
    private boolean srDataMode = true;
    /**
     * Mirror of waterBitmaps.size(); the worker thread pauses while it is 10 or more, and
     * recycleBitmaps lowers it as entries are removed.
     */
    private int waterBitmapCount;
    /**
     * Number of samples in the loaded data; createWaterBitmap stops once the index passes it and
     * fails when it is zero.
     */
    private int dataSize;
    private int srcWidth;
    private int srcHeight;
    private int waterIndex;
    /**
     * Shared between the worker thread, the handler and recycleBitmaps, hence the
     * ConcurrentHashMap created in startJoin. Key = sample index * frameIntervalMs, so index 7 at
     * 100 ms maps to 700.
     */
    private Map<Integer, Bitmap> waterBitmaps;
    /**
     * Ends the worker loop and lets the message 1 poll report completion; set by stopCreate,
     * release or createWaterBitmap.
     */
    private boolean creationStopped;
    private boolean waterFailed;
    private boolean adaptLayout;
    private VideoBitmapHelper bitmapRecycler;
    private VideoErrorListener sourceErrorListener;
    private boolean paused;
    private boolean keepSourceSize;
    private String videoPath;
    /**
     * Scratch file into which GPX points are written before finishSaveGpx copies it under the save
     * name.
     */
    private final static String TEMP_GPX_PATH = PathConfig.DOWNLOAD_COMPLETE_PATH + "tempSportFileUrl.gpx";

    /**
     * Messages are handled on the handler's thread, while the bitmap fields are also written by
     * the worker thread started in startJoin.
     */
    private WeakRefHandler<SportHandlerMgr> messageHandler = new WeakRefHandler<SportHandlerMgr>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Poll started by startJoin: it finishes the join once five bitmaps exist or
                // creation has stopped or failed, otherwise it checks again after frameDelayMs;
                // the callback gets true in all three cases.
                case 1:
                    removeMessages(1);
                    if (waterBitmaps.size() >= 5 || waterFailed || creationStopped) {
                        joinCallBack.callBack(true);
                        return;
                    }
                    sendEmptyMessageDelayed(1, frameDelayMs);
                    break;
                // Playback tick: it reads the player position while data is loaded and playback
                // has not ended, then reschedules itself unless paused. A null player ends the
                // tick without rescheduling.
                case 131074:
                    if (mediaPlayer == null) {
                        VLog.v("SportHandlerMgr", "mediaPlayerLib == null");
                        return;
                    }
                    // 当前的视频消毁已经结束, 不需要再更新
                    if (dataReady && dataReady && (mediaPlayer.getStatus() != BasePlayer.PlayerState.PLAYER_END)) {
                        long currentProgressMs = mediaPlayer.getCurrentPosition();
                        updatePlayProgress(currentProgressMs);
                    }
                    if (!paused) {
                        sendEmptyMessageDelayed(131074, frameDelayMs);
                    }
                    break;
            }
        }
    };

    /**
     * Resets the creation flags so a new join starts from a clean state.
     */
    public SportHandlerMgr(SportHandlerView sportView, SportHandlerView waterView,
            BasePlayer mediaPlayer) {
        this.sportView = sportView;
        this.waterView = waterView;
        this.mediaPlayer = mediaPlayer;

        reset();
    }

    /**
     * Leaves the views and player unset; the tick then stops at its null-player check.
     */
    public SportHandlerMgr() {

    }

    /**
     * Hands the same data to both views and records its size and mode. The third argument reaches
     * the views only for SR data, and callers pass either a creation time parsed from the file
     * name or a duration. It ends by restarting the tick.
     */
    private void applyData(Object data, String videoPath, long videoDuration) {
        if (data instanceof SR_S_FEATURE_INFO) {
            SR_S_FEATURE_INFO srData = (SR_S_FEATURE_INFO) data;
            dataSize = srData.length;
            sportView.setSrData(srData, videoDuration);
            if (waterView != null) {
                waterView.setSrData(srData, videoDuration);
            }
            srDataMode = true;
        } else if (data instanceof List) {
            List points = (List) data;
            dataSize = points.size();
            sportView.setNormalData(points);
            if (waterView != null) {
                waterView.setNormalData(points);
            }
            srDataMode = false;
        }
        dataReady = true;
        resumeHandling();
    }

    /**
     * Derives sport data for a cropped video from the source's sport file, if one exists. The
     * first branch re-parses the file for the destination path at sample rate 10, while the
     * normal_ branch crops the points with cropParam and saves them under a name built from
     * destPath, keeping the source's sample rate.
     */
    public static void analysisCropVideo(String srcPath, String destPath, CropParam cropParam) {
        String bevhFilePath = SportDataUtils.getSportPath(srcPath);
        VLog.v("SportHandlerMgr", "AnalysisCropVideo srcVideoPath:" + srcPath + " saveNamePath:" + destPath + " sportPath:" + bevhFilePath);
        if (!StringUtils.isEmpty(bevhFilePath)) {
            File datafile = new File(bevhFilePath);
            if (datafile.exists()) {
                if (FileUtils.getFileName(bevhFilePath).contains("")) {
                    SportDataUtils.parseSrData(destPath, bevhFilePath, true, 10);
                } else if (FileUtils.getFileName(bevhFilePath).contains("normal_")) {
                    List points = SportDataUtils.cropNormalData(bevhFilePath, cropParam);
                    // 反序列化出采样率
                    int rate = SportDataUtils.readSampleRate(bevhFilePath);
                    SportDataUtils.saveNormalData(PathConfig.SPORT_SAVE_PATH + SportDataUtils.buildSportFileName(0, destPath), points, rate);
                }
            }
        }
    }

    // 解压运动数据包, 并在下载后初始化数据
    private void unpackSportFile(String srcPath, String sportPath, VCallBack callBack) {
        // The pack is looked for in the download folder under the file name taken from sportPath.
        final String packFile = PathConfig.DOWNLOAD_COMPLETE_PATH + FileUtils.getFileName(sportPath);
        final File f = new File(packFile);
        Boolean isSuccess = false;
        if (f.exists()) {
            // An existing pack is extracted into the same folder; success is then judged by
            // checkSportData on the video, and initData is not called on this path.
            if (!CommonUtil.unTar(packFile, PathConfig.DOWNLOAD_COMPLETE_PATH, true))
            {
                FileUtils.deleteFile(packFile); // 解压失败, 可能有损坏, 直接删除
                VLog.e("SportHandlerMgr", packFile + " unTar fail. delete it.");
                callBack.callBack(isSuccess);
                return;
            }
            isSuccess = SportDataUtils.checkSportData(srcPath) >= 0 ? true : false;
            callBack.callBack(isSuccess);
            return;
        } else if (StringUtils.isEmpty(sportPath)) {
            callBack.callBack(isSuccess);
            return;
        }
        // No local pack and a non-empty path: it downloads the pack and then runs initData with
        // the downloaded file and duration 0, which keeps the stored duration. The original
        // callback is passed on, so it fires once initData finishes.
        SportDataUtils.downloadSportFile(sportPath, f, new VCallBack() {
            @Override
            public Object callBack(Object result) {
                initData(srcPath, packFile, 0, callBack);
                return false;
            }
        });
    }

    /***
     * 加载普通运动轨迹
     */
    private List<GpsPoint> loadNormalData(String videoPath, String gpmcPath, boolean fromCache) {
        // From cache, the cached list is returned as is and sampleRate is left unchanged;
        // otherwise it is parsed from the NMEA file.
        List<GpsPoint> list = null;
        if (fromCache) {
            list = SportDataUtils.loadCachedNormalData(videoPath);
        } else {
            if (StringUtils.isEmpty(gpmcPath)) {
                return null;
            }
            // 反序列化出采样率
            sampleRate = SportDataUtils.readSampleRate(gpmcPath);
            // The creation time comes from the video file name and is used together with
            // videoDuration to align the NMEA records and fill gaps at sampleRate.
            long createTime = NameConverter.parseCreateTime(FileUtils.getUrlFileName(videoPath));
            list = GprmcUtils.fillGpsSeries(SportDataUtils.readNmeaData(gpmcPath, createTime, videoDuration),
                    createTime, videoDuration, sampleRate);
        }
        return list;
    }

    /**
     * Sets srcWidth/srcHeight, the size of the snapshot bitmaps. Without a path it uses the water
     * view's size; otherwise it reads the video metadata.
     */
    private void resolveSourceSize(String videoPath) {
        if (videoPath == null) {
            srcWidth = waterView.getWidth();
            srcHeight = waterView.getHeight();
        } else {
            try {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(videoPath);
                srcWidth = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                srcHeight = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                VLog.v("SportHandlerMgr", "srcWidth：" + srcWidth + " srcHeight" + srcHeight);
            } catch (Exception e) {
                VLog.d("SportHandlerMgr", "srcWidth Exception");
                if (sourceErrorListener != null) {
                    sourceErrorListener.onSourceError(videoPath);
                }
                return;
            }
        }

        // Without keepSourceSize the size is capped per axis, for example 3840x2160 becomes
        // 1920x1080 and 1280x720 stays as it is.
        int minWidth = Math.min(srcWidth, 1920);
        int minHeight = Math.min(srcHeight, 1080);

        if (!keepSourceSize) {
            srcWidth = minWidth;
            srcHeight = minHeight;
        }

        if (adaptLayout) {
            // Only when a navigation bar wider than 10 px is reported is the water view resized to
            // the screen's aspect ratio.
            int navBarWidth = DimenUtils.getNavigationBarWidth(SdkContext.getInstance().appContext, true);
            if (navBarWidth > 10) {
                DisplayMetrics outDm = DimenUtils.getDisplayMetrics(SdkContext.getInstance().appContext);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) waterView.getLayoutParams();
                lp.width = waterView.getWidth();
                // Example: a 2000 px wide view on a 2400x1080 screen gets height 2000 * 1080 /
                // 2400 = 900.
                lp.height = waterView.getWidth() * outDm.heightPixels / outDm.widthPixels;

                if (NetworkDelegate.isFullScreenFill) {
                    // 全屏铺满时特殊处理
                    lp.height = outDm.heightPixels;
                    // A 1080 px screen height gives width 1080 * 16 / 9 = 1920; the right offset
                    // is the view width minus that, so it is negative when the view is narrower.
                    lp.width = lp.height * 16 / 9;
                    waterView.setRightLayout(waterView.getWidth() - lp.width);
                } else {
                    waterView.setRightLayout(navBarWidth);
                }

                waterView.setLayoutParams(lp);
                // The fixation flag is cleared around setViewWidthAndHight so that the new size is
                // applied, then set again.
                waterView.setFixationView(false);
                waterView.setViewWidthAndHight(lp.width, lp.height);
                waterView.setFixationView(true);
            }
        }
    }

    /**
     * Turns the player position into a sample index and pushes it to the live view only when the
     * index grows.
     */
    private void updatePlayProgress(long currentProgressMs) {
        // Divides by the sample interval, not by 1000: at sampleRate 10, 2350 ms gives index 23.
        int current_second = (int) (currentProgressMs / (1000 / sampleRate));
        if (dataReady && sportView != null) {
            // Position zero means a restart, so the track is cleared and the index reset; without
            // this, the index check below would block every update after a loop.
            if (currentProgressMs == 0) {
                lastPlayedSecond = 0;
                sportView.resetTrack();
            }
            if (videoDuration == 0) {
                // The duration is filled in lazily from the player when no other source has
                // supplied it.
                videoDuration = mediaPlayer.getDuration();
            }
            // 只更新秒数发生变化的进度情况
            if (current_second <= lastPlayedSecond)
                return;
            if (paused)
                return;

            sportView.setVideoDuration(videoDuration);
            lastPlayedSecond = current_second;
            if (srDataMode) {
                sportView.updateSrIndex(current_second);
                // 接近视频结尾时显示末尾标志
                if (endMarkerEnabled && videoDuration > 0
                        && (currentProgressMs + 2000 >= videoDuration)
                        && (currentProgressMs - 2000 < videoDuration)) {
                    sportView.showEndMarker();
                }
            } else {
                sportView.updateNormalIndex(current_second, sampleRate);
            }
        }
    }

    /**
     * Snapshots the water view at srcWidth x srcHeight; a null bitmap is only logged and that
     * index stays missing from the map.
     */
    private void saveWaterBitmap(int sportIndex) {
        Bitmap bitmap = MapUtils.makeBitmapFromView(waterView, srcWidth, srcHeight, sourceErrorListener);
        if (null == bitmap) {
            VLog.v("SportHandlerMgr", "null == bitmap：" + sportIndex);
        } else {
            waterBitmaps.put(frameIntervalMs * sportIndex, bitmap); // 当前帧的索引和sport数据的索引必须对应
            waterBitmapCount = waterBitmaps.size();
            VLog.v("SportHandlerMgr", "waterBitmapSize:" + waterBitmapCount +
                    " index:" + sportIndex + " key:" + sportIndex * frameIntervalMs + " dataSizes:" + dataSize);
        }
    }

    /**
     * Moves the water view to one sample index and captures it; called only from the worker thread
     * in startJoin.
     */
    private void createWaterBitmap(int sportIndex) {
        if (waterView == null) {
            VLog.i("SportHandlerMgr", "createWaterBitmap fail,waterView == null");
            waterFailed = true;
            creationStopped = true;
            return;
        }
        // With no data, a single bitmap is still captured at index 0 and the failure flags end the
        // join poll.
        if (dataSize == 0 || waterView == null) {
            waterFailed = true;
            creationStopped = true;
            sportIndex = 0;
            saveWaterBitmap(sportIndex);
            VLog.i("SportHandlerMgr", "createWaterBitmap fail, dataSizes == 0");
            return;
        }
        // Index equal to dataSize is still captured; only a larger index stops the loop.
        if (sportIndex > dataSize || creationStopped) {
            creationStopped = true;
            return;
        }

        // 同样需要更新末尾标志
        waterView.setVideoDuration(videoDuration);
        if (srDataMode) {
            waterView.updateSrIndex(sportIndex);
            // 数据接近末尾时显示末尾标志
            if (videoDuration > 0 && (sportIndex / sampleRate + 2 >= dataSize / sampleRate)) {
                waterView.showEndMarker();
            }
        } else {
            waterView.updateNormalIndex(sportIndex, sampleRate);
        }

        saveWaterBitmap(sportIndex);
    }

    /**
     * Called only from the full constructor; startJoin clears the same two flags itself.
     */
    private void reset() {
        creationStopped = false;
        waterFailed = false;
        lastPlayedSecond = 0;
    }

    /**
     * Removing first keeps only one tick scheduled however often this runs; the tick restarts only
     * when data is both enabled and loaded.
     */
    private void resumeHandling() {
        paused = false;
        messageHandler.removeMessages(131074);
        if (dataEnabled && dataReady) {
            messageHandler.sendEmptyMessage(131074);
        }
    }

    /**
     * Prepares the water view for off-screen capture and starts the bitmap worker plus the
     * completion poll. It needs loaded data, because dataSize and sampleRate steer
     * createWaterBitmap.
     */
    private void startJoin() {
        if (waterView == null) {
            VLog.d("SportHandlerMgr", "null==waterView");
            joinCallBack.callBack(false);
            return;
        }
        if (waterBitmaps == null) {
            waterBitmaps = new ConcurrentHashMap<Integer, Bitmap>();
        } else {
            waterBitmaps.clear();
        }
        // Runs before measuring so the snapshot size and any layout change are in place.
        resolveSourceSize(videoPath);
        waterBitmapCount = 0;
        waterIndex = 0;
        // Measures and lays out the view at its current size, since it is drawn into bitmaps
        // rather than shown on screen.
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(waterView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(waterView.getHeight(), View.MeasureSpec.EXACTLY);
        waterView.measure(widthMeasure, heightMeasure);
        waterView.layout(0, 0, waterView.getMeasuredWidth(), waterView.getMeasuredHeight());
        waterView.clearCache();
        creationStopped = false;
        waterFailed = false;
        frameIntervalMs = 1000 / sampleRate;
        VRunnable runnable = new VRunnable("create_water_bitmap_thread") {
            @Override
            public void vrun() {
                // hasRoom is read once before the loop, so the loop then runs until
                // creationStopped is set; while 10 or more bitmaps are held it sleeps frameDelayMs
                // and waits for recycleBitmaps to free room.
                boolean hasRoom = waterBitmaps.size() < maxBitmapCount;
                while (!creationStopped && hasRoom) {
                    if (waterBitmapCount >= 10) {
                        VThreadUtil.sleep(frameDelayMs);
                        continue;
                    }
                    createWaterBitmap(waterIndex);
                    waterIndex++;
                }

            }
        };
        runnable.start();
        // 加载所需截图
        messageHandler.sendEmptyMessageDelayed(1, frameDelayMs * 3);
    }

    /***
     * 加载sport数据
     */
    public SR_S_FEATURE_INFO loadSrData(String videoPath, String sportPath, boolean fromCache) {
        // SR data is parsed at 10 samples per second, so sampleRate is set before parsing and
        // later gives a 100 ms frame interval.
        setSampleRate(10);
        return SportDataUtils.parseSrData(videoPath, sportPath, fromCache, sampleRate);
    }

    /**
     * Stops the worker at its next loop check; the message 1 poll then reports completion with
     * true.
     */
    public void stopCreate() {
        creationStopped = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
    }

    public void setSportType(int type) {
        sportType = type;
        if (sportView == null) {
            return;
        }
        sportView.setSportType(type);
        if (waterView != null) {
            waterView.setSportType(type);
        }
    }

    public void setVideoDuration(long duration) {
        videoDuration = duration;
    }

    /**
     * Drops bitmaps that playback has reached or passed. videoDuration and frameIntervalMs must be
     * non-zero, since they are used as divisor and modulus.
     */
    public void recycleBitmaps(long currentPlayProgressTime, long videoDuration) {
        if (waterBitmaps == null) {
            return;
        }
        int lastIndex = 0, currentIndex = 0;
        for (java.util.Map.Entry<Integer, Bitmap> item : waterBitmaps.entrySet()) {
            currentIndex = item.getKey();
            // 取倍数
            long mul = currentPlayProgressTime / frameIntervalMs;
            // The position is rounded down to the frame grid and wrapped at the duration: 750 ms
            // at 100 ms intervals gives key 700, which is removed and handed to the recycler.
            long checkedIndex = (mul * frameIntervalMs) % videoDuration;
            if (lastIndex <= currentIndex) {
                lastIndex = currentIndex;
            }

            // 循环播放从头计算
            if ((currentIndex == checkedIndex) || ((checkedIndex == 0) && (currentPlayProgressTime >= currentIndex))) {
                Bitmap bitmap = waterBitmaps.remove(currentIndex);
                if (bitmapRecycler != null) {
                    bitmapRecycler.recycleBitmap(bitmap);
                }
            } else {
                if (currentIndex < checkedIndex) {
                    waterBitmaps.remove(currentIndex);
                }
            }
            waterBitmapCount = waterBitmaps.size();
        }
    }

    /**
     * Loads SR data for the device's sport file on a background task; the callback gets false for
     * an empty path, a failed parse or a missing live view.
     */
    public void initPreviewData(final CameraDevice device, final String videoPath, final long videoDuration,
                                final boolean forceUpdate, final VCallBack callBack) {
        if (StringUtils.isEmpty(videoPath)) {
            VLog.e("SportHandlerMgr", "initData faile:" + videoPath);
            callBack.callBack(false);
            return;
        }

        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object params) {
                String sportPath = PathConfig.DEVICE_SPORT_PATH + FileUtils.forceTrimFileName(device.name);
                return loadSrData(videoPath, sportPath, forceUpdate);
            }

            @Override
            protected void doPost(Object result) {
                VLog.v("SportHandlerMgr", "AnalysisSrDataPreview --> " + (result != null));
                if (result == null || sportView == null) {
                    callBack.callBack(false);
                    return;
                }

                // The callback's Boolean result decides whether the live view is shown.
                Boolean isSuccess = (Boolean) callBack.callBack(true);
                sportView.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
                // The video duration is passed on when positive; otherwise a creation time parsed
                // from the file name is used.
                long createTime = videoDuration;
                if (createTime <= 0) {
                    createTime = NameConverter.parseCreateTime(FileUtils.getUrlFileName(videoPath));
                }
                applyData(result, videoPath, createTime);


                dataEnabled = true;
                dataReady = true;
                resumeHandling();
            }

        };
    }

    // 视频裁剪处理
    public void updateNormalData(GpsPoint point, boolean normalCrop) {
        if (point == null) {
            return;
        }
        VLog.v("SportHandlerMgr", "updateCropVideoNormal:" + point.toString());

        if (sportView != null && !normalCrop) {
            sportView.addPoint(point);
        } else {
            try {
                if (gpxWriter == null) {
                    gpxWriter = new FileWriter(TEMP_GPX_PATH, true);
                }
                SportDataUtils.writeGpxPoint(gpxWriter, point);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setErrorListener(VideoErrorListener errorListener) {
        sourceErrorListener = errorListener;
    }

    public void setBitmapRecycler(VideoBitmapHelper bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    // 运动数据截图拼接
    public void joinWaterBitmap(VCallBack callBack) {
        joinCallBack = callBack;
        if (joinCallBack == null) {
            VLog.v("SportHandlerMgr", "joinWaterBitmap callBack is null");
            return;
        }
        if (!dataEnabled) {
            callBack.callBack(false);
        } else {
            startJoin();
        }
    }

    /**
     * Does nothing unless a GPX writer is open and data is enabled. Otherwise it writes the
     * closing part with the sample rate, copies the temporary file under a name built from
     * saveFileName, then deletes it.
     */
    public void finishSaveGpx(String saveFileName) {
        if (gpxWriter != null && dataEnabled) {
            try {
                SportDataUtils.writeGpxEnd(gpxWriter, sampleRate);
            } catch (IOException e) {
                IoUtils.closeSilently(gpxWriter);
                clearGpxFile();
            } finally {
                IoUtils.closeSilently(gpxWriter);
            }
            final String savePath = PathConfig.SPORT_SAVE_PATH + SportDataUtils.buildSportFileName(0, saveFileName);
            VLog.v("SportHandlerMgr", "savePath=" + savePath);
            FileUtils.copyFile(TEMP_GPX_PATH, savePath);
            clearGpxFile();
        }
    }

    /**
     * Copies, rather than moves, a downloaded sport file into the save folder, trying the name
     * taken from sportPath first and then the same name with the normal_ prefix.
     */
    public void renameSportFile(String videoPath, String sportPath) {
        sportPath = FileUtils.getUrlFileName(sportPath);
        if (new File(PathConfig.DOWNLOAD_COMPLETE_PATH + "" + sportPath + "").exists()) {
            String savePath = PathConfig.SPORT_SAVE_PATH + "" + sportPath + "";
            FileUtils.copyFile(PathConfig.DOWNLOAD_COMPLETE_PATH + "" + sportPath + "", savePath);
        } else if (new File(PathConfig.DOWNLOAD_COMPLETE_PATH + "normal_" + sportPath + "").exists()) {
            String savePath = PathConfig.SPORT_SAVE_PATH + "normal_" + sportPath + "";
            FileUtils.copyFile(PathConfig.DOWNLOAD_COMPLETE_PATH + "normal_" + sportPath + "", savePath);
        }
    }

    /**
     * Loads sport data for a video on a background task and applies it; once data is loaded, later
     * calls return true at once until release.
     */
    public void initData(final String videoPath, final String sportPath, final long videoDuration, final VCallBack callBack) {
        if (StringUtils.isEmpty(videoPath)) {
            VLog.e("SportHandlerMgr", "initData faile:" + this.videoDuration + " " + videoPath + " " + sportPath);
            callBack.callBack(false);
            return;
        }
        if (dataReady) {
            callBack.callBack(true);
            return;
        }
        this.videoPath = videoPath;
        // Zero keeps any stored duration; the background step then reads it from the file if it is
        // still zero.
        if (0 != videoDuration) {
            this.videoDuration = videoDuration;
        }
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object params) {
                // 获取运动数据类型
                int mode = SportDataUtils.getSportMode(videoPath, normalMode);
                VLog.v("SportHandlerMgr", "startAnlyData = " + mode + " videoPath:" + videoPath + " " +
                        normalMode + "" + sportPath);
                if (mode < 0) {
                    return null;
                }

                dataEnabled = true;
                if (SportHandlerMgr.this.videoDuration == 0) {
                    SportHandlerMgr.this.videoDuration = VideoBitmapHelper.getVideoDuration(videoPath);
                }

                if (mode != 0 && mode != 4 && mode != 8) {
                    if (mode == 1 || mode == 5 || mode == 7) {
                        String sportPath = SportDataUtils.getSportPath(videoPath);
                        return loadSrData(videoPath, sportPath, mode == 7);
                    } else {
                        return null;
                    }
                } else {
                    String sportPath = SportDataUtils.getSportPath(videoPath);
                    return loadNormalData(videoPath, sportPath, mode == 8);
                }
            }

            @Override
            protected void doPost(Object result) {
                VLog.v("SportHandlerMgr", "startAnlyData " + result);
                if (result == null || sportView == null) {
                    callBack.callBack(false);
                    return;
                }

                // 仅当确实解析出有效数据后, 才显示视图
                Boolean isSuccess = (Boolean) callBack.callBack(true);
                // A null callback result counts as success, so the view stays visible.
                sportView.setVisibility(isSuccess == null || isSuccess ? View.VISIBLE : View.INVISIBLE);

                long createTime = NameConverter.parseCreateTime(FileUtils.getUrlFileName(videoPath));
                applyData(result, videoPath, createTime);
            }

        };
    }

    public void setNormalMode(boolean mode) {
        normalMode = mode;
    }

    /**
     * Stops the worker, the poll and the tick, and clears the views and bitmaps. Resetting
     * dataReady lets a later initData load again.
     */
    public void release() {
        creationStopped = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
        if (sportView != null) {
            sportView.release();
        }
        if (waterView != null) {
            waterView.clearCache();
            waterView.release();
        }
        waterBitmapCount = 0;
        waterIndex = 0;
        messageHandler.cancelAll();
        dataReady = false;
        clearGpxFile();
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Resets both views to a new creation time; the zeroed duration is filled in again from the
     * player or the file later.
     */
    public void setCreateTime(long createTime) {
        if (sportView != null) {
            sportView.resetData();
            sportView.setCreateTime(createTime);
        }
        if (waterView != null) {
            waterView.resetData();
            waterView.setCreateTime(createTime);
        }
        videoDuration = 0;
    }

    /**
     * Loads directly when checkSportData finds data for the video; otherwise it unpacks or
     * downloads the pack first.
     */
    public void startAnalysis(final String videoPath, final String sportPath, final long videoDuration, final VCallBack callBack) {
        if (StringUtils.isEmpty(videoPath)) {
            callBack.callBack(false);
            return;
        }
        this.videoDuration = videoDuration;
        int isUnpack = SportDataUtils.checkSportData(videoPath);
        if (isUnpack >= 0) {
            initData(videoPath, sportPath, videoDuration, callBack);
        } else {
            unpackSportFile(videoPath, sportPath, callBack);
        }
    }

    public void setAdaptLayout(boolean adaptLayout) {
        this.adaptLayout = adaptLayout;
    }

    /**
     * Acts only while a writer is open and data is enabled; otherwise the writer and temporary
     * file stay as they are.
     */
    public void clearGpxFile() {
        if (gpxWriter != null && dataEnabled) {
            IoUtils.closeSilently(gpxWriter);
            FileUtils.deleteFile(TEMP_GPX_PATH);
            gpxWriter = null;
        }
    }

    public void setKeepSourceSize(boolean keepSourceSize) {
        this.keepSourceSize = keepSourceSize;
    }

    /**
     * Clears the index so the next tick may move forward from the start again, and restarts the
     * tick.
     */
    public void resetProgress() {
        lastPlayedSecond = 0;
        if (sportView != null) {
            sportView.resetTrack();
        }
        resumeHandling();
    }

    public void setEndMarkerEnabled(boolean endMarkerEnabled) {
        this.endMarkerEnabled = endMarkerEnabled;
    }

    /**
     * Stops the tick; updatePlayProgress also ignores updates while paused. resetProgress or new
     * data clears the flag.
     */
    public void pause() {
        paused = true;
        messageHandler.removeMessages(131074);
    }

    public void setShowTrack(boolean isShow) {
        sportView.setNeedShowTrack(isShow);
    }

    /**
     * Pushes the SR index one past the last one without changing lastPlayedSecond.
     */
    public void advanceProgress() {
        if (dataReady && sportView != null && lastPlayedSecond < (videoDuration / 1000)) {
            sportView.updateSrIndex(lastPlayedSecond + 1);
        }
    }

    /**
     * @描述：是否开启数据显示
     */
    public void setDataEnabled(boolean dataEnabled) {
        // Disabling only stops the tick; enabling again does not restart it, which happens through
        // resetProgress or loaded data.
        this.dataEnabled = dataEnabled;
        if (!dataEnabled) {
            messageHandler.removeMessages(131074);
        }
    }

    // 显示隐藏sport层,返回当前的显示状态
    public boolean toggleVisibility() {
        // INVISIBLE counts as hidden here, so the view becomes VISIBLE and true is returned.
        if (sportView.getVisibility() == View.VISIBLE) {
            sportView.setVisibility(View.GONE);
            return false;
        } else {
            sportView.setVisibility(View.VISIBLE);
            return true;
        }
    }

}
