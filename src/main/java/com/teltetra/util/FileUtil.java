/*
 * Reads the whole file as bytes first and decodes it as UTF-8 in one step. A multi-byte character
 * split across two 4096-byte reads is therefore still decoded correctly, and the file is closed
 * even when a read fails.
 */
package com.teltetra.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	/**
	 * 读取SD卡上的文本文件(UTF-8)
	 */
	public String readSDCardFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
