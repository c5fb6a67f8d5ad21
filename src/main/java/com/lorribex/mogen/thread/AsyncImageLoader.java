/*
 * Loads images by URL through a shared soft-reference memory cache, a file cache and a pool of
 * worker threads. loadBitmap returns at once with a bitmap still held in memory. Otherwise it
 * returns null and queues a worker. The worker reads the file or downloads it, caches the result
 * and posts it through a Handler to the callback. The cache and executor are static, so all
 * instances share them.
 */
package com.lorribex.mogen.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.lorribex.mogen.data.Constants;
import com.teltetra.util.BitmapUtil;
import com.teltetra.util.HttpConnent;
import com.teltetra.util.SDCardUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
	// 线程池写入、主线程读取，所以用同步的 Map
	public static Map<String, SoftReference<Bitmap>> imageCache;
	private static BlockingQueue queue;
	public static ThreadPoolExecutor executor;
	static {
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		queue = new LinkedBlockingQueue();
		// The queue is unbounded, so the pool never grows past its two core threads and extra
		// tasks wait in the queue.
		executor = new ThreadPoolExecutor(2, 10, 180, TimeUnit.SECONDS, queue);
	}

	public Bitmap loadBitmap(final Context context, final String imageUrl,
			final ImageCallback imageCallback, final int mode) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			// A soft reference can be cleared under memory pressure. A cleared entry falls through
			// to a reload.
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// The Handler binds to the calling thread's Looper, so imageLoaded runs on the thread that
		// called loadBitmap. That thread must have a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = loadImageFromUrl(context, imageUrl, mode);
				// A failed load still stores an entry whose get() returns null, and the check
				// above treats it as a miss.
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	public static Bitmap loadImageFromUrl(Context context, String imageUrl, int mode) {
		File file = null;
		Bitmap bitmap = null;
		if (imageUrl == null) {
			bitmap = null;
		} else {
			String fileName = "";
			if(imageUrl != null&&imageUrl.length() != 0)
			{
				// Everything from Constants.Icon_Tag onward is cut off. The file name is the last
				// path segment minus its final four characters, so ".../cover.jpg" gives "cover".
				imageUrl = imageUrl.substring(0, imageUrl.indexOf(Constants.Icon_Tag));
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length() - 4);
			}
			// Mode 0 uses the icon folder when storage is present and the app cache dir otherwise.
			// Mode 1 always uses the icon folder. Mode 2 always uses the cache dir.
			if (mode == 0) {
				if (SDCardUtil.hasStorage()) {
					SDCardUtil.createFolder(Constants.IconPath);
					file = new File(Constants.IconPath + "/" + fileName);
				} else {
					file = new File(context.getCacheDir(), fileName);
				}
			} else if (mode == 1) {
				SDCardUtil.createFolder(Constants.IconPath);
				file = new File(Constants.IconPath + "/" + fileName);
			} else if (mode == 2) {
				file = new File(context.getCacheDir(), fileName);
			}

			// An existing file is reused without a download. Otherwise the download writes the
			// file first and it is then read the same way.
			if (file.exists()) {
				bitmap = BitmapUtil.readBitMapForSD(file.toString(), 1);
			} else {
				HttpConnent.download(imageUrl, file);
				bitmap = BitmapUtil.readBitMapForSD(file.toString(), 1);
			}
		}
		return bitmap;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}
}
