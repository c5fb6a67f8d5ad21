// Stand-in for the Tencent Weibo SDK (sign-in and posting service): the app's OAuth 2 settings and
// the fields an authorisation hands back.
package com.tencent.weibo.oauthv2;

public class OAuthV2 {
	private String clientId;
	private String redirectUri;
	private String accessToken;
	private String expiresIn;
	private String openid;
	private String openkey;

	public OAuthV2(String clientId, String redirectUri) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenkey() {
		return openkey;
	}

	public void setOpenkey(String openkey) {
		this.openkey = openkey;
	}
}
