/*
 * Hosts a React Native screen. The JavaScript component name comes from the "DaoyeBang" extra and
 * its initial properties from "RN_PARAMS". Lifecycle events, back presses, permission results and
 * unclaimed activity results are forwarded to the ReactInstanceManager. It also opens native goods
 * and order pickers and sends their results back to JavaScript as RNBridge events. The activity
 * registers itself with RNViewControllerModule when created.
 */
package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.peltarel.daoye.Utility.RNBridge;
import com.peltarel.daoye.Utility.RNViewControllerModule;
import com.peltarel.daoye.Utility.ReactNativePackage;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionListener;

public class RNActivity extends Activity implements DefaultHardwareBackBtnHandler, com.imagepicker.b.a_2 {
    /**
     * Obtained in onCreate from ReactNativePackage; the lifecycle methods null-check it before
     * forwarding.
     */
    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;
    private String bangName;
    private Bundle launchParams;
    /**
     * Set through a() and consulted first in onRequestPermissionsResult.
     */
    private PermissionListener permissionListener;

    /**
     * The reply is recognized by its result code 108 in onActivityResult, not by request code 209.
     */
    public void openGoodsPicker() {
        Intent intent = new Intent(this, GoodsPickerActivity.class);
        startActivityForResult(intent, 209);
    }

    /**
     * Stores the listener so the next permission result can be delivered to it.
     */
    @Override
    public void a(PermissionListener listener) {
        permissionListener = listener;
    }

    /**
     * The reply is recognized by its result code 116, not by request code 217.
     */
    public void openOrderPicker() {
        Intent intent = new Intent(this, OrderPickerActivity.class);
        startActivityForResult(intent, 217);
    }


    /**
     * React calls this when JavaScript does not handle back. It goes straight to Activity's
     * default, bypassing the override below, which would send the press back to React.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 301 only checks the overlay permission on Android M and later; nothing else
        // happens either way.
        if (requestCode == 301) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted
                }
            }
        } else if(resultCode== 108){
            // Result code 108 marks a goods-picker reply. The goods row is reloaded by id, and its
            // price, purchase price and agency level (defaulting to -1) are overwritten with the
            // picker's values before being sent to JavaScript.
            Goods goods = Goods.queryById(this, data.getIntExtra("goodsId", 0));
            double price = data.getDoubleExtra("price", 0);
            goods.setPurchasePrice(data.getDoubleExtra("purchasePrice",0));
            goods.setPrice(price);
            goods.setSelectedAgencyLevel(data.getIntExtra("selectedAgencyLevel",-1));

            RNBridge.getInstance().sendEvent(RNBridge.kSelectGoods,goods.toWritableMap());
        }else if (resultCode== 116){
            // Result code 116 marks an order-picker reply; the order is loaded by id and sent as
            // the order-selected event.
            Order order=Order.loadById(this, data.getIntExtra("orderId",0));
            RNBridge.getInstance().sendEvent(RNBridge.kSelectOrder,order.toWritableMap());
        }else {
            // All other results go to React, so JavaScript modules receive results for activities
            // they started themselves.
            reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            // With React present, back presses go to JavaScript first; unhandled ones return
            // through invokeDefaultOnBackPressed.
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "DaoyeBang" names the JavaScript component to start, and "RN_PARAMS" supplies its
        // initial properties.
        bangName = getIntent().getStringExtra("DaoyeBang");
        launchParams = getIntent().getBundleExtra("RN_PARAMS");

        reactRootView = new ReactRootView(this);
        reactInstanceManager = ReactNativePackage.getReactInstanceManager(getApplication(), this);
        // The root view starts the named component with the launch properties before it becomes
        // the content view.
        reactRootView.startReactApplication(reactInstanceManager, bangName, launchParams);
        RNViewControllerModule.enqueueRNActivity(this);

        setContentView(reactRootView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (reactInstanceManager != null) {
            // The host-destroy, pause and resume calls keep React's host state in step with this
            // activity.
            reactInstanceManager.onHostDestroy(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
       return  super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (permissionListener != null) {
            // The stored listener gets the result before the default handling runs.
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (reactInstanceManager != null) {
            // Passes this activity as the back-button handler, which enables the
            // invokeDefaultOnBackPressed path.
            reactInstanceManager.onHostResume(this, this);
        }
    }
}
