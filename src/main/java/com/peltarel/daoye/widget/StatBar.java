package com.peltarel.daoye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.peltarel.daoye.R;

/**
 * A horizontal bar whose length is value / maxValue of the width; nothing is drawn for a value
 * at or below zero or when there is no maximum.
 */
public class StatBar extends View {

    private double maxValue;
    private double value;
    private final Paint paint = new Paint();

    public StatBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.colorAccent));
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    /** The share of the width the bar fills, between 0 and 1. */
    public double getRatio() {
        // Both checks run before the division, so a zero or negative maximum never gives Infinity
        // or NaN. For example, 5 of 20 gives 0.25, and 15 of 10 is capped at 1.
        return maxValue <= 0 || value <= 0 ? 0 : Math.min(1, value / maxValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a width of 200 and a ratio of 0.25, the bar covers x from 0 to 50 at full height.
        canvas.drawRect(0, 0, (float) (getWidth() * getRatio()), getHeight(), paint);
    }
}
