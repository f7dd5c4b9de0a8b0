package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.SalesByGoodsAdapter;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * Lists every order item for one goods id passed in the "goodsId" extra, with a header showing the
 * goods name, cover and total unshipped quantity.
 */
public class AccountSalesByGoodsActivity extends BaseActivity {
    private ContextMenuRecyclerView recyclerView;
    private SalesByGoodsAdapter adapter;
    private RoundedImageView coverImage;
    private TextView nameText;
    private TextView unshippedText;
    private Goods goods;
    private ArrayList<OrderItem> accountSales;

    /**
     * Reloads the sales list and refreshes the header views
     */
    public void refresh() {
        // Reloaded on every refresh so edits made in screens opened from this list show up on
        // return; the click handler reads this same field.
        accountSales = OrderItem.loadByGoodsId(this, goods.getId());
        //refresh recycler view
        adapter.setItems(accountSales);
        // A full notify is used because the whole list object is replaced, not patched.
        adapter.notifyDataSetChanged();

        //refresh header view
        nameText.setText(goods.getProductName());

        //find the un shipped order item, all quantity is summed
        int unshipped = 0;
        // A null result is treated like an empty list, so the header shows a count of 0.
        if (accountSales != null) {
            for (int i = 0; i < accountSales.size(); i++) {
                OrderItem item = accountSales.get(i);
                if (!item.getHasShipped()) {
                    // Quantities are summed, not items counted: two unshipped items of 3 and 2
                    // show 5.
                    unshipped += item.getQuantity();
                }
            }
        }
        unshippedText.setText(String.format("未发货:%d", unshipped));


        //show cover image, querying the goods again for its current data
        String coverUrl = null;
        // The goods is queried again rather than reusing the field loaded in onCreate, so a cover
        // changed elsewhere is picked up.
        Goods currentGoods = Goods.queryById(this, goods.getId());
        if (currentGoods != null) {
            coverUrl = currentGoods.getFirstAssetUrl();
        }
        if (coverUrl != null) {
            float density = AppHelper.getScreenDensity(this);
            // Converts 64 dp to pixels so decoding matches the view size; at density 2.0 this
            // samples to 128x128.
            int scaledSize = (int) (density * 64);
            Bitmap bitmap = AppHelper.decodeSampledBitmap(coverUrl, scaledSize, scaledSize);
            coverImage.setImageBitmap(bitmap);

        } else {
            // Falls back to the bundled placeholder when the goods has no asset URL or the
            // re-query finds nothing.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.panda_place_holder);
            coverImage.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sales_by_goods);
        setToolbarTitle("商品销售清单");

        //load data from store by goodsId
        int goodsId = getIntent().getIntExtra("goodsId", 0);
        // A missing extra defaults to id 0.
        goods = Goods.queryById(this, goodsId);

        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recycler_account_sales_by_goods);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SalesByGoodsAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(5));

        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against a click position outside the current list, for example when the
                // list is replaced between layout and click.
                if (accountSales != null && position < accountSales.size()) {
                    OrderItem orderItem = accountSales.get(position);
                    Order order = Order.loadById(AccountSalesByGoodsActivity.this, orderItem.getOrderId());
                    Intent intent = new Intent(AccountSalesByGoodsActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderId", order.getId());
                    startActivity(intent);

                }
            }
        });
        coverImage = (RoundedImageView) findViewById(R.id.iv_product_cover);
        nameText = (TextView) findViewById(R.id.tv_product_name);
        // refresh() writes to these views, and onResume runs after onCreate, so they are set
        // before the first refresh.
        unshippedText = (TextView) findViewById(R.id.tv_unshipped_count);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here, not in onCreate, covers both first display and returning from
        // OrderDetailActivity.
        refresh();
    }

}
