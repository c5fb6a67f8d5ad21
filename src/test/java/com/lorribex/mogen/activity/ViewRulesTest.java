/*
 * Checks two custom views on their own, without an activity. ScrollLayout is checked for how it
 * pages after drags, and MyGallery_Image for its end-of-book report and its double-tap zoom.
 * size() gives a view exact dimensions, and drag() replays a timed finger drag and lets the scroll
 * finish. The listeners' calls are collected in lists and compared in one assertion.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.teltetra.view.MyGallery_Image;
import com.teltetra.view.MyImageView;
import com.teltetra.view.ScrollLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the shelf pages and the image reader rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void size(View view, int w, int h) {
		// Exact measure specs and a layout at the origin make the view usable without a parent.
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}

	/** A finger dragging dx in 4 steps of stepMs each. */
	private static void drag(View view, int dx, int stepMs) {
		// Event times grow by stepMs, which sets the speed: -80 px over 50 ms in 10 ms steps is a
		// fling, while -100 px over 1.5 s in 300 ms steps is not.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 50, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMs * i, MotionEvent.ACTION_MOVE, 160 + dx * i / 4f, 50, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMs * 5, MotionEvent.ACTION_UP, 160 + dx, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scroll runs to its end
		// computeScroll applies the scroller's final position after the idle.
		view.computeScroll();
	}

	/** A slow drag settles on the nearest page, a fling on the next one, never past the first or last page. */
	@Test
	public void pagerSettlesOnTheNearestOrFlungPage() {
		ScrollLayout pager = new ScrollLayout(context, null);
		for (int i = 0; i < 3; i++) {
			pager.addView(new View(context));
		}
		List<Integer> told = new ArrayList<Integer>();
		// told receives every page index the pager reports, in order.
		pager.SetOnViewChangeListener(told::add);
		size(pager, 320, 100);
		drag(pager, -100, 300); // under half a page, slowly: back to page 0
		drag(pager, -200, 300); // over half: page 1
		drag(pager, -80, 10); // a fling: page 2
		drag(pager, -80, 10); // no page after the last
		pager.setToScreen(0);
		drag(pager, 80, 10); // none before the first
		assertEquals("[0, 1, 2, 2, 0]", told.toString());
	}

	/** Going past the last page tells a trial reader 1, any other 0; double tap zooms the page in and out. */
	@Test
	public void galleryTellsTheLastPageAndZoomsOnDoubleTap() {
		MyGallery_Image gallery = new MyGallery_Image(context, null);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() { return 2; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				MyImageView image = new MyImageView(context, 300, 400);
				image.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
				image.setLayoutParams(new Gallery.LayoutParams(-1, -1));
				return image;
			}
		});
		List<Integer> last = new ArrayList<Integer>();
		gallery.changelast(last::add);
		size(gallery, 320, 480);
		long t = SystemClock.uptimeMillis();
		MotionEvent from = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0);
		MotionEvent to = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 200, 0);
		try {
			// The flag is static, so it is reset in finally for the tests that follow.
			ImageReadingActivity.ShiYue_Model = true;
			gallery.onFling(from, to, -3000, 0); // page 1 of 2: no end
			// Laying out again after setSelection makes the second image the selected view.
			gallery.setSelection(1);
			size(gallery, 320, 480);
			gallery.onFling(from, to, -3000, 0);
			ImageReadingActivity.ShiYue_Model = false;
			gallery.onFling(from, to, -3000, 0);
		} finally {
			ImageReadingActivity.ShiYue_Model = false;
		}
		assertEquals("[1, 0]", last.toString());

		// The 400 px high image is centred in 480 px, so its top starts at (480 - 400) / 2 = 40.
		MyImageView page = (MyImageView) gallery.getSelectedView();
		gallery.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(2f, page.getScale(), 0.001f);
		assertEquals(-20f, page.getImageRect().top, 0.001f); // the tapped point stays: 100 - (100 - 40) * 2
		gallery.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(1f, page.getScale(), 0.001f);
		assertEquals(40f, page.getImageRect().top, 0.001f); // centred again
	}
}
