/*
 * Reads and changes screen brightness in the 0 to 255 system range, both in the system settings
 * and for the current window.
 */
package com.alletix.icouse.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度：0-255
 */
public class BrightnessTools {

	/** 是否开启了自动亮度 */
	public static boolean isAutoBrightness(ContentResolver resolver) {
		// A missing setting is read as manual.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	/** 关闭自动亮度 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/** 当前亮度 */
	public static int getScreenBrightness(Activity activity) {
		// Returns 255 when the setting is missing.
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/** 设置当前窗口和系统的亮度，返回设置后的亮度 */
	public static int setBrightness(Activity activity, int brightness) {
		// Clamped first: 300 becomes 255 and -5 becomes 0. A value of 128 then gives a window
		// brightness of 128/255, about 0.50.
		brightness = Math.max(0, Math.min(255, brightness));
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		return brightness;
	}
}
