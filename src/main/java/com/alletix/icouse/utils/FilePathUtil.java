/*
 * Builds folders under icouse on external storage: getFileDir("cache") gives <external
 * storage>/icouse/cache.
 */
package com.alletix.icouse.utils;

import android.os.Environment;

import java.io.File;

/**
 * 应用文件目录
 */
public class FilePathUtil {
	public static final String BASE_FOLDER = "/icouse";

	/** 返回应用目录下的子目录，不存在时创建 */
	public static File getFileDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory() + BASE_FOLDER, name);
		// Also creates missing parent folders.
		dir.mkdirs();
		return dir;
	}
}
