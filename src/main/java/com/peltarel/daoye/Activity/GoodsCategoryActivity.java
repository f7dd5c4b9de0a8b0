package com.peltarel.daoye.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.ItemDragCallback;
import com.peltarel.daoye.Utility.ItemMoveListener;
import com.peltarel.daoye.adapter.CategoryAdapter;
import com.peltarel.daoye.model.GoodsCategory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Goods categories: level-1 categories and the level-2 categories of the selected one, added,
 * removed and reordered by dragging.
 */
public class GoodsCategoryActivity extends BaseActivity implements CategoryAdapter.OnCategoryClickListener {

    private RecyclerView recycler;
    private ItemTouchHelper touchHelper;
    private CategoryMoveAdapter adapter;
    private ArrayList<GoodsCategory> level1 = new ArrayList<>();
    private ArrayList<GoodsCategory> level2 = new ArrayList<>();

    /** Reorders the rows of one level and stores their new order. */
    private class CategoryMoveAdapter extends CategoryAdapter implements ItemMoveListener {

        CategoryMoveAdapter() {
            super(GoodsCategoryActivity.this, touchHelper, level1, level2);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            boolean inLevel1 = fromPosition <= level1.size();
            ArrayList<GoodsCategory> list = inLevel1 ? level1 : level2;
            int offset = inLevel1 ? 1 : level1.size() + 2;
            int from = fromPosition - offset;
            int to = toPosition - offset;
            if (to < 0 || to >= list.size()) {
                return;
            }
            Collections.swap(list, from, to);
            if (inLevel1 && (getSelectedPosition() == from || getSelectedPosition() == to)) {
                setSelectedPosition(getSelectedPosition() == from ? to : from);
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setIndexCode(i + 1);
                list.get(i).save();
            }
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_category);
        setToolbarTitle("商品分类");
        recycler = (RecyclerView) findViewById(R.id.recycler_categories);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        touchHelper = new ItemTouchHelper(new ItemDragCallback());
        touchHelper.attachToRecyclerView(recycler);
        adapter = new CategoryMoveAdapter();
        adapter.setListener(this);
        recycler.setAdapter(adapter);
        reload();
    }

    private void reload() {
        level1.clear();
        level1.addAll(GoodsCategory.queryAll(this));
        level2.clear();
        if (adapter.getSelectedPosition() >= level1.size()) {
            adapter.setSelectedPosition(0);
        }
        if (!level1.isEmpty()) {
            level2.addAll(GoodsCategory.queryByParent(this, level1.get(adapter.getSelectedPosition()).getId()));
        }
        adapter.notifyDataSetChanged();
    }

    private void askName(String title, final int parent) {
        final EditText nameEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(nameEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        if (AppHelper.isNullOrEmpty(name)) {
                            showMessage("请填写分类名称");
                            return;
                        }
                        GoodsCategory category = new GoodsCategory(GoodsCategoryActivity.this);
                        category.setCategoryName(name);
                        category.setParent(parent);
                        category.save();
                        reload();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onAddLevel1Clicked() {
        askName("新建一级分类", 0);
    }

    @Override
    public void onAddLevel2Clicked() {
        if (level1.isEmpty()) {
            showMessage("请先添加一级分类");
            return;
        }
        askName("新建二级分类", level1.get(adapter.getSelectedPosition()).getId());
    }

    @Override
    public void onCategoryClick(View view, int pos) {
        adapter.setSelectedPosition(pos);
        reload();
    }

    @Override
    public void onRemoveClick(View view, int pos) {
        GoodsCategory.deleteById(this, level1.get(pos).getId());
        reload();
    }

    @Override
    public void onRemoveSubClick(View view, int pos) {
        GoodsCategory.deleteById(this, level2.get(pos).getId());
        reload();
    }

    @Override
    public void onCategoryLongClick(View view, int pos) {
        touchHelper.startDrag(recycler.findContainingViewHolder(view));
    }

    @Override
    public void onSubCategoryLongClick(View view, int pos) {
        touchHelper.startDrag(recycler.findContainingViewHolder(view));
    }
}
