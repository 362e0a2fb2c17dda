/*
 * Decodes Base64 text with the platform's DEFAULT flags.
 */
package com.alletix.icouse.utils;

/**
 * Base64解码（服务器配置数据的编码）
 */
public class Base64 {
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
