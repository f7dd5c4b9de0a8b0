/*
 * Lists goods in a RecyclerView, filterable by category and search text, with two row layouts: a
 * single-price row and a row that expands into one sub-row per SKU price. allGoods holds the full
 * list given to setGoods and displayedGoods the current filtered view of it; every count, view
 * type, bind and click reads displayedGoods. GoodsFilter builds a new displayed list from allGoods
 * and swaps it in when results are published. Click handlers are attached once per holder and find
 * their goods through the holder's stored position, reporting the goods with the cost and price
 * that row shows to an OnGoodsClickListener.
 */
package com.peltarel.daoye.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.ContextEntity;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.SkuPrice;

import java.util.ArrayList;

public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Returns the live displayed list, so index i here matches adapter position i.
     */
    public ArrayList<Goods> getDisplayedGoods() {
        return displayedGoods;
    }

    private OnGoodsClickListener listener;
    private GoodsFilter goodsFilter = new GoodsFilter();

    /**
     * Holder for goods without SKU prices; a long press opens the row's context menu and consumes
     * the event, and position is refreshed on each bind for the click handlers built in
     * onCreateViewHolder.
     */
    public static class GoodsViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener onItemClickListener = null;
        private ImageView coverView;
        private TextView nameView;
        private TextView costView;
        private TextView priceView;
        private TextView agentLevelView;
        private TextView agentPriceView;
        private FrameLayout agentHolder;
        private FrameLayout priceHolder;
        public int position;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            costView = (TextView) itemView.findViewById(R.id.tv_cost);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            agentPriceView = (TextView) itemView.findViewById(R.id.tv_agent_price);
            agentLevelView = (TextView) itemView.findViewById(R.id.tv_agent_level_name);
            coverView = (ImageView) itemView.findViewById(R.id.goods_cover);
            agentHolder = (FrameLayout) itemView.findViewById(R.id.agent_holder);
            priceHolder = (FrameLayout) itemView.findViewById(R.id.price_holder);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GoodsViewHolder.this.itemView.showContextMenu();
                    return true;
                }
            });
        }
    }

    /**
     * Holder for goods priced per SKU; skuContainer is emptied and refilled on each bind with one
     * sub-row per SKU.
     */
    public static class GoodsWithSkuViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView coverView;
        private LinearLayout skuContainer;
        public int position;

        public GoodsWithSkuViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            coverView = (ImageView) itemView.findViewById(R.id.goods_cover);
            skuContainer = (LinearLayout) itemView.findViewById(R.id.holder_sku_prices);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GoodsWithSkuViewHolder.this.itemView.showContextMenu();
                    return true;
                }
            });
        }
    }

    /**
     * setGoods points both fields at the same list; they differ only after the filter publishes a
     * list it built itself.
     */
    private ArrayList<Goods> allGoods = null;
    private ArrayList<Goods> displayedGoods = null;

    public GoodsAdapter() {
    }

    public void removeAt(int pos) {
        // Removes by index from the displayed list, then the same object from the full list so a
        // later filter run cannot bring it back; notifyDataSetChanged rebinds every row, which
        // refreshes the positions the holders store.
        Goods goods = displayedGoods.remove(pos);
        allGoods.remove(goods);
        notifyDataSetChanged();
    }

    /**
     * Shows the agent price block only for the One and Many structure types and hides it for any
     * other. Both texts start empty and are always set, so a recycled row never keeps the previous
     * item's agent text.
     */
    protected void bindPriceStructure(View container, TextView agentLevelView, TextView agentPriceView, ContextEntity goods) {
        int visible = View.GONE;
        String levelTxt = "";
        String priceTxt = "";
        ContextEntity.PriceStructure priceStructure = goods.getPriceStructure();
        if (priceStructure.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeOne) {
            visible = View.VISIBLE;
            levelTxt = priceStructure.name;
            priceTxt = AppHelper.formatDecimal(priceStructure.price, 2);
        }
        if (priceStructure.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeMany) {
            visible = View.VISIBLE;
            // For several agent prices the text is a range from minPrice to price, shown under a
            // fixed label meaning "multiple agent prices".
            priceTxt = String.format("%s - %s", AppHelper.formatDecimal(priceStructure.minPrice, 2), AppHelper.formatDecimal(priceStructure.price, 2));
            levelTxt = "多个代理价";
        }
        container.setVisibility(visible);
        agentLevelView.setText(levelTxt);
        agentPriceView.setText(priceTxt);
    }

    public void setListener(OnGoodsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify; the caller must refresh or run the filter. Any earlier filter result is
     * dropped because displayedGoods now points at the new list.
     */
    public void setGoods(ArrayList<Goods> goods) {
        this.allGoods = goods;
        this.displayedGoods = this.allGoods;
    }

    public GoodsFilter getGoodsFilter() {
        return goodsFilter;
    }

    @Override
    public Filter getFilter() {
        return getGoodsFilter();
    }

    @Override
    public int getItemCount() {
        return displayedGoods.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 selects the SKU row layout and holder and 0 the single-price row, matching the cases
        // in onCreateViewHolder.
        return displayedGoods.get(position).isUseSkuPrice() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Skips the bind instead of throwing when position is past the end of displayedGoods.
        if (position >= getItemCount()) {
            return;
        }
        final Goods goods = displayedGoods.get(position);
        if (holder instanceof GoodsViewHolder) {
            GoodsViewHolder goodsViewHolder = (GoodsViewHolder) holder;
            goodsViewHolder.nameView.setText(goods.getProductName());
            // The cost text is prefixed with a label meaning "purchase price:".
            goodsViewHolder.costView.setText(String.format("进价:%s", AppHelper.formatDecimal(goods.getPurchasePrice(), 2)));
            goodsViewHolder.priceView.setText(AppHelper.formatDecimal(goods.getPrice(), 2));
            String coverUrl = goods.getFirstAssetUrl();
            if (coverUrl != null) {
                // The cover is decoded against a square of 80 times the screen density; a density
                // of 2.0 gives 160 by 160 pixels. Goods with no asset URL show the bundled
                // placeholder instead.
                int coverSize = (int) (80 * AppHelper.getScreenDensity(goodsViewHolder.itemView.getContext()));
                Bitmap bitmap = AppHelper.decodeSampledBitmap(coverUrl, coverSize, coverSize);
                goodsViewHolder.coverView.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(goodsViewHolder.itemView.getResources(), R.drawable.panda_place_holder);
                goodsViewHolder.coverView.setImageBitmap(bitmap);
            }
            bindPriceStructure(goodsViewHolder.agentHolder, goodsViewHolder.agentLevelView, goodsViewHolder.agentPriceView, goods);

            goodsViewHolder.priceHolder.setTag(goods.getPrice());
            goodsViewHolder.coverView.setTag(goods.getPrice());
            goodsViewHolder.itemView.setTag(goods.getPrice());
            // The click handlers from onCreateViewHolder use this to look up the goods, so it must
            // be set on every bind.
            goodsViewHolder.position = position;
        } else if (holder instanceof GoodsWithSkuViewHolder) {
            final GoodsWithSkuViewHolder skuHolder = (GoodsWithSkuViewHolder) holder;
            skuHolder.coverView.setTag(goods.getPrice());
            skuHolder.position = position;
            skuHolder.nameView.setText(goods.getProductName());
            String coverUrl = goods.getFirstAssetUrl();
            if (coverUrl != null) {
                int coverSize = (int) (80 * AppHelper.getScreenDensity(skuHolder.itemView.getContext()));
                Bitmap bitmap = AppHelper.decodeSampledBitmap(coverUrl, coverSize, coverSize);
                skuHolder.coverView.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(skuHolder.itemView.getResources(), R.drawable.panda_place_holder);
                skuHolder.coverView.setImageBitmap(bitmap);
            }
            // The holder may have shown other goods before, so old sub-rows are cleared before one
            // is inflated per SKU of this goods.
            skuHolder.skuContainer.removeAllViews();
            ArrayList<SkuPrice> skuPrices = goods.getSkuPrices();
            for (int i = 0; i < skuPrices.size(); i++) {
                final SkuPrice skuPrice = skuPrices.get(i);
                View view = LayoutInflater.from(skuHolder.itemView.getContext()).inflate(R.layout.item_sku_prices_in_goods_list, skuHolder.skuContainer, false);
                skuHolder.skuContainer.addView(view);

                TextView costView = (TextView) view.findViewById(R.id.tv_cost);
                TextView specDescView = (TextView) view.findViewById(R.id.tv_spec_desc);
                TextView priceView = (TextView) view.findViewById(R.id.tv_price);
                TextView agentLevelView = (TextView) view.findViewById(R.id.tv_agent_level_name);
                TextView agentPriceView = (TextView) view.findViewById(R.id.tv_agent_price);
                View agentHolder = view.findViewById(R.id.agent_holder);
                View promptColor = view.findViewById(R.id.prompt_color);

                // These listeners capture the bind-time position and the SKU: a tap on a sub-row
                // reports the goods with that SKU's cost and price, and a tap on its agent block
                // reports the SkuPrice itself.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            Goods goods = displayedGoods.get(position);
                            listener.onGoodsClick(v, position, goods, skuPrice.getPurchasePrice(), skuPrice.getPrice());
                        }
                    }
                });
                agentHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSkuClick(v, position, skuPrice);
                        }
                    }
                });

                costView.setText(String.format("进价:%s", AppHelper.formatDecimal(skuPrice.getPurchasePrice(), 2)));
                specDescView.setText(skuPrice.joinSpecs());
                priceView.setText(AppHelper.formatDecimal(skuPrice.getPrice(), 2));
                bindPriceStructure(agentHolder, agentLevelView, agentPriceView, skuPrice);
                // Colors cycle through the palette by SKU index; with a 4-color palette the fifth
                // SKU (i = 4) reuses the first color.
                promptColor.setBackgroundColor(ApiConfig.colorPalette[(i % ApiConfig.colorPalette.length)]);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_goods, parent, false);
                final GoodsViewHolder goodsViewHolder = new GoodsViewHolder(view);
                viewHolder = goodsViewHolder;
                // One handler shared by the row, its price block and its cover, so a tap on any of
                // them reports the goods with its own cost and price.
                View.OnClickListener onGoodsClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            Goods goods = displayedGoods.get(goodsViewHolder.position);
                            listener.onGoodsClick(v, goodsViewHolder.position, goods, goods.getPurchasePrice(), goods.getPrice());
                        }
                    }
                };
                view.setOnClickListener(onGoodsClickListener);
                goodsViewHolder.priceHolder.setOnClickListener(onGoodsClickListener);
                goodsViewHolder.coverView.setOnClickListener(onGoodsClickListener);
                // The agent block reports the goods itself as the ContextEntity, just as a SKU
                // sub-row reports its SkuPrice.
                goodsViewHolder.agentHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            Goods goods = displayedGoods.get(goodsViewHolder.position);
                            listener.onSkuClick(v, goodsViewHolder.position, goods);
                        }
                    }
                });
                break;
            case 1:
                View goodsWithSkuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_goods_with_sku_prices, parent, false);
                final GoodsWithSkuViewHolder skuHolder = new GoodsWithSkuViewHolder(goodsWithSkuView);
                viewHolder = skuHolder;
                // For SKU rows the row and cover report goods-level prices; per-SKU prices come
                // only from the sub-row listeners set in bind.
                View.OnClickListener onItemClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            Goods goods = displayedGoods.get(skuHolder.position);
                            listener.onGoodsClick(v, skuHolder.position, goods, goods.getPurchasePrice(), goods.getPrice());
                        }
                    }
                };
                goodsWithSkuView.setOnClickListener(onItemClick);
                skuHolder.coverView.setOnClickListener(onItemClick);
                break;
        }

        return viewHolder;
    }

    /**
     * cost and price are the values the tapped view shows: the goods' own for a whole row or
     * cover, a SKU's for a SKU sub-row.
     */
    public interface OnGoodsClickListener {
        void onGoodsClick(View holder, int position, Goods goods, double cost, double price);

        void onSkuClick(View holder, int position, ContextEntity entity);
    }

    public class GoodsFilter extends Filter {

        /**
         * null means no category restriction; otherwise only goods whose category id is in the
         * list pass. The ids stay in force across filter runs until replaced.
         */
        private ArrayList<Integer> categoryIds;

        private boolean matchesCategory(Goods goods) {
            if (categoryIds != null) {
                return categoryIds.contains(goods.getCategoryId());
            }
            return true;
        }

        /**
         * Only stores the ids; they take effect on the next filter call.
         */
        public void setCategoryIds(ArrayList<Integer> ids) {
            categoryIds = ids;
        }

        /**
         * Android's Filter runs this on a worker thread and publishResults on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // An empty or null query filters by category alone, or returns allGoods itself when no
            // categories are set.
            if (constraint == null || AppHelper.isNullOrEmpty(constraint.toString())) {
                if (categoryIds != null) {
                    ArrayList<Goods> allGoods = GoodsAdapter.this.allGoods;
                    int cnt = allGoods.size();
                    ArrayList<Goods> filterList = new ArrayList<Goods>(cnt);
                    for (int i = 0; i < cnt; i++) {
                        Goods goods = allGoods.get(i);
                        if (matchesCategory(goods)) {
                            filterList.add(goods);
                        }
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                } else {
                    results.values = GoodsAdapter.this.allGoods;
                    results.count = GoodsAdapter.this.allGoods.size();
                }
            } else {
                ArrayList<Goods> allGoods = GoodsAdapter.this.allGoods;
                // Matching is a case-insensitive substring test on the search index; the query
                // "Tea" keeps goods indexed "green tea". Goods with no search index never match a
                // non-empty query.
                String filterString = constraint.toString().toLowerCase();
                int cnt = allGoods.size();
                ArrayList<Goods> filterList = new ArrayList<Goods>(cnt);
                for (int i = 0; i < cnt; i++) {
                    Goods goods = allGoods.get(i);

                    // The category test comes first, so a query only searches within the selected
                    // categories.
                    if (!matchesCategory(goods)) {
                        continue;
                    }

                    if (goods.getSearchIndex() != null && goods.getSearchIndex().toLowerCase().contains(filterString)) {
                        filterList.add(goods);
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            }


            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result leaves the current list in place; otherwise the new list replaces
            // displayedGoods and every row is rebound.
            if (results != null && results.values != null) {
                GoodsAdapter.this.displayedGoods = (ArrayList<Goods>) results.values;
                notifyDataSetChanged();
            }
        }

    }
}
