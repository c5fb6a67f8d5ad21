/*
 * A list adapter that shows each BookChapInfo's content text in a chap_image_item row, in list
 * order.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.BookChapInfo;

import java.util.List;

public class ImageChapAdapter extends BaseAdapter {
	private List<BookChapInfo> infos_chap;
	private LayoutInflater layoutInflater;
	
	public ImageChapAdapter(List<BookChapInfo> infos_chap,Context c){
		 this.infos_chap = infos_chap;	
		 layoutInflater = LayoutInflater.from(c);
	}
	
	@Override
	public int getCount() {
		return infos_chap.size();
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
		BookChapInfo info = infos_chap.get(position);
		// A new row is inflated on every call and convertView is never reused, so each call
		// creates a fresh view.
		View view = layoutInflater.inflate(R.layout.chap_image_item, null);
		TextView content = (TextView) view.findViewById(R.id.chap_item_content);
		String con = info.getContent();
		content.setText(con);
		return view;
	}

}
