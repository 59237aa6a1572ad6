/*
 * A one-column dropdown panel: it inflates a layout that holds a single ListView and fills it,
 * through a TextAdapter, with the labels from the three-argument constructor. A tap looks up the
 * value at the same position in the parallel value array and passes value and label to the
 * registered OnSelectListener. show and hide do nothing, and getShowText is never updated by a
 * tap.
 */
package com.lanmero.yhzx.widget.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmero.yhzx.R;

public class ViewLeft extends RelativeLayout implements ViewBaseAction {

    private Context mContext;
    private ListView mListView;
    private String mDistance;

    private OnSelectListener mOnSelectListener;
    /**
     * Parallel to items: the entry at a list position is the value reported with that position's
     * label, so both arrays must cover every position the adapter can show.
     */
    private long[] itemsVaule;
    private String[] items;
    private String showText = "item1";
    private TextAdapter adapter;

    public String getShowText() {
        return this.showText;
    }

    /**
     * The two layout constructors leave items and itemsVaule null, yet init still hands items to
     * the adapter and the click handler indexes both arrays.
     */
    public ViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewLeft(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ViewLeft(Context context, String[] items, long[] itemsVaule) {
        super(context);
        // Both arrays are assigned before init because init builds the adapter from items and its
        // listener reads both.
        this.itemsVaule = itemsVaule;
        this.items = items;
        init(context);
    }

    private void init(final Context context) {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_distance, this, true);
        setBackgroundColor(0xffffffff);

        mListView = (ListView) findViewById(R.id.listView);
        adapter = new TextAdapter(context, items, R.drawable.store_menu_choice, R.drawable.choose_eara_item_selector,
                false);
        adapter.setTextSize(15);
        mListView.setAdapter(adapter);
        adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps made before setOnSelectListener are dropped, and showText is not changed
                // here, so getShowText keeps returning "item1".
                if (mOnSelectListener != null) {
                    mOnSelectListener.getValue(itemsVaule[position], items[position]);
                }
            }
        });
    }

    public interface OnSelectListener {
        void getValue(long value, String showText);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }


    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

}
