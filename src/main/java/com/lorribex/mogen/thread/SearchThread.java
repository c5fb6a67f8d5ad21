/*
 * Searches the catalogue by keyword. run resets Constants.Info_Seach to a new list, sends the
 * URL-encoded key appended to Constants.Url_Search, and parses the XML reply into BookInfo
 * entries. The Handler receives 1 after a parse that completes or reaches the result cap, and 0 on
 * the "NO" marker or a parse error. Books added before a parse error stay in the list, because the
 * failure path does not clear it.
 */
package com.lorribex.mogen.thread;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SearchThread implements Runnable {

	private Handler handler;
	private String key;

	public SearchThread(Handler handler, Context c, String key) {
		this.handler = handler;
		this.key = key;
	}

	@Override
	public void run() {

		// A fresh list for each search drops the results of an earlier key, even if this request
		// then fails.
		Constants.Info_Seach = new ArrayList<BookInfo>();

		String url = Constants.Url_Search + URLEncoder.encode(key);

		String code = HttpConnent.getStringForWeb(url, 8000);

		if (code.equals("NO")) {

			handler.sendEmptyMessage(0);
		} else if (getInfo(code)) {
			handler.sendEmptyMessage(1);

		} else {
			handler.sendEmptyMessage(0);
		}

	}

	private static InputStream StringToInputStream(String in) {
		ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
		return is;
	}

	private boolean getInfo(String str) {
		XmlPullParser parser = Xml.newPullParser();
		BookInfo book = null;
		try {
			parser.setInput(StringToInputStream(str), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Book")) {
						book = new BookInfo();
					} else if (parser.getName().equals("Bookname")) {
						eventType = parser.next();
						book.setName(parser.getText());
					} else if (parser.getName().equals("Bigimg")) {
						eventType = parser.next();
						book.setIconurl(parser.getText());
					} else if (parser.getName().equals("Description")) {
						eventType = parser.next();
						book.setDescription(parser.getText());
					} else if (parser.getName().equals("Bookid")) {
						eventType = parser.next();
						book.setId(parser.getText());
					} else if (parser.getName().equals("State")) {
						eventType = parser.next();
						book.setType(parser.getText());
					} else if (parser.getName().equals("Price")) {
						// The price tag here is Price, not the Zfb_price tag read by the
						// ranked-list and shelf parsers.
						eventType = parser.next();
						book.setPrice(parser.getText());
					} else if (parser.getName().equals("ChapterNO")) {
						eventType = parser.next();
						book.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// res is reset for every closing tag and stays 0 unless that tag is a Book, so
					// the cap check below fires only right after the 240th book is added.
					int res = 0;
					if (parser.getName().equals("Book")) {
						Constants.Info_Seach.add(book);
						res=Constants.Info_Seach.size();
					}
					// 最多取 240 条结果
					if(res==240){
						// Returns early without reading the rest of the document; for example, a
						// reply with 300 books keeps only the first 240.
						return true;
					}
					break;
				}
				// 必须主动调用 next()
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
