/*
 * Store tests of the main screen against the local book server and its catalog: ranking and new
 * lists in the top gallery, search, book detail dialogs, registration, login and the account
 * dialog. Each test starts logged out with a freshly built MainActivity and waits for the first
 * load's progress dialog to go. Steps are driven by clicks, and the helper dialog() waits for the
 * next showing dialog that holds a given view, because the server answers on other threads.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.UserInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's lists, search, book details and account, against the catalog and account in stubs/server/catalog.txt. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Rebuilt before each test in mainScreen().
	 */
	private MainActivity main;

	@BeforeClass
	public static void server() {
		// Runs once before any test in the class, so the main screen's first load can reach the
		// server.
		server.BookServer.start();
	}

	@Before
	public void mainScreen() {
		Constants.YiChang = 1;
		Constants.OnlineState = false;
		// Both session fields are cleared, so every test starts logged out.
		Constants.Info_User = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the first lists are loaded when the progress dialog goes
		Wait.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for a new showing dialog holding the view id. */
	private static Dialog dialog(Dialog before, int id) {
		// Passing the previous dialog stops the wait from returning that same dialog while it
		// still shows; with null, any new showing dialog that holds the id will do.
		Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** 排行 and 最新 fill the top gallery with the server's ranks and covers. */
	@Test
	public void topAndNewFillGallery() {
		LinearLayout gallery = main.findViewById(R.id.main_gallery_top);
		// Emptied first so the wait below sees the ranking list loaded by this click, not an old
		// one.
		Constants.Info_Top.clear();
		main.findViewById(R.id.img_top).performClick();
		// One spacer plus a cover and a spacer per book: 1 + 2n children once the gallery is
		// built.
		Wait.until(() -> !Constants.Info_Top.isEmpty() && gallery.getChildCount() == 1 + 2 * Constants.Info_Top.size());
		assertEquals("107", Constants.Info_Top.get(0).getId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_arrow).getVisibility());
		// Child 1 is the first cover, and its image arrives later than the view, so the test waits
		// for the drawable.
		Wait.until(() -> ((ImageView) gallery.getChildAt(1)).getDrawable() != null);

		// The new list is already loaded, so the gallery is refilled at once and no wait is
		// needed.
		main.findViewById(R.id.img_new).performClick();
		assertEquals("102", Constants.Info_New.get(0).getId());
		assertEquals(1 + 2 * Constants.Info_New.size(), gallery.getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.top_arrow).getVisibility());
	}

	/** An empty key toasts; found books show in the grid dialog; none found toasts. */
	@Test
	public void searchShowsFoundBooks() {
		EditText key = main.findViewById(R.id.search_edit);
		main.findViewById(R.id.main_search).performClick();
		// An empty search field gives a toast and starts no request.
		assertEquals("请输入搜索信息！", ShadowToast.getTextOfLatestToast());

		key.setText("画报");
		main.findViewById(R.id.main_search).performClick();
		Dialog found = dialog(null, R.id.grid_dialog_title);
		assertEquals("画报", text(found, R.id.grid_dialog_title));
		// The catalog holds two books that match the key.
		assertEquals(2, Constants.Info_Seach.size());
		found.dismiss();

		key.setText("没有这本书");
		// The second search control must also start a search.
		main.findViewById(R.id.main_search_l).performClick();
		// The no-result toast comes after the server replies, so the test waits for it.
		Wait.until(() -> "搜索结束，没有结果！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A free, a priced and a bought book's detail. */
	@Test
	public void detailShowsFreePricedAndBought() {
		Dialog free = MainScreen.detail(main, "105");
		assertEquals("价格：免费", text(free, R.id.bookdialog_price));
		assertEquals("下载", text(free, R.id.bookdialog_buy));
		// A free book's dialog leaves the trial button without text.
		assertEquals("", text(free, R.id.bookdialog_shiyue));
		free.findViewById(R.id.dialog_showbook_close).performClick();

		Dialog priced = MainScreen.detail(main, "101");
		assertEquals("时尚画报", text(priced, R.id.bookdialog_name));
		assertEquals("2012年1月刊", text(priced, R.id.bookdialog_kan));
		assertEquals("价格：3.0￥", text(priced, R.id.bookdialog_price));
		assertEquals("试阅", text(priced, R.id.bookdialog_shiyue));
		priced.dismiss();

		// The session is set directly instead of through the login dialog, so the detail dialog
		// shows 107 as bought for this account.
		Constants.Info_User = new UserInfo();
		Constants.Info_User.setEmail("reader@example.com");
		Constants.OnlineState = true;
		Dialog bought = MainScreen.detail(main, "107");
		assertEquals("价格：已购买", text(bought, R.id.bookdialog_price));
		assertEquals("下载", text(bought, R.id.bookdialog_buy));
	}

	/** Missing fields and different passwords toast; success logs in; an existing e-mail toasts. */
	@Test
	public void registerLogsInOnce() {
		// nanoTime makes the address new on each run, so the first registration succeeds even if
		// the server still holds earlier accounts.
		String email = "j8." + System.nanoTime() + "@example.com";
		Dialog register = register(null);
		// All fields are empty, so the first click must be refused with a toast.
		register.findViewById(R.id.register_go).performClick();
		assertEquals("请输入完整信息!", ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.register_email)).setText(email);
		((EditText) register.findViewById(R.id.register_pass)).setText("pw1");
		((EditText) register.findViewById(R.id.register_passt)).setText("pw2");
		register.findViewById(R.id.register_go).performClick();
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.register_passt)).setText("pw1");
		register.findViewById(R.id.register_go).performClick();
		// A successful registration also logs in, which is seen through OnlineState.
		Wait.until(() -> Constants.OnlineState);
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(email, Constants.Info_User.getEmail());
		assertFalse(register.isShowing());

		// Reset so that a wrongly successful second registration would show up as OnlineState
		// turning true again.
		Constants.OnlineState = false;
		// Passing the old register dialog keeps the helper from picking it up again as the new
		// login dialog.
		Dialog again = register(register);
		((EditText) again.findViewById(R.id.register_email)).setText(email);
		((EditText) again.findViewById(R.id.register_pass)).setText("pw1");
		((EditText) again.findViewById(R.id.register_passt)).setText("pw1");
		again.findViewById(R.id.register_go).performClick();
		Wait.until(() -> "注册邮箱已存在!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Constants.OnlineState);
	}

	/**
	 * Opens the login dialog, waits for it, then waits for the register dialog that its register
	 * button opens, so each step gets the dialog it needs.
	 */
	private Dialog register(Dialog before) {
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog login = dialog(before, R.id.button_register);
		login.findViewById(R.id.button_register).performClick();
		return dialog(login, R.id.register_go);
	}

	/** Empty fields are marked; a wrong password toasts; success logs in and is remembered. */
	@Test
	public void loginChecksAndRemembers() {
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog login = dialog(null, R.id.button_login);
		EditText user = login.findViewById(R.id.login_edit_user);
		EditText pass = login.findViewById(R.id.login_edit_pass);
		login.findViewById(R.id.button_login).performClick();
		// Missing fields are reported as EditText errors, not as toasts.
		assertEquals("请输入用户名!", user.getError().toString());
		user.setText("reader@example.com");
		login.findViewById(R.id.button_login).performClick();
		assertEquals("请输入密码!", pass.getError().toString());
		pass.setText("654321");
		login.findViewById(R.id.button_login).performClick();
		// A wrong password gets a server reply toast and leaves the session offline.
		Wait.until(() -> "登录失败，用户名或者密码不对!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Constants.OnlineState);
		pass.setText("123456");
		login.findViewById(R.id.button_login).performClick();
		Wait.until(() -> Constants.OnlineState);
		// The username comes back from the server; it was not typed in.
		assertEquals("reader", Constants.Info_User.getUsername());
		assertFalse(login.isShowing());

		// Going offline again makes the login button open the login dialog, which shows the stored
		// details.
		Constants.OnlineState = false;
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog next = dialog(login, R.id.button_login);
		assertEquals("reader@example.com", text(next, R.id.login_edit_user));
		// Both the e-mail and the password from the last successful login are filled in again.
		assertEquals("123456", text(next, R.id.login_edit_pass));
	}

	/** Logged in, the login button shows the account with its balance; logout ends the session. */
	@Test
	public void accountShowsBalanceAndLogsOut() {
		// A session is set by hand, so the login button opens the account dialog instead of the
		// login dialog.
		Constants.Info_User = new UserInfo();
		Constants.Info_User.setEmail("reader@example.com");
		Constants.Info_User.setUsername("reader");
		Constants.OnlineState = true;
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog account = dialog(null, R.id.zhuxiao_go);
		assertEquals("reader", text(account, R.id.zhuxiao_txt_user));
		// The balance needs two decimals and may be followed by whitespace, for example ￥12.50.
		assertTrue(text(account, R.id.zhuxiao_txt_time).matches("您的账户余额还有￥\\d+\\.\\d\\d\\s*"));
		assertEquals("您目前正在阅读0本", text(account, R.id.zhuxiao_local_zazhi));
		// Logging out closes the dialog and ends the session.
		account.findViewById(R.id.zhuxiao_go).performClick();
		assertFalse(account.isShowing());
		assertFalse(Constants.OnlineState);
		main.findViewById(R.id.main_top_menu_login).performClick();
		// With the session over, the same button opens the login dialog again.
		assertNotNull(dialog(account, R.id.button_login));
	}
}
