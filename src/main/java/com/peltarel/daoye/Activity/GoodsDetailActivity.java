/*
 * Edits one goods record: its name, memo, description, category, photos, up to two spec groups and
 * the price groups tied to spec combinations. The record is loaded or created in onCreate and held
 * in goods. Spec and price edits are delegated to child activities and dialogs, and their answers
 * come back through onActivityResult and the listener callbacks. Each spec change runs
 * syncUsedSpecs before the lists are refreshed, so price groups never keep labels that no longer
 * exist. onSaveClicked copies the first price group back onto the goods-level price fields, checks
 * coverage when per-spec pricing is on, and saves.
 */
package com.peltarel.daoye.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.a_2;
import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.FullyLinearLayoutManager;
import com.peltarel.daoye.adapter.SpecAdapter;
import com.peltarel.daoye.adapter.SpecPriceAdapter;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.GoodsCategory;
import com.peltarel.daoye.model.SkuPrice;
import com.peltarel.daoye.model.SpecGroup;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the listener for the spec picker dialog and for both adapters, so row actions in either
 * list call back into the methods below using the row position.
 */
public class GoodsDetailActivity extends BaseActivity2 implements GoodsSpecPickerDialog.SpecPickerListener, SpecPriceAdapter.SpecActionListener, SpecAdapter.SpecActionListener {

    /**
     * Last result of buildSpecList, holding zero, one or two groups; refreshSpecList and
     * onRowSpecClicked read its size right after rebuilding it.
     */
    private ArrayList<SpecGroup> specs;
    private Goods goods;
    private TextView specText;
    private TextView categoryText;
    private EditText nameEdit;
    private EditText memoEdit;
    private EditText descEdit;
    private TextView specMsgText;
    private ImageView specTriangle;
    private ImageView addSpecButton;
    private RelativeLayout addSpecRow;

    private ContextMenuRecyclerView specList;
    private RecyclerView priceList;
    private SpecAdapter specAdapter;
    private SpecPriceAdapter priceAdapter;
    /**
     * Built and configured in onCreate with the category lists; the row_goods_category click
     * handler calls it.
     */
    a_2 categoryPicker;

    /**
     * Every spec label currently assigned to any price group, as collected by the last
     * syncUsedSpecs run; null until first requested.
     */
    private ArrayList<String> usedSpecs;
    private FullyLinearLayoutManager specLayoutManager;
    private FullyLinearLayoutManager priceLayoutManager;

    /**
     * Removing spec 1 moves spec 2 into its slot so the two slots stay packed; for example,
     * removing "Color" from [Color, Size] leaves [Size] in spec1. The sync must run before the
     * refreshes so price groups lose labels built from the removed group.
     */
    @Override
    public void onRemove(int position) {
        if (position == 0) {
            goods.setSpec1(goods.getSpec2());
            goods.setSpec2(null);
        } else if (position == 1) {
            goods.setSpec2(null);
        }

        syncUsedSpecs();
        refreshSpecList();
        refreshPriceList();
    }

    @Override
    public void onSpecsConfirmed(int position, ArrayList<String> spec) {
        SkuPrice priceGroup = getPriceGroups().get(position);
        priceGroup.setSpecs(spec);

        // Re-syncing recomputes usedSpecs and may flip the goods' per-spec pricing flag, so the
        // adapter is told the new flag before redraw.
        syncUsedSpecs();
        priceAdapter.setShowAllSpecs(goods.isUseSkuPrice());

        refreshPriceList();

    }

    @Override
    public void onSpecPickerCancelled(int position) {

    }

    /**
     * A list of any other size leaves the text unchanged, but buildSpecList only ever yields zero
     * to two groups.
     */
    protected void updateSpecText() {
        ArrayList<SpecGroup> specs = buildSpecList();
        if (specs.size() == 1) {
            specText.setText(specs.get(0).getLabel());
        } else if (specs.size() == 2) {
            // Two groups are shown as both labels joined with an enumeration comma, for example
            // "Color、Size".
            specText.setText(String.format("%s、%s", specs.get(0).getLabel(),specs.get(1).getLabel()));
        } else if (specs.size() == 0) {
            // No spec groups means a single default variant.
            specText.setText("默认");
        }
    }

