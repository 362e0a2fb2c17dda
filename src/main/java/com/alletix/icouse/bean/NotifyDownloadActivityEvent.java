package com.alletix.icouse.bean;

/**
 * 重新添加正在下载列表
 */
public class NotifyDownloadActivityEvent {
}
