/*
 * Keeps its own Matrix as the single source of truth for the displayed image and pushes it with
 * setImageMatrix only inside center(). Every scale or translation therefore passes through
 * center(), which centres an image smaller than the view and stops a larger one from showing empty
 * margins. The rectangle calculations depend on imageWidth and imageHeight matching the drawable's
 * pixel size.
 */
package com.teltetra.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * 阅读页的图片：通过Matrix放大、缩小和移动
 */
public class MyImageView extends ImageView {
	private Matrix mMatrix = new Matrix();
	/**
	 * A reused buffer for reading the matrix values, so getScale allocates nothing.
	 */
	private float[] mValues = new float[9];
	/**
	 * The image size in pixels is used only to map the image rectangle. The setters do not
	 * recentre, so the new size takes effect on the next center().
	 */
	private int imageWidth;
	private int imageHeight;

	public MyImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		center(true, true);
	}

	/** 图片当前在View中的位置 */
	public RectF getImageRect() {
		// Maps the unscaled bounds through the matrix. For example, 200x300 at scale 2 translated
		// by (-100, 0) gives (-100, 0, 300, 600).
		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		mMatrix.mapRect(rect);
		return rect;
	}

	public float getScale() {
		mMatrix.getValues(mValues);
		// Only the X scale is read, which holds because the matrix is only ever scaled uniformly
		// and translated.
		return mValues[Matrix.MSCALE_X];
	}

	/** 以(centerX, centerY)为中心缩放到scale倍 */
	public void zoomTo(float scale, float centerX, float centerY) {
		// The scale factor is relative to the current scale: going from 2 to 1 gives
		// postScale(0.5) around the centre point.
		float delta = scale / getScale();
		mMatrix.postScale(delta, delta, centerX, centerY);
		center(true, true);
	}

	public void postTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		center(true, true);
	}

	/** 比View小的方向居中，比View大的方向不留空边 */
	public void center(boolean horizontal, boolean vertical) {
		RectF rect = getImageRect();
		float deltaX = 0, deltaY = 0;
		if (horizontal) {
			deltaX = offset(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			deltaY = offset(rect.top, rect.bottom, getHeight());
		}
		mMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(mMatrix);
	}

	/**
	 * If the image is shorter than the view, it is centred: for start 10, end 210 and size 320,
	 * the result is (320 - 200) / 2 - 10 = 50. If it is larger and a gap is showing, the nearer
	 * edge is pulled flush: start 20 gives -20, and start -400 with end 240 gives 80.
	 */
	private float offset(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
