/*
 * Full-screen page reader: each page is rendered from a PDF path into a PNG file and shown as one
 * gallery item. onCreate reads the page count, type, book id and path from the intent and builds
 * the chapter and bookmark pop-ups. It also feeds every touch to a gesture detector through
 * dispatchTouchEvent. A single tap in the middle band toggles the top menu or closes an open
 * pop-up. Bookmarks are kept in column 5 of this book's reader_shujia row as a ';'-joined string
 * whose first field is never a page. Page images load on a shared executor and are posted back
 * through a Handler.
 */
package com.lorribex.mogen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorribex.mogen.adapter.ImageChapAdapter;
import com.lorribex.mogen.adapter.ImageGalleryAdapter;
import com.lorribex.mogen.adapter.ScjAdapter;
import com.lorribex.mogen.cut.CropImage;
import com.lorribex.mogen.data.BookChapInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.pdf.PdfToBitmapUtil;
import com.lorribex.mogen.thread.AsyncImageLoader;
import com.teltetra.util.BitmapUtil;
import com.teltetra.util.FileUtil;
import com.teltetra.util.SDCardUtil;
import com.teltetra.util.ToastUtil;
import com.teltetra.view.MyGallery_Image;
import com.teltetra.view.MyGallery_Image.ImageCallback;
import com.teltetra.view.MyGallery_Image.OnLastScreenListern;
import com.teltetra.view.MyImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImageReadingActivity extends Activity implements OnGestureListener {
	/**
	 * Static, so it holds the page total of the most recently opened book; the value 15 turns on
	 * ShiYue_Model.
	 */
	public static int pageNum;
	private String bookid;
	private String bookpath;
	/**
	 * Set by shot() just before CropImage is started; being static, it outlives this activity and
	 * can be read from another class.
	 */
	public static Bitmap bitmap_cut;
	private LinearLayout pop_chap;
	private LinearLayout pop_sjc;
	private ListView listview_chap;
	private ListView listview_scj;
	private MyGallery_Image gallery;
	private ToastUtil tu;
	private GestureDetector detector;
	private FileUtil fu;
	/**
	 * Read from the "type" extra (default 1) and passed only to ImageGalleryAdapter.
	 */
	private int type = 1;
	/**
	 * Filled by goToGetScreenHW() before the layout is set, and used in the single-tap hit test.
	 */
	public static int screenHeight, screenWidth;
	public static boolean ShiYue_Model = false;//是否是试阅模式：15次翻页
	private DataBaseHelper db;
	private PdfToBitmapUtil ptb;
	private ImageView button_cut, button_sc, button_scj, chapter, read_back;
	private TextView read_top_yema, scj_txt;
	private RelativeLayout View_Top;
	/**
	 * Chap_show and Sjc_show track the two side pop-ups; each show method closes the other one
	 * first, so at most one is open.
	 */
	private boolean Chap_show = false;
	private boolean Sjc_show = false;

	/**
	 * True while the top menu View_Top is visible.
	 */
	private boolean showHL = false;
	/**
	 * Bottom_H and Top_H bound the vertical band where single taps act; both are set in
	 * showTopView().
	 */
	private int Bottom_H;
	private int Top_H;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs before setContentView, so the screen size is known when the gallery and the tap
		// handler are set up.
		goToGetScreenHW();
		setContentView(R.layout.reading_image);
		ptb = new PdfToBitmapUtil();
		tu = new ToastUtil(this);
		db = new DataBaseHelper(this);
		fu = new FileUtil(this);
		Intent intent = getIntent();
		pageNum = intent.getIntExtra("pagenum", 1);
		// Exactly 15 pages marks trial mode; any other count turns it off, which resets the static
		// flag left by a previous book.
		if (pageNum == 15) {
			ShiYue_Model = true;
		} else {
			ShiYue_Model = false;
		}
		type = intent.getIntExtra("type", 1);
		bookid = intent.getStringExtra("bookid");
		// Fed only from dispatchTouchEvent below; long press is enabled, but onLongPress does
		// nothing.
		detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true);
		gallery = (MyGallery_Image) findViewById(R.id.reading_gallery);
		// Flag 1 shows the trial-ended toast, and any other value shows the last-page toast.
		gallery.changelast(new OnLastScreenListern() {
			@Override
			public void onlast(int flag) {
				if (flag == 1) {
					tu.showDefultToast("免费试阅结束！");
				} else {
					tu.showDefultToast("这已经是最后一页了哦！");
				}
			}
		});
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		detector.setOnDoubleTapListener(new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Taps above Top_H or within Bottom_H of the bottom are ignored. With the chapter
				// pop-up open, a tap left of screenWidth minus pop_chap_w closes it; for example,
				// width 1080 and pop_chap_w 300 means x < 780. With the bookmark pop-up open, a
				// tap right of pop_chap_w closes it. With neither open, the menu is toggled.
				if (e.getY() > Top_H && (e.getY() < screenHeight - Bottom_H)) {
					if (Chap_show
							&& e.getX() < screenWidth
									- ImageReadingActivity.this
											.getResources().getDimension(
													R.dimen.pop_chap_w)) {
						closeChapView_pop();
					} else if (!Chap_show) {
						if (Sjc_show
								&& e.getX() > ImageReadingActivity.this
										.getResources().getDimension(
												R.dimen.pop_chap_w)) {
							closeSjcView();
						} else if (!Sjc_show) {
							if (!showHL) {
								showHuaLang();
							} else {
								closeHuaLang();
							}
						}
					}
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(showHL){
					closeHuaLang();
				}
				// The menu is closed first so it does not stay over the page while the gallery
				// reacts to the double tap.
				return gallery.onDoubleTap(e);
			}
		});
		// Uses bookid, which is already set above, and hides both pop-ups.
		getChapPopView();
		View_Top = (RelativeLayout) findViewById(R.id.read_menu_top);
		// Starts hidden; showTopView() only binds the menu's children and listeners and does not
		// show it.
		View_Top.setVisibility(View.GONE);
		showTopView();
		bookpath = intent.getStringExtra("bookpath");
		gallery.setAdapter(new ImageGalleryAdapter(this, pageNum, bookpath, type));
		// Any touch the gallery reports closes the menu.
		gallery.changetouch(new ImageCallback() {
			@Override
			public void touch() {
				if (showHL)
					closeHuaLang();
			}
		});
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is 0-based, while page paths use the 1-based number; for example,
				// position 0 loads bookpath + "1".
				int num = position + 1;
				read_top_yema.setText(num + "/" + pageNum);
				String path = bookpath + num;
				setImageView(view, path, num);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Loads page id into view off the main thread. The PNG at SD_BookPath/bookid/png/bookid_id is
	 * read if present; otherwise it is first rendered from the PDF path. The Handler is bound to
	 * the calling thread, which is the UI thread when called from onItemSelected.
	 */
	private void setImageView(final View view, final String path,final int id) {
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				try {
					// A view that is not a MyImageView throws here; the exception is caught and
					// printed, and the page stays blank.
					Bitmap bitmap = (Bitmap) msg.obj;
					MyImageView imageView = (MyImageView) view;
					imageView.setImageHeight(bitmap.getHeight());
					imageView.setImageWidth(bitmap.getWidth());
					imageView.setImageBitmap(bitmap);
					imageView.center(true, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		AsyncImageLoader.executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				String pngpath = Constants.SD_BookPath + bookid + "/png"
						+ "/" + bookid + "_" + id;
				File file = new File(pngpath);
				// Once a page's PNG exists it is read again, not rendered again.
				if (file.exists()) {
					bitmap = BitmapUtil.readBitmapForBig(pngpath, 1000);
				} else {
					SDCardUtil.createFolder(Constants.SD_BookPath
							+ bookid + "/" + "png");
					ptb.startParsePdf_Png(path, pngpath);
					bitmap = BitmapUtil.readBitmapForBig(pngpath, 1000);
				}
				// Nothing is posted when reading fails, so the view keeps whatever it showed
				// before.
				if (bitmap != null) {
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// db is set to null after closing, so it is closed only once.
		if (db != null) {
			db.close();
			db = null;
		}
		// Clears the shared Constants bitmap cache when the reader closes.
		Constants.BitmapCache.clear();
		System.gc();
		System.runFinalization();
		super.onDestroy();
	}

	private void getChapPopView() {
		pop_chap = (LinearLayout) findViewById(R.id.read_view_chap_all);
		pop_sjc = (LinearLayout) findViewById(R.id.read_view_scj_all);
		listview_chap = (ListView) pop_chap.findViewById(R.id.pop_chap_list);
		listview_chap.setDivider(null);
		listview_scj = (ListView) pop_sjc.findViewById(R.id.pop_scj_list);
		listview_scj.setDivider(null);
		// The chapter list comes from Info/ChapInfo.info; if that file is missing, the list gets
		// no adapter and no click listener.
		String path = Constants.SD_BookPath + bookid + "/" + "Info" + "/"
				+ "ChapInfo.info";
		File file = new File(path);
		if (file.exists()) {
			final List<BookChapInfo> infos_chap = getChapInfo(path);
			listview_chap.setAdapter(new ImageChapAdapter(infos_chap, this));

			listview_chap.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Jumping is blocked in trial mode; otherwise the 1-based page id becomes a
					// gallery position, for example page 12 selects position 11.
					if (ShiYue_Model) {
						tu.showDefultToast("试阅模式下不能进行此操作！");
					} else {
						gallery.setSelection(Integer.valueOf(infos_chap.get(
								position).getPageid()) - 1);
					}
				}
			});
		}

		pop_chap.setVisibility(View.GONE);
		pop_sjc.setVisibility(View.GONE);
	}

	/**
	 * Splits the file on ';' and each entry on "md5" into a page id and a title; for example
	 * "12md5Intro;30md5Part two" gives (12, Intro) and (30, Part two). If the read throws
	 * IOException, an empty list is returned.
	 */
	private List<BookChapInfo> getChapInfo(String path) {
		List<BookChapInfo> infos_chap = new ArrayList<BookChapInfo>();
		try {
			String[] array_str = fu.readSDCardFile(path).split(";");
			for (int i = 0; i < array_str.length; i++) {
				BookChapInfo bcinfo = new BookChapInfo();
				String[] array_str_t = array_str[i].split("md5");
				bcinfo.setPageid(array_str_t[0]);
				bcinfo.setContent(array_str_t[1]);
				infos_chap.add(bcinfo);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos_chap;
	}

	private void showChapView_pop() {
		if (Sjc_show) {
			closeSjcView();
		}
		pop_chap.setVisibility(View.VISIBLE);
		Chap_show = true;
	}

	private void closeChapView_pop() {
		pop_chap.setVisibility(View.GONE);
		Chap_show = false;
	}

	/**
	 * array is the split bookmark string with a non-page head at index 0, so row p maps to array[p
	 * + 1]. For example, with "img;7;20", row 1 selects page 20, which is gallery position 19. The
	 * click listener is replaced on each call.
	 */
	private void showSjcView(final String[] array) {
		if (Chap_show) {
			closeChapView_pop();
		}
		pop_sjc.setVisibility(View.VISIBLE);
		listview_scj.setAdapter(new ScjAdapter(array, this, bookid));
		listview_scj.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int num = Integer.valueOf(array[position + 1]) - 1;
				gallery.setSelection(num);
			}
		});
		Sjc_show = true;
	}

	private void closeSjcView() {
		pop_sjc.setVisibility(View.GONE);
		Sjc_show = false;
	}

	private void showTopView() {
		// Adding 20 to the top bar height widens the top strip where single taps are ignored.
		Top_H = (int) getResources().getDimension(R.dimen.read_top_bar_H) + 20;
		Bottom_H = (int) getResources().getDimension(R.dimen.hl_H);
		read_back = (ImageView) View_Top.findViewById(R.id.read_back);
		read_top_yema = (TextView) View_Top.findViewById(R.id.read_top_yema);
		chapter = (ImageView) View_Top.findViewById(R.id.read_top_chap);
		button_cut = (ImageView) View_Top.findViewById(R.id.read_top_cut);
		button_sc = (ImageView) View_Top.findViewById(R.id.read_top_sc);
		button_scj = (ImageView) View_Top.findViewById(R.id.read_top_scj);
		scj_txt = (TextView) View_Top.findViewById(R.id.scj_txt);
		button_sc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ShiYue_Model) {
					tu.showDefultToast("试阅模式下不能进行此操作！");
				} else {
					// Bookmarks are stored as 1-based page numbers.
					int nowpage = gallery.getSelectedItemPosition() + 1;
					String sql = "select * from reader_shujia where bookid = ?";
					Cursor cusror = db.query(sql, new String[] { bookid });
					// Reads this book's reader_shujia row; column 5 holds the mark string.
					cusror.moveToNext();
					String mark = cusror.getString(5);
					cusror.close();
					boolean isNewMark = false;
					// isNewMark ends true only if no field after the head equals nowpage, and
					// "img" means no marks yet. For example, mark "img;3;9" with page 9 gives
					// false.
					if (!mark.equals("img")) {
						String[] array_str = mark.split(";");
						for (int i = 1; i < array_str.length; i++) {
							if (array_str[i].equals(nowpage + "")) {
								isNewMark = false;
								break;
							} else {
								isNewMark = true;
							}
						}
					} else {
						isNewMark = true;
					}
					if (isNewMark) {
						String sql_update = "update reader_shujia set mark = ? where bookid = ?";
						// Appends ";page" to the stored string, so the head stays at index 0.
						db.execSQL(sql_update, new Object[] {
								mark + ";" + nowpage, bookid });
						tu.showDefultToast("收藏成功！");
						// The badge count is increased from its displayed text rather than
						// re-read, so it depends on showHuaLang() having set a number.
						int now = Integer.valueOf(scj_txt.getText().toString());
						int now_new = now + 1;
						scj_txt.setText(now_new + "");
					} else {
						tu.showDefultToast("该页已经存在收藏夹中！");
					}
				}
			}
		});
		button_scj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ShiYue_Model) {
					tu.showDefultToast("试阅模式下不能进行此操作！");
				} else {
					String[] mark_array = null;
					int mark_num = 0;
					String sql = "select * from reader_shujia where bookid = ?";
					Cursor cusror = db.query(sql, new String[] { bookid });
					cusror.moveToNext();
					String mark = cusror.getString(5);
					cusror.close();
					if (mark.equals("img")) {
						mark_num = 0;
					} else {
						mark_array = mark.split(";");
						// The count is the field total minus the head; for example "img;3;9"
						// splits into 3 fields, giving 2.
						mark_num = mark_array.length - 1;
					}
					if (mark_num == 0) {
						tu.showDefultToast("收藏夹内无数据！");
					} else {
						// The button toggles the pop-up; mark_array is non-null here because
						// mark_num is above 0 only after a split.
						if (Sjc_show) {
							closeSjcView();
						} else {
							showSjcView(mark_array);
						}
					}
				}
			}
		});
		chapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Chap_show) {
					closeChapView_pop();
				} else {
					showChapView_pop();
				}
			}
		});
		button_cut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is closed before the screenshot so it is not captured in bitmap_cut.
				closeHuaLang();
				shot();
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(ImageReadingActivity.this, CropImage.class);
				startActivity(intent);
			}
		});
		read_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageReadingActivity.this.finish();
			}
		});
	}

	private void shot() {
		// Lays out the decor view at display size and copies its drawing cache into bitmap_cut.
		View view = ImageReadingActivity.this.getWindow().getDecorView();
		Display display = this.getWindowManager().getDefaultDisplay();
		view.layout(0, 0, display.getWidth(), display.getHeight());
		view.setDrawingCacheEnabled(true);
		bitmap_cut = Bitmap.createBitmap(view.getDrawingCache());
	}

	private void goToGetScreenHW() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenWidth = this.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
	}

	private void showHuaLang() {
		// Trial mode skips the bookmark query, so the count label keeps its previous text.
		if (!ShiYue_Model) {
			String sql = "select * from reader_shujia where bookid = ?";
			Cursor cusror = db.query(sql, new String[] { bookid });
			cusror.moveToNext();
			String mark = cusror.getString(5);
			cusror.close();
			int mark_num = 0;
			if (mark.equals("img")) {
				mark_num = 0;
			} else {
				String[] mark_array = mark.split(";");
				mark_num = mark_array.length - 1;
			}
			scj_txt.setText(mark_num + "");
		}
		// The page label is refreshed from the gallery each time the menu opens.
		int nowpage = gallery.getSelectedItemPosition() + 1;
		read_top_yema.setText(nowpage + "/" + pageNum);
		View_Top.setVisibility(View.VISIBLE);
		showHL = true;
	}

	/**
	 * Also closes whichever pop-up is open, so no pop-up stays visible without the menu.
	 */
	public void closeHuaLang() {
		View_Top.setVisibility(View.GONE);
		if (Chap_show) {
			closeChapView_pop();
		}
		if (Sjc_show) {
			closeSjcView();
		}
		showHL = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the menu if it is open, otherwise finishes; Menu toggles the menu. Both keys
		// are consumed, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showHL) {
				closeHuaLang();
			} else {
				finish();
			}
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!showHL) {
				showHuaLang();
			} else {
				closeHuaLang();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * These OnGestureListener callbacks do nothing; taps are handled by onSingleTapConfirmed and
	 * onDoubleTap, set in onCreate.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector first, but its result is ignored, so views still
		// receive the event as usual.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
