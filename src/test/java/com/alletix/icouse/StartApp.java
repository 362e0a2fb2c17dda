/*
 * Runs the app under Robolectric from its application class through the main screen, then replays
 * H5 events read from the file named by the events system property and prints what changed after
 * each one. start polls until start-up has stored the access token and set the pay and download
 * values, and prints them. It then starts the main activity and finishes its first page by hand,
 * and passes each event line to Host.h5. After every step, show settles the app and prints only
 * what is new: URLs, video state, toast, popup, dialog and started activities. It tells what is
 * new from the counters and last-seen objects kept in the fields.
 */
package com.alletix.icouse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alletix.icouse.ui.activity.WebMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.VideoView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): the course server stand-in and the app under Robolectric, as a
 * phone starts it (DalvodexApplication, then WebMainActivity, and the services and activities the
 * app asks for), replaying the H5 events of a file (-Devents=..., one "<event> <JSON payload>" a
 * line, each through the jockey:// path; {server} stands for the course site's address), and
 * printing what the user and the page would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * These fields carry progress between show calls. loaded indexes into RecordingWebView.LOADED,
     * and toasts counts the toasts already printed. dialog, video and popup hold the last ones
     * printed, so each is reported once.
     */
    private int loaded, toasts;
    private Dialog dialog;
    private String video;
    private PopupWindow popup;

    @Test
    public void start() throws Exception {
        // The cast holds because Robolectric's application, TestDalvodexApplication, extends
        // DalvodexApplication.
        final DalvodexApplication app = (DalvodexApplication) RuntimeEnvironment.getApplication();
        System.out.println("course server: " + Host.server().baseUrl());
        final SharedPreferences live = app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        // Polls until start-up has stored the access token and set APP_ID and downloadUrl, so the
        // lines below print settled values rather than nulls.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.contains(IcString.MS_ACCESSTOKEN) && IcString.APP_ID != null && IcString.downloadUrl != null;
            }
        });
        System.out.println("start-up: theme colour #" + Integer.toHexString(IcString.themeColor) + ", download url "
                + IcString.downloadUrl + ", canPay=" + IcString.canPay + " appId=" + IcString.APP_ID);
        for (Map.Entry<String, ?> entry : live.getAll().entrySet()) {
            System.out.println("start-up: " + IcString.USER_CONFIG + " " + entry.getKey() + "=" + entry.getValue());
        }
        Host.network(ConnectivityManager.TYPE_WIFI);
        // peekNextStartedService reads, without consuming, the first service the application has
        // asked to start.
        System.out.println("service started: " + shadowOf(app).peekNextStartedService().getComponent().getShortClassName());
        WebMainActivity main = Host.startMain();
        WebView webView = (WebView) main.findViewById(R.id.webView);
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        // Robolectric's WebView never finishes a page itself, so onPageFinished is called with the
        // last loaded URL to run the client's after-load code.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        show(main);

        // Without -Devents the run ends after the start-up report.
        String events = System.getProperty("events");
        if (events == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(events), "utf-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Trimming comes first, so blank lines and # comments with leading spaces are skipped
            // too; {server} becomes the running server's base URL.
            line = line.trim().replace("{server}", Host.server().baseUrl());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The event name ends at the first space and the rest is the JSON payload. A line with
            // no space, such as logout, is sent with the empty object {}.
            int space = line.indexOf(' ');
            System.out.println("\nH5 event: " + line);
            Host.h5(main, space < 0 ? line : line.substring(0, space), space < 0 ? "{}" : line.substring(space + 1));
            show(main);
        }
        reader.close();
    }

    /** The texts a view shows. */
    private static String describe(View view) {
        // An empty TextView adds nothing and one with text adds [text]. A group concatenates its
        // children in child order, so a title Hi above a button OK yields [Hi][OK].
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() == 0 ? "" : "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Waits for the app to settle, then prints what it did since last time. */
    private void show(Activity main) throws Exception {
        Host.settle();
        // Host.turn reports whether the screen was rotated, and the second settle lets the rotated
        // activity finish before anything is read.
        if (Host.turn(main)) {
            System.out.println("  screen turned: " + (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
        }
        Host.settle();
        // Prints every URL recorded since the previous call. javascript: URLs are the app's calls
        // into the page and are printed without their 11-character javascript: prefix.
        while (loaded < RecordingWebView.LOADED.size()) {
            String url = RecordingWebView.LOADED.get(loaded++);
            System.out.println(url.startsWith("javascript:") ? "  to H5: " + url.substring(11) : "  URL loaded: " + url);
        }
        View videoView = main.findViewById(R.id.ijkVideoView);
        // The video line is the source plus either the play position or stopped. It is printed
        // only when it differs from the last one, so a stopped video is reported once.
        String now = videoView == null || Host.source(videoView) == null ? null : Host.source(videoView)
                + (((VideoView) videoView).isPlaying() ? " playing at " + ((VideoView) videoView).getCurrentPosition() + " ms" : " stopped");
        if (now != null && !now.equals(video)) {
            System.out.println("  video: " + now);
        }
        video = now;
        // Only the latest toast is printed, even when several were shown since the last call.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        PopupWindow latestPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup and dialog are compared by identity, so the same window shown again is not
        // reported twice.
        if (latestPopup != null && latestPopup != popup) {
            popup = latestPopup;
            System.out.println("  popup shown: " + describe(latestPopup.getContentView()));
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            System.out.println("  dialog: " + describe(latest.getWindow().getDecorView()));
        }
        Intent started;
        // Each started intent is consumed from the queue. If it names a component, that activity
        // is built and set up so its own start-up runs. Intents carrying only an action are just
        // printed.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + (started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction()) + " " + started.getExtras());
            if (started.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            }
        }
    }
}
