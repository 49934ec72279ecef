/*
 * Builds and launches share sheets for images, videos and text, mixing ShareSDK's OnekeyShare
 * dialog with installed apps that accept ACTION_SEND. A lazily created singleton receives a
 * context in init, which it keeps for package queries and for starting activities. It holds the
 * sorted target lists per MIME type, the last app chosen per media type, and a square entry whose
 * click goes through canShareNow into a video crop activity. The public entry points set one-shot
 * state (pendingDuration, shareFlag) just before a dialog is built; each dialog puts the last-used
 * app first when it is still listed, adds the other targets as custom logos, and is shown only
 * through a network check. Video targets that need compression are compressed first, with a
 * progress dialog posted to the UI handler, then receive an explicit intent.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cam.selvonia_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.compress.CompressListener;
import com.bririrex.app.sdk.bz.compress.VideoCompressor;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.ddsport.util.NameConverter;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.core.language.LanguageConfig;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.widget.dialog.TipDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 开放平台分享
 *
 */
public class ShareUtils implements Listener {
    /**
     * Resource type codes passed as resType. Code that records the last-used app treats any value
     * other than TYPE_IMAGE as video; TYPE_TEXT only changes the intent built in shareToApp and
     * sendMultipleToApp.
     */
    public static int TYPE_IMAGE = 0;
    public static int TYPE_VIDEO = 1;
    public static int TYPE_TEXT = 2;

    /**
     * Used both to query ACTION_SEND handlers and as the type of outgoing intents; loadShareApps
     * compares against them with equals to choose which all list to fill.
     */
    public static String MIME_IMAGE = "image/*";
    public static String MIME_VIDEO = "video/*";

    /**
     * Priority given to the square entry; it is never placed in the sorted lists and is added to
     * each dialog on its own.
     */
    public static int SQUARE_PRIORITY = 999999;

    /**
     * One share target: either an installed activity resolved for ACTION_SEND, or the square entry
     * built in init. Its natural order is descending priority, so Collections.sort puts the
     * highest-priority app first. equals is not overridden, so the contains checks in this class
     * match only the same instance.
     */
    public static class AppInfo implements Comparable {
        /**
         * 软件包名
         */
        public String packageName;
        /**
         * 处理分享的Activity类名
         */
        public String activityName;
        /**
         * 软件名称
         */
        public String label;
        /**
         * 软件图标
         */
        public Drawable icon;

        /**
         * Starts at -1 for every resolved app; sortAppsByPriority adds fixed boosts by package
         * prefix, so an app matching no prefix keeps -1 and sorts after any boosted one.
         */
        public int priority = -1;

        /**
         * Reversed comparison: the higher priority returns -1 and so comes earlier. Comparing
         * priority 899 against -1 gives -1, which puts the 899 app in front.
         */
        public int compareByPriority(AppInfo r) {
            if (priority > r.priority) {
                return -1;
            } else if (priority < r.priority) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compareTo(Object o) {
            // Raw Comparable, so the cast throws ClassCastException if the list being sorted ever
            // holds something other than an AppInfo.
            return compareByPriority((AppInfo) o);
        }

        @Override
        public String toString() {
            return "AppInfo [appPkgName=" + packageName + ", appLauncherClassName=" + activityName
                    + ", appShowName=" + label + ", appShowIcon=" + icon + "]";
        }
    }


    /**
     * Single instance shared by the whole app; all the share state below lives on it.
     */
    private static ShareUtils instance;

    /**
     * Targets left after removing packages in excludedPackages, taken from the loadShareApps
     * return value; image dialogs use imageApps unless GlobalConfig.isAlwaysEnabled is set.
     */
    private List<AppInfo> imageApps = new ArrayList<ShareUtils.AppInfo>();
    private List<AppInfo> videoApps = new ArrayList<ShareUtils.AppInfo>();

    /**
     * Every resolved target, excluded packages included. loadShareApps appends to these and never
     * clears them; video dialogs, shareFiles and the installed checks read them.
     */
    private List<AppInfo> allImageApps = new ArrayList<ShareUtils.AppInfo>();
    private List<AppInfo> allVideoApps = new ArrayList<ShareUtils.AppInfo>();

    /**
     * Last app the user picked for each media type; a dialog lists it first and skips it in the
     * main loop by activity name. Stays null until the first pick.
     */
    private AppInfo lastImageApp;
    private AppInfo lastVideoApp;
    /**
     * Entry whose click opens the crop flow; built in init and refreshed by msgArrival after a
     * language change.
     */
    private AppInfo squareApp;

    /**
     * Context from init, used for package queries, starting share intents and showing OnekeyShare,
     * so init must run before any other instance method.
     */
    private Context context;

    /**
     * ShareSDK platforms; showShareDialog and shareFiles hide every entry of allPlatforms so that
     * only the custom logos remain in the dialog.
     */
    private Platform[] platformCache;
    private Platform[] allPlatforms;

    /**
     * Held by loadShareApps while it fills and sorts the lists, and by shareFiles while it walks
     * them.
     */
    private Object lock = new Object();

    /**
     * Package names that the task body in init adds when the config supports those targets;
     * loadShareApps drops them from the filtered lists, comparing case-insensitively.
     */
    private List<String> excludedPackages = new ArrayList<String>();

