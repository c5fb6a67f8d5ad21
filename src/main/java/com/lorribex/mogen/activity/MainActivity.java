/*
 * Runs the home screen of a book catalogue. It has a top strip of covers that switches between two
 * remote lists, and a paged bottom shelf of four-column grids with category tabs above it and page
 * dots below. Popups show book details, login, registration and the account. Remote lists are
 * fetched on worker threads that fill static lists in Constants and reply through the Handler
 * fields at the end of the class; each reply's what code picks the branch, and views are rebuilt
 * from those lists on the UI thread. Purchase state comes from GetAllBuyBook.bookinfo and from the
 * reader_shujia table in the static DataBaseHelper. init must run before onResume, because the
 * loads started there show pd and their handlers use the views init looks up.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorribex.mogen.adapter.ImgAdapterForGrid;
import com.lorribex.mogen.adapter.ImgAdapterForGrid_;
import com.lorribex.mogen.adapter.ImgAdapterForGrid_Dialog;
import com.lorribex.mogen.alipay.AlixPay;
import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.BookTypeInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.data.IssueInfo;
import com.lorribex.mogen.data.MyPreference;
import com.lorribex.mogen.download.DownloadBook;
import com.lorribex.mogen.listener.OnViewChangeListener;
import com.lorribex.mogen.thread.AsyncImageLoader;
import com.lorribex.mogen.thread.FreeThread;
import com.lorribex.mogen.thread.GetAllBuyBook;
import com.lorribex.mogen.thread.GridDialogThread;
import com.lorribex.mogen.thread.InitThread;
import com.lorribex.mogen.thread.LoginThread;
import com.lorribex.mogen.thread.ManHuaThread;
import com.lorribex.mogen.thread.NewThread;
import com.lorribex.mogen.thread.PayMoneyThread;
import com.lorribex.mogen.thread.PayThread;
import com.lorribex.mogen.thread.RegisterThread;
import com.lorribex.mogen.thread.SearchThread;
import com.lorribex.mogen.thread.TopThread;
import com.lorribex.mogen.thread.TuShuThread;
import com.teltetra.util.BitmapUtil;
import com.teltetra.util.NetWorkUtil;
import com.teltetra.util.ShareUtil;
import com.teltetra.util.ToastUtil;
import com.teltetra.view.ScrollLayout;
import com.teltetra.view.ScrollLayout_Dialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MainActivity extends Activity implements OnViewChangeListener {
	/**
	 * Created in init, then closed and set to null in onDestroy. Because it is public and static,
	 * any code reading MainActivity.db after that gets null.
	 */
	public static DataBaseHelper db;
	/**
	 * Holds the activity itself. Every view, dialog and helper in this class is built against it.
	 */
	private Context This_Context = this;
	private ImageView main_top_menu_shujia; // 书架
	private ImageView main_top_menu_login; // 登录
	private ImageView main_top_menu_message; // 关于
	/*---------背景拉伸方式-------------------*/
	private ImageView main_img_top;
	private ImageView main_img_new;
	private ImageView main_img_top_arrow;
	private ImageView main_img_new_arrow;
	private LinearLayout gallery_top; // 最顶上的大杂志

	/* ----------查询图标------------- */
	private EditText search_edit; // 关键字输入框
	private ImageView search_go; // 搜索按钮
	private ImageView search_go_l; // 搜索按钮
	/**
	 * Each field holds only the latest dialog of its kind. showGridDialog, showLoginView and
	 * showRegisteView create a new one on every call and overwrite the field.
	 */
	private Dialog dialog_showgrid, dialog_login, dialog_register; // 弹出图标
	/**
	 * Kept as fields so handler_login and handler_register can restore the label and clickability
	 * of the buttons in the current dialog.
	 */
	private Button login, register; // 登录注册

	/* ----------底部菜单-------- */
	private LinearLayout lin_type_bom; // 类型的父layout
	private LinearLayout selectView_bom;// 页面选择View序列
	private TextView main_menu_zazhi, main_menu_tushu, main_menu_manhua,
			main_menu_free; // 菜单栏
	private ScrollLayout sl_bom;
	
	
	
	/**
	 * One loader serves the top strip and every grid adapter, so they all share the static
	 * imageCache that onStop empties.
	 */
	private AsyncImageLoader asyncImageLoader; // 异步图片加载
	private ProgressDialog pd;
	private ToastUtil toastUtil; // 提示
	/**
	 * Set by both shelf builders to the size of the list being shown. The item count of the last
	 * page is derived from it.
	 */
	private int num_book_bom; // 底部书本类型的书的个数
	private MyPreference myPreference;
	private NetWorkUtil netWorkUtil; // 网络状况
	private NetWorkUtil nwu; // 网络是否可用
	private ShareUtil shareUtil; //分享

	/*----------滑出菜单------------*/
	private SlidingDrawer slidingdrawer;
	
	/*----------------会员付费-----------*/
	private String key;
	/**
	 * Created fresh for each preview download. handler_shiyue advances its progress and dismisses
	 * it.
	 */
	private ProgressDialog pd_JD;
	
	// -------------------程序入口----------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView. The keep-screen-on flag holds
		// for as long as this window is shown.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		nwu=new NetWorkUtil(This_Context);
		// init looks up views and builds the strip and shelf from whichever Constants lists are
		// already filled, so it has to follow setContentView.
		init(); // 初始化控件
		slidingdrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		slidingdrawer.animateOpen();
		// When Constants.YiChang is 0, the activity finishes right after its views are built.
		if (Constants.YiChang==0) {  MainActivity.this.finish();  }
		
	
	} 

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		//清除缓存里的Bitmap
		AsyncImageLoader.imageCache.clear();
		super.onStop();
	}
	
	
	
	@Override
	protected void onResume() {
		 // All_Info_Ok is static and only ever set to true in this class. Once both lists have
		 // been filled, no later resume reloads them, even in a new instance.
		 if (Constants.Info_New.size()>0 && Constants.Info_ZaZhi.size()>0) {
			All_Info_Ok=true;
		  }
		// 开始加载数据
		if (!All_Info_Ok) {
			// 重新计数本次启动的线程
			Thread_Ok_Num = 0;
			// Thread_num is the number of loads started below. It is 2 when both lists are empty;
			// otherwise it is 1, since only the empty list is fetched. Example: Info_New empty and
			// Info_ZaZhi filled gives Thread_num 1 and starts only NewThread. handler_info_ok
			// compares its end count against this number.
			Thread_End_Num = 0;
			Thread_Fail_Num = 0;
			Thread_num=1;
			if (Constants.Info_New.size()==0 && Constants.Info_ZaZhi.size()==0) {
				Thread_num=2;
			}
			if(Constants.Info_New.size()==0 || Constants.Info_ZaZhi.size()==0){
				// Inside this branch at least one list is empty, because two filled lists would
				// have set All_Info_Ok above. So the progress dialog is always shown here, and
				// handler_info_ok dismisses it once every started thread has replied.
				pd.show();
			}
			if (Constants.Info_New.size()==0) {
				// Both loads reply to the same handler_info_ok, which counts replies instead of
				// telling them apart.
				new Thread(new NewThread(handler_info_ok)).start();
			}
			if (Constants.Info_ZaZhi.size()==0) {
				new Thread(new InitThread(handler_info_ok)).start();
			}
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	// -------------------------初始化函数-------------------------------
	private void init() {
		// Helpers are built before any view work. pd must exist before onResume shows it, and db
		// must exist before any shelf lookup.
		netWorkUtil = new NetWorkUtil(This_Context);
		shareUtil = new ShareUtil(MainActivity.this);
		myPreference = new MyPreference(This_Context);
		db = new DataBaseHelper(This_Context);
		pd = new ProgressDialog(This_Context);
		pd.setTitle("\u8bf7\u6c42\u4e2d..");
		pd.setMessage("\u8bf7\u7a0d\u540e...");
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		asyncImageLoader = new AsyncImageLoader();
		toastUtil = new ToastUtil(This_Context);

		gallery_top = (LinearLayout) findViewById(R.id.main_gallery_top); // 顶部滚动拉伸

		/* -------------关键字查询---------- */
		search_edit = (EditText) findViewById(R.id.search_edit);
		// The search box starts without focus. The touch listener below turns focus on at the
		// first touch and returns false, so the EditText still handles that touch itself.
		// showLoginView and showRegisteView switch focus off again.
		search_edit.setFocusable(false);
		search_edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				search_edit.setFocusableInTouchMode(true);
				search_edit.requestFocus();
				return false;
			}
		});
		search_go = (ImageView) findViewById(R.id.main_search);
		search_go_l = (ImageView) findViewById(R.id.main_search_l);
		search_go.setOnClickListener(new OnClickListener() { // 大屏搜索
					@Override
					public void onClick(View v) {
						// The query is kept in the key field because handler_search uses it as the
						// title of the result dialog. Empty text shows a toast and starts no
						// thread.
						key = search_edit.getText().toString();
						if (key == null || key.equals("")) {
							toastUtil.showDefultToast("\u8bf7\u8f93\u5165\u641c\u7d22\u4fe1\u606f\uff01");
							return;
						}

						pd.show();
						new Thread(new SearchThread(handler_search,
								This_Context, key)).start();
					}
				});
		// Same search flow as the first button, bound to a second search image.
		search_go_l.setOnClickListener(new OnClickListener() { // 小屏搜索
					@Override
					public void onClick(View v) {

						key = search_edit.getText().toString();
						if (key == null || key.equals("")) {
							toastUtil.showDefultToast("\u8bf7\u8f93\u5165\u641c\u7d22\u4fe1\u606f\uff01");
							return;
						}

						pd.show();
						new Thread(new SearchThread(handler_search,
								This_Context, key)).start();

					}
				});
		/* -------------获取三个ImageView-------------- */

		main_top_menu_shujia = (ImageView) findViewById(R.id.main_top_menu_shujia); // 书架
		main_top_menu_login = (ImageView) findViewById(R.id.main_top_menu_login); // 登录
		main_top_menu_message = (ImageView) findViewById(R.id.main_top_menu_message); // 关于

		/* -------------顶部拉伸事件---------- */
		main_img_top = (ImageView) findViewById(R.id.img_top);
		main_img_new = (ImageView) findViewById(R.id.img_new);
		main_img_top_arrow = (ImageView) findViewById(R.id.top_arrow);
		main_img_new_arrow = (ImageView) findViewById(R.id.new_arrow);

		// Both images share one listener class, which tells them apart by comparing the clicked
		// view.
		main_img_top.setOnClickListener(new TopAndNewListener());
		main_img_new.setOnClickListener(new TopAndNewListener());

		/*--------------子菜单------------*/
		selectView_bom = (LinearLayout) findViewById(R.id.selectview_bom);
		lin_type_bom = (LinearLayout) findViewById(R.id.chouti_content);

		/* -------------底部菜单------------- */
		main_menu_zazhi = (TextView) findViewById(R.id.main_menu_zazhi);
		main_menu_tushu = (TextView) findViewById(R.id.main_menu_tushu);
		main_menu_manhua = (TextView) findViewById(R.id.main_menu_manhua);
		main_menu_free = (TextView) findViewById(R.id.main_menu_free);
		main_menu_zazhi.setOnClickListener(new TypeMenuListener());
		main_menu_tushu.setOnClickListener(new TypeMenuListener());
		main_menu_manhua.setOnClickListener(new TypeMenuListener());
		main_menu_free.setOnClickListener(new TypeMenuListener());

		/* ----------书本滚动------------ */
		sl_bom = (ScrollLayout) findViewById(R.id.main_shujia_bom);
		// Page changes in sl_bom come back through OnViewChange, which redraws the page dots.
		sl_bom.SetOnViewChangeListener(this);

		// The shelf is built only if magazine data is already loaded; otherwise handler_info_ok
		// fills it later. Passing 0 as type makes grid taps look up magazine category 0.
		if (Constants.Info_ZaZhi.size() > 0) {
			addContentToBomSJ(Constants.Info_ZaZhi.get(0).getInfos(), 0);
		}

		// Also runs when Info_ZaZhi is empty; it then only clears the tab row.
		changeChouTi(Constants.Info_ZaZhi, 1);

		/* -----------书架------------- */
		main_top_menu_shujia.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ShuJiaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// Resets the start-up counters used by handler_info_ok when leaving for the shelf
				// screen.
				Thread_Ok_Num = 0;
				Thread_End_Num = 0;
				Thread_Fail_Num = 0;
			}
		});

		/* ---------------登录------------- */
		main_top_menu_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a logged-in user with network, PayThread fetches the balance first. A reply
				// of what 1 opens the account popup with the balance, and what 0 opens it with the
				// balance marked unknown. Without network the popup opens at once in the unknown
				// state. Logged-out users get the login popup instead.
				if (Constants.OnlineState) {
					if (nwu.hasNetWork()) {
						pd.show();
						Handler handler=new Handler()
						{
							public void handleMessage(Message msg) 
							{
								pd.dismiss();
								if (msg.what==1)
								{
									showZhuXiaoView(true);
								}else if(msg.what==0)
								{
									showZhuXiaoView(false);
								}
								super.handleMessage(msg);
							}	
						};
						new Thread(new PayThread(handler,Constants.Info_User.getEmail())).start();
					} else {
						showZhuXiaoView(false);
					}
				} else {
					showLoginView();
				}
			}
		});

		/* -------------消息按钮------------- */
		main_top_menu_message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});

		/* ------------顶部杂志滚动------------- */

		changTopGallery(Constants.Info_Top);
	}

	/*
	 * -----------------------------顶部杂志滚动-------------------------- gallery
	 * 大布局 Gallery_img 小布局
	 */
	private double TOP_KGWIDTH_BI = 0.027; // 控件间隔占屏宽的比例

	/**
	 * Appends to gallery_top a 12 px spacer, then a cover image and a gap for each book. So child
	 * i*2+1 holds book i and child i*2+2 its gap: book 0 sits at 1 with its gap at 2, and book 1
	 * at 3. The gap width is streenWidth times TOP_KGWIDTH_BI; a 480 px screen gives (int)12.96 =
	 * 12 px. This method only adds views, so callers remove the old ones first.
	 */
	private void changTopGallery(List<BookInfo> infos) {

		gallery_top.setPadding(0, 10, 0, 10);
		TextView txt = new TextView(This_Context);
		txt.setLayoutParams(new LayoutParams(12,
				LayoutParams.FILL_PARENT));
		gallery_top.addView(txt, 0);
		// 根据infos的数量来为gallery添加布局
		for (int i = 0; i < infos.size(); i++) {
			// 每本书的数据
			final BookInfo info = infos.get(i);
			// 获取书的iconurl
			final String url = info.getIconurl();
			// 创建ImageView
			ImageView img = new ImageView(This_Context);
			// 为gallery_img设置各项参数
			img.setLayoutParams(new LayoutParams(
					WelcomeActivity.Top_Ga_W, LayoutParams.FILL_PARENT));
			img.setBackgroundColor(Color.WHITE);
			img.setPadding(3, 3, 3, 3);
			// The tag is the url plus Constants.Icon_Tag plus the index, the same string passed to
			// imageload below. The loader's callback finds the view by that tag, so the two must
			// stay equal. The index keeps two books with the same url distinct.
			img.setTag(new StringBuilder(String.valueOf(url)).append(Constants.Icon_Tag)
					.append(i).toString());
			img.setScaleType(ScaleType.FIT_XY);
			img.setOnClickListener(new BookOnClickListeener(info));
			// 加载图
			imageload(url + Constants.Icon_Tag + i, img, 1);
			// 添加顶部滚动控件
			gallery_top.addView(img, i * 2 + 1);
			// 创建中间的间隔TextView
			TextView txt_end = new TextView(This_Context);
			txt_end.setLayoutParams(new LayoutParams(
					(int) (WelcomeActivity.streenWidth * TOP_KGWIDTH_BI),
					LayoutParams.FILL_PARENT));
			gallery_top.addView(txt_end, i * 2 + 2);
		}

	}

	/**
	 * Finds out whether the tapped book was bought before showing its details. When logged in with
	 * network, it runs GetAllBuyBook and, on what 1, looks for the book id in
	 * GetAllBuyBook.bookinfo. Any other reply, or being offline, opens the popup as not bought.
	 */
	class BookOnClickListeener implements OnClickListener {
		private BookInfo info;

		public BookOnClickListeener(BookInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (Constants.OnlineState && nwu.hasNetWork()) {
				pd.show();
				Handler handler=new Handler()
				{

					@Override
					public void handleMessage(Message msg) {
						pd.dismiss();
						if (msg.what==1)
						{
							if (GetAllBuyBook.bookinfo.contains(info.getId()))
							{
								showJSView(info, true);
							}else
							{
								showJSView(info, false);
							}
						}else
						{
							showJSView(info, false);	
						}
						super.handleMessage(msg);
					}
					
				};
				new Thread(new GetAllBuyBook(Constants.Info_User.getEmail(),handler))
						.start();
			} else {
				showJSView(info, false);
			}
		}

	}

	// ---------------成功加载图片方法------------------
	// 根据不同的url地址加载图片
	private void imageload(String tag, ImageView imageview, int mode) {

		// loadBitmap returns a cached bitmap at once, or null. On null the view gets a white
		// background, and the callback later sets the bitmap on the view in gallery_top that
		// carries the tag, if one is still there. Since the search is limited to gallery_top, this
		// method only serves the top strip. mode is passed through unchanged.
		Bitmap cachedImage = asyncImageLoader.loadBitmap(This_Context, tag,
				new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Bitmap bitmap,
							String imageUrl) {

						ImageView imageViewByTag = (ImageView) gallery_top
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && bitmap != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				}, mode);

		if (cachedImage == null) {
			imageview.setBackgroundResource(R.color.White);
		} else {
			imageview.setImageBitmap(cachedImage);
		}
	}

	/*
	 * -------------------排行与最新切换------------------
	 */
	class TopAndNewListener implements OnClickListener {

		/**
		 * A list that is already loaded is shown at once, with the arrows and images switched
		 * over. An empty list starts a fetch, and handler_top or handler_new performs the same
		 * switch on success. The switch code is repeated in those handlers, so both places must
		 * change together.
		 */
		@Override
		public void onClick(View v) {
			if (v == main_img_top) // 如果选择的是top
			{
				if (Constants.Info_Top.size() > 0) {
					main_img_new_arrow.setVisibility(View.GONE);
					main_img_top_arrow.setVisibility(View.VISIBLE);
					main_img_top.setImageResource(R.drawable.top_h);
					main_img_new.setImageResource(R.drawable.newbook);

					gallery_top.removeAllViews();
					changTopGallery(Constants.Info_Top);

				} else { // 直接开线程更新Top书籍
					pd.show();
					new Thread(new TopThread(handler_top)).start();
				}
			} else if (v == main_img_new) {

				if (Constants.Info_New.size() > 0) {
					main_img_new_arrow.setVisibility(View.VISIBLE);
					main_img_top_arrow.setVisibility(View.GONE);
					main_img_top.setImageResource(R.drawable.top);
					main_img_new.setImageResource(R.drawable.new_h);

					gallery_top.removeAllViews();
					changTopGallery(Constants.Info_New);

				} else { // New 界面中起动了新的线程
					pd.show();
					new Thread(new NewThread(handler_new)).start();
				}
			}
		}

	}

	/*
	 * ---------------------大杂志触发事件------------------------ 多个选项（1.杂志 2.图书 3.漫画
	 * 4.免费）
	 */
	private int menu_type_choice = 1; // 1.杂志 2.图书 3.漫画 4.免费

	/**
	 * Same pattern for the four type tabs. A filled list goes straight to its choice method. An
	 * empty list starts a fetch whose handler calls that same choice method on what 1.
	 */
	class TypeMenuListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == main_menu_zazhi) // 选杂志
			{
				if (Constants.Info_ZaZhi.size() > 0) {
					choiceZaZhi();
				} else {
					pd.show();
					new Thread(new InitThread(handler_zazhi)).start();
				}
			} else if (v == main_menu_tushu) // 选图书
			{
				if (Constants.Info_TuShu.size() > 0) {
					choiceTuShu();
				} else {
					pd.show();
					new Thread(new TuShuThread(handler_tushu)).start();
				}
			} else if (v == main_menu_manhua) // 选漫画
			{
				if (Constants.Info_ManHua.size() > 0) {
					choiceManHua();
				} else {
					pd.show();
					new Thread(new ManHuaThread(handler_manhua)).start();
				}
			} else if (v == main_menu_free) // 选免费
			{
				if (Constants.Info_Free.size() > 0) {
					choiceFree();
				} else {
					pd.show();
					new Thread(new FreeThread(handler_free)).start();
				}
			}

		}
	}

	/**
	 * Highlights the book tab. The shelf and tab row are rebuilt only when another type was
	 * active, so tapping the active tab again keeps the current page. The first category's book
	 * list is read, so Info_TuShu must not be empty here. The tabs are built in mode 2.
	 */
	private void choiceTuShu() {
		main_menu_zazhi.setBackgroundResource(R.drawable.menu_left);
		main_menu_tushu.setBackgroundResource(R.drawable.menu_center_down);
		main_menu_manhua.setBackgroundResource(R.drawable.menu_center);
		main_menu_free.setBackgroundResource(R.drawable.menu_light);

		if (menu_type_choice != 2) {
			addContentToBomSJ_(Constants.Info_TuShu.get(0).getInfos_book());
			changeChouTi(Constants.Info_TuShu, 2);
		}
		menu_type_choice = 2;
	}

	/**
	 * Magazines use category 0's issue list through addContentToBomSJ, with tabs in mode 1.
	 * menu_type_choice starts at 1, so the first tap on this tab after start-up does not rebuild
	 * anything.
	 */
	private void choiceZaZhi() {
		main_menu_zazhi.setBackgroundResource(R.drawable.menu_left_down);
		main_menu_tushu.setBackgroundResource(R.drawable.menu_center);
		main_menu_manhua.setBackgroundResource(R.drawable.menu_center);
		main_menu_free.setBackgroundResource(R.drawable.menu_light);

		if (menu_type_choice != 1) {
			addContentToBomSJ(Constants.Info_ZaZhi.get(0).getInfos(), 0);
			changeChouTi(Constants.Info_ZaZhi, 1);
		}

		menu_type_choice = 1;
	}

	/**
	 * Same as choiceTuShu for the comic list, recorded as 3.
	 */
	private void choiceManHua() {
		main_menu_zazhi.setBackgroundResource(R.drawable.menu_left);
		main_menu_tushu.setBackgroundResource(R.drawable.menu_center);
		main_menu_manhua.setBackgroundResource(R.drawable.menu_center_down);
		main_menu_free.setBackgroundResource(R.drawable.menu_light);

		if (menu_type_choice != 3) {
			addContentToBomSJ_(Constants.Info_ManHua.get(0).getInfos_book());
			changeChouTi(Constants.Info_ManHua, 2);
		}
		menu_type_choice = 3;
	}

	/**
	 * Same as choiceTuShu for the free list, recorded as 4.
	 */
	private void choiceFree() {
		main_menu_zazhi.setBackgroundResource(R.drawable.menu_left);
		main_menu_tushu.setBackgroundResource(R.drawable.menu_center);
		main_menu_manhua.setBackgroundResource(R.drawable.menu_center);
		main_menu_free.setBackgroundResource(R.drawable.menu_light_down);

		if (menu_type_choice != 4) {
			addContentToBomSJ_(Constants.Info_Free.get(0).getInfos_book());
			changeChouTi(Constants.Info_Free, 2);
		}
		menu_type_choice = 4;
	}

	/*
	 * ----------------------------添加底部ScrollLayout中的杂志列表---------------------------
	 */
	private void addContentToBomSJ(List<IssueInfo> infos, int type) {
		// Old pages are removed first, because the new pages are added at indices starting from 0.
		if (sl_bom.getChildCount() > 0) {
			sl_bom.removeAllViews();
		}
		// 12本书为一页
		num_book_bom = infos.size();
		// Pages hold twelve items in four columns, which makes three rows, and the count rounds
		// up. 30 issues give 30/12 + 1 = 3 pages; 24 give exactly 2. The count goes into
		// Constants.Bottom_SJ_Num, which getSelectShuJiaView reads to draw the dots. An empty list
		// gives zero pages.
		if (num_book_bom % 12 == 0) {
			Constants.Bottom_SJ_Num = num_book_bom / 12;
		} else {
			Constants.Bottom_SJ_Num = num_book_bom / 12 + 1;
		}
		for (int i = 0; i < Constants.Bottom_SJ_Num; i++) { // 添加到ScrollLayout中
			LinearLayout linearLayoutpage = new LinearLayout(This_Context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayoutpage.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			linearLayoutpage.setGravity(Gravity.CENTER);

			GridView gv = new GridView(This_Context);
			gv.setGravity(Gravity.CENTER_HORIZONTAL);
			gv.setLayoutParams(lp);
			gv.setVerticalSpacing(WelcomeActivity.CENTER_MG_JG);
			gv.setNumColumns(4);

			// 如果是最后一屏
			if ((i + 1) == Constants.Bottom_SJ_Num) {
				// Only the last page uses the remainder. 30 issues leave 6 on page 3, while 24
				// leave 0, which is taken as a full page of 12.
				int y = num_book_bom % 12;
				// 如果是12本整数倍
				if (y == 0)
					y = 12;
				// 不足三行时靠上显示
				if (y < 9) {
					// Fewer than nine items fill at most two of the three rows. Such a page is
					// pinned to the top with a Bottom_Pa_h margin instead of being centred.
					lp.setMargins(0, WelcomeActivity.Bottom_Pa_h, 0, 0);
					linearLayoutpage.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				}
				// The adapter gets the page index, the item count for that page and the full list.
				gv.setAdapter(new ImgAdapterForGrid(i, y, This_Context, infos,
						gv, asyncImageLoader));
				// type goes to the tap listener, which stores it in griddialog_type for
				// handler_griddialog.
				gv.setOnItemClickListener(new BookType_GridViewListener(i,
						infos, type));
			} else { // 否则12个一页
				gv.setAdapter(new ImgAdapterForGrid(i, 12, This_Context, infos,
						gv, asyncImageLoader));
				gv.setOnItemClickListener(new BookType_GridViewListener(i,
						infos, type));
			}
			linearLayoutpage.addView(gv);
			sl_bom.addView(linearLayoutpage, i);
		}
		// The shelf returns to the first page after a rebuild. Dots are drawn only when there is
		// more than one page; otherwise any old dots are cleared.
		sl_bom.setToScreen(0);
		if (Constants.Bottom_SJ_Num != 1) {
			getSelectShuJiaView(0);
		} else {
			if (selectView_bom.getChildCount() > 0) {
				selectView_bom.removeAllViews();
			}
		}

	}

	/**
	 * Turns a cell on page i into an index into the full list: page 1, position 3 gives 1*12 + 3 =
	 * 15. The index and type are stored in the griddialog fields so handler_griddialog can find
	 * the same issue after GridDialogThread replies. An issue whose book list is already filled
	 * opens its dialog without a fetch.
	 */
	class BookType_GridViewListener implements OnItemClickListener {
		private int i;
		private List<IssueInfo> infos;
		private int type;

		public BookType_GridViewListener(int i, List<IssueInfo> infos, int type) {
			this.i = i;
			this.infos = infos;
			this.type = type;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			griddialog_id = i * 12 + position;
			IssueInfo info = infos.get(griddialog_id);
			String url = info.getUrl();
			griddialog_type = type;
			// 已有书籍列表则直接展示，否则开线程获取
			if (info.getInfos_book().size() > 0) {
				showGridDialog(info.getInfos_book(), info.getName().trim());
			} else {
				pd.show();
				new Thread(new GridDialogThread(url, handler_griddialog,
						griddialog_type, griddialog_id)).start();
			}
		}

	}

	/*
	 * --------------------底部适配器(单本书籍)-------------------------
	 */
	private void addContentToBomSJ_(List<BookInfo> infos) {

		// Same paging as addContentToBomSJ, but for single books, using ImgAdapterForGrid_ and
		// Book_GridViewListener at 12 per page. Here the jump to screen 0 happens before the old
		// pages are removed, not after the new ones are added.
		sl_bom.setToScreen(0);
		if (sl_bom.getChildCount() > 0) {
			sl_bom.removeAllViews();
		}
		// 12本书为一页
		num_book_bom = infos.size();
		if (num_book_bom % 12 == 0) {
			Constants.Bottom_SJ_Num = num_book_bom / 12;
		} else {
			Constants.Bottom_SJ_Num = num_book_bom / 12 + 1;
		}
		for (int i = 0; i < Constants.Bottom_SJ_Num; i++) {// 添加到ScrollLayout中
			LinearLayout linearLayoutpage = new LinearLayout(This_Context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayoutpage.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			linearLayoutpage.setGravity(Gravity.CENTER);

			GridView gv = new GridView(This_Context);
			gv.setGravity(Gravity.CENTER_HORIZONTAL);
			gv.setLayoutParams(lp);
			gv.setVerticalSpacing(WelcomeActivity.CENTER_MG_JG);
			gv.setNumColumns(4);

			// 如果是最后一屏
			if ((i + 1) == Constants.Bottom_SJ_Num) {
				int y = num_book_bom % 12;
				// 如果是12本整数倍
				if (y == 0)
					y = 12;
				// 不足三行时靠上显示
				if (y < 9) {
					lp.setMargins(0, WelcomeActivity.Bottom_Pa_h, 0, 0);
					linearLayoutpage.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				}

				gv.setAdapter(new ImgAdapterForGrid_(i, y, This_Context, infos,
						gv, asyncImageLoader));
				gv.setOnItemClickListener(new Book_GridViewListener(i, infos,
						12));
			} else { // 否则12个一页
				gv.setAdapter(new ImgAdapterForGrid_(i, 12, This_Context, infos,
						gv, asyncImageLoader));
				gv.setOnItemClickListener(new Book_GridViewListener(i, infos,
						12));
			}
			linearLayoutpage.addView(gv);
			sl_bom.addView(linearLayoutpage, i);
		}

		// 选择条
		if (Constants.Bottom_SJ_Num != 1) {
			getSelectShuJiaView(0);
		} else {
			if (selectView_bom.getChildCount() > 0) {
				selectView_bom.removeAllViews();
			}
		}
	}

	/*
	 * ---------------------------------------------对话框中-图书展示------------------
	 * -----------------
	 * 
	 * 
	 * -----------------------杂志列表----------------------------
	 */
	private void showGridDialog(final List<BookInfo> infos, String name_str) {
		// Opens a popup that pages the given books eight to a screen in four columns, two rows
		// each. Constants.Dialog_SJ_Num holds the page count used when drawing the dots.
		// Book_GridViewListener dismisses dialog_showgrid when a book is picked.
		dialog_showgrid = new Dialog(This_Context, R.style.dialog);
		dialog_showgrid.setCanceledOnTouchOutside(true);
		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.zazhi_list_dialog, null);

		final TextView name = (TextView) view
				.findViewById(R.id.grid_dialog_title);
		name.setText(name_str);
		final ScrollLayout_Dialog scroll_dailog = (ScrollLayout_Dialog) view
				.findViewById(R.id.main_shujia_dialog);
		final LinearLayout lin_select = (LinearLayout) view
				.findViewById(R.id.selectview_dialog);

		// Redraws one dot per dialog page with the current page selected. Because Dialog_SJ_Num >
		// 1 is part of the loop test, a single page draws no dots.
		scroll_dailog.SetOnViewChangeListener(new OnViewChangeListener() {
			public void OnViewChange(int position) {
				lin_select.removeAllViews();
				for (int index = 0; index < Constants.Dialog_SJ_Num
						&& Constants.Dialog_SJ_Num > 1; index++) {
					ImageView imageview = new ImageView(This_Context);
					imageview.setPadding(3, 3, 3, 3);
					if (index == position) {
						imageview
								.setImageResource(R.drawable.brown_shelf_circle_selected);
					} else {
						imageview
								.setImageResource(R.drawable.brown_shelf_circle);
					}
					lin_select.addView(imageview, index);
				}
			}
		});

		/*
		 * ---------- 添加ScrollLayout中的列表---------------
		 */
		int booknum = infos.size();
		// 8本书为一屏
		if (booknum % 8 == 0) {
			// The count rounds up: 17 books give 17/8 + 1 = 3 pages with one book on the last, 16
			// give two full pages, and zero books give no pages.
			Constants.Dialog_SJ_Num = booknum / 8;
		} else {
			Constants.Dialog_SJ_Num = booknum / 8 + 1;
		}

		for (int i = 0; i < Constants.Dialog_SJ_Num; i++) { // 添加到ScrollLayout中
			LinearLayout linearLayoutpage = new LinearLayout(This_Context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			linearLayoutpage.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			GridView gv = new GridView(This_Context);
			gv.setGravity(Gravity.CENTER_HORIZONTAL);
			gv.setLayoutParams(lp);
			gv.setVerticalSpacing((int) This_Context.getResources()
					.getDimension(R.dimen.Dialog_Ga_Padding));
			gv.setNumColumns(4);
			// 如果是最后一屏
			if ((i + 1) == Constants.Dialog_SJ_Num) {
				// A remainder of 0 means the last page is full, so 8 is used.
				int y = booknum % 8;
				// 如果是8本整数倍
				if (y == 0)
					y = 8;
				gv.setAdapter(new ImgAdapterForGrid_Dialog(i, y, This_Context,
						infos, gv, asyncImageLoader));
				gv.setOnItemClickListener(new Book_GridViewListener(i, infos,
						8));
			} else { // 否则8个一页
				gv.setAdapter(new ImgAdapterForGrid_Dialog(i, 8, This_Context,
						infos, gv, asyncImageLoader));
				gv.setOnItemClickListener(new Book_GridViewListener(i, infos,
						8));
			}
			linearLayoutpage.addView(gv);
			scroll_dailog.addView(linearLayoutpage, i);
		}

		// 向列表中添加 list_select

		for (int index = 0; index < Constants.Dialog_SJ_Num
				&& Constants.Dialog_SJ_Num > 1; index++) {
			// Draws the first set of dots with page 0 selected, only when there is more than one
			// page.
			ImageView imageview = new ImageView(This_Context);
			imageview.setPadding(3, 3, 3, 3);
			if (index == 0) {
				imageview.setImageResource(R.drawable.brown_shelf_circle_selected);
			} else {
				imageview.setImageResource(R.drawable.brown_shelf_circle);
			}

			lin_select.addView(imageview, index);
		}

		dialog_showgrid.setContentView(view);
		Window window = dialog_showgrid.getWindow();
		window.setGravity(Gravity.CENTER);
		dialog_showgrid.show();

	}

	/**
	 * Shared by the bottom shelf (pagenum 12) and the grid dialog (pagenum 8). The list index is
	 * i*pagenum + position, so dialog page 2, position 5 gives 21. Any open grid dialog is closed
	 * first; purchase state is then checked as in BookOnClickListeener before the details popup
	 * opens.
	 */
	class Book_GridViewListener implements OnItemClickListener {
		private int i;
		private List<BookInfo> infos;
		private int pagenum;

		public Book_GridViewListener(int i, List<BookInfo> infos, int pagenum) {
			this.i = i;
			this.infos = infos;
			this.pagenum = pagenum;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			if (dialog_showgrid != null && dialog_showgrid.isShowing()) {
				dialog_showgrid.dismiss();
			}
			// 获取用户点击的是哪本书
			final BookInfo info = infos.get(i * pagenum + position);
			if (Constants.OnlineState && nwu.hasNetWork()) {
				pd.show();
				Handler handler=new Handler()
				{
					public void handleMessage(Message msg) 
					{
						pd.dismiss();
						if (msg.what==1)
						{
							if (GetAllBuyBook.bookinfo.contains(info.getId()))
							{
								showJSView(info, true);
							}else
							{
								showJSView(info, false);	
							}
						}else
						{
							showJSView(info, false);	
						}
						super.handleMessage(msg);
					}
					
				};
				new Thread(new GetAllBuyBook(Constants.Info_User.getEmail(),handler))
						.start();
			} else {
				showJSView(info, false);
			}
		}

	}

	/* --------------------底部杂志和书籍标题栏-------------------------- */
	private void changeChouTi(final List<BookTypeInfo> infos, final int mode) {
		// Replaces the tab row with one tab per BookTypeInfo, each a quarter of the screen wide.
		// The first tab gets the highlight colour to match the shelf built from category 0. In
		// mode 1 a tab shows its getInfos issue list; in mode 2 its getInfos_book list.
		if (lin_type_bom.getChildCount() > 0) {
			lin_type_bom.removeAllViews();
		}
		final int typenum = infos.size(); // 类型的个数
		for (int i = 0; i < typenum; i++) {
			final BookTypeInfo info = infos.get(i);
			String name = info.getName(); // 获取类型名
			TextView textview = new TextView(This_Context); // 创建TextView
			textview.setLayoutParams(new LayoutParams(
					WelcomeActivity.streenWidth / 4, LayoutParams.WRAP_CONTENT));
			textview.setPadding(0, 5, 0, 5);
			textview.setGravity(Gravity.CENTER);
			textview.setText(name.trim());
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Basic_TextSize));
			if (i == 0) {
				textview.setTextColor(getResources().getColor(R.color.font_yellow));
			} else {
				textview.setTextColor(Color.WHITE);
			}
			final int index = i;
			textview.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							TextView txt;
							// Tabs are recoloured by position, so tab j must be child j of
							// lin_type_bom.
							for (int j = 0; j < typenum; j++) {
								txt = (TextView) lin_type_bom.getChildAt(j);
								if (j == index) {
									txt.setTextColor(getResources().getColor(R.color.font_yellow));
								} else {
									txt.setTextColor(Color.WHITE);
								}
							}
							sl_bom.removeAllViews();
							if (mode == 1) // 杂志
							{

								List<IssueInfo> infos_ = infos
										.get(index).getInfos();
								// The tab index becomes the type used by grid taps, and
								// handler_griddialog later uses it as an index into Info_ZaZhi.
								addContentToBomSJ(infos_, index);
							} else if (mode == 2) // 单本书籍
							{
								List<BookInfo> infos_ = infos
										.get(index).getInfos_book();
								addContentToBomSJ_(infos_);
							}
						}
					});
			lin_type_bom.addView(textview, i);
		}
	}

	/* ------------------底部书本选择View------------- */
	private void getSelectShuJiaView(int select) {
		// Draws one dot per page from Constants.Bottom_SJ_Num, with the dot at select marked.
		// Called with 0 after a rebuild and with the new page from OnViewChange.
		if (selectView_bom.getChildCount() > 0) {
			selectView_bom.removeAllViews();
		}

		for (int index = 0; index < Constants.Bottom_SJ_Num; index++) {
			ImageView imageview = new ImageView(This_Context);
			imageview.setPadding(3, 3, 3, 3);
			if (index == select) {
				imageview.setImageResource(R.drawable.brown_shelf_circle_selected);
			} else {
				imageview.setImageResource(R.drawable.brown_shelf_circle);
			}
			selectView_bom.addView(imageview, index);
		}
	}

	/**
	 * -------------------------图书介绍-----------------------
	 */
	protected void showJSView(final BookInfo info, boolean IsBuy) {
		// Builds the details popup for one book. Three flags decide its buttons: free, IsBuy from
		// the caller, and islive, which is true when the id is found in reader_shujia. The buy
		// button gets one label when free or bought, and a different label when the book is on the
		// shelf; the shelf label wins because it is set last.
		final Dialog dialog_choicesp = new Dialog(This_Context, R.style.dialog); // 创建对话款类
		String price_str = info.getPrice().trim();
		final boolean free;
		// Only the exact text 0.00 counts as free. The same text is parsed as a double for the
		// charge and the price label, so a price of 12.50 is shown as 12.5.
		if (price_str.equals("0.00")) {
			free = true; // free 是否是免费值
		} else {
			free = false;
		}
		final double money = Double.valueOf(price_str); // 书籍金额

		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.showbookitem, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_showbook_close);
		ImageView img = (ImageView) view.findViewById(R.id.bookdialog_img); // 图片
		TextView name = (TextView) view.findViewById(R.id.bookdialog_name); // 名字
		TextView kan = (TextView) view.findViewById(R.id.bookdialog_kan); // 卷号
		TextView price = (TextView) view.findViewById(R.id.bookdialog_price); // 价格

		TextView miaoshu = (TextView) view.findViewById(R.id.bookdiglog_miaoshu);// 描述
		final String id = info.getId(); // 书籍ID
		final boolean islive = bookIsLive(id);
		Button shiyue = (Button) view.findViewById(R.id.bookdialog_shiyue); // 试阅
		Button buy = (Button) view.findViewById(R.id.bookdialog_buy); // 购买
		if (free || IsBuy==true) {
			buy.setText("\u4e0b\u8f7d");
		}
		if (islive) {
			buy.setText("\u9605\u8bfb");
		}

		// getType has to be a numeric string; Integer.valueOf throws on anything else before the
		// popup is shown.
		final int type = Integer.valueOf(info.getType());
		final String bookname = info.getName();
		
		// When the book is free, on the shelf or bought, the preview button is blanked and gets no
		// listener.
		if (free|| islive ||IsBuy) {   //如果是免费的， 已经添加到了书架或者已经购买，试阅不可用
			shiyue.setBackgroundDrawable(null);
			shiyue.setText("");
		} else  {
			shiyue.setOnClickListener(new OnClickListener() { // 试阅
						@Override
						public void onClick(View v) {

							// Preview works only for types 5, 2 and 3; other types get a toast.
							// The book is stored in Constants.Info_ShiYue so handler_shiyue knows
							// which book to open at 100 percent.
							if (type == 5 || type == 2 || type == 3) {
								if (netWorkUtil.hasNetWork()) {
									Constants.Info_ShiYue = info;
										dialog_choicesp.dismiss();
									pd_JD=new ProgressDialog(This_Context);
									pd_JD.setCanceledOnTouchOutside(false);
									pd_JD.setMax(100);
									pd_JD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pd_JD.setTitle("\u52a0\u8f7d\u4e2d");
									pd_JD.setProgress(1);
									
									// Cancelling the progress dialog clears Constants.SHiYueState,
									// which is set to true just before the download starts, and
									// resets the progress bar.
									pd_JD.setOnCancelListener(new OnCancelListener() {
										public void onCancel(DialogInterface arg0) {
											Constants.SHiYueState=false;
											pd_JD.setProgress(0);
										}
									});
									pd_JD.show();
									Constants.SHiYueState = true;
									try {
										// Asks for 15 pages, and handler_shiyue passes the same 15
										// to the reader as pagenum, so the two numbers must stay
										// in step. An exception here only shows the network toast.
										DownloadBook.download_item_shiyue(id, 15,
												handler_shiyue, type,This_Context,0);
									} catch (Exception e) {
										toastUtil.showDefultToast(getString(R.string.network_fail));						
										e.printStackTrace();
									}
								} else {
									toastUtil.showDefultToast(getString(R.string.network_fail));
								}
							} else {
								toastUtil.showDefultToast("\u8be5\u4e66\u7c4d\u4e0d\u652f\u6301\u8bd5\u9605\uff01");
							}

							
						}
					});

		}

		buy.setOnClickListener(new OnClickListener() { // 购买

					@Override
					public void onClick(View v) {
						// Free books need no login. A book already on the shelf just opens
						// ShuJiaActivity. Otherwise a new entry is allowed only while
						// Constants.wating holds fewer than three items; at three or more, a toast
						// is shown instead.
						if (Constants.OnlineState || free) {
							if (islive) // 有书了
							{
								Intent intent = new Intent();
								intent.setClass(MainActivity.this,
										ShuJiaActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else { // 没有书，看多少是等待中书籍个数
								if (Constants.wating.size() < 3) {
									dialog_choicesp.dismiss(); // 关闭对话框
									String booktype = info.getType(); // 书籍类型

									String json;
									// Type 1 books start with a JSON bookmark, and all others with
									// the marker img. The value is stored in the mark column of
									// the shelf row.
									if (booktype.equals("1")) {
										json = "{'markNum':'0'}";
									} else {
										json = "img";
									}

									int page = Integer.valueOf(info
											.getPagenum()); // 页数
									String imageUrl = info.getIconurl();
									String iconpath = "";
									if (imageUrl != null
											&& imageUrl.length() != 0) {
										// The icon path is the last path segment of the icon url
										// minus its final four characters, placed under
										// Constants.IconPath: .../covers/abc.jpg becomes
										// IconPath/abc. The popup's own image below uses the same
										// derivation, so the two must match.
										iconpath = imageUrl.substring(imageUrl
												.lastIndexOf("/") + 1,
												imageUrl.length() - 4);
									}
									iconpath = Constants.IconPath + "/"
											+ iconpath;

									final String iconpath_final = iconpath;
									// For a paid book, PayThread fetches the balance first. On
									// what 1, a balance strictly above the price is charged
									// through PayMoneyThread, so a balance of 10.00 against a
									// 10.00 book goes to AlixPay instead. On what 0, AlixPay is
									// used with the saved username.
									if (!free && !IsBuy) {
										// 先获取账户余额，余额超过书价则直接扣费，否则开启支付宝接口
										pd.show();
										Handler handler_koufei = new Handler() {
											public void handleMessage(
													android.os.Message msg) {
												if (msg.what == 1) { // 如果能够获取到账户余额
													double mymoney = Double
															.valueOf(Constants.Info_User
																	.getMoney());
													if (mymoney>money) { // 如果账户余额超过这本书的金额,则开始扣费
														PayMoneyThread pmt = new PayMoneyThread();
														pmt.pay(db,
																MainActivity.this,
																Constants.Info_User.getEmail(),
																pd,
																bookname,
																id,
																iconpath_final,
																booktype, json,
																page, money,
																toastUtil);
													} else {
														pd.dismiss();
														AlixPay alixpay = new AlixPay(
																MainActivity.this,
																db);
														alixpay.pay(
																bookname,
																id,
																iconpath_final,
																booktype,
																json,
																page,
																money,
																myPreference
																		.readString(
																				"username",
																				""));
													}

												} else if (msg.what == 0) { // 无法获取账户余额
													pd.dismiss();
													AlixPay alixpay = new AlixPay(
															MainActivity.this,
															db);
													alixpay.pay(bookname, id,
															iconpath_final,
															booktype, json, page,
															money, myPreference
																	.readString(
																			"username",
																			""));
												}
												super.handleMessage(msg);
											};
										};
										new Thread(new PayThread(handler_koufei,Constants.Info_User.getEmail())).start();

									} else// 免费或已购买的直接添加到书架
									{
										// Free or bought books go straight into reader_shujia with
										// starting values: last 1/0.00f, chapter no, percent 0 out
										// of the page count, and the page count itself. bookIsLive
										// then finds the book the next time the popup opens.
										String sql = "insert into reader_shujia(name,bookid,iconpath,type,mark,last,chapter,percent,pagenum) values(?,?,?,?,?,?,?,?,?)";
										db.execSQL(sql, new Object[] {
												bookname,
												id,
												iconpath,
												booktype,
												json,
												"1/0.00f",
												"no",
												"0/" + page,
												page });
										Intent intent = new Intent();
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										intent.setClass(MainActivity.this,
												ShuJiaActivity.class);
										startActivity(intent);
									}

								} else {
									toastUtil.showDefultToast("\u5df2\u7ecf\u6709\u8bb8\u591a\u4e66\u7c4d\u6b63\u5728\u7b49\u5f85\u4e0b\u8f7d\uff01");
								}
							}
						} else {
							toastUtil.showDefultToast("\u8bf7\u5148\u767b\u5f55\uff01");
						}
					}
				});
		// 设置各项参数
		String imageUrl = info.getIconurl();
		String fileName = "";
		if (imageUrl != null && imageUrl.length() != 0) {
			fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,
					imageUrl.length() - 4);
		}
		fileName = Constants.IconPath + "/" + fileName;
		// Reads the cover from the SD path built the same way as iconpath above.
		Bitmap bm = BitmapUtil.readBitMapForSD(fileName, 1);
		img.setImageBitmap(bm);

		String str_name = info.getName();
		try {
			// Splits the title at brackets: Abc(12) shows Abc as the name and 12 in kan, and
			// titles with book-title marks are split the same way. Any substring error is printed,
			// and the rest of the popup is still filled in.
			if (str_name.contains("(") && str_name.contains(")")) {
				name.setText(str_name.substring(0, str_name.lastIndexOf("(")));
				kan.setText(str_name.substring(str_name.indexOf("(") + 1, str_name.lastIndexOf(")")));
			} else if (str_name.contains("《") && str_name.contains("》")) {
				name.setText(str_name.substring(0, str_name.lastIndexOf("《")));
				kan.setText(str_name.substring(
						str_name.indexOf("《") + 1, str_name.lastIndexOf("》")));
			} else {
				name.setText(str_name.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 设置价格
		if (free)
			price.setText("\u4ef7\u683c\uff1a\u514d\u8d39");
		else
			price.setText("\u4ef7\u683c\uff1a" + money + "\uffe5");
		// Bought or on the shelf replaces the price label set just above.
		if (IsBuy || islive) {
			price.setText("\u4ef7\u683c\uff1a\u5df2\u8d2d\u4e70");
		}

		try {
			// A null description throws on trim, and the fixed fallback text is shown instead.
			miaoshu.setText(info.getDescription().trim());
		} catch (Exception e1) {
			miaoshu.setText("\u6682\u65e0\u7b80\u4ecb\u3002");
		}
		// 设置关闭按钮
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
			}
		});

		// 设置弹出属性
		dialog_choicesp.setContentView(view);
		Window window = dialog_choicesp.getWindow();
		window.setGravity(Gravity.CENTER);
		dialog_choicesp.show();
	}

	/**
	 * Scans every row of reader_shujia, comparing the third column with the id. The cursor is
	 * closed on both the match path and the miss path.
	 */
	private boolean bookIsLive(String id) {
		String sql = "select * from reader_shujia"; // 正常用户用于判断是否已经购买
		Cursor cusor = db.query(sql, null);
		while (cusor.moveToNext()) {
			if (id.equals(cusor.getString(2))) {
				cusor.close();
				return true;
			}
		}
		cusor.close();
		return false;
	}

	// -----------------------关于---------------------------------------
	/**
	 * 关于我们弹出框
	 */
	protected void showAboutDialog() {
		final Dialog dialog = new Dialog(this,
				R.style.dialog);
		View view = LayoutInflater.from(
				MainActivity.this).inflate(
				R.layout.about, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.about_close);
		close.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * 注销
	 */
	protected void showZhuXiaoView(boolean net) {
		// The account popup shows the number of local shelf rows, the user name and, when net is
		// true, the balance from Constants.Info_User. Info_User must be non-null when this is
		// called. Logging out only clears OnlineState and Info_User in memory; the saved username
		// and password stay in MyPreference.
		final Dialog dialog_choicesp = new Dialog(This_Context, R.style.dialog); // 创建对话款类

		// 首先得到本地数据
		String sql = "select * from reader_shujia";
		Cursor cusor = db.query(sql, null);

		int readbooknum = cusor.getCount();
		cusor.close();

		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.zhuxiao_dialog, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_zhuxiao_close);
		TextView user = (TextView) view.findViewById(R.id.zhuxiao_txt_user); // 用户名
		TextView time = (TextView) view.findViewById(R.id.zhuxiao_txt_time); // 账户余额
		Button zhuxiao = (Button) view.findViewById(R.id.zhuxiao_go); // 注销按钮
		ImageView message = (ImageView) view.findViewById(R.id.zhuxiao_message);
		ImageView sina = (ImageView) view.findViewById(R.id.zhuxiao_sina);
		ImageView tx = (ImageView) view.findViewById(R.id.zhuxiao_tx);
		TextView readnum = (TextView) view
				.findViewById(R.id.zhuxiao_local_zazhi);
		TextView readserver = (TextView) view
				.findViewById(R.id.zhuxiao_all_zazhi);

		readserver.setText("\u9605\u89c8\u5ba4\u5f53\u524d\u5728\u67b6\u6742\u5fd75289\u672c");
		readnum.setText("\u60a8\u76ee\u524d\u6b63\u5728\u9605\u8bfb" + readbooknum + "\u672c");

		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				// ACTION_SENDTO with a bare mailto: hands the share subject and text to a mail app
				// without a recipient.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"\u6469\u6839\u4e66\u9662--Android\u7cfb\u7edf\u4e0a\u6700\u597d\u7684\u9605\u8bfb\u8f6f\u4ef6");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
				startActivity(intent);
			}
		});
		sina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				shareUtil.shareStrToSina(getString(R.string.share_content));
			}
		});
		tx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				shareUtil.shareStrToTX(getString(R.string.share_content));
			}
		});
		zhuxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				Constants.OnlineState=false;
				Constants.Info_User=null;
			}
		});
		
		user.setText(Constants.Info_User.getUsername());
		if (net) {
			time.setText("\u60a8\u7684\u8d26\u6237\u4f59\u989d\u8fd8\u6709\uffe5" + Constants.Info_User.getMoney());
		} else {
			time.setText("\u7f51\u7edc\u5f02\u5e38\uff0c\u8d26\u6237\u4f59\u989d\u672a\u77e5\u3002");
		}

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
			}
		});

		// 设置弹出属性
		dialog_choicesp.setContentView(view);
		Window window = dialog_choicesp.getWindow();
		window.setGravity(Gravity.CENTER);
		dialog_choicesp.show();
		
	}

	/**
	 * 登录
	 */
	protected void showLoginView() {

		// Turns off search focus, then builds a new login dialog into dialog_login, which
		// handler_login and handler_register dismiss on success.
		search_edit.setFocusable(false);

		dialog_login = new Dialog(This_Context, R.style.dialog); // 创建对话款类

		// 首先得到本地数据
		String sql = "select * from reader_shujia";
		Cursor cusor = db.query(sql, null);

		int readbooknum = cusor.getCount();
		cusor.close();

		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.login_dialog, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_login_close);
		Button register = (Button) view.findViewById(R.id.button_register);
		ImageView message = (ImageView) view.findViewById(R.id.share_message); // 短信
		ImageView sina = (ImageView) view.findViewById(R.id.share_sina); // 新浪微博
		ImageView tx = (ImageView) view.findViewById(R.id.share_tx); // 腾讯微博
		TextView readnum = (TextView) view.findViewById(R.id.login_readnum);
		TextView readserver = (TextView) view
				.findViewById(R.id.login_readserver);

		readserver.setText("\u9605\u89c8\u5ba4\u5f53\u524d\u5728\u67b6\u6742\u5fd75289\u672c");
		readnum.setText("\u60a8\u76ee\u524d\u6b63\u5728\u9605\u8bfb" + readbooknum + "\u672c");

		login = (Button) view.findViewById(R.id.button_login);
		final EditText edit_user = (EditText) view
				.findViewById(R.id.login_edit_user);
		final EditText edit_pass = (EditText) view
				.findViewById(R.id.login_edit_pass);

		// 默认用户名和密码
		final String user_str = myPreference.readString("username", "");
		edit_user.setText(user_str);
		// Username and password are prefilled from MyPreference. A saved username is fully
		// selected so typing replaces it.
		if (user_str != null && !user_str.equals(""))
			edit_user.setSelection(0, user_str.length());
		edit_pass.setText(myPreference.readString("password", ""));
		register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog_login.dismiss();
				showRegisteView();
			}
		});
		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
				closeInput();
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"\u6469\u6839\u4e66\u9662--Android\u7cfb\u7edf\u4e0a\u6700\u597d\u7684\u9605\u8bfb\u8f6f\u4ef6");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_content));
				startActivity(intent);
			}
		});
		sina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
				closeInput();
				shareUtil.shareStrToSina(getString(R.string.share_content));
			}
		});
		tx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
				closeInput();
				shareUtil.shareStrToTX(getString(R.string.share_content));
			}
		});

		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证用户名密码是否为空
				final String name = edit_user.getText().toString();
				final String pass = edit_pass.getText().toString();
				if (name == null || name.equals("")) {
					edit_user.setError("\u8bf7\u8f93\u5165\u7528\u6237\u540d!");
					edit_user.requestFocus();
					return;
				}

				if (pass == null || pass.equals("")) {
					edit_pass.setError("\u8bf7\u8f93\u5165\u5bc6\u7801!");
					edit_pass
							.requestFocus();
					return;
				}

				// The credentials are saved before the result is known. The button stays disabled
				// until handler_login resets its label and clickability.
				login.setText("\u767b\u5f55\u4e2d...");
				login.setClickable(false);
				myPreference.write("username", name);
				myPreference.write("password", pass);
				new Thread(new LoginThread(handler_login, This_Context, name,
						pass)).start();

			}
		});

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
			}
		});

		// 设置弹出属性
		dialog_login.setContentView(view);
		dialog_login.getWindow().setGravity(Gravity.CENTER);
		dialog_login.show();
	}

	private void closeInput() {
	}

	/**
	 * 注册
	 */
	protected void showRegisteView() {

		search_edit.setFocusable(false);

		dialog_register = new Dialog(This_Context, R.style.dialog); // 创建对话款类

		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.register_dialog, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_register_close);
		final EditText edit_email = (EditText) view
				.findViewById(R.id.register_email);
		final EditText edit_pass = (EditText) view
				.findViewById(R.id.register_pass);
		final EditText edit_passt = (EditText) view
				.findViewById(R.id.register_passt);
		register = (Button) view.findViewById(R.id.register_go);

		register.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 验证输入是否完整且两次密码一致
				String email = edit_email.getText().toString();
				String pass = edit_pass.getText().toString();
				String passt = edit_passt.getText().toString();
				// Any empty field, or two different passwords, stops with a toast before any
				// thread starts.
				if (email == null || email.equals("") || pass == null
						|| pass.equals("") || passt == null || passt.equals("")) {
					toastUtil.showDefultToast("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f!");
					return;
				}

				if (!pass.equals(passt)) {
					toastUtil.showDefultToast("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4!");
					return;
				}

				// Disabled until handler_register restores the button on any reply.
				register.setText("\u6ce8\u518c\u4e2d..");
				register.setClickable(false);
				// 开始注册
				new Thread(new RegisterThread(handler_register, This_Context,
						email, pass)).start();
			}

		});

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_register.dismiss();
				closeInput();
			}
		});

		// 设置弹出属性
		dialog_register.setContentView(view);
		dialog_register.getWindow().setGravity(Gravity.CENTER);
		dialog_register.show();
	}

	/*----------以下开始定位操作------------*/
	@Override
	public void OnViewChange(int position) {
		// Called by sl_bom on a page change, so the dots follow the visible page.
		getSelectShuJiaView(position);
	}

	/* ----------------退出--- */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by a confirm dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirm finishes the activity and then ends the process with System.exit(0). The neutral
	 * button only closes the dialog.
	 */
	private void close() {
		AlertDialog.Builder builder = new AlertDialog.Builder(This_Context);
		builder.setTitle(getString(R.string.msg));
		builder.setMessage(getString(R.string.tuichu_msg));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						System.exit(0);
					}
				});
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/*
	 * 
	 * ------------------------------------------------ 线程 加载数据
	 */
	/**
	 * 初始数据加载
	 */
	private int Thread_num = 1;
	/**
	 * Counters for the start-up loads: Thread_num is the number of expected replies, and the other
	 * three count successes, ends and failures. onResume sets them and handler_info_ok reads them.
	 */
	private int Thread_Ok_Num = 0; // 成功的线程个数
	private int Thread_End_Num = 0; // 已结束的线程个数
	private int Thread_Fail_Num = 0; // 失败线程个数
	private static boolean All_Info_Ok = false; // 总信息是否加载完全

	/**
	 * Counts each reply, and when the end count reaches Thread_num it dismisses pd. Only if every
	 * reply was what 1 does it rebuild the strip from Info_New and the shelf and tabs from
	 * magazine category 0. With mixed results, the toast appears only if some reply was what 0.
	 */
	Handler handler_info_ok = new Handler() {
		public void handleMessage(Message msg) {
			System.out.println("Thread_num"+Thread_num);
			Thread_End_Num++;
			/*
			 * 如果成功，成功线程个数+1，如果不成功，则失败个数+1
			 */
			if (msg.what == 1) { // 成功
				Thread_Ok_Num++;
			} else if (msg.what == 0) {
				Thread_Fail_Num++;
			}
			System.out.println("Thread_End_Num"+Thread_End_Num);
			if (Thread_End_Num == Thread_num) { // 如果所有的线程执行完毕
				// 如果都成功，更新界面
				pd.dismiss();
				if (Thread_Ok_Num == Thread_num) {
					gallery_top.removeAllViews();
					changTopGallery(Constants.Info_New);
					addContentToBomSJ(Constants.Info_ZaZhi.get(0).getInfos(), 0);
					changeChouTi(Constants.Info_ZaZhi, 1);

				} else if (Thread_Fail_Num != 0) {
					toastUtil.showDefultToast(getString(R.string.network_fail));
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * New
	 */
	Handler handler_new = new Handler() {
		// On what 1 it does the same switch to the new list as TopAndNewListener; on what 0 it
		// shows the network toast.
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				main_img_new_arrow.setVisibility(View.VISIBLE);
				main_img_top_arrow.setVisibility(View.GONE);
				main_img_top.setImageResource(R.drawable.top);
				main_img_new.setImageResource(R.drawable.new_h);
				gallery_top.removeAllViews();
				changTopGallery(Constants.Info_New);
			} else if (msg.what == 0) {
				toastUtil.showDefultToast(getString(R.string.network_yic));
			}

			super.handleMessage(msg);
		};
	};

	/**
	 * TOP
	 */
	Handler handler_top = new Handler() {
		// On what 1 it does the same switch to the top list as TopAndNewListener; on what 0 it
		// shows the network toast.
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {

				main_img_new_arrow.setVisibility(View.GONE);
				main_img_top_arrow.setVisibility(View.VISIBLE);
				main_img_top.setImageResource(R.drawable.top_h);
				main_img_new.setImageResource(R.drawable.newbook);
				gallery_top.removeAllViews();
				changTopGallery(Constants.Info_Top);

			} else if (msg.what == 0) {
				toastUtil.showDefultToast(getString(R.string.network_yic));
			}

			super.handleMessage(msg);
		};
	};

	/**
	 * 搜索
	 */
	Handler handler_search = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				// Results are read from Constants.Info_Seach. An empty list gives a toast;
				// otherwise the grid dialog opens, titled with key.
				if (Constants.Info_Seach.size() == 0) {

					toastUtil.showDefultToast("\u641c\u7d22\u7ed3\u675f\uff0c\u6ca1\u6709\u7ed3\u679c\uff01");
				} else {
					showGridDialog(Constants.Info_Seach, key);
				}
			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail));
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 图书
	 */
	Handler handler_tushu = new Handler() {
		// menu_type_choice still holds the previous tab when this runs, so choiceTuShu rebuilds
		// the shelf with the list just fetched.
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {

				choiceTuShu();

			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail));
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 杂志
	 */
	Handler handler_zazhi = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				choiceZaZhi();
			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail));
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 免费
	 */
	Handler handler_free = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				choiceFree(); // 选择项目相同
			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail));
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 漫画
	 */
	Handler handler_manhua = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				choiceManHua();
			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail));
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 点击之后信息
	 */
	Handler handler_griddialog = new Handler() {
		// Reads the issue back from the griddialog fields, using the type as an index into
		// Info_ZaZhi and the id as a position in its issue list, then opens that issue's book
		// list. The -1 starting values mean no tap has been recorded yet, and then nothing opens.
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (msg.what == 1) {
				if (griddialog_type != -1 && griddialog_id != -1) {
					IssueInfo info = Constants.Info_ZaZhi.get(griddialog_type)
							.getInfos().get(griddialog_id);
					String name = info.getName().trim();
					showGridDialog(info.getInfos_book(), name);
				}
			} else {
				toastUtil.showDefultToast(getString(R.string.network_fail)); // 提示信息跟新失败

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Written by BookType_GridViewListener and read by handler_griddialog; they hold only the
	 * latest tap.
	 */
	private int griddialog_type = -1;
	private int griddialog_id = -1;

	// -----------------------------------试阅---------------------
	Handler handler_shiyue = new Handler() {
		// msg.obj is either NO, which closes the progress dialog and shows a toast, or a fraction:
		// 0.5 gives 50 percent. Only an exact 1.0 reaches 100. The reader then opens with the path
		// SD_BookPath + id + / + id + _, 15 pages, and the id and type from Constants.Info_ShiYue.
		public void handleMessage(Message msg) {
			String str_obj = (String) msg.obj;
			if (str_obj.equals("NO")) {
				pd_JD.dismiss();
				toastUtil.showDefultToast(getString(R.string.network_yic));
			} else {
				double num = Double.valueOf(str_obj);
				int percent = (int) (num * 100);
				pd_JD.setProgress(percent);
				if (percent == 100) {
					pd_JD.dismiss();
					String id = Constants.Info_ShiYue.getId();
					int type = Integer.valueOf(Constants.Info_ShiYue.getType());
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("bookpath", Constants.SD_BookPath + id
							+ "/" + id + "_");
					intent.putExtra("pagenum", 15);
					intent.putExtra("bookid", id);
					intent.putExtra("type", type);
					intent.setClass(This_Context, ImageReadingActivity.class);
					startActivity(intent);

				}
			}
			super.handleMessage(msg);
		};
	};

	/*----------------------抽离出的登录----------------------*/
	Handler handler_register = new Handler() {
		// Restores the button first, then branches on the code. 1 shows a toast and closes the
		// register dialog; 2, 0, 3 and 4 show toasts. 11 marks the user online and closes the
		// login dialog; 12 and 10 show toasts; any other code shows a generic toast.
		public void handleMessage(android.os.Message msg) {
			register.setText("\u63d0\u4ea4");
			register.setClickable(true);
			if (msg.what == 1) {
				toastUtil.showDefultToast("\u6ce8\u518c\u6210\u529f!\u81ea\u52a8\u767b\u9646\u4e2d\uff01"); // 注册成功
																							
				dialog_register.dismiss();
				closeInput();
			} else if (msg.what == 2) {
				toastUtil.showDefultToast("\u6ce8\u518c\u5931\u8d25\uff01"); // 注册失败

			} else if (msg.what == 0) {
				toastUtil.showDefultToast(getString(R.string.network_fail)); // 提示信息跟新失败

			} else if (msg.what == 3) {
				toastUtil.showDefultToast("\u673a\u5668\u53f7\u5df2\u7ecf\u88ab\u6ce8\u518c!"); // 机器号已经被注册
			} else if (msg.what == 4) {
				toastUtil.showDefultToast("\u6ce8\u518c\u90ae\u7bb1\u5df2\u5b58\u5728!"); // 注册邮箱已存在

			}else if (msg.what == 11) {
				Constants.OnlineState = true;
				if (dialog_login!=null||dialog_login.isShowing()) {
					dialog_login.dismiss();
					closeInput();
				}
				toastUtil.showDefultToast("\u767b\u5f55\u6210\u529f!"); // 登录成功

			} else if (msg.what == 12) {
				toastUtil.showDefultToast("\u767b\u5f55\u5931\u8d25\uff0c\u7528\u6237\u540d\u6216\u8005\u5bc6\u7801\u4e0d\u5bf9!"); // 登录失败

			} else if (msg.what == 10) {
				toastUtil.showDefultToast(getString(R.string.network_fail)); // 提示信息跟新失败

			} else {
				toastUtil.showDefultToast("\u7528\u6237\u5f02\u5e38!"); // 用户异常
			}
			super.handleMessage(msg);
		};
	};

	Handler handler_login = new Handler() {
		// Restores the button first. On what 1 only OnlineState is set and the login dialog is
		// closed; what 2, what 0 and other codes show toasts.
		public void handleMessage(android.os.Message msg) {
			login.setText("\u767b\u5f55");
			login.setClickable(true);
			if (msg.what == 1) {
				Constants.OnlineState = true;
				if (dialog_login!=null||dialog_login.isShowing()) {
					dialog_login.dismiss();
					closeInput();
				}
			} else if (msg.what == 2) {
				toastUtil.showDefultToast("\u767b\u5f55\u5931\u8d25\uff0c\u7528\u6237\u540d\u6216\u8005\u5bc6\u7801\u4e0d\u5bf9!"); // 登录失败

			} else if (msg.what == 0) {
				toastUtil.showDefultToast(getString(R.string.network_fail)); // 提示信息跟新失败

			} else {
				toastUtil.showDefultToast("\u7528\u6237\u5f02\u5e38!"); // 用户异常
			}
			super.handleMessage(msg);

		};
	};

	// 清理数据库工作
	protected void onDestroy() {
		// Resets the counters and closes the shared static db, setting it to null for any code
		// that still reads MainActivity.db.
		Thread_Ok_Num = 0;
		Thread_End_Num = 0;
		Thread_Fail_Num = 0;
		if (db != null) {
			db.close();
			db = null;
		}
		System.gc();
		System.runFinalization();
		super.onDestroy();
	}

}
