/*
 * Shows the user's bookshelf as a grid built from every row of the reader_shujia table, and hosts
 * the login, registration and account dialogs reached from its top bar. Download progress for
 * shelf books comes back through handler_update_pd, which BookShelfAdapter receives; it moves the
 * matching progress bar and saves the percent to the table. Login, registration and balance
 * lookups run on background threads that report result codes to Handlers, which update the dialogs
 * on the main thread. Shared state lives in static Constants fields (OnlineState, Info_User,
 * ShelfSetState, YiChang), and MainActivity.db must already be open before init runs.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorribex.mogen.adapter.BookShelfAdapter;
import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.data.MyPreference;
import com.lorribex.mogen.thread.LoginThread;
import com.lorribex.mogen.thread.PayThread;
import com.lorribex.mogen.thread.RegisterThread;
import com.teltetra.util.NetWorkUtil;
import com.teltetra.util.ShareUtil;
import com.teltetra.util.ToastUtil;
import com.teltetra.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShuJiaActivity extends Activity implements OnClickListener {
	private Dialog dialog_login;
	private Dialog dialog_register;
	private Button login;
	private ProgressDialog pd;
	private DataBaseHelper db;
	private NetWorkUtil nwu;
	private MyPreference myPreference;
	private ToastUtil tu;
	private Button register;
	private ShareUtil wbu;
	private ImageView back, meun_login, menu_home, meun_set;
	/**
	 * Static, so it holds the grid of the most recently created instance; handler_update_pd
	 * searches it for progress bars by tag.
	 */
	private static MyGridView bookShelf;
	private BookShelfAdapter bsa;
	private List<BookInfo> infos;
	private Context This_Context = this;
	/**
	 * Expects message.obj as "value=bookid", where value is a fraction from 0 to 1 or "NO" when
	 * there is no network. Any failure, such as a bad format or no view with that tag (pb is then
	 * null), is caught and only printed.
	 */
	final Handler handler_update_pd = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			try {
				String str = (String) message.obj;
				String str_fens[] = str.split("=");
				String str_num = str_fens[0];
				String str_id = str_fens[1];
				// For "NO" the book id is removed from Constants.download, so the book no longer
				// counts as downloading.
				if (str_num.equals("NO")) {
					tu.showDefultToast(getString(R.string.network_yic));
					// 无网络时从下载列表中移除
					Constants.download.remove(str_id);
				} else {

					ProgressBar pb = (ProgressBar) bookShelf
							.findViewWithTag(str_id);
					// The cast truncates: "0.376=42" gives 37 and stores "37/100" for book 42, and
					// 0.999 gives 99, so only a value of exactly 1 reaches 100 and hides the bar.
					int percent = (int) (Double.valueOf(str_num) * 100);
					pb.setProgress(percent);
					String sql = "update reader_shujia set percent = ? where bookid = ?";
					db.execSQL(
							sql,
							new Object[] { percent + "/" + 100,
									str_id });
					if (percent == 100) {
						pb.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Result codes: 1 registered, 2 failed, 0 network failure, 3 device already registered, 4
	 * email already taken. Codes 11, 12 and 10 are handled like handler_login's 1, 2 and 0, and
	 * anything else is shown as a user error.
	 */
	Handler handler_register = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The button was disabled on submit, so every result re-enables it first; this relies
			// on showRegisteView having set the register field.
			register.setText("提交");
			register.setClickable(true);
			if (msg.what == 1) {
				tu.showDefultToast("注册成功!自动登陆中！");
				dialog_register.dismiss();
			} else if (msg.what == 2) {
				tu.showDefultToast("注册失败！");
			} else if (msg.what == 0) {
				tu.showDefultToast(getString(R.string.network_fail));
			} else if (msg.what == 3) {
				tu.showDefultToast("机器号已经被注册!");
			} else if (msg.what == 4) {
				tu.showDefultToast("注册邮箱已存在!");
			} else if (msg.what == 11) {
				Constants.OnlineState = true;
				if (dialog_login != null || dialog_login.isShowing()) {
					dialog_login.dismiss();
				}
				tu.showDefultToast("登录成功!");
			} else if (msg.what == 12) {
				tu.showDefultToast("登录失败，用户名或者密码不对!");
			} else if (msg.what == 10) {
				tu.showDefultToast(getString(R.string.network_fail));
			} else {
				tu.showDefultToast("用户异常!");
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Writes to whichever login button showLoginView created last; code 1 marks the user online
	 * and closes the login dialog without a toast.
	 */
	Handler handler_login = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			login.setText("登录");
			login.setClickable(true);
			if (msg.what == 1) {
				Constants.OnlineState = true;
				if (dialog_login != null || dialog_login.isShowing()) {
					dialog_login.dismiss();
				}
			} else if (msg.what == 2) {
				tu.showDefultToast("登录失败，用户名或者密码不对!");

			} else if (msg.what == 0) {
				tu.showDefultToast(getString(R.string.network_fail));
			} else {
				tu.showDefultToast("用户异常!");
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.shujia);
		init();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired so each visit to this screen is recorded
		// as a session.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Builds the progress dialog and helpers, then loads the shelf. The onClick handler for
	 * meun_set repeats the same read loop, so both copies must change together.
	 */
	private void init() {
		pd = new ProgressDialog(This_Context);
		pd.setTitle("请求中..");
		pd.setMessage("请稍后...");
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		nwu = new NetWorkUtil(This_Context);
		wbu = new ShareUtil(this);
		myPreference = new MyPreference(This_Context);
		tu = new ToastUtil(This_Context);
		// Borrows the database MainActivity opened; it is null if MainActivity has not set it.
		db = MainActivity.db;
		back = (ImageView) findViewById(R.id.shujia_back);
		back.setOnClickListener(this);
		menu_home = (ImageView) findViewById(R.id.shujia_home);
		menu_home.setOnClickListener(this);
		meun_login = (ImageView) findViewById(R.id.shujia_login);
		meun_login.setOnClickListener(this);
		meun_set = (ImageView) findViewById(R.id.shujia_set);
		meun_set.setOnClickListener(this);
		bookShelf = (MyGridView) findViewById(R.id.bookShelf);
		infos = new ArrayList<BookInfo>();
		String sql = "select * from reader_shujia";
		Cursor cusor = db.query(sql, null);
		while (cusor.moveToNext()) {
			BookInfo info = new BookInfo();
			// Columns are read by position: 1 name, 2 id, 3 icon path, 4 type, 8 download percent,
			// 9 page count, so a change to the table's column order breaks these reads.
			info.setName(cusor.getString(1));
			info.setType(cusor.getString(4));
			info.setId(cusor.getString(2));
			info.setIconpath(cusor.getString(3));
			info.setDownpercent(cusor.getString(8));
			info.setPagenum(cusor.getString(9));
			infos.add(info);
		}
		cusor.close();
		// 适配处理
		bsa = new BookShelfAdapter(This_Context, infos, handler_update_pd, db,
				bookShelf);
		bookShelf.setAdapter(bsa);
	}

	/**
	 * Clearing medo stops onDestroy from resetting Constants.YiChang, and clearing ShelfSetState
	 * keeps edit mode from carrying over to the next visit.
	 */
	private void goMainView() {
		medo = false;
		Constants.ShelfSetState = false;
		finish();
	}

	/**
	 * Builds a new dialog on each call, counting shelf rows for the "reading N books" text and
	 * filling in the last saved username and password.
	 */
	protected void showLoginView() {
		dialog_login = new Dialog(This_Context, R.style.dialog);
		String sql = "select * from reader_shujia";
		Cursor cusor = db.query(sql, null);
		int readbooknum = cusor.getCount();
		cusor.close();
		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.login_dialog, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_login_close);
		// This local button shadows the register field, which only showRegisteView sets and
		// handler_register uses.
		Button register = (Button) view.findViewById(R.id.button_register);
		ImageView message = (ImageView) view.findViewById(R.id.share_message);
		ImageView sina = (ImageView) view.findViewById(R.id.share_sina);
		ImageView tx = (ImageView) view.findViewById(R.id.share_tx);
		TextView readnum = (TextView) view.findViewById(R.id.login_readnum);
		TextView readserver = (TextView) view
				.findViewById(R.id.login_readserver);
		readserver.setText("阅览室当前在架杂志5289本");
		readnum.setText("您目前正在阅读" + readbooknum + "本");
		login = (Button) view.findViewById(R.id.button_login);
		EditText edit_user = (EditText) view.findViewById(R.id.login_edit_user);
		EditText edit_pass = (EditText) view.findViewById(R.id.login_edit_pass);

		String user_str = myPreference.readString("username", "");
		edit_user.setText(user_str);
		// An empty name gets no selection; otherwise the whole name is selected so typing replaces
		// it.
		if (user_str == null || user_str.equals("")) {
		} else {
			edit_user.setSelection(0, user_str.length());
		}
		edit_pass.setText(myPreference.readString("password", ""));
		// Closes the login dialog before opening the registration one, so only one is on screen.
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
				// ACTION_SENDTO with a bare mailto: URI lets the user pick a mail app, with a
				// fixed subject and the shared text as body.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:")); // only email apps should
														// handle this
				intent.putExtra(Intent.EXTRA_SUBJECT, "摩根书院--Android系统上最好的阅读软件");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
				startActivity(intent);
			}
		});
		sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
				wbu.shareStrToSina(getString(R.string.share_content));
			}
		});
		tx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
				wbu.shareStrToTX(getString(R.string.share_content));
			}
		});
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edit_user.getText().toString();
				String pass = edit_pass.getText().toString();
				// Empty fields get an inline error and focus, and no thread starts.
				if (name == null || name.equals("")) {
					edit_user.setError("请输入用户名!");
					edit_user.requestFocus();
				} else if (pass == null || pass.equals("")) {
					edit_pass.setError("请输入密码!");
					edit_pass.requestFocus();
				} else {
					login.setText("登录中...");
					login.setClickable(false);
					// The credentials are saved before the attempt, so they are filled in next
					// time even if login fails.
					myPreference.write("username", name);
					myPreference.write("password", pass);
					// The thread reports to handler_login; the button stays disabled until that
					// handler runs.
					new Thread(new LoginThread(handler_login, This_Context,
							name, pass)).start();
				}
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_login.dismiss();
			}
		});
		dialog_login.setContentView(view);
		dialog_login.getWindow().setGravity(Gravity.CENTER);
		dialog_login.show();

	}

	/**
	 * All three fields must be filled and both passwords must match before RegisterThread starts;
	 * results arrive at handler_register.
	 */
	protected void showRegisteView() {
		dialog_register = new Dialog(This_Context, R.style.dialog);
		View view = LayoutInflater.from(This_Context).inflate(
				R.layout.register_dialog, null);

		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_register_close);
		EditText edit_email = (EditText) view.findViewById(R.id.register_email);
		EditText edit_pass = (EditText) view.findViewById(R.id.register_pass);
		EditText edit_passt = (EditText) view.findViewById(R.id.register_passt);
		register = (Button) view.findViewById(R.id.register_go);
		register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = edit_email.getText().toString();
				String pass = edit_pass.getText().toString();
				String passt = edit_passt.getText().toString();
				if (email == null || email.equals("") || pass == null
						|| pass.equals("") || passt == null
						|| passt.equals("")) {
					tu.showDefultToast("请输入完整信息!");
				} else if (!pass.equals(passt)) {
					tu.showDefultToast("两次输入的密码不一致!");
				} else {
					register.setText("注册中..");
					// Disabling the button blocks a double submit until handler_register
					// re-enables it.
					register.setClickable(false);
					new Thread(new RegisterThread(handler_register,
							This_Context, email, pass)).start();

				}
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_register.dismiss();
			}
		});
		dialog_register.setContentView(view);
		dialog_register.getWindow().setGravity(Gravity.CENTER);
		dialog_register.show();
	}

	/**
	 * Back goes through goMainView and returns true, so the default back handling does not also
	 * run; other keys fall through to the default.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goMainView();
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			goMainView();
		} else if (v == menu_home) {
			goMainView();
		} else if (v == meun_login) {
			// When online, the account dialog is shown and Constants.Info_User must be non-null;
			// when offline, the login dialog opens instead.
			if (Constants.OnlineState) {
				if (nwu.hasNetWork()) {
					pd.show();
					// PayThread's result picks the dialog: 1 shows the balance, 0 shows the
					// "balance unknown" text, and any other code only closes the progress dialog.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							pd.dismiss();
							if (msg.what == 1) {
								showZhuXiaoView(true);
							} else if (msg.what == 0) {
								showZhuXiaoView(false);
							}
							super.handleMessage(msg);
						}
					};
					new Thread(new PayThread(handler, Constants.Info_User
							.getEmail())).start();
				} else {
					// With no network, the lookup is skipped and the dialog opens in its
					// no-balance form.
					showZhuXiaoView(false);
				}
			} else {
				showLoginView();
			}

		} else if (v == meun_set) {
			// Toggles the shelf edit flag, then re-reads the table and installs a fresh adapter so
			// the grid is rebuilt from current rows.
			if (Constants.ShelfSetState) {
				Constants.ShelfSetState = false;
			} else {
				Constants.ShelfSetState = true;
			}
			// 重新读取书架数据
			infos = new ArrayList<BookInfo>();
			String sql = "select * from reader_shujia";
			Cursor cusor = db.query(sql, null);
			while (cusor.moveToNext()) {
				BookInfo info = new BookInfo();
				info.setName(cusor.getString(1));
				info.setType(cusor.getString(4));
				info.setId(cusor.getString(2));
				info.setIconpath(cusor.getString(3));
				info.setDownpercent(cusor.getString(8));
				info.setPagenum(cusor.getString(9));
				infos.add(info);
			}
			cusor.close();
			// 适配处理
			bsa = new BookShelfAdapter(This_Context, infos, handler_update_pd,
					db, bookShelf);
			bookShelf.setAdapter(bsa);
		}
	}

	/**
	 * net chooses between showing Info_User's money and the "network error, balance unknown" text;
	 * reading the username needs Info_User to be non-null.
	 */
	protected void showZhuXiaoView(boolean net) {
		final Dialog dialog_choicesp = new Dialog(This_Context, R.style.dialog);
		String sql = "select * from reader_shujia";
		Cursor cusor = db.query(sql, null);
		int readbooknum = cusor.getCount();
		cusor.close();
		LayoutInflater inflater = LayoutInflater.from(This_Context);
		View view = inflater.inflate(R.layout.zhuxiao_dialog, null);
		ImageView close = (ImageView) view
				.findViewById(R.id.dialog_zhuxiao_close);
		TextView user = (TextView) view.findViewById(R.id.zhuxiao_txt_user);
		TextView time = (TextView) view.findViewById(R.id.zhuxiao_txt_time);
		Button zhuxiao = (Button) view.findViewById(R.id.zhuxiao_go);
		ImageView message = (ImageView) view.findViewById(R.id.zhuxiao_message);
		ImageView sina = (ImageView) view.findViewById(R.id.zhuxiao_sina);
		ImageView tx = (ImageView) view.findViewById(R.id.zhuxiao_tx);
		TextView readnum = (TextView) view.findViewById(R.id.zhuxiao_local_zazhi);
		TextView readserver = (TextView) view.findViewById(R.id.zhuxiao_all_zazhi);
		readserver.setText("阅览室当前在架杂志5289本");
		readnum.setText("您目前正在阅读" + readbooknum + "本");
		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:")); // only email apps should
														// handle this
				intent.putExtra(Intent.EXTRA_SUBJECT, "摩根书院--Android系统上最好的阅读软件");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
				startActivity(intent);
			}
		});
		sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				wbu.shareStrToSina(getString(R.string.share_content));
			}
		});
		tx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				wbu.shareStrToTX(getString(R.string.share_content));
			}
		});
		zhuxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
				// Logging out clears the online flag and the user, so the next tap on the login
				// icon opens the login dialog.
				Constants.OnlineState = false;
				Constants.Info_User = null;
			}
		});
		user.setText(Constants.Info_User.getUsername());
		if (net) {
			time.setText("您的账户余额还有￥" + Constants.Info_User.getMoney());

		} else {
			time.setText("网络异常，账户余额未知。");
		}

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_choicesp.dismiss();
			}
		});
		dialog_choicesp.setContentView(view);
		Window window = dialog_choicesp.getWindow();
		window.setGravity(Gravity.CENTER);
		dialog_choicesp.show();
	}

	/**
	 * Starts true and only goMainView clears it, so leaving by back or home skips the YiChang
	 * reset in onDestroy.
	 */
	private boolean medo = true;

	@Override
	protected void onDestroy() {
		if (medo) {
			Constants.YiChang = 0;
		}
		// ShelfSetState is always cleared on destroy, whatever way the screen was left.
		Constants.ShelfSetState = false;
		// These calls only ask the VM to collect garbage and run finalizers; neither is guaranteed
		// to do anything.
		System.gc();
		System.runFinalization();
		super.onDestroy();
	}
}
