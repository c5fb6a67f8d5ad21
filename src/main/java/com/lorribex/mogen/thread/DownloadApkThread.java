/*
 * Background task that downloads url into the APK folder under the given name. It passes the
 * handler to the download helper so the helper can post its own messages.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;
import android.os.Message;

import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

public class DownloadApkThread implements Runnable {
	private String url;
	private Handler handler;
	private String name;

	public DownloadApkThread(String url, Handler handler, String name) {
		super();
		this.handler = handler;
		this.name = name;
		this.url = url;
	}

	@Override
	public void run() {
		int result = HttpConnent.downloadFile(url, Constants.SD_ApkPath, name, handler);
        // A result of -1 is reported with a message whose obj is the string "-1" and whose what is
        // 0.
        if(result == -1)
        {
       	 	Message msg = new Message();
        	msg.obj = "-1";
        	handler.sendMessage(msg);
        }
	}
}
