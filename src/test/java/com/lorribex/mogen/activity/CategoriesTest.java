/*
 * Checks how MainActivity's shelf pager splits covers into GridView pages of 12, how the page dots
 * follow swipes, how drawer tabs and zone buttons switch the shelf, and how an issue cover opens a
 * dialog pager of 8 books. The swipe helper sends real touch sequences, so ScrollLayout's
 * intercept, velocity and snap logic run as they would on a device. settle() redraws until the
 * Scroller animation lands.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.teltetra.view.ScrollLayout;
import com.teltetra.view.ScrollLayout_Dialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	private static MainActivity startMain() {
		Constants.YiChang = 1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until both lists are loaded and no other dialog is showing before any test touches
		// the views.
		Wait.until(() -> !Constants.Info_New.isEmpty() && !Constants.Info_ZaZhi.isEmpty() && !busy());
		return main;
	}

	private static boolean busy() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Counts any showing dialog as busy except the one that holds the book pager.
		return d != null && d.isShowing() && d.findViewById(R.id.main_shujia_dialog) == null;
	}

	/** Covers on each page of a pager. */
	private static int[] covers(ViewGroup pager) {
		int[] n = new int[pager.getChildCount()];
		for (int i = 0; i < n.length; i++) {
			// Each page's first child is a GridView, and the count comes from its adapter, so
			// cells not yet drawn still count.
			n[i] = ((GridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getAdapter().getCount();
		}
		return n;
	}

	/** Index of the selected page dot, -1 for none. */
	private static int dot(ViewGroup dots) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			// The selected dot is recognized by the resource id of its drawable.
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable())
					.getCreatedFromResId() == R.drawable.brown_shelf_circle_selected) {
				return i;
			}
		}
		return -1;
	}

	/** A finger moving from fromX to toX in steps of 10 ms. */
	static void swipe(View view, int fromX, int toX) {
		// All events share one down time. Swiping from 300 to 100 moves through 250, 200, 150 and
		// 100, then lifts at 50 ms. That is about 4000 px/s leftward, well past SNAP_VELOCITY, and
		// the first 50 px step exceeds the touch slop.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Draws the screen (as Android does each frame) until the pager's scroll has settled on page n. */
	static void settle(View root, View pager, int n) {
		// Each draw runs computeScroll, so drawing repeatedly is what advances the Scroller until
		// scrollX equals n times the width.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		Wait.until(() -> {
			root.draw(canvas);
			return pager.getScrollX() == n * pager.getWidth();
		});
	}

	/** Zones fill the pager with pages of 12 covers, dots follow the page shown, drawer tabs switch shelves. */
	@Test
	public void zonesFillPagesOf12AndDotsFollowThePage() {
		MainActivity main = startMain();
		ScrollLayout pager = main.findViewById(R.id.main_shujia_bom);
		ViewGroup dots = main.findViewById(R.id.selectview_bom);
		ViewGroup tabs = main.findViewById(R.id.chouti_content);
		// 时尚 holds 14 issues
		assertEquals("[12, 2]", java.util.Arrays.toString(covers(pager)));
		assertEquals(2, dots.getChildCount());
		assertEquals(0, dot(dots));
		swipe(pager, 300, 100);
		// The dot changes right after the swipe, because snapToScreen notifies the listener before
		// the animation runs.
		assertEquals(1, dot(dots));
		settle(pager.getRootView(), pager, 1);
		// A rightward swipe from 40 to 300 snaps back to page 0.
		swipe(pager, 40, 300);
		assertEquals(0, dot(dots));
		settle(pager.getRootView(), pager, 0);

		assertEquals("科技", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals("[1]", java.util.Arrays.toString(covers(pager)));
		// A single page of covers gets no dots at all.
		assertEquals(0, dots.getChildCount());

		int[] zones = { R.id.main_menu_tushu, R.id.main_menu_manhua, R.id.main_menu_free, R.id.main_menu_zazhi };
		String[] first = { "小说", "热血", "免费杂志", "时尚" };
		String[] pages = { "[1]", "[1]", "[2]", "[12, 2]" };
		for (int i = 0; i < zones.length; i++) {
			main.findViewById(zones[i]).performClick();
			String name = first[i];
			// Waits for the first tab's text to change, rather than for a fixed time, because each
			// zone loads asynchronously.
			Wait.until(() -> !busy() && name.equals(((TextView) tabs.getChildAt(0)).getText().toString()));
			assertEquals(pages[i], java.util.Arrays.toString(covers(pager)));
		}
		assertEquals(0, dot(dots));
	}

	/** An issue's cover opens its books in dialog pages of 8, with their names and page dots; labels keep their size on a dense screen. */
	@Test
	@Config(qualifiers = "hdpi")
	public void issueOpensItsBooksInDialogPagesOf8() {
		MainActivity main = startMain();
		// Under hdpi, labels must still equal the dimension in pixels, so nothing rescales them a
		// second time.
		float label = main.getResources().getDimension(R.dimen.Basic_TextSize);
		assertEquals(label, ((TextView) ((ViewGroup) main.findViewById(R.id.chouti_content)).getChildAt(0)).getTextSize(), 0.01f);
		ScrollLayout pager = main.findViewById(R.id.main_shujia_bom);
		GridView page = (GridView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		page.performItemClick(page.getChildAt(2), 2, 0); // 时尚画报 2012年3月, 9 books
		Wait.until(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.main_shujia_dialog) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("时尚画报 2012年3月",
				((TextView) dialog.findViewById(R.id.grid_dialog_title)).getText().toString());
		ScrollLayout_Dialog books = dialog.findViewById(R.id.main_shujia_dialog);
		// The nine books split into one full page of 8 and a second page of 1.
		assertEquals("[8, 1]", java.util.Arrays.toString(covers(books)));
		GridView second = (GridView) ((ViewGroup) books.getChildAt(1)).getChildAt(0);
		// Builds the cell straight from the adapter, so it can be checked without scrolling to
		// that page.
		ViewGroup cell = (ViewGroup) second.getAdapter().getView(0, null, second);
		assertEquals("第9篇", ((TextView) cell.getChildAt(1)).getText().toString());
		assertEquals(label, ((TextView) cell.getChildAt(1)).getTextSize(), 0.01f);
		ViewGroup dots = dialog.findViewById(R.id.selectview_dialog);
		assertEquals(0, dot(dots));
		// A swipe of 240 px in 50 ms moves the dialog pager to its second page.
		swipe(books, 300, 60);
		assertEquals(1, dot(dots));
		settle(books.getRootView(), books, 1);
	}
}
