/*
 * Holds app-wide settings in public static fields and fills them in once at startup. init guesses
 * the market from the device time zone and runs preference, core, module and SDK setup. It then
 * reads key/value settings from the custom_make_cfg asset to pick an AppPlatform constant, set
 * debug and embedding flags, and narrow the platform's languages. The is and supports methods
 * answer feature questions from the chosen platform, fixed platform lists and FunctionUtils
 * lookups, so they reflect the asset only after init has run. All state is unsynchronised static
 * fields that any caller can also overwrite.
 */
package com.bririrex.app.sdk;

import android.content.Context;

import com.bririrex.app.sdk.bz.modules.init.ModuleInitializer;
import com.bririrex.app.sdk.bz.usermgr.UserManager;
import com.bririrex.app.sdk.core.language.CoreInitializer;
import com.bririrex.app.sdk.core.language.LanguageConfig;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.sdk.remote.config.RemoteConfig;
import com.bririrex.app.sdk.remote.client.startup.SdkStarter;
import com.bririrex.app.sdk.player.DebugFlags;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * 全局参数配置类
 *
 */
public class GlobalConfig {
    /**
     * Set by init from the release_type property: true when that property is empty or equals
     * "debug" in any case. If the asset cannot be read it keeps its field default, false.
     */
    public static boolean debugBuild;
    /**
     * Read from the preference key app_debug_mode_tagboolean. The default is debugBuild, so a
     * build with no stored value starts in debug mode exactly when debugBuild is true.
     */
    public static boolean debugMode;

    public static boolean isTestBuild;
    /**
     * Nothing in this class sets this; when true, getBetaAppId adds the _beta suffix.
     */
    public static boolean beta;
    /**
     * Set by init from the developers property, case-insensitive "true". It is copied into the
     * DebugFlags developer switches and into RemoteConfig.developer.
     */
    public static boolean developer;
    // 是否代表外销
    public static boolean overseas = true;
    // 海外服务器开关
    public static boolean foreignServer = true;
    public static boolean defaultEnabled = true;
    public static boolean debugLog = false;
    public static boolean cloudEnabled = false;
    public static String defaultPassword = "1234567890";
    public static boolean defaultOn = true;
    public static int configVersion = 1;
    public static boolean isJacApp = false;
    /**
     * Left empty unless init's mfg branch names a host package. Of the embedded branches, only
     * sdk_app leaves it empty.
     */
    public static String packageName = "";
    public static int initialIndex = -1;
    /** The camera's address on its own Wi-Fi; the system property bririrex.camera_host points it elsewhere. */
    public static String cameraHost = System.getProperty("bririrex.camera_host", "193.168.0.1");
    /** The address the internet check fetches (setting bririrex.probe_url). */
    public static String internetProbeUrl = System.getProperty("bririrex.probe_url", "https://www.baidu.com");

    /**
     * Read from the length_unit_tagint preference at the end of init. Only 0 and 1 have meaning: a
     * stored 2 makes both isMetricUnit and isImperialUnit return false.
     */
    private static int lengthUnit = 0;// 0:公制，1：英制