    /**
     * One listener reused for every dialog; showShareDialog and shareFiles overwrite its files,
     * type and share target each time, so it reflects the dialog built most recently.
     */
    public ShareLogoListener logoListener;

    /**
     * Scratch list cleared and rebuilt by showShareDialog when shareFlag is 0.
     */
    private List<AppInfo> filteredApps = new ArrayList<ShareUtils.AppInfo>();

    /**
     * 进度条
     */
    private TipDialog progressDialog = null;

    /**
     * Duration handed in by shareFileWithDuration or shareFileWithFlag and consumed by the next
     * video share; -1 means none. It is reset to -1 once the video dialog is built, and when the
     * quality picker is shown it is read only after the user taps an item.
     */
    private long pendingDuration = -1;

    /**
     * Double-checked creation under the class lock, so first calls racing on several threads end
     * up with one instance.
     */
    public static ShareUtils getInstance() {
        if (instance == null) {
            synchronized (ShareUtils.class) {
                if (instance == null) {
                    instance = new ShareUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the context, creates the shared logo listener and prepares the square entry; every
     * later share call relies on the context kept here.
     */
    public void init(Context context) {
        this.context = context;
        logoListener = new ShareLogoListener(this.context);
        // Task body: fills the exclusion list, loads and sorts targets for both MIME types, and
        // fetches the ShareSDK platform list, falling back to an empty array when that list is
        // null so later loops need no extra check.
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object reqParams) {
                // Must come before the two loadShareApps calls below, which read excludedPackages
                // while filtering.
                if (GlobalConfig.supportsWechatShare()) {
                    excludedPackages.add("com.tencent.mm");
                }
                if (GlobalConfig.supportsWeiboShare()) {
                    excludedPackages.add("com.sina.weibo");
                }
                imageApps = loadShareApps(MIME_IMAGE);
                videoApps = loadShareApps(MIME_VIDEO);
                
                platformCache = new Platform[0];
                try{
	                 allPlatforms = ShareSDK.getPlatformList();  
                }catch (Exception e) {
                	VLog.e("ShareUtils", e);
                	allPlatforms = ShareSDK.getPlatformList(); 
				}
               
                if(allPlatforms == null) {
                	allPlatforms = new Platform[0]; 
                }
                
                return null;
            }

            @Override
            protected void doPost(Integer reqParams) {

            }
        };

        // The square entry has no package or activity name, so it never goes through shareToApp;
        // its click is handled by logoListener.
        squareApp = new AppInfo();
        squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
        squareApp.label = context.getString(R.string.upload_icon_name_square);
        squareApp.priority = SQUARE_PRIORITY;

        // 65537: 语言切换成功的消息
        LanguageConfig.getInstance().register(65537, this);
    }
    
    /**
     * Adds package-prefix boosts to priority in place, then sorts descending. In one pass a fresh
     * com.tencent.mobileqq app goes from -1 to 599, while com.tencent.mm matches its own earlier
     * test and goes from -1 to 899, so it sorts ahead. The com.youku test stands apart from the
     * else-if chain, which takes only the first matching prefix.
     */
    private void sortAppsByPriority(List<AppInfo> appInfos) {
        for(AppInfo appInfo : appInfos) {
            //最高优先级
            if (appInfo.packageName.startsWith("com.youku")) {
                // 优酷
                appInfo.priority += 1000;
            }
            //很常用的
            if (appInfo.packageName.startsWith("com.tencent.mm")) {
                // 微信
                appInfo.priority += 900;
            } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                // 新浪微博
                appInfo.priority += 800;
            } else if (appInfo.packageName.startsWith("com.qzone")) {
                // qq空间
                appInfo.priority += 700;
            } else if (appInfo.packageName.startsWith("com.tencent")) {
                // 其它腾讯
                appInfo.priority += 600;
            } else if (appInfo.packageName.startsWith("com.alibaba")) {
                // 阿里
                appInfo.priority += 500;
            } else if (appInfo.packageName.startsWith("im.yixin")) {
                // 易信
                appInfo.priority += 400;
            }


        }
        // 降序排列
        Collections.sort(appInfos);
    }
    
    /**
     * Resolves every ACTION_SEND handler for the MIME type into AppInfo objects under the lock.
     * Each goes unfiltered into the matching all list, and into the returned list only if its
     * package is not excluded; both lists are then sorted. The same AppInfo objects sit in both
     * lists. When the query yields null the method returns null, which is what the caller then
     * stores.
     */
    @SuppressWarnings("unchecked")
    private List<AppInfo> loadShareApps(String shareMime) {
        synchronized (lock) {
            List<AppInfo> installedInfos = new ArrayList<ShareUtils.AppInfo>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> infos = queryShareActivities(context, shareMime);
            if (infos == null) {
                return null;
            }
            // Labelled so the exclusion loop below can jump straight to the next resolved
            // activity.
            infoLoop: for (ResolveInfo info : infos) {
                String pkgName = info.activityInfo.packageName;
                AppInfo appInfo = new AppInfo();
                appInfo.packageName = pkgName;
                appInfo.activityName = info.activityInfo.name;
                appInfo.label = info.loadLabel(pm).toString();
                appInfo.icon = info.loadIcon(pm);
                // The all lists are filled before the exclusion check, so excluded apps still
                // appear there.
                if (shareMime.equals(MIME_IMAGE)) {
                    allImageApps.add(appInfo);
                } else if (shareMime.equals(MIME_VIDEO)) {
                    allVideoApps.add(appInfo);
                }

                for (String p : excludedPackages) {
                    if (p.equalsIgnoreCase(pkgName)) {
                        continue infoLoop;
                    }
                }
                installedInfos.add(appInfo);
            }
            if (shareMime.equals(MIME_IMAGE)) {
                sortAppsByPriority(allImageApps);
            } else if (shareMime.equals(MIME_VIDEO)) {
                sortAppsByPriority(allVideoApps);
            }
            
            sortAppsByPriority(installedInfos);
            return installedInfos;
        }
    }

    /**
     * Asks the package manager for activities that accept ACTION_SEND in the default category for
     * this MIME type; flags 0 adds no extra match filtering.
     */
    private List<ResolveInfo> queryShareActivities(Context context, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mime);
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Entry point for one file. A video with a cropped copy recorded by CropParam first shows a
     * two-item picker, original or cropped with each size, then opens the dialog for the chosen
     * URI; a video without one goes straight on. Other types skip the duration path and get the
     * platform-specific prefix added to the text.
     */
    public void shareFile(Context context, boolean silentShare, String content, final Uri fileUri,
        final int resType) {
        String topicTag = "";
        if (resType == TYPE_VIDEO) {
            final String croppedPath = CropParam.getCropPath(fileUri.toString());
            if (croppedPath != null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the original file and item 1 the cropped copy, in the same
                        // order as the items array below; the pending duration is cleared after
                        // either choice.
                        switch (which) {
                            case 0:
                                showShareDialogWithDuration(context, silentShare, content, fileUri,
                                    pendingDuration, resType);
                                pendingDuration = -1;
                                break;
                            case 1:
                                showShareDialogWithDuration(context, silentShare, content,
                                    Uri.parse(CropParam.toUriString(croppedPath)), pendingDuration, resType);
                                pendingDuration = -1;
                                break;
                        }
                    }
                };
                long orignalLen = new File(fileUri.toString().replace("file://", "")).length();
                long cropLen = new File(croppedPath).length();
                String[] items = new String[] {
                        String.format(context.getString(R.string.share_video_fhd),
                            FileUtils.showFileSize(orignalLen)),
                        String.format(context.getString(R.string.share_video_nd),
                            FileUtils.showFileSize(cropLen)), };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // setItems dismisses the dialog on a tap and passes the tapped index to the
                // listener as which.
                builder.setItems(items, listener);
                builder.show();
            } else {
                showShareDialogWithDuration(context, silentShare, content, fileUri, pendingDuration,
                    resType);
                pendingDuration = -1;
            }
        } else {
            // Only non-video shares get the BelteTix tag and source text prepended; video content is
            // passed unchanged.
            if (GlobalConfig.platform == GlobalConfig.AppPlatform.BelteTix) {
                topicTag = " #示例品牌#";
            }
            // For BelteTix the text becomes topic tag, then source tag, then content; on other
            // platforms content is passed as is.
            showShareDialog(context, silentShare, topicTag + (GlobalConfig.platform == GlobalConfig.AppPlatform.BelteTix ? " [来自@示例品牌] " : "") + content, fileUri,
                resType);
        }
    }

