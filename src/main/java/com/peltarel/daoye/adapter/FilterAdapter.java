/*
 * Drives a single-choice row of filter labels in a RecyclerView. setLabels supplies the texts.
 * Tapping a row stores its position as selectedPosition and redraws every row. bindItem then shows
 * the check icon, underline and accent text color on the selected row, and plain styling on the
 * others. When color flags are enabled, each row also gets a swatch chosen from AppHelper's color
 * options by position.
 */
package com.peltarel.daoye.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.ArrayList;

//! 过滤器的Adapter
public class FilterAdapter extends RecyclerView.Adapter {


    //! 过滤菜单监听器
    public interface FilterSelectListener {

    }

    //! 筛选菜单项ViewHolder
    class FilterHolder extends RecyclerView.ViewHolder {

        protected ImageView checkIcon;
        protected View colorFlag;
        protected TextView labelView;
        protected View underlineView;
        /**
         * Set in bindItem so the click handler created in createHolder knows which label this
         * recycled view shows now.
         */
        protected int position;

        public FilterHolder(View itemView)
        {
            super(itemView);
            checkIcon = (ImageView)itemView.findViewById(R.id.iv_selected);
            colorFlag = itemView.findViewById(R.id.v_color_flag);
            labelView = (TextView) itemView.findViewById(R.id.tv_item_name);
            underlineView = itemView.findViewById(R.id.v_selected_underline);
        }
    }

    //! 标签列表
    private ArrayList<String> labels = null;
    //! 选中项的位置
    private int selectedPosition = 0;
    //! 是否开启颜色标记
    private boolean colorFlagEnabled = false;
    //! 监听器实例
    private FilterSelectListener listener = null;

    /**
     * Returns the last tapped or set index. It can point past the labels if they are replaced by a
     * shorter list.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public FilterHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        final FilterHolder holder = new FilterHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is final so the anonymous listener can read its position. That
                // position changes on each bind, so the stored index matches the label shown.
                selectedPosition = holder.position;
                // A full refresh is needed because both the old and the new selected rows must
                // restyle.
                FilterAdapter.this.notifyDataSetChanged();
            }
        });
        return holder;
    }

    public void setSelectedPosition(int position)
    {
        // Only stores the index and does not refresh. Visible rows change on their next bind, for
        // example after notifyDataSetChanged.
        selectedPosition = position;
    }

    public void setListener(FilterSelectListener l)
    {
        listener = l;
    }

    public void bindItem(FilterHolder holder, int position)
    {
        holder.position = position;
        String label = labels.get(position);
        holder.labelView.setText(label);
        if(colorFlagEnabled)
        {
            holder.colorFlag.setVisibility(View.VISIBLE);
            ArrayList<Pair<String, Integer>> items = AppHelper.getColorOptions(holder.itemView.getContext());
            // Colors cycle through the options by position. With 5 options, position 7 takes index
            // 2, and a row keeps its color while the selection moves.
            int colorIndex = position % items.size();
            holder.colorFlag.setBackgroundColor(items.get(colorIndex).second.intValue());
        }else {
            holder.colorFlag.setVisibility(View.GONE);
        }
        // Every branch sets visibility and color explicitly, because recycled views keep the
        // styling of the row they showed before.
        if(selectedPosition == position)
        {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.underlineView.setVisibility(View.VISIBLE);
            holder.labelView.setTextColor(holder.itemView.getResources().getColor(R.color.colorAccent));
            // The check bitmap is decoded from resources on each bind of the selected row and
            // handed to AppHelper.showFilteredBitmap with the accent color, which puts the result
            // into checkIcon.
            Bitmap bitmap = BitmapFactory.decodeResource(holder.itemView.getResources(), R.drawable.ic_done_white);
            int color = holder.itemView.getResources().getColor(R.color.colorAccent);
            AppHelper.showFilteredBitmap(bitmap, holder.checkIcon, color);
        }else {
            holder.labelView.setTextColor(holder.itemView.getResources().getColor(R.color.txtMain));
            // INVISIBLE, not GONE, keeps the icon and underline space, so rows do not change size
            // when the selection moves.
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.underlineView.setVisibility(View.INVISIBLE);
        }
    }

    public void setLabels(ArrayList<String> names)
    {
        labels = names;
    }

    public void setColorFlagEnabled(boolean enable)
    {
        colorFlagEnabled = enable;
    }

    @Override
    public int getItemCount() {
        // labels must be set before the list is attached, because this reads its size.
        return labels.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FilterHolder) holder, position);
    }
}
