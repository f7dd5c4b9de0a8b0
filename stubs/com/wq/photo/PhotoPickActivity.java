// Part of the photo picker replacement (see widget/PickConfig): lists the image files in the
// shared Pictures and DCIM folders, lets the user tick up to the allowed number, crops a single
// picture with uCrop when asked, and returns the paths in "data".
package com.wq.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity {
    public static final String EXTRA_MAX = "max_pick";
    public static final String EXTRA_CROP = "need_crop";
    public static final String EXTRA_SQUARE = "square_crop";

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            collect(Environment.getExternalStoragePublicDirectory(dir));
        }
        list = new ListView(this);
        list.setChoiceMode(getIntent().getIntExtra(EXTRA_MAX, 1) > 1 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        ArrayList<String> names = new ArrayList<>();
        for (String path : paths) names.add(new File(path).getName());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        setContentView(list);
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) collect(file);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) paths.add(file.getAbsolutePath());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<String> picked = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) picked.add(paths.get(i));
        }
        if (picked.size() > getIntent().getIntExtra(EXTRA_MAX, 1)) {
            Toast.makeText(this, "最多选择" + getIntent().getIntExtra(EXTRA_MAX, 1) + "张", Toast.LENGTH_SHORT).show();
        } else if (picked.size() == 1 && getIntent().getBooleanExtra(EXTRA_CROP, false)) {
            UCrop crop = UCrop.of(Uri.fromFile(new File(picked.get(0))), Uri.fromFile(new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg")));
            if (getIntent().getBooleanExtra(EXTRA_SQUARE, false)) crop.withAspectRatio(1, 1);
            Intent cropIntent = crop.getIntent(this);
            cropIntent.putExtras(getIntent());
            startActivityForResult(cropIntent, UCrop.REQUEST_CROP);
        } else {
            finishWith(picked);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            ArrayList<String> cropped = new ArrayList<>();
            cropped.add(UCrop.getOutput(data).getPath());
            finishWith(cropped);
        }
    }

    private void finishWith(ArrayList<String> picked) {
        Intent data = new Intent();
        data.putStringArrayListExtra("data", picked);
        setResult(RESULT_OK, data);
        finish();
    }
}
