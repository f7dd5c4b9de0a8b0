/*
 * Shows a grid of up to nine image cells from asset file paths, plus an add cell when there is
 * room. The constructor copies each Asset's file path into paths. getItemCount adds one cell while
 * fewer than nine images exist, and bindItem marks that extra cell as a Button and the rest as
 * Image. Each holder gets the activity, the adapter and the listener in createHolder. A tap on the
 * add cell builds a multi-pick PickConfig limited to the remaining slots. A tap on an image opens
 * a three-choice dialog that calls setAsCover, viewFullImage or deleteImage with the cell index.
 */
package com.peltarel.daoye.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Asset;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Decided per bind by position, so a recycled cell can switch between the two types.
     */
    public static enum GalleryItemType
    {
        Image,
        Button
    }

    /**
     * Each call receives the cell index, which for Image cells is also the index into paths.
     */
    public static interface GalleryActionListener {

        void setAsCover(int index);
        void viewFullImage(int index);
        void deleteImage(int index);
    }

    public static class GalleryHolder extends RecyclerView.ViewHolder {
        private Activity activity;
        private int position;
        public ImageView imageView;
        public GalleryItemType type;
        private GalleryActionListener listener;
        public GalleryAdapter adapter;

        public GalleryHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.pic_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, with 4 paths the add cell allows 5 more picks, making up the
                    // nine-image limit.
                    if(type == GalleryItemType.Button) {
                        // Crop options use JPEG at quality 80 with a maximum bitmap size of 750.
                        // They are attached even though cropping is turned off below.
                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                        options.setCompressionQuality(80);
                        options.setMaxBitmapSize(750);
                        new PickConfig.Builder(activity)
                                .maxPickSize(9-adapter.getPaths().size())
                                .isneedcamera(true)
                                .spanCount(4)
                                .actionBarcolor(Color.parseColor("#E91E63"))
                                .statusBarcolor(Color.parseColor("#D81B60"))
                                .isneedcrop(false)
                                .setUropOptions(options)
                                .isSqureCrop(true)
                                .pickMode(PickConfig.MODE_MULTIP_PICK)
                                .build();
                    }else if(type == GalleryItemType.Image){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("请选择")
                                .setItems(new String[]{"设为封面", "查看大图", "删除"}, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        if(listener!=null){
                                            // Choice 0 sets the cover, 1 views the full image, and
                                            // any other choice deletes.
                                            switch (which){
                                                case 0:
                                                    listener.setAsCover(position);
                                                    break;
                                                case 1:
                                                    listener.viewFullImage(position);
                                                    break;
                                                default:
                                                    listener.deleteImage(position);
                                                    break;
                                            }
                                        }
                                    }
                        });
                        builder.create().show();
                    }
                }
            });
        }
    }

    /**
     * Built from the assets in the constructor. getPaths returns this same list, so changes made
     * by callers change the grid's contents and count.
     */
    private ArrayList<String> paths;
    protected GalleryActionListener listener;
    private Activity activity;
    public GalleryAdapter(ArrayList<Asset> assets, Activity activity)
    {
        paths = new ArrayList<>(assets.size());
        for (int i=0; i<assets.size(); ++i){
            paths.add(assets.get(i).getFilePath());
        }
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GalleryHolder) holder, position);
    }

    public GalleryHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_gallery, parent, false);
        GalleryHolder holder = new GalleryHolder(itemView);
        holder.activity = activity;
        holder.adapter = this;
        // The listener is copied here, so setListener must be called before cells are created.
        // Holders made earlier keep the old value, which may be null.
        holder.listener = listener;
        return holder;
    }

    public ArrayList<String> getPaths()
    {
        return paths;
    }

    public void setListener(GalleryActionListener l)
    {
        listener = l;
    }

    public void bindItem(GalleryHolder holder, int position)
    {
        // Indices below the path count are images. The single index equal to the count is the add
        // button.
        if(position < paths.size()) {
            //加载图片
            Bitmap bitmap = AppHelper.decodeSampledBitmap(paths.get(position), 300, 300);
            holder.imageView.setImageBitmap(bitmap);
            holder.type = GalleryItemType.Image;
        }else {
            Bitmap bitmap = BitmapFactory.decodeResource(holder.itemView.getResources(), R.drawable.gallery_item);
            holder.imageView.setImageBitmap(bitmap);
            holder.type = GalleryItemType.Button;
        }
        holder.position = position;
    }

    /**
     * For example, 3 paths give 4 cells with the add button last, and 9 or more paths show only
     * the images.
     */
    @Override
    public int getItemCount() {
        //图片不足9张时多一个添加按钮，最多9
        return paths.size()>=9 ? paths.size() : paths.size()+1;
    }
}
