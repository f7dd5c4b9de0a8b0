/*
 * Implemented by an adapter; ItemDragCallback calls it with each drag step's source and target
 * positions.
 */
package com.peltarel.daoye.Utility;

/**
 * Item移动的监听器
 */

public interface ItemMoveListener {

    void onItemMoved(int fromPosition, int toPosition);
}
