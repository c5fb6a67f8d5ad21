package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	private static final String SERVER = "http://reader.example/epub/";

	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	@After
	public void unpaid() {
		AlipayService.setPaid(false);
	}

	/** J11: logged out → toast; a balance above the price pays; too small a balance goes to Alipay (unpaid, then paid). */
	@Test
	public void buyPaysFromBalanceElseThroughAlipay() {
		Constants.YiChang = 1;
		Constants.OnlineState = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until(() -> !Constants.Info_New.isEmpty() && !Constants.Info_ZaZhi.isEmpty());
		buy(main, "109");
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());

		login(main, "reader@example.com", "123456");
		double before = balance("reader@example.com");
		buy(main, "109");
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ShuJiaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(before - 1.00, balance("reader@example.com"), 0.001);
		assertEquals(1, rows(main, "109"));
		Wait.until(() -> bought("reader@example.com").contains("\"109\""));

		String email = "buyer" + System.nanoTime() + "@example.com";
		HttpConnent.getStringForWeb(SERVER + "sucess_android.php?action=reg&email=" + email + "&password=1", 5000);
		login(main, email, "1");
		buy(main, "101");
		Wait.until(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, rows(main, "101"));

		AlipayService.setPaid(true);
		buy(main, "101");
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(main, "101"));
		Wait.until(() -> bought(email).contains("\"101\""));
	}

	private static void login(MainActivity main, String email, String pass) {
		Constants.OnlineState = false;
		main.findViewById(R.id.main_top_menu_login).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login_edit_user)).setText(email);
		((EditText) login.findViewById(R.id.login_edit_pass)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		Wait.until(() -> Constants.OnlineState);
	}

	/** Clicks the book's cover in the top gallery ("new"), then the detail dialog's buy button. */
	private static void buy(MainActivity main, String id) {
		main.findViewById(R.id.img_new).performClick();
		int i = 0;
		while (!Constants.Info_New.get(i).getId().equals(id)) {
			i++;
		}
		main.findViewById(R.id.main_gallery_top)
				.findViewWithTag(Constants.Info_New.get(i).getIconurl() + Constants.Icon_Tag + i).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bookdialog_buy) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.bookdialog_buy).performClick();
	}

	private static double balance(String email) {
		return Double.valueOf(HttpConnent.getStringForWeb(SERVER + "sucess_android.php?action=info&email=" + email, 5000));
	}

	private static String bought(String email) {
		return HttpConnent.getStringForWeb(SERVER + "pay/pay_record.php?act=list&user_id=" + email, 5000);
	}

	private static int rows(MainActivity main, String id) {
		Cursor c = new DataBaseHelper(main).query("select * from reader_shujia where bookid=?", new String[] { id });
		int n = c.getCount();
		c.close();
		return n;
	}
}
