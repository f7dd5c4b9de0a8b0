/*
 * Shows two levels of goods categories in one RecyclerView list: a header with an add button, the
 * level-1 categories, a second header with an add button, then the level-2 categories. The adapter
 * maps each flat adapter position to a row type and a list index, binds category names and the
 * highlighted level-1 row, and forwards taps, long presses and remove taps to an
 * OnCategoryClickListener with positions already converted to list indices. Both category lists
 * are held by reference and replaced through setters that do not notify, so the owner must refresh
 * the adapter after changing them.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.ItemTouchableHolder;
import com.peltarel.daoye.model.GoodsCategory;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private LayoutInflater inflater;

    /**
     * Held by reference; getItemCount, the view types and every position conversion read their
     * current sizes, so a change to the level-1 list shifts the level-2 header and every level-2
     * row.
     */
    private ArrayList<GoodsCategory> level1Categories;
    private ArrayList<GoodsCategory> level2Categories;

    private OnCategoryClickListener listener;
    private ItemTouchHelper touchHelper;
    /**
     * Index into level1Categories, not an adapter position; bind compares it after subtracting 1
     * for the header. The default 0 highlights the first level-1 category when one exists.
     */
    private int selectedPosition = 0;


    /**
     * Every pos passed to these callbacks is an index into the matching category list, never a raw
     * adapter position.
     */
    public interface OnCategoryClickListener {
        void onAddLevel1Clicked();

        void onAddLevel2Clicked();

        void onCategoryClick(View view, int pos);

        void onRemoveClick(View view, int pos);

        void onRemoveSubClick(View view, int pos);

        void onCategoryLongClick(View view, int pos);

        void onSubCategoryLongClick(View view, int pos);
    }

    public CategoryAdapter(Context context, ItemTouchHelper touchHelper, ArrayList<GoodsCategory> level1Categories, ArrayList<GoodsCategory> level2Categories) {
        inflater = LayoutInflater.from(context);
        this.touchHelper = touchHelper;
        this.level1Categories = level1Categories;
        this.level2Categories = level2Categories;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; the caller must notify the adapter so the old and new rows are
     * rebound with the right background.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Neither list setter notifies the RecyclerView, so the caller must call a notify method after
     * replacing a list.
     */
    public void setLevel1Categories(ArrayList<GoodsCategory> categories) {
        level1Categories = categories;
    }

    public void setLevel2Categories(ArrayList<GoodsCategory> categories) {
        level2Categories = categories;
    }

    @Override
    public int getItemCount() {
        // Two header rows plus one row per category; for example 3 level-1 and 2 level-2
        // categories give 7 rows.
        return level1Categories.size() + level2Categories.size() + 2;
    }

    // 0: level-1 header, 1: level-1 category, 2: level-2 header, 3: level-2 category
    @Override
    public int getItemViewType(int pos) {
        if (pos == 0) {
            return 0;
        }
        // The level-2 header sits right after the last level-1 row: with 3 level-1 categories it
        // is at position 4, positions 1 to 3 are level-1 rows and 5 onward are level-2 rows. With
        // no level-1 categories the header is at position 1.
        if (pos == level1Categories.size() + 1) {
            return 2;
        }
        if (pos > 0 && pos < level1Categories.size() + 1) {
            return 1;
        }
        return 3;
    }

    /**
     * Row for one level-1 category; onItemSelected and onItemCleared swap the label between the
     * same highlighted and normal backgrounds that bind uses for the selected row.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements ItemTouchableHolder {

        private TextView label;
        private ImageView removeButton;

        public CategoryHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_category_name);
            removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);
        }

        @Override
        public void onItemSelected() {
            label.setBackgroundResource(R.drawable.bg_tag_p);
        }

        @Override
        public void onItemCleared() {
            label.setBackgroundResource(R.drawable.bg_tag);
        }
    }

    /**
     * Same layout and touch feedback as CategoryHolder, kept as a separate type so bind can tell
     * level-2 rows apart and apply the level-2 offset.
     */
    class SubCategoryHolder extends RecyclerView.ViewHolder implements ItemTouchableHolder {

        private TextView label;
        private ImageView removeButton;

        public SubCategoryHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_category_name);
            removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);
        }

        @Override
        public void onItemSelected() {
            label.setBackgroundResource(R.drawable.bg_tag_p);
        }

        @Override
        public void onItemCleared() {
            label.setBackgroundResource(R.drawable.bg_tag);
        }
    }

    /**
     * Header holders keep only their add button; its click is wired once in onCreateViewHolder and
     * nothing in it is rebound except the level-2 button's enabled state.
     */
    class AddLevel1Holder extends RecyclerView.ViewHolder {
        private TextView addButton;

        public AddLevel1Holder(View itemView) {
            super(itemView);
            this.addButton = (TextView) itemView.findViewById(R.id.tv_btn_add_l1);
        }
    }

    class AddLevel2Holder extends RecyclerView.ViewHolder {
        private TextView addButton;

        public AddLevel2Holder(View itemView) {
            super(itemView);
            this.addButton = (TextView) itemView.findViewById(R.id.tv_btn_add_l2);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryHolder) {
            // Adapter position 1 is level-1 index 0 because the header takes position 0.
            position = position - 1;
            final CategoryHolder categoryHolder = (CategoryHolder) holder;
            GoodsCategory category = level1Categories.get(position);
            categoryHolder.label.setText(category.getCategoryName());
            // Both branches set the background so a recycled row never keeps the highlight of the
            // category it showed before.
            if (position == selectedPosition) {
                categoryHolder.label.setBackgroundResource(R.drawable.bg_tag_p);
            } else {
                categoryHolder.label.setBackgroundResource(R.drawable.bg_tag);
            }
        } else if (holder instanceof SubCategoryHolder) {
            final SubCategoryHolder categoryHolder = (SubCategoryHolder) holder;
            // Skips the first header, the level-1 rows and the second header; with 3 level-1
            // categories, adapter position 5 becomes level-2 index 0.
            position = position - level1Categories.size() - 2;
            GoodsCategory category = level2Categories.get(position);
            categoryHolder.label.setText(category.getCategoryName());
        } else if (holder instanceof AddLevel2Holder) {
            AddLevel2Holder addLevel2Holder = (AddLevel2Holder) holder;
            // The level-2 add button is enabled only while at least one level-1 category exists;
            // it changes only when this header row is rebound, so it needs a notify after the
            // level-1 list changes.
            if (level1Categories != null && level1Categories.size() > 0) {
                addLevel2Holder.addButton.setEnabled(true);
            } else {
                addLevel2Holder.addButton.setEnabled(false);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Listeners are attached once per holder here rather than in bind, so each reads
        // getAdapterPosition at click time and converts it then, following rows that moved after
        // they were bound.
        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.item_goods_category_mgmt_l1_header, parent, false);
                AddLevel1Holder addLevel1Holder = new AddLevel1Holder(view);
                viewHolder = addLevel1Holder;
                addLevel1Holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddLevel1Clicked();
                        }
                    }
                });
                break;
            case 1:
                View categoryView = inflater.inflate(R.layout.item_goods_category, parent, false);
                final CategoryHolder categoryHolder = new CategoryHolder(categoryView);
                viewHolder = categoryHolder;
                categoryHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = categoryHolder.getAdapterPosition();
                            listener.onCategoryClick(v, pos - 1);
                        }
                    }
                });
                categoryHolder.label.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            int pos = categoryHolder.getAdapterPosition();
                            listener.onCategoryLongClick(v, pos - 1);
                        }
                        // Returning false leaves the long press unconsumed, so Android still
                        // performs the click on release and onCategoryClick fires as well.
                        return false;
                    }
                });
                categoryHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = categoryHolder.getAdapterPosition();
                            listener.onRemoveClick(v, pos - 1);
                        }
                    }
                });
                break;
            case 2:
                View header = inflater.inflate(R.layout.item_goods_category_mgmt_l2_header, parent, false);
                AddLevel2Holder addLevel2Holder = new AddLevel2Holder(header);
                viewHolder = addLevel2Holder;
                addLevel2Holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddLevel2Clicked();
                        }
                    }
                });
                break;
            case 3:
                View subCategoryView = inflater.inflate(R.layout.item_goods_category, parent, false);
                final SubCategoryHolder subHolder = new SubCategoryHolder(subCategoryView);
                viewHolder = subHolder;
                // Level-2 rows get no tap listener, only the long press and the remove button.
                subHolder.label.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            int pos = subHolder.getAdapterPosition();
                            // Same offset as bind: subtract the level-1 count and both header
                            // rows.
                            listener.onSubCategoryLongClick(v, pos - level1Categories.size() - 2);
                        }
                        return false;
                    }
                });
                subHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = subHolder.getAdapterPosition();
                            listener.onRemoveSubClick(v, pos - level1Categories.size() - 2);
                        }
                    }
                });
                break;
        }
        return viewHolder;
    }
}
