/*
 * Folder helpers for external storage. deleteFile empties a directory before deleting it, because
 * File.delete removes only empty folders. A null result from listFiles, which happens on an I/O
 * error, is skipped.
 */
package com.teltetra.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡上的文件夹操作
 */
public class SDCardUtil {

	public static void createFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static boolean hasStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 删除文件或整个文件夹
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}
}