    /**
     * One constant per branded build. Each carries a server-side app id, its allowed UI languages,
     * a locale and the prefix list handed to it. init picks one constant and may change its id,
     * languages and locale in place.
     */
    public enum AppPlatform {
        BelteTix("camera_app_android", new String[]{"zh_CN"}, null, new String[]{"*"}),
        /**
         * These constants share the appPrefixes array object itself, so a change to one of its
         * elements is seen by every platform that uses it.
         */
        BelteTix_Car("camera_app_android_car", new String[]{"zh_CN"}, null, appPrefixes),
        Youmera("camera_app_android_youmera", new String[]{"en_US"}, null, appPrefixes),
        Autoculus("camera_app_android_autoculus", new String[]{"en_US"}, null, appPrefixes),
        Custom_DOD("camera_app_android_dod", new String[]{"en_US"}, null, new String[]{"*"}),
        Custom_eroad("camera_app_android_eroad", new String[]{"en_US"}, null, new String[]{"vyou_", "lifeng_"}),
        Custom_NE("camera_app_android_nine_eagles", new String[]{"zh_CN"}, null, new String[]{"ne_", "fpv_"}),
        Custom_kupai("camera_app_android_kupai", new String[]{"zh_CN"}, null, new String[]{"skyworth_"}),
        Custom_philips("camera_app_android_philips", new String[]{"zh_CN"}, null, new String[]{"philips_"}),
        Custom_roadeyes("camera_app_android_roadeyes", new String[]{"en_US"}, null, new String[]{"roadeyes_", "vyou_"}),
        Custom_volvo("camera_app_android_volvo", new String[]{"zh_CN"}, null, new String[]{"volvo_"}),
        Custom_gazer("camera_app_android_gazer", new String[]{"ru_RU"}, null, new String[]{"vyou_", "wi-fi_"}),
        Custom_trendvision("camera_app_android_trendvision", new String[]{"ru_RU"}, null, new String[]{"vyou_", "wi-fi_", "wifi_"}),
        Custom_jac_app("camera_app_android_jac_app", new String[]{"zh_CN"}, null, new String[]{"*"}),
        Custom_ami_app("camera_app_android_ami_app", new String[]{"zh_CN"}, null, new String[]{"*"}),
        Custom_tuhu_app("camera_app_android_tuhu_app", new String[]{"zh_CN"}, null, new String[]{"*"}),
        Custom_suning_app("camera_app_android_suning_app", new String[]{"zh_CN"}, null, new String[]{"vyou_", "beltetix_", "wi-fi_", "wifi_"}),
        Custom_sdk_app("camera_app_android_sdk_app", new String[]{"zh_CN"}, null, new String[]{"*"}),
        Custom_cre_app("camera_app_android_sdk_app", new String[]{"zh_CN"}, null, new String[]{"*"}),
        Custom_selvonia_app("camera_app_android_selvonia_app", new String[]{"zh_CN"}, null, new String[]{"yxyt_"}),
        Custom_gacgroup_app("camera_app_android_gacgroup_app", new String[]{"zh_CN"}, null, new String[]{"ghac_", "gac_"});

        /**
         * Not final: setAppId changes it on the shared enum constant, and the new id lasts for the
         * rest of the process.
         */
        private String appId;
        public String[] languages;
        public Locale locale;
        public String[] prefixes;

        /**
         * Every constant passes null for the locale, so each starts with
         * GlobalConfig.defaultLocale. The constructor reads appPrefixes and defaultLocale, which
         * are declared above the platform field so they are already set when GlobalConfig's static
         * setup first touches this enum.
         */
        private AppPlatform(String appId, String[] languages, Locale locale, String[] prefixes) {
            this.appId = appId;
            // Null or empty languages mean all supported languages; init may narrow them later
            // from the lan property.
            if (languages == null || languages.length == 0) {
                ArrayList<String> allLanguages = LanguageConfig.getSupportedLanguages();
                this.languages = allLanguages.toArray(new String[allLanguages.size()]);
            } else {
                this.languages = languages;
            }
            if (locale == null) {
                this.locale = defaultLocale;
            } else {
                this.locale = locale;
            }
            this.prefixes = prefixes;
        }

        /**
         * 设置App Id
         */
        private void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * Uses the current appId, including any suffix init added. For example, BelteTix under
         * mfg=beltetix with beta true gives camera_app_android_overseas_beta.
         */
        public String getBetaAppId() {
            if (beta){
                return appId + "_beta";
            } else {
                return appId;
            }
        }

        public String getAppId() {
            return appId;
        }
    }

    /**
     * Shared by BelteTix_Car, Youmera and Autoculus. It is a final reference but a mutable array.
     */
    public static final String[] appPrefixes = new String[]{"vyou_", "philips_", "lifeng_", "ne_", "fpv_", "skyworth_", "fq01_",
            "roadeyes_", "volvo_", "dvr_", "wi-fi_", "wifi_", "kekejl_", "iov_", "beltetix_"};

