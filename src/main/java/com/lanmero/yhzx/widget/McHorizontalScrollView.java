package com.lanmero.yhzx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmero.yhzx.R;

/**
 * A sideways row of tabs made by a HorizontalScrollViewAdapter. Its only child is the
 * LinearLayout the tabs go in. The tapped tab is marked by its label_select line (the first one
 * at start) and reported to the OnItemClickListener.
 */
public class McHorizontalScrollView extends HorizontalScrollView {

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onClick(View view, int pos);
    }

    public McHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void initDatas(HorizontalScrollViewAdapter adapter) {
        final LinearLayout container = (LinearLayout) getChildAt(0);
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int pos = i;
            View view = adapter.getView(i, container);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(container, pos);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v, pos);
                    }
                }
            });
            container.addView(view);
        }
        select(container, 0);
    }

    private void select(LinearLayout container, int pos) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View mark = container.getChildAt(i).findViewById(R.id.label_select);
            mark.setVisibility(i == pos ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
