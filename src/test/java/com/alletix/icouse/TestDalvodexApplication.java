package com.alletix.icouse;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's application (it picks Test + the app's class): the course server stand-in is
 * started first (once), so IcString points at it; each test is a fresh process; and Fresco's SoLoader can't load native libraries on
 * the host.
 */
public class TestDalvodexApplication extends DalvodexApplication {
    @Override
    public void onCreate() {
        if (System.getProperty("icouse.server") == null) {
            Host.server();
        }
        Host.freshProcess();
        SoLoader.setInTestMode();
        super.onCreate();
        // Bugly's crash handler ends the process on a stray background exception; the host reports it instead.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
