/*
 * Draws a TextView's text as a single column, one character per row, centred in the view.
 * onMeasure asks for the widest character's width and one font line (descent minus ascent) per
 * character, plus padding. onDraw uses the same line height to place each character under the one
 * before it.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView written top to bottom, one character under the other, centred in the view (the
 * coupon-type tags).
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextPaint paint = getPaint();
        CharSequence text = getText();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float charWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each character is measured on its own, so the column is as wide as its widest glyph;
            // empty text gives a width of padding only.
            charWidth = Math.max(charWidth, paint.measureText(text, i, i + 1));
        }
        int width = (int) Math.ceil(charWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil((fm.descent - fm.ascent) * text.length()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        CharSequence text = getText();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - lineHeight * text.length()) / 2f - fm.ascent;
        for (int i = 0; i < text.length(); i++) {
            canvas.drawText(text, i, i + 1, x, y, paint);
            y += lineHeight;
        }
    }
}
