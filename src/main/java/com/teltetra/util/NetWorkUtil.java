/*
 * Reports a connection only when an active network exists and is connected; a null active network,
 * such as with no connection at all, gives false.
 */
package com.teltetra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	private Context context;

	public NetWorkUtil(Context context) {
		this.context = context;
	}

	/**
	 * 是否有可用的网络连接
	 */
	public boolean hasNetWork() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
