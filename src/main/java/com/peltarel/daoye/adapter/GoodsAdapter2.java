/*
 * Binds a list of OrderItem rows into a RecyclerView, showing each product's name, its quantity
 * and a cover image. The adapter does not own the list: setItems stores the caller's list, and
 * getItemCount and onBindViewHolder read it directly. The list must therefore be set before the
 * view asks for a count. For each bound row the matching Goods is looked up again by id to find
 * its first asset path. That path is decoded into the image view, and a placeholder drawable is
 * shown when there is no path.
 */
package com.peltarel.daoye.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.OrderItem;

import java.util.ArrayList;

public class GoodsAdapter2 extends RecyclerView.Adapter<GoodsAdapter2.GoodsViewHolder> {

    private ArrayList<OrderItem> items;

    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_stat_goods, viewGroup, false);
        return new GoodsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GoodsViewHolder viewHolder, int position) {
        if(position < this.getItemCount()) {
            OrderItem item = this.items.get(position);
            viewHolder.nameText.setText(item.getGoods().getProductName());
            // Prints the quantity after an "x", so a quantity of 3 shows as "x 3".
            viewHolder.quantityText.setText(String.format("x %d", item.getQuantity()));

            // The item's own goods object supplies only the id; the cover path comes from the
            // Goods returned by this lookup, which may be null.
            Goods goods = Goods.queryById(viewHolder.itemView.getContext(), item.getGoods().getId());
            Bitmap bitmap = null;

            String path = null;

            if (goods != null) {
                path = goods.getFirstAssetUrl();
            }

            if (path != null) {
                // The target size is 80 density-independent pixels turned into pixels; on a screen
                // with density 2.0 this is 160, requested as both width and height.
                int sideLength = (int) (80.0f * AppHelper.getScreenDensity(viewHolder.itemView.getContext()));
                bitmap = AppHelper.decodeSampledBitmap(path, sideLength, sideLength);
                viewHolder.coverImage.setImageBitmap(bitmap);
            } else {
                // default cover image
                bitmap = BitmapFactory.decodeResource(viewHolder.itemView.getResources(), R.drawable.panda_place_holder);
                viewHolder.coverImage.setImageBitmap(bitmap);
            }

        }
    }

    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class GoodsViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;

        private TextView nameText;

        private TextView quantityText;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.tv_product_name);
            quantityText = (TextView)itemView.findViewById(R.id.tv_product_quantity);
            coverImage = (ImageView) itemView.findViewById(R.id.goods_cover);
        }
    }
}
