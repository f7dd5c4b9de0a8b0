package com.peltarel.daoye.Activity;

import android.app.Fragment;
import android.support.design.widget.FloatingActionButton;

/**
 * A tab of MainActivity: takes the shared floating button's clicks and the search view's text.
 */
public abstract class BaseFragment extends Fragment {

    abstract void onFABClicked(FloatingActionButton btn);

    public boolean onSearchSubmit(String query) {
        return false;
    }

    public boolean onSearchCleared() {
        return false;
    }

    public boolean onSearchTextChange(String newText) {
        return false;
    }

    public void refreshGoods() {
    }
}
