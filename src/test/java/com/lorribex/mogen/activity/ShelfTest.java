/*
 * End-to-end tests of the bookshelf against the local book server: adding books from their detail
 * dialogs, downloading them, waiting, failing and resuming, deleting and opening books, and the
 * 15-page trial reader. Download progress is read from the reader_shujia row's percent column in
 * MainActivity.db, and finished pages are checked as files under SD_BookPath. shelf() builds
 * ShuJiaActivity from the intent the main screen last started, so it must follow the click that
 * asked for the shelf.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.SDCardUtil;
import com.teltetra.view.MyGallery_Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * A fresh main screen for each test, built in mainScreen().
	 */
	private MainActivity main;

	@BeforeClass
	public static void server() {
		server.BookServer.start();
	}

	@Before
	public void mainScreen() {
		// The download and wating lists are static, so they are cleared to keep one test's queue
		// out of the next one's checks.
		Constants.YiChang = 1;
		Constants.OnlineState = false;
		Constants.download.clear();
		Constants.wating.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both lists must be loaded before a test can open a book's detail from them.
		Wait.until(() -> !Constants.Info_New.isEmpty() && !Constants.Info_ZaZhi.isEmpty());
	}

	/** A free book and (logged in) a bought one get their rows; the shelf opens and downloads them. */
	@Test
	public void addsFreeAndBoughtBooks() {
		// Book 105 is added before logging in, and 107 after, so both a free add and a bought add
		// get a shelf row.
		MainScreen.detail(main, "105").findViewById(R.id.bookdialog_buy).performClick();
		MainScreen.login(main, "reader@example.com", "123456");
		MainScreen.detail(main, "107").findViewById(R.id.bookdialog_buy).performClick();
		// The percent column reads done/total before a download starts, for example 0/3 for the
		// three-part book 105, and 100/100 once it has finished.
		assertEquals("0/3", percent("105"));
		assertEquals("0/16", percent("107"));
		shelf();
		Wait.until(() -> "100/100".equals(percent("105")) && "100/100".equals(percent("107")));
		assertTrue(new File(Constants.SD_BookPath + "105/105_3.tx").exists());
		assertTrue(new File(Constants.SD_BookPath + "107/107_16").exists());
	}

	/** Two download, the third waits then starts; open / toast; edit mode; delete refused, then done. */
	@Test
	public void shelfDownloadsTwoAtATime() {
		for (String id : new String[] { "102", "104", "106" }) {
			MainScreen.detail(main, id).findViewById(R.id.bookdialog_buy).performClick();
		}
		ShuJiaActivity shelf;
		// the synchronized lists: holding their lock holds the download threads at their first look
		synchronized (Constants.download) {
			shelf = shelf();
			// With the lock held, no download can leave the list, so the first two books are
			// caught downloading and the third waiting.
			assertEquals(Arrays.asList("102", "104"), Constants.download);
			assertEquals(Arrays.asList("106"), Constants.wating);
			// Cell 2 is book 106, which is still waiting, so opening it must give the
			// not-yet-downloaded toast.
			cell(shelf, 2, R.id.shelf_item_img).performClick();
			assertEquals("下载完成后才可以观看!", ShadowToast.getTextOfLatestToast());
			shelf.findViewById(R.id.shujia_set).performClick();
			// Idling 100 ms lets the edit-mode change, which is posted with a delay, redraw the
			// cells.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(View.VISIBLE, cell(shelf, 2, R.id.shelf_item_close).getVisibility());
			// Cell 0 is book 102, still downloading, so its delete must be refused.
			cell(shelf, 0, R.id.shelf_item_close).performClick();
			assertEquals("正在下载的书籍不可删除！", ShadowToast.getTextOfLatestToast());
		}
		Wait.until(() -> Constants.download.isEmpty() && "100/100".equals(percent("102"))
				&& "100/100".equals(percent("104")) && "100/100".equals(percent("106")));
		assertTrue(new File(Constants.SD_BookPath + "104/104_5").exists());
		assertTrue(new File(Constants.SD_BookPath + "102/Info/ChapInfo.info").exists());
		// Once all downloads have finished, deleting cell 0 (102) must remove its row, so its
		// percent becomes null.
		cell(shelf, 0, R.id.shelf_item_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(null, percent("102"));
		// With 102 gone, cell 0 is 104, an image book, which opens ImageReadingActivity with its
		// page count.
		cell(shelf, 0, R.id.shelf_item_img).performClick();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ImageReadingActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("104", reader.getStringExtra("bookid"));
		assertEquals(5, reader.getIntExtra("pagenum", 0));
		// Cell 1 is now 106, which opens the text reader.
		cell(shelf, 1, R.id.shelf_item_img).performClick();
		assertEquals(TxtReadingActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// a scrolled grid hands the first cell back for the second book
		GridView grid = shelf.findViewById(R.id.bookShelf);
		// The adapter gets cell 0 as convertView for position 1, so the click must reach book 106,
		// which shows that the listener is bound to the position and not left on the reused view.
		grid.getAdapter().getView(1, grid.getChildAt(0), grid).findViewById(R.id.shelf_item_img).performClick();
		assertEquals("106", shadowOf(shelf).getNextStartedActivity().getStringExtra("bookid"));
	}

	/** A failed download toasts, leaves the download list, and starts again when the shelf is rebuilt. */
	@Test
	public void failedDownloadToastsAndStartsAgain() {
		MainScreen.detail(main, "108").findViewById(R.id.bookdialog_buy).performClick();
		String url = Constants.Url_Book;
		// Pointing Url_Book at a path that does not exist makes this book's download fail.
		Constants.Url_Book = url + "none/";
		ShuJiaActivity shelf = shelf();
		Wait.until(() -> Constants.download.isEmpty());
		assertEquals(shelf.getString(R.string.network_yic), ShadowToast.getTextOfLatestToast());
		// The URL is restored before the shelf is rebuilt, so the restarted download can finish.
		Constants.Url_Book = url;
		shelf.findViewById(R.id.shujia_set).performClick();
		Wait.until(() -> "100/100".equals(percent("108")));
	}

	/** A partly loaded PDF book resumes after its stored percent (the shelf counts type 5 pages twice). */
	@Test
	public void resumesPartialDownload() {
		// With the book's folder deleted, only pages fetched during this test can exist
		// afterwards.
		SDCardUtil.deleteFile(new File(Constants.SD_BookPath + "103"));
		// A type 5 row stored at 50/100 with 16 pages stands for a download that stopped halfway.
		MainActivity.db.execSQL("insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { "b", "103", "", "5", "img", "1/0.00f", "no", "50/100", 16 });
		// Clicking the shelf button makes the main screen start the shelf intent that shelf()
		// reads.
		main.findViewById(R.id.main_top_menu_shujia).performClick();
		shelf();
		Wait.until(() -> "100/100".equals(percent("103")));
		// Pages up to 8 count as already loaded and are not fetched again, while page 9 is the
		// first one downloaded.
		assertFalse(new File(Constants.SD_BookPath + "103/103_8").exists());
		assertTrue(new File(Constants.SD_BookPath + "103/103_9").exists());
	}

	/** 15 pages behind a progress dialog, the reader in trial mode refuses bookmarks and chapters, the end toasts. */
	@Test
	public void trialReadsFifteenPages() {
		MainScreen.detail(main, "101").findViewById(R.id.bookdialog_shiyue).performClick();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Peeking leaves the intent in place, so it can be read again below to build the reader.
		Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(100, pd.getProgress());
		assertFalse(pd.isShowing());
		// The trial fetches pages 1 to 15 only: page 15 exists and page 16 does not.
		assertTrue(new File(Constants.SD_BookPath + "101/101_15").exists());
		assertFalse(new File(Constants.SD_BookPath + "101/101_16").exists());
		ImageReadingActivity reader = Robolectric.buildActivity(ImageReadingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(ImageReadingActivity.ShiYue_Model);
		reader.findViewById(R.id.read_top_sc).performClick();
		assertEquals("试阅模式下不能进行此操作！", ShadowToast.getTextOfLatestToast());
		// Reset so the next check cannot pass on the toast that is already showing.
		ShadowToast.reset();
		((ListView) reader.findViewById(R.id.pop_chap_list)).performItemClick(null, 1, 0);
		assertEquals("试阅模式下不能进行此操作！", ShadowToast.getTextOfLatestToast());
		MyGallery_Image gallery = reader.findViewById(R.id.reading_gallery);
		// Index 14 is the fifteenth and last trial page.
		gallery.setSelection(14);
		long t = SystemClock.uptimeMillis();
		// A fling from x 300 to x 100 with negative velocity moves forward past the last trial
		// page, which must end the trial with a toast.
		gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0),
				MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0), -2000, 0);
		assertEquals("免费试阅结束！", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the shelf the add button asked for. */
	private ShuJiaActivity shelf() {
		// Fails if the last started activity is not the shelf, and consumes that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ShuJiaActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShuJiaActivity.class, intent).setup().get();
	}

	private static View cell(Activity shelf, int i, int id) {
		// Child i of the grid, so it reaches only cells that have been laid out.
		return ((ViewGroup) shelf.findViewById(R.id.bookShelf)).getChildAt(i).findViewById(id);
	}

	private static String percent(String id) {
		Cursor c = MainActivity.db.query("select percent from reader_shujia where bookid=?", new String[] { id });
		// Null when the book has no row, which is how a deleted book is recognised.
		String p = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return p;
	}
}
