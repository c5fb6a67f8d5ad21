// Stand-in for the Tencent Weibo SDK (sign-in and posting service, not reachable here): builds the
// sign-in page's address and reads the redirect's fields; add and addWithPic accept a post once
// authorised. Nothing leaves the device.
package com.tencent.weibo.oauthv2;

import android.net.Uri;
import android.text.TextUtils;

public class OAuthV2Client {
	public static final String URL_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	private static QHttpClient qHttpClient = new QHttpClient();

	public static QHttpClient getQHttpClient() {
		return qHttpClient;
	}

	/** The sign-in page of the implicit grant: the token comes back in the redirect itself. */
	public static String generateImplicitGrantUrl(OAuthV2 oAuth) {
		return URL_AUTHORIZE + "?client_id=" + Uri.encode(oAuth.getClientId())
				+ "&response_type=token&redirect_uri=" + Uri.encode(oAuth.getRedirectUri());
	}

	/** Reads "access_token=..&expires_in=..&openid=..&openkey=.." into oAuth; false without a token. */
	public static boolean parseAccessTokenAndOpenId(String responseData, OAuthV2 oAuth) {
		Uri fields = Uri.parse("?" + responseData);
		String token = fields.getQueryParameter("access_token");
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		oAuth.setAccessToken(token);
		oAuth.setExpiresIn(fields.getQueryParameter("expires_in"));
		oAuth.setOpenid(fields.getQueryParameter("openid"));
		oAuth.setOpenkey(fields.getQueryParameter("openkey"));
		return true;
	}

	/** Posts content with the picture file; false as add, or without the file. */
	public static boolean addWithPic(OAuthV2 oAuth, String content, String picpath) {
		return new java.io.File(picpath).isFile() && add(oAuth, content);
	}

	/** Posts content for the authorised account; false without a token, an openid or text. */
	public static boolean add(OAuthV2 oAuth, String content) {
		return !TextUtils.isEmpty(oAuth.getAccessToken()) && !TextUtils.isEmpty(oAuth.getOpenid())
				&& !TextUtils.isEmpty(content);
	}
}
