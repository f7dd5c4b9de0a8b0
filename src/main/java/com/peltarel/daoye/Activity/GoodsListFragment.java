/*
 * Shows the locally stored goods in a list that can be narrowed by a two-level category filter and
 * by the search box. It works in one of two modes, chosen by whether a GoodsSelectListener is set.
 * Without a listener, taps open GoodsDetailActivity, the purchase button is shown and a long-press
 * menu deletes goods. With a listener, a row tap or an SKU price choice is reported back through
 * onGoodsSelected instead. The chosen category positions live in selectedL1Index and
 * selectedL2Index: the filter dialogs write them, and refreshGoods reads them to build the
 * category id list for the adapter's filter before applying the current search text. refreshGoods
 * runs on every resume and after each filter choice.
 */
package com.peltarel.daoye.Activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.adapter.GoodsAdapter;
import com.peltarel.daoye.model.ContextEntity;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.GoodsCategory;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.DividerItemDecoration;
import com.peltarel.daoye.widget.SpaceItemDecoration;

import java.util.ArrayList;

public class GoodsListFragment extends BaseFragment {

    /**
     * Created in onCreateView. onSearchCleared checks it for null, but refreshGoods and the
     * search-text handler use it directly, so they need the view to exist first.
     */
    private GoodsAdapter goodsAdapter;
    private ArrayList<Goods> goodsList;
    private Button purchaseButton;
    private ContextMenuRecyclerView goodsRecycler;
    private GoodsSelectListener selectionListener;
    private TextView filterL1Text;
    private TextView filterL2Text;
    private ViewGroup filterL1Holder;
    private ViewGroup filterL2Holder;
    /**
     * Position of the chosen first-level category in the list from GoodsCategory.queryAll, or -1
     * for no category filter.
     */
    private int selectedL1Index;
    /**
     * Position of the chosen second-level category among the children of the selected first-level
     * one, or -1 meaning all children plus the parent itself. It is reset to -1 whenever the
     * first-level choice changes.
     */
    private int selectedL2Index;


    /**
     * Receives the picked goods with its purchase cost and distribution price; every call in this
     * fragment passes 1.0 as dpRatio.
     */
    interface GoodsSelectListener {
        void onGoodsSelected( Goods goods, double cost, double distCost, double dpRatio );
    }

