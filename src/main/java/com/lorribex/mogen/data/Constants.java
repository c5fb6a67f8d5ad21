/*
 * Keeps the app's shared mutable state as public statics: server addresses, storage paths,
 * catalogue lists, login state, the download queues and reader state. The paths are computed once
 * when the class loads, from the external storage directory at that moment. Only download and
 * wating are wrapped for thread safety; the other fields have no locking of their own.
 */
package com.lorribex.mogen.data;

import android.graphics.Bitmap;
import android.os.Environment;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 全局共享的静态数据：书单、登录用户、下载队列、路径和服务器地址
 */
public class Constants {

	// 服务器地址
	public static String Url_Search = "http://reader.example/PMReader/amfphp/services/root/epub_search_iPad.php?keyword=";
	public static String Url_Book = "http://reader.example/PMReader/books/";

	// 本地路径
	public static String SD_Path = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Ends with "/" so DownloadBook can append the book id and file name directly; IconPath has no
	 * trailing slash.
	 */
	public static String SD_BookPath = SD_Path + "/Mogen_Cache/Book/";
	public static String IconPath = SD_Path + "/Mogen_Cache/Icon";
	/**
	 * A fixed path, not derived from SD_Path like the others.
	 */
	public static String SD_ApkPath = "/mnt/sdcard/";

	// 书单
	public static List<BookInfo> Info_New = new ArrayList<BookInfo>();
	public static List<BookInfo> Info_Top = new ArrayList<BookInfo>();
	public static List<BookInfo> Info_Seach = new ArrayList<BookInfo>();
	public static List<BookTypeInfo> Info_ZaZhi = new ArrayList<BookTypeInfo>();
	public static List<BookTypeInfo> Info_TuShu = new ArrayList<BookTypeInfo>();
	public static List<BookTypeInfo> Info_ManHua = new ArrayList<BookTypeInfo>();
	public static List<BookTypeInfo> Info_Free = new ArrayList<BookTypeInfo>();
	// 正在试阅的书
	public static BookInfo Info_ShiYue;
	// 登录用户，未登录为null
	public static UserInfo Info_User;

	// 是否已登录
	public static boolean OnlineState = false;
	// 0: 未经欢迎页启动，MainActivity直接结束
	public static int YiChang = 0;
	// 正在下载的书id(最多两本)和等待下载的书id，下载线程和界面都会改动
	public static List<String> download = Collections.synchronizedList(new ArrayList<String>());
	public static List<String> wating = Collections.synchronizedList(new ArrayList<String>());
	// 书架编辑状态
	public static boolean ShelfSetState = false;
	// 试阅下载是否继续
	public static boolean SHiYueState = false;
	// 书签跳转的进度和章节
	public static String Reading_Resume = "";
	public static int reading_index = 0;
	// 当前页是否含有搜索的关键字
	public static boolean hasthekey = false;
	// 书签缩略图缓存
	public static HashMap<String, SoftReference<Bitmap>> BitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	// 底部书架和对话框的页数
	public static int Bottom_SJ_Num = 0;
	public static int Dialog_SJ_Num = 0;
	public static String My_Phone_Id = "";
	// 连接封面地址和序号的标记
	public static String Icon_Tag = "#icon#";
}
