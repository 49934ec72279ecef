/*
 * Keeps a per-device disk cache of playback thumbnails, downloads the missing ones from a camera,
 * and serves the image nearest to a play time. A background task asks findNoDownThumbByTime or
 * findNextDownloadName for the next missing name and fetches it through the device's
 * HttpDownloader. Its callbacks either queue the resulting folder for loading or count a failure
 * against the name, and a name is skipped once it reaches three failures. loadThumbFolders and
 * updateThumbCache fill thumbInfos and then call notifyListeners, which sorts the list by time so
 * getNearestThumbPath and findIndexByTime can scan it in order. Every path is built by appending
 * to the shared cacheDir, so prepareThumbDir runs before the file work.
 */
package com.bririrex.app.sdk.playback.thumb;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.ddsport.util.NameConverter;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.ThumbGroup;
import com.bririrex.app.sdk.bz.playback.model.ThumbItem;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.net.download.HttpDownloader;
import com.bririrex.app.sdk.net.error.ConnectionException;
import com.bririrex.app.sdk.net.error.DownloadError;
import com.bririrex.app.sdk.net.callback.DownloadCallback;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ThumbCache {
  private static final String[]  NO_MEDIA_NAMES = new String[] { ".nomedia" };
  /**
   * Listeners receive the list itself, not a copy, and are called on the notifying thread while
   * lock is held.
   */
  public static interface ThumbListener {
    void onThumbsUpdated(List<ThumbInfo> thumbInfos);
  }

  /**
   * One cached image file: fullPath is its canonical path and time is the UTC millisecond value
   * parsed from its file name.
   */
  public static class ThumbInfo {
    public String                                  fullPath;
    public long                                    time;
    public boolean                                 isLive = false;

    public ThumbInfo(String fullPath, long time) {
      this.fullPath = fullPath;
      this.time = time;
    }

    @Override
    public String toString() {
      return "ThumbInfo [fullPath=" + fullPath + ", time=" + time + ", isLive=" + isLive + "]";
    }
  }

  /**
   * Replaced by prepareThumbDir with a device folder ending in "/", which the plain string
   * concatenation used for every path here depends on.
   */
  public String                                    cacheDir   = PathConfig.rootDir + "temp";
  /**
   * Guarded by lock and kept in ascending time order by the sort in notifyListeners, which the
   * scanning lookups rely on.
   */
  public List<ThumbInfo>                           thumbInfos = new LinkedList<ThumbInfo>();
  private ArrayList<ThumbListener>                 listeners  = new ArrayList<ThumbListener>();
  public Object                                    lock       = new Object();
  /**
   * While true, removeThumbGroup calls not marked as part of an update are queued in
   * deferredUpdates; updateThumbCache sets it back to false when it finishes.
   */
  public boolean                                   updating   = false;
  private List<ThumbGroup>                         pendingGroups = new LinkedList<ThumbGroup>();
  private List<ThumbGroup>                         deferredUpdates = new LinkedList<ThumbGroup>();
  /**
   * Set when a download task starts and cleared on each exit path of the task, so
   * startThumbDownload never runs two tasks at once.
   */
  private boolean                                  thumbTaskRunning = false;
  /**
   * Read by the download loops and by each callback's isCancelled, so setting it ends the current
   * task after its in-flight download.
   */
  private boolean                                  stopped     = true;
  /**
   * Play position, in the same seconds unit as the ThumbGroup times, used to pick which missing
   * thumbnails to fetch first; Long.MAX_VALUE means no position.
   */
  private long                                     maxPlayTime = Long.MAX_VALUE;

  /**
   * Ascending by time, using comparisons instead of subtracting two longs, which could overflow
   * when cast to int.
   */
  private Comparator<ThumbInfo>          timeComparator = new Comparator<ThumbInfo>() {
    @Override
    public int compare(ThumbInfo prt1, ThumbInfo prt2) {
      if (prt1.time > prt2.time) {
        return 1;
      } else if (prt1.time < prt2.time) {
        return -1;
      } else {
        return 0;
      }
    }
  };

  // fileName example: 20141022213527.jpg
  private long parseFileTime(String fileName) {
    // Reads the base name as a UTC timestamp and returns epoch milliseconds, or -1 for any name
    // that does not parse, which callers use to skip non-image files.
    try {
      SimpleDateFormat thumbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      thumbFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
      String noExt = FileUtils.getFileNameNoEx(fileName);
      Date date = thumbFormat.parse(noExt);
      return date.getTime();
    } catch (Exception e) {
      return -1L;
    }
  }

  /**
   * Takes seconds, not milliseconds, and formats them in UTC; for example 0 becomes
   * "19700101000000", the same form used for folder and tar names.
   */
  public static String formatFileTime(long time) {
    SimpleDateFormat thumbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    thumbFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    return thumbFormat.format(new Date(time * 1000));
  }

  // 获取没有下载的缩略图文件
  private String findNoDownThumbByTime(final CameraDevice device,long time,Set<String> collectFailedNames) {
    // Returns a remote tar name for a thumbnail folder that is not on disk yet, preferring the
    // group that holds time and then widening outward; names in collectFailedNames are never
    // returned, and null means nothing is left.
    List<ThumbGroup> tgs = SdkContext.getInstance().playback.getThumbGroups(device);
    if(tgs == null || tgs.isEmpty()) return null;
    try {
      int groupIndex = 0;
      int distance = 0;
      int size = tgs.size();
      ThumbGroup nearestTG = tgs.get(size - 1);
      // Long.MAX_VALUE means no play position, so the last group is searched first but groupIndex
      // stays 0. Otherwise the first group containing time is taken. If no group contains it,
      // groupIndex ends at the last index.
      if (time != Long.MAX_VALUE) {
        for (int i = 0; i < size; i++) {
          nearestTG = tgs.get(i);
          if (time >= nearestTG.startTime && time <= nearestTG.endTime) {
            groupIndex = i;
            break;
          }
          groupIndex = i;
        }
      }
      // The first try searches the chosen group around time itself; the widening loop below only
      // runs when that group has nothing left to fetch.
      String thumbName = findThumbInGroup(device, nearestTG, time,collectFailedNames);
      if (thumbName != null) {
        return thumbName;
      } else {
        String leftFName = null;
        String rightFName = null;
        do {
          int left = groupIndex - distance;
          // distance widens the search by one group on each side of groupIndex. The first pass,
          // with distance 0, retries that group from its own ends. The loop stops once a name is
          // found or both sides run past the list.
          int right = groupIndex + distance;
          // When both indexes are out of range the loop breaks with both names null, and the
          // method returns null through the checks below.
          if (!(left > -1) && !(right < size))
            break;
          if (left > -1) {
            ThumbGroup tgLeftNear = tgs.get(left);
            leftFName = findThumbInGroup(device, tgLeftNear, tgLeftNear.endTime,collectFailedNames);
          }
          if (right < size) {
            ThumbGroup tgRightNear = tgs.get(right);
            rightFName = findThumbInGroup(device, tgRightNear, tgRightNear.startTime,collectFailedNames);
          }
          distance++;
        } while (leftFName == null && rightFName == null);

        if (leftFName == null)
          return rightFName;
        if (rightFName == null)
          return leftFName;
        // String.compareTo returns the gap at the first differing character, so this picks the
        // name closer to time in lexicographic terms, and a tie goes to the left name.
        String timeStr = formatFileTime(time);
        long parseLeft = timeStr.compareTo(leftFName);
        long parseRight = rightFName.compareTo(timeStr);
        return parseLeft > parseRight ? rightFName : leftFName;
      }
    } catch (Exception e) {
      // Any exception ends the search with null, which the download loop treats as nothing more to
      // fetch.
      VLog.e("PlaybackMgr", "getNoDownThumbPackeNameByPlayTime()", e);
    }
    return null;
  }

  private String findThumbInGroup(CameraDevice device,ThumbGroup tg, long time,Set<String> collectFailedNames) {
    // With GPS times, each one names a sub-folder; the search starts at the first GPS time after
    // time and steps out one index per side until a missing, not-failed folder is found.
    if (tg.gpsTimes != null && !tg.gpsTimes.isEmpty()) {
      int gpsIndex = 0;
      int distance = 0;
      int size = tg.gpsTimes.size();
      gpsIndex = size - 1;
      long nearestGPSTime = tg.gpsTimes.get(gpsIndex);
      // start from the first gps time later than time, or from the last one
      for (int i = 0; i < size; i++) {
        nearestGPSTime = tg.gpsTimes.get(i);
        if (time >= nearestGPSTime) {
          continue;
        }
        gpsIndex = i;
        break;
      }
      // Example: gpsTimes 100, 200, 300 and time 150 give gpsIndex 1; distance 0 checks index 1 on
      // both sides, distance 1 checks 0 and 2, distance 2 finds both out of range and breaks.
      do {
        int left = gpsIndex - distance;
        int right = gpsIndex + distance;
        if (!(left > -1) && !(right < size))
          break;
        if (left > -1) {
          // An existing folder means that sub-folder's tar was already fetched and unpacked, so
          // only missing folders become candidates.
          File leftNearFile = new File(cacheDir + formatFileTime(tg.gpsTimes.get(left)));
          if(!leftNearFile.exists()){
            String fileName = toTarName(device,leftNearFile.getName()+".tar");
            if(!collectFailedNames.contains(fileName))
           return fileName;
          }
        }
        if (right < size) {
          File rightNearFile = new File(cacheDir + formatFileTime(tg.gpsTimes.get(right)));
          if(!rightNearFile.exists()){
            String fileName = toTarName(device,rightNearFile.getName()+".tar");
            if(!collectFailedNames.contains(fileName))
           return fileName;
          }
        }
        distance++;
      } while (true);
    }
    // Reached with no GPS times, or after every GPS sub-folder is present or has failed; the
    // group's start-time folder is the last candidate.
    File firstGroupFile = new File(cacheDir + formatFileTime(tg.startTime));
    if(!firstGroupFile.exists()){
      String fileName = toTarName(device,firstGroupFile.getName()+".tar");
      if(!collectFailedNames.contains(fileName))
       return fileName;
    }
    return null;
  }

  private String toTarName(CameraDevice device,String fileName) {
    // Only DDS devices change the name: the base from FileUtils.getFileNameNoEx gets "_A.tar"
    // appended; every other device, and an empty name, keeps fileName unchanged.
    if(device==null ||!device.isDds()){
      return fileName;
    }
    if(StringUtils.isEmpty(fileName)){
      return fileName;
    }

    String fileNameWithNoEx = FileUtils.getFileNameNoEx(fileName);
    if(StringUtils.isEmpty(fileNameWithNoEx)){
      return fileName;
    }

    String newName = fileNameWithNoEx+"_A.tar";
    VLog.v("PlaybackMgr", "fileName:"+fileName+"--->"+newName);
    return newName;
  }

  private String findNextDownloadName(String currentName, CameraDevice camera,HashMap<String, Integer> failCountMap) {
    // Used by the one-by-one download mode; starting at the item named currentName, it looks first
    // at earlier items and then at later ones for one whose file is missing, has fewer than three
    // failures and is not fully downloaded.
    if (StringUtils.isEmpty(currentName))
      return null;
    List<ThumbItem> tis = SdkContext.getInstance().playback.getThumbItems(camera);
    // "fist" marks the first call and starts with the last item in the list without checking
    // whether it is already on disk.
    if ("fist".equals(currentName) && tis.size() > 0) {
      return tis.get(tis.size() - 1).name;
    }
    int itemIndex = -1;
    // The scan runs from the end, so the last item whose name matches, ignoring case, is the
    // anchor; with no match the method returns null.
    for (int i = tis.size() - 1; i >= 0 ; i--) {
      if (tis.get(i)!=null && tis.get(i).name.equalsIgnoreCase(currentName)) {
        itemIndex = i;
      } else {
        itemIndex = -1;
      }
      if (itemIndex != -1) {
        int curGroupStartIndex = itemIndex;
        // Earlier items come first, nearest to the anchor first, and the first one that qualifies
        // is returned.
        for (int l = itemIndex - 1; l >= 0; l--) {
          String candidateName = tis.get(l).name;
          File t = new File(getThumbFilePath(camera,candidateName, false));
          // The limit of three failures matches collectFailedNames, so a name that keeps failing
          // is no longer offered.
          if (t.exists() || (failCountMap.containsKey(candidateName) && failCountMap.get(candidateName) >= 3)) {
            continue;
          } else if(tis.get(l).downloaded!=tis.get(l).total){
            return candidateName;
          }
        }
        for (int r = curGroupStartIndex + 1; r < tis.size(); r++) {
          String candidateName = tis.get(r).name;
          File t = new File(getThumbFilePath(camera, candidateName, false));
          if (t.exists() || (failCountMap.containsKey(candidateName) && failCountMap.get(candidateName) >= 3)) {
            continue;
          } else if(tis.get(r).downloaded!=tis.get(r).total){
            return candidateName;
          }
        }
      }
    }
    return null;
  }

  public static void clearInexistentDeviceFolders(final List<CameraDevice> list) {
    // Runs on a pool thread; the name list passed to DeleteFolder starts with only .nomedia and
    // temp for the temp folder, and the device folder names are added afterwards, so they only
    // affect the call on the root folder.
    VThreadPool.start(new VRunnable("clear_inexistent_device_folder") {

      @Override
      public void vrun() {
        ArrayList<String> exstingFolderNames = new ArrayList<String>();
        exstingFolderNames.add(".nomedia");
        exstingFolderNames.add("temp");
        FileUtils.DeleteFolder(PathConfig.rootDir + "temp", exstingFolderNames.toArray(new String[exstingFolderNames.size()]));
        if (list != null && !list.isEmpty()) {
          for (CameraDevice d : list) {
            exstingFolderNames.add(FileUtils.forceTrimFileName(d.folderName));
          }
        }
        FileUtils.DeleteFolder(PathConfig.rootDir, exstingFolderNames.toArray(new String[exstingFolderNames.size()]));
      }
    });
  }

  private void logErrorTar(String filePath) {
    // Writes each line of a rejected download to the verbose log before the caller deletes the
    // file.
    try (BufferedReader bReader = new BufferedReader(new FileReader(new File(filePath)))) {
      String line;
      while ((line = bReader.readLine()) != null) {
        VLog.v("PlaybackMgr", "contentErrorTar = " + line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public String getThumbFilePath(CameraDevice camera,String name, boolean isCreateParentFolder) {
    // camera must not be null because it is dereferenced here; the result is always
    // <folder>/<folder>.jpg, where folder comes from NameConverter.toFolderName.
    VLog.v("PlaybackMgr", "getNewFolderFilePath" + camera.isDds() + "fileName" + name);
    // dds 去掉缩略图后缀名字
    boolean isDdsTarModel = camera.isSubFolderMode();
    String packetFolderName = NameConverter.toFolderName(name);
    String cacheFolderPath = packetFolderName;
    // Sub-folder-mode DDS names that match DownloadFile2 are stored under the parent device's
    // folder, with the folder name cut before the first "_A"; every other name goes under
    // cacheDir.
    if(isDdsTarModel&&DownloadFile2.matches(name)&&camera.getParentDevice()!=null){
      packetFolderName = packetFolderName.split("_A")[0];
      cacheFolderPath = PathConfig.rootDir+FileUtils.forceTrimFileName(camera.getParentDevice().folderName)+"/"+packetFolderName;

    }else{
      cacheFolderPath = cacheDir+packetFolderName;
    }
    
    if(isCreateParentFolder){
      FileUtils.createIfNoExists(cacheFolderPath);
    }
    return cacheFolderPath + "/" + packetFolderName + ".jpg";
  }

  private Set<String> collectFailedNames(HashMap<String, Integer> failCountMap) {
    // Turns the per-name failure counts into the skip set for findNoDownThumbByTime, keeping only
    // names with at least three failures.
    Set<String> fileNames = new HashSet<String>();
    Iterator<Map.Entry<String, Integer>> iterator = failCountMap.entrySet().iterator();
    while(iterator.hasNext()){
      Map.Entry<String, Integer> entry = iterator.next();
      if(entry.getValue()>=3){
        fileNames.add(entry.getKey());
      }
    }
    return fileNames;
  }

  public void stopDownload(){
    // Only sets the flag; a download already in progress runs until the downloader checks
    // isCancelled.
    this.stopped = true;
  }


  public void startThumbDownload(final CameraDevice d){
    // Returns quietly when the device is null or thumbnails are off or unsupported, without
    // touching stopped.
    if(d==null || !d.thumbEnabled || !d.capability.thumbSupported){
      return;
    }
    // Only one download task runs at a time. The flag is cleared whenever the task ends.
    if (thumbTaskRunning)
      return;
    VLog.v("PlaybackMgr", "startDownloadThumbTask" + d);

    // stopped is cleared before the task starts, so an earlier stopDownload does not cancel the
    // new task.
    this.stopped = false;
    thumbTaskRunning = true;
    // Devices in mode 1, or DDS devices whose linked device is in mode 1, fetch single images; all
    // others fetch tar packages of whole folders on the thread below.
    if(d.info.mode==1) {
      downloadOneThumbTask(d);
      return;
    } else if (d.isDds() && d.getLinkedDevice() != null
        && d.getLinkedDevice().info.mode == 1) {
      downloadOneThumbTask(d);
      return;
    } else {
      VThreadPool.start(new VRunnable("download_thumb_thread:" + d.name) {
        String currentName;
        ArrayList<String> fileNames = new ArrayList<String>();
        HashMap<String, Integer> failCountMap = new HashMap<String, Integer>();

        @Override
        public void vrun() {
          TimeUtils.sleep(100);
          HttpDownloader downloader = null;
          try {
            prepareThumbDir(d);
            // getDownloader can throw ConnectionException, and the catch must clear
            // thumbTaskRunning or no later task could start.
            downloader = d.getDownloader(CameraDevice.THUMB_DOWNLOAD);
          } catch (ConnectionException e2) {
            VLog.e("PlaybackMgr", e2);
            thumbTaskRunning = false;
            return;
          }
          DownloadCallback thumbCallback = new DownloadCallback() {
            @Override
            public void onStart(String remoteUrl) {

            }

            @Override
            public void onProgress(long soFarBytes) {
            }

            @Override
            public void onTotal(long totalBytes) {
            }

            @Override
            public void onError(DownloadError error) {
              // The failure is charged to whatever currentName holds when the callback runs; a
              // missing map entry starts the count at 1.
              if (failCountMap.containsKey(currentName)) {
                failCountMap.put(currentName, failCountMap.get(currentName) + 1);
              } else {
                failCountMap.put(currentName, 1);
              }
              TimeUtils.sleep(333);
            }

            @Override
            public void onFinish(String filePath) {
              File file = new File(filePath);
              // Files under 100 bytes are rejected without an unpack attempt; a rejected or
              // unpackable file is deleted and counted as a failure.
              boolean isValid = (file.length() >= 100);
              boolean untar_result = isValid && CommonUtil.unTar(filePath, cacheDir, true);
              if (!untar_result) {
                // 下载不完整,非法的文件错误
                logErrorTar(filePath);
                FileUtils.deleteFile(filePath);
                onError(null);
                VLog.i("PlaybackMgr", filePath + " untar error, please check.");
                return;
              }
              // The unpacked folder name is the tar name with "_A" removed, so DDS and plain tars
              // both map to the time-named folder that findThumbInGroup checks.
              String folder = FileUtils.getUrlFileName(filePath).replace("_A", "");
              File thumbFolder = new File(cacheDir + folder);
              
              if (thumbFolder.exists() && thumbFolder.isDirectory()) {
                fileNames.add(folder);
              }else {
                onError(null);
              }
              VLog.v("PlaybackMgr", "thumb tar download  untar ok:" + filePath + "===" + fileNames.size());
            }

            @Override
            public boolean isCancelled() {
              return stopped;
            }
          };

          // Each round recomputes the skip set from failCountMap, so a name that fails three times
          // drops out and the loop cannot retry it forever.
          currentName = findNoDownThumbByTime(d, getMaxPlayTime(),collectFailedNames(failCountMap));
          while (currentName != null && !stopped) {
            // Turning thumbnails off ends the task at once, and folders queued in fileNames since
            // the last batch are not loaded.
            if(!d.thumbEnabled){
              thumbTaskRunning = false;
              return;
            }

            downloader.download(currentName, new File(cacheDir + currentName), thumbCallback,
                d.getDownloadTimeout());
            currentName = findNoDownThumbByTime(d, getMaxPlayTime(),collectFailedNames(failCountMap));
            // Loads in batches of 10 folders, and also when the list runs out or the task stops;
            // with an empty cache, 2 folders are enough so the first images appear early.
            if (fileNames.size() >= 10 || (currentName == null) || stopped || (thumbInfos.size() == 0 && fileNames.size() >= 2)) {
              loadThumbFolders(fileNames);
              fileNames.clear();
            }
          }
          thumbTaskRunning = false;
        }
      });

    }
  }

  /**
   * Single-image variant: walks the device's ThumbItem list from the last item outward through
   * findNextDownloadName, saves each "_T.jpg" image to its getThumbFilePath location, and loads
   * results in batches of 3.
   */
  private void downloadOneThumbTask(final CameraDevice d) {
    VLog.v("PlaybackMgr", "downOneThumbTast" + d);
    VThreadPool.start(new VRunnable("download_thumb_thread:" + d.name) {

      String currentName;
      ArrayList<String> finishedNames = new ArrayList<String>();
      HashMap<String, Integer> failCountMap = new HashMap<>();

      @Override
      public void vrun() {
        TimeUtils.sleep(100);
        HttpDownloader downloader;
        try {
          prepareThumbDir(d);
          downloader = d.getDownloader(CameraDevice.THUMB_DOWNLOAD);
        } catch (ConnectionException e2) {
          VLog.e("PlaybackMgr", e2);
          thumbTaskRunning = false;
          return;
        }

        DownloadCallback thumbCallback = new DownloadCallback() {
          @Override
          public void onStart(String remoteUrl) {

          }

          @Override
          public void onProgress(long soFarBytes) {
          }

          @Override
          public void onTotal(long totalBytes) {
          }

          @Override
          public void onError(DownloadError error) {
            VLog.v("PlaybackMgr", "onDownError");
            if (failCountMap.containsKey(currentName)) {
              failCountMap.put(currentName, failCountMap.get(currentName) + 1);
            } else {
              failCountMap.put(currentName, 1);
            }
            TimeUtils.sleep(333);
          }

          @Override
          public void onFinish(String filePath) {
            boolean isValid = false;
            // Only the size is checked here because the result is a single image, not a tar to
            // unpack.
            isValid = new File(filePath).length() >= 100;
            VLog.v("PlaybackMgr", "is Valid = " + isValid + ", file name = " + filePath);
            if (!isValid) {
              logErrorTar(filePath);
              FileUtils.deleteFile(filePath);
              onError(null);
              VLog.i("PlaybackMgr", filePath + "  error, please check.");
              return;
            }
            // Counts as finished only if cacheDir plus the name from getUrlFileName is an existing
            // directory; otherwise the name gets a failure.
            String folder = FileUtils.getUrlFileName(filePath);
            File thumbFolder = new File(cacheDir + folder);
            if (thumbFolder.exists() && thumbFolder.isDirectory()) {
              finishedNames.add(folder);
              VLog.v("PlaybackMgr", "thumb  download name = " + folder + finishedNames.size() + " filePath = " + filePath);
            } else {
              onError(null);
            }

          }

          @Override
          public boolean isCancelled() {
            return stopped;
          }
        };
        // "fist" makes findNextDownloadName start with the last item of the list.
        currentName = findNextDownloadName("fist",d,failCountMap);
        while (currentName != null && !stopped) {
          if(!d.thumbEnabled){
            thumbTaskRunning = false;
            return;
          }
          // The remote name is the item's base name with "_T.jpg", while the local path keeps its
          // own naming from getThumbFilePath, which also creates the folder.
          String newNameThumb = FileUtils.getFileNameNoEx(currentName) + "_T.jpg";
          String saveThumbNamePath = getThumbFilePath(d, currentName, true);
          VLog.v("PlaybackMgr", " miniOne 1111 download downName:" + currentName + " savePath:" + saveThumbNamePath);
          // During a device upgrade this adds a single 100 ms pause before the download; it does
          // not wait for the upgrade to end.
          if (DeviceUpgradeChecker.isUpgrading(d)) {
            TimeUtils.sleep(100);
          }
          downloader.download(newNameThumb, new File(saveThumbNamePath), thumbCallback, d.getDownloadTimeout());
          currentName = findNextDownloadName(currentName,d,failCountMap);
          // Same batching rule as the tar task, with a batch size of 3 instead of 10.
          if (finishedNames.size() >= 3 || (currentName == null) || stopped
          || (thumbInfos.size() == 0 && finishedNames.size() >= 2)) {
            loadThumbFolders(finishedNames);
            finishedNames.clear();
          }
        }
        thumbTaskRunning = false;
      }
    });
  }

  /**
   * Rebuilds thumbInfos from scratch using only folders named after the given groups' start and
   * GPS times, then deletes other older folders on a pool thread.
   */
  public void updateThumbCache(final CameraDevice device, List<ThumbGroup> thumbGroups) {
    prepareThumbDir(device);
    long updateStart = System.currentTimeMillis();
    synchronized (lock) {
      thumbInfos.clear();
      // Names are built from seconds by formatFileTime, so they match the folder names unpacked
      // from the tars.
      final List<String> existingFolderNames = new ArrayList<String>();
      for (ThumbGroup tg : thumbGroups) {
        String folderName = formatFileTime(tg.startTime);
        existingFolderNames.add(folderName);
        if(tg.gpsTimes!=null)
        for(Long gtime : tg.gpsTimes){
          String subFolderName = formatFileTime(gtime);
          existingFolderNames.add(subFolderName);
        }
      }
      StringUtils.sort(existingFolderNames, true);
      int count = 0;
      try {
        long ct2 = System.currentTimeMillis();
        // Walks the sorted names from the end; names without an existing directory are skipped and
        // do not count toward a batch.
        for (int fi = existingFolderNames.size() - 1; fi >= 0; fi--) {
          String folderName = existingFolderNames.get(fi);
          File folder = new File(cacheDir + folderName);
          boolean isDirectory = folder.exists() && folder.isDirectory();
          if(!isDirectory)
            continue;
            File[] files = folder.listFiles();
          if (files != null) {
            for (File f : files) {
              String fn = f.getName();
              if (f.isFile()) {
                long time = parseFileTime(fn);
                if(-1!=time){
                  thumbInfos.add(new ThumbInfo(f.getCanonicalPath(), time));
                }
              }
            }
          }
          // Example: count rises by one per folder until it reaches 50, so listeners are first
          // notified after the 51st folder, and the check below sends the remainder.
          if (count >= 50) {
            notifyListeners(thumbInfos);
            count = 0;
          } else {
            count++;
          }
        }
        if (count > 0) {
          notifyListeners(thumbInfos);
        }
        // Deletion runs on another thread so the update does not wait on disk work, and it gets
        // the same list of names to keep.
        VThreadPool.start(new VRunnable("delete_old_thumb_folder_thread") {
          @Override
          public void vrun() {
            ThumbCache.this.deleteOldThumbFolders(device, existingFolderNames);
          }
        });
      } catch (Exception e) {
        VLog.e("PlaybackMgr", e);
      } finally {
        // In finally, so updating is cleared even when reading a folder throws.
        updating = false;
      }
    }
    long updateEnd = System.currentTimeMillis();
    VLog.v("PlaybackMgr", "update thumb time cost:" + (updateEnd - updateStart));
  }

  /**
   * Removes a group's start folder and its entries, whose times fall between startTime and endTime
   * converted from seconds to milliseconds; during an update, calls not marked as part of it are
   * queued instead.
   */
  public synchronized void removeThumbGroup(ThumbGroup rtg,boolean isUpdateing) {
    if (updating && !isUpdateing) {
      deferredUpdates.add(rtg);
      return;
    }
    deleteThumbFolder(rtg.startTime);
    synchronized (lock) {
      for (Iterator<ThumbInfo> iterator = thumbInfos.iterator(); iterator.hasNext();) {
        ThumbInfo ti = iterator.next();
        if (ti.time >= rtg.startTime * 1000L && ti.time <= rtg.endTime * 1000L) {
          iterator.remove();
        }
      }
      notifyListeners(thumbInfos);
    }
  }

  /**
   * Only removes a listener already registered; an unknown one is ignored.
   */
  public void unregisterListener(ThumbListener listener) {
    synchronized (listeners) {
      if (listeners.contains(listener)) {
        listeners.remove(listener);
      }
    }
  }

  /**
   * null is ignored and a listener already present is not added twice.
   */
  public void registerListener(ThumbListener listener, boolean notifyImmedidate) {
    if (listener == null)
      return;
    synchronized (listeners) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
    if (!notifyImmedidate)
      return;

    // With notifyImmedidate the current list is sent after 500 ms on a pool thread, and it goes to
    // every registered listener, not only the new one.
    VThreadPool.start(new VRunnable("register_responese_thread") {
      @Override
      public void vrun() {
        TimeUtils.sleep(500);
        notifyListeners(thumbInfos);
      }
    });

   }

  /**
   * Appends images from each named folder under cacheDir, skipping names with no directory and
   * files whose names do not parse as times, then notifies once for the whole batch.
   */
  public void loadThumbFolders(List<String> thumbFolderNames) {
    synchronized (lock) {
      for (String name : thumbFolderNames) {
        File thumbFolder = new File(cacheDir + name);
        boolean isDirectory = thumbFolder.exists() && thumbFolder.isDirectory();
        if(!isDirectory){
          continue;
        }
        File[] files = thumbFolder.listFiles();
        if (files != null) {
          try {
            for (int i = 0; i < files.length; i++) {
              long time = parseFileTime(files[i].getName());
              if (-1 != time) {
                thumbInfos.add(new ThumbInfo(files[i].getCanonicalPath(), time));
              }
            }
          } catch (Exception e) {
            VLog.e("PlaybackMgr", e);
          }
        }
      }
      notifyListeners(thumbInfos);
    }
  }

  /**
   * With delFile the cache folder is deleted with NO_MEDIA_NAMES as the name list; the in-memory
   * list is emptied either way.
   */
  public void clearCache(boolean delFile) {
    synchronized (lock) {
      if (delFile) {
        FileUtils.DeleteFolder(cacheDir, NO_MEDIA_NAMES);
      }
      thumbInfos.clear();
      notifyListeners(thumbInfos);
    }
  }

  public long getMaxPlayTime() {
    return maxPlayTime;
  }

  /**
   * Linear scan for the first entry at or after timeMillis (milliseconds), returning whichever
   * neighbour is closer; before the first entry or after the last, the end entry is returned, and
   * an empty list gives null.
   */
  public String getNearestThumbPath(long timeMillis) {
    ThumbInfo ti_lower = null;
    ThumbInfo ti_higher = null;
    synchronized (lock) {
      if (thumbInfos == null || thumbInfos.isEmpty())
        return null;
      for (ThumbInfo info : thumbInfos) {
        if (timeMillis <= info.time) {
          ti_higher = info;
          break;
        }
        ti_lower = info;
      }
    }
    if (ti_higher == null) {
      return ti_lower.fullPath;
    }
    if (ti_lower == null) {
      return ti_higher.fullPath;
    }
    // Only a strictly closer later entry wins; for example, thumbs at 1000 and 3000 with
    // timeMillis 2000 are both 1000 away, so the earlier path is returned.
    boolean highCloser = Math.abs(ti_higher.time - timeMillis) < Math.abs(ti_lower.time - timeMillis);
    return highCloser ? ti_higher.fullPath : ti_lower.fullPath;
  }

  /**
   * Switches cacheDir for the whole instance, so every other method then works on this device's
   * folder.
   */
  public void prepareThumbDir(final CameraDevice device){
    cacheDir = PathConfig.rootDir+FileUtils.forceTrimFileName(device.folderName)+"/";
    FileUtils.createIfNoExists(cacheDir);
  }

  /**
   * With no list, every sub-folder except .nomedia is removed; otherwise only folders whose names
   * sort before the list's last entry and are not in the list are removed.
   */
  public void deleteOldThumbFolders(CameraDevice device,List<String> existingFolderNames) {
    VLog.v("PlaybackMgr", "delete old thumb group begin. need exist list: "
        + (existingFolderNames == null ? "null" : "" + existingFolderNames.size()));
    prepareThumbDir(device);
    File cacheFolder = new File(cacheDir);
    File[] fs = cacheFolder.listFiles();
    if (fs == null)
      return;
    if (existingFolderNames == null || existingFolderNames.isEmpty()) {
      for (File f : fs) {
        if (f.exists() && f.isDirectory() && !".nomedia".equals(f.getName())) {
          FileUtils.DeleteFolder(f.getAbsolutePath(),null);
        }
      }
      return;
    }

    // Because names are yyyyMMddHHmmss, string order is time order, so folders at or after this
    // bound are kept even when they are not listed.
    String lastFolderName = existingFolderNames.get(existingFolderNames.size() - 1);
    for (File f : fs) {
      String fName = f.getName();
      if (f.exists() && f.isDirectory() && !".nomedia".equals(fName)&& fName.compareTo(lastFolderName) < 0) {
        if(!existingFolderNames.contains(fName)){
          FileUtils.DeleteFolder(f.getAbsolutePath(), NO_MEDIA_NAMES);
        }
        // A 1 ms pause after each older folder is examined spaces out the deletions.
        TimeUtils.sleep(1);
      }
    }

  }

  /**
   * Sorting here keeps thumbInfos in time order after every load; lock is taken before listeners,
   * while register and unregister only take listeners.
   */
  public void notifyListeners(List<ThumbInfo> ths) {
    synchronized (lock) {
      Collections.sort(ths, timeComparator);
      VLog.v("PlaybackMgr", "notify updateThumb ,size:" + ths.size());
      synchronized (listeners) {
        for (ThumbListener listener : listeners) {
          listener.onThumbsUpdated(ths);
        }
      }
    }
  }

  /**
   * Returns the index of the entry nearest to timeMillis, with ties going to the earlier one, or
   * Integer.MAX_VALUE when timeMillis is after the last entry or the list is empty.
   */
  public int findIndexByTime(long timeMillis) {
    ThumbInfo ti_lower = null;
    ThumbInfo ti_higher = null;
    int pos = -1;
    int currentIndex = -1;
    synchronized (lock) {
      for (ThumbInfo info : thumbInfos) {
        currentIndex++;
        if (timeMillis <= info.time) {
          ti_higher = info;
          pos = currentIndex;
          break;
        }
        ti_lower = info;
      }
    }
    if (ti_higher == null) {
      pos = Integer.MAX_VALUE;
    } else if (ti_lower != null) {
      // Example: times 1000, 3000, 5000 and timeMillis 1800 reach index 1, but 3000 is 1200 away
      // against 800 for 1000, so the result becomes 0.
      boolean higherCloser = Math.abs(ti_higher.time - timeMillis) < Math.abs(ti_lower.time - timeMillis);
      if (!higherCloser) {
        pos -= 1;
      }
    }
    return pos;
  }

  /**
   * timeStamp is in seconds, as formatFileTime expects, and names the group's start folder.
   */
  public void deleteThumbFolder(long timeStamp) {
    FileUtils.DeleteFolder(cacheDir + formatFileTime(timeStamp), NO_MEDIA_NAMES);
  }

  /**
   * Affects later calls to findNoDownThumbByTime, including those of a task already running, since
   * the loop reads getMaxPlayTime on each round.
   */
  public void setMaxPlayTime(long maxPlayTime) {
    this.maxPlayTime = maxPlayTime;
  }

}
