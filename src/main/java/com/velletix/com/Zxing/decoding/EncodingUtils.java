/*
 * Turns a string into a QR code bitmap, optionally with a logo drawn over its centre.
 */
package com.velletix.com.Zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码
 */
public class EncodingUtils {

	/**
	 * content 的二维码图片（width x height），logo 不为空时画在中间（边长为图片的 1/5）；生成失败返回 null
	 */
	public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Level H keeps the most redundancy, so the code can still be read with its centre
			// covered by a logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 1);
			// Empty content or a negative size throws IllegalArgumentException, which is not
			// caught here; only WriterException leads to null.
			BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
			int[] pixels = new int[widthPix * heightPix];
			for (int y = 0; y < heightPix; y++) {
				for (int x = 0; x < widthPix; x++) {
					// Pixels are stored row by row: with widthPix 300, cell (x 5, y 2) goes to
					// index 2*300+5 = 605.
					pixels[y * widthPix + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
			if (logoBm != null) {
				// For a 500x500 code the logo is scaled into a 100x100 square from (200,200) to
				// (300,300) and drawn straight onto the returned bitmap.
				int logoW = widthPix / 5;
				int logoH = heightPix / 5;
				int left = (widthPix - logoW) / 2;
				int top = (heightPix - logoH) / 2;
				new Canvas(bitmap).drawBitmap(logoBm, null, new Rect(left, top, left + logoW, top + logoH), null);
			}
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
