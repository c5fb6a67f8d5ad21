/*
 * Fetches a book list XML from the given url and parses its Book elements. It stores the list in
 * the entry of the shared Constants.Info_ZaZhi structure chosen by type and id. The handler gets 1
 * on success, and 0 on a "NO" reply or any exception while parsing or storing.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;
import android.util.Xml;

import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GridDialogThread implements Runnable {

	private Handler handler;
	private String url;
	private int type;
	private int id;

	public GridDialogThread(String url, Handler handler, int type, int id) {
		super();
		this.url = url;
		this.handler = handler;
		this.type = type;
		this.id = id;
	}

	private static InputStream StringToInputStream(String str) {
		ByteArrayInputStream textStream = new ByteArrayInputStream(str.getBytes());
		return textStream;
	}

	@Override
	public void run() {
		String value = HttpConnent.getStringForWeb(url, 6000);

		if (value.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {

			handler.sendEmptyMessage(getInfo(value) ? 1 : 0);
		}
	}

	/**
	 * Each Book start tag opens a new BookInfo, the child tags fill it, and its end tag adds it to
	 * the list. Child tags before the first Book tag throw, which ends the parse with false.
	 */
	private boolean getInfo(String value) {
		int eventType;

		List<BookInfo> infos = new ArrayList<BookInfo>();
		XmlPullParser parser = Xml.newPullParser();
		BookInfo info_new = null;
		try {
			parser.setInput(StringToInputStream(value), "utf-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Book")) {
						info_new = new BookInfo();
					} else if (parser.getName().equals("Bookname")) {
						// next() moves onto the text node. For an empty element it lands on the
						// end tag and the setter receives null.
						parser.next();
						info_new.setName(parser.getText());
					} else if (parser.getName().equals("Bigimg")) {
						parser.next();
						info_new.setIconurl(parser.getText());
					} else if (parser.getName().equals("Description")) {
						parser.next();
						info_new.setDescription(parser.getText());
					} else if (parser.getName().equals("Bookid")) {
						parser.next();
						info_new.setId(parser.getText());
					}else if (parser.getName().equals("State")) {
						parser.next();
						info_new.setType(parser.getText());
					}
					else if (parser.getName().equals("Zfb_price")) {
						parser.next();
						info_new.setPrice(parser.getText());
					}
					else if (parser.getName().equals("ChapterNO")) {
						parser.next();
						info_new.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Book")) {
						infos.add(info_new);
					}
					break;
				}
				eventType = parser.next();
			}
			// The list is stored only after the whole document parses. type indexes Info_ZaZhi and
			// id its inner list, so an out-of-range value throws and the handler gets 0.
			Constants.Info_ZaZhi.get(type).getInfos().get(id).setInfos_book(infos);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
