/*
 * A Gallery adapter over a book's page images, which are stored as bookpath followed by the page
 * number, from 1 to page. For type 5, each cell shows the jiazaizhong drawable as a placeholder,
 * tagged with its page path. Other types read the page file and scale it for the screen, falling
 * back to the youno drawable.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.activity.WelcomeActivity;
import com.teltetra.util.BitmapUtil;
import com.teltetra.view.MyImageView;

public class ImageGalleryAdapter extends BaseAdapter {
	private Context context;// 上下文对象
	private int page;//显示的张数
	private String bookpath;//要读取的图片的路径
	private int type;
	
	
	public ImageGalleryAdapter(Context context,int page,String bookpath,int type) {
		this.context = context;
		this.page = page;
		this.bookpath = bookpath;
		this.type = type;
	}
	@Override
	public int getCount() {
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
		// Positions start at 0 and file names at 1. With a bookpath ending "12_", position 0 reads
		// "12_1".
		int id = position + 1;
		String path = bookpath + id;
		MyImageView imageView = null;
		if (convertView == null) {
			if(type==5){
				Bitmap bitmap = BitmapUtil.readBitMapForPJ(context,
						R.drawable.jiazaizhong);
				imageView = new MyImageView(context, bitmap.getWidth(),
						bitmap.getHeight());
				// Only the type-5 placeholder carries its page path as a tag.
				imageView.setTag(path);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setImageBitmap(bitmap);
			}else{
				Bitmap b ;
				try{
				b = BitmapUtil.readBitMapForSD(path, 1);
					// A narrower image is scaled up evenly to the screen width; for example, 320
					// pixels wide on a 480-pixel screen gives a scale of 1.5. Wider images are
					// shrunk to 90%.
					if(b.getWidth()<WelcomeActivity.streenWidth){
						float scaleWidth = (float) WelcomeActivity.streenWidth/ b.getWidth();
						b = BitmapUtil.scaleBitMap(b, scaleWidth, scaleWidth);
					}else{
						b = BitmapUtil.scaleBitMap(b, 0.9f, 0.9f);
					}
				} catch (Exception e) {
					b = BitmapUtil.readBitMapForPJ(context, R.drawable.youno);
					e.printStackTrace();
			   }
				imageView = new MyImageView(context, b.getWidth(),b.getHeight());
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setImageBitmap(b);
			}
		}
		return imageView;
	}

}
