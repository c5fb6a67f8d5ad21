/*
 * Fetches the purchased book ids for a user and stores them as strings in the static bookinfo
 * list. It then sends 1, or 0 when the reply is "NO".
 */
package com.lorribex.mogen.thread;

import android.os.Handler;

import com.teltetra.util.HttpConnent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GetAllBuyBook implements Runnable {
	private String url = "http://reader.example/epub/pay/pay_record.php?act=list&user_id=";
	public static List<String> bookinfo;
	private String name;
	private Handler handler;

	public GetAllBuyBook(String name, Handler handler) {
		super();
		this.name = name;
		this.handler = handler;
		// Each new instance replaces the static list, so readers see the list of the latest
		// instance.
		bookinfo = new ArrayList<String>();
	}

	@Override
	public void run() {
		url += URLEncoder.encode(name);
		String value = HttpConnent.getStringForWeb(url, 5000);
		if (value.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			getInfo(value);
			handler.sendEmptyMessage(1);
		}
	}

	private void getInfo(String value) {
		// Drops the first character and the last two, then the quote around each comma-separated
		// item. For ["12","34"] followed by one more character, s is "12","34" and the ids become
		// 12 and 34.
		String s = value.substring(1, value.length() - 2);
		if (s.contains(",")) {
			String[] array = s.split(",");
			for (int i = 0; i < array.length; i++) {
				bookinfo.add(array[i].substring(1, array[i].length() - 1));
			}
		} else {
			bookinfo.add(s.substring(1, (s.length() - 1)));
		}
	}
}