    /**
     * Stores the duration for the next video share before delegating; it reaches the square
     * listener only through showShareDialogWithDuration.
     */
    public void shareFileWithDuration(Context context, boolean silentShare, String content,
        final Uri fileUri, long duration, final int resType) {
        pendingDuration = duration;
        shareFile(context, silentShare, content, fileUri, resType);

    }
    
    /**
     * Also sets shareFlag, which the next showShareDialog reads once: 0 drops the square entry and
     * lists allVideoApps minus three packages, after which it goes back to 1.
     */
    public void shareFileWithFlag(Context context, boolean silentShare, String content,
            final Uri fileUri, long duration, final int resType, int flag) {
            pendingDuration = duration;
            shareFlag=flag;
            shareFile(context, silentShare, content, fileUri, resType);

        }

    /**
     * When the square feature is on, hands the duration to the square listener as a one-element
     * array, then builds the dialog.
     */
    private void showShareDialogWithDuration(Context context, boolean silentShare, String content,
        final Uri fileUri, long duration, int resType) {
        if (GlobalConfig.supportsOnroad()) {
            logoListener.durations = new long[]{duration};
        }
        showShareDialog(context, silentShare, content, fileUri, resType);
    }

    /**
     * Click handler for the square entry. Its public fields are assigned by showShareDialog or
     * shareFiles before the dialog shows; a click checks the share interval and login, then hands
     * the files to the crop activity.
     */
    public static class ShareLogoListener implements View.OnClickListener {
        public ArrayList<Uri> fileUris;
        public long[] durations;
        public OnekeyShare shareTarget;
        public Context context;
        public int resType;

        public ShareLogoListener(Context context) {
            this.context = context;
        }

