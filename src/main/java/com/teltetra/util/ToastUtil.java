/*
 * Wraps one context so that callers can show a short toast with a single call.
 */
package com.teltetra.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	private Context context;

	public ToastUtil(Context context) {
		this.context = context;
	}

	public void showDefultToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
