/*
 * Downloads a list of shelves, builds one BookTypeInfo per Bookshelf element and appends it to
 * Constants.Info_TuShu. When the shelf parser reaches a BookshelfURL, it calls getIssueInfo on the
 * same thread. That call fetches and parses the URL's Book entries and attaches them to the
 * current shelf, so N shelves cost 1 + N requests in sequence. run() sends the handler 1 after the
 * shelf list parses, and 0 when the first fetch returns "NO" or the shelf list fails to parse.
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

public class TuShuThread implements Runnable {
	
	private Handler handler;
	
	

	public TuShuThread(Handler handler) {
		this.handler = handler;
	}
	
	private static InputStream StringToInputStream(String string) {
		ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes());
		return bais;
	}

	@Override
	public void run() {
		String url = "http://books.example/reader/amfphp/services/root/epub_twocate_iPad.php?name=%E5%9B%BE%E4%B9%A6%E5%8C%BA" +
				"&onecate_id=36&state=1";
		// Returns "NO" on a network error or an empty body; 6000 ms bounds both the connection and
		// each read.
		String infos = HttpConnent.getStringForWeb(url, 6000);
		if (infos.equals("NO")) {
			handler.sendEmptyMessage(0);
		} else {
			// Message 0 when the shelf list fails to parse. A shelf whose book list fails keeps
			// the list it had, because getIssueInfo catches its own exceptions.
			handler.sendEmptyMessage(getBookshelfInfo(infos) ? 1 : 0);
		}
	}
	
	private boolean getBookshelfInfo(String infos) {
		XmlPullParser parser = Xml.newPullParser();
		BookTypeInfo typeinfo = null;
		try {
			parser.setInput(StringToInputStream(infos), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Bookshelf")) {
						// Bookshelf child tags rely on this object; if one appears before any
						// Bookshelf start tag, typeinfo is null and parsing stops.
						typeinfo = new BookTypeInfo();
					} else if (parser.getName().equals("BookshelfName")) {
						eventType = parser.next();
						typeinfo.setName(parser.getText());
					} else if (parser.getName().equals("BookshelfURL")) {
						eventType = parser.next();
						// parser.getText() is the URL text. The nested fetch finishes before
						// parsing of the shelf list resumes. Other shelf fields may come before or
						// after it, because they all go into the same typeinfo.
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
						// Appended as-is; Info_TuShu is cleared only when the shelf list fails to
						// parse, so repeated runs accumulate shelves.
						Constants.Info_TuShu.add(typeinfo);
					}
					break;
				}
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			// Clearing drops shelves added by this run and by earlier runs alike.
			Constants.Info_TuShu.clear();
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Parses one shelf's Book entries and attaches them to info.
	 */
	private void getIssueInfo(String url, BookTypeInfo info) {
		// On failure this is "NO", which is still handed to the parser; any exception that results
		// is caught below.
		String infos = HttpConnent.getStringForWeb(url, 6000);
		XmlPullParser parser = Xml.newPullParser();
		// A new list per call, so no two shelves share a book list.
		List<BookInfo> magas = new ArrayList<BookInfo>();
		BookInfo info_book = null;
		try {
			parser.setInput(StringToInputStream(infos), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Book")) {
						// Book fields are filled as in the shelf parser: next() moves onto the
						// tag's text, and the outer next() then passes its END_TAG.
						info_book = new BookInfo();
					} else if (parser.getName().equals("Bookname")) {
						eventType = parser.next();
						info_book.setName(parser.getText());
					} else if (parser.getName().equals("Bigimg")) {
						eventType = parser.next();
						info_book.setIconurl(parser.getText());
					} else if (parser.getName().equals("Description")) {
						eventType = parser.next();
						info_book.setDescription(parser.getText());
					} else if (parser.getName().equals("Bookid")) {
						eventType = parser.next();
						info_book.setId(parser.getText());
					} else if (parser.getName().equals("State")) {
						eventType = parser.next();
						info_book.setType(parser.getText());
					} else if (parser.getName().equals("Zfb_price")) {
						eventType = parser.next();
						info_book.setPrice(parser.getText());
					} else if (parser.getName().equals("ChapterNO")) {
						eventType = parser.next();
						info_book.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Book")) {
						magas.add(info_book);
					}
					break;
				}
				eventType = parser.next();
			}
			// Reached only after END_DOCUMENT, so a document that fails partway attaches none of
			// the books it parsed.
			info.setInfos_book(magas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
