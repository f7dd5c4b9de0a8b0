/*
 * Grid layout manager that sizes the RecyclerView to hold every item at once, treating each cell
 * as square. Width is whatever the parent spec offers, and height is the row count times the width
 * of one column.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 继承于 GridLayoutManager，按条目数量测量出完整高度
 */
public class FullyGridLayoutManager extends GridLayoutManager {
    private int[] mMeasuredDimension = new int[2];

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout){
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        int count = getItemCount();
        int spanCount = getSpanCount();

        width = widthSize;
        // Rows are the item count divided by the span count, rounded up. For example, 7 items in 3
        // spans give 3 rows; with a width of 360 each row is 120 tall, so the height is 360. Zero
        // items give a height of 0.
        height = ((count % spanCount) != 0?(count/spanCount + 1):count/spanCount) * (width/spanCount);

        // Setting the dimension directly skips child measurement, so the item views' own heights
        // play no part.
        setMeasuredDimension(width, height);
    }
}
