/*
 * Decodes bitmaps from files and resources, scales them and writes them out as PNG.
 * readBitmapForBig first reads only the image size, then decodes with the smallest power-of-two
 * sample that fits maxSide.
 */
package com.teltetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的读取、缩放和保存
 */
public class BitmapUtil {

	/**
	 * 按采样率读取SD卡上的图片，文件不存在或不是图片时返回null
	 */
	public static Bitmap readBitMapForSD(String path, int sample) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * 读取大图，采样到最长边不超过maxSide
	 */
	public static Bitmap readBitmapForBig(String path, int maxSide) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		// For a 3000x2000 image with maxSide 1000, the checks give 3000, then 1500, then 750, so
		// the sample is 4. If the size cannot be read, the loop exits at once with sample 1.
		while (Math.max(opt.outWidth, opt.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		return readBitMapForSD(path, sample);
	}

	/**
	 * 读取资源图片
	 */
	public static Bitmap readBitMapForPJ(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap scaleBitMap(Bitmap bitmap, float sx, float sy) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		// Returns a new filtered bitmap; the source bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 把图片存为PNG文件
	 */
	public static void saveFile(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// The stream is closed in finally, so it is closed even when compress throws.
			out.close();
		}
	}
}
