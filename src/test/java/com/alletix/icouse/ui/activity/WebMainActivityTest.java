/*
 * Exercises WebMainActivity through the H5 events the page sends with Host.h5 and the messages the
 * app sends back, read with Host.sent, against the course server and Robolectric's shadows. Each
 * test starts on Wi-Fi, keeps the user preferences at hand and clears isPublic. It then starts the
 * main screen and checks what the screen loads, stores, shows as a toast or dialog, or starts.
 * Asynchronous outcomes are polled through the toast helper or Host.waitFor. message reads a
 * dialog's message view, and shows searches a dialog's views for a text.
 */
package com.alletix.icouse.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.RecordingWebView;
import com.dalvodex.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and what the H5 pages ask of it. */
@RunWith(RobolectricTestRunner.class)
public class WebMainActivityTest {
    private SharedPreferences user;

    @Before
    public void wifi() {
        Host.network(ConnectivityManager.TYPE_WIFI);
        user = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        // isPublic is static and one test sets it, so each test starts from the non-public case.
        IcString.isPublic = false;
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void toast(final String text) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static boolean shows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
        // part of a label is enough.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void homePageFollowsLoginAndTheVisitedSite() throws Exception {
        WebMainActivity main = Host.startMain();
        assertEquals(IcString.HOME_PAGE, RecordingWebView.LOADED.get(0));
        WebView webView = (WebView) main.findViewById(R.id.webView);
        // The app appends its own suffix, 5iApp/1.0, to the WebView's user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("5iApp/1.0"));

        // After get_token, following and finishing a page under t123 must send the token back as
        // app_token and remember the site. The next start then opens HOME_PAGE + t123.
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-1\",\"userid\":\"5\"}");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, IcString.HOME_PAGE + "t123");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, IcString.HOME_PAGE + "t123");
        assertEquals("{\"NEEDSTOKEN\":\"tok-1\"}", Host.sent("app_token").get(0));
        Host.startMain();
        assertEquals(IcString.HOME_PAGE + "t123", RecordingWebView.LOADED.get(0));

        // With the login cleared and public mode on, the start page is the login path under
        // publicTid, here HOME_PAGE + t9/ + LOGINPATH.
        user.edit().clear().commit();
        IcString.isPublic = true;
        IcString.publicTid = "t9";
        Host.startMain();
        assertEquals(IcString.HOME_PAGE + "t9/" + IcString.LOGINPATH, RecordingWebView.LOADED.get(0));
    }

    @Test
    public void offlineTheRefreshDialogLoadsThePageOnceTheNetworkIsBack() throws Exception {
        // With no network, the start shows the refresh dialog instead of loading. Its positive
        // button, pressed once Wi-Fi is back, loads HOME_PAGE.
        Host.network(-1);
        Host.startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("当前网络中断"));
        assertFalse(RecordingWebView.LOADED.contains(IcString.HOME_PAGE));
        Host.network(ConnectivityManager.TYPE_WIFI);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(RecordingWebView.LOADED.contains(IcString.HOME_PAGE));
    }

    @Test
    public void backTwiceAsksBeforeExiting() {
        WebMainActivity main = Host.startMain();
        // The first back press only warns with a toast; the second within the app's window asks in
        // a dialog.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再次点击退出！", ShadowToast.getTextOfLatestToast());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals("确定退出吗？", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void checkUpdateDownloadsTheApkAndRefusesOneNotSignedLikeTheApp() throws Exception {
        WebMainActivity main = Host.startMain();
        // With the server's stored version, the app reports it is already current. Raising
        // versionCode to 2 makes check_update offer an update dialog.
        Host.h5(main, "check_update", "{}");
        toast("当前已经是最新版本了");
        Host.server().data().getJSONObject("version").put("versionCode", 2);
        try {
            Host.h5(main, "check_update", "{}");
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof AlertDialog
                            && message(ShadowDialog.getLatestDialog()).startsWith("有最新版本：1.0");
                }
            });
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The downloaded apk is refused with 下载失败. No file is left under APK_PATH named by the
            // URL's hashCode plus .apk.
            toast("下载失败");
            String apk = Host.server().baseUrl() + "/files/app.apk";
            assertFalse(new File(IcString.APK_PATH, apk.hashCode() + ".apk").exists());
        } finally {
            // Restores the shared server data even when an assertion fails, so later tests see no
            // update.
            Host.server().data().getJSONObject("version").put("versionCode", 1);
        }
    }

    @Test
    public void getTokenStoresTheLoginAndLogoutClearsItAndStopsTheQueue() throws Exception {
        WebMainActivity main = Host.startMain();
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-2\",\"userid\":\"6\"}");
        // get_token stores the key, token value, user id and a login flag in the user preferences.
        assertEquals("NEEDSTOKEN", user.getString("key", null));
        assertEquals("tok-2", user.getString("value", null));
        assertEquals("6", user.getString("userId", null));
        assertTrue(user.getBoolean("isLogin", false));
        Host.h5(main, "logout", "{}");
        // Logout must remove the login and the token and set isPause, which stops the download
        // queue.
        assertFalse(user.getBoolean("isLogin", true) || user.contains("value") || user.contains("userId"));
        assertTrue(main.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("isPause", false));
    }

    @Test
    public void orderPayAsksTheServerAndWeChatAndShowsThePayResult() throws Exception {
        WebMainActivity main = Host.startMain();
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-3\",\"userid\":\"7\"}");
        // order_pay sends the payload's path and price to the server. The toast 支付失败! is awaited,
        // then the server's last recorded order must show payment weixin, price id p5 and a client
        // IP.
        Host.h5(main, "order_pay", "{\"url\":\"/app/order/create\",\"targetType\":\"gift\",\"priceId\":\"p5\"}");
        toast("支付失败!");
        Map<String, String> order = Host.server().orders().get(Host.server().orders().size() - 1);
        assertEquals("weixin", order.get("payment"));
        assertEquals("p5", order.get("priceId"));
        assertTrue(order.containsKey("clientIp"));

        // The pay result arrives as an intent to WXPayEntryActivity with EXTRA_TYPE 5. Error code
        // 0 must show 支付完成 and send pay_gift_success carrying priceId p5, because targetType was
        // gift.
        Intent paid = new Intent(main, WXPayEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, 5).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        Host.settle();
        assertEquals("支付完成", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.sent("pay_gift_success").get(0).contains("\"priceId\":\"p5\""));
        // WeChat answers into a new process, before the pay config has loaded again
        IcString.APP_ID = null;
        // Error code -2 must show 订单取消 even with APP_ID null. A later result delivered through
        // newIntent to the same activity must be handled as well.
        paid.putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2);
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        Host.settle();
        assertEquals("订单取消", ShadowToast.getTextOfLatestToast());
        entry.newIntent(new Intent(paid).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));
        Host.settle();
        assertEquals("支付完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appShareOpensTheSheetWithThePage() throws Exception {
        WebMainActivity main = Host.startMain();
        // Even with an empty title the share sheet opens, showing introduce and path on two lines
        // plus a copy-link entry.
        Host.h5(main, "app_share", "{\"path\":\"http://x/c/1\",\"image\":\"x/p.png\",\"title\":\"\",\"introduce\":\"学\"}");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("分享", shadowOf(sheet).getTitle().toString());
        assertTrue(shows(sheet, "学\nhttp://x/c/1") && shows(sheet, "复制链接"));
    }

    @Test
    public void recordCacheQueuesPerNetworkAndReportsBadData() throws Exception {
        // The stored tId t123 sets the path the error report is sent to, checked below as
        // /t123/app/log.
        user.edit().putString("tId", "t123").commit();
        WebMainActivity main = Host.startMain();
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-4\",\"userid\":\"8\"}");
        // A complete video payload queues lesson 11. On Wi-Fi it downloads fully and the page
        // receives download_progress 100.
        Host.h5(main, "record_cache", "{\"data\":{\"type\":\"video\",\"courseId\":\"1\",\"id\":\"11\",\"title\":\"第一课\",\"vid\":\"v11\",\"hlsUrls\":{\"1\":\"x\"}}}");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.sent("download_progress").contains("{\"lessonId\":\"11\",\"progress\":100,\"courseId\":\"1\"}");
            }
        });

        // Empty hlsUrls gives 没有可下载视频, and a payload without courseId gives 数据源错误!. The second
        // also sends a report with errorCode 6009 that must not carry over the previous courseId.
        Host.h5(main, "record_cache", "{\"data\":{\"type\":\"video\",\"courseId\":\"1\",\"id\":\"12\",\"hlsUrls\":\"\"}}");
        assertEquals("没有可下载视频", ShadowToast.getTextOfLatestToast());
        Host.h5(main, "record_cache", "{\"data\":{\"type\":\"video\",\"id\":\"12\",\"hlsUrls\":{\"1\":\"x\"}}}");
        assertEquals("数据源错误！", ShadowToast.getTextOfLatestToast());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Iterates over a copy of the server's report list.
                for (Map<String, String> report : new ArrayList<Map<String, String>>(Host.server().reports())) {
                    if ("6009".equals(report.get("errorCode")) && "/t123/app/log".equals(report.get("path"))) {
                        assertNull("a report keeps no field of the one before", report.get("courseId"));
                        return true;
                    }
                }
                return false;
            }
        });

        // On mobile data lesson 12 is kept with state CACHE_PAUSE and a toast explaining the wait
        // for Wi-Fi. With no network lesson 13 is queued with its own toast.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        Host.h5(main, "record_cache", "{\"data\":{\"type\":\"video\",\"courseId\":\"1\",\"id\":\"12\",\"title\":\"第二课\",\"vid\":\"v12\",\"hlsUrls\":{\"1\":\"x\"}}}");
        assertEquals("您设置了禁止移动网络缓存视频,当前为移动网络,待wifi连接时会自动下载。", ShadowToast.getTextOfLatestToast());
        assertEquals(DbString.CACHE_PAUSE, CacheDbCenter.getInstance(main).getCacheList("1", "12").get(0).getState());
        Host.network(-1);
        Host.h5(main, "record_cache", "{\"data\":{\"type\":\"video\",\"courseId\":\"1\",\"id\":\"13\",\"title\":\"第三课\",\"vid\":\"v13\",\"hlsUrls\":{\"1\":\"x\"}}}");
        assertEquals("已加入队列请连接网络再下载", ShadowToast.getTextOfLatestToast());

        // my_cache starts DownloadActivity, passing the page's userid as the userId extra.
        Host.h5(main, "my_cache", "{\"userid\":\"8\"}");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8", started.getStringExtra("userId"));
    }

    @Test
    public void coursePageGetsItsCacheNumbersAndListAndOneDisconnectNotice() throws Exception {
        WebMainActivity main = Host.startMain();
        IcString.userId = "9";
        // User 9 gets one stopped row whose progress field 10-40.0 must reach the page as 40.
        CacheDbCenter.getInstance(main).insert(new com.alletix.download.bean.CacheDbBean("1", "11", "b", "v11", null, "p", "第一课",
                DbString.CACHE_NULL, "10-40.0", DbString.CACHE_STOP, "9"));
        // a phone set to German writes decimals with a comma
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under GERMANY the sent progress must still be 40, and the finally restores the default
        // locale for later tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Host.h5(main, "course_play", "{\"username\":\"u\",\"userlogo\":\"/img/h.png\",\"userid\":\"9\",\"ismember\":\"1\",\"courseid\":\"1\",\"courseposter\":\"/img/p.png\"}");
            // cache_number reports 1, the one row of user 9 for course 1.
            assertEquals("{\"number\":\"1\"}", Host.sent("cache_number").get(0));
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return Host.sent("download_progress").contains("{\"lessonId\":\"11\",\"progress\":40,\"courseId\":\"1\"}");
                }
            });
        } finally {
            java.util.Locale.setDefault(locale);
        }
        Host.h5(main, "cache_list", "{}");
        // With no finished lesson, the cache_list popup shows a downloading row and the notice
        // that nothing is cached yet.
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(list.findViewById(R.id.download_title));
        assertEquals("当前课程还没有缓存完成的课时", ((TextView) list.findViewById(R.id.cache_state)).getText().toString());

        Host.h5(main, "message_disconnect", "{}");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(message(notice).startsWith("您已经退出聊天室"));
        // A second disconnect event must not open another dialog: the latest dialog stays the
        // first notice.
        Host.h5(main, "message_disconnect", "{}");
        assertTrue(notice == ShadowDialog.getLatestDialog());
    }
}
