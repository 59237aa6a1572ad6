/*
 * An AdapterView that adds every adapter row as a child, laid left to right at its measured width,
 * and scrolls the whole strip with scrollTo. setAdapter and the data observer both call fillViews
 * to rebind the rows. onMeasure sizes rows with unlimited width; onLayout places them and records
 * mContentWidth, which bounds scrolling. A GestureDetector fed by onTouchEvent turns drags into
 * scrolls and single taps into performItemClick. onInterceptTouchEvent takes every touch away from
 * the rows first.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's rows out side by side, each as wide as it measures, and scrolls them
 * sideways by dragging. A tap on a row reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Sum of row widths from the last layout. The scroll range is this minus the view width,
     * floored at 0.
     */
    private int mContentWidth;
    private final GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to see the scroll and tap events
                // that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old position minus the new one, so dragging left adds to
                // scrollX. The result is clamped to 0..maxX: 600 px of content in a 400 px view
                // gives a range of 0 to 200.
                int maxX = Math.max(0, mContentWidth - getWidth());
                scrollTo(Math.max(0, Math.min(maxX, getScrollX() + (int) distanceX)), 0);
                // Keeps the parent from intercepting the rest of the gesture once a drag has
                // begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates, since children are laid out from x 0
                // whatever the scroll.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index equals the adapter position because fillViews puts row i
                        // at index i.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so its data changes no longer rebind this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        // adapter must not be null; it is used directly here and in fillViews.
        mAdapter.registerDataSetObserver(mDataObserver);
        scrollTo(0, 0);
        fillViews();
    }

    /** Rebinds every row, reusing the views already made. */
    private void fillViews() {
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The existing child at i, if any, is offered to the adapter for reuse as its
            // convertView.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = mAdapter.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Rows without layout params wrap their width and fill the height.
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout skips a layout request per row; the single requestLayout below
                // covers all of them.
                addViewInLayout(child, i, lp, true);
            }
        }
        // Drops children left over from a larger previous count: 5 children with 3 rows removes
        // the last 2.
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are measured with unlimited width so each takes its natural width.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An exact height is passed on to rows as it is. Otherwise rows pick their own height,
            // and the tallest one sets this view's height.
            int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                    ? heightMeasureSpec : unspecified;
            child.measure(unspecified, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        mContentWidth = left;
        int maxX = Math.max(0, mContentWidth - getWidth());
        // After the data shrinks, pulls the scroll back inside the new range.
        if (getScrollX() > maxX) {
            scrollTo(maxX, 0);
        }
    }

    /** Drags and taps are all handled here; the rows themselves get no touches. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mGesture.onTouchEvent(ev);
    }
}
