package com.alletix.icouse;

import android.os.Looper;

import com.alletix.courseserver.CourseServer;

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
