/*
 * Sells a book through AlipayService. If payment succeeds, it records the purchase, puts the book
 * on the local shelf and opens the shelf screen. pay builds the order string and passes it to
 * AlipayService with a Handler, and that Handler's callback does all the follow-up work. Only a
 * message with arg1 equal to 1 counts as success; any other value shows the failure toast and
 * stops.
 */
package com.lorribex.mogen.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alipay.pay.AlipayService;
import com.lorribex.mogen.activity.ShuJiaActivity;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.thread.AddBookToMyId;
import com.teltetra.util.ToastUtil;

/**
 * 支付宝支付：余额不足时购买书籍，支付成功后添加到书架
 */
public class AlixPay {
	private Activity activity;
	private DataBaseHelper db;
	private ToastUtil tu;

	public AlixPay(Activity activity, DataBaseHelper db) {
		this.activity = activity;
		this.db = db;
		tu = new ToastUtil(activity);
	}

	public void pay(final String bookname, final String bookid, final String iconpath, final String type,
			final String mark, final int pagenumber, double price, String username) {
		// The trade number joins the book id and the current milliseconds, as in "42_<millis>", so
		// buying the same book twice gives two different trade numbers.
		String order = "out_trade_no=\"" + bookid + "_" + System.currentTimeMillis() + "\"&subject=\""
				+ bookname + "\"&body=\"" + username + "\"&total_fee=\"" + price + "\"";
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 != 1) {
					tu.showDefultToast("支付失败！");
					return;
				}
				tu.showDefultToast("支付成功！");
				// Runs on its own thread, so whatever AddBookToMyId does does not hold up this
				// callback or the shelf insert that follows.
				new Thread(new AddBookToMyId(Constants.Info_User.getEmail(), bookid)).start();
				String sql = "insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)";
				// These values go into reader_shujia in column order. A new shelf row starts with
				// last "1/0.00f", chapter "no" and percent "0/" followed by the page count.
				db.execSQL(sql, new Object[] { bookname, bookid, iconpath, type, mark, "1/0.00f", "no", "0/" + pagenumber, pagenumber });
				Intent intent = new Intent();
				// SINGLE_TOP reuses the shelf activity if it is already on top, instead of
				// stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(activity, ShuJiaActivity.class);
				activity.startActivity(intent);
			}
		};
		AlipayService.pay(order, handler, 0);
	}
}
