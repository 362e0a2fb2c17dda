/*
 * Hosts the app's web front end in a WebView and links it through the Jockey bridge to native
 * features: a player fragment above the page, lesson download queueing, WeChat payment, sharing,
 * image upload and self-update. initView sets up EventBus, permissions, the hidden player and a
 * payment broadcast receiver. loadWebView then picks the start URL from the "user" preferences,
 * registers the bridge handlers and loads the page. Those preferences hold shared state: the token
 * and login flag are written by get_token and logout and read by sendToken and order_pay. Download
 * progress from several sources reaches the page through handler message 2 on the main thread.
 */
package com.alletix.icouse.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.DownloadService;
import com.alletix.download.DownloaderLessonQueue;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.NetWorkState;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.LogoutEvent;
import com.alletix.download.bean.OutAppEvent;
import com.alletix.download.bean.StartQueueEvent;
import com.alletix.download.bean.ToastEvent;
import com.alletix.download.bean.UpdateProgressToH5Event;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.NotifyDownloadActivityEvent;
import com.alletix.icouse.bean.ReflshLocalViewEvent;
import com.alletix.icouse.bean.RemoveViewEvent;
import com.alletix.icouse.bean.UpdatePlayProgressEvent;
import com.alletix.icouse.ui.fragment.L3PlayFragment;
import com.alletix.icouse.ui.interactive.MeetingManager;
import com.alletix.icouse.utils.CommonUtil;
import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.ShareUtil;
import com.alletix.icouse.utils.Utils;
import com.alletix.icouse.widget.DownloadCompeteItem;
import com.alletix.icouse.widget.DownloadShowItem;
import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyHandler;
import com.jockeyjs.JockeyImpl;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.widget.MediaController;

public class WebMainActivity extends BaseActivity {


    private View mBufferingIndicator;
    /**
     * The player fragment, created once in initView and added hidden to frameLayout. startPlay,
     * hideIjkVideoView and the full-screen back path use it without a null check, so it must exist
     * before the page can send play messages.
     */
    private L3PlayFragment fragment;
    /**
     * True while frameLayout is slid into its resting position. The first intercepted navigation
     * and showAndStart set it, and hideAndPause clears it.
     */
    private boolean isShow;
    /**
     * Bridge to the page's JavaScript, configured in loadWebView. onDestroy sets it to null and
     * the send paths check for null, so messages that arrive after destruction are dropped instead
     * of reaching a destroyed WebView.
     */
    private Jockey jockey;
    /**
     * Player width in pixels. It is read from the display metrics while it is still zero and then
     * kept, so later portrait layouts reuse the first measured width.
     */
    private int width;
    /**
     * WeChat API object, created inside wxVersionIsOk. pay calls sendReq only after that check has
     * passed, so the field is set by then.
     */
    private IWXAPI api;

    @Bind(R.id.root_layout)
    RelativeLayout root_layout;
    /**
     * Portrait player height, derived once as width × 9 / 16 with integer division: a width of
     * 1080 gives 9720 / 16 = 607.
     */
    private int viewHeight;
    @Bind(R.id.loading_layout)
    LinearLayout loading_layout;
    /**
     * priceId of the last gift the player reported with price "0". order_pay compares against it
     * to treat that gift as already paid.
     */
    private String freePriceId;
    /**
     * Last order_pay payload, sent back unchanged to the page with pay_gift_success.
     */
    private Map<Object, Object> lastPay;
    /**
     * Set by order_pay from targetType. payResultHandle uses it to choose between leaving the
     * WebView payment page and reporting gift success.
     */
    private boolean isGift;
    @Bind(R.id.loading_iv)
    ImageView loading_iv;
    /**
     * Container inside the cache-list popup. It stays null until showCacheList runs, and the list
     * builders do nothing while it is null.
     */
    private LinearLayout cacheLayout;
    private MediaController mMediaController;

    /**
     * Course id from the latest course_play message. While it is empty, no cache counts or cache
     * lists are produced.
     */
    private String courseId;
    private LocalBroadcastManager localBroadcastManager;
    private WebBroadcastReceiver receiver;
    /**
     * Action matched by WebBroadcastReceiver. Senders put a "msg" string extra and, for payment,
     * an int "payResult" extra.
     */
    public static final String BROADCAST_ACTION = "com.web.broadcast";

