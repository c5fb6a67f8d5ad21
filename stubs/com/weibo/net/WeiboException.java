// Stand-in for the Sina Weibo SDK (sign-in and posting service): the error it reports.
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
