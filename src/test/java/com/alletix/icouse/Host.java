package com.alletix.icouse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alletix.courseserver.CourseServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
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
