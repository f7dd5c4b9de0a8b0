package com.peltarel.daoye.Activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.peltarel.daoye.Utility.FullyGridLayoutManager;
import com.peltarel.daoye.Utility.ItemDragCallback;
import com.peltarel.daoye.Utility.ItemMoveListener;
import com.peltarel.daoye.adapter.GalleryAdapter;
import com.peltarel.daoye.model.Asset;
import com.wq.photo.widget.PickConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Base of the editing screens: a save menu item that calls onSaveClicked, and a gallery of the
 * edited record's pictures (added through the photo picker, set as cover, viewed, removed, and
 * reordered by dragging).
 */
public class BaseActivity2 extends BaseActivity implements GalleryAdapter.GalleryActionListener {

    protected ArrayList<Asset> assets = new ArrayList<>();
    private RecyclerView picsView;
    private ItemTouchHelper picsTouchHelper;

    public void bindSaveMenuItem(Menu menu, int itemId) {
        menu.findItem(itemId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onSaveClicked(item);
                return true;
            }
        });
    }

    public void onSaveClicked(MenuItem item) {
        View focused = getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    protected void initPicsView(int viewId) {
        picsView = (RecyclerView) findViewById(viewId);
        picsView.setLayoutManager(new FullyGridLayoutManager(this, 4));
        picsTouchHelper = new ItemTouchHelper(new ItemDragCallback());
        picsTouchHelper.attachToRecyclerView(picsView);
        refreshPics();
    }

    private void refreshPics() {
        PicsAdapter adapter = new PicsAdapter();
        adapter.setListener(this);
        picsView.setAdapter(adapter);
    }

    /** The gallery, whose pictures a long press starts dragging. */
    private class PicsAdapter extends GalleryAdapter implements ItemMoveListener {

        PicsAdapter() {
            super(assets, BaseActivity2.this);
        }

        @Override
        public GalleryHolder createHolder(ViewGroup parent, int viewType) {
            final GalleryHolder holder = super.createHolder(parent, viewType);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (holder.type == GalleryItemType.Image) {
                        picsTouchHelper.startDrag(holder);
                    }
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            if (toPosition >= assets.size()) {
                return;
            }
            Collections.swap(assets, fromPosition, toPosition);
            Collections.swap(getPaths(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void setAsCover(int index) {
        assets.add(0, assets.remove(index));
        refreshPics();
    }

    @Override
    public void viewFullImage(int index) {
        ArrayList<String> paths = new ArrayList<>();
        for (Asset asset : assets) {
            paths.add(asset.getFilePath());
        }
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("urls", paths);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    @Override
    public void deleteImage(int index) {
        assets.remove(index);
        refreshPics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PickConfig.PICK_REQUEST_CODE && resultCode == RESULT_OK && picsView != null) {
            try {
                for (String path : data.getStringArrayListExtra("data")) {
                    assets.add(new Asset(this, path));
                }
            } catch (IOException e) {
                showMessage("图片读取失败");
            }
            refreshPics();
        }
    }
}
