/*
 * Lists SpecGroup entries in a RecyclerView, each row showing the group's label and its items
 * joined with '、', plus edit and remove icons. The click handlers are wired once per holder when
 * it is created, and they read the holder's position field when tapped. onBindViewHolder rewrites
 * that field on every bind, so a recycled row reports the index it currently shows. Taps are
 * passed to the SpecActionListener as positions into the list from setItems, and they are dropped
 * while no listener is set.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.model.SpecGroup;
import com.google.common.base.Joiner;

import java.util.ArrayList;

public class SpecAdapter extends RecyclerView.Adapter<SpecAdapter.SpecViewHolder> {
    /**
     * Receives the adapter position of the row whose remove or edit icon was tapped; what happens
     * to the list is left to the implementer.
     */
    public interface SpecActionListener {
        void onRemove(int position);

        void onEdit(int position);
    }

    private SpecActionListener listener;

    private ArrayList<SpecGroup> items;

    private Context context;

    public SpecAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SpecViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_spec_in_goods_detail, viewGroup, false);
        final SpecViewHolder holder = new SpecViewHolder(v);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onRemove(holder.position);
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onEdit(holder.position);
                }
            }
        });

        return holder;
    }

    public ArrayList<SpecGroup> getItems() {
        return items;
    }

    public void setListener(SpecActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SpecViewHolder holder, int position) {
        SpecGroup spec = getItems().get(position);
        holder.nameText.setText(spec.getLabel());
        holder.position = position;

        // Guava's Joiner puts '、' between items, so items "A" and "B" show as "A、B"; it throws
        // NullPointerException if any item is null.
        holder.descText.setText(Joiner.on('、').join(spec.getItems()));
    }

    public void setItems(ArrayList<SpecGroup> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.getItems().size();
    }

    public static class SpecViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView descText;
        public ImageView editButton;
        public ImageView removeButton;

        /**
         * Set on each bind; before the first bind it stays 0.
         */
        private int position = 0;

        public SpecViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.tv_spec_name);
            descText = (TextView)itemView.findViewById(R.id.tv_spec_desc);
            editButton = (ImageView) itemView.findViewById(R.id.iv_edit);
            removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);
        }
    }
}
