/*
 * Checks what the application's onCreate does against the course server. It fetches the theme
 * colour, the pay switch and the live settings into statics and preferences, marks unfinished
 * cache rows as stopped, and asks Android to start DownloadService. The second test shows that
 * with the server down, the stored colour is kept and no live settings are written.
 */
package com.alletix.icouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.DownloadService;
import com.alletix.download.bean.CacheDbBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DalvodexApplicationTest {

    @Test
    public void startFetchesThemePayAndLiveConfigAndStopsUnfinishedRows() throws Exception {
        final DalvodexApplication app = (DalvodexApplication) RuntimeEnvironment.getApplication();
        IcString.userId = "7";
        CacheDbCenter db = CacheDbCenter.getInstance(app);
        db.insert(new CacheDbBean("1", "11", "b", "v11", null, "p", "t", DbString.CACHE_NULL, null, DbString.CACHE_DOWNLOADING, "7"));
        db.insert(new CacheDbBean("1", "12", "b", "v12", null, "p", "t", DbString.CACHE_NULL, null, DbString.CACHE_PAUSE, "7"));
        db.insert(new CacheDbBean("1", "13", "b", "v13", null, "p", "t", DbString.CACHE_NULL, null, DbString.CACHE_END, "7"));
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userId", "7").commit();
        // Pay is enabled on the server while canPay starts false, so a later true comes from this
        // start.
        Host.server().data().getJSONObject("pay").put("enabled", "1");
        IcString.canPay = false;

        // Calls onCreate again on the running application; its network work finishes in the
        // background, hence the wait.
        app.onCreate();
        final SharedPreferences live = app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        // Both the downloading and the waiting row must become stopped; the ended row stays ended.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return IcString.canPay && live.contains(IcString.MS_ACCESSTOKEN)
                        && app.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("themeColor", 0) == 0xff3399cc
                        && CacheDbCenter.getInstance(app).getCacheList(DbString.CACHE_STOP) != null
                        && CacheDbCenter.getInstance(app).getCacheList(DbString.CACHE_STOP).size() == 2;
            }
        });
        assertEquals(0xff3399cc, IcString.themeColor);
        assertEquals("wx0000test", IcString.APP_ID);
        assertEquals("127.0.0.1:9001", live.getString(IcString.MS_SERVERIP, null));
        assertEquals("token-for-tests", live.getString(IcString.MS_ACCESSTOKEN, null));
        // The download URL is built from the server's base URL.
        assertEquals(Host.server().baseUrl() + "/download", IcString.downloadUrl);
        assertEquals("7", IcString.userId);
        assertEquals(1, db.getCacheList(DbString.CACHE_END).size());
        // onCreate asked Android to start DownloadService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        // pay switched off on the server
        Host.server().data().getJSONObject("pay").put("enabled", "0");
        try {
            app.onCreate();
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !IcString.canPay;
                }
            });
            // With pay switched off, canPay turns false and APP_ID is emptied.
            assertEquals("", IcString.APP_ID);
        } finally {
            // Restored in finally because the server's data is shared with later tests.
            Host.server().data().getJSONObject("pay").put("enabled", "1");
        }
    }

    @Test
    public void startWithServerDownKeepsStoredColour() throws Exception {
        final DalvodexApplication app = (DalvodexApplication) RuntimeEnvironment.getApplication();
        // Waits for the start Robolectric ran before this test to store the colour and server ip,
        // so that start doesn't undo the overwrite below.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("themeColor", 0) == 0xff3399cc
                        && app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE).contains(IcString.MS_SERVERIP);
            }
        });
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("themeColor", 0xff112233).commit();
        app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE).edit().clear().commit();
        // With the server stopped, this start can fetch nothing.
        Host.stopServer();
        try {
            app.onCreate();
            // There is no condition to wait on here, so settle gives the background work a fixed
            // time.
            Host.settle();
            assertEquals(0xff112233, IcString.themeColor);
            assertFalse(app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE).contains(IcString.MS_SERVERIP));
        } finally {
            // Restarts the server for later tests.
            Host.server();
        }
    }
}
