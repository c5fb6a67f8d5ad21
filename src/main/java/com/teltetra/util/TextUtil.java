/*
 * Puts a string on the system clipboard as a plain-text clip labelled "text", replacing the
 * current primary clip.
 */
package com.teltetra.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class TextUtil {

	/**
	 * 复制文字到剪贴板
	 */
	public static void copy(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
