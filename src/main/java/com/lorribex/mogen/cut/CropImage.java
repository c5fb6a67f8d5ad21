/*
 * Cuts a rectangle out of the shared bitmap ImageReadingActivity.bitmap_cut and either saves it as
 * a PNG or saves it and then shares it. CropView draws the bitmap unscaled with a red frame kept
 * in the bitmap's pixel coordinates. A touch near the frame's lower-right corner resizes the
 * frame; a touch anywhere else moves it. save() crops that same static bitmap with the frame, so
 * bitmap_cut must be set before this screen starts and must stay unchanged while it runs.
 */
package com.lorribex.mogen.cut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorribex.mogen.activity.ImageReadingActivity;
import com.lorribex.mogen.activity.R;
import com.lorribex.mogen.data.Constants;
import com.teltetra.util.BitmapUtil;
import com.teltetra.util.ShareUtil;
import com.teltetra.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 截图：ImageReadingActivity.bitmap_cut 上的裁剪框可拖动（框内）和缩放（右下角），保存为PNG或分享
 */
public class CropImage extends Activity implements OnClickListener {
	private CropView image;
	private ToastUtil tu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crop);
		tu = new ToastUtil(this);
		image = (CropView) findViewById(R.id.image);
		image.setImageBitmap(ImageReadingActivity.bitmap_cut);
		findViewById(R.id.save_btn).setOnClickListener(this);
		findViewById(R.id.share_btn).setOnClickListener(this);
		findViewById(R.id.canncel_btn).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent pause and resume calls are paired so the analytics session matches the
		// activity's foreground time.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_btn) {
			// save() already shows its own failure toast and returns null, so only success is
			// reported here.
			String path = save();
			if (path != null) {
				tu.showDefultToast("已保存到" + path);
			}
		} else if (v.getId() == R.id.share_btn) {
			final String path = save();
			// Every share route needs the saved file, so nothing is offered when saving fails.
			if (path == null) {
				return;
			}
			final String text = getString(R.string.share_content);
			new AlertDialog.Builder(this).setItems(new String[] { "新浪微博", "腾讯微博", "其他方式" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								new ShareUtil(CropImage.this).shareToSina(path, text);
							} else if (which == 1) {
								new ShareUtil(CropImage.this).shareToTX(path, text);
							} else {
								// Any other choice hands the PNG and the share text to the system
								// chooser through ACTION_SEND.
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("image/png");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
								intent.putExtra(Intent.EXTRA_TEXT, text);
								startActivity(Intent.createChooser(intent, "分享"));
							}
						}
					}).show();
		} else {
			// Only three buttons have this listener, so anything other than save or share is
			// cancel.
			finish();
		}
	}

	/** 把框内的部分存为 SD_Path/Mogen_Cache/Cut/<时间>.png，失败时提示并返回null */
	private String save() {
		// CropView keeps the frame inside the bitmap, so createBitmap gets valid bounds. For
		// example, a 400x300 bitmap starts with frame (100,75)-(300,225) and gives a 200x150 crop.
		Rect r = image.frame;
		// The name uses the current milliseconds, so every save creates a new file instead of
		// overwriting one.
		String path = Constants.SD_Path + "/Mogen_Cache/Cut/" + System.currentTimeMillis() + ".png";
		try {
			BitmapUtil.saveFile(Bitmap.createBitmap(ImageReadingActivity.bitmap_cut, r.left, r.top,
					r.width(), r.height()), path);
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			tu.showDefultToast("保存失败！");
			return null;
		}
	}

	/**
	 * 原样（不缩放）显示截图，上面画裁剪框；frame 用图片的像素坐标，始终在图片内
	 */
	public static class CropView extends ImageView {
		/**
		 * CORNER is the distance in pixels from the lower-right corner that still starts a resize;
		 * MIN is the smallest frame width and height.
		 */
		private static final int CORNER = 40;
		private static final int MIN = 20;
		/**
		 * Package-private so CropImage.save can read the current crop.
		 */
		Rect frame = new Rect();
		private Paint paint = new Paint();
		private boolean sizing;
		private int w, h, lastX, lastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// With MATRIX and the default identity matrix the bitmap is drawn at its natural size
			// from the top-left, so touch coordinates can be compared directly with the frame's
			// bitmap pixels.
			setScaleType(ScaleType.MATRIX);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
		}

		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);
			w = bm.getWidth();
			h = bm.getHeight();
			// Starts centred at half the bitmap's width and height, e.g. 400x300 gives
			// (100,75)-(300,225).
			frame.set(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRect(frame, paint);
		}

		/** 按下在右下角附近则缩放，否则拖动 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX(), y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The mode is chosen once per press. With right 300 and bottom 225, a press at
				// (320,210) is within 40 on both axes, so it resizes; a press at (200,150) drags.
				sizing = Math.abs(x - frame.right) < CORNER && Math.abs(y - frame.bottom) < CORNER;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// The delta is taken from the previous event. lastX and lastY are also set on
				// ACTION_DOWN, so the first move is measured from the press point.
				int dx = x - lastX, dy = y - lastY;
				if (sizing) {
					// The right edge stays between left+MIN and the bitmap width. With left 100, w
					// 400 and right 380, a dx of +50 stops at 400.
					frame.right = Math.max(frame.left + MIN, Math.min(w, frame.right + dx));
					frame.bottom = Math.max(frame.top + MIN, Math.min(h, frame.bottom + dy));
				} else {
					// Each shift is clamped so the whole frame stays inside the bitmap. With left
					// 100, right 300, w 400 and dx 150, the frame moves only 100.
					frame.offset(Math.max(-frame.left, Math.min(w - frame.right, dx)),
							Math.max(-frame.top, Math.min(h - frame.bottom, dy)));
				}
				invalidate();
			}
			lastX = x;
			lastY = y;
			// Returning true for ACTION_DOWN is what keeps the following MOVE events coming to
			// this view.
			return true;
		}
	}
}
