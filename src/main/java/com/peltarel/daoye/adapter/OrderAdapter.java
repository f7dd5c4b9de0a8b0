/*
 * Shows a list of orders as cards in a RecyclerView and narrows that list through two Filter
 * objects. Three lists are kept: orders is the full set from setOrders, activeOrders is a lazily
 * built cache of orders with any of shipped, buyer-paid or seller-paid still false, and
 * displayOrders is what the rows are bound from. An OrderFilter builds a new result list in
 * performFiltering, and publishResults swaps it into displayOrders and refreshes the view. Row and
 * button clicks go from each OrderViewHolder to the shared OnItemClickListener with the row
 * position set during binding. setOrders must be called before the adapter is asked for its item
 * count.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.TradeRecord;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class OrderAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Full order list given to setOrders; each filter pass starts from it or from activeOrders
     * derived from it.
     */
    private ArrayList<Order> orders = null;
    /**
     * Cache of orders not yet fully shipped and paid; null means the active filter rebuilds it on
     * its next pass, and setOrders resets it to null.
     */
    private ArrayList<Order> activeOrders = null;
    /**
     * List the rows are bound from. It can be the very same list object as orders or activeOrders,
     * because setOrders and an unfiltered pass assign the source list itself rather than a copy.
     */
    private ArrayList<Order> displayOrders = null;
    /**
     * Copied into each holder when it is created, so it must be set before the RecyclerView
     * creates its holders.
     */
    private OnItemClickListener itemClickListener = null;

    /**
     * Filters over every order; getFilter returns this one.
     */
    private OrderFilter allFilter = new OrderFilter(false);
    /**
     * Filters only over activeOrders, so orders that are shipped, buyer-paid and seller-paid are
     * left out before any label, status or text test.
     */
    private OrderFilter activeFilter = new OrderFilter(true);
    /**
     * Pairs from AppHelper.getColorOptions; bindOrder uses the pair at an order's flag index and
     * reads only its second value, as a color.
     */
    private ArrayList<Pair<String, Integer>> flagColors = null;
    private Context context;

    /**
     * Holds the views of one order card: six product slots laid out as three rows of two, a date
     * header, three status buttons, a package button and a from/to relation strip.
     */
    static public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView customerName;
        private TextView createAt;
        private ImageView flagIcon;
        private Button buyerPayButton;
        private Button sellerPayButton;
        private Button shipmentButton;
        private Button packageButton;
        private TextView buyerTotalFee;
        private TextView sellerTotalFee;
        private TextView[] productNames;
        private TextView[] quantities;
        private LinearLayout[] itemRowLayouts;
        private RelativeLayout[] orderItemRows;
        /**
         * Set by bindOrder and passed to the click listener, so a click reports the position of
         * the order last bound to this holder.
         */
        public int position;
        private FrameLayout createAtHolder;
        private ViewGroup relationHolder;
        private RoundedImageView fromAvatar;
        private RoundedImageView toAvatar;
        private TextView fromName;
        private TextView toName;
        private TextView fromLabel;
        private TextView toLabel;
        private OnItemClickListener clickListener = null;

        public OrderViewHolder(final View itemView) {
            super(itemView);
            customerName = (TextView)itemView.findViewById(R.id.tv_customer_name);
            createAt = (TextView)itemView.findViewById(R.id.tv_create_at);
            flagIcon = (ImageView)itemView.findViewById(R.id.iv_order_flag);
            buyerPayButton = (Button)itemView.findViewById(R.id.btn_buyer_pay);
            packageButton = (Button)itemView.findViewById(R.id.btn_package);
            sellerPayButton = (Button)itemView.findViewById(R.id.btn_seller_pay);
            shipmentButton = (Button)itemView.findViewById(R.id.btn_shipment);
            buyerTotalFee = (TextView)itemView.findViewById(R.id.tv_buyer_total_fee);
            sellerTotalFee = (TextView)itemView.findViewById(R.id.tv_seller_total_fee);
            // Slots 2k and 2k+1 sit in itemRowLayouts[k]; for example slots 4 and 5 form the third
            // row.
            productNames = new TextView[] {
                    (TextView)itemView.findViewById(R.id.tv_product_name_1),
                    (TextView)itemView.findViewById(R.id.tv_product_name_2),
                    (TextView)itemView.findViewById(R.id.tv_product_name_3),
                    (TextView)itemView.findViewById(R.id.tv_product_name_4),
                    (TextView)itemView.findViewById(R.id.tv_product_name_5),
                    (TextView)itemView.findViewById(R.id.tv_product_name_6),
            };
            quantities = new TextView[] {
                    (TextView)itemView.findViewById(R.id.tv_quantity_1),
                    (TextView)itemView.findViewById(R.id.tv_quantity_2),
                    (TextView)itemView.findViewById(R.id.tv_quantity_3),
                    (TextView)itemView.findViewById(R.id.tv_quantity_4),
                    (TextView)itemView.findViewById(R.id.tv_quantity_5),
                    (TextView)itemView.findViewById(R.id.tv_quantity_6),
            };

            orderItemRows = new RelativeLayout[] {
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_1),
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_2),
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_3),
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_4),
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_5),
                    (RelativeLayout)itemView.findViewById(R.id.holder_order_item_6),
            };
            itemRowLayouts = new LinearLayout[] {
                    (LinearLayout) itemView.findViewById(R.id.holder_row1),
                    (LinearLayout) itemView.findViewById(R.id.holder_row2),
                    (LinearLayout) itemView.findViewById(R.id.holder_row3),
            };

            createAtHolder = (FrameLayout)itemView.findViewById(R.id.holder_create_at);
            relationHolder = (ViewGroup)itemView.findViewById(R.id.holder_order_relation);

            fromAvatar = (RoundedImageView) itemView.findViewById(R.id.iv_avatar_from);
            toAvatar = (RoundedImageView) itemView.findViewById(R.id.iv_avatar_to);
            fromLabel = (TextView) itemView.findViewById(R.id.tv_from_label);
            toLabel = (TextView) itemView.findViewById(R.id.tv_to_label);
            fromName = (TextView) itemView.findViewById(R.id.tv_from);
            toName = (TextView) itemView.findViewById(R.id.tv_to);

            // The card and all four buttons use the same onClick, so the listener tells them apart
            // by the view it receives.
            itemView.setOnClickListener(this);
            // A long press opens the card's context menu, and returning true consumes the press so
            // no plain click follows.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemView.showContextMenu();
                    return true;
                }
            });
            buyerPayButton.setOnClickListener(this);
            sellerPayButton.setOnClickListener(this);
            shipmentButton.setOnClickListener(this);
            packageButton.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            if(clickListener != null) {
                clickListener.onItemClick(view, position);
            }
        }
    }

    public OrderAdapter(Context context) {
        this.context = context;
        flagColors = AppHelper.getColorOptions(context);
    }

    /**
     * Inflates row_order and hands the new holder whatever item listener is set at this moment; a
     * listener set later does not reach holders that already exist.
     */
    public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order, parent, false);
        OrderViewHolder viewHolder = new OrderViewHolder(view);
        viewHolder.setClickListener(itemClickListener);

        return viewHolder;
    }

    public ArrayList<Order> getDisplayOrders() {
        return displayOrders;
    }

    /**
     * Removes by position from the shown list, then removes the same order from the full list and
     * the active cache so a later filter pass does not bring it back. When displayOrders is the
     * same object as one of those lists, the first removal has already taken the order out of it.
     */
    public void removeOrder(int position) {
        Order order = displayOrders.remove(position);
        orders.remove(order);
        if(activeOrders != null) {
            activeOrders.remove(order);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Fills a holder from displayOrders; a position at or past the shown count leaves the holder
     * untouched.
     */
    public void bindOrder(OrderViewHolder holder, int position) {
        if(position < getItemCount()) {
            Order order = displayOrders.get(position);

            // Create At
            Date createAt = order.getOrderDate();
            // The previous row's date is needed because a date header is shown only on the first
            // row of each day.
            Date lastCreateAt = position > 0 ? displayOrders.get(position - 1).getOrderDate() : null;
            // Both dates are compared as year-month-day text, so times within a day are ignored;
            // for dates 5, 5 and 6 of a month at rows 0, 1 and 2, headers show on rows 0 and 2.
            // The position check comes first, so row 0 never formats the null previous date.
            if (position == 0
                    || (!DateFormat.format("yy-M-d", createAt).equals(DateFormat.format("yy-M-d", lastCreateAt)))) {
                holder.createAtHolder.setVisibility(View.VISIBLE);
                holder.createAt.setText(DateFormat.format("M月d日", order.getOrderDate()));
            } else {
                holder.createAtHolder.setVisibility(View.GONE);
            }

            holder.customerName.setText(order.getCustomerName());
            holder.buyerTotalFee.setText(AppHelper.formatDecimal(order.getBuyerTotalFee(), 2));
            holder.sellerTotalFee.setText(String.format("成本:%s", AppHelper.formatDecimal(order.getSellerTotalFee(), 2)));
            if (order.getHasShipped()) {
                holder.shipmentButton.setText("已发货");
                holder.shipmentButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.shipmentButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.shipmentButton.setText("未发货");
                holder.shipmentButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.shipmentButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            if (order.getHasBuyerPaid()) {
                holder.buyerPayButton.setText("已收账");
                holder.buyerPayButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.buyerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.buyerPayButton.setText("未收账");
                holder.buyerPayButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.buyerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            if (order.getHasSellerPaid()) {
                holder.sellerPayButton.setText("已付款");
                holder.sellerPayButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.sellerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.sellerPayButton.setText("未付款");
                holder.sellerPayButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.sellerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            // The package button shows only for a positive package id; zero or a negative id hides
            // it.
            if (order.getPackageId() > 0) {
                holder.packageButton.setVisibility(View.VISIBLE);
            } else {
                holder.packageButton.setVisibility(View.GONE);
            }
            // The color is applied only when the flag index falls inside flagColors; otherwise the
            // icon keeps whatever background it already had.
            if(order.getFlagIndex() < flagColors.size()) {
                holder.flagIcon.setBackgroundColor(flagColors.get(order.getFlagIndex()).second);
            }
            // Stored so the click listener receives this row's position.
            holder.position = position;

            int size = order.getOrderItems().size();
            int maxRow = 3;
            // Items fill two per row, so the row count is size divided by two, rounded up. With 3
            // items this gives 2: row 0 shows slots 0 and 1, row 1 shows slot 2 with slot 3
            // INVISIBLE so the shown slot keeps its half width, and row 2 is GONE.
            int itemRows = (int) Math.ceil(1.0 * size / 2);
            // At most three rows are drawn even when itemRows is larger, so only the first six
            // items get slots.
            for(int k = 0; k < maxRow; k++) {
                if(k < itemRows) {
                    holder.itemRowLayouts[k].setVisibility(View.VISIBLE);
                    if(size > k * 2) {
                        holder.orderItemRows[k * 2].setVisibility(View.VISIBLE);
                        holder.productNames[k * 2].setText(order.getOrderItems().get(k * 2).getGoods().getProductName());
                        holder.quantities[k * 2].setText(String.format("x %d", order.getOrderItems().get(k * 2).getQuantity()));
                    } else {
                        holder.orderItemRows[k * 2].setVisibility(View.INVISIBLE);
                    }
                    if(size > k * 2 + 1) {
                        holder.orderItemRows[k * 2 + 1].setVisibility(View.VISIBLE);
                        holder.productNames[k * 2 + 1].setText(order.getOrderItems().get(k * 2 + 1).getGoods().getProductName());
                        holder.quantities[k * 2 + 1].setText(String.format("x %d", order.getOrderItems().get(k * 2 + 1).getQuantity()));
                    } else {
                        holder.orderItemRows[k * 2 + 1].setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.itemRowLayouts[k].setVisibility(View.GONE);
                }
            }
            // With more than six items, for example 8, the sixth slot's text is replaced by an
            // ellipsis and its quantity is cleared, marking that more items exist than are shown.
            if(size > maxRow * 2) {
                holder.productNames[maxRow * 2 - 1].setText("...");
                holder.quantities[maxRow * 2 - 1].setText("");
            }

            // Order relationship
            if(order.getFromId() > 0 || order.getToId() > 0) {
                holder.relationHolder.setVisibility(View.VISIBLE);
                TradeRecord fromUser = order.getFromUser();
                TradeRecord toUser = order.getToUser();
                if(fromUser != null) {
                    holder.fromAvatar.setVisibility(View.VISIBLE);
                    holder.fromLabel.setVisibility(View.VISIBLE);
                    holder.fromName.setVisibility(View.VISIBLE);
                    // Picasso loads the avatar into the view asynchronously, so the image can
                    // appear after the rest of the row.
                    Picasso.with(context).load(fromUser.getAvatar()).into(holder.fromAvatar);
                    holder.fromName.setText(fromUser.getNickname());
                } else {
                    holder.fromAvatar.setVisibility(View.GONE);
                    holder.fromLabel.setVisibility(View.GONE);
                    holder.fromName.setVisibility(View.GONE);
                }
                if(toUser != null) {
                    holder.toAvatar.setVisibility(View.VISIBLE);
                    holder.toLabel.setVisibility(View.VISIBLE);
                    holder.toName.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(toUser.getAvatar()).into(holder.toAvatar);
                    holder.toName.setText(toUser.getNickname());
                } else {
                    holder.toAvatar.setVisibility(View.GONE);
                    holder.toLabel.setVisibility(View.GONE);
                    holder.toName.setVisibility(View.GONE);
                }
            } else {
                holder.relationHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the data, shows the new list unfiltered and drops the active cache; it does not
     * call notifyDataSetChanged, so the caller must refresh or run a filter.
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
        displayOrders = orders;
        activeOrders = null;
    }

    public OrderFilter getAllFilter() {
        return allFilter;
    }

    /**
     * The Filterable entry point returns the filter over all orders, not the active-only one.
     */
    @Override
    public Filter getFilter() {
        return getAllFilter();
    }

    /**
     * Reads displayOrders directly, so it throws if setOrders has not been called yet.
     */
    @Override
    public int getItemCount() {
        return displayOrders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindOrder((OrderViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createOrderViewHolder(viewGroup, viewType);
    }

    public OrderFilter getActiveFilter() {
        return activeFilter;
    }

    /**
     * One filter with its own label and status settings. Settings persist on the instance and
     * apply to later filter calls; the setters themselves do not trigger filtering.
     */
    public class OrderFilter extends Filter {
        private boolean excludeCompleted = false;
        /**
         * Negative means any label; otherwise an order must have exactly this flag index.
         */
        private int labelFilter = -1;
        /**
         * Negative means any status. Codes 0, 1 and 2 keep orders whose buyer payment, seller
         * payment or shipment is still pending, and codes 3, 4 and 5 keep those where it is done.
         */
        private int statusFilter = -1;

        public OrderFilter(boolean excludeCompleted) {
            this.excludeCompleted = excludeCompleted;
        }

        /**
         * A status code of 6 or more matches no case, so result stays true and every order passes.
         */
        private boolean matchesStatus(Order order) {
            boolean result = true;
            if(statusFilter >= 0) {
                switch(statusFilter) {
                    case 0:
                        result = !order.getHasBuyerPaid();
                        break;
                    case 1:
                        result = !order.getHasSellerPaid();
                        break;
                    case 2:
                        result = !order.getHasShipped();
                        break;
                    case 3:
                        result = order.getHasBuyerPaid();
                        break;
                    case 4:
                        result = order.getHasSellerPaid();
                        break;
                    case 5:
                        result = order.getHasShipped();
                        break;
                }
            }

            return result;
        }

        private boolean matchesLabel(Order order) {
            return labelFilter < 0 || labelFilter == order.getFlagIndex();
        }

        public void setLabelFilter(int filter) {
            labelFilter = filter;
        }

        public void setStatusFilter(int filter) {
            statusFilter = filter;
        }

        /**
         * Per the Filter contract this runs off the main thread and must not touch views; the
         * result is applied in publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            ArrayList<Order> allResults = null;
            if (excludeCompleted) {
                if (null == activeOrders) {
                    ArrayList<Order> active = new ArrayList<Order>();
                    for(int k = 0; k < orders.size(); k ++) {
                        Order order = orders.get(k);
                        // An order counts as active when at least one of the three flags is still
                        // false; it is dropped only when all three are true.
                        if(!order.getHasShipped() || !order.getHasSellerPaid() || !order.getHasBuyerPaid()) {
                            active.add(order);
                        }
                    }
                    activeOrders = active;
                }
                allResults = activeOrders;
            } else {
                allResults = orders;
            }

            // With no search text and no label or status set, the source list itself is returned,
            // so displayOrders becomes that same list object.
            if(charSequence == null || AppHelper.isNullOrEmpty(charSequence.toString())) {
                if(labelFilter < 0 && statusFilter < 0) {
                    results.values = allResults;
                    results.count = allResults.size();
                } else {
                    int count = allResults.size();
                    ArrayList<Order> newResults = new ArrayList<Order>(count);

                    for (int i = 0; i < count; i++) {
                        Order order = allResults.get(i);
                        if (matchesLabel(order) && matchesStatus(order)) {
                            newResults.add(order);
                        }
                    }

                    results.values = newResults;
                    results.count = newResults.size();
                }
            } else {
                // With search text, label and status are still applied, and the text is then
                // matched case-insensitively as a substring of the memo only.
                int count = allResults.size();
                ArrayList<Order> newResults = new ArrayList<Order>(count);
                String searchText = charSequence.toString().toLowerCase();

                for (int i = 0; i < count; i++) {
                    Order order = allResults.get(i);
                    if(matchesLabel(order) && matchesStatus(order)) {
                        // Orders with a null memo never match a non-empty search.
                        if (order.getMemo() != null && order.getMemo().toLowerCase().contains(searchText)) {
                            newResults.add(order);
                        }
                    }
                }

                results.values = newResults;
                results.count = newResults.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if(filterResults != null && filterResults.values != null) {
                displayOrders = (ArrayList<Order>)filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
