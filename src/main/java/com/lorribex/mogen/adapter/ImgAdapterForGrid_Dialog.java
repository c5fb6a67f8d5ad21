/*
 * Builds one page of a grid of book covers with titles, in the same way as the plain cover grid
 * but eight cells per page. Each cell is a vertical LinearLayout holding the cover image above a
 * short name label. The cover is fetched through the shared async loader under a tag made from the
 * URL, Constants.Icon_Tag and the list index. The loader's callback finds the cell by that tag
 * inside the grid. The label shows the part of the book name inside brackets when there is one.
 */
package com.lorribex.mogen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.activity.WelcomeActivity;
import com.lorribex.mogen.data.BookInfo;
import com.lorribex.mogen.data.Constants;
import com.lorribex.mogen.thread.AsyncImageLoader;

import java.util.List;

/**
 * 封面列表适配器、预览缩略图
 *
 */
public class ImgAdapterForGrid_Dialog extends BaseAdapter {

    private Context c;
    private int page;
    private int num;
    private List<BookInfo> infos;
    private AsyncImageLoader asyncImageLoader;
    private GridView gridview;

    public ImgAdapterForGrid_Dialog(int page, int num, Context c,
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
        // Pages hold 8 books, so page 1, position 2 reads list index 10. The list must cover
        // page*8+num entries.
        int id = page * 8 + positon;
        String url = infos.get(id).getIconurl();
        String str_name = infos.get(id).getName();

        LinearLayout lin = new LinearLayout(c);
        lin.setOrientation(LinearLayout.VERTICAL);
        lin.setGravity(Gravity.CENTER);

        ImageView view = new ImageView(c);
        TextView name = new TextView(c);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, 5, 0, 0);
        name.setTextColor(Color.BLACK);
        // getDimension already returns pixels, so the pixel unit stops the size from being scaled
        // a second time.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources()
                .getDimension(R.dimen.Basic_TextSize));
        view.setLayoutParams(new AbsListView.LayoutParams(WelcomeActivity.CENTER_KGWight_BI,
                WelcomeActivity.CENTER_KGHight_BI));

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(3, 3, 3, 3);
        // This tag must match the key passed to imageload so the callback can find this ImageView
        // in the grid.
        view.setTag(url + Constants.Icon_Tag + id);
        imageload(url + Constants.Icon_Tag + id, view, 1);
        try {
            // The label takes the text between the first "(" and the last ")": "Full Title
            // (Short)" becomes "Short". If ")" comes before "(", or the name is null, the call
            // throws. The exception is printed and the label stays empty.
            if (str_name.contains("(") && str_name.contains(")")) {
                name.setText(str_name.substring(str_name.indexOf("(") + 1, str_name.lastIndexOf(")")));
            } else {
                name.setText(str_name.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The index order puts the cover at the top and the name below it.
        lin.addView(view, 0);
        lin.addView(name, 1);
        return lin;
    }

    /***
     * 异步下载图片
     */
    private void imageload(String imageUrl, final ImageView imageview,
                           int flags_tuijian) {
        Bitmap b = asyncImageLoader.loadBitmap(c, imageUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap bitmap, String imageUrl) {
                ImageView iv = (ImageView) gridview
                        .findViewWithTag(imageUrl);
                // The cell may already be gone from the grid, so a null lookup or bitmap is
                // ignored.
                if (iv != null && bitmap != null)
                    iv.setImageBitmap(bitmap);
            }
        }, flags_tuijian);
        // A null result leaves a white background until the callback supplies the bitmap.
        if (b == null) {
            imageview.setBackgroundResource(R.color.White);
        } else {
            imageview.setImageBitmap(b);
        }
    }

}
