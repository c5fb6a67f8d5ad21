/*
 * Robolectric checks of the first launch and of leaving the app, run against the local book server
 * started once for the class. The first test follows the splash's start intent into the main
 * screen and checks that the top gallery matches the loaded Info_New list. The second opens and
 * closes the about dialog, then presses Back and confirms the exit prompt. A temporary security
 * manager catches System.exit, so the test can record the exit code and the JVM keeps running.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Runs once before any test in the class, so both tests reach a running server.
	 */
	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	/** The splash asks for the version and opens the main screen, which shows the server's lists. */
	@Test
	public void launchOpensMainScreenWithServerLists() throws Exception {
		// a fresh process: nothing loaded yet
		Constants.Info_New.clear();
		// Info_ZaZhi is cleared too, because the wait below treats a non-empty list as the sign
		// that loading has finished.
		Constants.Info_ZaZhi.clear();
		// All_Info_Ok is a private static flag, so it is reset through reflection; while it is
		// set, the main screen would treat the lists as already loaded.
		java.lang.reflect.Field loaded = MainActivity.class.getDeclaredField("All_Info_Ok");
		loaded.setAccessible(true);
		loaded.set(null, false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first non-null result is
		// stored in a one-slot array, which the lambda can write to because the array reference is
		// effectively final.
		Wait.until(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The activity is built from the captured intent, so it starts exactly as the splash
		// asked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		LinearLayout top = main.findViewById(R.id.main_gallery_top);
		// More than one child means at least one cover has been added after the leading spacer.
		Wait.until(() -> top.getChildCount() > 1 && !Constants.Info_ZaZhi.isEmpty());
		assertFalse(Constants.Info_New.isEmpty());
		int covers = 0;
		for (int i = 0; i < top.getChildCount(); i++) {
			covers += top.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		assertEquals(Constants.Info_New.size(), covers);
		// Spacers and covers alternate, starting and ending with a spacer, so 3 covers give 7
		// children.
		assertEquals(2 * covers + 1, top.getChildCount()); // a spacer before and after each cover
		assertTrue(((ViewGroup) main.findViewById(R.id.main_shujia_bom)).getChildCount() > 0);
	}

	/** The about dialog closes; Back asks first, then OK ends the app. */
	@Test
	public void aboutClosesAndBackAsksBeforeExit() {
		// Set to 1 before MainActivity is built, as every test that builds it directly does.
		Constants.YiChang = 1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_top_menu_message).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.about_close).performClick();
		assertFalse(about.isShowing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.tuichu_msg), shadowOf(exit).getMessage().toString());
		// The current manager is kept so the finally block can put it back, even when the click
		// throws.
		SecurityManager before = System.getSecurityManager();
		// -1 stays in place if System.exit is never called, so the later check for 0 fails in that
		// case.
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission lets every other permission through, including the call in
			// finally that restores the old manager.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing here stops System.exit before the JVM ends; the exception reaches the
				// catch below.
				throw new SecurityException("exit");
			}
		});
		try {
			exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs work the OK handler posted, which may be where exit is
			// called.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		// 0 shows that OK called System.exit(0), not just that it closed the dialog.
		assertEquals(0, status[0]);
		assertTrue(main.isFinishing());
	}
}
