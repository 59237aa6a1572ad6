/*
 * Draws a bar one page wide across the padded width, placed by the pager's current page plus its
 * scroll offset, and forwards every pager callback to an optional listener. setViewPager takes
 * over the pager's page-change listener, so other code must listen through setOnPageChangeListener
 * here. When fades is set, scrolling keeps the bar at full alpha and cancels any fade. The idle
 * state calls startFade, which waits fadeDelay and then runs mFader every FADE_FRAME_MS until
 * alpha reaches 0.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmero.yhzx.R;

/**
 * A line under the current page of a ViewPager, one page wide, following the pager as it
 * scrolls. With fades on, the line fades out fadeDelay ms after the pager stops, over fadeLength ms.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int FADE_FRAME_MS = 30;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFades;
    private int mFadeDelay;
    /**
     * Alpha removed on each fade step, from 255 down to 0.
     */
    private int mFadeBy;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * Fraction of the way to the next page, as reported by onPageScrolled; reset to 0 on
     * selection.
     */
    private float mPositionOffset;

    private final Runnable mFader = new Runnable() {
        @Override
        public void run() {
            // Clamped so the last step lands exactly on 0, which ends the chain of reposts.
            int alpha = Math.max(mPaint.getAlpha() - mFadeBy, 0);
            mPaint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicator);
        mFades = a.getBoolean(R.styleable.UnderlinePageIndicator_fades, false);
        mFadeDelay = a.getInteger(R.styleable.UnderlinePageIndicator_fadeDelay, 300);
        int fadeLength = a.getInteger(R.styleable.UnderlinePageIndicator_fadeLength, 400);
        mPaint.setColor(a.getColor(R.styleable.UnderlinePageIndicator_selectedColor, 0xFF33B5E5));
        a.recycle();
        // Number of steps is fadeLength / 30, at least 1. The default 400 ms gives 13 steps and a
        // step of 255 / 13 = 19, so alpha reaches 0 after 14 steps, about 420 ms.
        mFadeBy = 0xFF / Math.max(1, fadeLength / FADE_FRAME_MS);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Replaces any listener already set on the pager.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
        startFade();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Shows the line at full strength; with fades on it starts fading after fadeDelay. */
    private void startFade() {
        if (mFades) {
            // Removing first keeps a single fade chain running when this is called again.
            removeCallbacks(mFader);
            mPaint.setAlpha(0xFF);
            postDelayed(mFader, mFadeDelay);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // Page 1 of 4 across 400 px with offset 0.5 puts the bar from 150 to 250.
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        if (mFades) {
            // A scroll cancels a pending or running fade and draws the bar solid again.
            removeCallbacks(mFader);
            mPaint.setAlpha(0xFF);
        }
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        // Clears the offset so the bar snaps to the selected page until the next onPageScrolled.
        mPositionOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Only idle restarts the fade; while dragging or settling, onPageScrolled keeps alpha
            // full.
            startFade();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
