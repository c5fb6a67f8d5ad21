// Stand-in for the Sina Weibo SDK (sign-in and posting service, not reachable here): authorize shows
// the sign-in page in a web view and hands the redirect's fields to the listener; update and upload
// accept a post once a token is set. Nothing leaves the device.
package com.weibo.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Weibo {
	public static final String URL_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	public static final String REDIRECT_URL = "http://localhost/weibo_callback";
	private static Weibo instance;
	private AccessToken accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/** Shows the sign-in page (implicit grant); the redirect carries the token after "#". */
	public void authorize(Activity activity, final WeiboDialogListener listener) {
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!url.startsWith(REDIRECT_URL)) {
					super.onPageStarted(view, url, favicon);
					return;
				}
				view.stopLoading();
				dialog.dismiss();
				Bundle values = new Bundle();
				Uri fields = Uri.parse("?" + url.substring(url.indexOf(url.contains("#") ? '#' : '?') + 1));
				for (String name : fields.getQueryParameterNames()) {
					values.putString(name, fields.getQueryParameter(name));
				}
				// Any error, access_denied included, reaches onWeiboException here, and an
				// error_code without an error counts as success; the SDK's dialog reports
				// access_denied through onCancel and treats either field as a failure.
				if (values.getString("error") != null) {
					listener.onWeiboException(new WeiboException(values.getString("error")));
				} else {
					listener.onComplete(values);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dialog.dismiss();
				listener.onError(new DialogError(description));
			}
		});
		webView.loadUrl(URL_AUTHORIZE + "?client_id=" + System.getProperty("weibo4j.oauth.consumerKey")
				+ "&response_type=token&display=mobile&redirect_uri=" + Uri.encode(REDIRECT_URL));
		dialog.setContentView(webView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.show();
	}

	/** Posts status with the picture file; refuses as update does, or without the file. */
	public void upload(String file, String status) throws WeiboException {
		if (!new java.io.File(file).isFile()) {
			throw new WeiboException("picture not found: " + file);
		}
		update(status);
	}

	/** Posts status with the token set; refuses without a token or text. */
	public void update(String status) throws WeiboException {
		if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
			throw new WeiboException("token can not be null!");
		}
		if (TextUtils.isEmpty(status)) {
			throw new WeiboException("weibo content can not be null!");
		}
	}
}
