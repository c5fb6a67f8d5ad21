/*
 * Shows a local text book one page at a time in a page-curl widget, with popup menus for font
 * size, font colour, brightness, jumping, chapters, bookmarks, search, background theme and
 * copying selected text. onCreate measures the screen, reads the intent extras in init, restores
 * the saved position from the book's reader_shujia row and builds every popup ahead of use. All
 * drawing goes through pagefactory into two offscreen bitmaps that mPageWidget displays;
 * getMainView replaces the factory and reopens the file, so changeReadingView runs it before each
 * reposition. Touches on the widget reach the GestureDetector, whose onScroll and onSingleTapUp
 * callbacks turn pages and step into the neighbouring chapter file when pagenum is nonzero.
 * Leaving through gotofinish writes the progress back to the "last" column, and bookmarks are kept
 * as one JSON string in the "mark" column.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorribex.mogen.adapter.ThemeAdapter;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.data.MyPreference;
import com.lorribex.mogen.data.ShuJia_Bendi_Info;
import com.lorribex.mogen.listener.BrightnessListener;
import com.lorribex.mogen.listener.ThemeSelectListener;
import com.lorribex.mogen.read.BookPageFactory;
import com.lorribex.mogen.read.PageWidget;
import com.teltetra.util.ChoiceColorUtil;
import com.teltetra.util.ChoiceColorUtil.ColorCallback;
import com.teltetra.util.ShareUtil;
import com.teltetra.util.TextUtil;
import com.teltetra.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxtReadingActivity extends Activity implements OnGestureListener
{
	/**
	 * Each popup is built once during onCreate and is later only shown or dismissed; cheanAllPop
	 * decides which of them the back and menu keys close.
	 */
	private PopupWindow pop, pop_brightness, pop_fond, pop_jump, pop_theme,
			pop_search, pop_copy;
	private ImageView imageView_back, imageView_mark;
	 /**
	  * Left and right selection handles, placed by getnewzuobiao after a long press and moved one
	  * character cell at a time by CopyViewListener.
	  */
	 ImageView image_01,image_02;
	private GridView mGridView, gridView_theme;
	private SeekBar seekBar_fondSize, seekBar_brightness, seekBar_jump;
	private TextView copy,fenxiang,biaoji,cancel;// 复制
	private MyPreference myPreference;
	/**
	 * Static, so it is shared by every instance of this screen and is replaced on each onCreate.
	 */
	private static PageWidget mPageWidget;
	private EditText edittext_jump, edittext_search;
	/**
	 * Both bitmaps are TXT_WIDTH by screenHeight: the current page, and the page being turned to
	 * during a drag; onDestroy recycles them.
	 */
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Canvas mCurPageCanvas, mNextPageCanvas;
	/**
	 * framelayout is the root view, with the page widget at index 0 and main_txt, the overlay that
	 * holds the two handles and stays hidden until a long press, at index 1.
	 */
	RelativeLayout main_txt,framelayout;
	private BookPageFactory pagefactory;
	/**
	 * 屏幕宽度和高度
	 */
	public static int screenWidth = 0, screenHeight = 0;
	private String bookId, filepath, bookName;
	/**
	 * Alias for this, used where an anonymous class needs the activity as a Context.
	 */
	private Context This_Context = this;
	/**
	 * The "theme" preference indexes this array with a default of 10, so a stored theme must lie
	 * in 0 to 13, the array's 14 entries.
	 */
	int[] back_icon = { R.drawable.read_bg_0, R.drawable.read_bg_1,
			R.drawable.read_bg_2, R.drawable.read_bg_3, R.drawable.read_bg_4,
			R.drawable.read_bg_5, R.drawable.read_bg_6, R.drawable.read_bg_7,
			R.drawable.read_bg_8, R.drawable.read_bg_9, R.drawable.read_bg_10,
			R.drawable.read_bg_11, R.drawable.read_bg_12, R.drawable.read_bg_13 };
	/**
	 * Text area width: in landscape half the screen minus 40, in portrait the full width;
	 * PageWidget, both bitmaps and the factory are all sized from it.
	 */
	private int TXT_WIDTH;
	GestureDetector detector;
	private ToastUtil tu;
	private ProgressDialog pd;
	/**
	 * pagenum is the chapter count from the intent, with 0 meaning the book is one file; nownum is
	 * the current chapter number and becomes part of the file name, the title and the saved
	 * progress.
	 */
	private int pagenum, nownum = 1;
	private DataBaseHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window flags must be set before setContentView, which is why they come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		myPreference = new MyPreference(this);
		// Screen size must be known before TXT_WIDTH, the widget and the bitmaps are sized below.
		goToGetScreenHW();
		framelayout=new RelativeLayout(this);
		framelayout.setBackgroundColor(getResources().getColor(R.color.Red));
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			TXT_WIDTH = screenWidth / 2 - 40;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			TXT_WIDTH = screenWidth;
		}
		mPageWidget = new PageWidget(this, screenHeight, TXT_WIDTH);
		framelayout.addView(mPageWidget,0);
		
		// The handle overlay is added after the widget so it draws on top of the page.
		main_txt=new RelativeLayout(this);
		main_txt.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		image_01=new ImageView(this);
	    image_01.setBackgroundResource(R.drawable.copyhandle_left);
	    image_01.setOnTouchListener(new CopyViewListener());
		image_02=new ImageView(this);
		image_02.setBackgroundResource(R.drawable.copyhandle_right);
		image_02.setOnTouchListener(new CopyViewListener());
		main_txt.addView(image_01,0);
		main_txt.addView(image_02,1);
		framelayout.addView(main_txt,1);
		main_txt.setVisibility(View.GONE);
		setContentView(framelayout);
		// The activity itself is the gesture listener, and long press stays enabled so onLongPress
		// can start text selection.
		detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true);
		// init has to run before goToLastPage, which needs db, bookId and pagenum.
		init();
		/**
		 * 跳转到上次的阅读进度
		 */
		goToLastPage();
		// Every popup is built now because the menu handlers only show them; the search popup is
		// shown against gridView_theme, so the theme popup must exist first.
		getMenuView();
		getMenuItemPopLight();
		getMenuItemPopFond();
		getMenuItemPopJump();
		getMenuItemPopTheme();
		getMenuItemPopSearch();
		getCopyView();
	}
	/**
	 * All four entries share one listener class that tells them apart by view identity; the popup
	 * is created non-focusable, so touches still reach the page and the handles while it shows.
	 */
	private void getCopyView() {
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.pop_copy_menu, null);
		copy = (TextView) views.findViewById(R.id.textView_copy);
		copy.setOnClickListener(new CopyOnclickListener());
		fenxiang = (TextView) views.findViewById(R.id.textView_fenxiang);
		fenxiang.setOnClickListener(new CopyOnclickListener());

		biaoji = (TextView) views.findViewById(R.id.textView_biaoji);
		biaoji.setOnClickListener(new CopyOnclickListener());

		cancel = (TextView) views.findViewById(R.id.textView_cancel);
		cancel.setOnClickListener(new CopyOnclickListener());
		pop_copy = new PopupWindow(views, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
	}
	/**
	 * 阅读阅读进度
	 * */
	private void goToLastPage() {
		// 篇章
		String sql = "select * from reader_shujia where bookid = ?";
		// Reads the progress written by gotofinish. For chaptered books, "3/0.25" opens chapter 3
		// at 0.25; for others the fraction follows the "1/" of a new shelf row, or stands alone.
		Cursor cursor = db.query(sql, new String[] { bookId });
		// Only the first row for bookId is read; column 6 holds the saved progress string.
		cursor.moveToNext();
		String chapter = cursor.getString(6);
		float last;
		if (pagenum != 0) {
			String[] strarray = chapter.split("/");
			nownum = Integer.valueOf(strarray[0]);
			last = Float.valueOf(strarray[1]);
		} else {
			// With no "/" in the string, indexOf returns -1 and substring(0) keeps the whole
			// string, so both "0.4" and "1/0.4" give 0.4.
			nownum = 0;
			last = Float.valueOf(chapter.substring(chapter.indexOf("/") + 1));
		}
		cursor.close();
		// Mode 2 is passed on to pagefactory.updatePage; a saved value of 0 skips repositioning
		// and leaves the reopened first page.
		changeReadingView(last, 2);
	}
	/**
	 * Picks up positions handed over by other screens while this one was paused, clearing each
	 * hand-off after use so a later resume does not jump again.
	 */
	@Override
	protected void onResume() {
		// A non-empty Constants.Reading_Resume holds a start fraction as text; a nonzero
		// Constants.reading_index first replaces the chapter number.
		if (!Constants.Reading_Resume.equals("")) {
			if (Constants.reading_index != 0) {
				nownum = Constants.reading_index;
				Constants.reading_index = 1;
			}
			float goToPercent_start = Float.valueOf(Constants.Reading_Resume);
			changeReadingView(goToPercent_start, 0);
			Constants.Reading_Resume = "";
		} else if (ChapterActivity.Choice_CH_Num != -1) {
			nownum = ChapterActivity.Choice_CH_Num;
			changeReadingView(0, 0);
			ChapterActivity.Choice_CH_Num = -1;
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/************************************************* 底部弹出选择框 */
	private void getMenuItemPopTheme() {
		// A full-screen transparent layout centres the theme grid (screen width minus 30, half the
		// screen high); tapping the layout outside the grid dismisses the popup.
		LinearLayout linerLayout_menuitem_all = new LinearLayout(This_Context);
		linerLayout_menuitem_all.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linerLayout_menuitem_all.setOrientation(LinearLayout.VERTICAL);
		linerLayout_menuitem_all.setGravity(Gravity.CENTER);
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.theme_pop, null);
		gridView_theme = (GridView) views.findViewById(R.id.gridView_theme);
		// A grid item click reaches handler_theme, which reads the chosen theme index from
		// msg.what.
		gridView_theme.setAdapter(new ThemeAdapter(This_Context));
		gridView_theme.setOnItemClickListener(new ThemeSelectListener(
				handler_theme));
		views.setLayoutParams(new ViewGroup.LayoutParams(screenWidth - 30,
				screenHeight / 2));
		linerLayout_menuitem_all.addView(views);
		// Returning false lets the menu or back key keep propagating after the popup is closed.
		gridView_theme.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						|| (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (pop_theme.isShowing()) {
						pop_theme.dismiss();
					}
				}
				return false;
			}
		});
		linerLayout_menuitem_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop_theme.isShowing()) {
					pop_theme.dismiss();
				}
			}
		});
		pop_theme = new PopupWindow(linerLayout_menuitem_all, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Focusable so the grid receives the key events that the listener above handles.
		pop_theme.setFocusable(true);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Both bitmaps rely on TXT_WIDTH and screenHeight, which onCreate set before calling this.
		tu = new ToastUtil(this);
		db = new DataBaseHelper(this);
		mCurPageBitmap = Bitmap.createBitmap(TXT_WIDTH, screenHeight,
				Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(TXT_WIDTH, screenHeight,
				Config.ARGB_8888);
		mPageWidget.setOnTouchListener(new PageWidgetOnTouchListener());
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookid");
		bookName = intent.getStringExtra("bookname");
		// Names over 11 characters keep their first 10 and gain "...", so a 12-character name
		// becomes 13 characters; an 11-character name is kept whole.
		if (bookName.length() > 11) {
			bookName = bookName.substring(0, 10) + "...";
		}
		pagenum = intent.getIntExtra("pagenum", 0);
		// Chaptered books keep a base path without extension, and getMainView appends
		// "_<chapter>.tx"; bookId "b7" at chapter 3 opens SD_BookPath + "b7/b7_3.tx".
		if (pagenum != 0) {
			filepath = Constants.SD_BookPath + bookId + "/" + bookId;
		} else {
			filepath = Constants.SD_BookPath + bookId + "/" + bookId + ".tx";
		}
	}

	/**
	 * 打开书籍
	 */
	private void getMainView() {
		// A new factory is built and the file reopened on every call, so any position the old
		// factory held is dropped; callers reposition afterwards through updatePage.
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		// Chaptered books add the chapter to the title, for example "Name-第3章".
		if (pagenum != 0) {
			pagefactory = new BookPageFactory(TXT_WIDTH, screenHeight, this,
					bookName + "-" + "第" + nownum + "章");
		} else {
			pagefactory = new BookPageFactory(TXT_WIDTH, screenHeight, this,
					bookName);
		}
		pagefactory.setBgBitmap(BitmapFactory.decodeResource(
				this.getResources(),
				back_icon[myPreference.readInt("theme", 10)]));
		// If the file can't be opened, a toast is shown and the bitmaps are still handed to the
		// widget.
		try {
			if (pagenum != 0) {
				pagefactory.openbook(filepath + "_" + nownum + ".tx");
			} else {
				pagefactory.openbook(filepath);
			}
			pagefactory.onDraw(mCurPageCanvas);
		} catch (IOException e1) {
			e1.printStackTrace();
			tu.showDefultToast("您要阅读的电子书不存在！");
		}
		// Passing the current bitmap twice means no turn target exists until a drag renders the
		// next page.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
	}

	private void goToGetScreenHW() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/************************************************* 菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key first closes one popup if any is showing; only when none was showing does
		// the bottom menu appear. Returning false suppresses the system options menu.
		if (!(cheanAllPop())) {
			pop.showAtLocation(mGridView, Gravity.BOTTOM, 0, 0);
		}
		return false;
	}

	/**
	 * The menu is a full-screen column: title bar with back and bookmark icons, an empty weighted
	 * middle that dismisses on tap, and the 4-column grid at the bottom.
	 */
	private void getMenuView() {
		LinearLayout linerLayout_all = new LinearLayout(This_Context);
		linerLayout_all.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linerLayout_all.setOrientation(LinearLayout.VERTICAL);
		linerLayout_all.setGravity(Gravity.BOTTOM);
		mGridView = new GridView(This_Context);
		mGridView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridView.setNumColumns(4);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(10);
		mGridView.setHorizontalSpacing(10);
		mGridView.setPadding(10, 10, 10, 10);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menu_topback));
		// Eight labels in four columns give two rows; the touch handler below decides the tapped
		// cell from coordinates, so its ranges must follow this label order.
		String[] MENU_NAME = new String[] { "字体大小", "字体颜色", "亮度调节", "跳转至", "章节目录", "书签管理", "搜索", "阅读背景" };
		int[] MENU_IMAGEID = new int[] { R.drawable.magazine_font,
				R.drawable.magazine_font, R.drawable.menu_bright,
				R.drawable.ma_jump, R.drawable.magazine_catalog,
				R.drawable.magazine_bookmark, R.drawable.menu_search,
				R.drawable.ma_screen_scroll, };
		mGridView.setAdapter(getMenuAdapter(MENU_NAME, MENU_IMAGEID));
		View view_title = LayoutInflater.from(This_Context).inflate(
				R.layout.reading_menu_title, null);
		view_title.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView_back = (ImageView) view_title
				.findViewById(R.id.imageView_Reading_title_back);// 返回
		imageView_mark = (ImageView) view_title
				.findViewById(R.id.imageView_Reading_title_mark);// 书签
		imageView_back.setOnClickListener(new MenuTitleImageListener());
		imageView_mark.setOnClickListener(new MenuTitleImageListener());

		LinearLayout linearLayout_center = new LinearLayout(This_Context);
		linearLayout_center.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		linearLayout_center.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		linerLayout_all.addView(view_title, 0);
		linerLayout_all.addView(linearLayout_center, 1);
		linerLayout_all.addView(mGridView, 2);
		mGridView.setOnTouchListener(new OnTouchListener() {// 只能靠OnTouch判断点击
					@Override
					public boolean onTouch(View v, MotionEvent arg1) {
						if (arg1.getAction() == MotionEvent.ACTION_UP) {
							// The 50 matches the 10 px side paddings plus three 10 px gaps. For a
							// 450 x 220 grid, itemWidth = 100 and itemHeight = 100, so row 1 is y
							// 10 to 110, row 2 is y 120 to 220, and the columns are x 10 to 110,
							// 120 to 220, 230 to 330 and 340 to 440.
							int itemWidth = (v.getWidth() - 50) / 4;
							int itemHeight = (v.getHeight() - 20) / 2;

							int x = (int) arg1.getX();
							int y = (int) arg1.getY();

							if (y >= 10 && y <= (itemHeight + 10)) {
								if (x >= 10 && x <= (itemWidth + 10)) {
									itemOneOnClick();
								} else if (x <= (itemWidth * 2 + 20)
										&& x >= (itemWidth + 20)) {
									itemSevenOnClick();
								} else if (x >= (itemWidth * 2 + 30)
										&& x <= (itemWidth * 3 + 30)) {
									itemThreeOnClick();
								} else if (x >= (itemWidth * 3 + 40)
										&& x <= (itemWidth * 4 + 40)) {
									itemFourOnClick();
								}
							} else if ((y <= (itemHeight * 2 + 20))
									&& (y >= (itemHeight + 20))) {
								if (x >= 10 && x <= (itemWidth + 10)) {
									itemFiveOnClick();
								} else if (x <= (itemWidth * 2 + 20)
										&& x >= (itemWidth + 20)) {
									itemSixOnClick();
								} else if (x >= (itemWidth * 2 + 30)
										&& x <= (itemWidth * 3 + 30)) {
									itemTwoOnClick();
								} else if (x >= (itemWidth * 3 + 40)
										&& x <= (itemWidth * 4 + 40)) {
									itemEightOnClick();
								}
							}
							// The menu closes on every finger lift, even when the tap falls in a
							// gap and opens nothing; returning false lets the grid handle the
							// event as well.
							if (pop.isShowing()) {
								pop.dismiss();
							}
						}
						return false;
					}
				});
		pop = new PopupWindow(linerLayout_all, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * Returns false when a stored mark has the same end percent and chapter, and true otherwise,
	 * including when the JSON fails to parse. Stored "0.1234=text=0.1=3" blocks percent "0.1234"
	 * in chapter 3.
	 */
	private boolean isLiveMark(String percent, int now) {
		String sql = "select * from reader_shujia where bookid = ?";
		Cursor cusror = db.query(sql, new String[] { bookId });
		JSONObject json_all;
		JSONArray json_mark;
		String[] array;
		cusror.moveToNext();
		String json = cusror.getString(5);
		try {
			json_all = new JSONObject(json);
			json_mark = json_all.getJSONArray("markInfo");
			for (int i = 0; i < json_mark.length(); i++) {
				JSONObject object = (JSONObject) json_mark.opt(i);
				String str = object.getString("mark");
				array = str.split("=");
				// A mark counts as a duplicate only if both its end percent (compared as the same
				// String.valueOf text written by getUpdataJson) and its chapter (the last field;
				// the page text before it may hold "=") match.
				if (percent.equals(array[0])) {
					if (now == Integer.valueOf(array[array.length - 1])) {
						cusror.close();
						return false;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cusror.close();
		return true;
	}

	private ShuJia_Bendi_Info info;
	private int markNum;

	/**
	 * 添加书签
	 * */
	private void getUpdataJson() {
		// Must follow getMarkInfo, which fills info and markNum with the marks already stored.
		float percent_end = pagefactory.getEndPercent();
		float percent_str = pagefactory.getStartPercent();
		// 当前页开始内容
		String book = pagefactory.getStartBook();
		// Trailing '=' characters are removed so the page text cannot run into the "=" before the
		// start percent.
		while (book.length() > 0 && (book.charAt(book.length() - 1) == '=')) {
			book = book.substring(0, book.length() - 1);
		}
		// 百分比
		String mark = String.valueOf(percent_end) + "=" + book + "="
				+ String.valueOf(percent_str) + "=" + nownum;
		// The whole list is rebuilt and written back, old marks first and the new one last;
		// JSONObject.quote escapes the page text so the hand-built JSON stays parseable.
		String arrayStr = "";
		String nowStr = "{'mark':" + JSONObject.quote(mark) + "}";
		// With markNum 2, two old items are written each with a trailing comma, then the new one
		// without, and the count becomes 3; at 0 the list is not read.
		for (int i = 0; i < markNum; i++) {
			String item = info.getMark().get(i);
			String str = "{'mark':" + JSONObject.quote(item) + "},";
			arrayStr += str;
		}
		arrayStr += nowStr;
		markNum++;
		// Keys use single quotes, which the org.json parser accepts when the string is read back.
		String updata = "{'markNum':'" + markNum + "','markInfo':[" + arrayStr
				+ "]}";
		String sql = "update reader_shujia set mark = ? where bookid = ?";
		db.execSQL(sql, new Object[] { updata, bookId });
	}

	// 书签
	private void getMarkInfo() {
		// Reads the stored count and, when it is nonzero, the mark strings into a fresh info
		// object.
		String sql = "select * from reader_shujia where bookid = ?";
		Cursor cusror = db.query(sql, new String[] { bookId });
		JSONObject json_all;
		JSONArray json_mark;
		info = new ShuJia_Bendi_Info();
		List<String> info_mark = new ArrayList<String>();
		cusror.moveToNext();
		String json = cusror.getString(5);
		try {
			markNum = Integer.valueOf(new JSONObject(json).getString("markNum"));
			if (markNum != 0) {
				json_all = new JSONObject(json);
				json_mark = json_all.getJSONArray("markInfo");
				for (int i = 0; i < json_mark.length(); i++) {
					JSONObject object = (JSONObject) json_mark.opt(i);
					info_mark.add(object.getString("mark"));
				}
				info.setMark(info_mark);
				// The count is replaced by the real array length so getUpdataJson never indexes
				// past the list.
				markNum = json_mark.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cusror.close();
	}

	/**
	 * 移动View到新进度，如果百分比为0,只刷新界面
	 */
	public void changeReadingView(float startPercent, int mode) {
		// Draws the reopened first page first; a nonzero percent then moves the factory before the
		// redraw. Uses invalidate, so callers on other threads go through runOnUiThread.
		getMainView();
		if (startPercent != 0) {
			try {
				pagefactory.updatePage(startPercent, mode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pagefactory.onDraw(mCurPageCanvas);
		mPageWidget.invalidate();
	}

	// 字体
	private void itemOneOnClick() {
		// Font size is stored as a string, default "30"; the bar covers 0 to 30 shifted by 12, so
		// sizes 12 to 42 are reachable, and 30 shows as progress 18.
		seekBar_fondSize.setMax(30);
		textSize = Integer.valueOf(myPreference
				.readString("fond_size", "30"));// 获得字体大小
		seekBar_fondSize.setProgress(textSize - 12);// 设置初始
		// handler_ziti reopens the book at the current start percent, so the new layout keeps the
		// reading position.
		seekBar_fondSize.setOnSeekBarChangeListener(new BrightnessListener(this,
				1, handler_ziti));
		pop_fond.showAtLocation(seekBar_fondSize, Gravity.BOTTOM, 0, 0);
	}
	/**
	 * Font size as last read by itemOneOnClick.
	 */
	public int textSize;

	// 搜索
	private void itemTwoOnClick() {
		// The keyboard is raised only after the popup is shown, so the focusable search field can
		// take input.
		pop_search.showAtLocation(gridView_theme, Gravity.TOP, 0, 0);
		openKeyboard();
	}
	/**
	 * Font size in pixels, re-read in getnewzuobiao; the copy handles move in steps of this size.
	 */
	int size;
	// 字体颜色
	private void itemSevenOnClick() {
		// The chosen colour is applied to the current factory, and the current page is redrawn
		// with a posted invalidate.
		ChoiceColorUtil.showDialog(This_Context,new ColorCallback() {
			@Override
			public void setcolor(int color) {
				pagefactory.setFontDefultColor(color);
				pagefactory.onDraw(mCurPageCanvas);
				mPageWidget.postInvalidate();
			}
		});
	}

	/**
	 * 转到要的字串，转到字串末尾
	 * */
	private void goToSearchText(final String str) {
		// The search popup is closed first so the progress dialog is the only thing the user sees.
		if (pop_search.isShowing()) {
			pop_search.dismiss();
		}
		// The dialog cannot be cancelled, which blocks the page while the worker thread pages
		// through the book.
		pd = new ProgressDialog(This_Context);
		pd.setTitle("正在进行搜索..");
		pd.setMessage("请稍后...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Constants.hasthekey = false;
				// The start percent is taken before getMainView replaces the factory, so the view
				// can be restored if nothing matches.
				final float startPercent = pagefactory.getStartPercent();
				pagefactory.serachText = str;
				getMainView();
				// The loop steps one page at a time and relies on Constants.hasthekey becoming
				// true while paging or drawing; it stops at the last page either way.
				while (!Constants.hasthekey) {
					try {
						pagefactory.nextPage();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pagefactory.onDraw(mCurPageCanvas);
					if (pagefactory.islastPage()) {
						if (!Constants.hasthekey) {
							// If nothing was found, the view is restored on the UI thread to the
							// percent saved before reopening, and message 0 shows the toast.
							runOnUiThread(new Runnable() {
								public void run() {
									changeReadingView(startPercent, 0);
								}
							});
							handler_serach.sendEmptyMessage(0);
						}
						break;
					} else {
						if (Constants.hasthekey) {
							break;
						}
					}
				}
				// Message 1 is always sent, so the dialog is dismissed and the page redrawn
				// whether or not a match was found; the flag is cleared for the next search.
				handler_serach.sendEmptyMessage(1);
				Constants.hasthekey = false;
			}
		}).start();
	}

	/**
	 * 让输入框获取焦点 打开输入键盘
	 */
	private void openKeyboard() {
		// The keyboard is toggled after a 100 ms delay on a timer thread, after the search popup
		// just shown; the timer's thread then ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 100);
	}

	// 亮度
	private void itemThreeOnClick() {
		// The bar covers 0 to 255, and the initial value is the system brightness setting, or 255
		// when the setting can't be read.
		seekBar_brightness.setMax(255);// 最大数
		seekBar_brightness.setProgress(Settings.System.getInt(
				getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255));// 初始数值
		// Uses the same handler as font size, with mode 3 passed to BrightnessListener.
		seekBar_brightness.setOnSeekBarChangeListener(new BrightnessListener(
				this, 3, handler_ziti));
		pop_brightness.showAtLocation(seekBar_brightness, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 亮底部弹出框
	 */
	private void getMenuItemPopLight() {
		// 外布局
		LinearLayout linerLayout_menuitem_all = new LinearLayout(This_Context);
		// A full-screen transparent layout holds the brightness panel at the bottom; tapping above
		// the panel dismisses it.
		linerLayout_menuitem_all.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linerLayout_menuitem_all.setOrientation(LinearLayout.VERTICAL);
		linerLayout_menuitem_all.setGravity(Gravity.BOTTOM);
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.brightness_pop, null);
		views.setBackgroundResource(R.drawable.menu_topback);
		seekBar_brightness = (SeekBar) views
				.findViewById(R.id.brightness_seekbar);
		views.setPadding(5, 10, 5, 10);
		linerLayout_menuitem_all.addView(views);
		linerLayout_menuitem_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop_brightness.isShowing()) {
					pop_brightness.dismiss();
				}
			}
		});
		// Not focusable, so the back key still reaches onKeyDown, where cheanAllPop closes this
		// popup.
		pop_brightness = new PopupWindow(linerLayout_menuitem_all, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * 字体底部弹出框
	 */
	private void getMenuItemPopFond() {
		// Same layout as the brightness popup, but with the font size bar; it is also
		// non-focusable and closed by cheanAllPop.
		LinearLayout linerLayout_menuitem_all = new LinearLayout(This_Context);
		linerLayout_menuitem_all.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linerLayout_menuitem_all.setOrientation(LinearLayout.VERTICAL);
		linerLayout_menuitem_all.setGravity(Gravity.BOTTOM);
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.fondsize_pop, null);
		views.setBackgroundResource(R.drawable.menu_topback);
		seekBar_fondSize = (SeekBar) views.findViewById(R.id.fondsize_seekbar);
		seekBar_fondSize.setMax(30);
		views.setPadding(5, 10, 5, 10);
		linerLayout_menuitem_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop_fond.isShowing()) {
					pop_fond.dismiss();
				}
			}
		});
		linerLayout_menuitem_all.addView(views);
		pop_fond = new PopupWindow(linerLayout_menuitem_all, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * 跳转弹出
	 */
	private void getMenuItemPopJump() {
		// The jump dialog takes a percent typed with two decimals or set on a bar whose 0 to 10000
		// range stands for hundredths of a percent.
		LinearLayout linerLayout_menuitem_all = new LinearLayout(This_Context);
		linerLayout_menuitem_all.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linerLayout_menuitem_all.setOrientation(LinearLayout.VERTICAL);
		linerLayout_menuitem_all.setGravity(Gravity.CENTER);
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.jump_pop, null);
		seekBar_jump = (SeekBar) views.findViewById(R.id.seekbar_pop_jump);
		seekBar_jump.setMax(10000);
		edittext_jump = (EditText) views.findViewById(R.id.edittext_pop_jump);
		Button button_ok = (Button) views.findViewById(R.id.button_pop_ok);
		button_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String percent = edittext_jump.getText().toString();
				// Only digits and at most one dot pass, and a leading or trailing dot is rejected with a
				// toast. "45.67" becomes the fraction 0.4567.
				Pattern p = Pattern.compile("^[0-9]+\\.?[0-9]*$");
				Matcher m = p.matcher(percent);
				boolean ok = m.matches();
				// An empty string fails the pattern first, so the charAt checks never see empty
				// input.
				if (!ok || percent.charAt(percent.length() - 1) == '.'
						|| percent.charAt(0) == '.') {
					tu.showDefultToast("输入格式错误，请输入XX.XX这样的格式！");
				} else {
					float goToPercent = Float.valueOf(percent) / 100;
					// Values above 100 give a fraction over 1 and are dropped without a message,
					// for example "150" becomes 1.5; "0" reopens the book at its start.
					if (goToPercent <= 1f) {
						changeReadingView(goToPercent, 1);
					}
				}
				if (pop_jump.isShowing()) {
					pop_jump.dismiss();
				}
			}
		});
		Button button_cancel = (Button) views
				.findViewById(R.id.button_pop_cancel);
		button_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop_jump.isShowing()) {
					pop_jump.dismiss();
				}
			}
		});
		// Returning false lets the key continue after the popup is closed.
		edittext_jump.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						|| (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (pop_jump.isShowing()) {
						pop_jump.dismiss();
					}
				}
				return false;
			}
		});
		views.setLayoutParams(new ViewGroup.LayoutParams(screenWidth - 30,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linerLayout_menuitem_all.addView(views);
		linerLayout_menuitem_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop_jump.isShowing()) {
					pop_jump.dismiss();
				}
			}
		});
		pop_jump = new PopupWindow(linerLayout_menuitem_all, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Focusable so the text field can receive typing and the key listener above gets key
		// events.
		pop_jump.setFocusable(true);
	}

	/**
	 * 搜索弹出
	 */
	private void getMenuItemPopSearch() {
		// Sized to the screen width and shown at the top; an empty query shows a toast instead of
		// starting a search.
		View views = LayoutInflater.from(This_Context).inflate(
				R.layout.search_pop, null);
		edittext_search = (EditText) views.findViewById(R.id.edittext_search);
		views.findViewById(R.id.imageview_search).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String key = edittext_search.getText().toString();
				if (key.equals("")) {
					tu.showDefultToast("请输入搜索信息！");
				} else {
					goToSearchText(key);
				}
			}
		});
		pop_search = new PopupWindow(views, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Focusable so the search field accepts keyboard input.
		pop_search.setFocusable(true);
	}

	// 跳转
	private void itemFourOnClick() {
		// The bar shows the page's start position and the text field its end, so the two can
		// differ by one page.
		float percent = pagefactory.getStartPercent();// 当前页百分比
		float showpercent = pagefactory.getEndPercent();// 用于显示那页百分比
		// 0.2534 becomes progress 2534 on the 0 to 10000 bar.
		int intpercent = (int) (percent * 10000);
		seekBar_jump.setProgress(intpercent);// 获得当前页百分比
		DecimalFormat df = new DecimalFormat("#0.00");
		// An end fraction of 0.2612 shows as "26.12".
		String strPercent = df.format(showpercent * 100);
		edittext_jump.setText(strPercent);
		seekBar_jump.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Progress 2534 becomes the text "25.34", which the OK button divides by 100 back
				// to 0.2534; round values show as, for example, "25.0".
				float percent = arg0.getProgress() / 100f;
				edittext_jump.setText(String.valueOf(percent));
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
		pop_jump.showAtLocation(seekBar_jump, Gravity.CENTER, 0, 0);// 在中间
	}

	// 目录
	private void itemFiveOnClick() {
		// Only chaptered books have a chapter list; the pick comes back through
		// ChapterActivity.Choice_CH_Num, which onResume reads.
		if (pagenum > 0) {
			Intent intent = new Intent();
			intent.putExtra("pagenum", pagenum);
			intent.setClass(This_Context, ChapterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			tu.showDefultToast("暂无章节数据!");
		}
	}

	// 书签
	private void itemSixOnClick() {
		// Position values go over as strings, and the page text is trimmed of trailing '=' the
		// same way getUpdataJson trims it.
		Intent intent = new Intent();
		intent.putExtra("nownum", String.valueOf(nownum));
		intent.putExtra("bookid", bookId);
		intent.putExtra("nowEndpercent", String.valueOf(pagefactory.getEndPercent()));
		intent.putExtra("nowStrpercent", String.valueOf(pagefactory.getStartPercent()));
		String startBook = pagefactory.getStartBook();
		while (startBook.length() > 0 && (startBook.charAt(startBook.length() - 1) == '=')) {
			startBook = startBook.substring(0, startBook.length() - 1);
		}
		intent.putExtra("startBook", startBook);
		intent.setClass(This_Context, MarkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// 阅读背景
	private void itemEightOnClick() {// 主题
		pop_theme.showAtLocation(gridView_theme, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 消除已经显示的POP
	 */
	private boolean cheanAllPop() {
		// Closes at most one popup per call, in the order menu, brightness, font, search, copy,
		// and reports whether any was showing. The jump and theme popups are not checked here;
		// their own key listeners close them.
		if (pop.isShowing() || pop_brightness.isShowing() || pop_fond.isShowing()
				|| pop_search.isShowing()||pop_copy.isShowing()) {
			if (pop.isShowing()) {
				pop.dismiss();
			} else if (pop_brightness.isShowing()) {
				pop_brightness.dismiss();
			} else if (pop_fond.isShowing()) {
				pop_fond.dismiss();
			}else if (pop_search.isShowing()) {
				pop_search.dismiss();
			}else if(pop_copy.isShowing()){
				main_txt.setVisibility(View.GONE);
				pop_copy.dismiss();
				isLongPress=false;
				pagefactory.onDraw(mCurPageCanvas);
				mPageWidget.postInvalidate();
			}
			return true;
		}
		return false;
	}

	/**
	 * 结束当前页面
	 */
	private void gotofinish() {
		// Chaptered books save "chapter/percent", for example "4/0.3", and other books save the
		// start fraction alone; goToLastPage parses both forms.
		String percent = String.valueOf(pagefactory.getStartPercent());
		String chapter;
		if (pagenum != 0) {
			chapter = String.valueOf(nownum) + "/" + percent;
		} else {
			chapter = percent;
		}
		String sql = "update reader_shujia set last = ? where bookid = ?";
		db.execSQL(sql, new Object[] { chapter, bookId });
		finish();
	}

	/**
	 * Back is always consumed: it either closes one popup or saves progress and finishes, so the
	 * default back handling, which would skip the save, never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!cheanAllPop()) {
				gotofinish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 适配器
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		// Entries are paired by index, so the image array must be at least as long as the name
		// array.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
		return simperAdapter;
	}

	// 销毁资源
	@Override
	protected void onDestroy() {
		// Clears the search text and the shared match flag so a later reading screen does not
		// start with a stale search.
		pagefactory.serachText = "";
		Constants.hasthekey = false;
		// db is closed and nulled once; the page bitmaps are recycled only if not already
		// recycled.
		if (db != null) {
			db.close();
			db = null;
		}
		if (!mCurPageBitmap.isRecycled()) {
			mCurPageBitmap.recycle();
		}
		if (!mNextPageBitmap.isRecycled()) {
			mNextPageBitmap.recycle();
		}
		System.gc();
		System.runFinalization();
		super.onDestroy();
	}

	/**
	 * Flings turn no pages; turning is driven by onScroll and onSingleTapUp.
	 */
	@Override
	public synchronized boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {// 拖动
		return false;
	}

	/**
	 * 长按出现弹的动画效果
	 * */
	private boolean isLongPress = false;

	/**
	 * Works only when no selection is active: it stops any running curl, draws the selection start
	 * at the touch point, shows the handles and places them.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		mPageWidget.abortAnimation();
		if (!isLongPress) {
			isLongPress = true;
			int x=(int) e.getX();
			int y=(int)e.getY();
			pagefactory.onDraw_2(mCurPageCanvas,x,y);
			main_txt.setVisibility(View.VISIBLE);
			getnewzuobiao(x,y);
			mPageWidget.postInvalidate();
		}
	}
    /**
     * Snaps a touch point to the text grid of size x size cells. With marginWidth 15, size 30 and
     * x 100, the column is 85/30+1 = 3 and new_x is 75; with screenHeight 800, marginHeight 20,
     * mLineCount 25 and y 400, the row is 25 - 380/30 = 13 and new_y is 410.
     */
    private void getnewzuobiao(int x, int y) {
    	size=Integer.valueOf(myPreference
				.readString("fond_size", "30"));
    	int lie=(x-BookPageFactory.marginWidth)/size+1;
    	// Rows are counted up from the bottom edge, so the result depends on screenHeight and the
    	// line count the factory sets.
    	int hang=BookPageFactory.mLineCount-(screenHeight-y-BookPageFactory.marginHeight)/size;
    	int new_x=(lie-1)*size+BookPageFactory.marginWidth;
    	int new_y=hang*size+BookPageFactory.marginHeight;
		LayoutParams params2 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Continuing the example, the right handle sits at left 83, top 410 and the left handle at
		// left 53, top 410 - 30 - 51 = 329.
		params2.leftMargin = new_x+size-22;
		params2.topMargin = new_y;
		image_02.setLayoutParams(params2);
		// Clickable makes the image's own touch handling take ACTION_DOWN, so MOVE and UP still
		// arrive after CopyViewListener returns false.
		image_02.setClickable(true);
		LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.leftMargin = new_x-22;
		params1.topMargin = new_y-size-51;//标题栏
		image_01.setLayoutParams(params1);
		image_01.setClickable(true);
		pop_copy.showAtLocation(framelayout, Gravity.TOP|Gravity.CENTER, 0, 100);
	}


	/**
	 * isonScroll marks a drag in progress so dispatchTouchEvent finishes it on finger up;
	 * isFirstScroll limits page setup to the first scroll event of a gesture.
	 */
	private boolean isonScroll = false; // 判断是否触屏事件
	private boolean isFirstScroll = true;
	/**
	 * Set when the first scroll hits the first or last page, so the rest of that gesture is
	 * ignored.
	 */
	boolean pageEdgeReached = false;// 滑动是否到了页首或页尾
	boolean cc = true;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		isonScroll = true;
		// The first scroll event picks the direction from where the finger started, moves the
		// factory one page and renders that page into the next bitmap for the curl.
		if (isFirstScroll) {
			pageEdgeReached = false;
			isFirstScroll = false;
			mPageWidget.abortAnimation();
			mPageWidget.calcCornerXY(e1.getX(), e1.getY());
			if (mPageWidget.DragToRight()) {
				try {
					pagefactory.prePage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// At the edge of a chaptered book, the previous chapter opens at its end (1f) or
				// the next one at its start, and the drag animates nothing.
				if (pagefactory.isfirstPage()) {
					pageEdgeReached = true;
					if ((pagenum != 0) && (nownum > 1)) {
						nownum = nownum-1;
						changeReadingView(1f, 1);
					}
					return false;
				}
			} else {
				try {
					pagefactory.nextPage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (pagefactory.islastPage()) {
					pageEdgeReached = true;
					if ((pagenum != 0) && (nownum < pagenum)) {
						nownum = nownum+1;
						changeReadingView(0f, 0);
					}
					return false;
				}
			}
			// The current bitmap still holds the old page while the next bitmap now holds the page
			// turned to.
			pagefactory.onDraw(mNextPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		}
		// Later scroll events feed the curl as moves unless an edge was hit.
		if (pageEdgeReached) {
			this.isonScroll = false;
			return isonScroll;
		} else {
			return mPageWidget.doTouchEvent_2(e2, MotionEvent.ACTION_MOVE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {// 分发
		// On finger up after a drag, the curl is finished and the page the factory now points to
		// is drawn as the only bitmap; both flags are reset so the next drag starts setup again.
		if (ev.getAction() == MotionEvent.ACTION_UP && isonScroll) {
			mPageWidget.doTouchEvent_2(ev, MotionEvent.ACTION_UP);
			pagefactory.onDraw(mCurPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);	
			isonScroll = false;
			isFirstScroll = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			isonScroll = false;
			isFirstScroll = true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Returning true takes the down event, so the widget keeps getting the rest of the gesture
	 * through PageWidgetOnTouchListener.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * A tap turns one page in the direction calcCornerXY reports for the tap point, switching
	 * chapters at the edges just like onScroll.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mPageWidget.abortAnimation();
		mPageWidget.calcCornerXY(e.getX(), e.getY());
		if (mPageWidget.DragToRight()) {
			try {
				pagefactory.prePage();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (pagefactory.isfirstPage()) {
				if ((pagenum != 0) && (nownum > 1)) {
					nownum = nownum-1;
					changeReadingView(1f, 1);
				}
				return false;
			}
		} else {
			try {
				pagefactory.nextPage();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (pagefactory.islastPage()) {
				if ((pagenum != 0) && (nownum < pagenum)) {
					nownum = nownum+1;
					changeReadingView(0f, 0);
				}
				return false;
			}
		}
		// Both bitmaps get the new page, so the widget shows it without a curl between two pages.
		pagefactory.onDraw(mCurPageCanvas);
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		return mPageWidget.doTouchEvent_2(e, MotionEvent.ACTION_UP);
	}
	/**
	 * Dragging a handle moves it one character cell per move event once the finger is more than
	 * size/1.5 outside the handle (20 px at size 30), then redraws the selection between both
	 * handle positions with onDraw_3.
	 */
	class CopyViewListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Event coordinates are relative to the touched handle, so negative values mean the
			// finger is above or left of it.
			if(v==image_01){
				// Lifting shows the copy menu again; ACTION_DOWN hides it while dragging.
				if(event.getAction()==MotionEvent.ACTION_UP){
					   pop_copy.showAtLocation(framelayout, Gravity.TOP|Gravity.CENTER, 0, 100);
				       mPageWidget.postInvalidate();
				}else if(event.getAction()==MotionEvent.ACTION_MOVE){
					if(event.getY()<0-size/1.5){//上面
						int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
        	            image_02.getLocationOnScreen(location2);
        	            int xx2=location2[0];
        	            int yy2=location2[1];
			            LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    params1.leftMargin = xx;
		        	    params1.topMargin = yy-size;
		                image_01.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas,xx,yy-size,xx2,yy2);
		                mPageWidget.postInvalidate();
				   	}else if (event.getY()>size/1.5) {
				   		int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
       	                int xx2=location2[0];
       	                int yy2=location2[1];
       	                if((yy<yy2-size-51)&&((yy<yy2-size-51-size)||(xx<=xx2-size))){
				   		LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    params1.leftMargin = xx;
						   params1.topMargin = yy+size;
		                image_01.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas,xx,yy+size,xx2,yy2);
		                mPageWidget.postInvalidate();
       	                }
					}
					// A left step is allowed only while the handle is not left of the text margin.
					if(event.getX()<0-size/1.5){
						int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
       	                int xx2=location2[0];
       	                int yy2=location2[1];
       	                if(xx>=BookPageFactory.marginWidth){
			   		    LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    params1.leftMargin = xx-size;
		                params1.topMargin = yy;
		                image_01.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas, xx-size, yy, xx2, yy2);
		                mPageWidget.postInvalidate();
       	                }
			   	   }else if(event.getX()>size/1.5){
	                int[] location=new int[2];
     	            image_01.getLocationOnScreen(location);
                    int xx=location[0];
                    int yy=location[1];
                    int[] location2=new int[2];
   	                image_02.getLocationOnScreen(location2);
   	                int xx2=location2[0];
   	                int yy2=location2[1];
   	                // A right step needs the left handle to be a cell left of the right one or on
   	                // an earlier line, and to stay before the last two columns: at width 480,
   	                // margin 15 and size 30 that is x below 15 + 30 * 13 = 405.
   	                if((xx<xx2-size)||(yy<yy2-size-51)){
   	                if(xx<BookPageFactory.marginWidth
				   			+size*((screenWidth-BookPageFactory.marginWidth*2)/size-2)){
		                   LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		                   params1.leftMargin = xx+size;
		                   params1.topMargin = yy;
		                   image_01.setLayoutParams(params1);
		                   pagefactory.onDraw_3(mCurPageCanvas, xx+size, yy, xx2, yy2);
		                   mPageWidget.postInvalidate();
   	              }}

			   	   }
				}else if(event.getAction()==MotionEvent.ACTION_DOWN){
					pop_copy.dismiss();
				}
			}else if(v==image_02){
				if(event.getAction()==MotionEvent.ACTION_UP){
					   pop_copy.showAtLocation(framelayout, Gravity.TOP|Gravity.CENTER, 0, 100);
				       mPageWidget.postInvalidate();
				}else if(event.getAction()==MotionEvent.ACTION_MOVE){
					if(event.getY()<0-size/1.5){//上面
						int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
			            int yy=location[1];
			            int xx=location[0];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
				        int xx2=location2[0];
			            int yy2=location2[1];
       	         // The right handle moves up only while the left handle stays above it and the two
       	         // stay a cell apart, either across or by more than two lines plus the offset.
       	         if((yy<yy2-size-51)&&((xx2>=xx+size)||(yy2>yy+size+size+51))){
			            LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    params1.leftMargin = xx2;
		                params1.topMargin = yy2-size;
		                image_02.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas,xx, yy, xx2, yy2-size);
		                mPageWidget.postInvalidate();
       	         }}else if (event.getY()>size/1.5) {
				   		int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
       	                int xx2=location2[0];
       	                int yy2=location2[1];
				   		// A downward step stops at the bottom of the text, marginHeight plus
				   		// mLineCount rows.
				   		if(yy2<BookPageFactory.marginHeight+BookPageFactory.mLineCount*size){
		                LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    	    params1.leftMargin = xx2;
		        	    	    params1.topMargin = yy2+size;
		                image_02.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas,xx, yy, xx2, yy2+size);
		                mPageWidget.postInvalidate();
				   		}}
					if(event.getX()<0-size/1.5){
						int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
       	                int xx2=location2[0];
       	                int yy2=location2[1];
				   		// A left step keeps the right handle past the left one and more than one
				   		// cell inside the margin.
				   		if(((yy2>yy+size+51+size)||(xx2>xx+size))&&(xx2>BookPageFactory.marginWidth+size)){
		                   LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    	    params1.leftMargin =xx2-size;
		                   params1.topMargin = yy2;
		                   image_02.setLayoutParams(params1);
		                   pagefactory.onDraw_3(mCurPageCanvas,xx,yy, xx2-size, yy2);
		                   mPageWidget.postInvalidate();
				   		}}else if(event.getX()>size/1.5){
			   		    int[] location=new int[2];
			    	    image_01.getLocationOnScreen(location);
				        int xx=location[0];
			            int yy=location[1];
			            int[] location2=new int[2];
       	                image_02.getLocationOnScreen(location2);
       	                int xx2=location2[0];
       	                int yy2=location2[1];
       	                // A right step stays before the last column.
       	                if(xx2<BookPageFactory.marginWidth
				   			+size*((screenWidth-BookPageFactory.marginWidth*2)/size-1)){
			            LayoutParams params1 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	    params1.leftMargin = xx2+size;
		                params1.topMargin = yy2;
		                image_02.setLayoutParams(params1);
		                pagefactory.onDraw_3(mCurPageCanvas,xx,yy, xx2+size, yy2);
		                mPageWidget.postInvalidate();
			            }}
				  }else if(event.getAction()==MotionEvent.ACTION_DOWN){
							pop_copy.dismiss();
				  }
			}
			// Returning false lets the ImageView's own handling, enabled by setClickable, take the
			// event.
			return false;
		}
	}
	/**
	 * The copy popup's actions act on the text the factory reports for the current selection.
	 */
	class CopyOnclickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==copy){
				// TextUtil.copy receives the selected text together with a context.
				TextUtil.copy(pagefactory.getCopyString(), This_Context);
			}else if(v==fenxiang) {
   			    ShareUtil share = new ShareUtil(TxtReadingActivity.this);
			       // Shares the selected text followed by "---" and the share_content string.
			       share.shareStrToLocal(pagefactory.getCopyString()+"---"+getString(R.string.share_content));

			}else if(v==biaoji){
				
			}
			// Afterwards cheanAllPop closes the copy popup and clears the selection, since that
			// popup is the only one open during selection.
			cheanAllPop();
		}	
	}
	
	/************************************************* 选择主题 */
	Handler handler_theme = new Handler() {
		// msg.what is the chosen theme index; it is stored first so the lookup below and later
		// reopens use it.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			myPreference.write("theme", msg.what);
			if (pop_theme.isShowing()) {
				pop_theme.dismiss();
			}
			// Only the background changes on the current factory, so the reading position is kept
			// without reopening the book.
			pagefactory.setBgBitmap(
					BitmapFactory.decodeResource(This_Context.getResources(),
							back_icon[myPreference.readInt("theme", 10)]));
			pagefactory.onDraw(mCurPageCanvas);
			mPageWidget.postInvalidate();
		};
	};

	/**
	 * 字体大小——Handler
	 */
	Handler handler_ziti = new Handler() {
		// Any message re-lays out the book at the current start percent with mode 1 so the
		// position survives a size change.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			float startPercent = pagefactory.getStartPercent();
			changeReadingView(startPercent, 1);
		};
	};

	/**
	 * Both messages dismiss the progress dialog: 0 reports that nothing was found, and 1 redraws
	 * the page.
	 */
	Handler handler_serach = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 0) {
				tu.showDefultToast("已经搜索到最后一页！没有发现！");
			} else if (msg.what == 1) {
				mPageWidget.postInvalidate();
			}
		};
	};

	/**
	 * Handles the two icons in the menu title bar and closes the menu first.
	 */
	class MenuTitleImageListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (pop.isShowing()) {
				pop.dismiss();
			}
			// The back icon saves progress and finishes, just like the back key.
			if (v == imageView_back) {
				gotofinish();
			} else {
				try {
					float percent_end = pagefactory.getEndPercent();
					// A mark is added only if none exists for this end percent and chapter;
					// getMarkInfo must run before getUpdataJson, and any exception on the way
					// shows the failure toast.
					if (isLiveMark(String.valueOf(percent_end), nownum)) {
						getMarkInfo();
						getUpdataJson();
						tu.showDefultToast("书签添加成功！");
					} else {
						tu.showDefultToast("书签已经存在！");
					}
				} catch (Exception e) {
					tu.showDefultToast("书签添加失败！");
				}
			}
		}
	}

	/**
	 * Sends widget touches to the gesture detector except in selection mode.
	 */
	class PageWidgetOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Returning false during selection takes no down event, so the widget gets no page
			// gestures until cheanAllPop clears isLongPress.
			if (isLongPress) {
				return false;
			} else {
				return detector.onTouchEvent(e);
			}

		}
	}
}
