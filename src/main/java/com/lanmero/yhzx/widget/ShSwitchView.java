/*
 * A switch view drawn entirely from mOn and isEnabled. setOn, setEnabled and a tap all end in
 * invalidate. onDraw paints, in order, the track, the knob shadow, the knob and, when disabled, a
 * grey overlay. Colours and sizes come from styled attributes read once in the constructor. Only a
 * touch-up on an enabled view flips the state and calls the listener.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanmero.yhzx.R;

/**
 * An on/off switch: a rounded track, filled with tintColor when on and only outlined when off,
 * with a white knob at the right (on) or left (off) end. A tap on an enabled switch flips it and
 * tells the listener; setOn changes it without telling anyone. A disabled switch is drawn faded.
 */
public class ShSwitchView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mTintColor;
    private float mOuterStrokeWidth;
    /**
     * Inset on every side between the view bounds and the track, leaving room for the knob's
     * shadow.
     */
    private float mShadowSpace;
    private boolean mOn;
    private OnSwitchStateChangeListener mListener;

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShSwitchView);
        mTintColor = a.getColor(R.styleable.ShSwitchView_tintColor, 0xFF42BD56);
        // Defaults to 1.5dp. The value is also subtracted from the knob radius, so a ring of track
        // shows around the knob.
        mOuterStrokeWidth = a.getDimension(R.styleable.ShSwitchView_outerStrokeWidth, 1.5f * density);
        mShadowSpace = a.getDimension(R.styleable.ShSwitchView_shadowSpace, 5 * density);
        a.recycle();
    }

    public void setOn(boolean on) {
        mOn = on;
        invalidate();
    }

    public boolean isOn() {
        return mOn;
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false for a disabled switch lets the touch pass to views behind it.
            return false;
        }
        // Down and move events are consumed but do nothing; the flip comes on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mOn = !mOn;
            invalidate();
            if (mListener != null) {
                mListener.onSwitchStateChange(mOn);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 56x36dp is the wanted size; resolveSize lets an exact or smaller spec override it.
        setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
                resolveSize((int) (36 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the default 5dp shadow space at density 2, a 112x72 view gets a track from (10, 10)
        // to (102, 62) with radius 26.
        mRect.set(mShadowSpace, mShadowSpace, getWidth() - mShadowSpace, getHeight() - mShadowSpace);
        float radius = mRect.height() / 2;
        if (mOn) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTintColor);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mOuterStrokeWidth);
            mPaint.setColor(0xFFD0D0D0);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
        // Continuing that example, the knob radius is 26 - 3 = 23. The centre is one track radius
        // in from the end, so the knob sits flush with the rounded end.
        float knobRadius = radius - mOuterStrokeWidth;
        float knobX = mOn ? mRect.right - radius : mRect.left + radius;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x33000000);
        // The shadow is the same circle moved down by the stroke width, drawn before the white
        // knob so it peeks out below.
        canvas.drawCircle(knobX, mRect.centerY() + mOuterStrokeWidth, knobRadius, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(knobX, mRect.centerY(), knobRadius, mPaint);
        if (!isEnabled()) {
            // A semi-transparent grey over the whole track fades the switch.
            mPaint.setColor(0x88BDBDBD);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
