/*
 * Prepares shared app state once at process start, before any screen opens. onCreate copies saved
 * values from the "user" preferences into IcString, sets up crash reporting, analytics, image
 * loading, the ijk player and the download queue, then starts two server requests. Their callbacks
 * overwrite the theme color, the download link and the live-streaming settings. Until a callback
 * stores a new color, the color read from preferences stays in force. A background thread also
 * asks the cache database to update records in the downloading and paused states to the stopped
 * state.
 */
package com.alletix.icouse;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.DownloaderLessonQueue;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.NetWorkState;
import com.alletix.icouse.utils.Base64;
import com.alletix.icouse.utils.CommonUtil;
import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DalvodexApplication extends Application {

    public static String POLVY_SIGN = "BFRCSwen87W2HPtgkuY+8K4NyaKjxkaOiak9fj72/TvoVG7/yinL84KjZpiER3uQ2efO7x+AoRbEtvr4/GUEegnbWeHFQb+r3xpZ/VAgTVNW7nOtqOMaK9Dcs/JmOZsO/J41c5EK7+zoF+aaoKlhXQ==";

    public static String BASE_FOLDER_PATH = "/Android/data/com.bwxt.needs/Need";

    /**
     * Built once when the class loads, from the external storage root plus BASE_FOLDER_PATH;
     * VIDEO_PATH is built from it the same way, so assigning BASE_FOLDER_PATH later moves neither
     * path.
     */
    public static String BASE_PATH = Environment.getExternalStorageDirectory() + BASE_FOLDER_PATH;

    public static String VIDEO_PATH = BASE_PATH + "/video";

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the refresh in initThemeColor, so the last saved color applies at once; the
        // default is a fully opaque color used until a server value has been stored.
        IcString.themeColor = getSharedPreferences("user", MODE_PRIVATE).getInt("themeColor", 0xfffc5832);
        isVersionChanage();
        //bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        TCAgent.init(getApplicationContext());
        TCAgent.setReportUncaughtExceptions(false);

        initUserId();
        IcString.PACKAGE_NAME = getResources().getString(R.string.PACKAGE_NAME);
        LogUtils.e("print", "package_name=" + IcString.PACKAGE_NAME);
        NetWorkState.judgeNetState(DalvodexApplication.this);
        // A state of -1 means no connection; the toast only warns, and the rest of onCreate,
        // including both network requests, still runs.
        if (NetWorkState.NET_STATE == -1) {
            Toast.makeText(DalvodexApplication.this, "无网络,请连接网络！", Toast.LENGTH_SHORT).show();
        }
        Fresco.initialize(this);
        initThemeColor();
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        //初始化资料列表
        DownloaderLessonQueue.init(getApplicationContext());

        Utils.initPayConfig();
        Utils.regToWX(getApplicationContext());
        //试卷、资料统计接口
        LogReportUtil.initLogReportUtil(getApplicationContext());

        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        requestConfig();
        updateDownloadState();
    }

    //版本判断
    private void isVersionChanage() {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        // The stored code defaults to 0 on a fresh install, so any nonzero current version code
        // sets isFirst there, as well as after any version change. This method only ever writes
        // true and never records the new version code.
        int oldVersionCode = sp.getInt("versionCode", 0);
        int currVersionCode = CommonUtil.getVersionCode(this);
        if(currVersionCode != oldVersionCode){
            sp.edit().putBoolean("isFirst",true).commit();
        }
    }


    /**
     * 获取userId
     */
    private void initUserId() {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        IcString.userId = sp.getString("userId", "");
    }

    private void updateDownloadState() {
        // Runs on its own thread so the two database updates stay off the main thread during
        // startup.
        new Thread() {
            @Override
            public void run() {
                CacheDbCenter.getInstance(DalvodexApplication.this).update(DbString.CACHE_DOWNLOADING, DbString.CACHE_STOP);
                CacheDbCenter.getInstance(DalvodexApplication.this).update(DbString.CACHE_PAUSE, DbString.CACHE_STOP);
            }
        }.start();
    }

    /**
     * 获取主题颜色和下载地址
     */
    private void initThemeColor() {
        Utils.getNewestVersion(new DalvoDexTask.IRequestCallback() {

            @Override
            public void success(Object object) {
                LogUtils.e("print", "主题颜色：" + object);
                try {
                    final JSONObject root = new JSONObject(object + "");
                    if (root.has("colorTheme")) {
                        String colorTheme = root.getString("colorTheme");
                        // An empty colorTheme returns from the whole callback, so downloadUrl in
                        // the same response is then not read either.
                        if (TextUtils.isEmpty(colorTheme)) {
                            return;
                        }
                        colorTheme = colorTheme.replace("#", "");

                        // Prefixing ff makes the color opaque: "#fc5832" becomes "fffc5832", which
                        // parses to 0xfffc5832. A value that already has eight digits grows to
                        // ten, OxStringtoInt throws, the generic catch swallows it, and the stored
                        // color stays as it was.
                        int color = OxStringtoInt("ff" + colorTheme);
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putInt("themeColor", color);
                        edit.commit();

                        IcString.themeColor = color;
                    }
                    if (root.has("downloadUrl")) {
                        IcString.downloadUrl = root.getString("downloadUrl");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String msg) {
            }
        }, this);
    }

    /**
     * Parses at most eight hex digits into an int. The text is lowercased and a leading 0x removed
     * before the length check, so "0xFFFC5832" is accepted. Any non-hex character throws, and an
     * empty string returns 0. Eight digits can set the sign bit, which is why opaque colors come
     * out negative.
     */
    public static int OxStringtoInt(String ox) throws Exception {
        ox = ox.toLowerCase();
        if (ox.startsWith("0x")) {
            ox = ox.substring(2, ox.length());
        }

        int result = 0;
        int digit = 0;
        int oxlen = ox.length();
        if (oxlen > 8)
            throw new Exception("too lang");

        for (int i = 0; i < oxlen; i++) {
            char c = ox.charAt(i);
            if ('0' <= c && c <= '9') {
                digit = (0x0000000f & (c - 48));
            } else if ('a' <= c && c <= 'f') {
                digit = 0x0000000f & (c - 87);
            } else if ('A' <= c && c <= 'F') {
                digit = 0x0000000f & (c - 55);
            } else {
                throw new Exception("not a integer ");
            }
            // Bit offset of this digit: in "fffc5832" (length 8) the first digit shifts by 28 and
            // the last by 0. Each digit fills its own four bits, so OR-ing them in is enough.
            byte left = (byte) ((oxlen - i - 1) * 4);
            result = result | (digit << left);
        }
        return result;
    }

    /**
     * 从服务器获取直播信息
     */
    private void requestConfig() {
        Utils.getInteractiveConfig(new DalvoDexTask.IRequestCallback() {
            @Override
            public void success(Object object) {
                try {
                    JSONObject jsonObject = new JSONObject(object + "");
                    if (jsonObject.has("data")) {
                        String data = jsonObject.getString("data");
                        //Base64解密
                        String json = new String(Base64.decode(data));

                        // The decoded text is itself JSON. Both strings are read before any write,
                        // so a missing ms_serverIp or ms_accessToken throws and nothing is saved.
                        JSONObject root = new JSONObject(json);
                        String ms_serverIp = root.getString("ms_serverIp");
                        String ms_accessToken = root.getString("ms_accessToken");

                        SharedPreferences user_configSp = getSharedPreferences(IcString.USER_CONFIG, MODE_PRIVATE);
                        SharedPreferences.Editor edit = user_configSp.edit();
                        edit.putString(IcString.MS_SERVERIP, ms_serverIp);
                        edit.putString(IcString.MS_ACCESSTOKEN, ms_accessToken);
                        edit.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String msg) {
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


}
