// Stand-in for the Alipay secure payment service (a billing service, not reachable here): it takes
// an order and answers by a message to the caller's handler. It answers unpaid; only a test's own
// call to setPaid may make it answer paid.
package com.alipay.pay;

import android.os.Handler;

public class AlipayService {
	private static boolean paid;

	/** For tests only. */
	public static void setPaid(boolean paid) {
		AlipayService.paid = paid;
	}

	/** Sends what to handler with arg1 1 when the order is paid, 0 when not. */
	public static void pay(String orderInfo, Handler handler, int what) {
		handler.obtainMessage(what, paid ? 1 : 0, 0, orderInfo).sendToTarget();
	}
}
