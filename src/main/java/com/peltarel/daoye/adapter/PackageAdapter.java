/*
 * Shows shipping packages in a RecyclerView, each row giving the creation date, customer name, a
 * shipping status label and up to six goods lines in three rows of two. createHolder inflates a
 * row and hands the current click listener to the new holder. bindHolder fills a holder from one
 * package, including the status text and its color, and stores the position and package on the
 * holder for click reporting. Goods lines are taken from the list returned by the package's
 * groupItemsByGoods.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.ShipPackage;

import java.util.ArrayList;

public class PackageAdapter extends RecyclerView.Adapter {
    /**
     * Must be set through setPackages before the item count is requested, since getItemCount reads
     * its size directly.
     */
    private ArrayList<ShipPackage> packages = null;
    private OnItemClickListener clickListener = null;
    /**
     * Used in bindHolder to look up the status text colors.
     */
    private Context context;

    /**
     * Holds the row's views; the six goods slots are indexed 0 to 5 and are paired by the three
     * row containers.
     */
    public static class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on each bind; onClick reports this position, so a click describes the package last
         * bound to this holder.
         */
        public int position;
        public ShipPackage pkg;
        private TextView customerName;
        private TextView createdAt;
        private TextView shipStatus;
        private TextView[] productNames;
        private TextView[] quantities;
        private RelativeLayout[] orderItems;
        private LinearLayout[] rows;
        private OnItemClickListener clickListener = null;

        public PackageViewHolder(View view) {
            super(view);
            customerName = (TextView)view.findViewById(R.id.tv_customer_name);
            createdAt = (TextView)view.findViewById(R.id.tv_create_at);
            shipStatus = (TextView)view.findViewById(R.id.tv_ship_status);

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
            // Returning true consumes the long press, so it shows the context menu and the plain
            // click listener is not called for that press.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemView.showContextMenu();
                    return true;
                }
            });
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, position);
            }
        }
    }

    public PackageAdapter(Context context) {
        this.context = context;
    }

    /**
     * The click listener is copied into the holder at creation, so setClickListener has to be
     * called before rows are created for them to receive it.
     */
    public PackageViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_package, parent, false);

        PackageViewHolder holder = new PackageViewHolder(view);
        holder.setClickListener(clickListener);

        return holder;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bindHolder(PackageViewHolder holder, final int position) {
        // Positions at or beyond the package count are skipped, leaving the holder as it was.
        if(position < getItemCount()) {
            ShipPackage pkg = packages.get(position);
            holder.createdAt.setText(DateFormat.format("M月d日", pkg.getCreatedAt()));

            holder.customerName.setText(pkg.getCustomerName());

            // Status 1 and 2 use the comment color; any other value, including 0 or an unknown
            // code, falls to the default label in the highlight color.
            switch(pkg.getShipStatus()) {
                case 1:
                    holder.shipStatus.setText("已发货");
                    holder.shipStatus.setTextColor(context.getResources().getColor(R.color.txtComment));
                    break;
                case 2:
                    holder.shipStatus.setText("已收货");
                    holder.shipStatus.setTextColor(context.getResources().getColor(R.color.txtComment));
                    break;
                default:
                    holder.shipStatus.setText("未发货");
                    holder.shipStatus.setTextColor(context.getResources().getColor(R.color.txtHighLight));
                    break;
            }
            holder.position = position;
            holder.pkg = pkg;

            // The count from getOrderItemsCount decides how many rows and slots are shown, while
            // names and quantities come from the grouped list, so that list needs an entry for
            // each shown slot.
            int itemCount = pkg.getOrderItemsCount();
            ArrayList<OrderItem> items = pkg.groupItemsByGoods();
            // Rows needed are the count halved and rounded up; 5 items give ceil(2.5) = 3 rows,
            // with slot 5 in the last row made INVISIBLE.
            int rows = (int) Math.ceil(itemCount * 1.0 / 2);
            for(int i = 0; i < 3; i++) {
                if(i < rows ) {
                    holder.rows[i].setVisibility(View.VISIBLE);
                    if(itemCount > i * 2) {
                        holder.orderItems[i*2].setVisibility(View.VISIBLE);
                        holder.productNames[i*2].setText(items.get(i*2).getGoods().getProductName());
                        holder.quantities[i*2].setText(String.format("x %d", items.get(i*2).getQuantity()));
                    } else {
                        holder.orderItems[i*2].setVisibility(View.INVISIBLE);
                    }
                    if(itemCount > i*2 + 1) {
                        holder.orderItems[i*2+1].setVisibility(View.VISIBLE);
                        holder.productNames[i*2+1].setText(items.get(i*2+1).getGoods().getProductName());
                        holder.quantities[i*2+1].setText(String.format("x %d", items.get(i*2+1).getQuantity()));
                    } else {
                        holder.orderItems[i*2+1].setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Unused rows are GONE so they take no space, whereas a missing second slot
                    // inside a used row is only INVISIBLE and keeps the row's layout.
                    holder.rows[i].setVisibility(View.GONE);
                }
            }
            // For more than six items only six slots exist; the sixth slot's name is replaced by
            // "..." and its quantity cleared.
            if(itemCount > 6) {
                holder.productNames[5].setText("...");
                holder.quantities[5].setText("");
            }
        }
    }

    /**
     * Swaps the list reference without calling any notify method.
     */
    public void setPackages(ArrayList<ShipPackage> packages) {
        this.packages = packages;
    }

    @Override
    public int getItemCount() { return packages.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PackageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
