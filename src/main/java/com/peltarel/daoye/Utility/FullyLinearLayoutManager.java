/*
 * Linear layout manager that measures the RecyclerView tall enough to hold every item. onMeasure
 * gets each item's height by fetching its view from the recycler and measuring it against the
 * parent's specs, then adds the item's vertical margins. With the expanded flag set, it instead
 * multiplies the first item's height by the item count, which gives the right total only when all
 * rows are the same height.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * When true, every item is assumed to be as tall as item 0.
     */
    private boolean expanded = false;

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Returns 0 for a position past the end, or when fetching or measuring throws, so one failing
     * item lowers the total instead of aborting the measure.
     */
    private int measureItemHeight(RecyclerView.Recycler recycler, int i, int widthSpec, int heightSpec){
        int height = 0;

        if(i<getItemCount()){
            try {
                View view = recycler.getViewForPosition(i);

                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Each child spec removes the manager's padding from the parent spec and
                    // applies the item's own layout height or width.
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height);
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), p.width);
                    view.measure(childWidthSpec, childHeightSpec);

                    // Margins are added because the measured height excludes them; for example, 48
                    // px of content with 8 px top and bottom margins counts as 64.
                    height = view.getMeasuredHeight() + p.bottomMargin;
                    height += p.topMargin;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return height;
    }

    public void setExpanded(boolean expanded){
        this.expanded = expanded;
    }

    public boolean isExpanded(){
        return expanded;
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
        if(isExpanded()){
            // With 10 items and a first row of 64 px, the height is 640 whatever the other rows
            // measure; zero items give 0.
            height = measureItemHeight(recycler, 0, widthSpec, heightSpec)*count;
        }else{
            for(int i=0; i<count; i++){
                height += measureItemHeight(recycler, i, widthSpec, heightSpec);
            }
        }

        // Width is taken from the spec size whatever its mode.
        width = widthSize;
        setMeasuredDimension(width, height);
    }
}
