/*
 * Builds one page of a grid of book covers. Each cell turns its position into an index in the
 * shared book list, then builds a new white-backed ImageView and asks the shared async loader for
 * the cover. The cell's tag, made from the icon URL, Constants.Icon_Tag and the list index, is
 * also the key given to the loader. The callback uses that key to find the cell again in the grid.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.activity.WelcomeActivity;
import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.thread.AsyncImageLoader;

import java.util.List;

/**
 * 封面列表适配器、预览缩略图
 */
public class ImgAdapterForGrid_ extends BaseAdapter {

	private Context c;
	private int page;
	private int num;
	private List<BookInfo> infos;
	private AsyncImageLoader asyncImageLoader;
	private GridView gridview;

	public ImgAdapterForGrid_(int page, int num, Context c,
			List<BookInfo> infos, GridView gridview,
			AsyncImageLoader asyncImageLoader) {
		this.num = num;
		this.c = c;
		this.infos = infos;
		this.gridview = gridview;
		this.page = page;
		this.asyncImageLoader = asyncImageLoader;
	}

	@Override
	public int getCount() {
		// The count is the num passed in, not the list size, so the caller decides how many cells
		// this page shows.
		return this.num;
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
	public View getView(int positon, View convertView, ViewGroup parent) {
		// Pages hold 12 covers, so page 2, position 3 reads list index 27. The list must hold at
		// least page*12+num entries, or get throws.
		int id = page * 12 + positon;
		String url = infos.get(id).getIconurl();
		// convertView is ignored, so each call builds a new cell with its own tag.
		ImageView icon = new ImageView(c);
		icon.setLayoutParams(new AbsListView.LayoutParams(
				WelcomeActivity.CENTER_KGWight_BI,
				WelcomeActivity.CENTER_KGHight_BI));
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		icon.setBackgroundColor(Color.WHITE);
		icon.setPadding(3, 3, 3, 3);
		// The tag must equal the string passed to imageload so findViewWithTag in the callback
		// finds this cell. The index suffix keeps tags distinct when two books share one URL.
		icon.setTag(url + Constants.Icon_Tag + id);
		imageload(url + Constants.Icon_Tag + id, icon, 1);
		return icon;
	}

	/***
	 * 异步下载图片
	 */
	private void imageload(String imageUrl, final ImageView imageview,
			int flags_tuijian) {
		Bitmap b = asyncImageLoader.loadBitmap(c, imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView iv = (ImageView) gridview
								.findViewWithTag(imageUrl);
						// The cell may have left the grid before loading finished. A null lookup
						// or a null bitmap draws nothing.
						if (iv != null && bitmap != null)
							iv.setImageBitmap(bitmap);
					}
				}, flags_tuijian);
		// A bitmap returned at once is shown now. A null one leaves a white background until the
		// callback fills the cell.
		if (b == null) {
			imageview.setBackgroundResource(R.color.White);
		} else {
			imageview.setImageBitmap(b);
		}

	}
}
