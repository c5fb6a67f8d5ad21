/*
 * Checks that a main screen whose first load failed loads again on its next resume. Unlike the
 * other test classes, this one does not start the server before the activity is built. The failure
 * toast is checked first, then the server is started and a pause and resume cycle is driven, after
 * which the gallery must show the loaded list.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launch with the server down at the start: the book server starts only after the first load has failed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

	@Test
	public void failedFirstLoadLoadsOnNextResume() {
		// Set to 1 before MainActivity is built, as the other tests do.
		Constants.YiChang = 1;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The latest dialog right after setup is taken as the load's progress dialog; both waits
		// watch this same object.
		Dialog progress = ShadowDialog.getLatestDialog();
		Wait.until(() -> !progress.isShowing());
		// The failed first load has to end with this toast, not with an empty screen that gives no
		// message.
		assertEquals(main.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());

		server.BookServer.start();
		// Only resume can start the second load, so the test drives a pause and resume cycle
		// without rebuilding the activity.
		controller.pause().resume();
		LinearLayout top = main.findViewById(R.id.main_gallery_top);
		Wait.until(() -> !progress.isShowing());
		assertFalse(Constants.Info_New.isEmpty());
		// With n loaded books, the gallery holds n covers and n + 1 spacers.
		assertEquals(2 * Constants.Info_New.size() + 1, top.getChildCount());
	}
}
