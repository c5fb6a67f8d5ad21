/*
 * Handles the result of the Sina Weibo authorization dialog. On success it builds an AccessToken
 * from the returned bundle, installs it on the shared Weibo singleton and stores the token and
 * expiry in MyPreference. It then reads the token back from that singleton and checks that the
 * token is present and that content or path is present. After that it marks the UI as configured
 * by changing the button background, showing a toast and checking the checkbox. Errors,
 * cancellation and Weibo exceptions each just show a long toast.
 */
package com.lorribex.mogen.cut;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.MyPreference;
import com.teltetra.util.ToastUtil;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

/**
 * @description : 新浪微博授权回调执行函数
 *
 */
public class AuthDialogListener implements WeiboDialogListener {
	private Context mCtx;
	private Button button;
	private ToastUtil tu;
	private CheckBox sina;
	private String content;
	private String path;
	private MyPreference mp;

	public AuthDialogListener(Activity actvity, String path, String content,
			Button button, CheckBox sina) {
		this.mCtx = actvity;
		this.path = path;
		this.content = content;
		this.button = button;
		this.sina = sina;
		mp = new MyPreference(actvity);
		tu = new ToastUtil(actvity);
	}

	/**
	 * Called with the dialog's result bundle. The token must be set on the singleton before
	 * share2weibo() runs, because that method reads it back through Weibo.getInstance(). A failed
	 * check is only printed to the stack trace and not shown to the user.
	 */
	public void onComplete(Bundle values) {
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		AccessToken accessToken = new AccessToken(token,
				"YOUR_APP_SECRET");
		accessToken.setExpiresIn(expires_in);
		Weibo.getInstance().setAccessToken(accessToken);
		mp.write("sinakey",token);
		mp.write("sinasec",expires_in);
		try {
			share2weibo();
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	public boolean share2weibo(String accessToken) throws WeiboException {
		if (TextUtils.isEmpty(accessToken)) {
			throw new WeiboException("token can not be null!");
		}
		// Fails only when both content and path are empty, so either one alone passes this check.
		if (TextUtils.isEmpty(content) && TextUtils.isEmpty(path)) {
			throw new WeiboException("weibo content can not be null!");
		}
		if (button != null) {
			button.setBackgroundResource(R.drawable.weibo_button_zhuxiao);
		}
		tu.showDefultToast("新浪微博配置成功!");
		if (sina != null) {
			sina.setChecked(true);
		}
		return true;
	}

	private void share2weibo() throws WeiboException {
		Weibo weibo = Weibo.getInstance();
		share2weibo((weibo.getAccessToken()).getToken());
	}

	public void onError(DialogError e) {
		Toast.makeText(mCtx, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}

	public void onCancel() {
		Toast.makeText(mCtx, "Auth cancel", Toast.LENGTH_LONG).show();
	}

	public void onWeiboException(WeiboException e) {
		Toast.makeText(mCtx, "Auth exception : " + e.getMessage(),
				Toast.LENGTH_LONG).show();
	}
}
