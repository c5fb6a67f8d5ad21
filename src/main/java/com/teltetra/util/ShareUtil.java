/*
 * Posts text, optionally with an image file, to one of two microblog services, or hands plain text
 * to the system share chooser. For each service a token stored in MyPreference decides the path:
 * with a token the post goes out at once, and without one an authorization dialog runs first and
 * the post is sent from that dialog's completion or dismiss callback. sendToSina and sendToTX run
 * synchronously on the caller's thread and report the outcome only through a short toast built
 * from the activity's string resources.
 */
package com.teltetra.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.cut.AuthDialogListener;
import com.lorribex.mogen.cut.OAuthV2AuthorizeWebView;
import com.lorribex.mogen.data.MyPreference;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

/**
 * 分享：新浪微博、腾讯微博（未授权时先授权）和系统分享
 */
public class ShareUtil {
	/**
	 * Serves as the context for the preferences, the toasts, the dialogs, getString and
	 * startActivity.
	 */
	private Activity activity;
	private MyPreference mp;
	private ToastUtil tu;

	public ShareUtil(Activity activity) {
		this.activity = activity;
		mp = new MyPreference(activity);
		tu = new ToastUtil(activity);
	}

	public void shareStrToSina(String text) {
		shareToSina(null, text);
	}

	/** path: 同时发送的图片，null 时只发文字 */
	public void shareToSina(final String path, final String text) {
		// An empty value means the first service was never authorized; it is also the default when
		// the key is missing.
		String token = mp.readString("sinakey", "");
		if (token.equals("")) {
			// Authorization is asynchronous, so the post is sent only from onComplete, after the
			// listener's own handling of values. The early return keeps anything from being sent
			// before the user finishes.
			Weibo.getInstance().authorize(activity, new AuthDialogListener(activity, path, text, null, null) {
				public void onComplete(Bundle values) {
					super.onComplete(values);
					sendToSina(path, text);
				}
			});
			return;
		}
		// Rebuilds the token from the stored strings and installs it on the shared Weibo instance.
		// This has to happen before sendToSina, which uses that instance.
		AccessToken accessToken = new AccessToken(token, "YOUR_APP_SECRET");
		accessToken.setExpiresIn(mp.readString("sinasec", ""));
		Weibo.getInstance().setAccessToken(accessToken);
		sendToSina(path, text);
	}

	/**
	 * A null path posts text only and any other path uploads that file with the text. Only
	 * WeiboException becomes the failure toast; any other exception reaches the caller.
	 */
	private void sendToSina(String path, String text) {
		try {
			if (path == null) {
				Weibo.getInstance().update(text);
			} else {
				Weibo.getInstance().upload(path, text);
			}
			tu.showDefultToast(activity.getString(R.string.share_success));
		} catch (WeiboException e) {
			tu.showDefultToast(activity.getString(R.string.share_fail));
		}
	}

	public void shareStrToTX(String text) {
		shareToTX(null, text);
	}

	/** path: 同时发送的图片，null 时只发文字 */
	public void shareToTX(final String path, final String text) {
		// A fresh OAuthV2 is built on every call, and its token is loaded from "qqtoken"; an empty
		// token means this service was never authorized.
		final OAuthV2 oAuth = new OAuthV2("YOUR_APP_KEY", "http://localhost/qq_callback");
		oAuth.setAccessToken(mp.readString("qqtoken", ""));
		if (!oAuth.getAccessToken().equals("")) {
			// The openid, openkey and expiry are restored together with the token, so the client
			// gets the full stored credential set.
			oAuth.setOpenid(mp.readString("qqid", ""));
			oAuth.setOpenkey(mp.readString("qqkey", ""));
			oAuth.setExpiresIn(mp.readString("qqin", ""));
			sendToTX(oAuth, path, text);
			return;
		}
		// Shows the authorize web view on the same oAuth object. When the dialog is dismissed, the
		// post is sent only if that object now holds a non-empty token, so a dismissal without
		// authorization posts nothing.
		OAuthV2AuthorizeWebView dialog = new OAuthV2AuthorizeWebView(activity, oAuth, null, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (!oAuth.getAccessToken().equals("")) {
					sendToTX(oAuth, path, text);
				}
			}
		});
		dialog.show();
	}

	private void sendToTX(OAuthV2 oAuth, String path, String text) {
		// Both client calls return whether the post succeeded, and that boolean alone picks the
		// success or failure toast.
		boolean sent = path == null ? OAuthV2Client.add(oAuth, text) : OAuthV2Client.addWithPic(oAuth, text, path);
		tu.showDefultToast(activity.getString(sent ? R.string.share_success : R.string.share_fail));
	}

	public void shareStrToLocal(String text) {
		// Only text is shared here, as text/plain, and the chooser lets the user pick any app that
		// accepts ACTION_SEND.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, "分享"));
	}
}
