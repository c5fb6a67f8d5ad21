/*
 * A fullscreen splash screen that prepares shared layout values, runs a one-time clean-up and then
 * checks for a newer app version. onCreate stores the screen size and several dimension resources
 * in public static fields, which the adapters read when they size their cells. onResume starts
 * GetApkInfoThread, and its message comes back to handler. If there is a newer version, the user
 * gets an update dialog; otherwise the app moves on to MainActivity. Accepting the update starts
 * DownloadApkThread, which reports progress to handler_update. The downloaded package is handed to
 * the installer only if its package name and signatures match this app.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.data.MyPreference;
import com.lorribex.mogen.thread.DownloadApkThread;
import com.lorribex.mogen.thread.GetApkInfoThread;
import com.teltetra.util.SDCardUtil;
import com.teltetra.util.ToastUtil;
import com.teltetra.util.VersionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

public class WelcomeActivity extends Activity {
	//屏宽
		public static int streenWidth;
		//屏高
		public static int screenHeight;
		//书架字体图片距离顶部的距离
		public static int ShuJiaTop_H;
		//杂志高宽比
		public static int CENTER_KGHight_BI;
		/**
		 * CENTER_KGHight_BI and this field are cell height and width in pixels for
		 * ImgAdapterForGrid, truncated from float dimension resources.
		 */
		public static int CENTER_KGWight_BI;
		//杂志多列时的间隔
		public static int CENTER_MG_JG;
		//杂志距离顶部的长度
		public static int Top_Ga_W;
		//杂志多行时底部高度
		public static int Bottom_Pa_h; 
		
	private ProgressDialog pBar;
	//管家类
	private MyPreference myPreference;
	//数据库管家类
	private DataBaseHelper db;
	//判断一下是否清除过图，如果没有就清除
	private int  dele;
	private VersionUtil vu;
	private String apkname;
	private ToastUtil tu;
	private boolean checking; // 版本检查已开始

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The static sizes are filled before the layout is set, so adapters created later can read
		// them.
		goToGetScreenHW();
		setContentView(R.layout.welcome);
		// 初始化新浪类
		System.setProperty("weibo4j.oauth.consumerKey", "YOUR_CONSUMER_KEY");
		System.setProperty("weibo4j.oauth.consumerSecret",
				"YOUR_CONSUMER_SECRET");
		myPreference = new MyPreference(this);
		db = new DataBaseHelper(this);
		dele = myPreference.readInt("delete_date_v1.03", 0);
		vu = new VersionUtil(this);
		tu = new ToastUtil(this);
		Constants.My_Phone_Id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		System.out.println(Constants.My_Phone_Id);
		// getDimension returns pixels as a float, and the int cast drops the fraction, for example
		// 52.5 becomes 52.
		ShuJiaTop_H = (int) getResources().getDimension(R.dimen.ShuJia_Top_H);
		CENTER_KGHight_BI = (int) getResources().getDimension(R.dimen.Ga_Icon_H);
		CENTER_KGWight_BI = (int) getResources().getDimension(R.dimen.Ga_Icon_W);
		CENTER_MG_JG = (int) getResources().getDimension(R.dimen.grid_spading_main);
		Top_Ga_W = (int) getResources().getDimension(R.dimen.main_top_ga_w);
		Bottom_Pa_h = (int) getResources().getDimension(R.dimen.grid_pa_h_main);
		
	}
	@Override
	protected void onDestroy() {
		if (db != null) {
			db.close();
			db = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent.onPause and onResume are called in pairs so the analytics session covers
		// exactly the time this screen is visible.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// One-time clean-up: every reader_shujia row is deleted and the flag is set to 1 so later
		// launches skip this. The Mogen_Cache folder is deleted on its own thread to keep file
		// work off the UI thread.
		if (dele == 0) {
			db.deleteAll("reader_shujia");
			myPreference.write("delete_date_v1.03", 1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					File file = new File(Constants.SD_Path+"/Mogen_Cache");
					SDCardUtil.deleteFile(file);
				}
			}).start();
		} 
		// Runs on the first resume only; the result comes back through handler, which leaves
		// this screen either way.
		if (!checking) {
			checking = true;
			new Thread(new GetApkInfoThread(handler, vu)).start();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * The handler is created on the main thread, so handleMessage runs there and may show dialogs.
	 * A what of 1 means a newer version exists, and the two version strings are read from
	 * GetApkInfoThread's static fields. Any other value goes straight to MainActivity.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 判断当前版本是否是最新版本
			if (msg.what == 1) {
				doNewVersionUpdate(GetApkInfoThread.nowVersion,
						GetApkInfoThread.appVersion);
			} else {
				ToMainActivity();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Sets Constants.YiChang to 1, then finishes this screen and starts MainActivity. finish only
	 * schedules destruction, so startActivity still works afterwards.
	 */
	private void ToMainActivity() {
		Constants.YiChang = 1;
		finish();
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * The dialog cannot be cancelled, so the user has to pick a button. apkname comes from the new
	 * version, for example "2.1" gives "mogen_updata2.1.apk". handler_update later uses that name
	 * to find the downloaded file.
	 */
	public void doNewVersionUpdate(String nowVersion, String newVersion) {
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(nowVersion);
		sb.append(", 发现新版本:");
		sb.append(newVersion);
		sb.append(", 是否更新?");
		apkname = "mogen_updata" + newVersion + ".apk";
		Dialog dialog = new AlertDialog.Builder(WelcomeActivity.this)
				.setTitle("软件更新").setCancelable(false).setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								pBar = new ProgressDialog(
										WelcomeActivity.this);
								// The range 0 to 100 matches the percentage that handler_update
								// computes.
								pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								pBar.setCanceledOnTouchOutside(false);
								pBar.setCancelable(false);
								pBar.setMax(100);
								pBar.setTitle("正在下载");
								pBar.setProgress(0);
								pBar.show();
								new Thread(new DownloadApkThread(
										GetApkInfoThread.appDownloadurl,
										handler_update, apkname)).start();
							}

						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								ToMainActivity();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}



	/**
	 * msg.obj is a string holding a fraction of the download. "0.37" becomes value 37 and moves
	 * the bar. "1.0" becomes 100 and triggers the check and install. "-1" means failure and is
	 * matched as a string. The int cast truncates, so "0.999" gives 99.
	 */
	public Handler handler_update = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = (String) msg.obj;
			int value = (int) (Double.valueOf(info) * 100);
			if (info.equals("-1")) {
				pBar.dismiss();
				tu.showDefultToast("下载失败！！");
				ToMainActivity();
			} else {
				if (value == 100) {
					File apk = new File(Constants.SD_ApkPath, apkname);
					pBar.dismiss();
					// The installer is started only when the archive passes the package-name and
					// signature check; otherwise the user sees the failure toast.
					if (!isSignedLikeThisApp(apk)) {
						tu.showDefultToast("下载失败！！");
						ToMainActivity();
						return;
					}
					tu.showDefultToast("下载成功！！");
					// MainActivity is started before the installer intent, so MainActivity is the
					// screen left behind once the installer closes.
					ToMainActivity();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(apk),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					pBar.setProgress(value);
				}
			}
		}

	};

	/**
	 * 下载的安装包需与当前应用包名相同且签名一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| self.signatures == null) {
				return false;
			}
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, self.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取屏幕属性
	 */
	private void goToGetScreenHW() {
		// Reads the default display in pixels for the orientation current at the time of the call.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		streenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		System.out.println(screenHeight + streenWidth);
	}
}
