package com.dorlarex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具：压缩成 JPEG、加水印、从字节读图
 */
public class BitmapUtil {
	// 压缩后图片的最大边长（像素）
	private static final int MAX_SIZE = 1600;
	// 水印字号（dp）
	private static final int TEXT_SIZE = 16;

	/**
	 * 读取图片文件，按最大边长缩小，有水印文字时画上水印，返回 quality 质量的 JPEG；读不出图片时返回 null
	 */
	public static byte[] compressImage(String path, int quality, String watermark, float scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size, with no pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Powers of two with integer division. For 4000×3000, 4000/2 = 2000 > 1600 but 4000/4 =
		// 1000, so sample is 4 and the image decodes at 1000×750.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// Mutable because drawWaterMark draws straight onto this bitmap.
		options.inMutable = true;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			return null;
		}
		if (watermark != null && watermark.length() > 0) {
			drawWaterMark(bm, watermark, scale);
		}
		return toJpeg(bm, quality);
	}

	/**
	 * 给图片字节加上水印文字（scale 为屏幕密度），返回 JPEG；不是图片时原样返回
	 */
	public static byte[] addWaterMark(byte[] data, String watermark, float scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bm = getPicFromBytes(data, options);
		if (bm == null) {
			return data;
		}
		drawWaterMark(bm, watermark, scale);
		// Always re-encoded at quality 100, whatever the input was.
		return toJpeg(bm, 100);
	}

	/**
	 * 字节转 Bitmap，没有字节或不是图片时返回 null
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	// 在左下角逐行画出水印
	private static void drawWaterMark(Bitmap bm, String text, float scale) {
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		paint.setTextSize(TEXT_SIZE * scale);
		paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
		String[] lines = text.split("\n");
		float y = bm.getHeight() - paint.getFontSpacing() * (lines.length - 1) - paint.descent() - 5 * scale;
		for (String line : lines) {
			canvas.drawText(line, 5 * scale, y, paint);
			y += paint.getFontSpacing();
		}
	}

	private static byte[] toJpeg(Bitmap bm, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Recycled right after encoding, so the bitmap must not be used once this returns.
		bm.recycle();
		return out.toByteArray();
	}
}