    /**
     * Starts true and is never changed in this class.
     */
    public static boolean isReady = true;
    /**
     * Computed once, when the class loads, from every supported language. A lan setting in init
     * changes platform.locale, not this field.
     */
    public static Locale defaultLocale = LanguageConfig.getLocale(LanguageConfig.getSupportedLanguages());
    // App平台
    public static AppPlatform platform = AppPlatform.BelteTix;
    /**
     * Cleared only for eroad, dod, ne, cameranow, fpvcam and ddp_car. No branch sets it back to
     * true.
     */
    public static boolean sdkSupported = true;
    /**
     * Starts true but is recomputed by init. It becomes false unless app_platform is exactly
     * "pad", and keeps true only if the asset cannot be read.
     */
    public static boolean isPad = true; //默认都为pad

    /**
     * Null until init reads the asset. After that it is "landspace", "portrait" or empty.
     */
    public static String orientation;

    public static boolean isMetricUnit() {
        return lengthUnit == 0;
    }

    public static boolean isImperialUnit() {
        return lengthUnit == 1;
    }

    public static boolean isAlwaysSupported() {
        return true;
    }

    /**
     * DeviceModeConfig.appType is 1 only for jac_app. ami_app sets 2, so for that build this
     * method and isAppTypeZero both return false.
     */
    public static boolean isAppTypeOne() {
        return DeviceModeConfig.appType == 1;
    }

    public static boolean isAppTypeZero() {
        return DeviceModeConfig.appType == 0;
    }

    public static boolean isJacPlatform() {
        return platform == AppPlatform.Custom_jac_app;
    }

    /**
     * Tries two checks in turn. First, a China Standard Time display name counts as mainland
     * unless the zone id is one of the Hong Kong, Macau or Taipei ids. If the display name
     * differs, it falls back to a fixed list of mainland zone ids and spellings, because devices
     * report different ids for the same zone.
     */
    private static boolean isChinaTimezone() {
        String name=TimeZone.getDefault().getDisplayName(Locale.SIMPLIFIED_CHINESE);//获取中国时区返回"中国标准时间"，而不是"GMT+0800"
        String id = TimeZone.getDefault().getID();//获取时区id，比如中国获取的是"Asia/Shanghai"

        // Logs both values so a wrong market guess can be traced from the log.
        VLog.e("GlobalConfig", name+" "+id);
        //id可能不是"Asia/Shanghai"，乱传不同系统中的是时区id值不是固定的如“Asia/Bei_Jing”
        if("中国标准时间".equals(name)) {
            if("Hongkong".equals(id) || "Asia/Hong_Kong".equals(id) || "Asia/Macao".equals(id) || "Asia/Macau".equals(id) || "Asia/Taipei".equals(id)){
                //特殊地区不算
                return false;
            }
            return true;
        } else {
            //自己挑出的判断条件
            return "Asia/Chongqing".equals(id) || "Asia/Chungking".equals(id) || "Asia/Harbin".equals(id) || "Asia/Kashgar".equals(id) || "Asia/Shanghai".equals(id)
                    || "Asia/Urumqi".equals(id) || "PRC".equals(id) || "CTT".equals(id) || "Asia/BeiJing".equals(id) || "Asia/Beijing".equals(id)
                    || "Asia/Bei_Jing".equals(id)  || "Asia/Bei_jing".equals(id) || "BeiJing".equals(id) || "Beijing".equals(id) || "Bei_Jing".equals(id)
                    || "Bei_jing".equals(id);
        }
    }

    public static void setLengthUnit(int unit) {
        lengthUnit = unit;
    }

