/*
 * Works as a horizontal pager in which every child is measured to the full width and laid out side
 * by side, and getScrollX picks the visible page. onInterceptTouchEvent takes the gesture once
 * horizontal motion passes the touch slop. onTouchEvent then drags with scrollBy, and on release
 * chooses a page from the fling velocity or the nearest page. snapToScreen starts the Scroller,
 * which computeScroll advances frame by frame. The listener is told the page index on every snap,
 * before the animation ends, but not on setToScreen. mTouchState is shared between the intercept
 * and touch handlers.
 */
package com.teltetra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lorribex.mogen.listener.OnViewChangeListener;

/**
 * 横向分屏滚动：子View各占一屏，拖动或快速滑动后停在某一屏，并通知所在屏号
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Given in pixels per second, because the velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Kept inside 0..childCount-1 by limit(); with no children it stays at 0.
	 */
	private int mCurScreen = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private OnViewChangeListener mOnViewChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An EXACTLY spec forces every child to one page width. The height is the tallest child
		// unless the parent fixes the height exactly.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed left to right, one after another, and GONE children take no
		// horizontal space.
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, getPaddingTop(), childLeft + childWidth,
						getPaddingTop() + child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the same page in view after a resize: page 2 at width 480 scrolls to 960.
		scrollTo(mCurScreen * w, 0);
	}

	private int limit(int whichScreen) {
		// Clamps to the valid pages; for example, -1 becomes 0 and 5 with three children becomes
		// 2.
		return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	}

	/** 立即显示某一屏 */
	public void setToScreen(int whichScreen) {
		// The running animation is stopped first, otherwise computeScroll would overwrite the jump
		// on the next frame.
		mScroller.forceFinished(true);
		mCurScreen = limit(whichScreen);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/** 滚动到离当前位置最近的一屏 */
	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest page: at scrollX 500 and width 320, (500 + 160) / 320 gives page
		// 2. A width of 0 before layout keeps the current page and avoids dividing by zero.
		snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		mCurScreen = limit(whichScreen);
		int delta = mCurScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The animation runs 2 ms per pixel, so 320 px takes 640 ms, and invalidate() starts
			// the computeScroll frames. The listener is called even when delta is 0.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		// postInvalidate keeps frames coming until the Scroller reports that it has finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Once dragging, every move is claimed at once without re-checking the slop.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A finger landing while the page is still animating is claimed immediately, so it
			// catches the moving page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the horizontal distance is measured, so vertical drags stay with the children.
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true takes the gesture from the child, and the rest of it goes to
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained lazily on the first event and recycled on up or cancel, so each
		// gesture starts fresh.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left raises scrollX. The drag has no bounds, so it can pull past
			// the edge pages; the snap on release brings it back within limit().
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, so the view goes back a page. This
			// happens only when a neighbour exists on that side; slower releases go to the nearest
			// page instead.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	/**
	 * Holds only one listener, and a later call replaces the earlier one.
	 */
	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}
}
