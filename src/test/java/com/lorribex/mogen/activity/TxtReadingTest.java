/*
 * Drives the text reader end to end under Robolectric. A @Before step writes two books' chapter
 * files and shelf rows, and each test opens TxtReadingActivity on one of them. The tests act
 * through real key and touch events and mostly check the position the reader writes back to the
 * shelf row on Back. The helpers key, touch, swipe and longPress feed events to the decor view and
 * idle the main looper so posted work runs; shown and menu find popup and dialog views across
 * every window; span and page read back what the page shows. Positions are stored as
 * "chapter/fraction", e.g. "1/0.00f", and percent() reads the fraction.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The text reader with its menu, chapter list, bookmarks and selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtReadingTest {
	/**
	 * The pool chapter() draws from; each character is picked by index arithmetic modulo its
	 * length.
	 */
	private static final String CHARS = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁律吕调阳云腾致雨露结为霜金生丽水玉出昆冈";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Opens the app's database through its own helper, so tests can seed shelf rows and read
	 * stored positions without the activity.
	 */
	private final DataBaseHelper db = new DataBaseHelper(app);

	/** Chapter text: 40 paragraphs of 30 characters; chapter 1 holds "钥匙" in paragraph 25. */
	private static String chapter(int n) {
		StringBuilder sb = new StringBuilder();
		// Each of the 1200 cells gets the pool character at (i * 7 + n) modulo the pool length, so
		// the two chapters differ by the offset n, and a newline follows every 30th cell. In
		// chapter 1, cell 753 (paragraph 25, character 3) is replaced by the two-character key.
		// That chapter is therefore 1241 characters long, and the key sits at index 753 + 25
		// newlines = 778.
		for (int i = 0; i < 40 * 30; i++) {
			sb.append(n == 1 && i == 25 * 30 + 3 ? "钥匙" : CHARS.charAt((i * 7 + n) % CHARS.length()));
			sb.append(i % 30 == 29 ? "\n" : "");
		}
		return sb.toString();
	}

	/** As the shelf holds them: book "t" in 2 chapters, "s" in one file, both with the app's first row values. */
	@Before
	public void books() throws Exception {
		// Chapter files are named bookid_chapter.tx in one folder per book id; book s is a single
		// file and so has no chapter list.
		String[][] files = { { "t", "t_1.tx", chapter(1) }, { "t", "t_2.tx", chapter(2) }, { "s", "s.tx", chapter(2) } };
		for (String[] f : files) {
			File file = new File(Constants.SD_BookPath + f[0] + "/" + f[1]);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(f[2].getBytes("UTF-8"));
			}
		}
		for (String id : new String[] { "t", "s" }) {
			// Book t records 2 chapters, both as the percent column "2/2" and as pagenum; book s
			// records 0, and reader() passes the same count in its intent.
			int pages = id.equals("t") ? 2 : 0;
			db.execSQL("insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)",
					new Object[] { "书" + id, id, "", "1", "{'markNum':'0'}", "1/0.00f", "no", pages + "/" + pages, pages });
		}
	}

	private ActivityController<TxtReadingActivity> reader(String id) {
		Intent intent = new Intent().putExtra("pagenum", id.equals("t") ? 2 : 0).putExtra("bookname", "书" + id)
				.putExtra("bookid", id).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setup() takes the activity through create, start and resume, so the page is laid out
		// before the test acts.
		return Robolectric.buildActivity(TxtReadingActivity.class, intent).setup();
	}

	private String last(String id) {
		// Reads the stored position from the first row for the id; each book has exactly one row
		// here.
		Cursor c = db.query("select last from reader_shujia where bookid = ?", new String[] { id });
		c.moveToNext();
		return c.getString(0);
	}

	/** Back leaves the reader; answers the position it stored. */
	private String back(TxtReadingActivity a) {
		key(a, KeyEvent.KEYCODE_BACK);
		// The position is read only after Back has finished the reader, because leaving is when it
		// is written.
		assertTrue(a.isFinishing());
		return last(a.getIntent().getStringExtra("bookid"));
	}

	private static void key(TxtReadingActivity a, int code) {
		// A full press, down then up, so a handler acting on either edge sees it.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap (right half: next page) or, with dx, a drag of the page. */
	private static void swipe(TxtReadingActivity a, boolean right, int dx) {
		View v = a.getWindow().getDecorView();
		// Taps land at a quarter or three quarters of the screen width, at y 200, on the half that
		// picks the direction.
		float x = TxtReadingActivity.screenWidth * (right ? 3 : 1) / 4f;
		touch(v, MotionEvent.ACTION_DOWN, x, 200);
		// With dx, three moves at thirds of dx come before the up. Integer division makes dx -100
		// move by -33 and -66 and then end at -100, while dx 0 sends no move at all, which makes a
		// tap.
		for (int i = 1; dx != 0 && i <= 3; i++) {
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 3, 200);
		}
		touch(v, MotionEvent.ACTION_UP, x + dx, 200);
		// Idling runs the page turn and any posted redraw before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view with this id in any window (activity, popups, dialogs). */
	private static <T extends View> T shown(int id) {
		// Idles first so popups and dialogs posted by the last action are attached before the
		// search.
		shadowOf(Looper.getMainLooper()).idle();
		// Walks every root view the window manager holds, so the activity, popup windows and
		// dialogs are all searched; the first shown match wins, and null means none is shown.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View v = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
			if (v != null && v.isShown()) {
				return (T) v;
			}
		}
		return null;
	}

	/** Menu key, then a tap on item i of the 4x2 bottom menu. */
	private static void menu(TxtReadingActivity a, int i) {
		key(a, KeyEvent.KEYCODE_MENU);
		// Finds the menu popup through its title-bar back button; the test takes the grid to be
		// child 2 of that root's first child.
		ViewGroup all = (ViewGroup) ((ViewGroup) shown(R.id.imageView_Reading_title_back).getRootView()).getChildAt(0);
		View grid = all.getChildAt(2);
		// Cells are placed as if with 10 px margins and gaps: w is a quarter of the width less 50
		// px, h half the height less 20 px. Item i sits in column i % 4 and row i / 4, so item 6
		// is tapped at the centre of column 2, row 1. The tests use 0 font size, 1 colour, 2
		// brightness, 3 jump, 4 chapters, 5 bookmarks, 6 search and 7 background.
		int w = (grid.getWidth() - 50) / 4, h = (grid.getHeight() - 20) / 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			touch(grid, action, 10 + i % 4 * (w + 10) + w / 2, 10 + i / 4 * (h + 10) + h / 2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float percent(String last) {
		// Parses the part after the slash; Float.valueOf accepts a trailing f, so "1/0.00f" gives
		// 0.0. A value with no slash is parsed whole, since indexOf gives -1.
		return Float.valueOf(last.substring(last.indexOf('/') + 1));
	}

	/** Opens at the stored position, pages by tap and drag, crosses chapters, stores the position on Back. */
	@Test
	public void pagesByTapAndDragAcrossChapters() {
		// Starting at "1/0.00f", a tap on the right gives page 2, a leftward drag on the right
		// half gives page 3, and a tap on the left goes back to page 2, which Back stores.
		TxtReadingActivity a = reader("t").get();
		swipe(a, true, 0);
		swipe(a, true, -100);
		swipe(a, false, 0);
		String page2 = back(a);
		assertTrue(page2.startsWith("1/") && percent(page2) > 0);
		// Each reopen starts from the position the last Back stored, so these comparisons hold
		// only if the reader restores it.
		a = reader("t").get();
		swipe(a, true, 0);
		String page3 = back(a);
		assertTrue(percent(page3) > percent(page2));
		a = reader("t").get();
		// A rightward drag on the left half turns back one page, from page 3 to page 2.
		swipe(a, false, 100);
		assertEquals(page2, back(a));

		// Opened at the head of chapter 2, paging back must land on the last page of chapter 1,
		// past 0.9, and paging on from there crosses back to "2/0.0".
		db.execSQL("update reader_shujia set last = ? where bookid = ?", new Object[] { "2/0.0", "t" });
		a = reader("t").get();
		swipe(a, false, 0);
		String end1 = back(a);
		assertTrue(end1.startsWith("1/") && percent(end1) > 0.9f);
		a = reader("t").get();
		swipe(a, true, 0);
		assertEquals("2/0.0", back(a));
	}

	/** Jump (bad format refused), font size, font colour, brightness and background. */
	@Test
	public void settingsChangeThePage() {
		TxtReadingActivity a = reader("t").get();
		menu(a, 3);
		EditText percent = shown(R.id.edittext_pop_jump);
		// Two decimal points make the input refused with a toast.
		percent.setText("12.5.3");
		shown(R.id.button_pop_ok).performClick();
		assertEquals("输入格式错误，请输入XX.XX这样的格式！", ShadowToast.getTextOfLatestToast());
		menu(a, 3);
		// Writes to the earlier reference again, which relies on the popup showing the same
		// EditText each time.
		percent.setText("45.67");
		shown(R.id.button_pop_ok).performClick();
		float[] at30 = span(a);
		// After the jump, the shown page must span 45.67: its start at or below it, its end above
		// it.
		assertTrue(at30[0] <= 45.67f && 45.67f < at30[1]);

		menu(a, 0);
		SeekBar size = shown(R.id.fondsize_seekbar);
		size.setProgress(8);
		// setProgress does not call onStopTrackingTouch, so the stop callback is run by hand, as
		// lifting a finger would run it.
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		// Back closes the size popup before span opens the jump popup.
		key(a, KeyEvent.KEYCODE_BACK);
		float[] at20 = span(a);
		// Smaller text fits more on a page, so the new page starts at or before the old start,
		// still holds it and covers a wider span.
		assertTrue(at20[0] <= at30[0] && at30[0] < at20[1] && at20[1] - at20[0] > at30[1] - at30[0]);

		menu(a, 1);
		Dialog colours = ShadowDialog.getLatestDialog();
		// Takes the palette as the first child of the dialog content; the test expects child 0 of
		// its child 1 to be the red swatch.
		ViewGroup palette = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) palette.getChildAt(1)).getChildAt(0).performClick();
		// More than 20 pure red pixels in the redrawn page show that the text colour changed.
		assertTrue(count(page(a), Color.RED) > 20);

		menu(a, 2);
		SeekBar light = shown(R.id.brightness_seekbar);
		light.setProgress(51);
		// Called with fromUser true, as a drag would call it; the asserted 0.2 equals 51 / 255.
		shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
		assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		key(a, KeyEvent.KEYCODE_BACK);

		menu(a, 7);
		GridView themes = shown(R.id.gridView_theme);
		// Picking item 3 shows read_bg_3, so a pixel near the page's left edge at mid height must
		// match the centre of that drawable.
		themes.performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bg = BitmapFactory.decodeResource(a.getResources(), R.drawable.read_bg_3);
		assertEquals(bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2), page(a).getPixel(2, TxtReadingActivity.screenHeight / 2));
	}

	/** The page's start and end percent as the jump popup shows them. */
	private static float[] span(TxtReadingActivity a) {
		menu(a, 3);
		// The jump popup shows the page start on the seek bar in hundredths, so progress 4567
		// reads as 45.67; the field holds the end.
		float[] span = { ((SeekBar) shown(R.id.seekbar_pop_jump)).getProgress() / 100f,
				Float.valueOf(((EditText) shown(R.id.edittext_pop_jump)).getText().toString()) };
		// Cancel closes the popup without jumping, so reading the span leaves the page where it
		// was.
		shown(R.id.button_pop_cancel).performClick();
		return span;
	}

	private static Bitmap page(TxtReadingActivity a) {
		// Draws the frame layout's first child into a bitmap of its own size; the class's NATIVE
		// graphics mode makes this give real pixels.
		View v = a.framelayout.getChildAt(0);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static int count(Bitmap b, int colour) {
		// Counts only pixels exactly equal to colour, so blended edge pixels are left out.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : pixels) {
			n += p == colour ? 1 : 0;
		}
		return n;
	}

	/** An empty key is refused; the key's page is shown; a missing key toasts and the page stays. */
	@Test
	public void searchShowsThePageHoldingTheKey() {
		TxtReadingActivity a = reader("t").get();
		menu(a, 6);
		// With the field still empty, the search is refused by a toast.
		shown(R.id.imageview_search).performClick();
		assertEquals("请输入搜索信息！", ShadowToast.getTextOfLatestToast());
		search(a, "钥匙");
		String found = back(a);
		// The stored fraction times the chapter length gives the page's first character, e.g. 0.6
		// of 1241 is 745. The key at 778 must fall within one page from there.
		int key = chapter(1).indexOf("钥匙"), start = Math.round(percent(found) * chapter(1).length());
		// A page is taken to hold one character per 30 px cell after 30 px of margin across and 40
		// px down; a 330 px width gives 10 columns.
		int page = (TxtReadingActivity.screenWidth - 30) / 30 * ((TxtReadingActivity.screenHeight - 40) / 30);
		assertTrue(start <= key && key < start + page);

		a = reader("t").get();
		// A missing key ends in a toast and leaves the position where the reader opened.
		search(a, "没有");
		assertEquals("已经搜索到最后一页！没有发现！", ShadowToast.getTextOfLatestToast());
		assertEquals(found, back(a));

		a = reader("t").get();
		// The chapter's first two characters are found on its first page, so "1/0.0" is stored
		// even though the reader opened further on.
		search(a, chapter(1).substring(0, 2));
		assertEquals("1/0.0", back(a));
	}

	private static void search(TxtReadingActivity a, String key) {
		// Reuses a search popup already on screen, such as the one left open by the empty-key
		// check, instead of pressing Menu again.
		if (shown(R.id.edittext_search) == null) {
			menu(a, 6);
		}
		((EditText) shown(R.id.edittext_search)).setText(key);
		shown(R.id.imageview_search).performClick();
		// Waiting for the progress dialog to hide means the search has ended before the caller
		// reads the result.
		Dialog progress = ShadowDialog.getLatestDialog();
		Wait.until(() -> !progress.isShowing());
	}

	/** The chapter list opens the picked chapter; a single-file book has none. */
	@Test
	public void chapterListOpensThePickedChapter() {
		ActivityController<TxtReadingActivity> reader = reader("t");
		menu(reader.get(), 4);
		// The reader only sends the intent; the test builds ChapterActivity from it.
		ChapterActivity chapters = Robolectric.buildActivity(ChapterActivity.class,
				shadowOf(reader.get()).getNextStartedActivity()).setup().get();
		ListView list = chapters.findViewById(R.id.listview_chapter);
		assertEquals(2, list.getAdapter().getCount());
		// Picking position 1, the second chapter, finishes the list.
		list.performItemClick(null, 1, 0);
		assertTrue(chapters.isFinishing());
		// Pausing and resuming the reader stands in for returning from the list, and the picked
		// chapter is expected after it.
		reader.pause().resume();
		assertEquals("2/0.0", back(reader.get()));

		TxtReadingActivity single = reader("s").get();
		menu(single, 4);
		assertEquals("暂无章节数据!", ShadowToast.getTextOfLatestToast());
		// The single-file book stores a bare fraction, "0.0", with no chapter part.
		assertEquals("0.0", back(single));
	}

	/** The title-bar mark, MarkActivity adding (duplicate refused), deleting one and all, jumping. */
	@Test
	public void bookmarksAddDeleteAndJump() {
		ActivityController<TxtReadingActivity> reader = reader("t");
		TxtReadingActivity a = reader.get();
		for (String toast : new String[] { "书签添加成功！", "书签已经存在！" }) {
			// Menu brings up the title bar holding the mark button; a second add on the same page
			// is refused.
			key(a, KeyEvent.KEYCODE_MENU);
			shown(R.id.imageView_Reading_title_mark).performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		menu(a, 5);
		Intent first = shadowOf(a).getNextStartedActivity();
		MarkActivity marks = Robolectric.buildActivity(MarkActivity.class, first).setup().get();
		// Adding from MarkActivity for the page already marked is refused as well.
		marks.findViewById(R.id.textView_add).performClick();
		assertEquals("书签已经存在！", ShadowToast.getTextOfLatestToast());

		// Turning to page 2 gives the second mark a different position.
		swipe(a, true, 0);
		menu(a, 5);
		Intent second = shadowOf(a).getNextStartedActivity();
		second.putExtra("startBook", "it's a=b"); // page text holding a quote and "="
		marks = Robolectric.buildActivity(MarkActivity.class, second).setup().get();
		marks.findViewById(R.id.textView_add).performClick();
		GridView grid = marks.findViewById(R.id.gridView_mark);
		// Two marks now exist, for page 1 and page 2.
		assertEquals(2, grid.getAdapter().getCount());
		int[] at = new int[2];
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lays out the grid's children, so the cell's window position is real.
		grid.getChildAt(0).getLocationInWindow(at);
		longPress(marks, at[0] + 5, at[1] + 5);
		assertFalse(marks.isFinishing()); // the press asks before deleting, and releasing it jumps nowhere
		// Dialog item 0 deletes the pressed mark, page 1's, leaving page 2's.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(1, grid.getAdapter().getCount());

		// The reader moves on, so the jump below has to bring it back.
		swipe(a, true, 0);
		grid.performItemClick(null, 0, 0);
		assertTrue(marks.isFinishing());
		reader.pause().resume();
		// The jump restores the remaining mark's position, the nowStrpercent the second intent
		// carried.
		assertEquals("1/" + second.getStringExtra("nowStrpercent"), back(a));

		// Opening from the first intent again and adding re-marks page 1, so there are two marks
		// once more.
		marks = Robolectric.buildActivity(MarkActivity.class, first).setup().get();
		marks.findViewById(R.id.textView_add).performClick();
		grid = marks.findViewById(R.id.gridView_mark);
		assertEquals(2, grid.getAdapter().getCount());
		// Long-clicking and choosing dialog item 1 deletes every mark.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** A long press selects the cell under it, the right handle widens it, copy and share hand it on. */
	@Test
	public void longPressSelectsCopiesAndShares() {
		TxtReadingActivity a = reader("t").get();
		// Cells per line and lines per page, worked out as in the search test.
		int cols = (TxtReadingActivity.screenWidth - 30) / 30, lines = (TxtReadingActivity.screenHeight - 40) / 30;
		// The first line wraps after cols cells, so index cols + 2 is the third cell of the second
		// line; the copy should hold it and the cell after.
		String cells = chapter(1).substring(cols + 2, cols + 4);
		// The test expects this point to hit that cell: x 90, and lines - 2 rows of 30 px above a
		// point 21 px over the bottom.
		longPress(a, 90, TxtReadingActivity.screenHeight - 21 - (lines - 2) * 30);
		assertEquals(View.VISIBLE, a.main_txt.getVisibility());
		// Dragging the right handle 25 px widens the selection by one cell.
		touch(a.image_02, MotionEvent.ACTION_MOVE, 25, 0);
		shown(R.id.textView_copy).performClick();
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(cells, clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying closes the selection.
		assertEquals(View.GONE, a.main_txt.getVisibility());

		longPress(a, 90, TxtReadingActivity.screenHeight - 21 - (lines - 2) * 30);
		// This selection is not widened, so the shared text starts with the single selected cell.
		shown(R.id.textView_fenxiang).performClick();
		// The share goes through a chooser, whose EXTRA_INTENT holds the send intent and its text.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(cells.substring(0, 1) + "---" + a.getString(R.string.share_content),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void longPress(Activity a, float x, float y) {
		View v = a.getWindow().getDecorView();
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// Holding for a second of looper time lets the long-press timeout fire before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(v, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
