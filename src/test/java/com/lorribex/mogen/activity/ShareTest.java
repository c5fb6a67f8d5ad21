/*
 * Drives the three share buttons in the login dialog: mail, Sina and Tencent. Mail must start an
 * ACTION_SENDTO intent with the share text. Each service's first share shows a sign-in web page;
 * the test fakes the service's redirect by calling the WebViewClient's onPageStarted with a
 * callback URL that carries the tokens. It then checks that the tokens were stored in MyPreference
 * and that a second share succeeds without opening another page.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.MyPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The mail intent; Sina and Tencent sign in once through their pages, then share at once. */
	@Test
	public void shareByMailSinaAndTencent() {
		Constants.YiChang = 1;
		// Starting logged out means the login button opens the login dialog, which holds the share
		// buttons.
		Constants.OnlineState = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyPreference mp = new MyPreference(main);
		String done = main.getString(R.string.share_success);

		click(main, R.id.share_message);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(main.getString(R.string.share_content), mail.getStringExtra(Intent.EXTRA_TEXT));

		click(main, R.id.share_sina);
		// The tokens are in the URL fragment after '#'; the stored sinakey must equal access_token
		// from it.
		redirect("http://localhost/weibo_callback#access_token=s1&expires_in=3600");
		assertEquals("s1", mp.readString("sinakey", ""));
		assertEquals(done, ShadowToast.getTextOfLatestToast());

		click(main, R.id.share_tx);
		// Tencent's callback also carries openid, which must be stored as qqid next to the token.
		redirect("http://localhost/qq_callback#access_token=t1&expires_in=600&openid=o1&openkey=k1");
		assertEquals("t1", mp.readString("qqtoken", ""));
		assertEquals("o1", mp.readString("qqid", ""));
		assertEquals(done, ShadowToast.getTextOfLatestToast());

		// Both services now have stored tokens, so each click must share at once.
		for (int button : new int[] { R.id.share_sina, R.id.share_tx }) {
			int toasts = ShadowToast.shownToastCount();
			Dialog login = click(main, button);
			// No sign-in dialog opened, so the login dialog is still the latest one.
			assertSame(login, ShadowDialog.getLatestDialog());
			// Exactly one toast is shown, which shows the share was not reported twice.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(done, ShadowToast.getTextOfLatestToast());
		}
	}

	/** Opens the login dialog and clicks one of its share buttons; returns the dialog. */
	private static Dialog click(MainActivity main, int button) {
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(button).performClick();
		return login;
	}

	/** The sign-in page now shown is sent to url, as the service redirects after sign-in. */
	private static void redirect(String url) {
		// The sign-in WebView sits somewhere in the latest dialog's window, so its decor view is
		// searched from the top.
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Calling the client straight away stands in for the page navigating to url; no network
		// load takes place.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// Runs work the client posted to the main looper, such as the success toast, before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree holds none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof check comes first in the condition, so a leaf view ends the loop before
		// any cast to ViewGroup.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}
}
