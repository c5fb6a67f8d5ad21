// Stand-in for the Sina Weibo SDK (sign-in and posting service): the token authorisation hands out.
package com.weibo.net;

public class AccessToken {
	private String token;
	private String secret;
	private String expiresIn;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
