package com.alletix.icouse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.alletix.courseserver.CourseServer;
import com.alletix.download.DownloadService;
import com.alletix.icouse.ui.activity.WebMainActivity;
import com.alletix.icouse.ui.fragment.L3PlayFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host side of tests and the start example: the course server and waiting on the app. */
public class Host {
    private static CourseServer server;
    private static int port;

    /** The course server stand-in, started on first use; the app is pointed at it. */
    public static synchronized CourseServer server() {
        if (server == null) {
            server = CourseServer.start(port);
            port = server.port();
            System.setProperty("icouse.server", server.baseUrl());
        }
        return server;
    }

    /** A new process for each test: the app's singletons start empty, as on a phone. */
    static void freshProcess() {
        try {
            setStatic(Class.forName("de.greenrobot.event.EventBus"), "defaultInstance");
            setStatic(Class.forName("android.support.v4.content.LocalBroadcastManager"), "mInstance");
            setStatic(Class.forName("com.alletix.db.CacheDbCenter"), "instance");
            setStatic(Class.forName("com.alletix.icouse.ui.interactive.MeetingManager"), "instance");
            setStatic(Class.forName("com.alletix.icouse.ui.interactive.STRoomService"), "instance");
            setStatic(Class.forName("cn.tee3.avd.AVDEngine"), "instance");
            java.lang.reflect.Field rooms = Class.forName("cn.tee3.avd.Room").getDeclaredField("rooms");
            rooms.setAccessible(true);
            ((java.util.Map<?, ?>) rooms.get(null)).clear();
            java.lang.reflect.Field fragment = L3PlayFragment.class.getDeclaredField("fragment");
            fragment.setAccessible(true);
            fragment.set(null, new L3PlayFragment());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        com.alletix.db.DownloadCache.lessonMsg.clear();
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Switches the phone's network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none) and announces it. */
    public static void network(int type) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher as the phone does, with the DownloadService the app asks for. */
    public static WebMainActivity startMain() {
        RecordingWebView.LOADED.clear();
        // the user allowed what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        startService();
        return Robolectric.buildActivity(WebMainActivity.class).setup().get();
    }

    /** Creates the DownloadService that the app asked Android to start. */
    public static DownloadService startService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, service).create().get();
    }

    /** Android's part when the app asks for an orientation: the screen turns and the activity, which handles the change itself, is told. */
    public static boolean turn(Activity activity) {
        boolean land = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        boolean isLand = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || land == isLand) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The source the video view was given (null when none). */
    public static String source(View videoView) throws Exception {
        java.lang.reflect.Field uri = videoView.getClass().getDeclaredField("uri");
        uri.setAccessible(true);
        return uri.get(videoView) == null ? null : uri.get(videoView).toString();
    }

    /** How many requests the course server got whose path starts with path. */
    public static int requests(String path) {
        int count = 0;
        for (String request : server().requests().toArray(new String[0])) {
            count += request.startsWith(path) ? 1 : 0;
        }
        return count;
    }

    /** The text of the TextView id inside view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The page calls native code: navigates to jockey://event?payload, which the WebView's client catches. */
    public static void h5(Activity activity, String event, String json) throws Exception {
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "jockey://" + event + "?" + URLEncoder.encode(json, "utf-8").replace("+", "%20"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads (JSON) of the messages sent to the page as type, in order. */
    public static List<String> sent(String type) {
        List<String> payloads = new ArrayList<String>();
        String prefix = "javascript:jockey.trigger(" + JSONObject.quote(type) + ", ";
        synchronized (RecordingWebView.LOADED) {
            for (String url : RecordingWebView.LOADED) {
                if (url.startsWith(prefix)) {
                    payloads.add(url.substring(prefix.length(), url.length() - 1));
                }
            }
        }
        return payloads;
    }

    /** Stops the course server; the next server() starts it again on the same port. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /** Lets background work that is under way finish, and runs what it posted to the main looper. */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds (background work included), or fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
