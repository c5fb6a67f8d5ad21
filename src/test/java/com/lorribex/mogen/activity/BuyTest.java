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
		System.out.println("T43 " + System.currentTimeMillis());
		Constants.OnlineState = false;
		System.out.println("T44 " + System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("T45 " + System.currentTimeMillis());
		Wait.until(() -> !Constants.Info_New.isEmpty() && !Constants.Info_ZaZhi.isEmpty());
		System.out.println("T46 " + System.currentTimeMillis());
		buy(main, "109");
		System.out.println("T47 " + System.currentTimeMillis());
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
		System.out.println("T48 " + System.currentTimeMillis());

		login(main, "reader@example.com", "123456");
		System.out.println("T50 " + System.currentTimeMillis());
		double before = balance("reader@example.com");
		System.out.println("T51 " + System.currentTimeMillis());
		buy(main, "109");
		System.out.println("T52 " + System.currentTimeMillis());
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		System.out.println("T53 " + System.currentTimeMillis());
		assertEquals(ShuJiaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		System.out.println("T54 " + System.currentTimeMillis());
		assertEquals(before - 1.00, balance("reader@example.com"), 0.001);
		System.out.println("T55 " + System.currentTimeMillis());
		assertEquals(1, rows(main, "109"));
		System.out.println("T56 " + System.currentTimeMillis());
		Wait.until(() -> bought("reader@example.com").contains("\"109\""));
		System.out.println("T57 " + System.currentTimeMillis());

		String email = "buyer" + System.nanoTime() + "@example.com";
		System.out.println("T59 " + System.currentTimeMillis());
		HttpConnent.getStringForWeb(SERVER + "sucess_android.php?action=reg&email=" + email + "&password=1", 5000);
		System.out.println("T60 " + System.currentTimeMillis());
		login(main, email, "1");
		System.out.println("T61 " + System.currentTimeMillis());
		buy(main, "101");
		System.out.println("T62 " + System.currentTimeMillis());
		Wait.until(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
		System.out.println("T63 " + System.currentTimeMillis());
		assertNull(shadowOf(main).getNextStartedActivity());
		System.out.println("T64 " + System.currentTimeMillis());
		assertEquals(0, rows(main, "101"));
		System.out.println("T65 " + System.currentTimeMillis());

		AlipayService.setPaid(true);
		System.out.println("T67 " + System.currentTimeMillis());
		buy(main, "101");
		System.out.println("T68 " + System.currentTimeMillis());
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		System.out.println("T69 " + System.currentTimeMillis());
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		System.out.println("T70 " + System.currentTimeMillis());
		assertEquals(1, rows(main, "101"));
		System.out.println("T71 " + System.currentTimeMillis());
		Wait.until(() -> bought(email).contains("\"101\""));
		System.out.println("T72 " + System.currentTimeMillis());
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
