/*
 * ItemTouchHelper callback that allows drag-to-reorder but no swiping. Because long-press dragging
 * is off, a drag starts only when code asks the helper. Each move step is passed to the adapter
 * when it implements ItemMoveListener, and view holders implementing ItemTouchableHolder are told
 * when they are picked up and released.
 */
package com.peltarel.daoye.Utility;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemDragCallback extends ItemTouchHelper.Callback {

    @Override
    public boolean isLongPressDragEnabled() {
        // Disabled, so a drag begins only through ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        int dragFlags;
        // Grid layouts may move items in all four directions; any other layout, including a
        // horizontal LinearLayoutManager, allows only up and down.
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }

        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Items of different view types never swap; returning false leaves the dragged item where
        // it is.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the adapter of the move
        if(recyclerView.getAdapter() instanceof ItemMoveListener){
            ((ItemMoveListener)recyclerView.getAdapter()).onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        }

        // True is returned even when the adapter is not an ItemMoveListener, in which case nothing
        // reorders the data.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchableHolder) {
                ((ItemTouchableHolder) viewHolder).onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Runs when the drag ends, matching the onItemSelected call made when it started.
        if (viewHolder instanceof ItemTouchableHolder) {
            ((ItemTouchableHolder) viewHolder).onItemCleared();
        }
        super.clearView(recyclerView, viewHolder);
    }
}
