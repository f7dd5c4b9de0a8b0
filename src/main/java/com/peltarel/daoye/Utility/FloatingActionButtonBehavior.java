/*
 * CoordinatorLayout behavior that hides a floating action button while an AppBarLayout sibling
 * scrolls away, and shows it again when the scroll turns back. layoutDependsOn picks the
 * AppBarLayout as the dependency. Each time that dependency moves, onDependentViewChanged computes
 * how far it has scrolled as a fraction of the action-bar height and compares this with the
 * fraction kept from the previous call. Only full transparency or full opacity is ever set.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButtonBehavior
        extends CoordinatorLayout.Behavior {

    /**
     * Scroll fraction from the previous update; starting at 0 means the first upward scroll counts
     * as growing.
     */
    private float lastScrollRatio;
    private int actionBarSize;

    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        actionBarSize = AppHelper.getActionBarSize(context);
        lastScrollRatio = 0;
    }

    public boolean isAppBarDependency(CoordinatorLayout coordinatorLayout,
                                      FloatingActionButton floatingActionButton,
                                      View dependency
    ) {
        return dependency instanceof AppBarLayout;
    }

    public boolean updateFabAlpha(CoordinatorLayout coordinatorLayout,
                                  FloatingActionButton floatingActionButton,
                                  View dependency
    ) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                    floatingActionButton.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            int distanceToScroll = floatingActionButton.getHeight() + fabBottomMargin;

            // The app bar's y goes negative as it scrolls up, so the ratio is positive; for
            // example, y = -28 with a 56-pixel action bar gives 0.5.
            float currentScrollRatio = 0 - dependency.getY() / actionBarSize;

            // Below 0.01 the bar counts as fully shown, and the button stays visible whatever the
            // direction.
            if(currentScrollRatio>0.01) {
                // A ratio larger than last time means the bar is still scrolling away, so the
                // button is hidden; an equal or smaller ratio shows it.
                if (currentScrollRatio > lastScrollRatio) {
                    floatingActionButton.setAlpha(0.0f);
                } else {
                    floatingActionButton.setAlpha(1.0f);
                }
            } else {
                floatingActionButton.setAlpha(1.0f);
            }

            lastScrollRatio = currentScrollRatio;
        }

        // Reports a change to CoordinatorLayout even when the dependency is not an app bar.
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast requires this behavior to be attached only to a FloatingActionButton; any other
        // child throws ClassCastException.
        return isAppBarDependency(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateFabAlpha(parent, (FloatingActionButton) child, dependency);
    }

}
