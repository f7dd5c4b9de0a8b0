/*
 * Shows the items of one order as RecyclerView rows with product name, quantity, sale and purchase
 * prices, a cover image, three status buttons, a spec line and a memo. bindItem fills a row and,
 * as its last step, stores the row's position and item in the holder. The holder's click handlers
 * pass that position and item to an OrderItemListener, which createItemViewHolder copies from the
 * adapter, so setListener must come before holders are created. A cover image found for an item
 * opens ImageViewActivity when tapped. setItems must be called before the adapter is asked for its
 * count.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.Activity.ImageViewActivity;
import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.OrderItem;

import java.util.ArrayList;

public class OrderItemAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks for taps in a row; each receives the row position, the bound item and the tapped
     * view.
     */
    static public interface OrderItemListener {
        void onEditClick(int position, OrderItem item, View v);
        void onShipmentClick(int position, OrderItem item, View v);
        void onBuyerPayClick(int position, OrderItem item, View v);
        void onSellerPayClick(int position, OrderItem item, View v);
        void onProductClick(int position, OrderItem item, View v);
    }

    /**
     * Keeps the views of one item row together with the position and item last bound, which its
     * click handlers report.
     */
    static public class OrderItemViewHolder extends RecyclerView.ViewHolder {
        private TextView productName;
        private TextView quantity;
        private TextView price;
        private TextView purchasePrice;
        private TextView specDesc;
        private ImageView cover;
        private ImageView editIcon;
        private Button buyerPayButton;
        private Button sellerPayButton;
        private Button shipmentButton;
        private TextView memo;
        private View memoHolder;

        /**
         * Both are written at the end of bindItem; before a first bind the handlers would report
         * position 0 and a null item.
         */
        public int position;
        private OrderItem item;
        private OrderItemListener listener;

        public OrderItemViewHolder(final View itemView) {
            super(itemView);
            productName = (TextView)itemView.findViewById(R.id.tv_product_name);
            quantity = (TextView)itemView.findViewById(R.id.tv_quantity);
            price = (TextView)itemView.findViewById(R.id.tv_price);
            purchasePrice = (TextView)itemView.findViewById(R.id.tv_purchase_price);
            specDesc = (TextView)itemView.findViewById(R.id.tv_spec_desc);
            cover = (ImageView) itemView.findViewById(R.id.iv_product_cover);
            editIcon = (ImageView) itemView.findViewById(R.id.iv_edit);
            buyerPayButton = (Button) itemView.findViewById(R.id.btn_buyer_pay);
            sellerPayButton = (Button) itemView.findViewById(R.id.btn_seller_pay);
            shipmentButton = (Button) itemView.findViewById(R.id.btn_shipment);
            memo = (TextView) itemView.findViewById(R.id.tv_memo);
            memoHolder = itemView.findViewById(R.id.holder_memo);

            // Each handler does nothing while no listener is set.
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onEditClick(position, item, view);
                    }
                }
            });
            buyerPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onBuyerPayClick(position, item, view);
                    }
                }
            });
            shipmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onShipmentClick(position, item, view);
                    }
                }
            });
            sellerPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onSellerPayClick(position, item, view);
                    }
                }
            });
            // bindItem replaces the cover's click handler on every bind, either with the image
            // viewer or with null, so once a row is bound the cover no longer reports product
            // clicks and only the name does.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onProductClick(position, item, v);
                    }
                }
            });
            productName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onProductClick(position, item, v);
                    }
                }
            });
        }

        public void setListener(OrderItemListener listener) {
            this.listener = listener;
        }

        public void setItem(OrderItem item) {
            this.item = item;
        }
    }

    private ArrayList<OrderItem> items = null;
    private Context context;
    private OrderItemListener listener;

    public OrderItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Inflates row_order_item, gives the holder the current listener and tints the edit icon; the
     * edit bitmap is decoded again for each holder created.
     */
    public OrderItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order_item, parent, false);
        OrderItemViewHolder viewHolder = new OrderItemViewHolder(view);
        viewHolder.setListener(listener);
        // The white edit icon is passed with the comment text color to
        // AppHelper.showFilteredBitmap to draw the holder's edit icon.
        Bitmap stencil = BitmapFactory.decodeResource(parent.getResources(), R.drawable.ic_mode_edit_white);
        AppHelper.showFilteredBitmap(stencil, viewHolder.editIcon, parent.getResources().getColor(R.color.txtComment));

        return viewHolder;
    }

    public void setListener(OrderItemListener listener) {
        this.listener = listener;
    }

    /**
     * Fills a row from items; a position at or past the item count leaves the holder untouched.
     */
    public void bindItem(OrderItemViewHolder holder, int position) {
        if(position < getItemCount()) {
            OrderItem item = items.get(position);
            Goods goods = item.getGoods();
            String productName = goods.getProductName();

            // A purchase status of 1 puts a marker before the name and switches to the highlight
            // color; any other value shows the plain name in the main color, resetting a recycled
            // row.
            if(item.getPurchaseStatus() == 1) {
                holder.productName.setText(String.format("【待采购】%s", productName));
                holder.productName.setTextColor(context.getResources().getColor(R.color.txtHighLight));
            } else {
                holder.productName.setText(productName);
                holder.productName.setTextColor(context.getResources().getColor(R.color.txtMain));
            }
            // Quantity is formatted with two decimals, unlike the whole-number counts in the order
            // list.
            holder.quantity.setText(String.format("x %s", AppHelper.formatDecimal(item.getQuantity(), 2)));
            holder.price.setText(String.format("¥ %s", AppHelper.formatDecimal(item.getPrice(), 2)));
            holder.purchasePrice.setText(String.format("当时进价:¥ %s", AppHelper.formatDecimal(item.getPurchasePrice(), 2)));

            // The item's own cover asset is preferred; only when it is null is the first asset URL
            // of the locally stored goods with the same id used.
            Goods localGoods = Goods.queryById(context, goods.getId());
            String coverPath = null;
            Asset asset = item.getGoodsCover();
            if(asset != null) {
                coverPath = asset.getFilePath();
            } else if (localGoods != null) {
                coverPath = localGoods.getFirstAssetUrl();
            }
            if(coverPath != null) {
                // Targets an 80 dp square in pixels, so a density of 2.0 decodes for 160 by 160.
                int coverSize = (int) (80 * AppHelper.getScreenDensity(holder.itemView.getContext()));
                Bitmap bmp = AppHelper.decodeSampledBitmap(coverPath, coverSize, coverSize);
                holder.cover.setImageBitmap(bmp);
                final ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(coverPath);
                // Opens the image viewer on a one-image list starting at index 0, with the path
                // that was just shown.
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageViewActivity.class);
                        intent.putExtra("urls", imageUrls);
                        intent.putExtra("index", 0);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Without a cover path the placeholder image is shown and the tap handler is
                // cleared, so a recycled row does not open the previous item's image.
                Bitmap bmp = BitmapFactory.decodeResource(holder.itemView.getResources(), R.drawable.panda_place_holder);
                holder.cover.setImageBitmap(bmp);
                holder.cover.setOnClickListener(null);
            }

            if (item.getHasShipped()) {
                holder.shipmentButton.setText("已发货");
                holder.shipmentButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.shipmentButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.shipmentButton.setText("发 货");
                holder.shipmentButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.shipmentButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            if (item.getHasBuyerPaid()) {
                holder.buyerPayButton.setText("已收账");
                holder.buyerPayButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.buyerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.buyerPayButton.setText("收 账");
                holder.buyerPayButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.buyerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            if (item.getHasSellerPaid()) {
                holder.sellerPayButton.setText("已付款");
                holder.sellerPayButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.sellerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_shape));
            } else {
                holder.sellerPayButton.setText("付 款");
                holder.sellerPayButton.setTextColor(context.getResources().getColor(R.color.txtComment));
                holder.sellerPayButton.setBackground(context.getResources().getDrawable(R.drawable.round_button_normal_shape));
            }
            // An empty spec is hidden with INVISIBLE, which keeps its space, while an empty memo
            // below is hidden with GONE and its text cleared.
            String spec = item.getSpec();
            if(AppHelper.isNullOrEmpty(spec)) {
                holder.specDesc.setVisibility(View.INVISIBLE);
            } else {
                holder.specDesc.setVisibility(View.VISIBLE);
                holder.specDesc.setText(spec);
            }
            String memo = item.getMemo();
            if(AppHelper.isNullOrEmpty(memo)) {
                holder.memo.setText("");
                holder.memoHolder.setVisibility(View.GONE);
            } else {
                holder.memo.setText(memo);
                holder.memoHolder.setVisibility(View.VISIBLE);
            }
            // Set last so the click handlers report this row's position and item.
            holder.position = position;
            holder.setItem(item);
        }
    }

    /**
     * Stores the list without refreshing the view; the caller must notify the adapter.
     */
    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
    }

    /**
     * Reads items directly, so it throws if setItems has not been called.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((OrderItemViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }
}
