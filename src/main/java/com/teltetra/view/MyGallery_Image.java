/*
 * Acts as a page Gallery whose selected child may be a MyImageView with its own zoom matrix. While
 * the page is zoomed, a horizontal drag pans the image until an edge reaches the view's side, and
 * only then does the gallery move. A fling is swallowed while the image can still pan that way. A
 * forward fling on the last item notifies the OnLastScreenListern. Double tap toggles between
 * scale 1 and 2. Both callbacks are optional and are set through changelast and changetouch.
 */
package com.teltetra.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorribex.mogen.activity.ImageReadingActivity;

/**
 * 图片阅读的Gallery：放大后拖动先移动图片，双击放大/还原，最后一页再翻时通知
 */
public class MyGallery_Image extends Gallery {
	private OnLastScreenListern lastListener;
	private ImageCallback imageCallback;

	public MyGallery_Image(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void changelast(OnLastScreenListern listener) {
		lastListener = listener;
	}

	public void changetouch(ImageCallback callback) {
		imageCallback = callback;
	}

	/**
	 * Returns null when nothing is selected or the selected child is not a MyImageView; every
	 * caller handles that case.
	 */
	private MyImageView getSelectedImage() {
		View view = getSelectedView();
		return view instanceof MyImageView ? (MyImageView) view : null;
	}

	/** 放大后的图片在dx方向（正为向左移）还能移动 */
	private boolean canPan(MyImageView image, float dx) {
		if (image == null || image.getScale() <= 1f) {
			return false;
		}
		RectF rect = image.getImageRect();
		return dx > 0 ? rect.right > image.getWidth() + 0.5f : rect.left < -0.5f;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The touch callback fires on every scroll step, before any panning decision is made.
		if (imageCallback != null) {
			imageCallback.touch();
		}
		MyImageView image = getSelectedImage();
		// When the image is zoomed and cannot pan further horizontally, only the vertical drag is
		// applied to the image, and the horizontal part still scrolls the gallery toward the
		// neighbouring page.
		if (image != null && image.getScale() > 1f) {
			if (canPan(image, distanceX)) {
				image.postTranslate(-distanceX, -distanceY);
				return true;
			}
			image.postTranslate(0, -distanceY);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only the sign matters to canPan, so 1 or -1 stands in for the direction, and a null
		// image gives false.
		boolean next = velocityX < 0; // 向左滑：下一页
		if (canPan(getSelectedImage(), next ? 1 : -1)) {
			return true;
		}
		// The last-page check uses the selection before super.onFling runs, and the flag passed is
		// 1 when ImageReadingActivity.ShiYue_Model is set, otherwise 0. The gallery still handles
		// the fling afterwards.
		if (next && getSelectedItemPosition() == getCount() - 1) {
			if (lastListener != null) {
				lastListener.onlast(ImageReadingActivity.ShiYue_Model ? 1 : 0);
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/** 双击：未放大时以双击点放大两倍，已放大时还原 */
	public boolean onDoubleTap(MotionEvent e) {
		MyImageView image = getSelectedImage();
		if (image == null) {
			return false;
		}
		// Zooming out centres on the view's middle and zooming in centres on the tap point; zoomTo
		// then recentres the image within the view.
		if (image.getScale() > 1f) {
			image.zoomTo(1f, image.getWidth() / 2f, image.getHeight() / 2f);
		} else {
			image.zoomTo(2f, e.getX(), e.getY());
		}
		return true;
	}

	public interface OnLastScreenListern {
		public void onlast(int flag);
	}

	public interface ImageCallback {
		public void touch();
	}
}
