/*
 * Shows the fixed set of theme thumbnails in a grid. The count equals the drawable array's length,
 * and each position picks the drawable at that index. Inflated item views are reused when the grid
 * hands one back.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorribex.mogen.activity.R;

/**
 *主题列表适配器
 *
 */
public class ThemeAdapter extends BaseAdapter {

	/** 布置好的小主题 */
	int[] theme_samll = { R.drawable.theme_item_1, R.drawable.theme_item_2,
			R.drawable.theme_item_3, R.drawable.theme_item_4,
			R.drawable.theme_item_5, R.drawable.theme_item_6,
			R.drawable.theme_item_7, R.drawable.theme_item_8,
			R.drawable.theme_item_9, R.drawable.theme_item_10,
			R.drawable.theme_item_11, R.drawable.theme_item_12,
			R.drawable.theme_item_13, R.drawable.theme_item_14 };
	
	private LayoutInflater layoutInflater;

	public ThemeAdapter(Context context) {
		this.layoutInflater = LayoutInflater.from(context);
	}	

	
	@Override
	public int getCount() {
		// Tying the count to the array length keeps every position a valid index into theme_samll.
		return theme_samll.length;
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
		// A recycled view is reused as is; only its background is replaced below.
		if(convertView==null)
			convertView=layoutInflater.inflate(R.layout.theme_pop_item, null);
		ImageView imageView=(ImageView)convertView.findViewById(R.id.imageView_Theme);
		// The thumbnail is set as the background, not the image, so it fills the view's bounds
		// without a scale type.
		imageView.setBackgroundResource(theme_samll[position]);
		return convertView;
	}

}
