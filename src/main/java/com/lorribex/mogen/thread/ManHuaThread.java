/*
 * Loads one category's shelves into the shared Constants.Info_ManHua. The category document yields
 * BookTypeInfo entries, and each BookshelfURL is fetched in turn and parsed into that shelf's
 * BookInfo list. Everything runs synchronously inside run, so it belongs on a worker thread. The
 * Handler gets 1 when the category document parses, and 0 on the "NO" marker or a category parse
 * error. A failed book-list parse is only logged, so that shelf is still added, just without a
 * book list.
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

public class ManHuaThread implements Runnable {

	private Handler handler;

	public ManHuaThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {

		String code = HttpConnent.getStringForWeb("http://reader.example/PMReader/amfphp/services/root/epub_twocate_iPad.php?name=%E6%BC%AB%E7%94%BB%E5%8C%BA&onecate_id=24&state=1", 6000);

		// Info_ManHua is left as it is on a network failure; only a category parse error clears
		// it.
		if (code.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(getBookshelfInfo(code) ? 1 : 0);
		}
	}

	private static InputStream StringToInputStream(String in) {
		ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
		return is;
	}

	private boolean getBookshelfInfo(String str) {
		XmlPullParser parser = Xml.newPullParser();
		BookTypeInfo typeinfo = null;
		try {
			parser.setInput(StringToInputStream(str), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// typeinfo is replaced at each Bookshelf start and added at its end. Field
					// tags after a closing Bookshelf therefore write into the shelf already added,
					// and field tags before the first one hit a null.
					if (parser.getName().equals("Bookshelf")) {
						typeinfo = new BookTypeInfo();
					} else if (parser.getName().equals("BookshelfName")) {
						eventType = parser.next();
						typeinfo.setName(parser.getText());
					} else if (parser.getName().equals("BookshelfURL")) {
						eventType = parser.next();
						// Blocks on a second request for each shelf; errors there are swallowed
						// inside getIssueInfo and do not stop this loop.
						getIssueInfo(parser.getText(), typeinfo);
					} else if (parser.getName().equals("BookshelfImage")) {
						eventType = parser.next();
						typeinfo.setIconurl(parser.getText());
					} else if (parser.getName().equals("BookCounts")) {
						eventType = parser.next();
						typeinfo.setNum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Bookshelf")) {
						Constants.Info_ManHua.add(typeinfo);
					}
					break;
				}
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			// Clears the shelves already added so that a failed category parse does not leave a
			// partial list.
			Constants.Info_ManHua.clear();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the Book elements of one shelf document into BookInfo objects; each field tag is
	 * followed by next() so that getText returns its character data.
	 */
	private void getIssueInfo(String url, BookTypeInfo info) {
		String str = HttpConnent.getStringForWeb(url, 6000);

		XmlPullParser parser = Xml.newPullParser();
		BookInfo book = null;
		List<BookInfo> infos = new ArrayList<BookInfo>();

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
						// A field tag before the first Book start leaves book null; the exception
						// is caught below and the shelf gets no list from this call.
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
					} else if (parser.getName().equals("Zfb_price")) {
						eventType = parser.next();
						book.setPrice(parser.getText());
					} else if (parser.getName().equals("ChapterNO")) {
						eventType = parser.next();
						book.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Book")) {
						// The book is committed on its closing tag, after every field inside it
						// has been set.
						infos.add(book);
					}

					break;
				}
				// 必须主动调用 next()
				eventType = parser.next();
			}
			// Reached only if the whole document parsed; on an exception, info's book list is not
			// set by this call.
			info.setInfos_book(infos);
		} catch (Exception e) {
			// The failure is logged only, so getBookshelfInfo still adds the shelf and can report
			// success.
			e.printStackTrace();
		}

	}
}
