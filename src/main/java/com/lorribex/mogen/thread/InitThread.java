/*
 * Fetches one category's shelf list over HTTP and parses each Bookshelf element into a
 * BookTypeInfo, which is appended to the shared Constants.Info_ZaZhi. For every BookshelfURL it
 * also fetches a second XML document and parses it into that shelf's IssueInfo list. run makes
 * blocking network calls and reports only through the Handler, so it belongs on a worker thread.
 * The Handler gets 1 when everything parses and 0 when the request returns the "NO" marker or any
 * parse fails. A failure in any nested issue fetch is rethrown, so the whole list is cleared
 * rather than left half filled.
 */
package com.lorribex.mogen.thread;

import android.os.Handler;
import android.util.Xml;

import com.lorribex.mogen.data.BookTypeInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.IssueInfo;
import com.teltetra.util.HttpConnent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class InitThread implements Runnable{

	private Handler handler;
	
	public InitThread(Handler handler){
		this.handler=handler;
	}
	
	
	@Override
	public void run() {
		
		String code=HttpConnent.getStringForWeb("http://reader.example/PMReader/amfphp/services/root/epub_twocate_iPad.php?name=%E6%9D%82%E5%BF%97%E5%8C%BA&onecate_id=25&state=1", 6000);
		
		// HttpConnent returns the literal "NO" as its failure marker, and the list is cleared here
		// so that the 0 message arrives with an empty list.
		if(code.equals("NO")){
			Constants.Info_ZaZhi.clear();
			handler.sendEmptyMessage(0);
		}else{
			handler.sendEmptyMessage(getBookshelfInfo(code) ? 1 : 0);
		}
	}

	private static InputStream StringToInputStream(String in) {
		ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
		return is;
	}
	
	
	private boolean getBookshelfInfo(String str) {
		XmlPullParser parser = Xml.newPullParser();
		BookTypeInfo typeinfo=null;
		try {
			parser.setInput(StringToInputStream(str), "utf-8");
			int eventType = parser.getEventType();
			// Each field tag is read by calling next() to step onto its text node, and the loop's
			// own next() then moves past the closing tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// A field tag seen before any Bookshelf start leaves typeinfo null; the
					// resulting exception is caught below and the load reports 0.
					if (parser.getName().equals("Bookshelf")) {
						typeinfo=new BookTypeInfo();
					}else if (parser.getName().equals("BookshelfName")) {
						eventType = parser.next();
						typeinfo.setName(parser.getText());
					}else if (parser.getName().equals("BookshelfURL")) {
						eventType = parser.next();
						// The nested fetch runs synchronously, so the outer parse waits on one
						// request per shelf, and an IllegalStateException thrown there lands in
						// this method's catch.
						getIssueInfo(parser.getText(), typeinfo);
					}else if (parser.getName().equals("BookshelfImage")) {
						eventType = parser.next();
						typeinfo.setIconurl(parser.getText());
					}else if (parser.getName().equals("BookCounts")) {
						eventType = parser.next();
						typeinfo.setNum(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Only the closing Bookshelf tag commits the shelf, after its name, issues,
					// image and count have been set.
					if (parser.getName().equals("Bookshelf")) {
						Constants.Info_ZaZhi.add(typeinfo);
					}
					break;
				}
				eventType = parser.next();
			}
			return true;
		} catch (Exception e) {
			// Discards the shelves added before the failure, whether the error came from this
			// document or from a nested issue document.
			Constants.Info_ZaZhi.clear();
			e.printStackTrace();
			return false;
		}
	}

	
	/**
	 * Parses the shelf's own document, which reuses the Bookshelf tag names for issues, into a
	 * fresh list that is attached to info only when the whole document parses.
	 */
	private void getIssueInfo(String url,BookTypeInfo info){
		String str=HttpConnent.getStringForWeb(url, 6000);
		
		XmlPullParser parser = Xml.newPullParser();
		IssueInfo issue = null;
		List<IssueInfo> infos=new ArrayList<IssueInfo>();
		
		try {
			parser.setInput(StringToInputStream(str), "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Bookshelf")) {
						issue=new IssueInfo();
					}else if (parser.getName().equals("BookshelfName")) {
						eventType = parser.next();
						issue.setName(parser.getText());
					}else if (parser.getName().equals("BookshelfURL")) {
						eventType = parser.next();
						issue.setUrl(parser.getText());
					}else if (parser.getName().equals("BookshelfImage")) {
						eventType = parser.next();
						issue.setIconurl(parser.getText());
					}else if (parser.getName().equals("BookCounts")) {
						eventType = parser.next();
						issue.setNum(parser.getText());
					}
					
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Bookshelf")) {
						infos.add(issue);
					}

					break;
				}
				// 必须主动调用 next()
				eventType = parser.next();
			}
			// Reached only when every issue parsed; the exception path below skips it and aborts
			// the outer load.
			info.setInfos(infos);
		} catch (Exception e) {
			Constants.Info_ZaZhi.clear();
			e.printStackTrace();
			// 一个书架失败则整个加载失败
			throw new IllegalStateException(e);
		}
		
	}
}
