/*
 * Shows a list of orders in a RecyclerView, each row giving the order date, customer name, a goods
 * count with buyer and seller totals, a flag color and up to six order items laid out two per row
 * in three rows. The adapter owns the order list and the click and remove listeners. createHolder
 * inflates a row and copies the current listeners into the new holder. bindHolder writes one order
 * into a holder and records its position and order there, and the holder reports row clicks and
 * remove taps through those listeners using the values from its last bind.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;

import java.util.ArrayList;

public class OrderAdapter2 extends RecyclerView.Adapter {
    /**
     * Must be set through setOrders before the RecyclerView asks for the item count, since
     * getItemCount reads its size directly.
     */
    private ArrayList<Order> orders = null;
    private OnItemClickListener clickListener = null;
    private OrderRemoveListener removeListener;
    private Context context;
    /**
     * Flag color options from AppHelper; bindHolder uses the integer half of each pair as a
     * background color, chosen by the order's flag index.
     */
    private ArrayList<Pair<String, Integer>> colors;

    /**
     * Caches the row's views so binding does not search the layout each time; the six item slots
     * are indexed 0 to 5 and are grouped in pairs by the three row containers.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Written by bindHolder together with order and read when the row or its remove icon is
         * tapped, so both describe the order last bound to this holder.
         */
        public int position;
        public Order order;
        private TextView customerName;
        private ImageView flagIcon;
        private TextView createdAt;
        private TextView subtotal;
        private ImageView removeIcon;
        private TextView[] productNames;
        private TextView[] quantities;
        private RelativeLayout[] orderItems;
        private LinearLayout[] rows;
        private OnItemClickListener clickListener = null;
        private OrderRemoveListener removeListener;


        public OrderViewHolder(View view) {
            super(view);
            customerName = (TextView)view.findViewById(R.id.tv_customer_name);
            createdAt = (TextView)view.findViewById(R.id.tv_create_at);
            flagIcon = (ImageView) view.findViewById(R.id.iv_order_flag);
            subtotal = (TextView)view.findViewById(R.id.tv_subtotal);
            removeIcon = (ImageView)view.findViewById(R.id.iv_remove);

            productNames = new TextView[]{
                    (TextView)view.findViewById(R.id.tv_product_name_1),
                    (TextView)view.findViewById(R.id.tv_product_name_2),
                    (TextView)view.findViewById(R.id.tv_product_name_3),
                    (TextView)view.findViewById(R.id.tv_product_name_4),
                    (TextView)view.findViewById(R.id.tv_product_name_5),
                    (TextView)view.findViewById(R.id.tv_product_name_6)
            };
            quantities = new TextView[]{
                    (TextView)view.findViewById(R.id.tv_quantity_1),
                    (TextView)view.findViewById(R.id.tv_quantity_2),
                    (TextView)view.findViewById(R.id.tv_quantity_3),
                    (TextView)view.findViewById(R.id.tv_quantity_4),
                    (TextView)view.findViewById(R.id.tv_quantity_5),
                    (TextView)view.findViewById(R.id.tv_quantity_6)
            };

            orderItems = new RelativeLayout[]{
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_1),
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_2),
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_3),
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_4),
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_5),
                    (RelativeLayout)view.findViewById(R.id.holder_order_item_6)
            };


            rows = new LinearLayout[] {
                    (LinearLayout)view.findViewById(R.id.holder_row1),
                    (LinearLayout)view.findViewById(R.id.holder_row2),
                    (LinearLayout)view.findViewById(R.id.holder_row3)
            };

            view.setOnClickListener(this);
            // Returning true marks the long press as handled, so it opens the context menu and the
            // plain click is not performed for the same press.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemView.showContextMenu();
                    return true;
                }
            });

            // Passes the position and order from the most recent bind, not values captured here;
            // nothing happens if no remove listener was set.
            removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (removeListener != null) {
                        removeListener.onRemoveClick(position, order, view);
                    }
                }
            });
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setRemoveListener(OrderRemoveListener removeListener) {
            this.removeListener = removeListener;
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, position);
            }
        }
    }

    /**
     * The flag color options are read once, at construction, and every later bind uses that list.
     */
    public OrderAdapter2(Context context) {
        this.context = context;
        colors = AppHelper.getColorOptions(context);
    }

    /**
     * Listeners are copied into each holder when it is created, so setClickListener and
     * setRemoveListener must be called before the RecyclerView creates its rows; holders made
     * earlier keep whatever listeners were set at that time.
     */
    public OrderViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_order_in_package, parent, false);

        OrderViewHolder holder = new OrderViewHolder(view);
        holder.setClickListener(clickListener);
        holder.setRemoveListener(removeListener);

        // Hands AppHelper.showFilteredBitmap the decoded delete bitmap, the remove icon view and
        // the comment text color, once per holder rather than on every bind.
        AppHelper.showFilteredBitmap(
                BitmapFactory.decodeResource(parent.getResources(), R.drawable.ic_delete_white),
                holder.removeIcon,
                parent.getResources().getColor(R.color.txtComment));

        return holder;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRemoveListener(OrderRemoveListener removeListener) {
        this.removeListener = removeListener;
    }


    /**
     * Positions at or past the list size are ignored and leave the holder unchanged.
     */
    public void bindHolder(OrderViewHolder holder, final int position) {
        if(position < getItemCount()) {
            Order order = orders.get(position);
            holder.createdAt.setText(DateFormat.format("M月d日", order.getOrderDate()));

            holder.customerName.setText(order.getCustomerName());
            // Counts units, not lines: an order with two items of quantity 3 and 1 gives 4.
            int goodsCount = 0;
            for (OrderItem item : order.getOrderItems()) {
                goodsCount += item.getQuantity();
            }

            holder.subtotal.setText(String.format("%d件商品,售价:%s 成本:%s ",
                    goodsCount, AppHelper.formatDecimal(order.getBuyerTotalFee(),2),
                    AppHelper.formatDecimal(order.getSellerTotalFee(),2)));

            // A flag index at or beyond the number of colors leaves the flag background as it was.
            if (order.getFlagIndex() < colors.size()) {
                holder.flagIcon.setBackgroundColor(
                        colors.get(order.getFlagIndex()).second);
            }

            holder.position = position;
            holder.order = order;

            // The number of visible rows is the item count halved and rounded up: 3 items give
            // ceil(1.5) = 2 rows.
            int rows = (int) Math.ceil(order.getItemCount() * 1.0 / 2);
            // Unneeded rows are GONE so they take no space, while an empty second slot in a used
            // row is INVISIBLE so the row keeps its layout. With 3 items, row 0 shows items 0 and
            // 1, row 1 shows item 2 with slot 3 invisible, and row 2 is gone. Items are read from
            // getOrderItems at indexes below getItemCount, so that count must not exceed the list
            // size for the first six.
            for(int i = 0; i < 3; i++) {
                if(i < rows ) {
                    holder.rows[i].setVisibility(View.VISIBLE);
                    if(order.getItemCount() > i * 2) {
                        holder.orderItems[i*2].setVisibility(View.VISIBLE);
                        holder.productNames[i*2].setText(order.getOrderItems().get(i*2).getGoods().getProductName());
                        holder.quantities[i*2].setText(String.format("x %d", order.getOrderItems().get(i*2).getQuantity()));
                    } else {
                        holder.orderItems[i*2].setVisibility(View.INVISIBLE);
                    }
                    if(order.getItemCount() > i*2 + 1) {
                        holder.orderItems[i*2+1].setVisibility(View.VISIBLE);
                        holder.productNames[i*2+1].setText(order.getOrderItems().get(i*2+1).getGoods().getProductName());
                        holder.quantities[i*2+1].setText(String.format("x %d", order.getOrderItems().get(i*2+1).getQuantity()));
                    } else {
                        holder.orderItems[i*2+1].setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.rows[i].setVisibility(View.GONE);
                }
            }
            // Only six slots exist, so for more than six items the last slot's name becomes "..."
            // and its quantity is cleared; items past the sixth are never read.
            if(order.getItemCount() > 6) {
                holder.productNames[5].setText("...");
                holder.quantities[5].setText("");
            }
        }
    }

    /**
     * Replaces the list reference only; no notify method is called here.
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() { return orders.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OrderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Receives the tapped holder's bound position and order, plus the remove icon view that was
     * clicked.
     */
    public interface OrderRemoveListener {
        public void onRemoveClick(int position, Order item, View view);
    }
}
