/*
 * Opens ImageReadingActivity on books written straight to the book folder and inserted into the
 * shelf table. One test covers page display, the menu toggled by taps, the page counter, chapter
 * jumps, bookmarks, the last-page notice from MyGallery_Image.onFling, and a PDF page rendered to
 * a bitmap. The other follows the menu's cut into CropImage, checks the saved crop size against
 * two drags, and shares through the system chooser and both services. Sign-in pages are answered
 * by feeding a callback URL to the web view client.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorribex.mogen.Wait;
import com.lorribex.mogen.cut.CropImage;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.teltetra.view.MyGallery_Image;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageReadingTest {

	/** A finished book on the shelf (row as the shop adds it), opened as the shelf opens it. */
	private static ImageReadingActivity open(String id, String type, int pages) {
		// The row's type decides how pages are read: "2" for image files and "5" for the PDF.
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.execSQL("insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { "b", id, "", type, "img", "1/0.00f", "no", pages + "/" + pages, pages });
		db.close();
		// The intent's page-file prefix plus a page number must name the files written by pages(),
		// for example 8801_1.
		Intent intent = new Intent().putExtra("bookpath", Constants.SD_BookPath + id + "/" + id + "_")
				.putExtra("pagenum", pages).putExtra("type", Integer.valueOf(type)).putExtra("bookid", id);
		return Robolectric.buildActivity(ImageReadingActivity.class, intent).setup().get();
	}

	private static void pages(String id, int n) throws Exception {
		// Writes blank 200x300 PNGs with no extension and creates the Info folder that holds the
		// chapter file.
		new File(Constants.SD_BookPath + id + "/Info").mkdirs();
		for (int i = 1; i <= n; i++) {
			ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png",
					new File(Constants.SD_BookPath + id + "/" + id + "_" + i));
		}
	}

	private static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tap(Activity a) {
		// Taps at (160, 235), then advances 500 ms so any delayed tap handling runs before the
		// next assertion.
		touch(a, MotionEvent.ACTION_DOWN, 160, 235);
		touch(a, MotionEvent.ACTION_UP, 160, 235);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Pages, menu tap, counter, chapter jump, bookmarks, last page; a PDF page rendered. */
	@Test
	public void readsPagesWithMenuChaptersBookmarksAndPdf() throws Exception {
		pages("8801", 3);
		// The second chapter entry points at page 3, which the jump below expects.
		Files.writeString(new File(Constants.SD_BookPath + "8801/Info/ChapInfo.info").toPath(), "1md5一;3md5三");
		ImageReadingActivity a = open("8801", "2", 3);
		MyGallery_Image gallery = a.findViewById(R.id.reading_gallery);
		TextView yema = a.findViewById(R.id.read_top_yema);
		Drawable shownPage = ((ImageView) gallery.getSelectedView()).getDrawable();
		// The shown page keeps the 2:3 shape of the 200x300 file, within 1 px.
		assertEquals(shownPage.getIntrinsicWidth() * 3 / 2, shownPage.getIntrinsicHeight(), 1);
		tap(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.read_menu_top).getVisibility());
		assertEquals("1/3", yema.getText().toString());
		// The second tap hides the menu, and the third shows it again for the buttons below.
		tap(a);
		assertEquals(View.GONE, a.findViewById(R.id.read_menu_top).getVisibility());
		tap(a);

		a.findViewById(R.id.read_top_chap).performClick();
		ListView chaps = a.findViewById(R.id.pop_chap_list);
		chaps.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/3", yema.getText().toString());

		a.findViewById(R.id.read_top_sc).performClick();
		assertEquals("收藏成功！", toast());
		// Bookmarking the same page twice is rejected with a different toast.
		a.findViewById(R.id.read_top_sc).performClick();
		assertEquals("该页已经存在收藏夹中！", toast());
		// Moves away to the first page, so the bookmark click must bring back position 2, which is
		// page 3.
		gallery.setSelection(0);
		a.findViewById(R.id.read_top_scj).performClick();
		ListView marks = a.findViewById(R.id.pop_scj_list);
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals("P3", ((TextView) row.findViewById(R.id.scj_item_page)).getText().toString());
		ImageView thumb = row.findViewById(R.id.scj_item_img);
		// The thumbnail loads asynchronously and then has a height of 150 px.
		Wait.until(() -> thumb.getDrawable() != null);
		assertEquals(150, thumb.getDrawable().getIntrinsicHeight());
		marks.performItemClick(row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gallery.getSelectedItemPosition());

		long t = SystemClock.uptimeMillis();
		// A leftward fling at -3000 on the last page, with no zoom, so canPan is false and the
		// last-page listener shows its toast.
		gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0),
				MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 200, 0), -3000, 0);
		assertEquals("这已经是最后一页了哦！", toast());

		PDDocument doc = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(200, 300));
		doc.addPage(page);
		PDPageContentStream left = new PDPageContentStream(doc, page);
		// Fills the left half of a 200x300 page black, so the rendered bitmap should be black at a
		// quarter of its width and white at three quarters.
		left.addRect(0, 0, 100, 300);
		left.fill();
		left.close();
		new File(Constants.SD_BookPath + "8802").mkdirs();
		doc.save(Constants.SD_BookPath + "8802/8802_1");
		doc.close();
		MyGallery_Image pdf = open("8802", "5", 1).findViewById(R.id.reading_gallery);
		Bitmap[] shown = new Bitmap[1];
		// Polls until the shown bitmap's height differs from 320, then checks the 2:3 shape and
		// both sample pixels.
		Wait.until(() -> (shown[0] = ((BitmapDrawable) ((ImageView) pdf.getSelectedView()).getDrawable())
				.getBitmap()).getHeight() != 320);
		assertEquals(shown[0].getWidth() * 3 / 2, shown[0].getHeight());
		assertEquals(Color.BLACK, shown[0].getPixel(shown[0].getWidth() / 4, shown[0].getHeight() / 2));
		assertEquals(Color.WHITE, shown[0].getPixel(shown[0].getWidth() * 3 / 4, shown[0].getHeight() / 2));
	}

	private static void drag(View v, int x, int y, int dx, int dy) {
		// One move per drag, with all timestamps at 0; only the positions matter to the crop view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static WebView webView(View v) {
		// Searches depth-first for the first WebView and returns null when there is none.
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** Shares through the list's item; a sign-in page shown is answered with redirect. */
	private static void share(CropImage crop, int item, String redirect) {
		crop.findViewById(R.id.share_btn).performClick();
		// The toast is reset after opening the list, so the later assertion sees only this share's
		// toast. Item 0 is the first service, 1 the second and 2 the system chooser.
		ShadowToast.reset();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		if (redirect != null) {
			WebView w = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			// Hands the callback URL to the web view client's onPageStarted as if the sign-in page
			// had navigated there.
			shadowOf(w).getWebViewClient().onPageStarted(w, redirect, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The menu's cut opens the crop of the page; the saved PNG has the frame's size; three shares. */
	@Test
	public void cropsSavesAndShares() throws Exception {
		pages("8803", 1);
		ImageReadingActivity a = open("8803", "2", 1);
		tap(a);
		a.findViewById(R.id.read_top_cut).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), next.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, next).setup().get();
		int w = ImageReadingActivity.bitmap_cut.getWidth(), h = ImageReadingActivity.bitmap_cut.getHeight();
		View image = crop.findViewById(R.id.image);
		// The first drag moves the frame's corner by (30, 20), and the second, from the centre,
		// moves the frame without resizing it. With w = 320, the saved width is 240 - 80 + 30 =
		// 190.
		drag(image, w * 3 / 4, h * 3 / 4, 30, 20);
		drag(image, w / 2, h / 2, -15, -25);
		crop.findViewById(R.id.save_btn).performClick();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The toast text after the prefix is the saved file's path, and only its bounds are
		// decoded.
		BitmapFactory.decodeFile(toast().substring("已保存到".length()), o);
		assertEquals(w * 3 / 4 - w / 4 + 30, o.outWidth);
		assertEquals(h * 3 / 4 - h / 4 + 20, o.outHeight);

		share(crop, 2, null);
		// The chooser wraps the send intent in EXTRA_INTENT, and its stream URI must point to an
		// existing file.
		Intent send = shadowOf(crop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
		share(crop, 0, "http://localhost/weibo_callback#access_token=s1&expires_in=99");
		assertEquals("分享成功！", toast());
		share(crop, 1, "http://localhost/qq_callback#access_token=t1&expires_in=9&openid=o1&openkey=k1");
		assertEquals("分享成功！", toast());
		// A repeat share to the second service with no sign-in page must still succeed, reusing
		// the authorization stored by the previous share.
		share(crop, 1, null);
		assertEquals("分享成功！", toast());
		// Cancel finishes the crop activity.
		crop.findViewById(R.id.canncel_btn).performClick();
		assertTrue(crop.isFinishing());
	}
}
