package com.alletix.icouse.bean;

/**
 * 本地摄像头的预览出现了：界面要把小画面重新排到上层
 */
public class ReflshLocalViewEvent {
}
