package com.lanmero.yhzx.widget.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;

import java.util.Arrays;
import java.util.List;

/**
 * Rows of text, one of them selected. A tapped row becomes the selected one and is reported to
 * the listener. The list is kept, not copied, so a caller may refill it and notify.
 */
public class TextAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mListData;
    private int selectedPos = -1;
    private float textSize;
    private int selectedResId;
    private int normalResId;
    private boolean selectedAsBackground;
    private OnItemClickListener mOnItemClickListener;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setSelectedPosition((Integer) view.getTag());
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, selectedPos);
            }
        }
    };

    /**
     * @param selectedResId the selected row's background if selectedAsBackground, else a mark at
     *                      its right end
     * @param normalResId   every row's background (a selector; the selected row is in the
     *                      selected state)
     */
    public TextAdapter(Context context, List<String> listData, int selectedResId, int normalResId,
                       boolean selectedAsBackground) {
        mContext = context;
        mListData = listData;
        this.selectedResId = selectedResId;
        this.normalResId = normalResId;
        this.selectedAsBackground = selectedAsBackground;
    }

    public TextAdapter(Context context, String[] arrayData, int selectedResId, int normalResId,
                       boolean selectedAsBackground) {
        this(context, Arrays.asList(arrayData), selectedResId, normalResId, selectedAsBackground);
    }

    /** In sp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setSelectedPosition(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    public void setSelectedPositionNoNotify(int position) {
        selectedPos = position;
    }

    /** No row selected; the caller notifies. */
    public void resetSelectText() {
        selectedPos = -1;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.choose_item, parent, false);
            view.setOnClickListener(onClickListener);
        }
        boolean selected = position == selectedPos;
        view.setTag(position);
        view.setText(mListData.get(position));
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        view.setSelected(selected);
        view.setBackgroundResource(selected && selectedAsBackground ? selectedResId : normalResId);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected && !selectedAsBackground ? selectedResId : 0, 0);
        return view;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
