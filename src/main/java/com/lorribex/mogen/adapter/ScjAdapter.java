/*
 * Lists the page images of a book stored on the SD card, with a "P" page label on each row. The
 * array's entries after the first are page numbers, and each is joined to the book's path prefix
 * to make an image path. loadBitmap first checks the soft-reference cache shared through
 * Constants. On a miss it decodes the file on the async loader's executor and posts the bitmap
 * back through a Handler.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.thread.AsyncImageLoader;
import com.teltetra.util.BitmapUtil;

import java.lang.ref.SoftReference;

/**
 * 书籍目录适配器、预览大图
 *
 */
public class ScjAdapter extends BaseAdapter {

	/**页数数组*/
	private String[] info;
	/**LayoutInflater类用于实例化布局文件*/
	private LayoutInflater layoutInflater;
	private String bookpath;
	

	public ScjAdapter(String[] info, Context context,String bookid) {
		this.info = info;
		// For book "abc", page "5" resolves to SD_BookPath + "abc/abc_5".
		bookpath=Constants.SD_BookPath+bookid+"/"+bookid+"_";

		layoutInflater = LayoutInflater.from(context);
	}
	
	/***
	 * 加载本地图片
	 */
	public boolean loadBitmap(final ImageView imageview, final String imageUrl) {
		if (Constants.BitmapCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = Constants.BitmapCache
					.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageview.setImageBitmap(bitmap);
				return true;
			}
		}
		// A Handler made without a Looper binds to the calling thread, so handleMessage runs on
		// the thread that called loadBitmap, here the UI thread from getView.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageview.setImageBitmap((Bitmap) message.obj);
			}
		};
		AsyncImageLoader.executor.execute(new Runnable() {
			@Override
			public void run() {
				// The decode runs on the executor thread. The soft reference lets the system clear
				// the bitmap under memory pressure, and then the next call decodes the file again.
				Bitmap bitmap = BitmapUtil.readBitmapForBig(imageUrl, 260);
				Constants.BitmapCache.put(imageUrl, new SoftReference<Bitmap>(
						bitmap));
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		});
		// false means the image is set later by the handler; true means it came from the cache.
		return false;
	}

	@Override
	public int getCount() {
		// The first array entry is skipped, so the count is length - 1 and getView reads
		// info[position + 1].
		return info.length - 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 生成某一页的列表项视图
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// 引入布局
		View view = layoutInflater.inflate(R.layout.scj_list_item, null);
		// Each row is inflated fresh, so a late handler message always sets the ImageView of the
		// row that asked for it.
		ImageView imageview=(ImageView)view.findViewById(R.id.scj_item_img);
		TextView textview=(TextView)view.findViewById(R.id.scj_item_page);	
		
		String pagenum=info[position + 1];
		textview.setText("P"+pagenum);
		String path=bookpath+pagenum;
		loadBitmap(imageview, path);

		return view;
	}
	
}
