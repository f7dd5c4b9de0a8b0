package com.peltarel.daoye.Activity;

/**
 * A tab over the saved orders; its search hooks do nothing unless the tab filters by text.
 */
public abstract class OrderListBase extends BaseFragment {

    public abstract void refresh();

    /**
     * Each hook returns true only when the tab has used the text. These defaults return false, so
     * SearchView's own handling runs.
     */
    public boolean onQuerySubmit(String keywords) {
        return false;
    }

    public boolean onQueryChange(String keywords) {
        return false;
    }

    public boolean onSearchClosed() {
        return false;
    }
}