    /**
     * Spec2 is read only when spec1 exists, so a spec2 without a spec1 is ignored. Also replaces
     * the cached specs field as a side effect.
     */
    private ArrayList<SpecGroup> buildSpecList() {
        ArrayList<SpecGroup> specs = new ArrayList<>();
        if (goods.getSpec1() != null) {
            specs.add(goods.getSpec1());
            if (goods.getSpec2() != null) {
                specs.add(goods.getSpec2());
            }
        }
        this.specs = specs;
        return this.specs;
    }

    /**
     * Returns the goods' own list, so callers that add or remove entries change the goods
     * directly. When the goods has no price groups, one is created from the goods-level price
     * fields and stored, so index 0 always exists afterwards.
     */
    protected ArrayList<SkuPrice> getPriceGroups() {
        if (this.goods.getSkuPrices() == null || this.goods.getSkuPrices().size() == 0) {
            ArrayList<SkuPrice> prices = new ArrayList<>();
            SkuPrice group = new SkuPrice(this);
            group.setFee(goods.getFee());
            group.setPrice(goods.getPrice());
            group.setCurrencyId(goods.getCurrencyId());
            group.setAgencyPrice(goods.getAgencyPrice());
            group.setAgencyPrice2(goods.getAgencyPrice2());
            group.setAgencyPrice3(goods.getAgencyPrice3());
            group.setAgencyPrice4(goods.getAgencyPrice4());
            group.setAgencyPrice5(goods.getAgencyPrice5());
            group.setAgencyPrice6(goods.getAgencyPrice6());
            group.setCurrencyName(goods.getCurrencyName());
            group.setCurrencyRate(goods.getCurrencyRate());
            group.setOriginalPrice(goods.getOriginalPrice());
            group.setPurchasePrice(goods.getPurchasePrice());
            group.setOriginalDiscount(goods.getOriginalDiscount());
            prices.add(group);

            // Storing the new list means later calls return the same instance instead of building
            // a fresh default each time.
            this.goods.setSkuPrices(prices);
        }
        return this.goods.getSkuPrices();
    }

    protected void setCategoryText(String categoryText) {
        this.categoryText.setText(String.format("%s",  categoryText));
    }

