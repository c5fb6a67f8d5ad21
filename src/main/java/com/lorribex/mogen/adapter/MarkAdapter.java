/*
 * Shows a book's bookmarks in a grid. Each one is stored as a "fraction=text" string and shown as
 * a percentage with two decimals and a text cut to 15 characters. The number of cells comes from
 * markNum given by the caller. markNum must not exceed the size of the mark list.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.ShuJia_Bendi_Info;

import java.text.DecimalFormat;

/**
 * 书签列表适配器
 */
public class MarkAdapter extends BaseAdapter {

	private ShuJia_Bendi_Info info;
	private int markNum;
	private LayoutInflater layoutInflater;

	public MarkAdapter(Context context, ShuJia_Bendi_Info info, int markNum) {
		this.layoutInflater = LayoutInflater.from(context);
		this.info = info;
		this.markNum = markNum;
	}

	@Override
	public int getCount() {
		return markNum;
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
		// Recycled views are reused, so only the texts change for each position.
		if (convertView == null)
			convertView = layoutInflater
					.inflate(R.layout.mark_gridview_item, null);
		TextView textview_percent = (TextView) convertView
				.findViewById(R.id.textView_mark_percent);
		TextView textview_main = (TextView) convertView
				.findViewById(R.id.textView_mark_main);
		// "0.4567=Chapter one" gives 45.67% and "Chapter one". Text after a second "=" is dropped.
		// Float.valueOf throws on a non-numeric fraction, and a string with no "=" makes
		// strArray[1] throw.
		String[] strArray = info.getMark().get(position).split("=");
		DecimalFormat df = new DecimalFormat("#0.00");
		float percent = Float.valueOf(strArray[0]);
		String strPercent = df.format(percent * 100);
		String main = strArray[1];
		// At most 15 characters are shown: a 20-character text keeps characters 0 to 14.
		if (main.length() > 15) {
			main = main.substring(0, 15);
		}
		textview_main.setText(main);
		textview_percent.setText(strPercent + "%");
		return convertView;
	}

}
