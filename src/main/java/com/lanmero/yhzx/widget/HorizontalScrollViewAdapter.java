/*
 * Supplies tab views for McHorizontalScrollView from a list of titles. getCount returns the list
 * size, and getView inflates a fresh item_horizontal whose label is the title at that position.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmero.yhzx.R;

import java.util.List;

/**
 * The tabs of a McHorizontalScrollView: one item_horizontal per title.
 */
public class HorizontalScrollViewAdapter {

    private LayoutInflater mInflater;
    private List<String> mTitles;

    public HorizontalScrollViewAdapter(Context context, List<String> titles) {
        mInflater = LayoutInflater.from(context);
        mTitles = titles;
    }

    public int getCount() {
        return mTitles.size();
    }

    public View getView(int position, ViewGroup parent) {
        // Makes a new view on every call with no reuse. Attaching is left to the caller; parent
        // only supplies layout params.
        View view = mInflater.inflate(R.layout.item_horizontal, parent, false);
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(mTitles.get(position));
        return view;
    }
}
