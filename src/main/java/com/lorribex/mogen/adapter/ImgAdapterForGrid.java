/*
 * A grid adapter for one page of magazine covers, with twelve covers per page. getCount returns
 * the num passed in, and each position is offset into infos by page*12. Every call builds a new
 * ImageView sized from WelcomeActivity's static dimensions and tags it with the icon URL,
 * Constants.Icon_Tag and the index. A cached bitmap is shown at once. Otherwise the cell stays
 * white until AsyncImageLoader's callback finds the view by that tag in gridview.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.activity.WelcomeActivity;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.IssueInfo;
import com.lorribex.mogen.thread.AsyncImageLoader;

import java.util.List;

public class ImgAdapterForGrid extends BaseAdapter {
	private Context c ;
	private int page ;
	private int num;
	private GridView gridview;
	private List<IssueInfo> infos;
	private AsyncImageLoader asyncImageLoader;
	
	public ImgAdapterForGrid(int page,int num ,Context c,List<IssueInfo> infos,
			GridView gridview,AsyncImageLoader asyncImageLoader){
		this.num = num;
		this.c = c;
		this.infos = infos;
		this.gridview = gridview;
		this.page  = page;
		this.asyncImageLoader = asyncImageLoader;
	}
	
	@Override
	public int getCount() {
		return num;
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
	public View getView( int position, View convertView,ViewGroup parent) {
		// For example, page 2 with position 3 reads infos index 27, so num must not reach past the
		// end of infos.
		position = page*12+position;
		String url = infos.get(position).getIconurl();
		ImageView view = new ImageView(c);
		view.setLayoutParams(new GridView.LayoutParams(
				WelcomeActivity.CENTER_KGWight_BI
				, WelcomeActivity.CENTER_KGHight_BI));
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setBackgroundColor(Color.WHITE);
		view.setPadding(3, 3, 3, 3);
		// Adding the index gives cells with the same URL different tags, so a callback updates
		// only its own cell.
		view.setTag(url+Constants.Icon_Tag+position);
		imageload(url+Constants.Icon_Tag+position, view,1);
		return view;
	}
	
	/**
	 * The callback can run after the grid has moved on. It finds the view by tag and sets nothing
	 * if that view has gone or the bitmap is null.
	 */
	private void imageload(String tag,ImageView imageview,int mode) {
		// 异步加载图片
		Bitmap cachedImage = asyncImageLoader.loadBitmap(c, tag,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) gridview
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && bitmap!= null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				}, mode);
		if (cachedImage == null) {
			imageview.setBackgroundResource(R.color.White);
		} else {
			imageview.setImageBitmap(cachedImage);
		}
	}
}
