/*
 * Forwards a click on the theme list as an empty message whose what is the clicked position. The
 * receiving Handler must therefore read positions 0, 1, … in the same order as the list's items.
 */
package com.lorribex.mogen.listener;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

/**
 * 选择阅读背景主题：把所选位置作为msg.what发给阅读界面
 */
public class ThemeSelectListener implements OnItemClickListener {

	private Handler handler;

	public ThemeSelectListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		handler.sendEmptyMessage(position);
	}
}
