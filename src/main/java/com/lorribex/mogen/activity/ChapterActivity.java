/*
 * Shows a list of chapter labels, one row per count passed in the "pagenum" extra, and closes when
 * a row or the back text is tapped. A tapped row leaves its 1-based number in the static field
 * Choice_CH_Num before finishing, instead of returning it in a result intent.
 */
package com.lorribex.mogen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class ChapterActivity extends Activity implements OnClickListener{
	private TextView textView_Back;
	private ListView listView_chapter;
	private int pagenum;
	private ChapterListAdapter cla;
	/**
	 * Static, so it keeps its last value across instances; it is -1 until a row is tapped and is
	 * not reset here.
	 */
	public static int Choice_CH_Num = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chapter);
		init();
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
	private void init(){
		// Defaults to 0 when the extra is missing, which gives an empty list.
		pagenum = this.getIntent().getIntExtra("pagenum", 0);
		textView_Back = (TextView)findViewById(R.id.textView_back_chapter);
		listView_chapter = (ListView)findViewById(R.id.listview_chapter);
		cla = new ChapterListAdapter(pagenum);
		listView_chapter.setAdapter(cla);
		textView_Back.setOnClickListener(this);
		listView_chapter.setOnItemClickListener(new ChapterItemListener());
	}
	@Override
	public void onClick(View v) {
		if(v == textView_Back){
			ChapterActivity.this.finish();
		}
	}
	class ChapterItemListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions are 0-based, so the first row (position 0) records chapter 1.
			Choice_CH_Num = position + 1;
			ChapterActivity.this.finish();
		}
		
	}
	
	class ChapterListAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater;
		private int page;
		public ChapterListAdapter(int p){
			layoutInflater = LayoutInflater.from(ChapterActivity.this);
			page = p;
		}
		@Override
		public int getCount() {
			// The row count equals the number passed in; for example 5 gives rows 第1章 to 第5章.
			return page;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text is reset below, so every row has to set
			// it.
			if(convertView == null)
				convertView = layoutInflater.inflate(R.layout.chapter_list_item, null);
			int ch_num = position + 1;
			TextView textview = (TextView)convertView.findViewById(R.id.textView_info_chapter);
			textview.setText("第"+ch_num+"章");
			return convertView;
		}
		
	}
}
