/*
 * Full-screen barcode scanner built on ZXing embedded's CaptureManager and DecoratedBarcodeView.
 * The title comes from the "title" extra, or a default when it is absent. The CaptureManager is
 * configured from the launching intent, told to start decoding, and given each lifecycle event. An
 * optional menu item lets the user leave with result 110 to enter the code by hand.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.peltarel.daoye.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanActivity extends BaseActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        String title=getIntent().getStringExtra("title");
        setToolbarTitle(title==null ? "扫描条形码" : title);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        captureManager = new CaptureManager(this, barcodeView);
        // Reads scan options from the intent and restores saved state; it has to run before
        // decode() starts scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when "showManuallyInput" is true. Otherwise no items appear,
        // but true is still returned.
        if (getIntent().getBooleanExtra("showManuallyInput", false)) {
            getMenuInflater().inflate(R.menu.menu_scan, menu);
            try {
                MenuItem enterBarcodeMenu=menu.findItem(R.id.action_enter_barcode_manually);
                enterBarcodeMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Result 110 tells the caller the user chose manual entry, so no scan
                        // result accompanies it.
                        setResult(110);
                        finish();

                        return true;
                    }
                });
            } catch (Exception ex) {

            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview follows the activity: it is resumed here, paused in onPause and
        // released in onDestroy.
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is handed to the CaptureManager so initializeFromIntent can restore it after
        // the activity is recreated.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets first chance at key presses, and only keys it leaves unhandled
        // reach the activity's default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
