/*
 * Background task that sends a user name and book id to the pay record service with a 20 second
 * timeout, ignoring the reply.
 */
package com.lorribex.mogen.thread;

import com.teltetra.util.HttpConnent;

import java.net.URLEncoder;

public class AddBookToMyId implements Runnable {
	private String url = "http://reader.example/epub/pay/pay_record.php?act=add&user_id=";
	private String name;
	private String bookid;

	public AddBookToMyId(String name, String bookid) {
		super();
		this.name = name;
		this.bookid = bookid;
	}

	@Override
	public void run() {
		// Both values are URL-encoded with the platform default charset and appended to the url
		// field itself.
		url += URLEncoder.encode(name) + "&pmid=" + URLEncoder.encode(bookid);

		HttpConnent.getStringForWeb(url, 20000);
	}
}
