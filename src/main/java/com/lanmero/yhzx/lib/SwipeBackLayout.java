/*
 * A FrameLayout that takes over an activity's content root and lets ViewDragHelper drag that
 * content away from the edges set in mEdgeFlag. attachToActivity must run before any drag, because
 * it sets mActivity and mContentView, which onLayout, drawChild and the callback use. Touches go
 * to the helper. Its DragCallback picks one edge, clamps motion to that axis and direction,
 * records the offset and percent, and tells the listeners. On release the helper settles the
 * content back to 0 or fully off screen, frame by frame through computeScroll. Reaching 100%
 * finishes the activity without a transition.
 */
package com.lanmero.yhzx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmero.yhzx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content, which can be dragged off from an enabled edge; once past
 * SCROLL_THRESHOLD and released, it slides away and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

	/**
	 * A fraction of the content's width, or of its height for the bottom edge. On a 1080 px wide
	 * view it is 324 px.
	 */
	private static final float SCROLL_THRESHOLD = 0.3f;

	private final ViewDragHelper mDragHelper;
	private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private final Drawable mShadowLeft;
	private final Drawable mShadowRight;
	private final Drawable mShadowBottom;
	/**
	 * Reused on every shadow draw so that drawChild allocates nothing per frame.
	 */
	private final Rect mTmpRect = new Rect();
	private Activity mActivity;
	private View mContentView;
	/**
	 * The edges allowed to start a drag, as ViewDragHelper bit flags.
	 */
	private int mEdgeFlag;
	/**
	 * The single edge of the current drag, set in tryCaptureView. It decides the clamping, the
	 * percent, which shadow is drawn and where the release goes.
	 */
	private int mTrackingEdge;
	/**
	 * The content's current offset, saved so that onLayout can put it back where the drag left it.
	 */
	private int mContentLeft;
	private int mContentTop;
	/**
	 * Runs from 0 at rest to 1 when fully off, and past 1 while settling beyond the edge. It
	 * drives the shadow alpha and the release decision.
	 */
	private float mScrollPercent;
	/**
	 * Makes onScrollOverThreshold fire once per crossing. It is cleared when a drag starts or when
	 * the percent drops below the threshold.
	 */
	private boolean mOverThreshold;

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The helper has to exist before setEdgeTrackingEnabled below, which calls into it.
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeBackLayout, R.attr.SwipeBackLayoutStyle,
				R.style.SwipeBackLayout);
		// The left edge is the default when the attribute is not set.
		setEdgeTrackingEnabled(a.getInt(R.styleable.SwipeBackLayout_edge_flag, ViewDragHelper.EDGE_LEFT));
		// The style must supply the shadow for every enabled edge, because drawChild and
		// onViewReleased use these drawables without a null check.
		mShadowLeft = a.getDrawable(R.styleable.SwipeBackLayout_shadow_left);
		mShadowRight = a.getDrawable(R.styleable.SwipeBackLayout_shadow_right);
		mShadowBottom = a.getDrawable(R.styleable.SwipeBackLayout_shadow_bottom);
		// Recycling after the last read returns the TypedArray to the system. Reading from it
		// afterwards is not allowed.
		a.recycle();
	}

	/** @param edgeFlags ViewDragHelper.EDGE_LEFT (1), EDGE_RIGHT (2), EDGE_BOTTOM (8), or'ed */
	public void setEdgeTrackingEnabled(int edgeFlags) {
		// Also kept here because the callback reads it to choose the edge and the drag ranges.
		mEdgeFlag = edgeFlags;
		mDragHelper.setEdgeTrackingEnabled(edgeFlags);
	}

	public void addSwipeListener(SwipeListener listener) {
		// Listeners cannot be removed, and a listener added twice is called twice.
		mListeners.add(listener);
	}

	public interface SwipeListener {
		/** state is one of ViewDragHelper's STATE_* */
		void onScrollStateChange(int state, float scrollPercent);

		void onEdgeTouch(int edgeFlag);

		void onScrollOverThreshold();
	}

	/**
	 * Moves the window's content into this layout. The content gets the theme's window background,
	 * since the window itself is transparent.
	 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		// Gives 0 if the theme defines no window background, and setBackgroundResource(0) then
		// clears the content's background.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor's first child is moved, not copied, so its views keep their state.
		View content = decor.getChildAt(0);
		content.setBackgroundResource(background);
		// A view can have only one parent, so it must leave the decor before addView. The reverse
		// order throws IllegalStateException.
		decor.removeView(content);
		addView(content);
		mContentView = content;
		// This layout takes the content's place as the decor's child.
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Lets the helper take the gesture from child views once it sees a drag start at an
		// enabled edge.
		return mDragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDragHelper.processTouchEvent(event);
		// Always consumes the event, so the helper keeps receiving the rest of a gesture that
		// started here.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// keep the dragged offset across a relayout
		if (mContentView != null) {
			// Only the content view is laid out. Its measured size is kept and only its origin
			// moves, and any other child here would get no position.
			mContentView.layout(mContentLeft, mContentTop, mContentLeft + mContentView.getMeasuredWidth(),
					mContentTop + mContentView.getMeasuredHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Returns true while a settle is still moving, and posting another frame keeps it going
		// until it stops.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean drawn = super.drawChild(canvas, child, drawingTime);
		// Draws a shadow only beside the content and only once the content has moved.
		if (child == mContentView && mScrollPercent > 0) {
			// The hit rect gives the child's current bounds in this layout, drag offset included.
			child.getHitRect(mTmpRect);
			Drawable shadow;
			if (mTrackingEdge == ViewDragHelper.EDGE_LEFT) {
				shadow = mShadowLeft;
				// A left-edge drag moves the content right, so the shadow sits just outside its
				// left side.
				shadow.setBounds(mTmpRect.left - shadow.getIntrinsicWidth(), mTmpRect.top, mTmpRect.left, mTmpRect.bottom);
			} else if (mTrackingEdge == ViewDragHelper.EDGE_RIGHT) {
				shadow = mShadowRight;
				shadow.setBounds(mTmpRect.right, mTmpRect.top, mTmpRect.right + shadow.getIntrinsicWidth(), mTmpRect.bottom);
			} else {
				// A bottom-edge drag moves the content up, so the shadow hangs below its bottom.
				shadow = mShadowBottom;
				shadow.setBounds(mTmpRect.left, mTmpRect.bottom, mTmpRect.right, mTmpRect.bottom + shadow.getIntrinsicHeight());
			}
			// The shadow fades as the drag proceeds. At 0.3 the alpha is (1 - 0.3) * 255 = 178.5,
			// truncated to 178.
			shadow.setAlpha((int) ((1 - mScrollPercent) * 255));
			shadow.draw(canvas);
		}
		return drawn;
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View view, int pointerId) {
			// Edges are checked in this order, so a touch that counts for several enabled edges
			// goes to left, then right, then bottom.
			int[] edges = { ViewDragHelper.EDGE_LEFT, ViewDragHelper.EDGE_RIGHT, ViewDragHelper.EDGE_BOTTOM };
			for (int edge : edges) {
				if ((mEdgeFlag & edge) != 0 && mDragHelper.isEdgeTouched(edge, pointerId)) {
					mTrackingEdge = edge;
					// A new drag starts here, so the threshold callback may fire again.
					mOverThreshold = false;
					for (SwipeListener listener : mListeners) {
						listener.onEdgeTouch(edge);
					}
					return true;
				}
			}
			// Touches away from every enabled edge are not captured, so child views still get
			// them.
			return false;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// Gives 1, 2 or 3 when a side edge is enabled and 0 otherwise. A positive value lets
			// the helper treat horizontal motion as a drag.
			return mEdgeFlag & (ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// Gives 8 when the bottom edge is enabled and 0 otherwise.
			return mEdgeFlag & ViewDragHelper.EDGE_BOTTOM;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if (mTrackingEdge == ViewDragHelper.EDGE_LEFT) {
				// Keeps the left between 0 and the width. On a 1080 px view, -40 becomes 0 and
				// 1200 becomes 1080.
				return Math.min(child.getWidth(), Math.max(left, 0));
			} else if (mTrackingEdge == ViewDragHelper.EDGE_RIGHT) {
				// A right-edge drag only moves left, down to minus the width.
				return Math.min(0, Math.max(left, -child.getWidth()));
			}
			// A bottom-edge drag keeps the content's left at 0.
			return 0;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			if (mTrackingEdge == ViewDragHelper.EDGE_BOTTOM) {
				// The content only moves up, from 0 to minus its height.
				return Math.min(0, Math.max(top, -child.getHeight()));
			}
			return 0;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// Saved so that a relayout during or after the drag keeps this position.
			mContentLeft = left;
			mContentTop = top;
			if (mTrackingEdge == ViewDragHelper.EDGE_BOTTOM) {
				// For example, a top of -600 on a 1920 px tall view gives 0.3125.
				mScrollPercent = Math.abs((float) top / changedView.getHeight());
			} else {
				mScrollPercent = Math.abs((float) left / changedView.getWidth());
			}
			// Redraws so that the shadow follows the new position and alpha.
			invalidate();
			if (mScrollPercent < SCROLL_THRESHOLD) {
				mOverThreshold = false;
			} else if (!mOverThreshold && mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
				mOverThreshold = true;
				for (SwipeListener listener : mListeners) {
					listener.onScrollOverThreshold();
				}
			}
			// Reached when the content is fully off, as the release settle produces. The
			// isFinishing check stops a second finish on later frames.
			if (mScrollPercent >= 1 && !mActivity.isFinishing()) {
				mActivity.finish();
				// Passing 0, 0 disables the closing animation, since the content has already slid
				// away.
				mActivity.overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// The default target is 0, 0, so the content slides back unless the threshold is
			// passed.
			int left = 0;
			int top = 0;
			// This test uses > while onViewPositionChanged uses <, so a release at exactly 0.3
			// sends the content back.
			if (mScrollPercent > SCROLL_THRESHOLD) {
				// slide fully off, shadow included
				if (mTrackingEdge == ViewDragHelper.EDGE_LEFT) {
					// For example, a width of 1080 and a 30 px shadow give 1110, so the shadow
					// leaves the screen too.
					left = releasedChild.getWidth() + mShadowLeft.getIntrinsicWidth();
				} else if (mTrackingEdge == ViewDragHelper.EDGE_RIGHT) {
					left = -(releasedChild.getWidth() + mShadowRight.getIntrinsicWidth());
				} else {
					top = -(releasedChild.getHeight() + mShadowBottom.getIntrinsicHeight());
				}
			}
			// Starts the settle. computeScroll drives it, and onViewPositionChanged finishes the
			// activity once it reaches 100%.
			mDragHelper.settleCapturedViewAt(left, top);
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			// The percent passed is the last value set in onViewPositionChanged, not one
			// recomputed for this state.
			for (SwipeListener listener : mListeners) {
				listener.onScrollStateChange(state, mScrollPercent);
			}
		}
	}
}
