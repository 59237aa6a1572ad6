/*
 * Draws a column of letters from a string-array resource and turns vertical touches into letter
 * picks. onTouchEvent maps the finger's y position to a row index, stores it in mChoose and
 * repaints. onDraw reads mChoose to colour that row. While the finger is down the listener hears
 * each new row; on lift or cancel it hears the last row once more, and then mChoose goes back to
 * -1.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanmero.yhzx.R;

/**
 * The letters of R.array.letters in a column. Touching or sliding over it reports the letter
 * under the finger (isTouch true); lifting the finger reports the last letter again with isTouch
 * false.
 */
public class AlphabeticSideBar extends View {

    private final String[] mLetters;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted row. -1 means no finger is down: onDraw then highlights nothing,
     * and ACTION_UP uses it to skip the final report.
     */
    private int mChoose = -1;
    private OnTouchLetterChangedListener mListener;

    public interface OnTouchLetterChangedListener {
        void onTouchLetterChanged(boolean isTouch, String letter);
    }

    public AlphabeticSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLetters = getResources().getStringArray(R.array.letters);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Converts 12sp to pixels, so the letters follow the user's font scale.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchLetterListener(OnTouchLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) mLetters.length;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < mLetters.length; i++) {
            mPaint.setColor(i == mChoose ? 0xFF1E88E5 : 0xFF666666);
            // ascent is negative, so (cell - descent - ascent) / 2 centres the glyph box in its
            // cell. With cell 40, ascent -11 and descent 3, the baseline sits 24 below the cell
            // top.
            float baseline = cell * i + (cell - fm.descent - fm.ascent) / 2;
            canvas.drawText(mLetters[i], getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finds the row under the finger: y 250 on a 500 px bar with 26 letters gives 13. A drag
        // above or below the view gives a negative or too-large index, which the next line clamps
        // to the first or last row.
        int index = (int) (event.getY() / getHeight() * mLetters.length);
        index = Math.max(0, Math.min(mLetters.length - 1, index));
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            setBackgroundColor(0x33000000);
            // Only a change of row fires the listener, so a slow drag within one letter reports it
            // once.
            if (index != mChoose) {
                mChoose = index;
                invalidate();
                if (mListener != null) {
                    mListener.onTouchLetterChanged(true, mLetters[index]);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setBackgroundColor(0x00000000);
            if (mListener != null && mChoose >= 0) {
                mListener.onTouchLetterChanged(false, mLetters[mChoose]);
            }
            mChoose = -1;
            invalidate();
            break;
        }
        return true;
    }
}