        /**
         * Caps the list at 9 files with a toast, then sends the paths and durations to
         * ShareVideoCropActivity. Only TYPE_VIDEO starts the activity; for other types nothing
         * follows the cap. FLAG_ACTIVITY_NEW_TASK lets the stored context start an activity even
         * if it is not an Activity.
         */
        public void launchCropShare(View v) {

            Intent intent = null;
            // subList is a view on the old list, so its items are copied into a fresh list; with
            // 12 URIs the first 9 are kept.
            if (fileUris.size() > 9) {
                ToastUtils.showShort(MessageFormat.format(
                    context.getString(R.string.svr_sync_max_img), 9));
                List<Uri> items = fileUris.subList(0, 9);
                fileUris = new ArrayList<Uri>();
                fileUris.addAll(items);
            }

            // Paths come from the possibly trimmed list, while durations go out as last stored:
            // the one-entry array from showShareDialogWithDuration, or null if none was set.
            String[] textArray = new String[fileUris.size()];
            for (int index = 0; index < fileUris.size(); index++) {
                textArray[index] = fileUris.get(index).getPath();
            }

            if (resType == TYPE_VIDEO) {
                SdkContext.getInstance().eventStatistic
                    .addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_ONROAD_BEFORE));
                intent = new Intent(context, ShareVideoCropActivity.class);
                intent.putExtra("all_res_list", textArray);
                intent.putExtra("all_duration_list", durations);
                intent.putExtra("extra_video_share", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }


        /**
         * The crop flow starts only from the login callback; when the interval check in
         * canShareNow fails it returns false without reaching LoginGuard, so nothing is launched,
         * and the boolean result is not used here.
         */
        @Override
        public void onClick(View v) {
        	LoginGuard.LoginCallback loginCallback = new LoginGuard.LoginCallback() {              
                @Override
                public void onLoginResult(boolean state) { 
                    launchCropShare(v);
                }
            };
            canShareNow(VApplication.getApplication().curActivity,loginCallback);
        }
    }

    /**
     * Looks the package up in allVideoApps only, whatever the media type, and shows a toast when
     * it is absent.
     */
    public boolean isAppInstalled(AppInfo appInfo) {
        boolean supportPlatform = false;
        for (AppInfo app : allVideoApps) {
            if (app.packageName.equals(appInfo.packageName)) {
                supportPlatform = true;
                break;
            }
        }
        if(!supportPlatform) {
            ToastUtils.showShort(R.string.share_no_client);
        }
        return supportPlatform;
    }

    /**
     * Public wrapper that sends one file straight to the app, with no install check or
     * compression.
     */
    public void shareViaApp(final AppInfo appInfo, int resType, Uri fileUri, String content) {
        shareToApp(appInfo, resType, fileUri, content);
    }
    
