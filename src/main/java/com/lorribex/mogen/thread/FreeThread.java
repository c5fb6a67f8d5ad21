/*
 * Fetches a fixed list of bookshelves, then fetches and parses each shelf's own book list, filling
 * the shared Constants.Info_Free list. The handler gets 1 when the shelf XML parses to the end. It
 * gets 0 when the request returns "NO" or parsing throws. All requests run one after another on
 * this thread, so a run waits for one extra request per shelf.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;
import android.util.Xml;

import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.BookTypeInfo;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.HttpConnent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FreeThread implements Runnable {
	private Handler handler;

	public FreeThread(Handler handler) {
		super();
		this.handler = handler;
	}

	private static InputStream StringToInputStream(String str) {
		ByteArrayInputStream textStream = new ByteArrayInputStream(str.getBytes());
		return textStream;
	}

	@Override
	public void run() {
		String value = HttpConnent.getStringForWeb(
				"http://reader.example/PMReader/amfphp/services/root/epub_twocate_iPad.php?name=%E5%85%8D%E8%B4%B9%E5%8C%BA"
						+ "&onecate_id=41&state=1", 6000);

		// "NO" is the reply getStringForWeb gives when the request fails.
		if (value.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(getBookshelfInfo(value) ? 1 : 0);
		}
	}

	/**
	 * Builds one BookTypeInfo per Bookshelf element and adds it to Constants.Info_Free at the
	 * element's closing tag. Child tags write into the current info, so they must appear after an
	 * opening Bookshelf tag.
	 */
	private boolean getBookshelfInfo(String value) {
		int eventType;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(StringToInputStream(value), "utf-8");
			eventType = parser.getEventType();
			BookTypeInfo info = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Bookshelf")) {
						info = new BookTypeInfo();
					} else if (parser.getName().equals("BookshelfName")) {
						// next() moves onto the element's text, so getText() returns its content.
						// For an empty element it lands on the end tag and the setter receives
						// null.
						parser.next();
						info.setName(parser.getText());
					} else if (parser.getName().equals("BookshelfURL")) {
						parser.next();
						String url = parser.getText();
						// The shelf's book list is fetched and parsed at once, before the rest of
						// the shelf XML, and attached to the same info.
						getIssueInfo(url, info);
					} else if (parser.getName().equals("BookshelfImage")) {
						parser.next();
						info.setIconurl(parser.getText());
					}else if (parser.getName().equals("BookCounts")) {
						parser.next();
						info.setNum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Bookshelf")) {
						Constants.Info_Free.add(info);
					}
					break;
				}
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			// Any exception clears the whole shared list, so shelves added earlier in this run are
			// dropped along with anything already in it.
			Constants.Info_Free.clear();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses the Book elements of one shelf's list into BookInfo objects and attaches the list
	 * only after its document ends. An exception here is only logged: info gets no book list and
	 * the shelf parse goes on.
	 */
	private void getIssueInfo(String url, BookTypeInfo info) {
		int eventType;
		String value = HttpConnent.getStringForWeb(url, 6000);
		XmlPullParser parser = Xml.newPullParser();

		List<BookInfo> infos = new ArrayList<BookInfo>();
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
			info.setInfos_book(infos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