    /**
     * A null context returns before anything is set, so every field keeps its default. The
     * PreferenceStore.init call must stay ahead of the PreferenceStore.get calls below, and the
     * asset is parsed only after the module and SDK setup has been started.
     */
    public static void init(Context context) {
        if (context == null){
            return;
        }
        //如果时区在中国标准时间，就是中国，如果不在就是外国
        if (isChinaTimezone()){
            overseas = false;
            foreignServer = false;
        } else {
            overseas = true;
        }

        PreferenceStore.init(context);
        CoreInitializer.init(context);
        ModuleInitializer.init(context);
        SdkStarter.start();
        String custom = "custom_make_cfg";
        String mfg = "";
        String lan = "";
        String release = "";
        String dev = "";
        String app_platform = "";
        String app_oriention = "";
        InputStream is = null;
        // If the asset is missing or cannot be parsed, the catch only logs the error. platform,
        // the language settings, the debug flags and isPad then all keep their current values.
        try {
            is = context.getAssets().open(custom);
            Properties p = new Properties();
            p.load(is);
            // getProperty returns null for an absent key, so each value below is checked with
            // StringUtils.isEmpty before it is compared.
            mfg = p.getProperty("mfg");
            lan = p.getProperty("lan");
            release = p.getProperty("release_type");
            dev = p.getProperty("developers");
            app_platform = p.getProperty("app_platform");
            app_oriention = p.getProperty("app_oriention");

            if (StringUtils.isEmpty(mfg)){
                mfg = "ddp";
            }
            if (StringUtils.isEmpty(lan)){
                lan = "dft";
            }
            isPad = StringUtils.isEmpty(app_platform) ? false : app_platform.equals("pad");
            // mfg was already given a default above, so only app_oriention decides the result. An
            // unknown value, or a differently spelled one such as "landscape", gives an empty
            // string.
            orientation = StringUtils.isEmpty(mfg) ? "" :
                    (("landspace".equals(app_oriention)) ? "landspace":
                            (( "portrait".equals(app_oriention) ? "portrait" : "" )));

            developer = StringUtils.isEmpty(dev) ? false : dev.equalsIgnoreCase("true");
            debugBuild = StringUtils.isEmpty(release) ? true : release.equalsIgnoreCase("debug");
            // Casts the stored object straight to boolean, so the value stored under this key has
            // to be a Boolean.
            debugMode = (boolean) PreferenceStore.get("app_debug_mode_tagboolean", debugBuild);
            DebugFlags.debug = debugBuild;
            DebugFlags.showDevInfo = developer;
            DebugFlags.devLog = developer;
            DebugFlags.devTools = developer;
            DebugFlags.setDeveloper(developer);
            RemoteConfig.developer = developer;

            DebugFlags.traceEnabled = false;

            // Compares mfg by exact, case-sensitive equality. An unlisted value changes no field
            // here and leaves the current platform. Branches that reuse a constant, such as
            // cameranow and fpvcam with Custom_NE, overwrite that constant's app id instead.
            if (mfg.equals("ddp") || mfg.equals("beltetix")) {
                platform = AppPlatform.BelteTix;
                // The ddp and beltetix builds turn off SyncConfig; no other branch here touches
                // it.
                SyncConfig.enabled = false;
                if(mfg.equals("beltetix")){
                    // Forces the overseas market whatever the time zone said. The id becomes
                    // camera_app_android_overseas; because the suffix is added to the current id,
                    // each further run of init adds it again.
                    overseas = true;
                    platform.setAppId(platform.getAppId() + "_" + "overseas");
                }
            } else if(mfg.equals("youmera") || mfg.equals("youmera_neutral")){
                platform = AppPlatform.Youmera;
                overseas = true;
                if(mfg.equals("youmera_neutral")){
                    platform.setAppId(platform.getAppId() + "_" + "neutral");
                }
            } else if(mfg.equals("autoculus")){
                platform = AppPlatform.Autoculus;
            } else if(mfg.equals("jwd")){
                platform = AppPlatform.Custom_philips;
            } else if(mfg.equals("eroad")){
                platform = AppPlatform.Custom_eroad;
                sdkSupported = false;
            } else if(mfg.equals("dod")){
                platform = AppPlatform.Custom_DOD;
                sdkSupported = false;
            } else if(mfg.equals("ne")){
                platform = AppPlatform.Custom_NE;
                sdkSupported = false;
            } else if(mfg.equals("cameranow")){
                platform = AppPlatform.Custom_NE;
                platform.setAppId("camera_app_android_cameranow");
                sdkSupported = false;
            } else if(mfg.equals("fpvcam")){
                platform = AppPlatform.Custom_NE;
                platform.setAppId("camera_app_android_fpvcam");
                sdkSupported = false;
            } else if(mfg.equals("kupai")){
                platform = AppPlatform.Custom_kupai;
            } else if(mfg.equals("roadeyes")){
                platform = AppPlatform.Custom_roadeyes;
                overseas = true;
                foreignServer = true;
            } else if(mfg.equals("volvo")){
                platform = AppPlatform.Custom_volvo;
            } else if(mfg.equals("gazer")){
                platform = AppPlatform.Custom_gazer;
            } else if(mfg.equals("trendvision")){
                platform = AppPlatform.Custom_trendvision;
            } else if(mfg.equals("ddp_car")){
                platform = AppPlatform.BelteTix_Car;
                sdkSupported = false;
            } else if(mfg.equals("jac_app")){
                // The embedded-host branches set every DeviceModeConfig host flag explicitly, so
                // an earlier value cannot leak through. Only jac_app sets appType 1, isJacApp and
                // an empty defaultPassword.
                platform = AppPlatform.Custom_jac_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = true;
                DeviceModeConfig.hostShare = true;
                DeviceModeConfig.hostStorage = true;
                DeviceModeConfig.appType = 1;
                isJacApp = true;
                defaultPassword = "";
                packageName = "com.tima.jac.superapp";
            } else if(mfg.equals("ami_app")) {
                platform = AppPlatform.Custom_ami_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = true;
                DeviceModeConfig.appType = 2;
                packageName = "com.ym.ecpark.obd";
            } else if (mfg.equals("tuhu_app")) {
                platform = AppPlatform.Custom_tuhu_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = false;
                DeviceModeConfig.appType = 0;
                packageName = "cn.TuHu.android";
            } else if (mfg.equals("suning_app")) {
                platform = AppPlatform.Custom_suning_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = true;
                DeviceModeConfig.appType = 0;
                packageName = "com.suning.driverecorder";
            } else if(mfg.equals("cre_app")){
                platform = AppPlatform.Custom_cre_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = false;
                DeviceModeConfig.appType = 0;
                packageName = "com.szlangpai.hdcardvr";
            }  else if(mfg.equals("sdk_app")){// SDK 用的项目
                platform = AppPlatform.Custom_sdk_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = false;
                DeviceModeConfig.appType = 0;
            } else if(mfg.equals("selvonia_app")){
                platform = AppPlatform.Custom_selvonia_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = false;
                DeviceModeConfig.appType = 0;
                // The selvonia_app branch is the only one that sets supportRemote.
                DeviceModeConfig.supportRemote = true;
                packageName = "com.selvonia.app";
            } else if(mfg.equals("gacgroup_app")) {
                platform = AppPlatform.Custom_gacgroup_app;
                DeviceModeConfig.embedded = true;
                DeviceModeConfig.hostLogin = false;
                DeviceModeConfig.hostShare = false;
                DeviceModeConfig.hostStorage = false;
                DeviceModeConfig.appType = 0;
                packageName = "com.gacgroup.app";
            }

            // Runs after the platform is chosen, because it writes into that platform's fields.
            // For example, lan "zh_CN/en_US/xx_YY" keeps only the codes found in the supported
            // list. If none match, the constructor's languages and locale stay.
            if (!lan.equals("dft")){
                ArrayList<String> supportedLans = new ArrayList<>();
                ArrayList<String> allLanguages = LanguageConfig.getSupportedLanguages();
                for (String country : lan.split("/")){
                    if (allLanguages.contains(country)){
                        supportedLans.add(country);
                    }
                }
                if (!supportedLans.isEmpty()) {
                    platform.languages = supportedLans.toArray(new String[supportedLans.size()]);
                    platform.locale = LanguageConfig.getLocale(supportedLans);
                }
            }
        } catch (IOException e) {
            VLog.e("GlobalConfig", e);
        } finally {
            // Closes the stream on both the success and the failure path.
            IoUtils.closeSilently(is);
        }

        // Reached whatever lan says, and also when reading the asset failed.
        FunctionUtils.initFunction("function", context);
        // Runs whether or not the asset was read. The cast means the preference has to hold an
        // Integer.
        lengthUnit = (int) PreferenceStore.get("length_unit_tagint", 0);
    }

