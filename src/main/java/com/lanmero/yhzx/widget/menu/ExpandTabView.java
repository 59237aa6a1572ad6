package com.lanmero.yhzx.widget.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.lanmero.yhzx.R;

import java.util.ArrayList;

/**
 * A row of tabs; a tab opens its view (a ViewBaseAction) in a popup below the row, and a second
 * tap on it closes it. The popup takes no focus, so the back key stays with the screen, which
 * calls onPressBack.
 */
public class ExpandTabView extends LinearLayout {

    private ArrayList<ToggleButton> mToggleButtons = new ArrayList<ToggleButton>();
    private ArrayList<View> mViewArray;
    private FrameLayout mPopupLayout;
    private PopupWindow mPopupWindow;
    private int mSelectPosition;

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * One tab per title, opening the view at the same index.
     *
     * @param fixedHeight the popup is expand_tab_eara_height high; otherwise as high as its view
     */
    public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray, boolean fixedHeight) {
        mViewArray = viewArray;
        mPopupLayout = new FrameLayout(getContext());
        int height = fixedHeight ? getResources().getDimensionPixelSize(R.dimen.expand_tab_eara_height)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(mPopupLayout, ViewGroup.LayoutParams.MATCH_PARENT, height);

        removeAllViews();
        mToggleButtons.clear();
        for (int i = 0; i < viewArray.size(); i++) {
            ToggleButton button = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.toggle_button, this, false);
            addView(button);
            mToggleButtons.add(button);
            setTitle(textArray.get(i), i);
            final int position = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the tap has toggled the button; closing and opening set it right again
                    boolean wasOpen = mPopupWindow.isShowing() && mSelectPosition == position;
                    onPressBack();
                    if (!wasOpen) {
                        open(position);
                    }
                }
            });
        }
    }

    private void open(int position) {
        mSelectPosition = position;
        View view = mViewArray.get(position);
        mPopupLayout.addView(view);
        ((ViewBaseAction) view).show();
        mToggleButtons.get(position).setChecked(true);
        mPopupWindow.showAsDropDown(this);
    }

    public void setTitle(String title, int position) {
        ToggleButton button = mToggleButtons.get(position);
        button.setTextOn(title);
        button.setTextOff(title);
        button.setText(title);
    }

    /**
     * Closes the open popup.
     *
     * @return whether one was open
     */
    public boolean onPressBack() {
        if (mPopupWindow == null || !mPopupWindow.isShowing()) {
            return false;
        }
        mPopupWindow.dismiss();
        ((ViewBaseAction) mViewArray.get(mSelectPosition)).hide();
        mPopupLayout.removeAllViews();
        mToggleButtons.get(mSelectPosition).setChecked(false);
        return true;
    }
}
