/*
 * Lays the dots in one centred row, each 14 dp wide with a dot-wide gap between them, so four dots
 * need seven dot widths; setPinLength remeasures and redraws, while updateDot only redraws.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for PinLockView's IndicatorDots (com.andrognito.pinlockview, not served here): one dot
 * for each digit of the PIN, filled for each digit typed so far. PinLockView fills it once it is
 * attached.
 */
public class IndicatorDots extends View {
    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private int pinLength = 4;
    private int typed;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 14 * getResources().getDisplayMetrics().density;
        filled.setColor(Color.DKGRAY);
        empty.setColor(Color.DKGRAY);
        empty.setStyle(Paint.Style.STROKE);
        empty.setStrokeWidth(dotSize / 7);
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void updateDot(int typed) {
        this.typed = typed;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (dotSize * (2 * pinLength - 1)) + getPaddingLeft() + getPaddingRight();
        int height = (int) dotSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotSize / 2;
        float start = (getWidth() - dotSize * (2 * pinLength - 1)) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < pinLength; i++) {
            canvas.drawCircle(start + i * 2 * dotSize, y, radius - empty.getStrokeWidth() / 2,
                    i < typed ? filled : empty);
        }
    }
}
