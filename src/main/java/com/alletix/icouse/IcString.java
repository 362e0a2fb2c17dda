/*
 * Central constants and globals: addresses built from one base, relative API paths, preference
 * keys, runtime flags and per-user storage paths. The base is read from a system property when the
 * class loads, so the property must be set before this class is first touched.
 */
package com.alletix.icouse;

import com.alletix.icouse.utils.FilePathUtil;

/**
 * 服务器地址、接口路径、存储名称和应用运行时状态
 */
public class IcString {
    /** 服务器根地址；系统属性 icouse.server 可指向其他服务器（如本机的课程服务器） */
    public static final String SERVER = System.getProperty("icouse.server", "http://www.icouse.example.com");
    /** H5首页（以/结尾，可接 tId + "/"） */
    public static final String HOME_PAGE = SERVER + "/";
    /** 日志、支付、礼物服务器（无结尾/） */
    public static final String LOGSEVER = SERVER;
    /** 直播互动配置 */
    public static final String INTERACTIVE_CONFIG = SERVER + "/app/interactive/config";

    // HOME_PAGE 下的路径
    public static final String LOGINPATH = "login";
    /**
     * These paths have no leading slash because HOME_PAGE ends with one; for example, HOME_PAGE +
     * VERSION_PATH gives SERVER + "/app/version".
     */
    public static final String VERSION_PATH = "app/version";
    public static final String DOWNLOAD_BASE_PATH = "app/lesson";
    public static final String WATCH_COUNT = "app/watchCount";
    public static final String REDUCE_COUNT = "app/reduceCount";
    public static final String INTERICT_MODE_URL = "app/interactMode/";
    // LOGSEVER 下的路径
    public static final String LOG_REPORT_PATH = "/app/log";
    /**
     * Paths under LOGSEVER start with a slash because LOGSEVER has none at its end; for example,
     * LOGSEVER + GIFT_PATH gives SERVER + "/app/gifts".
     */
    public static final String PAY_INFO_PATH = "/app/pay/config";
    public static final String GIFT_PATH = "/app/gifts";

    // 直播配置的存储
    public static final String USER_CONFIG = "user_config";
    public static final String MS_SERVERIP = "ms_serverIp";
    public static final String MS_ACCESSTOKEN = "ms_accessToken";

    // 运行时状态
    public static String APP_ID = null;
    public static boolean canPay = false;
    /**
     * Every per-user query and update in CacheDbCenter reads this at call time.
     */
    public static String userId = "";
    public static int themeColor = 0xfffc5832;
    public static String downloadUrl;
    public static String PACKAGE_NAME;
    public static boolean isPublic = false;
    public static String publicTid = "";
    public static boolean isTest = false;

    /**
     * Resolved once at class load. The image and video paths are looked up on each call instead,
     * so the video path follows later changes to userId.
     */
    public static final String APK_PATH = FilePathUtil.getFileDir("apk").getAbsolutePath();
    /** 旧版本的视频目录，启动时删除 */
    public static final String OLD_VIDEO_PATH = DalvodexApplication.VIDEO_PATH;

    public static String getImagePath() {
        return FilePathUtil.getFileDir("image").getAbsolutePath();
    }

    /** 当前用户的视频目录，与 FilePathUtil.getFileDir("video/userId=" + userId) 相同 */
    public static String getVideoPath() {
        return FilePathUtil.getFileDir("video/userId=" + userId).getAbsolutePath();
    }
}