    /**
     * Like the other platform lists below, this is public and not final, so reassigning it changes
     * what the matching supports method returns.
     */
    public static AppPlatform[] displayUpdatePlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_volvo, AppPlatform.BelteTix_Car };

    /**
     * Listed platforms always get the dialog. Any other platform gets it unless
     * FunctionUtils.isNotSupprotFunction reports the key for "app", so this check passes by
     * default, while the isSupprotFunction checks below are off by default.
     */
    public static boolean supportsDisplayUpdateDialog() {
        for (AppPlatform platform : displayUpdatePlatforms) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
       return !FunctionUtils.isNotSupprotFunction("app", "function_display_update_dialog");
    }

    public static AppPlatform[] beltetixSharePlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes };

    /**
     * Same scheme: BelteTix and Custom_roadeyes always pass; other platforms pass unless
     * function_share_beltetix is marked as not supported.
     */
    public static boolean supportsBeltetixShare() {
        for (AppPlatform platform : beltetixSharePlatforms) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction("app", "function_share_beltetix");
    }

    public static AppPlatform[] wechatSharePlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes, AppPlatform.Custom_volvo };

    /**
     * WeChat sharing is always on for BelteTix, Custom_roadeyes and Custom_volvo. Elsewhere it
     * follows the negative lookup of function_share_wechat.
     */
    public static boolean supportsWechatShare() {
        for (AppPlatform platform : wechatSharePlatforms) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction("app", "function_share_wechat");
    }

    public static AppPlatform[] weiboSharePlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes, AppPlatform.Custom_volvo };

    /**
     * Uses the same three platforms as the WeChat check, with the key function_share_weibo.
     */
    public static boolean supportsWeiboShare() {
        for (AppPlatform platform : weiboSharePlatforms) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
       return !FunctionUtils.isNotSupprotFunction("app", "function_share_weibo");
    }

    public static AppPlatform[] scanAlbumPlatforms = new AppPlatform[]{AppPlatform.BelteTix, AppPlatform.Custom_roadeyes,
            AppPlatform.Custom_jac_app, AppPlatform.Custom_suning_app};

    /**
     * Four platforms always pass; the rest pass unless function_scan_album is marked as not
     * supported.
     */
    public static boolean supportsScanAlbum() {
        for (AppPlatform platform : scanAlbumPlatforms) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction("app", "function_scan_album");
    }

    public static AppPlatform[] newGuidePlatforms = new AppPlatform[]{AppPlatform.BelteTix};

    /**
     * Only BelteTix is listed here; other platforms depend on the function_new_guide key.
     */
    public static boolean supportsNewGuide() {
        for (AppPlatform platform : newGuidePlatforms) {
            if (platform == GlobalConfig.platform) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction("app", "function_new_guide");
    }

    public static AppPlatform[] scanAlbumPlatformsAlt = new AppPlatform[]{AppPlatform.BelteTix, AppPlatform.Custom_roadeyes,
            AppPlatform.Custom_jac_app, AppPlatform.Custom_suning_app};

    /**
     * Gives the same answer as supportsScanAlbum: its list holds the same four platforms and it
     * checks the same key.
     */
    public static boolean supportsScanAlbumAlt() {
        for (AppPlatform platform : scanAlbumPlatformsAlt) {
            if (GlobalConfig.platform == platform) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction("app", "function_scan_album");
    }

    public static boolean isRoadeyesPlatform(){
        return (GlobalConfig.platform == AppPlatform.Custom_roadeyes);
    }

    public static AppPlatform[] roadeyesPlatforms = new AppPlatform[] { AppPlatform.Custom_roadeyes };

    public static boolean isVolvoPlatform(){
        return (GlobalConfig.platform == AppPlatform.Custom_volvo);
    }

    public static boolean isBeltetixCarPlatform(){
        return (GlobalConfig.platform == AppPlatform.BelteTix_Car);
    }

    public static boolean isAlwaysEnabled(){
        return true;
    }

    /**
     * Unlike the list-based checks, this one and the other direct isSupprotFunction checks below
     * return true only when FunctionUtils reports the key as supported.
     */
    public static boolean supportsUpdate(){
        return FunctionUtils.isSupprotFunction("app", "function_update");
    }

    public static boolean supportsCollectLog(){
        return FunctionUtils.isSupprotFunction("app", "function_collect_log");
    }

    public static boolean supportsTrackShare(){
        return FunctionUtils.isSupprotFunction("app", "function_track_share");
    }

    public static boolean supportsReport(){
        return FunctionUtils.isSupprotFunction("app", "function_report");
    }

    public static boolean supportsBeautify(){
        return FunctionUtils.isSupprotFunction("app", "function_beautify");
    }

    public static boolean supportsBeautifyTranslate() {
        return FunctionUtils.isSupprotFunction("app", "function_beautify_translate");
    }

    /**
     * The car build is refused before the function config is consulted, so the config cannot turn
     * cropping on there.
     */
    public static boolean supportsVideoCrop(){
        if (platform == AppPlatform.BelteTix_Car){
            return false;
        }
        return FunctionUtils.isSupprotFunction("app", "function_video_crop");
    }

    /**
     * Passes by default: false only when function_video_record is marked as not supported.
     */
    public static boolean supportsVideoRecord() {
        return !FunctionUtils.isNotSupprotFunction("app", "function_video_record");
    }

    public static boolean supportsUserBind() {
        return !FunctionUtils.isNotSupprotFunction("app", "function_user_bind");
    }

    public static boolean supportsInsuranceLink() {
        return FunctionUtils.isSupprotFunction("app", "function_insurance_link");
    }

    /** Instagram is left out of the share lists where the function config says so. */
    public static boolean hidesInstagram() {
        return FunctionUtils.isSupprotFunction("app", "function_hide_instagram");
    }

    public static boolean supportsOnroad() {
        return FunctionUtils.isSupprotFunction("app", "function_support_onroad");
    }

    /**
     * An overseas build is never treated as Chinese, even with a Chinese locale. Otherwise it
     * compares only the class-load defaultLocale, not the locale picked from lan.
     */
    public static boolean isChineseLocale(){
        if (overseas) {
            return false;
        }
        return defaultLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * Platform groups for cloud, beautify and insurance features. The methods of this class do not
     * read them.
     */
    public static AppPlatform[] cloudPlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes
            , AppPlatform.BelteTix_Car};
    public static AppPlatform[] beautifyPlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes,
            AppPlatform.Custom_volvo, AppPlatform.BelteTix_Car};
    public static AppPlatform[] insurancePlatforms = new AppPlatform[] { AppPlatform.BelteTix, AppPlatform.Custom_roadeyes,
            AppPlatform.BelteTix_Car};

    /**
     * Only BelteTix_Car returns false; every other constant falls to the default case.
     */
    public static boolean isNotCarPlatform() {
        switch (platform) {
            case BelteTix_Car:
                return false;
            default:
                return true;
        }
    }

    /** A clip cut for download is checked by the camera before it is fetched. */
    public static boolean isCropAuditEnabled() {
        return FunctionUtils.isSupprotFunction("app", "function_crop_audit");
    }

    /** Files cut for download stay on the camera once downloaded. */
    public static boolean isKeepDeviceFiles() {
        return FunctionUtils.isSupprotFunction("app", "function_keep_device_files");
    }

    /**
     * Passes straight through to UserManager; nothing is cached here.
     */
    public static boolean isUserLoggedIn(){
        return UserManager.isLoggedIn();
    }

    public static int getLengthUnit() {
        return lengthUnit;
    }
}
