package com.alletix.db;

/**
 * 缓存表的状态常量
 */
public class DbString {
	/** 不修改（更新时）/ 未设置（清晰度） */
	public static final int CACHE_NULL = -1;
	/** 下载中 */
	public static final int CACHE_DOWNLOADING = 1;
	/** 暂停（等待下载） */
	public static final int CACHE_PAUSE = 2;
	/** 停止 */
	public static final int CACHE_STOP = 3;
	/** 下载完成 */
	public static final int CACHE_END = 4;
	/** 下载失败 */
	public static final int CACHE_FAIL = 5;
}