    public class WebBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "payResult" message is handled. A missing int extra defaults to -1, which
            // payResultHandle reports as an order error. Other or absent msg values are ignored.
            String msg = intent.getStringExtra("msg");
            if (msg != null) {
                switch (msg) {
                    case "payResult":
                        int payResult = intent.getIntExtra("payResult", -1);
                        payResultHandle(payResult);
                        break;
                }
            }
        }

    }

    @Bind(R.id.frameLayout)
    public FrameLayout frameLayout;
    @Bind(R.id.webView)
    WebView webView;
    private String lastUrl;
    /**
     * Stream URLs from the last play message, in the order of keys "1", "2", "3". Entries can be
     * null when the page omits a key.
     */
    private List<String> videoPaths;
    /**
     * True from onStop until onRestart or onResume. ToastEvent messages are dropped while it is
     * set, so their toasts do not appear over other screens.
     */
    private boolean isStop;


    /**
     * Code 0 is success, -1 an order error and -2 a cancellation; any other value does nothing.
     * For ordinary orders, each of the three codes leaves the payment page by going back in the
     * WebView. For gifts only success has an effect: the page gets pay_gift_success with lastPay,
     * and a full-screen player also shows the sender's result overlay.
     */
    private void payResultHandle(int payResult) {
        switch (payResult) {
            case 0:
                Toast.makeText(this, "支付完成", Toast.LENGTH_SHORT).show();
                if (!isGift) {
                    webView.goBack();
                } else {
                    // Both guards matter: lastPay is null until order_pay has run, and jockey is
                    // null after onDestroy.
                    if (lastPay != null && jockey != null) {
                        LogUtils.e("print", "当前时小屏吗：" + fragment.isSmall());
                        if (!fragment.isSmall()) {
                            fragment.showSelfSendGiftResult();
                        }
                        jockey.send("pay_gift_success", webView, lastPay);
                    }
                }
                break;
            case -1:
                Toast.makeText(this, "订单错误", Toast.LENGTH_SHORT).show();
                if (!isGift) {
                    webView.goBack();
                }
                break;
            case -2:
                Toast.makeText(this, "订单取消", Toast.LENGTH_SHORT).show();
                if (!isGift) {
                    webView.goBack();
                }
                break;
        }
    }

    /**
     * The WebView's default user agent, before the app suffix is added. order_pay appends the same
     * suffix to it, so server pay requests carry the same identification string as the page.
     */
    private String userAgent;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_web_main;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Order matters here. EventBus is registered first so events posted during setup, such as a
     * ToastEvent from startDownloadQueue, can reach this activity. The fragment exists before
     * loadWebView registers handlers that use it, and initEvents runs after jockey has been
     * configured.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        animation.setInterpolator(new LinearInterpolator());
        loading_iv.setAnimation(animation);

        // The second argument indexes permissionMsg and picks the explanation shown if the user
        // has declined before: 0 for storage, 1 for camera, 2 for microphone.
        open_perssion(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        open_perssion(Manifest.permission.CAMERA, 1);
        open_perssion(Manifest.permission.RECORD_AUDIO, 2);
        fragment = L3PlayFragment.getInstance(path);
        // Added hidden so the player exists but stays invisible until a play message calls
        // startPlay. frameLayout is set GONE below for the same reason.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, fragment).hide(fragment).commit();
        // The fragment reports the size it switched to. Small means portrait with the status bar
        // back; otherwise the window goes full screen in landscape. The listener always returns
        // true.
        fragment.setOnScreenStateChanaged(new L3PlayFragment.IOnScreenStateChanagedListener() {
            @Override
            public boolean onScreenStateChanaged(boolean isSmall) {
                if (isSmall) {
                    // setFlags changes only the bits in the mask. FLAG_FORCE_NOT_FULLSCREEN
                    // contains no FLAG_FULLSCREEN bit, so this call clears full screen and changes
                    // nothing else.
                    WebMainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    WebMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    WebMainActivity.this.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    WebMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                }
                return true;
            }
        });

        frameLayout.setVisibility(View.GONE);
        //设置广播接收器
        registReceiver();
        //配置webView
        loadWebView();
        initEvents();
        //删除所有旧的文件
        deleteAllOldVideo();
    }


    @Override
    public void chanageBar() {
    }

    private void loadWebView() {

        // Payment configuration is loaded lazily, only when no app id has been set yet.
        if (IcString.APP_ID == null) {
            Utils.initPayConfig();
        }
        //向微信注册APPID
        Utils.regToWX(WebMainActivity.this);
        //进行版本检测
        versionTest(true);
        //启动下载队列
        startDownloadQueue();
        //初始化登陆状态
        initLoginState();
        //配置WebView的基本属性
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        //获取WebView的UA头
        userAgent = webView.getSettings().getUserAgentString();
        // The suffix below is appended with no separator. For example, a version name of 2.1 turns
        // "...Mobile Safari/537.36" into "...Mobile Safari/537.365iApp/2.1".
        LogUtils.e("print", "ua=" + userAgent);
        //设置UA，便于识别
        webView.getSettings().setUserAgentString(userAgent + "5iApp/" + CommonUtil.getVersionName(this));
        //JS和Android进行通信
        jockey = JockeyImpl.getDefault();
        jockey.configure(webView);
        jockey.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                //拦截url
                if (!isShow) {
                    // Slides the player frame down from 700 pixels above into place over 300 ms,
                    // once. isShow stops later navigations from replaying the animation.
                    ObjectAnimator translationY = ObjectAnimator.ofFloat(frameLayout, "translationY", -700, 0);
                    translationY.setDuration(300);
                    translationY.start();
                    isShow = true;
                }
                if (!s.startsWith("jockey://")) {
                    sendToken();
                    LogUtils.e("print", "playIsShow=" + playIsShow);
                    if (playIsShow) {
                        hideIjkVideoView();
                        playIsShow = false;
                    }
                }
                Log.e("print", "shouldOverrideUrlLoading..." + s);
                // Every intercepted URL is checked for a platform id, so moving between platforms
                // updates the saved start page.
                saveState(s);
                lastUrl = s;
                return super.shouldOverrideUrlLoading(webView, s);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                //WebView页面加载完成
                Log.e("print", "onPageFinished...");
                // The token is pushed again when a page finishes, because the first load from
                // loadUrl does not pass through shouldOverrideUrlLoading.
                if (loading_layout != null)
                    loading_layout.setVisibility(View.GONE);
                sendToken();
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                //WebView页面开始加载
                Log.e("print", "onPageStarted...");
                if (loading_layout != null)
                    loading_layout.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                //获取页面内的资源
                Log.e("print", "onLoadResource...");
                super.onLoadResource(webView, s);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
            }
        });
        //事件监听
        setWebViewEvents();

        setJockeyEvents();
        //设置缓存
        webView.getSettings().setDomStorageEnabled(true);
        // 4 × 1024 × 1024 = 4,194,304 bytes, a 4 MB application cache kept in the app's private
        // cache directory.
        webView.getSettings().setAppCacheMaxSize(4 * 1024 * 1024);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        Log.e("print", "登陆Url=" + router);
        // When offline at start, the page is not loaded at all. The blocking dialog retries
        // loading router once a connection exists.
        boolean netWorkConnected = NetWorkState.isNetworkConnected(this);
        //加载网址
        if (netWorkConnected) {
            webView.loadUrl(router);
        } else {
            showNetPopup();
        }
    }


    /**
     * Chrome-side hooks for page title, JavaScript alerts, file upload and progress. Upload uses
     * two callback fields: valueCallback for the older single-Uri openFileChooser forms and
     * pathCallback for onShowFileChooser. onActivityResult answers whichever one is pending.
     */
    private void setWebViewEvents() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                webTitle = s;
                Log.e(TAG, "TITLE=" + s);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //显示js信息
                Log.e("print", "onJsAlert...url=" + url + "  message=" + message + "  JsResult=" + result.toString());
                return super.onJsAlert(view, url, message, result);
            }

            // These methods are not overrides: older WebView versions look them up by these exact
            // signatures, so the parameter lists must stay as they are. Each one stores the
            // callback and opens a plain image picker under UPLOAD_CODE.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String s, String s1) {
                LogUtils.e("print", "openFileChooser...");
                WebMainActivity.this.valueCallback = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");//选择图片
                startActivityForResult(intent, UPLOAD_CODE);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String s) {
                LogUtils.e("print", "openFileChooser...");
                WebMainActivity.this.valueCallback = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");//选择图片
                startActivityForResult(intent, UPLOAD_CODE);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                LogUtils.e("print", "openFileChooser...");
                WebMainActivity.this.valueCallback = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");//选择图片
                startActivityForResult(intent, UPLOAD_CODE);
            }

            // Used on Lollipop and later. A still-pending legacy callback is first answered with
            // null, then the new callback is kept and a chooser is opened. Returning true means
            // this activity must later answer pathCallback, which onActivityResult does.
            @Override
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                LogUtils.e("print", "onShowFileChooser...");
                if (WebMainActivity.this.valueCallback != null) {
                    WebMainActivity.this.valueCallback.onReceiveValue(null);
                }
                WebMainActivity.this.pathCallback = valueCallback;
                setImage("headImage.png");
                return true;
            }

            // Builds a chooser that offers a gallery pick and, as an extra initial option, the
            // camera writing its photo to imgName under IcString.getImagePath(). cameraImageUri is
            // remembered because a camera given EXTRA_OUTPUT can return no data intent, and
            // onActivityResult then falls back to this URI.
            public void setImage(String imgName) {
                Intent pickIntent = new Intent();
                pickIntent.setAction(Intent.ACTION_PICK);
                pickIntent.setType("image/*");

                Intent captureIntent = new Intent();
                captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageFile = new File(IcString.getImagePath(), imgName);
                cameraImageUri = Uri.fromFile(imageFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                Intent chooser = Intent.createChooser(pickIntent, "请选择...");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                startActivityForResult(Intent.createChooser(chooser, "File Chooser"), UPLOAD_CODE);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                // Runs on every progress step, so the crash reporter's JavaScript monitor is
                // attached to the WebView again for each page.
                CrashReport.setJavascriptMonitor(WebMainActivity.this.webView, true);
                super.onProgressChanged(webView, i);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must either refresh or exit. Refresh loads
     * router only when a connection now exists. Otherwise the button's automatic dismissal closes
     * this dialog and a new one is shown in its place.
     */
    private void showNetPopup() {
        new AlertDialog.Builder(this)
                .setTitle("断网提示！")
                .setMessage("当前网络中断，请检查网络连接后点击刷新重新加载!")
                .setPositiveButton("刷新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (NetWorkState.isNetworkConnected(WebMainActivity.this)) {
                            webView.loadUrl(router);
                            dialogInterface.dismiss();
                        } else {
                            Toast.makeText(WebMainActivity.this, "网络未连接,请先连接网络！", Toast.LENGTH_SHORT).show();
                            showNetPopup();
                        }
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        WebMainActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Receives in-process broadcasts only. The receiver is unregistered in onDestroy.
     */
    private void registReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WebBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Connects the two native sources that push data to the page: messages raised by the player
     * fragment and per-lesson progress from the download service.
     */
    private void initEvents() {

        if (fragment != null) {
            fragment.setOnSendMsgH5(new L3PlayFragment.IOnSendMsgToH5Listener() {
                @Override
                public void onSendMsgToH5(Map<Object, Object> map, boolean isGift) {
                    LogUtils.e("print", "发送给h5的消息" + map);
                    if (isGift) {
                        // Price is compared as text. An integer 0 gives "0" and matches, while 0.0
                        // gives "0.0" and does not; a missing price gives "null".
                        String price = map.get("price") + "";
                        if ("0".equals(price)) {
                            freePriceId = map.get("priceId") + "";
                        }
                        jockey.send("native_gift_data", webView, map);
                    } else {
                        jockey.send("native_play_send", webView, map);
                        LogUtils.e("print", "native_play_send=" + map);
                    }
                }
            });
        }
        // This callback may come from the download service's own thread, so it does not call
        // jockey directly. Message 2 is handled by handler, which was created on the main thread
        // when the activity was constructed.
        DownloadService.setOnDownloadProgressUpdateListener(new DownloadService.IOnDownloadProgressUpdate() {
            @Override
            public void onDownloadProgressUpdate(String courseId, String lessonId, float progress) {
                LogUtils.e("print", "发送给h5下载进度信息：courseId=" + courseId + "   lessonId=" + lessonId + "  progress=" + progress);
                if (handler != null) {
                    Map<Object, Object> maps = new HashMap<>();
                    maps.put("courseId", courseId);
                    maps.put("lessonId", lessonId);
                    maps.put("progress", progress);
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = maps;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Takes the last path segment, after dropping one trailing slash, and stores it as tId only
     * when it is "t" followed by digits. For example, ".../t123/" becomes ".../t123" and "t123" is
     * saved. ".../t123?a=1" yields "t123?a=1" and is ignored, as is ".../lesson/5".
     */
    private void saveState(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        String tId = url.substring(url.lastIndexOf("/") + 1, url.length());
        LogUtils.e("print", "当前的T台号：" + tId);
        if (tId.matches("[t][0-9]+")) {
            SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("tId", tId);
            edit.commit();
            Log.e("print", "登陆状态已经保存 tid=" + tId);
        }
    }

    //根据登录状态和T台号确定要加载的首页地址
    private void initLoginState() {
        // Chooses the start URL. When logged in, it is HOME_PAGE, plus tId when known. When logged
        // out without tId, it is the public platform's login path if isPublic, else HOME_PAGE.
        // When logged out with tId "t7", it is HOME_PAGE + "t7/" + LOGINPATH if isPublic, else
        // HOME_PAGE + "/t7".
        SharedPreferences userSP = getSharedPreferences("user", MODE_PRIVATE);
        boolean isLogin = userSP.getBoolean("isLogin", false);
        tId = userSP.getString("tId", null);
        long lastTime = userSP.getLong("lastTime", 0);
        LogUtils.e("print", "lastTime=" + lastTime);
        if (isLogin) {
            if (tId == null) {
                router = IcString.HOME_PAGE;
            } else {
                router = IcString.HOME_PAGE + tId;
            }
        } else if (tId == null) {
            if (IcString.isPublic) {
                router = IcString.HOME_PAGE + IcString.publicTid + "/" + IcString.LOGINPATH;
            } else {
                router = IcString.HOME_PAGE;
            }
        } else if (IcString.isPublic) {
            router = IcString.HOME_PAGE + tId + "/" + IcString.LOGINPATH;
        } else {
            router = IcString.HOME_PAGE + "/" + tId;
        }
        Log.e("print", "isLogin=" + isLogin + "  tId" + tId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Double-press exit state. isFirstBack says whether the next back press is the first of a
     * pair, and lastMS holds the time of that first press.
     */
    private boolean isFirstBack = true;
    private long currMS;
    private long lastMS;
    /**
     * True while the player is in its portrait size or hidden. LandPlay clears it, and the back
     * key then leaves full screen instead of navigating.
     */
    private boolean isSmall = true;

    /**
     * Back handling depends on isSmall. In portrait it hides the player, then goes back in web
     * history if it can. At the first page, two presses are needed, and only a second press within
     * 2000 ms opens the exit confirmation. In full screen it either passes back to the fragment
     * when MeetingManager reports hasJoin or returns the player to portrait. The key is always
     * consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.e("print", "fanhui");
            if (isSmall) {
                LogUtils.e("print", "隐藏");
                hideIjkVideoView();
                if (webView.canGoBack()) {
                    hideIjkVideoView();
                    webView.goBack();
                } else {
                    if (isFirstBack) {
                        Toast.makeText(this, "再次点击退出！", Toast.LENGTH_SHORT).show();
                        lastMS = System.currentTimeMillis();
                        isFirstBack = false;
                    } else {
                        currMS = System.currentTimeMillis();
                        // For example, a first press at 10,000 ms and a second at 11,500 ms differ
                        // by 1,500, so the dialog opens. A second press at 13,000 ms shows
                        // nothing.
                        if (currMS - lastMS <= 2000) {
                            AlertDialog.Builder exit = new AlertDialog.Builder(this).setTitle("提示：").setMessage("确定退出吗？");
                            exit.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            }).show();
                        }
                        // Either way the pair is finished, so the next press starts a new pair
                        // with its toast.
                        isFirstBack = true;
                        lastMS = currMS;
                    }
                    isSmall = true;
                }
            } else {
                if (MeetingManager.getInstance().hasJoin && fragment != null) {
                    fragment.back();
                } else {
                    // Same flag pattern as the fragment listener: the mask limits the change to
                    // FLAG_FULLSCREEN, which is cleared.
                    WebMainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    WebMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fragment.portraitPlay();
                    isSmall = true;
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isStop = false;
        Log.e("print1", "onRestart...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
        Log.e("print1", "onStop...");
    }

    /**
     * Each resume clears isStop and tells the page through app_active that the app is in front
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        checkSocketConnect();
    }

    private void checkSocketConnect() {
        if (jockey != null && webView != null) {
            jockey.send("app_active", webView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("print1", "onPause...");
    }


    /**
     * The receiver is unregistered before jockey is released. OutAppEvent is posted while this
     * activity is still registered, but no handler for it is declared here, so only other
     * subscribers act on it.
     */
    @Override
    protected void onDestroy() {

        localBroadcastManager.unregisterReceiver(receiver);
        jockey = null;
        EventBus.getDefault().post(new OutAppEvent());
        EventBus.getDefault().unregister(this);

        Log.e("print1", "onDestroy...");
        super.onDestroy();
    }

    /**
     * Registers one handler per page event name. Payloads arrive as maps. Numeric fields are read
     * by turning the value into text and parsing it as a double, so both 125 and 125.0 become 125
     * after the long cast.
     */
    private void setJockeyEvents() {
        //播放课时
        jockey.on("play", new JockeyHandler() {
            // Starts playback for a lesson. Video uses the first non-empty URL among keys "3", "2"
            // and "1", and live uses mediaUri. isFirst is true, so the player is shown and sized
            // before it plays. The hlsUrls check uses the value's text, so an empty map passes it
            // and then no branch starts playback.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "play_contents=" + o);
                Map<Object, Object> lesson = (Map<Object, Object>) o.get("lesson");
                Object lessonlearnposition = o.get("lessonlearnposition");
                long position = 0;
                if (lessonlearnposition != null) {
                    // lessonlearnposition can come as text or as a floating-point number. 125.9
                    // becomes 125 because the cast truncates.
                    position = (long) Double.parseDouble(lessonlearnposition + "");
                }
                String type = (String) lesson.get("type");
                final String courseId = lesson.get("courseId") + "";
                final String lessonId = lesson.get("id") + "";
                LogUtils.e("print4", "type=" + type + "lesson=" + lesson.toString());
                if ("video".equals(type)) {
                    //进入了视频课
                    String hlsStr = lesson.get("hlsUrls") == null ? "" : lesson.get("hlsUrls") + "";
                    if (TextUtils.isEmpty(hlsStr)) {
                        Toast.makeText(WebMainActivity.this, "没有视频", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Map<Object, Object> hlsUrls = (Map<Object, Object>) lesson.get("hlsUrls");
                    LogUtils.e("print", "hlsUrls=" + hlsUrls);
                    String _3g = (String) hlsUrls.get("1");
                    String wifi = (String) hlsUrls.get("2");
                    String fuhua = (String) hlsUrls.get("3");
                    videoPaths = new ArrayList<>();
                    videoPaths.add(_3g);
                    videoPaths.add(wifi);
                    videoPaths.add(fuhua);
                    if (!TextUtils.isEmpty(fuhua)) {
                        LogUtils.e("print4", "hlsUrls=" + fuhua);
                        startPlay(fuhua, false, courseId, lessonId, true, position);
                    } else if (!TextUtils.isEmpty(wifi)) {
                        LogUtils.e("print4", "hlsUrls=" + fuhua);
                        startPlay(wifi, false, courseId, lessonId, true, position);
                    } else if (!TextUtils.isEmpty(_3g)) {
                        LogUtils.e("print4", "hlsUrls=" + fuhua);
                        startPlay(_3g, false, courseId, lessonId, true, position);
                    }
                } else if ("live".equals(type)) {
                    //进入了直播课
                    String mediaStr = lesson.get("mediaUri") == null ? "" : lesson.get("mediaUri").toString();
                    if (TextUtils.isEmpty(mediaStr)) {
                        Toast.makeText(WebMainActivity.this, "没有直播", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final String mediaUri = (String) lesson.get("mediaUri");
                    if (!TextUtils.isEmpty(mediaUri)) {
                        LogUtils.e("print4", "mediaUri=" + mediaUri);
                        startPlay(mediaUri, true, courseId, lessonId, true, position);
                    }
                }
                LogUtils.e("print", " type=" + type);
            }
        });
        //APP分享
        jockey.on("app_share", new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> o) {
                Log.e("print", "share...");
                String path = o.get("path") + "";
                String imageUrl = o.get("image") + "";
                if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                    imageUrl = "http://" + imageUrl;
                }
                String title = o.get("title") + "";
                String introduce = o.get("introduce") + "";
                LogUtils.e("print", "path=" + path + "  imageUrl=" + imageUrl + "  title=" + title + "  introduce=" + introduce);
                if (TextUtils.isEmpty(title)) {
                    title = "分享";
                }
                if (TextUtils.isEmpty(introduce)) {
                    introduce = "";
                }
                if (path != null && imageUrl != null) {
                    ShareUtil.showShare(WebMainActivity.this, path, title, imageUrl, introduce);
                } else {
                    LogReportUtil.getInstance().sendLogToServer("share", "分享时h5传递过来的分享数据不正确", null, null, "path=" + path + " imageUrl=" + imageUrl + " title=" + title + " introduce=" + introduce, "6001", "path、imageUrl、title、introduce每个值都不能为空如果有一个是空的话分享失败", LogReportUtil.WARNING);
                    Toast.makeText(WebMainActivity.this, "分享信息错误！", Toast.LENGTH_SHORT).show();
                }

            }
        });
        //获取token
        jockey.on("get_token", new JockeyHandler() {
            // Saves the login. The preference "key" holds the token's parameter name NEEDSTOKEN
            // and "value" holds the token. sendToken later sends {"NEEDSTOKEN": token}, and
            // order_pay appends NEEDSTOKEN=token to the pay URL. The user id is also kept globally
            // in IcString.userId.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                String tokenValues = o.get("NEEDSTOKEN") + "";
                String userId = o.get("userid") + "";

                IcString.userId = userId;
                SharedPreferences tokenSP = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor edit = tokenSP.edit();
                edit.putString("key", "NEEDSTOKEN");
                edit.putBoolean("isLogin", true);
                edit.putString("value", tokenValues);
                edit.putString("userId", userId);
                edit.putLong("lastTime", System.currentTimeMillis());
                edit.commit();
                Log.e("print", "get_token...");
            }
        });
        //退出登录
        jockey.on("logout", new JockeyHandler() {
            // Posts LogoutEvent and clears the token, login flag, user id and time. tId is kept,
            // so the next initLoginState still builds the logged-out start URL from that platform
            // id.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                EventBus.getDefault().post(new LogoutEvent());
                SharedPreferences userSp = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor edit = userSp.edit();
                edit.putString("key", null);
                edit.putBoolean("isLogin", false);
                edit.putString("value", null);
                edit.putString("userId", null);
                edit.putLong("lastTime", 0);
                edit.commit();
                LogUtils.e("print", "退出登录");
            }
        });
        //我的缓存
        jockey.on("my_cache", new JockeyHandler() {
            // Opens the downloads screen for the user id sent by the page, which is also stored
            // globally.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "ma_cache=" + o);
                String userId = o.get("userid") + "";
                IcString.userId = userId;
                //进入我的缓存
                Intent intent = new Intent(WebMainActivity.this, DownloadActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });
        //点击哪个视频就开始下载哪个视频，不是数据库的所有
        jockey.on("record_cache", new JockeyHandler() {
            // Queues the tapped lesson for download. tId is read from preferences again because
            // saveState may have changed it since startup. A video lesson needs courseId, id and
            // hlsUrls, otherwise the error is reported to the log server. The base path is
            // HOME_PAGE + DOWNLOAD_BASE_PATH, with "t7/" in between for platform t7. Live lessons
            // are only logged and nothing is queued.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "缓存数据：" + o.toString());
                Map<Object, Object> data = (Map<Object, Object>) o.get("data");
                String type = (String) data.get("type");
                LogUtils.e("print4", "type=" + type + "lesson=" + data.toString());

                SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                tId = sp.getString("tId", null);
                if ("video".equals(type)) {
                    String hlsStr = data.get("hlsUrls") == null ? "" : data.get("hlsUrls").toString();
                    String courseId = (String) data.get("courseId");
                    String lessonId = (String) data.get("id");
                    String title = (String) data.get("title");
                    String vid = (String) data.get("vid");
                    if (courseId == null || lessonId == null) {
                        Toast.makeText(WebMainActivity.this, "数据源错误！", Toast.LENGTH_SHORT).show();
                        LogReportUtil.getInstance().sendLogToServer("cache", "点击缓存后h5发送过来的courseId或者lessonId为空 没法下载", courseId, lessonId, "点击缓存按钮后h5发送过来的消息：" + o, "6009", "根据h5发送过来的消息确定是哪个位置的错误", LogReportUtil.ERROR);
                        return;
                    }
                    if (TextUtils.isEmpty(hlsStr)) {
                        LogReportUtil.getInstance().sendLogToServer("cache", "点击缓存后h5发送过来的课程信息没有下载链接,没法下载", courseId, lessonId, "点击缓存按钮后h5发送过来的消息：" + o, "6010", "根据h5发送过来的消息确定是哪个位置的错误", LogReportUtil.ERROR);
                        Toast.makeText(WebMainActivity.this, "没有可下载视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(title)) {
                        title = "学习课时";
                    }
                    if (tId == null) {
                        // vid goes into addLessonToQueue's posterUrl parameter. That parameter
                        // must not be empty, or the lesson is rejected with a toast.
                        addLessonToQueue(title, courseId, lessonId, IcString.HOME_PAGE + IcString.DOWNLOAD_BASE_PATH, vid);
                    } else {
                        addLessonToQueue(title, courseId, lessonId, IcString.HOME_PAGE + tId + "/" + IcString.DOWNLOAD_BASE_PATH, vid);
                    }
                } else if ("live".equals(type)) {
                    //进入了直播课
                    String mediaStr = data.get("mediaUri") == null ? "" : data.get("mediaUri").toString();
                    if (TextUtils.isEmpty(mediaStr)) {
                        Toast.makeText(WebMainActivity.this, "没有直播视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String mediaUri = (String) data.get("mediaUri");
                    if (!TextUtils.isEmpty(mediaUri)) {
                        LogUtils.e("print4", "mediaUri=" + mediaUri);
                    }
                }
                LogUtils.e("print", " type=" + type);
            }
        });
        //支付
        jockey.on("order_pay", new JockeyHandler() {
            // Pays for an order. Every entry is first copied as text into paymap. A gift whose
            // priceId matches freePriceId is confirmed to the page at once, with no server call.
            // Otherwise clientIp and payment "weixin" are added, the token is appended to the
            // order path, and the server's reply goes to pay. The final outcome returns later
            // through the broadcast receiver.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                lastPay = o;
                Map<String, String> paymap = new HashMap<String, String>();

                Set<Map.Entry<Object, Object>> entries = o.entrySet();
                Iterator<Map.Entry<Object, Object>> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Object> next = iterator.next();
                    paymap.put(next.getKey() + "", next.getValue() + "");
                    LogUtils.e("print", "key=" + next.getKey() + "  value=" + next.getValue());
                }
                // All three conditions are needed: a free price id was seen, this order uses that
                // price id, and the target is a gift. priceId is compared as text.
                if (freePriceId != null && freePriceId.equals(o.get("priceId") + "") && "gift".equals(o.get("targetType") + "")) {
                    if (!fragment.isSmall()) {
                        fragment.showSelfSendGiftResult();
                    }
                    jockey.send("pay_gift_success", webView, lastPay);
                    LogUtils.e("print", "免费礼物赠送成功pay_gift_success");
                } else {
                    String path = o.get("url") + "";
                    String targetType = o.get("targetType") + "";
                    if ("gift".equals(targetType)) {
                        isGift = true;
                    } else {
                        isGift = false;
                    }
                    String localIpAddress = Utils.getLocalIpAddress();
                    LogUtils.e("print1", "本机IP=" + localIpAddress);
                    paymap.put("clientIp", localIpAddress);
                    paymap.put("payment", "weixin");
                    SharedPreferences userSp = getSharedPreferences("user", MODE_PRIVATE);
                    String key = userSp.getString("key", null);
                    String value = userSp.getString("value", null);
                    String url = null;
                    // For example, path "/order/pay?id=9" with token "abc" gives LOGSEVER +
                    // "/order/pay?id=9&NEEDSTOKEN=abc". A path without "?" gets "?NEEDSTOKEN=abc"
                    // instead.
                    if (path.contains("?")) {
                        url = IcString.LOGSEVER + path + "&" + key + "=" + value;
                    } else {
                        url = IcString.LOGSEVER + path + "?" + key + "=" + value;
                    }
                    Utils.getPayNews(new DalvoDexTask.IRequestCallback() {
                        @Override
                        public void success(Object result) {
                            if (result != null) {
                                LogUtils.e("print1", "服务器返回的消息：" + result.toString());
                                pay(result.toString());
                            }
                        }

                        @Override
                        public void error(String msg) {
                            Toast.makeText(WebMainActivity.this, "支付失败!", Toast.LENGTH_SHORT).show();
                        }
                    }, url, paymap, userAgent + "5iApp/" + CommonUtil.getVersionName(WebMainActivity.this));
                    LogUtils.e("print", "支付请求数据" + path);
                }

            }
        });
        //进入课时详情页
        jockey.on("course_play", new JockeyHandler() {
            // Entering a course page arms showPopup, so one disconnect dialog may appear. It also
            // records courseId for the cache features, passes the user's details to the player,
            // and sends the course's cache progress and count.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                showPopup = true;
                String username = o.get("username") + "";
                String headIvUrl = o.get("userlogo") + "";
                String userid = o.get("userid") + "";
                String ismember = o.get("ismember") + "";
                WebMainActivity.this.courseId = o.get("courseid") + "";
                String coursePoster = o.get("courseposter") + "";
                IcString.userId = userid;
                LogUtils.e("print", "进入课程详情页 userName=" + username + "userlogo=" + headIvUrl + "  userId=" + userid + " ismember=" + ismember + "  courseId=" + courseId + "  courseposter=" + coursePoster);
                if (fragment != null) {
                    fragment.initUserNews(username, headIvUrl, userid, ismember, coursePoster);
                }
                sendCourseCacheNews();
            }
        });
        //退出课程详情页
        jockey.on("play_out", new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "退出课程详情页");
                hideIjkVideoView();
            }
        });
        //js通知本地显示播放器
        jockey.on("modal_hide", new JockeyHandler() {
            // The event names follow the page's modal. When the modal hides, the player frame
            // slides back down; only the frame moves, and playback is not touched here.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "展示");

                showAndStart();
            }
        });
        //js通知本地隐藏播放器
        jockey.on("modal_show", new JockeyHandler() {
            // Slides the frame 700 pixels up so the page's modal is not covered. Playback is left
            // as it is.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "隐藏");
                hideAndPause();
            }
        });
        //检查版本号
        jockey.on("check_update", new JockeyHandler() {
            // false makes the check report "already latest" as a toast, unlike the silent startup
            // check.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "版本检测");
                versionTest(false);
            }
        });
        //弹幕
        jockey.on("get_message", new JockeyHandler() {
            // Passes the sender name and text to the player as a scrolling danmaku message.
            // Nothing happens if the fragment is missing.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("message", "message=" + o.get("message"));
                Map<Object, Object> message = (Map<Object, Object>) o.get("message");
                String imgUrl = message.get("imgUrl") + "";
                String userName = message.get("userName") + "";
                String info = message.get("info") + "";

                if (fragment != null) {
                    fragment.addDanMuMsg(userName, info, false);
                }
            }
        });

        //礼物
        jockey.on("get_gift_message", new JockeyHandler() {
            // Gift image and sender avatar paths are prefixed with LOGSEVER. The gift is shown
            // only while the player is full screen.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "赠送的礼物信息：" + o.toString());
                Map<Object, Object> giftValue = (Map<Object, Object>) o.get("gift");
                Map<Object, Object> fromValue = (Map<Object, Object>) o.get("from");
                //处理礼物图片：
                String giftUrl = giftValue.get("imgSrc") + "";
                giftUrl = IcString.LOGSEVER + giftUrl;
                String headImageUrl = fromValue.get("portraitUri") + "";
                String userName = fromValue.get("name") + "";
                headImageUrl = IcString.LOGSEVER + headImageUrl;

                String giftName = giftValue.get("title") + "";
                String giftNum = giftValue.get("num") + "";
                if (fragment != null && !fragment.isSmall()) {
                    fragment.addSendGiftMsg(headImageUrl, giftName, giftUrl, giftNum, userName);
                }
            }
        });


        /*
        举手、点名等接受H5过滤过来的数据
         */
        jockey.on("interact_message_get", new JockeyHandler() {
            // userId and status are parsed through double, so "12" and "12.0" both give 12.
            // Non-numeric text throws NumberFormatException, which is caught, and the command is
            // dropped.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("互动", "返回指令：" + o);
                String messType = o.get("messType") + "";
                Map<Object, Object> data = (Map<Object, Object>) o.get("data");

                try {
                    int userId = (int) Double.parseDouble(data.get("userId") + "");
                    int status = (int) Double.parseDouble(data.get("status") + "");
                    if (fragment != null) {
                        fragment.getOrder(messType, userId, status);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });

        /*
        展示课程中缓存列表
         */
        jockey.on("cache_list", new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "展示课程中缓存列表");
                showCacheList();
            }
        });

        /*
        聊天室连接中断时提示用户
         */
        jockey.on("message_disconnect", new JockeyHandler() {
            // Shows the disconnect notice at most once per course entry. showPopup is set by
            // course_play and cleared here whether or not the dialog was shown.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                if (showPopup) {
                    new AlertDialog.Builder(WebMainActivity.this).setMessage("您已经退出聊天室，如果需要请退出此课程重新进入!")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                showPopup = false;
            }
        });
        //切换下一节
        jockey.on("get_next_lesson", new JockeyHandler() {
            // Answers getNextLesson. toGetNext on the fragment is cleared whatever the answer.
            // lessonNum 0 means there is no further lesson. Otherwise this works like play, with
            // two differences: the position key is "lessonLearnPosition" inside data, and isFirst
            // is false, so the player switches source without showing or resizing the frame.
            @Override
            protected void doPerform(Map<Object, Object> o) {
                LogUtils.e("print", "get_next_lesson..." + o);
                if (fragment != null) {
                    fragment.toGetNext = false;
                }
                int lessonNum = (int) Double.parseDouble(o.get("lessonNum") + "");
                if (lessonNum == 0) {
                    Toast.makeText(WebMainActivity.this, "当前已经是最后一个课时了", Toast.LENGTH_SHORT).show();
                } else {
                    Map<Object, Object> data = (Map<Object, Object>) o.get("data");
                    Object lessonLearnPosition = data.get("lessonLearnPosition");
                    long position = 0;
                    if (lessonLearnPosition != null) {
                        position = (long) Double.parseDouble(lessonLearnPosition + "");
                    }

                    Map<Object, Object> lesson = (Map<Object, Object>) data.get("lesson");
                    if (lesson == null) {
                        Toast.makeText(WebMainActivity.this, "视频数据有误！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String type = (String) lesson.get("type");
                    final String courseId = lesson.get("courseId") + "";
                    final String lessonId = lesson.get("id") + "";
                    LogUtils.e("print4", "type=" + type + "lesson=" + lesson.toString());
                    if ("video".equals(type)) {
                        //进入了视频课
                        String hlsStr = lesson.get("hlsUrls") == null ? "" : lesson.get("hlsUrls") + "";
                        if (TextUtils.isEmpty(hlsStr)) {
                            Toast.makeText(WebMainActivity.this, "没有视频", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<Object, Object> hlsUrls = (Map<Object, Object>) lesson.get("hlsUrls");
                        LogUtils.e("print", "hlsUrls=" + hlsUrls);
                        String _3g = (String) hlsUrls.get("1");
                        String wifi = (String) hlsUrls.get("2");
                        String fuhua = (String) hlsUrls.get("3");

                        if (!TextUtils.isEmpty(fuhua)) {
                            LogUtils.e("print4", "hlsUrls=" + fuhua);
                            startPlay(fuhua, false, courseId, lessonId, false, position);
                        } else if (!TextUtils.isEmpty(wifi)) {
                            LogUtils.e("print4", "hlsUrls=" + fuhua);
                            startPlay(wifi, false, courseId, lessonId, false, position);
                        } else if (!TextUtils.isEmpty(_3g)) {
                            LogUtils.e("print4", "hlsUrls=" + fuhua);
                            startPlay(_3g, false, courseId, lessonId, false, position);
                        }
                    } else if ("live".equals(type)) {
                        //进入了直播课
                        String mediaStr = lesson.get("mediaUri") == null ? "" : lesson.get("mediaUri").toString();
                        if (TextUtils.isEmpty(mediaStr)) {
                            Toast.makeText(WebMainActivity.this, "没有直播", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final String mediaUri = (String) lesson.get("mediaUri");
                        if (!TextUtils.isEmpty(mediaUri)) {
                            LogUtils.e("print4", "mediaUri=" + mediaUri);
                            startPlay(mediaUri, true, courseId, lessonId, false, position);
                        }
                    }
                    LogUtils.e("print", " type=" + type);
                }
            }
        });
    }

    /*
    发送缓存列表消息给h5
     */
    private void sendCourseCacheNews() {
        // Reports the course's cache state to the page in two parts. A background thread reads
        // each cached lesson and sends its progress through downloadProgressUpdate. Meanwhile the
        // calling thread reads the list again and sends cache_number at once, so the count can
        // reach the page before the progress values.
        if (!TextUtils.isEmpty(courseId)) {
            new Thread() {
                @Override
                public void run() {
                    List<CacheDbBean> cacheList = CacheDbCenter.getInstance(WebMainActivity.this).getCacheList(courseId);
                    if (cacheList != null) {
                        for (int i = 0; i < cacheList.size(); i++) {
                            CacheDbBean cacheDbBean = cacheList.get(i);
                            float progress = 0;
                            String memory = cacheDbBean.getMemory();
                            LogUtils.e("print", "memoryStr3=" + memory);

                            // memory holds two parts joined by "-", and the second part is used as
                            // progress. null, "-1" and "0" leave progress at 0. For example,
                            // "52428800-37.456" is formatted to "37.46" and parsed as 37.46.
                            // Locale.US keeps the decimal point a ".", so the parse does not fail
                            // in locales that write a comma.
                            if (memory != null && !"-1".equals(memory) && !"0".equals(memory)) {
                                String[] memorysplite = memory.split("-");
                                if (memorysplite != null && memorysplite.length == 2) {
                                    String num = String.format(Locale.US, "%.2f", Float.parseFloat(memorysplite[1]));
                                    progress = Float.parseFloat(num);
                                }
                            }
                            downloadProgressUpdate(cacheDbBean.getCourseId(), cacheDbBean.getLessonId(), progress);
                        }
                    }
                }
            }.start();
            int number = 0;
            List<CacheDbBean> cacheList = CacheDbCenter.getInstance(this).getCacheList(courseId);
            if (cacheList != null && cacheList.size() > 0) {
                number = cacheList.size();
            }
            Map<String, String> maps = new HashMap<>();
            maps.put("number", number + "");
            jockey.send("cache_number", webView, maps);
        }
    }

    /**
     * Platform id, filled by initLoginState and refreshed from preferences in record_cache.
     */
    private String tId;
    /**
     * Pending upload callbacks: valueCallback for the older single-Uri chooser and pathCallback
     * for onShowFileChooser. Each is cleared after it has been answered.
     */
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> pathCallback;
    /**
     * Request code shared by every upload picker. onActivityResult matches on it.
     */
    private int UPLOAD_CODE = 1;
    private Uri cameraImageUri;
    private String webTitle;
    /**
     * Start URL, replaced in initLoginState and loaded by loadWebView and the offline dialog.
     */
    String router = IcString.HOME_PAGE;
    private long saveTime = 1290000000;

    /**
     * On Wi-Fi (type 1) the lesson is queued at once. On mobile (type 2) it is queued only when
     * the user's "setting_<userId>" preferences allow mobile downloads. Otherwise, as with no
     * network (-1), the lesson is recorded in the database and isPause is cleared so
     * startDownloadQueue resumes it later. Any other type matches no case, and nothing happens.
     */
    private void addLessonToQueue(String title, String courseId, String lessonId, String basePath, String posterUrl) {
        if (TextUtils.isEmpty(posterUrl) || TextUtils.isEmpty(courseId) || TextUtils.isEmpty(lessonId) || TextUtils.isEmpty(basePath)) {
            Toast.makeText(WebMainActivity.this, "下载数据错误", Toast.LENGTH_SHORT).show();
            return;
        }

        int netype = NetWorkState.GetNetype(WebMainActivity.this);
        switch (netype) {
            case 1://当前为wifi，直接进行下载
                DownloaderLessonQueue.getInstance().addLessonToQueue(courseId, lessonId, basePath, title, posterUrl);
                break;
            case 2://移动网络
                //判断是否允许使用移动网络下载
                SharedPreferences setUserSP = getSharedPreferences("setting_" + IcString.userId, MODE_PRIVATE);
                boolean isCache = setUserSP.getBoolean("download", false);
                if (isCache) {
                    DownloaderLessonQueue.getInstance().addLessonToQueue(courseId, lessonId, basePath, title, posterUrl);
                    Toast.makeText(this, "您设置了允许移动网络缓存视频,当前正在使用移动网络下载！", Toast.LENGTH_SHORT).show();
                } else {
                    checkAndinsert(title, courseId, lessonId, basePath, posterUrl);
                    SharedPreferences stateSP = getSharedPreferences("state", MODE_PRIVATE);
                    SharedPreferences.Editor edit = stateSP.edit();
                    edit.putBoolean("isPause", false);
                    edit.commit();
                    Toast.makeText(this, "您设置了禁止移动网络缓存视频,当前为移动网络,待wifi连接时会自动下载。", Toast.LENGTH_SHORT).show();
                }
                break;
            case -1://无网络
                checkAndinsert(title, courseId, lessonId, basePath, posterUrl);
                SharedPreferences stateSP = getSharedPreferences("state", MODE_PRIVATE);
                SharedPreferences.Editor edit = stateSP.edit();
                edit.putBoolean("isPause", false);
                edit.commit();
                Toast.makeText(this, "已加入队列请连接网络再下载", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns silently on incomplete data. It inserts a row only when the lookup for this course
     * and lesson returns null, so tapping the same lesson twice does not add a second row. It then
     * calls update twice, pairing CACHE_DOWNLOADING and then CACHE_STOP with CACHE_PAUSE.
     */
    private void checkAndinsert(String title, String courseId, String lessonId, String basePath, String posterUrl) {
        if (TextUtils.isEmpty(posterUrl) || TextUtils.isEmpty(title) || TextUtils.isEmpty(courseId) || TextUtils.isEmpty(lessonId) || TextUtils.isEmpty(basePath))
            return;
        //查询数据库中是否存在当前课时信息
        List<CacheDbBean> cacheDbBeanList = CacheDbCenter.getInstance(this).getCacheList(courseId, lessonId);
        if (cacheDbBeanList == null) {
            CacheDbCenter.getInstance(this).insert(
                    new CacheDbBean(courseId, lessonId, basePath, null, null,
                            posterUrl, title, DbString.CACHE_NULL, null, DbString.CACHE_PAUSE, IcString.userId));
        }
        CacheDbCenter.getInstance(this).update(DbString.CACHE_DOWNLOADING, DbString.CACHE_PAUSE);
        CacheDbCenter.getInstance(this).update(DbString.CACHE_STOP, DbString.CACHE_PAUSE);
    }

    /**
     * Only animates the frame. Nothing moves and isShow is unchanged unless both the frame and the
     * fragment exist.
     */
    private void showAndStart() {
        if (frameLayout != null && fragment != null) {
            ObjectAnimator o = ObjectAnimator.ofFloat(frameLayout, "translationY", -700, 0);
            o.setDuration(300);
            o.start();
            isShow = true;
        }
    }

    private void hideAndPause() {
        if (frameLayout != null && fragment != null) {
            ObjectAnimator o = ObjectAnimator.ofFloat(frameLayout, "translationY", 0, -700);
            o.setDuration(300);
            o.start();
            isShow = false;
        }
    }

    /**
     * Handles the server's order reply. error == 1 means the order was created. In that case the
     * WeChat version is checked, the "data" field is parsed as a second JSON object, and its
     * fields fill a PayReq that sendReq hands to WeChat. Any other error value, a failed hand-over
     * or malformed JSON is reported to the log server. Other exceptions are swallowed.
     */
    public void pay(String payStr) {
        //数据包解析
        Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
        try {
            Log.e("print", "支付信息：" + payStr);
            JSONObject json = new JSONObject(payStr);

            if (json != null) {
                // A missing error field throws JSONException, which is caught below and reported.
                int error = json.getInt("error");
                if (error == 1) {
                    //下单成功
                    if (!wxVersionIsOk()) {
                        LogReportUtil.getInstance().sendLogToServer("wxPay", "微信支付时本地微信版本太低不支持微信支付", null, null, null, "6005", "用户微信版本太低不支持微信支付", LogReportUtil.INFO);
                        return;
                    }
                    String data = json.getString("data");
                    data.replaceAll("\\\\", "");
                    LogUtils.e("print5", "data=" + data);
                    JSONObject jsonObject = new JSONObject(data);
                    String appId = jsonObject.getString("appid");
                    String partnerid = jsonObject.getString("partnerid");
                    String prepayId = jsonObject.getString("prepayid");
                    String packageStr = jsonObject.getString("package");
                    String noncestr = jsonObject.getString("noncestr");
                    String timestamp = jsonObject.getString("timestamp");
                    String sign = jsonObject.getString("sign");
                    LogUtils.e("print5", "appId=" + appId + "  timeStamp" + timestamp + "  nonceStr=" + noncestr + "  package=" + packageStr + "  prepay_id=" + prepayId + "  paySign=" + sign);
                    // Field names differ between the server's JSON and PayReq: "package" goes to
                    // packageValue and "partnerid" to partnerId.
                    PayReq request = new PayReq();
                    request.appId = appId;
                    request.partnerId = partnerid;
                    request.prepayId = prepayId;
                    request.nonceStr = noncestr;
                    request.timeStamp = timestamp;
                    request.packageValue = packageStr;
                    request.sign = sign;
                    request.extData = "app data"; // optional
                    // false means the request could not be handed to WeChat. The payment outcome
                    // itself comes later as a payResult broadcast.
                    boolean send = api.sendReq(request);
                    if (!send) {
                        LogReportUtil.getInstance().sendLogToServer("wxPay", "微信支付请求服务器后返回的数据向微信APP发送不成功", null, null, "服务器返回的支付信息数据：" + json, "6004", null, LogReportUtil.WARNING);
                        Toast.makeText(this, "支付失败!", Toast.LENGTH_SHORT).show();
                    }
                    LogUtils.e("print", "掉起微信app支付" + send);
                } else {
                    LogReportUtil.getInstance().sendLogToServer("wxPay", "微信支付请求服务器后返回的数据不正常", null, null, "服务器返回的支付信息数据：" + json + " error=" + error, "6003", "根据error的值去查微信支付的错误码(小明提供的)", LogReportUtil.ERROR);
                    Toast.makeText(this, "支付失败!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogReportUtil.getInstance().sendLogToServer("wxPay", "微信支付时请求服务器返回的json数据格式不正确解析错误", null, null, "服务器返回的支付信息数据：" + payStr + "  错误种类：JSONException=" + e.toString(), "6006", "根据服务器的数据对比格式是否正确", LogReportUtil.ERROR);
        } catch (Exception e) {

        }
    }

    /**
     * Creates the WeChat API object on each call and stores it in api for pay. It compares the
     * installed app's supported API level against a fixed minimum. Below that minimum, a toast
     * explains and false is returned.
     */
    private boolean wxVersionIsOk() {
        api = WXAPIFactory.createWXAPI(this, IcString.APP_ID, true);
        // 微信支付所需的最低微信API版本
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Toast.makeText(this, "当前微信版本太低，无法支付...", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Set whenever startPlay runs. The next real navigation hides the player and clears it.
     */
    private boolean playIsShow = false;
    private boolean showPopup = false;

    /**
     * Hides the player in three layers: the fragment transaction, the container's visibility and
     * the fragment's own hide. fragment must be non-null.
     */
    private void hideIjkVideoView() {
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        frameLayout.setVisibility(View.GONE);
        fragment.hide();
        LogUtils.e("print5", "hideIjkVideoView");
    }

    /**
     * Initial source given to the player fragment when it is created in initView. Lesson streams
     * arrive later through startPlay.
     */
    String path = "http://vod.example:8086/playUris.m3u8?token=YOUR_TOKEN&vid2=YOUR_VIDEO_ID";

    /**
     * Restarts the player with a new source. stopPlayer runs before show, so the previous stream
     * ends first. isFirst also makes the fragment visible and sizes the frame for portrait.
     */
    private void startPlay(String path, boolean islive, String courseId, final String lessonId, boolean isFirst, long position) {
        if (isFirst) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
            fragment.stopPlayer(true);
            frameLayout.setVisibility(View.VISIBLE);
            fragment.show(path, islive, courseId, lessonId, position);
            // Example: a 1080 px width on a 480 dpi screen gives a height of 607 and a top margin
            // of 40 × 480 / 160 = 120 px. That is 40 dp, because DENSITY_DEFAULT is 160.
            width = width == 0 ? getResources().getDisplayMetrics().widthPixels : width;
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            viewHeight = viewHeight == 0 ? width * 9 / 16 : viewHeight;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, viewHeight);
            params.topMargin = (int) (40.0 * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
            frameLayout.setLayoutParams(params);
            playIsShow = true;
        } else {
            fragment.stopPlayer(true);
            fragment.show(path, islive, courseId, lessonId, position);
            playIsShow = true;
        }
    }

    /**
     * Can be called from any thread, since the map is posted as message 2 and the page receives it
     * from the main thread. The background thread in sendCourseCacheNews relies on this.
     */
    public void downloadProgressUpdate(String courseId, String lessonId, float progress) {
        LogUtils.e("print", "发送给h5下载进度信息：courseId=" + courseId + "   lessonId=" + lessonId + "  progress=" + progress);
        if (handler != null) {
            Map<Object, Object> maps = new HashMap<>();
            maps.put("courseId", courseId);
            maps.put("lessonId", lessonId);
            maps.put("progress", progress);
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = maps;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with no looper argument during construction, so it runs on the main thread. what 1
     * shows obj as a toast. what 2 sends obj to the page as download_progress if jockey still
     * exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(WebMainActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    //下载进度通知
                    if (jockey != null) {
                        jockey.send("download_progress", webView, msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Applies the new orientation to both the frame (through LandPlay or PortraitPlay) and the
     * fragment's own layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            PortraitPlay();
            if (fragment != null) {
                fragment.portraitPlay();
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LandPlay();
            if (fragment != null) {
                fragment.landPlay();
            }
        }
    }

    /**
     * 横屏幕播放
     */
    private void LandPlay() {
        //由竖屏变成横屏播放
        topBarutils.removeView();
        // For full screen, the larger display dimension is used as the width, so the frame is
        // landscape even if the metrics still report the old orientation. For example, 1080×1920
        // gives a 1920×1080 frame with no top margin.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int width_pix = screenWidth > screenHeight ? screenWidth : screenHeight;
        int height_pix = screenWidth > screenHeight ? screenHeight : screenWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width_pix, height_pix);
        frameLayout.setLayoutParams(params);
        isSmall = false;
    }

    /**
     * 竖屏播放
     */
    private void PortraitPlay() {
        // Restores the top bar and the 16:9 portrait frame with its 40 dp top margin, using the
        // same cached width and height as startPlay.
        topBarutils.addView(this);
        width = width == 0 ? getResources().getDisplayMetrics().widthPixels : width;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        viewHeight = viewHeight == 0 ? width * 9 / 16 : viewHeight;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, viewHeight);
        params.topMargin = (int) (40.0 * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        frameLayout.setLayoutParams(params);
        isSmall = true;
    }

    /**
     * Sends {key: value} from the "user" preferences, for example {"NEEDSTOKEN": "abc"}. It sends
     * only when both exist and the bridge and WebView are alive. After logout both are null, so
     * nothing is sent.
     */
    private void sendToken() {
        Log.e("print", "send...");
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_APPEND);
        String key = sharedPreferences.getString("key", null);
        String value = sharedPreferences.getString("value", null);
        Map<String, String> tokenMap = new HashMap<String, String>();
        tokenMap.put(key, value);
        if (key != null && value != null && jockey != null && webView != null) {
            jockey.send("app_token", webView, tokenMap);
        }
    }

    /*
    获取下一个课时的信息
     */
    public void getNextLesson(String currCourseId, String currLessonId) {
        // Asks the page for the lesson after the current one. The page answers with
        // get_next_lesson.
        Map<String, String> lessonMap = new HashMap<String, String>();
        lessonMap.put("courseid", currCourseId);
        lessonMap.put("lessonid", currLessonId);
        if (jockey != null && webView != null) {
            jockey.send("next_lesson", webView, lessonMap);
            LogUtils.e("print", "获取下一个课时的信息：" + lessonMap);
        }
    }

    /**
     * For UPLOAD_CODE, the result is the camera file when the result is OK with no data intent;
     * otherwise it is the picked item's data. Then, on Lollipop and later, pathCallback gets a
     * one-element array, or null on cancel. On earlier versions valueCallback gets the URI. Each
     * callback is answered and cleared, so the WebView can open another chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtils.e("print", "onActivityResult...requestCode=" + requestCode + "  resultCode=" + resultCode + "  intent=" + intent);
        if (requestCode == UPLOAD_CODE) {
            Uri result = null;

            if (resultCode == RESULT_OK && intent == null && cameraImageUri != null) {
                result = cameraImageUri;
            } else if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            // A cancelled or empty result first releases a pending old-style callback with null.
            if (result == null && valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (pathCallback == null) {
                    return;
                }
                if (result == null) {
                    pathCallback.onReceiveValue(null);
                    pathCallback = null;
                } else {
                    pathCallback.onReceiveValue(new Uri[]{result});
                    pathCallback = null;
                }
            } else {
                if (valueCallback == null) {
                    return;
                }
                valueCallback.onReceiveValue(result);
                valueCallback = null;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /***
     * 版本检测
     *
     * @param isLoginTest 启动时检测为true，此时已是最新版本不做提示
     */
    public void versionTest(final boolean isLoginTest) {
        // Compares the installed version code with the server's. The download URL is stored only
        // if none is set yet. An empty versionCode counts as 0, so no update is offered. Example:
        // local 35 and server "36" show the update dialog; server "35" shows "already latest" only
        // when isLoginTest is false.
        final int versionCode = CommonUtil.getVersionCode(WebMainActivity.this);
        Utils.getNewestVersion(new DalvoDexTask.IRequestCallback() {
            @Override
            public void success(Object result) {
                LogUtils.e("print", "本地版本：" + versionCode + "  最新版本：" + result.toString());
                try {
                    JSONObject object = new JSONObject(result.toString());
                    if (object.has("downloadUrl")) {
                        if (TextUtils.isEmpty(IcString.downloadUrl)) {
                            IcString.downloadUrl = object.getString("downloadUrl");
                        }
                    }
                    String str = object.getString("versionCode");
                    int newVerionCode = 0;
                    if (!TextUtils.isEmpty(str)) {
                        newVerionCode = Integer.parseInt(str);
                    }
                    if (IcString.isTest) {
                        Toast.makeText(WebMainActivity.this, "当前build版本：" + versionCode, Toast.LENGTH_SHORT).show();
                    }


                    if (newVerionCode > versionCode) {
                        final String url = object.getString("url");
                        final String desc = object.getString("versionDesc");
                        String versionName = object.getString("versionName");
                        // The description arrives URL-encoded. Decoding turns "New+features%21"
                        // into "New features!".
                        final String versionDesc = URLDecoder.decode(desc, "utf-8");
                        LogUtils.e("print", "最新版本信息：url=" + url + "  versionDesc=" + versionDesc);
                        new AlertDialog.Builder(WebMainActivity.this).setTitle("版本更新：").setMessage("有最新版本：" + versionName + "  确定更新？")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showUpdateDialog(versionDesc, url);
                                    }
                                }).setCancelable(false)
                                .show();
                    } else {
                        if (!isLoginTest) {
                            Toast.makeText(WebMainActivity.this, "当前已经是最新版本了", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String msg) {
                Toast.makeText(WebMainActivity.this, "版本检测失败！", Toast.LENGTH_SHORT).show();
            }
        }, WebMainActivity.this);

    }

    private void showUpdateDialog(String msg, String updateUrl) {
        // Network type -1 stops with a toast. Types 1 to 3 download the APK with a progress
        // dialog. Any other type does nothing.
        final int netype = NetWorkState.GetNetype(WebMainActivity.this);
        switch (netype) {
            case -1:
                Toast.makeText(WebMainActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
                break;
            case 1:
            case 2:
            case 3:

                final ProgressDialog progressDialog = new ProgressDialog(WebMainActivity.this);
                progressDialog.setTitle("版本新特性：");
                progressDialog.setMessage(msg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                Utils.getNewVersionApk(new DalvoDexTask.IDownloadListener() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void upgradeProgress(float progressPer, String currLength) {
                        // progressPer is truncated to a whole number before display, so 42.8 shows
                        // as 42.
                        progressDialog.setProgress((int) progressPer);
                    }

                    @Override
                    public void completed(File apk) {
                        progressDialog.dismiss();
                        // The downloaded APK is installed only if it has this app's package name
                        // and signing certificates. Otherwise the file is deleted and the download
                        // is reported as failed.
                        if (!isSignedLikeThisApp(apk)) {
                            if (apk != null) {
                                apk.delete();
                            }
                            Toast.makeText(WebMainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Utils.installApk(WebMainActivity.this, apk);
                    }

                    @Override
                    public void error(String msg) {
                        progressDialog.dismiss();
                        Toast.makeText(WebMainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }, updateUrl);
                break;
        }
    }

    /**
     * Returns false for a missing file, an unreadable archive, no signatures, a different package
     * name or an installed package that cannot be found. Otherwise the archive's signature set
     * must equal the installed one. Comparing sets ignores order and duplicates.
     */
    private boolean isSignedLikeThisApp(File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 向H5发送学习进度
     */
    public void sendPlayProgress(String currCourseId, String currLessonId, String position, String state) {
        // position is in whole seconds as text, as converted by the UpdatePlayProgressEvent
        // handler.
        if (jockey != null && webView != null) {
            Map<Object, Object> maps = new HashMap<Object, Object>();
            maps.put("courseid", currCourseId);
            maps.put("lessonid", currLessonId);
            maps.put("position", position);
            maps.put("state", state);
            LogUtils.e("print", "app学习进度发送给h5的数据：" + maps);
            jockey.send("app_lesson_learn_position_update", webView, maps);
        }
    }

    //权限请求码
    private static final int REQUEST_PERMISSION = 0;
    /**
     * Indexed by the which argument of open_perssion: 0 for storage, 1 for camera, 2 for
     * microphone.
     */
    private String[] permissionMsg = {"缓存需要SD卡读写权限，不允许会缓存失败！", "直播互动需要摄像头权限，不允许会导致无法互动", "直播互动需要麦克风权限,不允许会导致无法互动！"};


    public void open_perssion(String permission, int which) {
        int permission_state = ActivityCompat.checkSelfPermission(this, permission);
        // Requests the permission only when it is not yet granted.
        if (permission_state != PackageManager.PERMISSION_GRANTED) {
            requestPermission(permission, permissionMsg[which]);
        }
    }

    private void requestPermission(final String permission, String msg) {
        // The platform returns true here after an earlier refusal. The explanation is shown first,
        // and the request is made only if the user taps the confirm button.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(WebMainActivity.this, new String[]{permission}, REQUEST_PERMISSION);
                            dialogInterface.dismiss();

                        }
                    })
                    .setCancelable(false).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for the shared request code are logged and not acted on. Other codes go to the
        // superclass.
        if (requestCode == REQUEST_PERMISSION) {
            Log.i(TAG, "Received response for Camera permission request.");
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showCacheList() {
        View cache_list_layout = getLayoutInflater().inflate(R.layout.show_cache_list_on_lesson_layout, null);

        // 400 dp converted to pixels: a density of 3.0 gives 1200 px.
        int height = (int) (400 * getResources().getDisplayMetrics().density);

        // The popup is created focusable, so it takes key input, such as back, while open.
        final PopupWindow popupWindow = new PopupWindow(cache_list_layout, LinearLayout.LayoutParams.MATCH_PARENT, height, true);
        cacheLayout = (LinearLayout) cache_list_layout.findViewById(R.id.cache_linearLayout);
        ImageButton close_list = (ImageButton) cache_list_layout.findViewById(R.id.close_cache_Btn);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal));
        popupWindow.showAtLocation(cache_list_layout, Gravity.BOTTOM, 0, 0);
        popupWindow.setTouchable(true);

        //添加正在缓存的视频列表
        addDownloadingNotify();
        //设置点击事件
        close_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }


    /**
     * 添加正在缓存得课时视图
     */
    public void addDownloadingNotify() {
        if (cacheLayout != null && !TextUtils.isEmpty(courseId)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            List<CacheDbBean> list = CacheDbCenter.getInstance(this).getCacheList(courseId);
            // The list is rebuilt from the database on each call: it is cleared, then unfinished
            // lessons are added, then addCompleteListView appends the finished section.
            cacheLayout.removeAllViews();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getState() != DbString.CACHE_END) {
                        DownloadShowItem downloadItem = new DownloadShowItem(this, list.get(i));
                        downloadItem.setLayoutParams(params);
                        cacheLayout.addView(downloadItem);
                    }
                }
            }

            // 添加完成列表
            addCompleteListView();
        }
    }


    /**
     * 添加完成列表
     */
    public void addCompleteListView() {
        if (cacheLayout != null && !TextUtils.isEmpty(courseId)) {
            View view = getheadView();
            TextView cache_state = (TextView) view.findViewById(R.id.cache_state);
            cache_state.setText("已完成缓存的课时");
            cacheLayout.addView(view);
            List<CacheDbBean> list = CacheDbCenter.getInstance(this).getCourseCacheListForComplete(courseId, DbString.CACHE_END);
            // The header first reads as the completed-list title. It is replaced by the empty
            // message when no lesson has finished.
            if (list == null || list.size() == 0) {
                cache_state.setText("当前课程还没有缓存完成的课时");
            } else {
                LogUtils.e("print", "下载完成的数量：" + list.size());
                for (int i = 0; i < list.size(); i++) {
                    DownloadCompeteItem downloadItem = new DownloadCompeteItem(this, list.get(i), true);
                    cacheLayout.addView(downloadItem);
                }
            }
            cache_state.setTextColor(IcString.themeColor);
        }
    }


    /**
     * dowanload的头部view
     */
    public View getheadView() {
        return getLayoutInflater().inflate(R.layout.download_complete_head_item, null);
    }


    /**
     * 删除完成下载列表
     *
     * @param removeViewEvent
     */
    public void onEventMainThread(RemoveViewEvent removeViewEvent) {
        // EventBus delivers onEventMainThread methods on the main thread, so views can be changed
        // here. The removed item's view is dropped, and the page gets fresh cache counts.
        if (cacheLayout != null)
            cacheLayout.removeView(removeViewEvent.view);
        sendCourseCacheNews();
    }


    /**
     * 重新添加正在下载列表
     *
     * @param notifyDownloadActivityEvent
     */
    public void onEventMainThread(NotifyDownloadActivityEvent notifyDownloadActivityEvent) {
        // Rebuilds the open cache list and refreshes the page's cache counts and progress.
        addDownloadingNotify();
        sendCourseCacheNews();
    }

    public void onEventMainThread(ToastEvent toastEvent) {
        // Suppressed while the activity is stopped.
        if (!isStop) {
            Toast.makeText(WebMainActivity.this, toastEvent.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(ReflshLocalViewEvent localViewEvent) {
        LogUtils.e("互动", "当前是自己的  ReflshLocalViewEvent...");
        if (fragment != null)
            fragment.reflshInteractiveView(true);
    }

    public void onEventMainThread(UpdatePlayProgressEvent event) {
        LogUtils.e("互动", "UpdatePlayProgressEvent...");
        // Position arrives in milliseconds and is sent in whole seconds: 125,900 becomes 125.
        long position = event.getPosition()/1000;
        sendPlayProgress(event.getCurrCourseId(), event.getCurrLessonId(), position + "", event.getState());
    }

    /**
     * 下载回调
     *
     * @param event
     */
    public void onEventAsync(final UpdateProgressToH5Event event) {

        // Runs on an EventBus background thread. The progress is forwarded 1000 ms later through
        // handler message 2.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    Map<Object, Object> maps = new HashMap<>();
                    maps.put("courseId", event.getCourseId());
                    maps.put("lessonId", event.getLessonId());
                    maps.put("progress", event.getProgress());
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = maps;
                    handler.sendMessage(msg);
                }
            }
        }, 1000);

    }

    /**
     * Deletes the old video directory on a background thread, so startup does not wait on file
     * I/O.
     */
    private void deleteAllOldVideo() {
        new Thread() {
            @Override
            public void run() {
                File file = new File(IcString.OLD_VIDEO_PATH);
                deleteAllFile(file);
            }
        }.start();
    }

    /**
     * Deletes depth first. A directory is removed only when it lists no entries. One that had
     * children is emptied, but the directory itself stays until a later call finds it empty.
     */
    private void deleteAllFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteAllFile(files[i]);
                }
            } else {
                LogUtils.e("print", "正在删除3.4文件=" + file.getAbsolutePath());
                file.delete();
            }
        } else if (file.isFile()) {
            LogUtils.e("print", "正在删除3.4文件=" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * 启动下载队列
     */
    private void startDownloadQueue() {
        //判断数据库中是否有需要下载的课时
        boolean isPause = getSharedPreferences("state", MODE_PRIVATE).getBoolean("isPause", false);
        // Resumes queued downloads at startup unless the "state" preferences mark the queue as
        // paused. NET_STATE 1 starts the queue at once. NET_STATE 2 starts it only when the user's
        // mobile download setting allows it, with a toast through ToastEvent. Other states start
        // nothing.
        if (!isPause) {
            switch (NetWorkState.NET_STATE) {
                case 1: //wifi，直接进行下载
                    EventBus.getDefault().post(new StartQueueEvent());
                    break;
                case 2: //移动网络
                    //判断是否允许使用移动网络下载
                    SharedPreferences setUserSP = getSharedPreferences("setting_" + IcString.userId, MODE_PRIVATE);
                    boolean isCache = setUserSP.getBoolean("download", false);
                    if (isCache) {
                        EventBus.getDefault().post(new StartQueueEvent());
                        EventBus.getDefault().post(new ToastEvent("您设置了允许使用移动网络缓存视频,当前正在使用移动网络下载！"));
                    }
                    break;
            }

        }
    }


}
