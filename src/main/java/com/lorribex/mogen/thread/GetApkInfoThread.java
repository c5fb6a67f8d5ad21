/*
 * Asks the server for the latest app version and parses the version and download URL from the JSON
 * reply into static fields. It then compares that version with the installed one through
 * VersionUtil. The handler gets 1 only when VersionUtil reports an update. A "NO" reply, bad JSON
 * or no update all send 0.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;

import com.teltetra.util.HttpConnent;
import com.teltetra.util.VersionUtil;

import org.json.JSONObject;

public class GetApkInfoThread implements Runnable {
	private String urlStr = "http://reader.example/epub/sucess_android.php?action=getversion";
	private Handler handler;
	private VersionUtil vu;
	public static String nowVersion;
	public static String appVersion;
	public static String appDownloadurl;

	public GetApkInfoThread(Handler handler, VersionUtil vu) {
		super();
		this.handler = handler;
		this.vu = vu;
	}

	@Override
	public void run() {
		String value = HttpConnent.doHttpPost(urlStr, (String) null, 5000);
		try {
			// Delays the handler message by one second after the reply arrives. An interrupt is
			// logged and the run continues.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (value.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			boolean isGo = GetApkInfo(value);
			if (isGo) {
				// nowVersion is read again on each run and compared with the appVersion just
				// parsed.
				nowVersion = vu.getVerCode();
				boolean isupdata = vu.yesOrNoUpdataApk(nowVersion, appVersion);
				if (isupdata) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private boolean GetApkInfo(String value) {
		boolean isRun = false;
		try {
			System.out.println("value" + value);
			JSONObject jsonobj = new JSONObject(value);
			// Both keys must be present. If "downloadurl" is missing, appVersion may already hold
			// the new value while the method returns false.
			appVersion = jsonobj.getString("version");
			appDownloadurl = jsonobj.getString("downloadurl");
			isRun = true;
		} catch (Exception e) {
			e.printStackTrace();
			isRun = false;
		}
		return isRun;
	}
}
