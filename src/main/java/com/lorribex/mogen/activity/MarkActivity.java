/*
 * Shows and edits the bookmarks of one book, kept as JSON in that book's reader_shujia row (read
 * from its sixth column, written to its mark column). init takes the reader's position from the
 * launching Intent, loads the marks into info and markNum through getMarkInfo, and binds them to
 * the grid with MarkAdapter. Adding and deleting each build a whole new JSON string from info and
 * markNum, so those two must match the stored row before either runs. changeMark then writes the
 * string, reloads and rebinds. Tapping a mark hands its position to the reader through static
 * fields on Constants and closes the screen.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorribex.mogen.adapter.MarkAdapter;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.data.ShuJia_Bendi_Info;
import com.teltetra.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description：书签 Activity
 */

public class MarkActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.mark);
		// init runs after setContentView because it looks views up in the inflated layout.
		init();
	}

	private TextView textView_back;//返回
	private TextView textView_add;//添加书签
	private GridView griview_mark;

	private ShuJia_Bendi_Info info;
	private MarkAdapter markAdapter;
	/**
	 * These four extras are joined as end percent = start text = start percent = chapter to form
	 * one mark string.
	 */
	private String nownum;//当前章节
	private String nowEndpercent;//结尾百分比
	private String nowStrpercent;//起始百分比
	private String startBook;//起始数据
	private String bookid;//id号
	private DataBaseHelper db;
	private String json;//书签存储Json格式数据
	/**
	 * Count of entries in info's mark list; the add and delete builders loop over it, so it must
	 * not exceed that list's size.
	 */
	private int markNum;
	private ToastUtil tu;

	@Override
	protected void onPause()
	{
		super.onPause();
		// MobclickAgent pause and resume calls are paired for session statistics.
		MobclickAgent.onPause(this);
	}
	protected void onResume()
	{

		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * @Description:TODO 获取书签信息
	 * @param:
	 * @return void
	 * @throws
	 */
	private void getMarkInfo(){
		String sql = "select * from reader_shujia where bookid = ?";
		Cursor cusror = db.query(sql, new String[]{bookid});
		info = new ShuJia_Bendi_Info();
		List<String> info_mark = new ArrayList<String>();
		cusror.moveToNext();
		// The stored value is JSON such as {'markNum':'2','markInfo':[{'mark':...},...]}, or
		// {'markNum':'0'} with no array once all marks are deleted.
		json = cusror.getString(5);
		try {
			markNum = Integer.parseInt(new JSONObject(json).getString("markNum"));
			if(markNum!=0){
				JSONArray json_mark = new JSONObject(json).getJSONArray("markInfo");
				for (int i = 0; i < json_mark.length(); i++) {
					info_mark.add(((JSONObject) json_mark.opt(i)).getString("mark"));
				}
				info.setMark(info_mark);
				// The count is taken from the array actually read, not from the stored markNum
				// field.
				markNum = json_mark.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cusror.close();
	}
	/**
	 * @Description:TODO 初始化组件
	 * @param:
	 * @return void
	 * @throws
	 */
	private void init(){
		Intent intent = getIntent();
		nownum = intent.getStringExtra("nownum");
		bookid = intent.getStringExtra("bookid");
		nowEndpercent =  intent.getStringExtra("nowEndpercent");
		nowStrpercent =  intent.getStringExtra("nowStrpercent");
		startBook = intent.getStringExtra("startBook");
		textView_back = (TextView) findViewById(R.id.textView_back);
		textView_add = (TextView) findViewById(R.id.textView_add);
		textView_back.setOnClickListener(new TextViewListener());
		textView_add.setOnClickListener(new TextViewListener());
		tu = new ToastUtil(this);
		db = new DataBaseHelper(this);
		getMarkInfo();
		griview_mark = (GridView) findViewById(R.id.gridView_mark);
		markAdapter = new MarkAdapter(this, info, markNum);
		griview_mark.setAdapter(markAdapter);
		griview_mark.setOnItemClickListener(new MarkOnItemClickListener());
		griview_mark.setOnItemLongClickListener(new MarkOnItemLongClickListener());
	}
	/**
	 * @Description:  GridView长按监听
	 * @param @param itemsId：提供的选项
	 * @param @param icon  ：左侧icon
	 * @param @param title：标题
	 * @param @param mark_id ：标签id
	 * @return Dialog
	 * @throws
	 */
	public Dialog createDeleteMarkDialog(String[] itemsId, Drawable icon,String title, final int mark_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if(icon!=null)
			builder.setIcon(icon);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the picked item's index: 0 deletes this mark, 1 deletes all, 2 (cancel)
				// only dismisses.
				if (which == 0) {
					changeMark(getDelectJson(mark_id));
				}else if (which == 1) {
					changeMark(getDelectJson(-1));
				}
				dialog.dismiss();
			}
		};
		// -1 leaves no item preselected; picking any item fires the listener at once.
		builder.setSingleChoiceItems(itemsId, -1, dialogListener);
		return builder.create();
	}

	/**
	 * @Description:  保证书签不重复
	 * @param @param percent：百分比
	 * @param @param now ：当前字数
	 * @return boolean：true:没有重复  false：有重复
	 * @throws
	 */
	private boolean isLiveMark(String percent,String now){
			String sql = "select * from reader_shujia where bookid = ?";
			Cursor cusror = db.query(sql, new String[]{bookid});

			cusror.moveToNext();
			String json = cusror.getString(5);
			try {
				// When no marks remain the array is absent, getJSONArray throws, and the method
				// falls through to report no duplicate.
				JSONArray json_mark = new JSONObject(json).getJSONArray("markInfo");
				for (int i = 0; i < json_mark.length(); i++) {
					// For example "12.5=abc=10.0=3" splits into four fields; 12.5 and 3 are
					// compared.
					String[]array = ((JSONObject) json_mark.opt(i)).getString("mark").split("=");
					// A duplicate is the same end percent (the first field) and the same chapter
					// (the last field; the page text between may hold "=").
					if(percent.equals(array[0]) && now.equals(array[array.length - 1])) {
						cusror.close();
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cusror.close();
		return true;
	}
	/**
	 * @Description:  更改书签
	 * @param @param json：书签json格式数据
	 * @return void
	 * @throws
	 */
	private void changeMark(String json){
			String sql = "update reader_shujia set mark = ? where bookid = ?";
			db.execSQL(sql, new Object[]{json,bookid});
			// The list and count are reloaded from the database rather than patched in memory, and
			// a new adapter replaces the old one.
			getMarkInfo();
			markAdapter = new MarkAdapter(this, info, markNum);
			griview_mark.setAdapter(markAdapter);
			griview_mark.invalidate();
	}
	/**
	 * @Description:  添加一条书签
	 * @param
	 * @return String 书签json格式数据
	 * @throws
	 */
	private String getUpdataJson(){
		// With extras 12.5, abc, 10.0 and 3 this gives "12.5=abc=10.0=3".
		String mark = nowEndpercent+"="+startBook+"="+nowStrpercent+"="+nownum;
		String arrayStr = "";
		// Single-quoted keys are accepted by the lenient org.json parser; quote escapes the mark
		// text, which may hold quotes.
		String nowStr = "{'mark':"+JSONObject.quote(mark)+"}";
		// Existing marks are copied first, each with a trailing comma, and the new mark goes last
		// without one; with markNum 2 the array becomes [m0,m1,new] and markNum 3.
		for(int i = 0 ; i < markNum  ; i++){
			String item = info.getMark().get(i);
			String str = "{'mark':"+JSONObject.quote(item)+"},";
			arrayStr+=str;
		}
		arrayStr+=nowStr;
		markNum++;
		String updata = "{'markNum':'"+markNum+"','markInfo':["+arrayStr+"]}";
		return updata;
	}
	/**
	 * @Description:  长按删除 返回json
	 * @param id ：标签id  -1：删除所有
	 * @return String 书签json格式数据
	 * @throws
	 */
	private String getDelectJson(int id){
		// Deleting the only remaining mark is treated like deleting all, writing a count of 0 and
		// no array.
		if(id == -1 || markNum == 1){//全部删除
			return "{'markNum':'0'}";
		}else{//删除某一条
			String arrayStr = "";
			for(int i = 0 ; i < markNum ; i++){
				if(i != id){
					String item = info.getMark().get(i);
					String str = "{'mark':"+JSONObject.quote(item)+"},";
					arrayStr+=str;
				}
			}
			// Every kept item is appended with a comma, so the last one is cut to keep the array
			// valid; with 3 marks and id 0, items 1 and 2 remain.
			if(arrayStr.charAt(arrayStr.length()-1)==','){
				arrayStr = arrayStr.substring(0, arrayStr.length()-1);
			}
			markNum--;
			String updata = "{'markNum':'"+markNum+"','markInfo':["+arrayStr+"]}";
			return updata;
		}
	}
	@Override
	protected void onDestroy() {
		if (db != null)
		{
			// Nulling the helper stops a second close.
			db.close();
			db = null;
		}
		super.onDestroy();
	}
	class MarkOnItemClickListener implements  GridView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3)
		{
			// finish only schedules the close, so the lines below still run and set the position
			// before the reader resumes.
			MarkActivity.this.finish();
			String[]array = info.getMark().get(arg2).split("=");
			// The resume position is passed to the reader through static fields: start percent and
			// chapter index, the last two fields (the page text before them may hold "=").
			Constants.Reading_Resume = array[array.length - 2];
			// From "12.5=abc=10.0=3", Reading_Resume becomes "10.0" and reading_index 3.
			Constants.reading_index = Integer.valueOf(array[array.length - 1]);
		}
	}
	class MarkOnItemLongClickListener implements GridView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			String itemsId[] = { "删除", "删除全部" ,"取消"};
			// The grid position doubles as the mark's index in the stored array.
			Dialog dialog = createDeleteMarkDialog(itemsId,null, "删除？", arg2);
			dialog.show();
			// 消费长按，松手时不再触发点击跳转
			return true;
		}
	}
	class TextViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// One listener type serves both buttons, told apart by view identity.
			if (v == textView_add) {
				// The duplicate check reads the stored row, not the in-memory list.
				if(isLiveMark(nowEndpercent,nownum)){
					changeMark(getUpdataJson());
				}else{
					tu.showDefultToast("书签已经存在！");
				}
			} else if (v == textView_back) {
				MarkActivity.this.finish();
			}
		}
	}
}
