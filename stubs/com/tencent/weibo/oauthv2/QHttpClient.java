// Stand-in for the Tencent Weibo SDK (sign-in and posting service): its HTTP connection, which this
// stand-in never opens, so there is nothing to shut down.
package com.tencent.weibo.oauthv2;

public class QHttpClient {

	public void shutdownConnection() {
	}
}
