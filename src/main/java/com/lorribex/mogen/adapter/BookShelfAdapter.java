/*
 * A grid adapter for the bookshelf, one cell per BookInfo. Each cell has a cover, a progress bar
 * tagged with the book id, and a close button. Binding a cell reads the book's "done/total"
 * progress from reader_shujia. If the book is unfinished and its id is in neither
 * Constants.download nor Constants.wating, binding starts its download through DownloadBook. No
 * more than two ids go into download; the rest are put in wating, but the download call is made in
 * both cases. Close deletes the row and rebuilds the list through update, and tapping the cover
 * opens a reader once the book is complete.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorribex.mogen.activity.ImageReadingActivity;
import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.activity.TxtReadingActivity;
import com.lorribex.mogen.activity.WelcomeActivity;
import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.data.DataBaseHelper;
import com.lorribex.mogen.download.DownloadBook;
import com.teltetra.util.BitmapUtil;
import com.teltetra.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BookShelfAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;	
	private List<BookInfo> infos;	
	/**
	 * Handed to every DownloadBook call together with the bar's tag.
	 */
	private Handler handler;
	private Context c;
	private DataBaseHelper db;
	private ToastUtil tu;
	private GridView gridview;
	
	public BookShelfAdapter(Context c,List<BookInfo> infos, Handler handler,
			DataBaseHelper db,GridView gridview) {
		layoutInflater = LayoutInflater.from(c);
		this.infos = infos;
		this.handler = handler;
		this.c = c;
		tu = new ToastUtil(c);
		this.db = db;
		this.gridview =gridview;
	}
	@Override
	public int getCount() {
		return infos.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	// 更新适配器数据
		public void  update(List<BookInfo> infos) {
			this.infos = infos;
			notifyDataSetChanged();
			gridview.setAdapter(this);
		}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookInfo info = infos.get(position);
		// pagenum and type must both parse as ints, otherwise binding throws
		// NumberFormatException.
		final int page = Integer.valueOf(info.getPagenum());
		final String id = info.getId();
		final String type = info.getType();
		final String bookname = info.getName();
		final int booktype =  Integer.valueOf(info.getType());
		// Only the cell is made here; a recycled convertView is bound below to this position's book.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.shelf_item, null);
			//设置项布局的宽和高
			convertView.setLayoutParams(new GridView.LayoutParams(
					WelcomeActivity.streenWidth/4,
					(WelcomeActivity.screenHeight-WelcomeActivity.ShuJiaTop_H)/4));
		}
			ImageView cover = (ImageView) convertView
					.findViewById(R.id.shelf_item_img);
			final ProgressBar pb = (ProgressBar) convertView
			        .findViewById(R.id.shelf_item_pb);
			ImageView close = (ImageView) convertView
					.findViewById(R.id.shelf_item_close);
			// The close button is made visible while Constants.ShelfSetState is set.
			if(Constants.ShelfSetState){
				close.setVisibility(View.VISIBLE);
			}
			
			close.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                  	// A book in the download list cannot be deleted. A waiting book is removed
                  	// from wating first, so no queued id is left without a row.
                  	if(!Constants.download.contains(id)){
                  		if(Constants.wating.contains(id)){
        					Constants.wating.remove(id);
        				}
                  		String sql = "delete from reader_shujia where bookid=?";
    					db.execSQL(sql, new Object[] { id });
                    	List<BookInfo> infos = new ArrayList<BookInfo>();
    					String sql_ = "select * from reader_shujia";
    					// The code reads these columns: 1 name, 2 bookid, 3 icon path, 4 type, 8
    					// percent and 9 page count.
    					Cursor cusor = db.query(sql_, null);
    					while (cusor.moveToNext()) {
    						BookInfo info = new BookInfo();
    						info.setName(cusor.getString(1));
    						info.setType(cusor.getString(4));
    						info.setId(cusor.getString(2));
    						info.setIconpath(cusor.getString(3));
    						info.setDownpercent(cusor.getString(8));
    						info.setPagenum(cusor.getString(9));
    						infos.add(info);
    					}
    					cusor.close();
    					update(infos);
                  	}else{
                  	tu.showDefultToast("正在下载的书籍不可删除！");
					}
                  }
              });
			// Progress is "done/total", e.g. "30/100"; both parts must parse as int. It is read
			// from the database, because info keeps the value read when the shelf was built, and
			// a book that has finished since must not download again.
			Cursor percent = db.query("select percent from reader_shujia where bookid = ?", new String[] { id });
			// This expects a row for the id; getString fails if there is none.
			percent.moveToNext();
			String[] array_str = percent.getString(0).split("/");
			percent.close();
			long  nowsize = Integer.valueOf(array_str[0]).intValue();
			long  allsize = Integer.valueOf(array_str[1]).intValue();
			String tag = id;
			// The bar's tag is the book id, the same tag that is passed to DownloadBook.
			pb.setTag(tag);
			System.out.println("nowsize==="+nowsize);
			pb.setVisibility(View.VISIBLE);
			// Nothing downloaded yet, so the download starts from page 0.
			if(nowsize==0){
				pb.setProgress(0);
				if(!Constants.download.contains(id)&&
						!Constants.wating.contains(id)){
					// A third and later id goes into wating, but DownloadBook is still called with
					// the same arguments.
					if(Constants.download.size()<2){
						Constants.download.add(id);
						 // Type 1 is text and uses download_item_txt, which takes no Context.
						 if(booktype==1){
							 DownloadBook.download_item_txt(
										id, page, handler, booktype, tag, 0);
						 }else{
							 DownloadBook.download_item(
									 id, page, handler, booktype, tag,c,0);
						 }
					}else{
						 Constants.wating.add(id);
						 if(booktype==1){
							 DownloadBook.download_item_txt(
					            id, page, handler, booktype, tag,0);
						 }else{
							 DownloadBook.download_item(
					            id, page, handler, booktype, tag,c,0);
						 }
					}
				}
			}else if(nowsize==allsize){
				pb.setVisibility(View.GONE);
			}else{
				// When allsize is 100, the value is a percentage. With page 40 and "30/100", the
				// bar shows 30 and the download resumes at page 12, or at page 24 for type 5. For
				// any other allsize, nowsize is taken as the page count already done.
				double per_d = (double)nowsize/(double)allsize;
				int per = (int)(per_d*100);
				pb.setProgress(per);
				int nowpage =0;
				if(allsize==100){
					if(booktype==5){
						nowpage = (int)(page*per_d*2);
					}else{
				        nowpage = (int)(page*per_d);
					}
				}else{
					nowpage =(int) nowsize;
				}
				
				if(!Constants.download.contains(id)&&
						!Constants.wating.contains(id)){
					if(Constants.download.size()< 2){
						Constants.download.add(id);
						if(booktype==1){
							 DownloadBook.download_item_txt(
									id, page, handler, booktype, tag, nowpage);
						}else{
							 DownloadBook.download_item(
									 id, page, handler, booktype, tag,c,nowpage);
						}
					}else{
						Constants.wating.add(id);
						if(booktype==1){
							 DownloadBook.download_item_txt(
									 id, page, handler, booktype, tag,nowpage);
						}else{
							 DownloadBook.download_item(
									  id, page, handler, booktype, tag,c,nowpage);
						}
					}
				}
			}
			// Progress is read again at tap time, so a book that finished after binding opens.
			// Types 2, 3 and 5 open ImageReadingActivity with a path prefix to which page numbers
			// are added. Type 1 opens TxtReadingActivity.
			cover.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String sql = "select * from reader_shujia where bookid = ?";
							Cursor cusror = db.query(sql,new String[] { id });
							cusror.moveToNext();
							String percent = cusror.getString(8);
							cusror.close(); 
							String[] array_str = percent.split("/");
							long  nowsize = Integer.valueOf(array_str[0]).intValue();
							long  allsize = Integer.valueOf(array_str[1]).intValue();
							if(nowsize!=0&&nowsize==allsize){
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								if (type.equals("2") || type.equals("3")
										|| type.equals("5")) {
									intent.putExtra("bookpath",Constants.SD_BookPath+id+"/"+id+"_");
							        intent.putExtra("pagenum", page);
							        intent.putExtra("type", Integer.valueOf(type));
							        intent.putExtra("bookid", id);
							        intent.setClass(c, ImageReadingActivity.class);
								} else if (type.equals("1")) {
									intent.putExtra("pagenum", page);
									intent.putExtra("bookname", bookname);
									intent.putExtra("bookid", id);
									intent.setClass(c, TxtReadingActivity.class);
								}
								c.startActivity(intent);
							}else{
								tu.showDefultToast("下载完成后才可以观看!");
							}
						}
			 	});
			// The cover is read from the icon path every time the cell is bound.
			cover.setImageBitmap(BitmapUtil.readBitMapForSD(info.getIconpath(), 1));
		return convertView;
	}
}
