// Stand-in for the Sina Weibo SDK (sign-in and posting service): an authorisation page that failed to load.
package com.weibo.net;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
