/*
 * Text view whose measuring defers to TextView for every spec. It has only the two
 * AttributeSet-based constructors, so it must be inflated from XML or built with an AttributeSet.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TestTextView extends TextView {
    public TestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