    /**
     * Posted to the main looper with a 10 ms delay, so it runs after the current callback returns
     * and reads the list as it stands then.
     */
    protected void refreshPriceList() {
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        priceAdapter.setPrices(getPriceGroups());
                        priceAdapter.notifyDataSetChanged();
                    }
                }, 10);
    }

    /**
     * Like refreshPriceList, this runs later on the main thread and rebuilds the spec text, the
     * cache and the adapter items from goods at that moment.
     */
    protected void refreshSpecList() {
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        GoodsDetailActivity.this.updateSpecText();
                        ArrayList<SpecGroup> specs = GoodsDetailActivity.this.buildSpecList();

                        // The add row is shown only while a slot is free, since at most two spec
                        // groups exist.
                        if (GoodsDetailActivity.this.specs.size() < 2) {
                            GoodsDetailActivity.this.addSpecRow.setVisibility(View.VISIBLE);

                        } else {
                            GoodsDetailActivity.this.addSpecRow.setVisibility(View.GONE);
                        }

                        specAdapter.setItems(specs);
                        specAdapter.notifyDataSetChanged();
                    }
                }, 10);
    }

    /**
     * The new spec goes into the next free slot: 0 when none exist, 1 when one does. The result
     * comes back as resultCode 117.
     */
    public void onSpecNewClicked(View view) {
        Intent it = new Intent(this, GoodsSpecEditActivity.class);
        it.putExtra("position", this.buildSpecList().size());
        startActivityForResult(it, 218);
    }

    /**
     * Extra price groups are allowed only when per-spec pricing is on and some combination is
     * still unassigned, for example 3 of 4 combinations used.
     */
    public void onSpecPriceNewClicked(View view) {
        specMsgText.requestFocus();
        if (!goods.isUseSkuPrice()) {
            showMessage("当前所有规格使用相同售价。若要新建规格分组，请先在\"规格与售价\"中设置第一组规格");
        } else if (getSpecCombinations().size() == getUsedSpecs().size()) {
            showMessage("所有规格都已经设置了价格");
        } else {
            // The new group starts with no specs and uses default values; onSaveClicked will
            // refuse to save while it stays empty.
            SkuPrice price = new SkuPrice(this);
            getPriceGroups().add(price);
            refreshPriceList();
        }
    }

    @Override
    public void onEdit(int position) {
        SpecGroup sg;
        if (position == 0) {
            sg = goods.getSpec1();
        } else {
            sg = goods.getSpec2();
        }

        Intent it = new Intent(this, GoodsSpecEditActivity.class);
        it.putExtra("position", position);
        it.putExtra("specName", sg.getLabel());
        it.putExtra("specItems", sg.getItems().toArray(new String[0]));

        startActivityForResult(it, 218);
    }

    /**
     * For spec1 items [Red, Blue] and spec2 items [S, M] this yields "Red - S", "Red - M", "Blue -
     * S", "Blue - M", which is the same label format stored in price groups. With no spec1 the
     * list is empty.
     */
    public ArrayList<String> getSpecCombinations() {
        // every spec1 item, or every "spec1 - spec2" pair when a second spec exists
        ArrayList<String> specs = new ArrayList<>();

        SpecGroup spec1 = goods.getSpec1();
        SpecGroup spec2 = goods.getSpec2();
        if (spec1 != null) {
            for (String l1s : spec1.getItems()) {
                if (spec2 != null) {
                    for (String l2s: spec2.getItems()) {
                        specs.add(String.format("%s - %s", l1s, l2s));
                    }
                } else {
                    specs.add(l1s);
                }
            }
        }

        return specs;
    }

    @Override
    public void onCostCalc(int position) {
        SkuPrice price = getPriceGroups().get(position);
        Intent intent = new Intent(this, CostCalcActivity.class);
        intent.putExtra("currencyId", price.getCurrencyId());
        intent.putExtra("currencyName", price.getCurrencyName());
        intent.putExtra("currencyRate", price.getCurrencyRate());
        intent.putExtra("originalPrice", price.getOriginalPrice());
        intent.putExtra("discount", price.getOriginalDiscount());
        intent.putExtra("fee", price.getFee());
        intent.putExtra("costPrice", price.getPurchasePrice());
        intent.putExtra("position", position);
        startActivityForResult(intent, 203);
    }

    /**
     * Lazily creates an empty list so callers can compare sizes before any sync has run.
     */
    public ArrayList<String> getUsedSpecs() {
        if (usedSpecs == null) {
            usedSpecs = new ArrayList<>();
        }

        return usedSpecs;
    }

    @Override
    public void onPriceCalc(int position) {
        SkuPrice price = getPriceGroups().get(position);
        Intent intent = new Intent(this, PriceCalcActivity.class);
        intent.putExtra("costPrice", price.getPurchasePrice());
        intent.putExtra("position", position);
        startActivityForResult(intent, 203);
    }

    public ArrayList<String> syncUsedSpecs() {
        // make sure all labels in price groups available in all possible specs
        // if not, remove them from this group
        ArrayList<SkuPrice> pgs = getPriceGroups();
        // Collects kept labels across all groups; a label held by two groups is counted twice.
        ArrayList<String> synced = new ArrayList<>();
        ArrayList<String> specs = getSpecCombinations();

        for (SkuPrice pg : pgs) {
            ArrayList<String> removing = new ArrayList<>();
            // Labels are removed in place on the group's own list, then set back, so the group
            // keeps only labels that match a current combination.
            ArrayList<String> labels = pg.getSpecs();
            for (String label : labels) {
                if (specs.contains(label)) {
                    synced.add(label);
                } else {
                    removing.add(label);
                }
            }

            labels.removeAll(removing);
            pg.setSpecs(labels);

        }

        usedSpecs = synced;

        // One group that covers every combination or none means every variant shares one price, so
        // per-spec pricing is switched off. For example, 1 group with 4 of 4 labels gives false,
        // and 2 groups gives true.
        if (pgs.size() == 1 && (usedSpecs.size() == specs.size() || usedSpecs.size() == 0)) {
            goods.setUseSkuPrice(false);
        } else {
            goods.setUseSkuPrice(true);
        }

        return synced;
    }

    @Override
    public void onAgentPriceClick(int position) {
        SkuPrice price = getPriceGroups().get(position);
        Intent it = new Intent(this, AgencyPriceActivity.class);
        it.putExtra("purchasePrice", price.getPurchasePrice());
        it.putExtra("agencyPrice", price.getAgencyPrice());
        it.putExtra("agencyPrice2", price.getAgencyPrice2());
        it.putExtra("agencyPrice3", price.getAgencyPrice3());
        it.putExtra("agencyPrice4", price.getAgencyPrice4());
        it.putExtra("agencyPrice5", price.getAgencyPrice5());
        it.putExtra("agencyPrice6", price.getAgencyPrice6());
        it.putExtra("position", position);
        startActivityForResult(it, 226);
    }

    @Override
    public void onRemoveClick(int position) {
        getPriceGroups().remove(position);
        syncUsedSpecs();
        refreshPriceList();
    }

    @Override
    public void onSpecClick(int position) {
        ArrayList<String> currentSpecComb = getSpecCombinations();
        SkuPrice price = getPriceGroups().get(position);

        if (currentSpecComb.size() > 0) {
            ArrayList<String> combination = new ArrayList<>(currentSpecComb);
            ArrayList<String> removing = new ArrayList<>();
            ArrayList<String> selectedSpecs = price.getSpecs();

            for (String selectedSpec: getUsedSpecs()) {
                if (!selectedSpecs.contains(selectedSpec)) {
                    removing.add(selectedSpec);
                }
            }

            combination.removeAll(removing);

            // Any earlier dialog with the same tag is removed in the same transaction so only one
            // picker is shown.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment previous = getFragmentManager().findFragmentByTag("specPickerDialog");
            if (previous != null) {
                fragmentTransaction.remove(previous);
            }
            fragmentTransaction.addToBackStack(null);

            GoodsSpecPickerDialog dialog = new GoodsSpecPickerDialog();

            dialog.setAllValues(combination);
            dialog.setSelectedValues(selectedSpecs);
            dialog.setSelectedIndex(position);

            dialog.show(fragmentTransaction, "specPickerDialog");

        } else {
            // No spec groups means there are no combinations to assign, so no dialog opens.
            showMessage("这个商品仅有一个规格，无需设置规格与价格");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 104) {
            int position = data.getIntExtra("position", 0);
            SkuPrice price = getPriceGroups().get(position);
            price.setCurrencyId(data.getIntExtra("currencyId", 0));
            price.setCurrencyName(data.getStringExtra("currencyName"));
            price.setCurrencyRate(data.getDoubleExtra("currencyRate", 0));
            price.setOriginalPrice(data.getDoubleExtra("originalPrice", 0));
            price.setOriginalDiscount(data.getDoubleExtra("discount", 0));
            price.setFee(data.getDoubleExtra("fee", 0));
            price.setPurchasePrice(data.getDoubleExtra("costPrice", 0));

            priceAdapter.notifyDataSetChanged();
        } else if (resultCode == 105) {
            // Request codes 205, 206 and 207 put the value into the first three agency prices; any
            // other request code sets the sale price.
            double newPrice = data.getDoubleExtra("price", 0);
            int position = data.getIntExtra("position", 0);
            SkuPrice price = getPriceGroups().get(position);
            switch (requestCode) {
                case 205:
                    price.setAgencyPrice(newPrice);
                    break;
                case 206:
                    price.setAgencyPrice2(newPrice);
                    break;
                case 207:
                    price.setAgencyPrice3(newPrice);
                    break;
                default:
                    price.setPrice(newPrice);
            }

            priceAdapter.notifyDataSetChanged();
        }else if (resultCode == 106) {
            // Returned by the description screen opened when the description field gains focus.
            String newDesc = data.getStringExtra("desc");

            goods.setProductDesc(newDesc);
            descEdit.setText(newDesc);
        }else if (resultCode == 117) {
            // Builds a fresh SpecGroup from the returned label and items and puts it in slot 0 or
            // 1; any other position changes nothing.
            String label = data.getStringExtra("specName");
            String[] specs = data.getStringArrayExtra("specItems");

            ArrayList<String> items = new ArrayList<>(Arrays.asList(specs));
            int position = data.getIntExtra("position", 0);

            SpecGroup newSpec = new SpecGroup(this);
            newSpec.setLabel(label);
            newSpec.setItems(items);

            if (position == 0) {
                goods.setSpec1(newSpec);
            } else if (position == 1)  {
                goods.setSpec2(newSpec);
            }

            // Sync runs first so price groups drop labels that the new items no longer produce
            // before the lists redraw.
            syncUsedSpecs();
            refreshSpecList();
            refreshPriceList();
        }else if (resultCode == 121) {
            // All six agency prices are overwritten; a missing extra becomes 0.
            int position = data.getIntExtra("position", 0);
            SkuPrice price = getPriceGroups().get(position);
            price.setAgencyPrice(data.getDoubleExtra("agencyPrice", 0));
            price.setAgencyPrice2(data.getDoubleExtra("agencyPrice2", 0));
            price.setAgencyPrice3(data.getDoubleExtra("agencyPrice3", 0));
            price.setAgencyPrice4(data.getDoubleExtra("agencyPrice4", 0));
            price.setAgencyPrice5(data.getDoubleExtra("agencyPrice5", 0));
            price.setAgencyPrice6(data.getDoubleExtra("agencyPrice6", 0));

            priceAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);

        setToolbarTitle("商品详情");

        // Views are bound before goods is loaded because later steps write the loaded values into
        // them.
        descEdit = (EditText)findViewById(R.id.et_desc);
        nameEdit = (EditText)findViewById(R.id.et_name);
        memoEdit = (EditText)findViewById(R.id.et_memo);
        specMsgText = (TextView)findViewById(R.id.tv_spec_msg);
        categoryText = (TextView)findViewById(R.id.tv_goods_category);
        specText = (TextView)findViewById(R.id.tv_goods_spec);
        addSpecButton = (ImageView)findViewById(R.id.iv_btn_add_spec);
        specTriangle = (ImageView)findViewById(R.id.iv_spec_triangle);

        specList = (ContextMenuRecyclerView)findViewById(R.id.recycler_goods_specs);
        priceList = (RecyclerView)findViewById(R.id.recycler_price_for_spec);
        addSpecRow = (RelativeLayout)findViewById(R.id.row_add_spec);


        // A positive goodsId loads the existing record and its photos; ids whose asset lookup
        // returns null are skipped.
        int goodsId = getIntent().getIntExtra("goodsId", 0);
        if (goodsId > 0) {
            goods = Goods.queryById(this, goodsId);
            for(Integer aId: goods.getAssetIds()) {
                Asset asset = Asset.findById(getApplicationContext(), aId);
                if (asset != null) {
                    assets.add(asset);
                }
            }
        } else {
            goods = new Goods(this);
        }

        specLayoutManager = new FullyLinearLayoutManager(this);
        specAdapter = new SpecAdapter(this);
        specList.setLayoutManager(specLayoutManager);

        priceLayoutManager = new FullyLinearLayoutManager(this);
        priceAdapter = new SpecPriceAdapter(this);
        priceList.setLayoutManager(priceLayoutManager);
        // getPriceGroups here also creates the default group for a record with none, so the
        // adapter starts with at least one row.
        priceAdapter.setPrices(getPriceGroups());
        priceAdapter.setSpecListener(this);
        priceAdapter.setShowAllSpecs(goods.isUseSkuPrice());
        priceList.setAdapter(priceAdapter);
        priceList.addItemDecoration(new SpaceItemDecoration(5));

        nameEdit.setText(goods.getProductName());
        memoEdit.setText(goods.getMemo());
        descEdit.setText(goods.getProductDesc());

        // The category text is set only when the id is positive and the lookup succeeds; otherwise
        // the layout's text stays.
        if (goods.getCategoryId() > 0) {
            GoodsCategory category = GoodsCategory.queryById(this, goods.getCategoryId());
            if (category != null) {
                setCategoryText(category.getFullPath());
            }
        }

        // Focusing the description field opens a separate editor instead of typing in place;
        // clearing focus lets the next tap trigger it again. The edited text returns as resultCode
        // 106.
        descEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent it = new Intent(GoodsDetailActivity.this, GoodsDescActivity.class);
                    it.putExtra("desc", goods.getProductDesc());
                    startActivityForResult(it, 208);
                    descEdit.clearFocus();
                }
            }
        });

        categoryPicker = new a_2<GoodsCategory>(this);

        // Builds a parallel list where subCategories.get(i) holds the children of
        // categories.get(i), so both lists share indexes.
        final ArrayList<GoodsCategory> categories = GoodsCategory.queryAll(this);
        final ArrayList<ArrayList<GoodsCategory>> subCategories = new ArrayList<>();
        for(GoodsCategory cate: categories) {
            subCategories.add(GoodsCategory.queryByParent(this, cate.getId()));
        }

        // An unsaved category with one unsaved child is put first in both lists, keeping the two
        // lists aligned.
        GoodsCategory first = new GoodsCategory(this);
        GoodsCategory second = new GoodsCategory(this);
        ArrayList<GoodsCategory> secondList = new ArrayList<GoodsCategory>();
        secondList.add(second);
        categories.add(0, first);
        subCategories.add(0, secondList);

        categoryPicker.a(categories, subCategories, true);
        categoryPicker.a("选择商品分类");
        categoryPicker.a(false);

        categoryPicker.a(new a_2.a_3() {
            @Override
            public void a(int options1, int options2, int options3) {
                GoodsCategory category = categories.get(options1);
                if ( subCategories.get(options1).size() > options2) {
                    category = subCategories.get(options1).get(options2);
                }

                setCategoryText(category.getFullPath());
                goods.setCategoryId(category.getId());
            }
        });

        this.findViewById(R.id.row_goods_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPicker.d();
            }
        });

        // Sets the spec summary and the per-spec pricing flag from the loaded record before the
        // user acts. The flag is not passed to priceAdapter again here.
        updateSpecText();
        syncUsedSpecs();

        // Photo handling comes from the base class and works on the same assets list that
        // saveAllPics and onSaveClicked read.
        initPicsView(R.id.goods_pics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_goods_detail, menu);

        // The save item is bound by the base class, which calls onSaveClicked.
        bindSaveMenuItem(menu, R.id.action_save);

        MenuItem savePicsItem = menu.findItem(R.id.action_save_all_pics);

        savePicsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveAllPics();
                return false;
            }
        });

        MenuItem accountSalesItem = menu.findItem(R.id.action_show_account_sales);
        accountSalesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAccountSales();
                return false;
            }
        });

        return true;
    }

    private void openAccountSales() {
        Intent it = new Intent(this, AccountSalesByGoodsActivity.class);
        it.putExtra("goodsId", goods.getId());
        startActivity(it);
    }

    /**
     * Copies each photo into the system gallery on a background thread. Toasts and dialogs are
     * posted to the main looper because they cannot be shown from the worker thread.
     */
    private void saveAllPics() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // With no photos it only shows a toast and stops.
                if (assets == null || assets.size() == 0) {

                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GoodsDetailActivity.this, "此商品没有图片", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    return null;
                }

                showProgress("正在保存...");

                String[] paths = new String[assets.size()];
                try {
                    int index = 0;
                    for(Asset asset: assets) {
                        String path = asset.getFilePath();
                        File file = new File(path);

                        // insertImage copies the file into the media store, and the broadcast asks
                        // the media scanner to index the file.
                        MediaStore.Images.Media.insertImage(GoodsDetailActivity.this.getContentResolver(), file.getAbsolutePath(), FilenameUtils.getName(path), null);
                        paths[index] = path;
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                        index++;
                    }

                    hideProgress();

                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog offers to copy the description to the clipboard
                                    // and open WeChat; nothing is copied when the description is
                                    // null or empty.
                                    new AlertDialog.Builder(GoodsDetailActivity.this)
                                            .setTitle("微信助手")
                                            .setMessage("所有商品图片都已经保存到系统相册。\n选择\"打开微信\"同时会将商品描述保存的剪贴板，方便你发布朋友圈广告。")
                                            .setPositiveButton("打开微信", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    if (goods != null && !AppHelper.isNullOrEmpty(goods.getProductDesc())) {
                                                        AppHelper.copyToClipboard(GoodsDetailActivity.this, "微信助手", goods.getProductDesc());
                                                    }

                                                    // 跳转到微信
                                                    WXAPIFactory.createWXAPI(GoodsDetailActivity.this, "YOUR_WECHAT_APP_ID", false).openWXApp();

                                                }
                                            })
                                            .show();
                                }
                            }
                    );


                } catch (Exception ex) {
                    // Any failure on any photo stops the loop; photos saved before it stay in the
                    // gallery.
                    showMessage("保存系统相册失败");
                }
              return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read on every resume, so the warning toast appears each time the screen
        // returns to the foreground, not just once.
        Intent intent= getIntent();
        boolean showWontChangeExistOrderWarning = intent.getBooleanExtra("showWontChangeExistOrderWarning", false);
        if (showWontChangeExistOrderWarning) {
            Toast.makeText(this, "修改商品信息不会影响已经存在的订单", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggles the spec list; opening it sets the adapter, the listener and a new item decoration
     * each time.
     */
    public void onRowSpecClicked(View view) {
        if (specList.getVisibility() == View.VISIBLE) {
            specList.setVisibility(View.GONE);
            addSpecRow.setVisibility(View.GONE);
            specTriangle.setImageDrawable(getResources().getDrawable(R.drawable.ic_triangle_inverted));
        } else {
            specAdapter.setItems(buildSpecList());
            specAdapter.setListener(this);
            specList.setAdapter(specAdapter);
            specList.addItemDecoration(new SpaceItemDecoration(5));
            specList.setVisibility(View.VISIBLE);

            // Reads the specs field just refreshed by buildSpecList above.
            if (specs.size() < 2) {
                addSpecRow.setVisibility(View.VISIBLE);
            } else {
                addSpecRow.setVisibility(View.GONE);
            }
            specTriangle.setImageDrawable(getResources().getDrawable(R.drawable.ic_triangle));
        }
    }

    //baocun
    @Override
    public void onSaveClicked(MenuItem item) {
        // Saving stops at the first failed check; fields copied before a later check fails stay
        // changed on goods but are not saved.
        String title = nameEdit.getText().toString();
        if (AppHelper.isNullOrEmpty(title)) {
            Toast.makeText(getApplicationContext(), "请填写商品名称", Toast.LENGTH_SHORT).show();
            return;
        }

        goods.setProductName(title);
        goods.setMemo(memoEdit.getText().toString());

        // Group 0 feeds the goods-level price fields, so a record priced as one group reads back
        // the same values next time through getPriceGroups.
        SkuPrice mainSku = getPriceGroups().get(0);
        goods.setCurrencyId(mainSku.getCurrencyId());
        goods.setCurrencyName(mainSku.getCurrencyName());
        goods.setCurrencyRate(mainSku.getCurrencyRate());
        goods.setOriginalPrice(mainSku.getOriginalPrice());
        goods.setOriginalDiscount(mainSku.getOriginalDiscount());
        goods.setFee(mainSku.getFee());

        goods.setAgencyPrice(mainSku.getAgencyPrice());
        goods.setAgencyPrice2(mainSku.getAgencyPrice2());
        goods.setAgencyPrice3(mainSku.getAgencyPrice3());
        goods.setAgencyPrice4(mainSku.getAgencyPrice4());
        goods.setAgencyPrice5(mainSku.getAgencyPrice5());
        goods.setAgencyPrice6(mainSku.getAgencyPrice6());

        goods.setPrice(mainSku.getPrice());
        goods.setPurchasePrice(mainSku.getPurchasePrice());

        // With per-spec pricing every combination must be assigned and every group must hold a
        // spec. For example, 4 combinations with 3 used labels blocks the save.
        if (goods.isUseSkuPrice()) {
            if (getUsedSpecs().size() != getSpecCombinations().size()) {
                showMessage("还有一些规格没有被分配价格，请检查\"规格与售价\"");
                return;
            }

            for(int i = 0; i < getPriceGroups().size(); i++) {
                SkuPrice group = getPriceGroups().get(i);

                if (group.getSpecs() == null || group.getSpecs().size() == 0) {
                    // The message gives the 1-based group number, so index 0 is reported as group
                    // 1.
                    showMessage(String.format("第%d个价格分组没有选择对应的规格", i+1));
                    return;
                }
            }
        }

        // The photo id list is rebuilt from the current assets, so removed photos drop out of the
        // record.
        ArrayList<Integer> assetIds = new ArrayList<>();
        for(Asset asset: assets) {
            assetIds.add(asset.getAssetId());
        }
        goods.setAssetIds(assetIds);

        goods.save();

        // Result 107 reports a completed save to the caller before the screen closes.
        setResult(107);
        finish();
    }
}
