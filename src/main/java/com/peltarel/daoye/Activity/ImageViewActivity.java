package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.peltarel.daoye.R;
import com.peltarel.daoye.adapter.ImagePagerAdapter;

import java.util.ArrayList;

/**
 * Shows pictures full screen, one page each, starting at the given index.
 */
public class ImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        // "urls" must be sent as a Serializable ArrayList of strings; the cast is unchecked.
        ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("urls");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(this, urls));
        // Set after the adapter so the pager has pages to move to; without "index" it starts at
        // the first picture.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
