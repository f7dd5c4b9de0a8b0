/*
 * Pages through images, one zoomable PhotoView per URL, decoded when the pager creates that page
 * and removed when the pager drops it.
 */
package com.peltarel.daoye.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {
    private Activity activity;
    private List<String> urls;
    public View progressView;
    public ImagePagerAdapter(Activity activity, List<String> urls) {
        this.activity = activity;
        this.urls = urls;
        this.progressView = activity.findViewById(R.id.image_load_progress);
    }

    public View createPhotoView(ViewGroup parent, int position) {
        PhotoView photoView = new PhotoView(parent.getContext());
        // Each page decodes its bitmap anew, so returning to a page that was destroyed decodes it
        // again.
        Bitmap bitmap = AppHelper.decodeSampledBitmap(urls.get(position), 1024, 1024);
        photoView.setImageBitmap(bitmap);
        parent.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPhotoView(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so the match is by identity.
        return view == object;
    }
}
