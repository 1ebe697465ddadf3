/*
 * The storage bar of the DTCP multi-selection header: a horizontal bar whose left part, in the
 * "used" colour, is the share of the free space that the selected recordings would take, and
 * whose rest shows the space left. The ratio is clamped to 0..1.
 */
package com.sonyericsson.dlna.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LinearColorBar extends View {

    private static final int USED_COLOR = Color.rgb(0x33, 0x99, 0xDD);
    private static final int FREE_COLOR = Color.rgb(0x55, 0x55, 0x55);

    private final Paint mPaint = new Paint();

    private float mUsedRatio = 0f;

    public LinearColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatios(float usedRatio) {
        mUsedRatio = Math.max(0f, Math.min(1f, usedRatio));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int split = left + (int) ((right - left) * mUsedRatio);

        mPaint.setColor(USED_COLOR);
        canvas.drawRect(left, top, split, bottom, mPaint);
        mPaint.setColor(FREE_COLOR);
        canvas.drawRect(split, top, right, bottom, mPaint);
    }
}
