package com.alletix.icouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): the course server stand-in and the app under Robolectric, as a
 * phone starts it; prints what the user and the page would see. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final DalvodexApplication app = (DalvodexApplication) RuntimeEnvironment.getApplication();
        System.out.println("course server: " + Host.server().baseUrl());
        final SharedPreferences live = app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.contains(IcString.MS_ACCESSTOKEN) && IcString.APP_ID != null && IcString.downloadUrl != null;
            }
        });
        System.out.println("theme colour: #" + Integer.toHexString(IcString.themeColor)
                + " (stored " + Integer.toHexString(app.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("themeColor", 0)) + ")");
        System.out.println("download url: " + IcString.downloadUrl);
        System.out.println("pay: canPay=" + IcString.canPay + " appId=" + IcString.APP_ID);
        for (Map.Entry<String, ?> entry : live.getAll().entrySet()) {
            System.out.println(IcString.USER_CONFIG + ": " + entry.getKey() + "=" + entry.getValue());
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service started: " + service.getComponent().getClassName());
        }
    }
}
