/*
 * Shows adapter items as a horizontal strip of full-width pages, scrolled one page at a time. Only
 * a window of views exists: the current item plus up to mSideBuffer items on each side, kept in
 * order in mLoadedViews and laid out side by side. mCurrentBufferIndex is the current view's slot
 * in that list and mCurrentAdapterIndex its adapter position. On release, snapToScreen starts a
 * Scroller animation and computeScroll drives it; when it ends, viewSwitched shifts the window and
 * rescrolls so the same page stays on screen.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.lanmero.yhzx.R;

import java.util.LinkedList;

/**
 * Pages through its adapter one full-width view at a time. Only the current view and mSideBuffer
 * views on each side exist; moving a page drops the farthest one and builds the next.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /**
     * Fling speed in pixels per second (velocity is computed with units of 1000 ms) beyond which a
     * release moves one page whatever the drag distance.
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Marks that no snap is pending, so computeScroll does not shift the window.
     */
    private static final int INVALID_SCREEN = -1;

    private Adapter mAdapter;
    private final LinkedList<View> mLoadedViews = new LinkedList<View>();
    private int mCurrentAdapterIndex;
    private int mCurrentBufferIndex;
    /**
     * Views kept on each side of the current one; with 2, up to 5 views exist at once.
     */
    private int mSideBuffer = 2;
    /**
     * Buffer index the running snap is heading for; applied once when the scroller finishes.
     */
    private int mNextScreen = INVALID_SCREEN;
    /**
     * Set whenever the window is rebuilt or the size changes, so the next onLayout jumps straight
     * to the current page instead of keeping the old scroll offset.
     */
    private boolean mFirstLayout = true;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mLastMotionX;
    private boolean mDragging;

    private int mScreenSize;
    private long mTimeSpan = 3000;
    private boolean mAutoFlow;
    private ViewTouchListener mViewTouchListener;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds around the same position, clamped into the new count. With an empty
            // adapter, count - 1 is -1 and max gives 0, and setSelection then loads nothing.
            setSelection(Math.max(0, Math.min(mCurrentAdapterIndex, mAdapter.getCount() - 1)));
        }
    };

    private final Runnable mAutoFlowRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances only while a loaded view exists to the right. At the last item nothing
            // moves, but the runnable still reposts itself until its callbacks are removed.
            if (mScreenSize > 1 && mCurrentBufferIndex + 1 < mLoadedViews.size()) {
                snapToScreen(mCurrentBufferIndex + 1);
            }
            postDelayed(this, mTimeSpan);
        }
    };

    public interface ViewTouchListener {
        void setTouchState(boolean isTouched);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
        mSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 2);
        a.recycle();
        mScroller = new Scroller(getContext());
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Only used when a window is next built or shifted; the views already loaded stay as they are.
     */
    public void setmSideBuffer(int sideBuffer) {
        mSideBuffer = sideBuffer;
    }

    /** The number of real items; the flow only runs by itself when there is more than one. */
    public void setScreenSize(int screenSize) {
        mScreenSize = screenSize;
    }

    public void setTimeSpan(long timeSpan) {
        mTimeSpan = timeSpan;
    }

    public void startAutoFlowTimer() {
        mAutoFlow = true;
        // Removing first leaves a single pending runnable, so repeated calls do not make pages
        // move faster.
        removeCallbacks(mAutoFlowRunnable);
        postDelayed(mAutoFlowRunnable, mTimeSpan);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removes the timer; this restarts it on reattach if startAutoFlowTimer was
        // called before.
        if (mAutoFlow) {
            startAutoFlowTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoFlowRunnable);
        super.onDetachedFromWindow();
    }

    public void setOnViewTouchListener(ViewTouchListener listener) {
        mViewTouchListener = listener;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Builds the window at position 0 for the new adapter; with a null adapter the window is
        // just cleared.
        setSelection(0);
    }

    @Override
    public View getSelectedView() {
        // Null when no views are loaded.
        return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex) : null;
    }

    /** Rebuilds the buffer around position and shows it without scrolling. */
    @Override
    public void setSelection(int position) {
        // Drops any pending snap and animation first, so a later computeScroll does not shift the
        // freshly built window.
        mNextScreen = INVALID_SCREEN;
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
        mLoadedViews.clear();
        mCurrentAdapterIndex = position;
        mCurrentBufferIndex = 0;
        if (mAdapter != null) {
            int count = mAdapter.getCount();
            // Loads positions position - mSideBuffer to position + mSideBuffer, clipped to [0,
            // count). For example, position 1, side 2 and count 10 load 0..3, and the current view
            // lands at buffer index 1.
            for (int i = Math.max(0, position - mSideBuffer); i < count && i <= position + mSideBuffer; i++) {
                if (i == position) {
                    mCurrentBufferIndex = mLoadedViews.size();
                }
                mLoadedViews.add(makeView(i, null, -1));
            }
        }
        mFirstLayout = true;
        requestLayout();
    }

    /**
     * Gets the view for position, passing convertView so the adapter may reuse it. It adds the
     * view as a child at index, where -1 means the end; a child without layout params fills the
     * page.
     */
    private View makeView(int position, View convertView, int index) {
        View child = mAdapter.getView(position, convertView, this);
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, lp, true);
        return child;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every page is measured exactly as wide as the flow; the height is the tallest child
        // unless the parent fixes it.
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
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFirstLayout = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (View child : mLoadedViews) {
            // Places loaded views one flow width apart in list order, so buffer index i sits at
            // scroll x = i * width.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += getWidth();
        }
        if (mFirstLayout) {
            mFirstLayout = false;
            // Only the first layout after a rebuild jumps to the current page; later layouts keep
            // the scroll, so a running drag or animation is not reset.
            scrollTo(mCurrentBufferIndex * getWidth(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sees every touch before interception and children. A press pauses the auto-flow timer
        // and reports touched; a release or cancel restarts the timer if auto flow is on.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mAutoFlowRunnable);
            if (mViewTouchListener != null) {
                mViewTouchListener.setTouchState(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mAutoFlow) {
                startAutoFlowTimer();
            }
            if (mViewTouchListener != null) {
                mViewTouchListener.setTouchState(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A press during a running animation is intercepted at once, so the user can catch the
            // moving strip.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mDragging = true;
                mLastMotionX = ev.getX();
                // Once a horizontal drag passes the touch slop, the parent may no longer take the
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        // True hands the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A press stops any running snap and drops its pending target, so the window is not
            // shifted mid-drag.
            mScroller.forceFinished(true);
            mNextScreen = INVALID_SCREEN;
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // The drag is clamped between the first and last loaded page; moving the finger left
            // (x falls) scrolls right.
            int maxX = (mLoadedViews.size() - 1) * getWidth();
            int toX = (int) (getScrollX() + mLastMotionX - x);
            scrollTo(Math.max(0, Math.min(maxX, toX)), 0);
            mLastMotionX = x;
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            // Index of the page whose middle is nearest; for example, width 400 and scrollX 650
            // give (650 + 200) / 400 = 2. The max(1, ...) avoids dividing by zero before layout.
            int nearest = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
            // Positive velocity means the finger moved right, so the previous page comes in; a
            // fling beyond the first or last loaded page falls back to the nearest page.
            if (velocity > SNAP_VELOCITY && mCurrentBufferIndex > 0) {
                snapToScreen(mCurrentBufferIndex - 1);
            } else if (velocity < -SNAP_VELOCITY && mCurrentBufferIndex < mLoadedViews.size() - 1) {
                snapToScreen(mCurrentBufferIndex + 1);
            } else {
                snapToScreen(nearest);
            }
            mDragging = false;
            break;
        }
        // Always consumes, so the rest of the gesture keeps arriving here.
        return true;
    }

    private void snapToScreen(int whichScreen) {
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // Duration is 2 ms per pixel, so a full 400 px page takes 800 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's position and asks for another. Once it finishes, the
        // pending target is cleared before use, so the window shifts once.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            int next = mNextScreen;
            mNextScreen = INVALID_SCREEN;
            viewSwitched(next - mCurrentBufferIndex);
        }
    }

    /** Moves the buffer page by page after a scroll ended direction pages away from the current view. */
    private void viewSwitched(int direction) {
        int count = mAdapter.getCount();
        for (; direction > 0; direction--) {
            mCurrentAdapterIndex++;
            mCurrentBufferIndex++;
            View recycled = null;
            // The leftmost view goes only when more than mSideBuffer items lie before the new
            // position. With side 2, moving from 2 to 3 drops item 0 and passes it to the adapter
            // as convertView for the new item 5.
            if (mCurrentAdapterIndex > mSideBuffer) {
                recycled = mLoadedViews.removeFirst();
                removeViewInLayout(recycled);
                mCurrentBufferIndex--;
            }
            int newPosition = mCurrentAdapterIndex + mSideBuffer;
            if (newPosition < count) {
                mLoadedViews.addLast(makeView(newPosition, recycled, -1));
            }
        }
        for (; direction < 0; direction++) {
            mCurrentAdapterIndex--;
            mCurrentBufferIndex--;
            View recycled = null;
            // Mirror of the step above for moving left. The rightmost view goes only when more
            // than mSideBuffer items follow the new position. The new leftmost view is inserted at
            // child index 0, which shifts the current view's buffer index up by one.
            if (count - 1 - mCurrentAdapterIndex > mSideBuffer) {
                recycled = mLoadedViews.removeLast();
                removeViewInLayout(recycled);
            }
            int newPosition = mCurrentAdapterIndex - mSideBuffer;
            if (newPosition >= 0) {
                mLoadedViews.addFirst(makeView(newPosition, recycled, 0));
                mCurrentBufferIndex++;
            }
        }
        requestLayout();
        // The current page's list slot changed, so scrolling to its new buffer index keeps the
        // same page on screen.
        scrollTo(mCurrentBufferIndex * getWidth(), 0);
    }
}
