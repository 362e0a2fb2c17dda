/*
 * Holds one lazily built set of image display options that all callers share.
 */
package com.alletix.icouse.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载配置
 */
public class ImageUtil {
	private static DisplayImageOptions defaultOptions;

	/** 内存和磁盘缓存 */
	public static DisplayImageOptions getDefaultOptions() {
		if (defaultOptions == null) {
			// RGB_565 uses two bytes per pixel and has no alpha.
			defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return defaultOptions;
	}
}