    /**
     * Takes the search text as its only parameter and reads it from params[0].
     */
    class GoodsSearchTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            goodsAdapter.getGoodsFilter().filter(params[0]);
            return null;
        }
    }

    /* Constructor */

    public GoodsListFragment() {
        // -1 marks both filter levels as unset, so refreshGoods applies no category restriction
        // until a dialog sets one.
        selectedL1Index = -1;
        selectedL2Index = -1;
    }

    /* View */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods, container, false );

        filterL1Holder = (ViewGroup) view.findViewById(R.id.holder_filter_l1);
        filterL2Holder = (ViewGroup) view.findViewById(R.id.holder_filter_l2);
        filterL1Text = (TextView) view.findViewById(R.id.tv_filter_l1);
        filterL2Text = (TextView) view.findViewById(R.id.tv_filter_l2);
        purchaseButton = (Button) view.findViewById(R.id.btn_purchase);

        // Visibility is decided only here, so setListener has to be called before the view is
        // created for the button to match the mode.
        if (selectionListener == null) {
            purchaseButton.setVisibility(View.VISIBLE);
        } else {
            purchaseButton.setVisibility(View.GONE);
        }

        goodsRecycler = (ContextMenuRecyclerView) view.findViewById(R.id.recycler_goods);
        goodsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        goodsAdapter = new GoodsAdapter();
        // Fills the adapter right away. onResume then calls refreshGoods, which queries again and
        // also applies the filters.
        goodsList = Goods.queryAll(getActivity());
        goodsAdapter.setGoods(goodsList);
        goodsRecycler.setAdapter(goodsAdapter);

        goodsRecycler.addItemDecoration(new SpaceItemDecoration(5));
        goodsRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));

        goodsAdapter.setListener(new GoodsAdapter.OnGoodsClickListener() {
            @Override
            public void onGoodsClick(View view, final int position, Goods goods, double cost, double distCost) {
                if (selectionListener == null) {
                    Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                    intent.putExtra("goodsId", goods.getId());
                    startActivity(intent);
                } else {
                    // A whole-row click in selection mode reports cost and distCost straight away,
                    // without the price-tier dialog used for SKU clicks.
                    selectionListener.onGoodsSelected(goods, cost, distCost, 1.0);
                }
            }

            @Override
            public void onSkuClick(View view, int position, ContextEntity sku) {
                // position indexes the currently displayed, filtered list, not goodsList, so the
                // lookup matches the row the user tapped.
                Goods g = goodsAdapter.getDisplayedGoods().get(position);
                /* if no selection listener, go to detail page */
                if (selectionListener == null) {
                    Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                    intent.putExtra("goodsId", g.getId());
                    startActivity(intent);
                } else {
                    showPriceDialog(g, sku);
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle =new Bundle();
                // Opens the purchase plan screen in RNActivity with an empty parameter bundle; the
                // "DaoyeBang" extra names the route.
                Intent intent = new Intent(getActivity(),RNActivity.class);
                intent.putExtra("DaoyeBang","PurchasePlanRouter");
                intent.putExtra("RN_PARAMS",bundle);
                startActivity(intent);
            }
        });

        // A long-press on a row reaches onCreateContextMenu, which adds the delete item only in
        // browse mode.
        registerForContextMenu(goodsRecycler);

        filterL1Holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showL1Filter();
            }
        });

        filterL2Holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showL2Filter();
            }
        });

        return view;
    }

    @Override
    void onFABClicked(FloatingActionButton btn) {
        // An Intent with no goodsId extra opens the detail screen without an existing goods.
        startActivity(new Intent(getActivity(), GoodsDetailActivity.class));
    }

    /* lifecycle */

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up goods added, edited or deleted in GoodsDetailActivity,
        // and reapplies the current filters.
        refreshGoods();
    }

    /* context menu */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info position refers to the displayed list, so the goods is looked up there
        // before its record is deleted from storage.
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        Goods g = goodsAdapter.getDisplayedGoods().get(position);
        Goods.deleteById(getActivity(), g.getId());
        // The adapter row is removed 100 ms later on the main thread. position was captured as
        // final so the Runnable can use it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                goodsAdapter.removeAt(position);
            }
        }, 100);
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only browse mode gets the delete entry, so in selection mode the long-press menu has no
        // items from this fragment.
        if( selectionListener == null ) {
            try {
                menu.add(0, 1, 0,"删除该商品");
            } catch ( Exception e) {
                ;
            }
        }
    }

    /* business */

    public void setListener( GoodsSelectListener listener ) {
        // Decides the fragment's mode; see the note on the purchase button about when this must be
        // called.
        selectionListener = listener;
    }

    @Override
    public boolean onSearchSubmit(String query) {
        return false;
    }

    @Override
    public boolean onSearchCleared() {
        if( goodsAdapter != null ) {
            goodsAdapter.getGoodsFilter().filter(null);
        }
        return false;
    }

    @Override
    public boolean onSearchTextChange(String newText) {
        GoodsSearchTask search = new GoodsSearchTask();
        // Calling doInBackground directly runs the filter on the current thread rather than
        // through execute.
        search.doInBackground(newText);

        return false;
    }

    @Override
    public void refreshGoods() {

        // Re-queries all goods so the filters below apply to fresh data, not to the list cached in
        // goodsList.
        goodsList = Goods.queryAll(getActivity());
        goodsAdapter.setGoods(goodsList);

        if( selectedL1Index >= 0 ) {
            // The stored indexes are positions, so each refresh resolves them against fresh
            // queries. This relies on queryAll and queryByParent returning categories in the same
            // order as when the dialog was shown.
            GoodsCategory selectedL1 = GoodsCategory.queryAll(getActivity()).get(selectedL1Index);
            ArrayList<GoodsCategory> l2Categories = GoodsCategory.queryByParent(getActivity(), selectedL1.getId());

            ArrayList<Integer> categoryIds = new ArrayList<>();

            // With no second-level choice, the filter spans the parent and all its children. For
            // example, parent id 3 with children 7 and 8 gives [3, 7, 8], while choosing child
            // position 1 gives only [8].
            if( selectedL2Index < 0 ) {
                categoryIds.add(selectedL1.getId());
                for (GoodsCategory category : l2Categories) {
                    categoryIds.add(category.getId());
                }
            } else {
                categoryIds.add(l2Categories.get(selectedL2Index).getId());
            }

            goodsAdapter.getGoodsFilter().setCategoryIds(categoryIds);
        } else {
            // A null list clears the category restriction.
            goodsAdapter.getGoodsFilter().setCategoryIds(null);
        }

        String query = null;

        // The search text is applied only when the activity's search view exists and is expanded.
        // Otherwise a null query is passed, leaving just the category filter.
        SearchView sv = ((BaseActivity) getActivity()).searchView;
        if( sv != null && !sv.isIconified() ) {
            query = sv.getQuery().toString();
        }

        goodsAdapter.getGoodsFilter().filter(query);
    }


    /**
     * Dialog
     */

    protected FilterDialogFragment.FilterSelectListener priceTierListener = new FilterDialogFragment.FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterDialogFragment frag, int which) {
            Goods goods = (Goods) frag.getGoods();
            ContextEntity sku = (ContextEntity) frag.getEntity();
            double price = 0.0;
            // Row positions 0 to 5 line up with the six tier labels. For example, which 2 sets
            // agency level 2 and uses getAgencyPrice3. Any other value leaves the level unchanged
            // and price at 0.0.
            switch (which) {
                case 0:
                    goods.setSelectedAgencyLevel(0);
                    price = sku.getAgencyPrice();
                    break;

                case 1:
                    goods.setSelectedAgencyLevel(1);
                    price = sku.getAgencyPrice2();
                    break;

                case 2:
                    goods.setSelectedAgencyLevel(2);
                    price = sku.getAgencyPrice3();
                    break;

                case 3:
                    goods.setSelectedAgencyLevel(3);
                    price = sku.getAgencyPrice4();
                    break;

                case 4:
                    goods.setSelectedAgencyLevel(4);
                    price = sku.getAgencyPrice5();
                    break;

                case 5:
                    goods.setSelectedAgencyLevel(5);
                    price = sku.getAgencyPrice6();
                    break;
            }

            if (selectionListener != null) {
                // The SKU's purchase price is reported as cost and the chosen tier price as
                // distCost.
                selectionListener.onGoodsSelected(goods, sku.getPurchasePrice(), price, 1.0);
            }
        }
    };

    protected FilterDialogFragment.FilterSelectListener l1Listener = new FilterDialogFragment.FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterDialogFragment frag, int which) {

            // Picking a different first-level category clears the second-level choice and its
            // label, because the old child position would refer to another parent's children.
            if (selectedL1Index != which) {
                selectedL2Index = -1;
                filterL2Text.setText("二级分类");
                filterL2Text.setTextColor(getActivity().getResources().getColor(R.color.txtMain));
            }

            selectedL1Index = which;

            // A negative which is treated as clearing the first-level filter and restores the
            // default label and colour.
            if( selectedL1Index >= 0 ) {
                ArrayList<GoodsCategory> l1Categories = GoodsCategory.queryAll(getActivity());

                filterL1Text.setText(l1Categories.get(which).getCategoryName());
                filterL1Text.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));

            } else {
                filterL1Text.setText("一级分类");
                filterL1Text.setTextColor(getActivity().getResources().getColor(R.color.txtMain));
            }

            refreshGoods();
        }
    };

    protected FilterDialogFragment.FilterSelectListener l2Listener = new FilterDialogFragment.FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterDialogFragment frag, int which) {

            selectedL2Index = which;

            if( selectedL2Index >= 0 ) {
                // Reads selectedL1Index, which showL2Filter requires to be set before this dialog
                // can open.
                GoodsCategory selectedL1 = GoodsCategory.queryAll(getActivity()).get(selectedL1Index);
                ArrayList<GoodsCategory> l2Categories = GoodsCategory.queryByParent(getActivity(), selectedL1.getId());
                filterL2Text.setText(l2Categories.get(which).getCategoryName());
                filterL2Text.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
            } else {
                filterL2Text.setText("二级分类");
                filterL2Text.setTextColor(getActivity().getResources().getColor(R.color.txtMain));
            }

            refreshGoods();
        }
    };

    protected void showPriceDialog( Goods goods, ContextEntity sku ) {

        // There are three cases. With no agency price, a message is shown. With a single price in
        // selection mode, that price and its level are reported directly. Otherwise the user picks
        // one of six tiers in a dialog.
        ContextEntity.PriceStructure struct = sku.getPriceStructure();

        /* 未设置价格 */
        if( struct.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeNone ) {
            ((BaseActivity) getActivity()).showMessage("未设置代理价格");
        } else if( struct.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeOne && selectionListener != null ) {
            goods.setSelectedAgencyLevel(struct.agencyLevel);
            selectionListener.onGoodsSelected(goods, sku.getPurchasePrice(), struct.price, 1.0);
        } else {
            // Any earlier dialog with the same tag is removed in the same transaction so only one
            // copy is added, and the transaction is put on the back stack.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("agentPriceSelectionDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            FilterDialogFragment frag = new FilterDialogFragment();
            // -1 leaves no tier preselected.
            frag.setSelectedIndex(-1);
            frag.setDismissible(false);
            frag.setTitle("选择代理价格");
            frag.setGoods(goods);
            frag.setEntity(sku);

            // Six rows, one per tier index 0 to 5, matching the cases in priceTierListener.
            ArrayList<String> items = new ArrayList<String>();
            /* levels */
            items.add(sku.formatTierLabel("%s:%s", 0));
            items.add(sku.formatTierLabel("%s:%s", 1));
            items.add(sku.formatTierLabel("%s:%s", 2));
            items.add(sku.formatTierLabel("%s:%s", 3));
            items.add(sku.formatTierLabel("%s:%s", 4));
            items.add(sku.formatTierLabel("%s:%s", 5));

            frag.setItems(items);
            frag.setSearchable(true);
            // The chosen row comes back through priceTierListener, which reads the goods and SKU
            // stored on the dialog just above.
            frag.setSelectListener(priceTierListener);
            frag.show(ft, "agentPriceSelectionDialog");
        }
    }

    protected void showL1Filter() {
        ArrayList<GoodsCategory> l1Categories = GoodsCategory.queryAll(getActivity());

        // An empty category list only triggers a hint; the dialog is still opened, with no rows.
        if (l1Categories == null || l1Categories.size() == 0) {
            ((BaseActivity) getActivity()).showMessage("商品还没有设置分类，可以在\"设置\"中为商品设置分类");
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("FilterL1Dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        FilterDialogFragment frag = new FilterDialogFragment();
        // Passes the current first-level position, or -1 when none is chosen.
        frag.setSelectedIndex(selectedL1Index);
        frag.setDismissible(false);
        frag.setTitle("选择商品一级分类");

        ArrayList<String> items = new ArrayList<String>();

        for( GoodsCategory category : l1Categories ) {
            items.add(category.getCategoryName());
        }

        frag.setItems(items);
        frag.setSearchable(true);
        frag.setSelectListener(l1Listener);
        frag.show(ft, "FilterL1Dialog");
    }

    protected void showL2Filter() {

        // Second-level options depend on the first-level choice, so only a hint is shown until one
        // is made.
        if (selectedL1Index < 0) {
            ((BaseActivity) getActivity()).showMessage("请先选择一级分类");
            return;
        }

        ArrayList<GoodsCategory> l1Categories = GoodsCategory.queryAll(getActivity());
        GoodsCategory l1Category = l1Categories.get(selectedL1Index);
        ArrayList<GoodsCategory> l2Categories = GoodsCategory.queryByParent(getActivity(), l1Category.getId());

        // Unlike the first-level dialog, this one returns early when there is nothing to list.
        if (l2Categories == null || l2Categories.size() == 0) {
            ((BaseActivity) getActivity()).showMessage("这个一加分类下还没有二级分类，可以在\"设置\"中为商品设置分类");
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("FilterL2Dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        FilterDialogFragment frag = new FilterDialogFragment();
        // Passes the current second-level position, which is -1 right after the first-level choice
        // changes.
        frag.setSelectedIndex(selectedL2Index);
        frag.setDismissible(false);
        frag.setTitle("选择商品二级分类");

        ArrayList<String> items = new ArrayList<String>();

        for( GoodsCategory l2 : l2Categories ) {
            items.add(l2.getCategoryName());
        }
        frag.setItems(items);
        frag.setSearchable(true);
        frag.setSelectListener(l2Listener);
        frag.show(ft, "FilterL2Dialog");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
