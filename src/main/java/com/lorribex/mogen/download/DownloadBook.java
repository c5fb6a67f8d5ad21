/*
 * Downloads book files on background threads. download_item_txt and download_item build the list
 * of file names and pass it to start. start waits for a slot among at most two active downloads,
 * fetches an optional chapter file, then fetches the remaining files in order. It reports progress
 * to the handler as "fraction=tag" strings. download_item_shiyue fetches a trial's pages without
 * using the queue. Every file goes through getFile.
 */
package com.lorribex.mogen.download;

import android.content.Context;
import android.os.Handler;

import com.lorribex.mogen.data.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载书籍文件：Constants.Url_Book + id + "/" + 相对路径 存到 Constants.SD_BookPath + id + "/" + 相对路径
 */
public class DownloadBook {

	/**
	 * 文本书：章节 id_1.tx … id_page.tx，page 为 0 时为单个文件 id.tx；从 nowpage 之后续传。
	 * 进度以 "比例=tag" 发给 handler，失败发 "NO=tag"。
	 */
	public static void download_item_txt(String id, int page, Handler handler,
			int booktype, String tag, int nowpage) {
		// A page count of 0 means the book is one file, id.tx. A count of 3 gives id_1.tx, id_2.tx
		// and id_3.tx.
		String[] files = new String[page == 0 ? 1 : page];
		for (int i = 0; i < files.length; i++) {
			files[i] = page == 0 ? id + ".tx" : id + "_" + (i + 1) + ".tx";
		}
		start(id, files, null, nowpage, handler, tag);
	}

	/**
	 * 图片和PDF书：页 id_1 … id_page 及章节信息；type 5 的 nowpage 是页数的两倍。
	 */
	public static void download_item(String id, int page, Handler handler,
			int booktype, String tag, Context c, int nowpage) {
		String[] files = new String[page];
		for (int i = 0; i < page; i++) {
			files[i] = id + "_" + (i + 1);
		}
		// from is the number of files already done, and start skips files below that index. For
		// type 5 the count is halved: nowpage 10 resumes at files[5], which is id_6.
		start(id, files, "Info/ChapInfo.info", booktype == 5 ? nowpage / 2 : nowpage,
				handler, tag);
	}

	/**
	 * 试阅：下载前 page 页，进度为比例，失败发 "NO"；Constants.SHiYueState 为 false 时停止。
	 */
	public static void download_item_shiyue(final String id, final int page,
			final Handler handler, int type, Context c, final int nowpage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is ignored, so a missing chapter file does not stop the trial.
				getFile(id, "Info/ChapInfo.info");
				// Pages are numbered from 1. With nowpage 2 and page 5, pages 3, 4 and 5 are
				// fetched and reported as 0.6, 0.8 and 1.0.
				for (int n = nowpage + 1; n <= page; n++) {
					if (!getFile(id, id + "_" + n)) {
						handler.obtainMessage(0, "NO").sendToTarget();
						return;
					}
					// Checked only after each file, so one more page can be written after the flag
					// turns false.
					if (!Constants.SHiYueState) {
						return;
					}
					handler.obtainMessage(0, String.valueOf((double) n / page)).sendToTarget();
				}
			}
		}).start();
	}

	private static void start(final String id, final String[] files, final String chap,
			final int from, final Handler handler, final String tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 等待中的书在下载数少于两本时开始，被删除则放弃
				while (!Constants.download.contains(id)) {
					// The check of wating, the size check and the move happen under one lock, so
					// two threads cannot both take the last slot.
					synchronized (Constants.download) {
						if (!Constants.wating.contains(id)) {
							return;
						}
						if (Constants.download.size() < 2) {
							Constants.wating.remove(id);
							Constants.download.add(id);
							break;
						}
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return;
					}
				}
				// The chapter file's result is ignored, as in the trial download.
				if (chap != null) {
					getFile(id, chap);
				}
				// Progress is sent after every file but the last. Four files from index 0 report
				// 0.25, 0.5 and 0.75, and then "1.0=tag" comes after the loop.
				for (int i = from; i < files.length; i++) {
					if (!getFile(id, files[i])) {
						handler.obtainMessage(0, "NO=" + tag).sendToTarget();
						return;
					}
					if (i < files.length - 1) {
						handler.obtainMessage(0, (double) (i + 1) / files.length + "=" + tag).sendToTarget();
					}
				}
				// The id leaves download before the final message, so a waiting book can take the
				// slot at once.
				Constants.download.remove(id);
				handler.obtainMessage(0, "1.0=" + tag).sendToTarget();
			}
		}).start();
	}

	/**
	 * 下载一个文件，只有200时保存；失败返回false并删掉不完整的文件
	 */
	private static boolean getFile(String id, String name) {
		File file = new File(Constants.SD_BookPath + id + "/" + name);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					Constants.Url_Book + id + "/" + name).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns before the file is opened, so a file already at
			// that path is left as it was.
			if (conn.getResponseCode() != 200) {
				return false;
			}
			// Creates the book's folder and any subfolder in name, such as Info/ for the chapter
			// file.
			file.getParentFile().mkdirs();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[10240];
			int ch;
			while ((ch = is.read(buf)) > 0) {
				fos.write(buf, 0, ch);
			}
			fos.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes whatever part of the file was written before the exception.
			file.delete();
			return false;
		}
	}
}
