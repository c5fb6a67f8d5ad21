/*
 * A dialog that shows the Tencent Weibo OAuth v2 implicit-grant page in a WebView and captures the
 * token from the redirect URL. The constructor closes the shared HTTP client's connection,
 * attaches a full-size RelativeLayout and calls setUpWebView(). That method loads the generated
 * authorize URL into a WebView inside a container inset by 10 px. When a page starts loading with
 * access_token= in its URL, the text from that point is parsed into the OAuthV2 object. The token,
 * open id, open key and expiry are then saved in MyPreference, the optional button and checkbox
 * are updated, and the dialog closes.
 */
package com.lorribex.mogen.cut;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.MyPreference;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;

/**
 * @description : 腾讯微博授权界面
 *
 */
public class OAuthV2AuthorizeWebView extends Dialog {
	public static final int RESULT_CODE = 2;
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;

	private RelativeLayout webViewContainer;
	private MyPreference mp;
	private WebView mWebView;
	private RelativeLayout mContent;
	private OAuthV2 oAuth;
	private Button button;
	private CheckBox qq;

	public OAuthV2AuthorizeWebView(Activity context, OAuthV2 oAuth,
			Button button, CheckBox qq) {
		super(context);
		this.mp = new MyPreference(context);
		this.oAuth = oAuth;
		this.button = button;
		this.qq = qq;
		// Closes the connection held by the shared OAuthV2Client HTTP client before the
		// authorization page is requested.
		OAuthV2Client.getQHttpClient().shutdownConnection();
		mContent = new RelativeLayout(getContext());
		addContentView(mContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		setUpWebView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 新建webView加入到Container
	 */
	private void setUpWebView() {
		webViewContainer = new RelativeLayout(getContext());
		String urlStr = OAuthV2Client.generateImplicitGrantUrl(oAuth);
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(urlStr);
		mWebView.setLayoutParams(FILL);
		webViewContainer.addView(mWebView);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = 10;
		lp.topMargin = 10;
		lp.rightMargin = 10;
		lp.bottomMargin = 10;
		mContent.addView(webViewContainer, lp);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// The check runs when a page starts, so the token is taken as soon as the redirect
				// begins, without waiting for that page to load. For example, with a URL ending in
				// ?x=1&access_token=abc&openid=def, substring(start) hands
				// access_token=abc&openid=def to the parser.
				if (url.indexOf("access_token=") != -1) {
					int start = url.indexOf("access_token=");
					String responseData = url.substring(start);
					OAuthV2Client.parseAccessTokenAndOpenId(responseData,
							oAuth);
					mp.write("qqtoken",oAuth.getAccessToken());
					mp.write("qqid",oAuth.getOpenid());
					mp.write("qqkey",oAuth.getOpenkey());
					mp.write("qqin",oAuth.getExpiresIn());
					if (button != null) {
						button.setBackgroundResource(R.drawable.weibo_button_zhuxiao);
					}
					if (qq != null) {
						qq.setChecked(true);
					}
					// The values are stored before the dialog is dismissed, and
					// super.onPageStarted still runs afterward for this URL.
					dismiss();
				}
				super.onPageStarted(view, url, favicon);
			}
		};
		mWebView.setWebViewClient(client);
	}
}