    /**
     * Builds an explicit ACTION_SEND intent for the app's resolved activity. Images carry only the
     * stream, videos the stream and text, and text uses the wildcard type without a stream; any
     * other resType sends no type or extras. The stored context starts it, which needs
     * FLAG_ACTIVITY_NEW_TASK when it is not an Activity; CLEAR_TOP is added as well.
     */
    private void shareToApp(final AppInfo appInfo, int resType, Uri fileUri, String content) {
        VLog.v("ShareUtils", "shareThirdPlatform appInfo = " + appInfo + ", resType = " + resType + ", fileUri = " + fileUri + ", content = " + content);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        ComponentName componentName = new ComponentName(appInfo.packageName, appInfo.activityName);
        shareIntent.setComponent(componentName);
        if (resType == TYPE_IMAGE) {
            shareIntent.setType(MIME_IMAGE);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if(resType == TYPE_VIDEO) {
        	shareIntent.setType(MIME_VIDEO);
          shareIntent.putExtra(Intent.EXTRA_TEXT, content); 
          shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if(resType == TYPE_TEXT) {
        	shareIntent.setType("*/*");
           shareIntent.putExtra(Intent.EXTRA_TEXT, content); 
         }
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(shareIntent);
    }
    
    /**
     * 分享到指定应用，需要时先压缩视频
     * @param appInfo
     * @param resType
     * @param fileUri
     * @param filePath
     * @param content
     */
    public void shareToTargetApp(final AppInfo appInfo, int resType, Uri fileUri, String filePath, String content) {
        // Same package check as isAppInstalled against allVideoApps, but here a miss ends the call
        // after the toast.
        boolean supportPlatform = false;
        for (AppInfo app : allVideoApps) {
            if (app.packageName.equals(appInfo.packageName)) {
                supportPlatform = true;
                break;
            }
        }

        if(!supportPlatform){
            ToastUtils.showShort(R.string.share_no_client);
            return;
        }
        
        // When the file name marks it as needing compression, an existing compressed copy at the
        // target path is reused; otherwise compression starts and the share happens later from its
        // callbacks.
        if (NameConverter.needCompress(FileUtils.getFileName(filePath))) {
            final String croppedPath = VideoCompressor.getTargetPath(filePath, false);
            // No copy yet: compress asynchronously and return. onFinish shares the compressed file
            // and onError falls back to the original URI, both on the UI handler after closing the
            // progress dialog.
            if (!new File(croppedPath).exists()) {
                // Copied to a final local because fileUri can be reassigned below and the callback
                // needs the original value.
                final Uri originalUri = fileUri;
                VideoCompressor.getInstance(context).compress(filePath,
                        croppedPath,
                        new CompressListener() {
                            public void onStart(String id) {
                            	// Dialog work is posted to the global UI handler so it runs on
                            	// that handler's thread whatever thread the compressor calls back
                            	// on.
                            	VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                            		public void run() {
                            			VLog.v("ShareUtils", "onStart");
                            			progressDialog = TipDialog.create(VApplication.getApplication().curActivity, String.format(
                            					VApplication.getApplication().curActivity.getString(R.string.share_video_compressing), ""));
                            			progressDialog.setTimeout(10 * 60);
                            		}
                            	});
                            }

                            public void onFrameProgress(String path, int result, long totalFrames, long handledFrames, Object ext) {
                            }

                            public void onMessage(String path, String targetFile, String ex) {
                            }

                            public void onProgressChanged(final String targetFile, final int progress, Object ext) {
                            	VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                            		public void run() {
                                        VLog.v("ShareUtils", "onProgressChanged progress = " + progress);
                                        if(progressDialog != null){
                                            // Progress values above 100 are shown as 100%.
                                            progressDialog.setContent(String.format( VApplication.getApplication().curActivity.getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
                                        }
                                    }
                            	});
                            }

                            public void onFinish(final String targetFile) {
                                VLog.v("ShareUtils", "onFinish targetFile = " + targetFile);
                                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                    public void run() {
                                        if(progressDialog != null){
                                            progressDialog.dismiss();
                                        }
                                        // Shares the copy at the precomputed target path, not the
                                        // targetFile argument.
                                        Uri fileUri = Uri.parse(CropParam.toUriString(croppedPath));
                                        shareToApp(appInfo, resType, fileUri, content);
                                    }
                                });
                            }

                            public void onError(final String targetFile) {
                                VLog.v("ShareUtils", "onError targetFile = " + targetFile);
                                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                    public void run() {
                                        if(progressDialog != null){
                                            progressDialog.dismiss();
                                        }
                                        shareToApp(appInfo, resType, originalUri, content);
                                    }
                                });
                            }

                            public void onCancel(String id) {
                            }

                            // Always false, so the compressor is never asked to stop from here.
                            public boolean isCanceled() {
                                return false;
                            }

                        });
              return;
            } else {
                // Reuses the existing compressed copy; the plain share below then sends it.
                fileUri = Uri.parse(CropParam.toUriString(croppedPath));
            }
        }

        shareToApp(appInfo, resType, fileUri, content);
    }

    /**
     * Adds one app as a custom logo in the OnekeyShare dialog. On click it counts a pre-share
     * statistic for videos by package prefix, compresses the video if needed in the same way as
     * shareToTargetApp, sends the intent and records the app as last used for its media type. A
     * null app is ignored.
     */
    private void addFileShareLogo(final OnekeyShare share, final AppInfo appInfo, final String content, final Uri fileUri,
        final int resType) {
        if (appInfo == null) {
            return;
        }
        Bitmap iconBitmap = ImgUtils.drawableToBitmap(appInfo.icon);
        share.setCustomerLogo(iconBitmap, appInfo.label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VLog.v("ShareUtils", "fileUri.getPath() = " + fileUri.getPath());
                // Counted before the share is sent, one counter per prefix group; com.tencent.mm
                // is tested before com.tencent.mobileqq, so each package lands in one counter.
                if (resType == TYPE_VIDEO) {
                    if (appInfo.packageName.startsWith("com.tencent.mm")) {
                        SdkContext.getInstance().eventStatistic
                            .addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WECHAT_BEFORE));
                    } else if (appInfo.packageName.startsWith("com.tencent.mobileqq")) {
                        SdkContext.getInstance().eventStatistic
                            .addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_QQ_BEFORE));
                    } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                        SdkContext.getInstance().eventStatistic
                            .addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WEIBO_BEFORE));
                    } else {
                        SdkContext.getInstance().eventStatistic
                            .addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_OTHER_BEFORE));
                    }
                }
                // Only videos whose file name needs compression go this way; every other share
                // goes straight to shareViaApp.
                if (resType == TYPE_VIDEO && NameConverter.needCompress(FileUtils.getFileName(fileUri.getPath()))) {
                    final String croppedPath = VideoCompressor.getTargetPath(fileUri.getPath(), false);
                    if (!new File(croppedPath).exists()) {
                        VideoCompressor.getInstance(context).compress(fileUri.getPath(),
                            croppedPath, new CompressListener() {
                                public void onStart(String id) {
                                	VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                		public void run() {
                                		    VLog.v("ShareUtils", "onStart");
                                		    progressDialog = TipDialog.create(VApplication.getApplication().curActivity, String.format(
                                		            VApplication.getApplication().curActivity.getString(R.string.share_video_compressing), ""));
                                		    progressDialog.setTimeout(10 * 60);
                                		}
                                	});
                                }

                                public void onFrameProgress(String path, int result, long totalFrames, long handledFrames, Object ext) {
                                }

                                public void onMessage(String path, String targetFile, String ex) {
                                }

                                public void onProgressChanged(final String targetFile, final int progress, Object ext) {
                                	VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                		public void run() {
                                		    VLog.v("ShareUtils", "onProgressChanged progress = " + progress);
                                                        if(progressDialog != null){
                                                            progressDialog.setContent(String.format( VApplication.getApplication().curActivity.getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
                                                        }
                                		}
                                	});
                                }

                                public void onFinish(final String targetFile) {
                                    VLog.v("ShareUtils", "onFinish targetFile = " + targetFile);
                                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                        public void run() {
                                            if(progressDialog != null){
                                                progressDialog.dismiss();
                                            }
                                            Uri fileUri = Uri.parse(CropParam.toUriString(croppedPath));
                                            shareViaApp(appInfo, resType, fileUri, content);
                                        }
                                    });
                                }

                                public void onError(final String targetFile) {
                                    VLog.v("ShareUtils", "onError targetFile = " + targetFile);
                                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                        public void run() {
                                            if(progressDialog != null){
                                                progressDialog.dismiss();
                                            }
                                            // On failure the original fileUri captured from the
                                            // method parameters is shared.
                                            shareViaApp(appInfo, resType, fileUri, content);
                                        }
                                    });
                                }

                                public void onCancel(String id) {
                                }

								@Override
								public boolean isCanceled() { 
									return false;
								}

                            });
                    } else {
                        // An existing compressed copy is sent at once, with no progress dialog.
                        shareToApp(appInfo, resType, Uri.parse(CropParam.toUriString(croppedPath)), content);
                    }
                } else {
                    shareViaApp(appInfo, resType, fileUri, content);
                }
                // Recorded right after the share is started, even while compression is still
                // running, so the next dialog lists this app first; text shares also update
                // lastVideoApp.
                if (resType == TYPE_IMAGE) {
                    lastImageApp = appInfo;
                } else {
                    lastVideoApp = appInfo;
                }
                // Counts a pick event for the two package prefixes; the returns only end the
                // handler early, as nothing follows them.
                if (appInfo.packageName.startsWith("com.tencent.mm")) {
                    SdkContext.getInstance().eventStatistic.onEvent("weixinVideo");
                    return;
                } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                    SdkContext.getInstance().eventStatistic.onEvent("weiboVideo");
                    return;
                }

            }
        });
    }
    
    /**
     * Read once by showShareDialog: the default 1 builds the normal dialog, while 0 from
     * shareFileWithFlag builds the filtered video list and is set back to 1 in that same call.
     */
    private int shareFlag = 1;
    
    /**
     * Builds a OnekeyShare dialog for one file. It may add the square entry, hides ShareSDK
     * platforms for video or whenever isAlwaysEnabled, sets text, paths and a callback that logs
     * and counts completions, adds the last-used app and then the other targets, and finally shows
     * the dialog through a network check.
     */
    private void showShareDialog(Context context, boolean silentShare, String content, final Uri fileUri, final int resType) {
        VLog.v("ShareUtils", "showShareInner GlobalConfig.isSupportShareSquare() = " + GlobalConfig.supportsOnroad() + ", flag = " + shareFlag);
        final OnekeyShare share = new OnekeyShare();
        // The square entry is skipped when shareFlag is 0; otherwise logoListener is pointed at
        // this dialog and its single file.
        if (shareFlag !=0 && GlobalConfig.supportsOnroad()) {
            logoListener.fileUris = new ArrayList<Uri>();
            logoListener.fileUris.add(fileUri);
            logoListener.shareTarget = share;
            logoListener.resType = resType;
            share.setCustomerLogo(ImgUtils.drawableToBitmap(squareApp.icon), squareApp.label, logoListener);
        }
        
        // Hiding every ShareSDK platform leaves only the custom logos added below.
        if (resType == TYPE_VIDEO || GlobalConfig.isAlwaysEnabled()) {
            if(allPlatforms != null) {
            	for (Platform pt : allPlatforms) {
            		share.addHiddenPlatform(pt.getName());
            	}
            } 
        }
        
        share.disableSSOWhenAuthorize();
        share.setText(content);
        // One encoded path serves as both image and file path; getEncodedPath returns it still
        // percent-encoded.
        share.setImagePath(fileUri.getEncodedPath());
        share.setFilePath(fileUri.getEncodedPath());
        // Only logs and counts events for the platform names checked below, split into video and
        // other types; no dialog state changes here.
        share.setCallback(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                VLog.i("ShareUtils", "分享成功" + platform.getName());
                VLog.i("ShareUtils", "分享的资源" + stringObjectHashMap.toString());
                if (resType == TYPE_VIDEO) {
                    if (platform.getName().equals("Wechat") || platform.getName().equals("WechatMoments")) {
                        SdkContext.getInstance().eventStatistic.onEvent("weixinVideo");
                    } else if (platform.getName().equals("SinaWeibo")) {
                        SdkContext.getInstance().eventStatistic.onEvent("weiboVideo");
                    }
                } else {
                    if (platform.getName().equals("Wechat") || platform.getName().equals("WechatMoments")) {
                        SdkContext.getInstance().eventStatistic.onEvent("weixinImg");
                    } else if (platform.getName().equals("SinaWeibo")) {
                        SdkContext.getInstance().eventStatistic.onEvent("weiboImg");
                    }
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                VLog.i("ShareUtils", "分享错误" + platform.getName());

            }

            @Override
            public void onCancel(Platform platform, int i) {
                VLog.i("ShareUtils", "分享取消" + platform.getName());
            }

        });
        share.setSilent(silentShare);

            // The last-used app goes first. With isAlwaysEnabled it must be in allImageApps,
            // otherwise in imageApps; the labelled break ends the block once it is added. contains
            // compares identity, so a stored pick counts only while it is the same object held in
            // the list.
            image: if (resType == TYPE_IMAGE) {
                if (GlobalConfig.isAlwaysEnabled() && allImageApps.contains(lastImageApp)) {
                    addFileShareLogo(share, lastImageApp, content, fileUri, resType);
                    break image;
                } else if (imageApps.contains(lastImageApp)) {
                    addFileShareLogo(share, lastImageApp, content, fileUri, resType);
                    break image;
                }
            } else {
                // Videos always check the last pick against allVideoApps.
                if (allVideoApps.contains(lastVideoApp)) {
                    addFileShareLogo(share, lastVideoApp, content, fileUri, resType);
                }
            }
            
            // shareFlag 为 0 时只列出微信、微博、QQ以外的视频应用，且只生效一次
            if(shareFlag==0){
                // Applies to any resType and draws from allVideoApps; the three packages are
                // compared with exact equals, not by prefix.
                Iterator<AppInfo> iterator = allVideoApps.iterator();
                filteredApps.clear();
                while (iterator.hasNext()) {
                    AppInfo appinfo = iterator.next();
                    if (!appinfo.packageName.equals("com.tencent.mm")) {
                      if (!appinfo.packageName.equals("com.sina.weibo")) {
                            if (!appinfo.packageName.equals("com.tencent.mobileqq")) {
                                filteredApps.add(appinfo);
                            }
                        }
                    }
                }
                for (AppInfo ai : filteredApps) {
                    addFileShareLogo(share, ai, content, fileUri, resType);
                }
                // Set back so the next dialog is the normal one.
                shareFlag=1;
            }else{
                // The image source list follows the same isAlwaysEnabled choice as the last-used
                // check; every other type uses allVideoApps. The last-used app is skipped by
                // activity name since it was added above.
                for (AppInfo ai : (resType == TYPE_IMAGE ? (GlobalConfig.isAlwaysEnabled() ? allImageApps : imageApps) : allVideoApps)) {
                    if (resType == TYPE_IMAGE && lastImageApp != null && ai.activityName.equals(lastImageApp.activityName)) {
                        continue;
                    } else if(resType == TYPE_VIDEO && lastVideoApp != null && ai.activityName.equals(lastVideoApp.activityName)) {
                        continue;
                    }

                    // com.instagram.android is left out of video dialogs only when the config asks
                    // for it.
                    if (GlobalConfig.hidesInstagram() && resType == TYPE_VIDEO) {
                        if ("com.instagram.android".equalsIgnoreCase(ai.packageName)) {
                            continue;
                        }
                    }

                    addFileShareLogo(share, ai, content, fileUri, resType);
                }
            }
            // The dialog is shown from the network callbacks: onPreConn shows it at once when
            // connected and otherwise shows a waiting tip, while onConnectResult closes all tip
            // dialogs and shows the dialog on success or toasts on failure.
            SdkContext.getInstance().networkDelegate.networkManager.checkInternetConnection(new NetworkConnectListener() {
                @Override
                public void onConnectResult(boolean isSuccess, boolean detect) { 
                    TipDialog.dismissAll();
                    if (isSuccess) {
                        share.show(ShareUtils.this.context);
                    }else{ 
                        ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                    }
                }

                @Override
                public boolean onPreConn(boolean isConnect, boolean isManual) {
                    // For the two custom platforms above API level 28, a missing connection still
                    // shows the dialog, with a toast, and returns true as if connected.
                    if(!isConnect && Build.VERSION.SDK_INT > 28 && (GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_selvonia_app || GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_gacgroup_app)) {
                        ToastUtils.showShort(R.string.sim_no_network_tip);
                        share.show(ShareUtils.this.context);
                        return true;
                    }

                    if(isConnect)
                        share.show(ShareUtils.this.context);
                    else{
                        String msg = context.getString(R.string.comm_con_wait_internet_switch);
                        TipDialog.create(context, msg).setTimeout(25);
                    }

                    return isConnect;
                }

                @Override
                public boolean onConnecting() {
                    return false;
                }

                @Override
                public void onException(int exceptionType) {

                }
            });
    }

    /**
     * Rate limit plus login check. Elapsed seconds since the stored last share time are compared
     * with the service's span: a share 40 s ago against a 100 s span leaves 60 s, formatted from
     * 60000 ms into a toast, and returns false. Once the span has passed, the result comes from
     * LoginGuard.checkLogin, which is given the callback.
     */
    public static boolean canShareNow(Activity act, LoginGuard.LoginCallback loginCallback){
    	// The stored value is cast to Long; with nothing stored the default 0 makes the span the
    	// whole epoch time, so a first share passes the interval check.
    	long lastShareTime = (Long) PreferenceStore.get("onroad_share_last_time_taglong", 0l);
        long curTime = System.currentTimeMillis();
        long span = (curTime - lastShareTime)/1000;
        long expectSpan = SdkContext.getInstance().onRoadShareService.getShareSpan();
        if (span < expectSpan) {
            long mills = (expectSpan - span) * 1000;
            String formatTime = TimeUtils.formatDurationTime(mills);
            ToastUtils.showShort(String.format(
                    VApplication.getContext().getString(R.string.onroad_msg_share_timespan_hint),
                    formatTime));
            return false;
        }

        return LoginGuard.checkLogin(act,loginCallback);  
    }

    /**
     * On the language-change message registered in init, reloads the square icon and label so
     * later dialogs show the new language; returns false in every case.
     */
    @Override
    public boolean msgArrival(int msgId, Object msgObj) {
        if (msgId == 65537 && squareApp != null) {
            squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
            squareApp.label = context.getString(R.string.upload_icon_name_square);
        }
        return false;
    }

    /**
     * Multi-file variant of showShareDialog: the square entry gets the whole URI list, all
     * ShareSDK platforms are always hidden and targets come from the unfiltered all lists. It has
     * no shareFlag, topic tag or duration handling, and sets neither text nor a ShareSDK callback.
     */
    public void shareFiles(Context context, boolean silentShare, String content,
        final ArrayList<Uri> fileUris, final int resType) {
        final OnekeyShare share = new OnekeyShare();
        if(GlobalConfig.supportsOnroad()) {
            logoListener.fileUris = fileUris;
            logoListener.shareTarget = share;
            logoListener.resType = resType;
            share.setCustomerLogo(ImgUtils.drawableToBitmap(squareApp.icon), squareApp.label, logoListener);
        }
        
        if(allPlatforms!= null) {
        	for (Platform pt : allPlatforms) {
        		share.addHiddenPlatform(pt.getName());
        	}
        }
      
        share.setSilent(silentShare);

        // Walks the target lists under the same lock loadShareApps holds while filling them.
        synchronized (lock) {
            image: if (resType == TYPE_IMAGE) {
                if (allImageApps.contains(lastImageApp)) {
                    addMultiFileShareLogo(share, lastImageApp, content, fileUris, resType);
                    break image;
                }
            } else {
                if (allVideoApps.contains(lastVideoApp)) {
                    addMultiFileShareLogo(share, lastVideoApp, content, fileUris, resType);
                }
            }
            // The last-used app was already added above, so it is skipped by activity name here.
            for (AppInfo ai : (resType == TYPE_IMAGE ? allImageApps : allVideoApps)) {
                if (resType == TYPE_IMAGE && lastImageApp != null && ai.activityName.equals(lastImageApp.activityName)) {
                    continue;
                } else if(resType == TYPE_VIDEO && lastVideoApp != null && ai.activityName.equals(lastVideoApp.activityName)) {
                    continue;
                }

                // Here com.instagram.android is hidden for both images and videos, unlike in the
                // single-file dialog.
                if (GlobalConfig.hidesInstagram() && (resType == TYPE_VIDEO || resType == TYPE_IMAGE)) {
                    if ("com.instagram.android".equalsIgnoreCase(ai.packageName)) {
                        continue;
                    }
                }

                addMultiFileShareLogo(share, ai, content, fileUris, resType);
            }
        }

        // Same network-gated display as in showShareDialog, without the special case for the
        // custom platforms.
        SdkContext.getInstance().networkDelegate.networkManager.checkInternetConnection(new NetworkConnectListener() {
            @Override
            public void onConnectResult(boolean isSuccess, boolean detect) {
                TipDialog.dismissAll();
                if (isSuccess) {
                    share.show(ShareUtils.this.context);
                }else{
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                }
            }

            @Override
            public boolean onPreConn(boolean isConnect, boolean isManual) {
                if(isConnect)
                    share.show(ShareUtils.this.context);
                else{
                    String msg = context.getString(R.string.comm_con_wait_internet_switch);
                    TipDialog.create(context, msg).setTimeout(25);
                }
                return isConnect;
            }


            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onException(int exceptionType) {

            }
        });
    }

    /**
     * Adds one app to a multi-file dialog; its click sends every URI at once and records the app
     * as last used for its media type. A null app is ignored.
     */
    private void addMultiFileShareLogo(final OnekeyShare share, final AppInfo appInfo, final String content, final ArrayList<Uri> fileUris,
        final int resType) {
    	if (appInfo == null) {
    		return;
    	}
        name: {
            Bitmap iconBitmap = ImgUtils.drawableToBitmap(appInfo.icon);
            share.setCustomerLogo(iconBitmap, appInfo.label,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sent before recording, so the last-used app changes only if
                        // startActivity returns without throwing.
                        sendMultipleToApp(appInfo, resType, fileUris, content);
                        if (resType == TYPE_IMAGE) {
                            lastImageApp = appInfo;
                        } else {
                            lastVideoApp = appInfo;
                        }
                        if (appInfo.packageName.startsWith("com.tencent.mm")) {
                            SdkContext.getInstance().eventStatistic.onEvent("weixinVideo");
                            return;
                        } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                            SdkContext.getInstance().eventStatistic.onEvent("weiboVideo");
                            return;
                        }

                    }
                });
        }
    }


    /**
     * Explicit ACTION_SEND_MULTIPLE intent: EXTRA_STREAM carries the whole URI list for images and
     * videos, while text shares carry only the text. Only FLAG_ACTIVITY_NEW_TASK is set here.
     */
    private void sendMultipleToApp(AppInfo appInfo, int resType, ArrayList<Uri> fileUris, String content)  {

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ComponentName componentName = new ComponentName(appInfo.packageName, appInfo.activityName);
        shareIntent.setComponent(componentName);
        if (resType == TYPE_IMAGE) {
        	shareIntent.setType(MIME_IMAGE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else if(resType == TYPE_VIDEO) {
        	shareIntent.setType(MIME_VIDEO);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else if(resType == TYPE_TEXT) {
        	shareIntent.setType("*/*");
           shareIntent.putExtra(Intent.EXTRA_TEXT, content); 
         }
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }
}
