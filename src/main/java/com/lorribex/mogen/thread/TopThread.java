/*
 * Downloads a ranked list of books, parses its XML with a pull parser into BookInfo objects, and
 * appends each completed Book element to the shared Constants.Info_Top list. run() then sends the
 * handler an empty message: 1 when the whole document parses, and 0 when the fetch returns "NO" or
 * parsing throws. Field tags fill whichever BookInfo the latest Book start tag created, so they
 * must appear inside a Book element.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;
import android.util.Xml;

import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class TopThread implements Runnable {
	
	private Handler handler;

	public TopThread(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * getBytes() encodes with the default charset and setInput decodes the bytes as utf-8, so the
	 * two must match for non-ASCII text to survive.
	 */
	private static InputStream StringToInputStream(String string) {
		ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes());
		return bais;
	}

	@Override
	public void run() {
		String url = "http://books.example/reader/amfphp/services/root/epub_findBooksbyRank_iPad.php?order=6&top=10";
		String infos = HttpConnent.getStringForWeb(url, 6000);
		if (infos.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(getInfo(infos) ? 1 : 0);
		}
	}
	
	private boolean getInfo(String infos) {
		XmlPullParser parser = Xml.newPullParser();
		BookInfo info_new = null;
		try {
			parser.setInput(StringToInputStream(infos), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Book")) {
						info_new = new BookInfo();
					} else if (parser.getName().equals("Bookname")) {
						// next() moves onto the element's text, so getText() returns it; the
						// loop's own next() then reaches this field's END_TAG, which is ignored.
						// For an empty element, next() lands straight on END_TAG and getText()
						// gives null.
						eventType = parser.next();
						info_new.setName(parser.getText());
					} else if (parser.getName().equals("Bigimg")) {
						eventType = parser.next();
						info_new.setIconurl(parser.getText());
					} else if (parser.getName().equals("Description")) {
						eventType = parser.next();
						info_new.setDescription(parser.getText());
					} else if (parser.getName().equals("Bookid")) {
						eventType = parser.next();
						info_new.setId(parser.getText());
					} else if (parser.getName().equals("State")) {
						eventType = parser.next();
						info_new.setType(parser.getText());
					} else if (parser.getName().equals("Zfb_price")) {
						eventType = parser.next();
						info_new.setPrice(parser.getText());
					} else if (parser.getName().equals("ChapterNO")) {
						eventType = parser.next();
						info_new.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Book")) {
						// Entries are appended, and Info_Top is cleared only when parsing fails, so
						// each run adds to earlier results.
						Constants.Info_Top.add(info_new);
					}
					break;
				}
				eventType = parser.next();
			}
			// Also true when no Book element was found, which leaves Info_Top unchanged.
			return true;
		} catch (Exception e) {
			Constants.Info_Top.clear();
			e.printStackTrace();
			return false;
		}
	}

}
