/*
 * Renders text as a black-on-white QR bitmap of the requested size, optionally stamping a logo in
 * the center. Empty content or a non-positive size gives null without encoding.
 */
package com.alletix.icouse.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QRCodeUtil {

	/** 生成二维码，logo不为空时画在中间（占宽度的1/5）；失败返回null */
	public static Bitmap createQRImage(String content, int width, int height, Bitmap logo) {
		if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
			return null;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 高容错，中间的logo不影响识别
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// A quiet border two modules wide.
			hints.put(EncodeHintType.MARGIN, 2);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major order: with width 200, point (3, 2) is index 403.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null) {
				// The logo is a square sized from the width only. For 200 by 200 it is 40 pixels,
				// drawn into (80, 80, 120, 120) and scaled to fit.
				int size = width / 5;
				Rect dst = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
				new Canvas(bitmap).drawBitmap(logo, null, dst, null);
			}
			return bitmap;
		} catch (WriterException e) {
			// Any encoding failure gives null.
			LogUtils.e("print", "生成二维码失败：" + e);
			return null;
		}
	}
}
