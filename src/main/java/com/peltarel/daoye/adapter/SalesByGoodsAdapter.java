/*
 * Lists order items for sales by goods in a RecyclerView, showing each item's order date,
 * customer, quantity and shipped state. setItems supplies the items. While binding, bindItem loads
 * each item's parent Order through Order.loadById with the stored context, and takes the date,
 * customer name and package state from that order. Both the row and its description area send taps
 * to one OnItemClickListener with the bound position. The listener is handed to holders when they
 * are created.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;

import java.util.ArrayList;

public class SalesByGoodsAdapter extends RecyclerView.Adapter {

    public static class SalesByGoodsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView dateView;
        private TextView quantityView;
        private TextView statusView;
        private TextView customerNameView;
        private TextView descView;
        private View dividerView;
        private FrameLayout descLayout;
        private Button packageButton;
        private OnItemClickListener clickListener = null;

        public int position;

        public SalesByGoodsHolder(View itemView)
        {
            super(itemView);
            dateView = (TextView)itemView.findViewById(R.id.tv_order_date);
            quantityView = (TextView)itemView.findViewById(R.id.tv_quantity);
            statusView = (TextView)itemView.findViewById(R.id.tv_order_status);
            customerNameView = (TextView)itemView.findViewById(R.id.tv_customer_name);
            descView = (TextView)itemView.findViewById(R.id.tv_desc);
            dividerView = itemView.findViewById(R.id.view_divider);
            descLayout = (FrameLayout)itemView.findViewById(R.id.layout_desc);
            packageButton = (Button)itemView.findViewById(R.id.btn_package);
            itemView.setOnClickListener(this);
            // Both views call the same onClick, so the listener receives the tapped view and can
            // tell a row tap from a description tap.
            descLayout.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener click)
        {
            clickListener = click;
        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null)
                clickListener.onItemClick(v, position);
        }


    }

    /**
     * Used to load orders and resolve colors in bindItem, so it must stay valid as long as rows
     * are bound.
     */
    private Context context;
    private ArrayList<OrderItem> items = null;
    private OnItemClickListener itemClickListener = null;

    public SalesByGoodsAdapter(Context ctx)
    {
        context = ctx;
    }

    @Override
    public SalesByGoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account_sales_by_goods, parent, false);
        SalesByGoodsHolder holder = new SalesByGoodsHolder(itemView);
        holder.setClickListener(itemClickListener);
        return holder;
    }

    public void setItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void bindItem(SalesByGoodsHolder holder, int position)
    {
        // getItemCount treats a null list as empty, so this also skips binding when no items are
        // set.
        if(position<getItemCount())
        {
            OrderItem item = items.get(position);
            // One lookup per bind, so scrolling repeats these loads. The code below reads the
            // order without a null check, so a matching order must exist.
            Order order = Order.loadById(context, item.getOrderId());
            // The package button appears only when the order has a package id greater than zero.
            // Otherwise it is INVISIBLE, which keeps its space in the row.
            if(order.getPackageId()>0){
                holder.packageButton.setVisibility(View.VISIBLE);
            }else {
                holder.packageButton.setVisibility(View.INVISIBLE);
            }
            // Divider and description are collapsed on every bind, so recycled rows always start
            // collapsed.
            holder.dividerView.setVisibility(View.GONE);
            holder.descLayout.setVisibility(View.GONE);
            // Year, month and day are formatted without zero padding by the "yy-M-d" pattern.
            holder.dateView.setText(android.text.format.DateFormat.format("yy-M-d", order.getOrderDate()));
            holder.customerNameView.setText(order.getCustomerName());
            // A quantity of 3 is shown as "x 3".
            holder.quantityView.setText(String.format("x %d", item.getQuantity()));
            // Shipped items use the main text color, and unshipped items use the accent color so
            // they stand out.
            if(item.getHasShipped()){
                holder.statusView.setText("已发货");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.txtMain));
            }else {
                holder.statusView.setText("未发货");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
            holder.position = position;
        }
    }

    public void setItems(ArrayList<OrderItem> items)
    {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SalesByGoodsHolder) holder, position);
    }
}
