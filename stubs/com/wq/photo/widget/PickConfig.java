// Small working replacement for the photo picker library (com.wq.photo), which no registry here
// serves: the builder the app calls opens PhotoPickActivity, which returns the chosen image files
// as an ArrayList of paths in "data" under request code 10607.
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;

import com.wq.photo.PhotoPickActivity;
import com.yalantis.ucrop.UCrop;

public class PickConfig {
    public static final int PICK_REQUEST_CODE = 10607;
    public static final int MODE_SINGLE_PICK = 1;
    public static final int MODE_MULTIP_PICK = 2;

    public static class Builder {
        private final Activity activity;
        private int maxPickSize = 9;
        private int pickMode = MODE_SINGLE_PICK;
        private boolean needCrop;
        private UCrop.Options cropOptions;
        private boolean squareCrop;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder maxPickSize(int size) { maxPickSize = size; return this; }
        public Builder isneedcamera(boolean needCamera) { return this; }
        public Builder spanCount(int count) { return this; }
        public Builder actionBarcolor(int color) { return this; }
        public Builder statusBarcolor(int color) { return this; }
        public Builder isneedcrop(boolean crop) { needCrop = crop; return this; }
        public Builder setUropOptions(UCrop.Options options) { cropOptions = options; return this; }
        public Builder isSqureCrop(boolean square) { squareCrop = square; return this; }
        public Builder pickMode(int mode) { pickMode = mode; return this; }

        public PickConfig build() {
            Intent intent = new Intent(activity, PhotoPickActivity.class);
            intent.putExtra(PhotoPickActivity.EXTRA_MAX, pickMode == MODE_SINGLE_PICK ? 1 : maxPickSize);
            intent.putExtra(PhotoPickActivity.EXTRA_CROP, needCrop);
            intent.putExtra(PhotoPickActivity.EXTRA_SQUARE, squareCrop);
            if (cropOptions != null) intent.putExtras(cropOptions.getOptionBundle());
            activity.startActivityForResult(intent, PICK_REQUEST_CODE);
            return new PickConfig();
        }
    }
}
