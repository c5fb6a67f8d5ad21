/*
 * Shows one page bitmap and, while a drag is in progress, slides one of two bitmaps sideways with
 * the finger. calcCornerXY must run when the touch goes down, since it fixes the direction from
 * the half that was pressed. Each doTouchEvent_2 call stores the finger's x and redraws, and only
 * ACTION_MOVE keeps the turn drawn. setBitmaps supplies both bitmaps, and nothing is drawn while
 * the current one is null or recycled.
 */
package com.lorribex.mogen.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * 翻页视图：拖动时移动的那页右边缘跟着手指，向后翻时当前页移走露出下一页，向前翻时上一页从左边盖过来
 */
public class PageWidget extends View {
	private int mWidth, mHeight;
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	// 按下处所在的角：左半边为0（向前翻），右半边为宽度（向后翻）
	private float mCornerX;
	private float mTouchX;
	private boolean mTurning = false;

	/**
	 * Note that height comes before width in the parameter list.
	 */
	public PageWidget(Context context, int height, int width) {
		super(context);
		mWidth = width;
		mHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
	}

	public void calcCornerXY(float x, float y) {
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
	}

	public boolean DragToRight() {
		return mCornerX == 0;
	}

	public boolean doTouchEvent_2(MotionEvent event, int action) {
		mTouchX = event.getX();
		mTurning = action == MotionEvent.ACTION_MOVE;
		invalidate();
		return true;
	}

	public void abortAnimation() {
		mTurning = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null || mCurPageBitmap.isRecycled()) {
			return;
		}
		if (!mTurning) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		} else if (DragToRight()) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			// Drawn at mTouchX - mWidth, so its right edge sits at the finger: width 480 with the
			// finger at 120 puts its left edge at -360.
			canvas.drawBitmap(mNextPageBitmap, mTouchX - mWidth, 0, null);
		} else {
			// The next page stays still underneath while the current page slides left with the
			// finger.
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
			canvas.drawBitmap(mCurPageBitmap, mTouchX - mWidth, 0, null);
		}
	}
}
