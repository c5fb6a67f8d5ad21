/*
 * Downloads a ranked book list as XML and appends one BookInfo per Book element to the shared
 * Constants.Info_New. run blocks on the request, so it must run off the UI thread. The Handler
 * receives 1 after a full parse and 0 on the "NO" marker or any parse error, and in both failure
 * cases Info_New is cleared.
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

public class NewThread implements Runnable {

	private Handler handler;
	
	public NewThread(Handler handler){
		this.handler=handler;
	}
	
	
	@Override
	public void run() {
		
		String code=HttpConnent.getStringForWeb("http://reader.example/PMReader/amfphp/services/root/epub_findBooksbyRank_iPad.php?order=3&top=10", 6000);
		
		// Clearing here matches the parse-failure path, so a 0 message always comes with an empty
		// Info_New.
		if(code.equals("NO")){
			Constants.Info_New.clear();
			handler.sendEmptyMessage(0);
		}else{
			handler.sendEmptyMessage(getInfo(code) ? 1 : 0);
		}
		
	}

	
	private static InputStream StringToInputStream(String in) {
		ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
		return is;
	}
	
	
	private boolean getInfo(String str){
		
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
					// A new BookInfo starts at each Book tag and the field tags up to its closing
					// tag fill it; a field tag with no open Book hits a null and falls through to
					// the catch.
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
					} else if (parser.getName().equals("Zfb_price")) {
						// The price is read from Zfb_price here, while SearchThread reads a Price
						// tag instead.
						eventType = parser.next();
						book.setPrice(parser.getText());
					}else if (parser.getName().equals("ChapterNO")) {
						eventType = parser.next();
						book.setPagenum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Book")) {
						// Books are added on their closing tag, so a parse that fails midway may
						// already have appended some; the catch removes them.
						Constants.Info_New.add(book);
					}
					break;
				}
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			Constants.Info_New.clear();
			e.printStackTrace();
			return false;
		}
	}
}
