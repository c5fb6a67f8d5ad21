/*
 * Drives purchases through MainActivity against the local book server. A logged-out buy gives a
 * toast. A buy covered by the account balance charges the server balance, adds a local shelf row,
 * opens ShuJiaActivity and records the purchase on the server. A fresh account goes through
 * AlipayService, whose static paid flag decides failure or success and is reset after each test.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.alipay.pay.AlipayService;
import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.teltetra.util.HttpConnent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	/**
	 * The base URL of the server that BeforeClass starts; every server check below is built on it.
	 */
	private static final String SERVER = "http://reader.example/epub/";

	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	@After
	public void unpaid() {
		AlipayService.setPaid(false);
	}

	/** Logged out → toast; a balance above the price pays; too small a balance goes to Alipay (unpaid, then paid). */
	@Test
	public void buyPaysFromBalanceElseThroughAlipay() {
		// Static Constants values are set before the activity is built, so it starts from them.
		Constants.YiChang = 1;
		Constants.OnlineState = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for both lists to load, because the detail dialog for book 109 needs them.
		Wait.until(() -> !Constants.Info_New.isEmpty() && !Constants.Info_ZaZhi.isEmpty());
		MainScreen.detail(main, "109").findViewById(R.id.bookdialog_buy).performClick();
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());

		MainScreen.login(main, "reader@example.com", "123456");
		// The balance is read before buying, and afterwards it must have dropped by exactly 1.00,
		// with a 0.001 tolerance for double rounding.
		double before = balance("reader@example.com");
		MainScreen.detail(main, "109").findViewById(R.id.bookdialog_buy).performClick();
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ShuJiaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(before - 1.00, balance("reader@example.com"), 0.001);
		assertEquals(1, rows(main, "109"));
		// The server-side record arrives asynchronously, so the test polls for the quoted id in
		// the list response.
		Wait.until(() -> bought("reader@example.com").contains("\"109\""));

		// nanoTime makes the address unique on each run, so the new account's balance does not
		// cover book 101 and the purchase goes through AlipayService.
		String email = "buyer" + System.nanoTime() + "@example.com";
		HttpConnent.doHttpPost(SERVER + "sucess_android.php?action=reg", Map.of("email", email, "password", "1"), 5000);
		MainScreen.login(main, email, "1");
		MainScreen.detail(main, "101").findViewById(R.id.bookdialog_buy).performClick();
		// With the paid flag false, the failure toast appears, no activity starts and no shelf row
		// is written.
		Wait.until(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, rows(main, "101"));

		AlipayService.setPaid(true);
		MainScreen.detail(main, "101").findViewById(R.id.bookdialog_buy).performClick();
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(main, "101"));
		Wait.until(() -> bought(email).contains("\"101\""));
	}

	private static double balance(String email) {
		// The server returns the balance as bare number text; Double.valueOf throws on anything
		// else.
		return Double.valueOf(HttpConnent.getStringForWeb(SERVER + "sucess_android.php?action=info&email=" + email, 5000));
	}

	private static String bought(String email) {
		return HttpConnent.getStringForWeb(SERVER + "pay/pay_record.php?act=list&user_id=" + email, 5000);
	}

	private static int rows(MainActivity main, String id) {
		// Counts the local shelf rows for the id and closes the cursor after reading the count.
		Cursor c = new DataBaseHelper(main).query("select * from reader_shujia where bookid=?", new String[] { id });
		int n = c.getCount();
		c.close();
		return n;
	}
}
