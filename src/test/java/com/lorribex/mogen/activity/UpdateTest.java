/*
 * Runs WelcomeActivity's update check against a local book server started once for the class. The
 * system property bookserver.version is set to 1.04 and cleared in finally, so it cannot leak into
 * other tests. update() starts a fresh welcome screen, waits for the update dialog, presses one
 * button and returns the next activity started; both buttons lead on to MainActivity.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorribex.mogen.Wait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	/** A newer version offers the update; 暂不更新 opens the main screen; 更新 downloads, and an apk not signed like the app is refused. */
	@Test
	public void newerVersionOffersUpdateAndRefusesForeignApk() {
		System.setProperty("bookserver.version", "1.04");
		try {
			assertEquals(MainActivity.class.getName(), update(DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());

			assertEquals(MainActivity.class.getName(), update(DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
			ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("正在下载", shadowOf(bar).getTitle().toString());
			// The download had made progress before the apk was refused.
			assertTrue(bar.getProgress() > 0);
			assertEquals("下载失败！！", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("bookserver.version");
		}
	}

	private static Intent update(int button) {
		Dialog before = ShadowDialog.getLatestDialog();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The dialog must be new and must be an AlertDialog. Comparing with the one before keeps
		// an earlier call's dialog from being taken, since the check ends after setup returns.
		Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		assertEquals("当前版本:1.03, 发现新版本:1.04, 是否更新?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// A one-slot array carries the intent out of the lambda, which cannot assign a local.
		Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		return next[0];
	}
}
