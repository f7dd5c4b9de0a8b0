/*
 * Implemented by view holders; ItemDragCallback calls onItemSelected when dragging starts and
 * onItemCleared when it ends.
 */
package com.peltarel.daoye.Utility;

/**
 * 列表项选中与取消选中时的回调
 */

public interface ItemTouchableHolder {

    void onItemSelected();

    void onItemCleared();
}
