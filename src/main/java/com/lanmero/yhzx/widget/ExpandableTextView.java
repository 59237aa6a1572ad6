/*
 * Shows a text cut to a line limit, with a toggle button that appears only when the text
 * overflows. onFinishInflate finds the two children by id and sets the toggle's icon. onClick
 * flips mCollapsed and requests a layout. onMeasure then measures the text with no line limit;
 * only if it exceeds the limit does it cap the lines when collapsed, show the button and measure
 * again. The XML must contain both child ids, since later calls use the children without null
 * checks.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.yhzx.R;

/**
 * A text (child expandable_text) shown collapsed to maxCollapsedLines, with a button (child
 * expand_collapse) that expands and collapses it. The button only shows when the text is longer
 * than that; an empty text hides the whole view.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private TextView mTv;
    private ImageButton mButton;
    private int mMaxCollapsedLines;
    private Drawable mExpandDrawable;
    private Drawable mCollapseDrawable;
    /**
     * Starts collapsed, so the first icon set in onFinishInflate is the expand drawable.
     */
    private boolean mCollapsed = true;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Defaults to 3 lines when the attribute is absent; drawables fall back to the holo icons
        // below.
        mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 3);
        mExpandDrawable = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        mCollapseDrawable = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
        a.recycle();
        if (mExpandDrawable == null) {
            mExpandDrawable = getResources().getDrawable(R.drawable.ic_expand_small_holo_light);
        }
        if (mCollapseDrawable == null) {
            mCollapseDrawable = getResources().getDrawable(R.drawable.ic_collapse_small_holo_light);
        }
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTv = (TextView) findViewById(R.id.expandable_text);
        mButton = (ImageButton) findViewById(R.id.expand_collapse);
        mButton.setImageDrawable(mCollapsed ? mExpandDrawable : mCollapseDrawable);
        mButton.setOnClickListener(this);
    }

    public void setText(CharSequence text) {
        mTv.setText(text);
        // Hiding the whole layout on null or empty text also hides the toggle.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        mCollapsed = !mCollapsed;
        mButton.setImageDrawable(mCollapsed ? mExpandDrawable : mCollapseDrawable);
        // The line cap is applied in onMeasure, so this layout pass is what actually shows or
        // hides the extra lines.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First measure the whole text at this width to learn how many lines it takes.
        mButton.setVisibility(View.GONE);
        mTv.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Text that fits, for example 3 lines against a limit of 3, keeps the button gone, and the
        // first measurement stands.
        if (mTv.getLineCount() <= mMaxCollapsedLines) {
            return;
        }
        if (mCollapsed) {
            mTv.setMaxLines(mMaxCollapsedLines);
        }
        mButton.setVisibility(View.VISIBLE);
        // Second pass so the capped text and the now-visible button both count in the final size.
        // Expanded text of 8 lines keeps all 8 and still shows the button so it can be collapsed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
