/*
 * Edits one shipping package: its customer, memo, date, ship status and the orders packed in it.
 * onCreate loads the package named by the packageId extra or starts a new one. The orders list it
 * shows is shared with OrderAdapter2, so addOrder and onRemoveClick change that list, refresh the
 * adapter and recompute the totals line. Replies from the order picker, customer picker, manual
 * entry and barcode scan all arrive in onActivityResult and are told apart by result code.
 * savePackage copies the inputs into the package, checks them and saves, and both the save action
 * and the package note action go through it.
 */
package com.peltarel.daoye.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.FullyLinearLayoutManager;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.OrderAdapter2;
import com.peltarel.daoye.model.Customer;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.ShipPackage;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 包裹详情界面.
 */

public class PackageDetailActivity
        extends BaseActivity2
        implements DatePickerDialog.DatePickerListener,ShipmentDialogFragment.OnShipmentSaveListener, OrderAdapter2.OrderRemoveListener {
    /**
     * This is the package being edited; it is never null after onCreate, because a new one is made
     * when none is found.
     */
    private ShipPackage shippingPackage;
    /**
     * This is the list handed to the adapter; every add and remove of packed orders goes through
     * it.
     */
    private ArrayList<Order> orders;
    protected TextView dateView;
    private ContextMenuRecyclerView itemsRecycler;
    private OrderAdapter2 itemAdapter;
    protected TextView statView;
    protected EditText memoInput;
    protected EditText addressInput;
    protected EditText customerNameInput;
    protected EditText customerTelInput;
    private SegmentedGroup statusGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);
        setToolbarTitle("拼箱");

        Intent intent = this.getIntent();
        // A missing extra gives 0, which skips the lookup and leads to a new package below.
        int packageId = intent.getIntExtra("packageId", 0);
        if (packageId > 0) {
            shippingPackage = ShipPackage.findById(this, packageId);
        }
        // This also covers an id that findById cannot load, so the rest of the screen always has a
        // package to work on.
        if (shippingPackage == null) {
            shippingPackage = new ShipPackage(this);
        }

        orders = shippingPackage.getPackageOrders();
        // A null list is replaced by an empty one and given to the package with setPackageOrders,
        // so orders is never null below.
        if (orders == null) {
            orders = new ArrayList<>();
            shippingPackage.setPackageOrders(orders);
        }

        dateView = (TextView) findViewById(R.id.tv_date);

        statView = (TextView) findViewById(R.id.tv_package_stat);
        memoInput = (EditText) findViewById(R.id.et_memo);
        addressInput = (EditText) findViewById(R.id.et_customer_address);
        customerNameInput = (EditText) findViewById(R.id.et_customer_name);
        customerTelInput = (EditText) findViewById(R.id.et_customer_tel);

        // Only a given id fills the inputs; when that id was not found, they are filled from the
        // freshly made package instead.
        if (packageId > 0) {
            memoInput.setText(shippingPackage.getMemo());
            addressInput.setText(shippingPackage.getCustomerAddress());
            customerNameInput.setText(shippingPackage.getCustomerName());
            customerTelInput.setText(shippingPackage.getCustomerTel());
        }

        // 包裹状态：0 未发货，1 已发货，2 已收货
        statusGroup = (SegmentedGroup) findViewById(R.id.segmented_group_stat_bar_type);
        // Status 1 and 2 select their own buttons, and any other value, 0 included, checks
        // unshipped.
        switch (shippingPackage.getShipStatus()) {
            case 1:
                statusGroup.check(R.id.btn_shipped);
                break;
            case 2:
                statusGroup.check(R.id.btn_received);
                break;
            default:
                statusGroup.check(R.id.btn_unshipped);
        }

        // 物品
        itemsRecycler = (ContextMenuRecyclerView) findViewById(R.id.recycler_package_items);
        FullyLinearLayoutManager orderLayoutManager = new FullyLinearLayoutManager(this);
        itemsRecycler.setLayoutManager(orderLayoutManager);
        itemAdapter = new OrderAdapter2(this);
        itemAdapter.setOrders(orders);
        itemAdapter.setRemoveListener(this);
        // A tap on a row opens OrderDetailActivity for that order's id.
        itemAdapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions at or past the end of orders are ignored rather than read.
                if (position < orders.size()) {
                    Order selectedOrder = orders.get(position);
                    Intent orderDetailIntent = new Intent(PackageDetailActivity.this, OrderDetailActivity.class);
                    orderDetailIntent.putExtra("orderId", selectedOrder.getId());
                    startActivity(orderDetailIntent);
                }
            }
        });
        itemsRecycler.setAdapter(itemAdapter);
        itemsRecycler.addItemDecoration(new SpaceItemDecoration(20));

        // The listener is attached after the initial check above, so setting up the buttons writes
        // no status back. Later taps set 1, 2 or 0 on the package in memory, and only savePackage
        // calls save.
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_shipped:
                        shippingPackage.setShipStatus(1);
                        break;
                    case R.id.btn_received:
                        shippingPackage.setShipStatus(2);
                        break;
                    case R.id.btn_unshipped:
                        shippingPackage.setShipStatus(0);
                        break;
                    default:
                        break;
                }
            }
        });

        // The totals and the date label are drawn once here, after the list and the package are
        // both ready.
        refreshTotals();
        updateDateText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_package_detail, menu);
        bindSaveMenuItem( menu, R.id.action_save);
        MenuItem packageNoteItem = menu.findItem(R.id.action_show_goods_in_package);
        // Returning false leaves the click unconsumed, so normal menu dispatch still continues
        // after the note screen is started.
        packageNoteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openPackageNote();
                return false;
            }
        });
        return true;
    }

    public void onCustomerPickerClicked(View view) {
        Intent intent = new Intent(this, CustomerPickerActivity.class);
        // The request code 210 is not checked when the reply comes back; onActivityResult
        // recognises the customer reply by result code 109.
        startActivityForResult(intent, 210);
    }

    /**
     * Any dialog still shown under the same tag is removed in the same transaction before the new
     * one appears, so only one shipment dialog exists at a time. shipmentNo is the scanned code,
     * or empty for manual entry.
     */
    private void showShipmentDialog(String shipmentNo) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fmTran = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("shipmentDialog");
        if (prev != null) {
            fmTran.remove(prev);
        }
        fmTran.addToBackStack(null);
        // Create and show the dialog.
        ShipmentDialogFragment shipmentDialog = new ShipmentDialogFragment();
        shipmentDialog.setPresetShipmentNo(shipmentNo);
        shipmentDialog.show(fmTran, "shipmentDialog");
    }

    public void onDatePickerBtnClicked(View view) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fmTran = fm.beginTransaction();
        // This uses the same replace-under-tag pattern as the shipment dialog; the chosen date
        // comes back through onDatePicked.
        Fragment prev = getFragmentManager().findFragmentByTag("datePickerDialog");
        if (prev != null) {
            fmTran.remove(prev);
        }
        fmTran.addToBackStack(null);
        DatePickerDialog datePickerDialog = new DatePickerDialog();

        datePickerDialog.show(fmTran, "datePickerDialog");
    }

    public void onItemNewClicked(View view) {
        Intent orderPickerMenuIntent = new Intent(this, OrderPickerActivity.class);
        // The picker answers with result code 116 and the order id, which onActivityResult
        // handles.
        startActivityForResult(orderPickerMenuIntent, 217);
    }

    public void onScanBtnClicked(View view) {
        // The scanner's reply reaches the last branch of onActivityResult, where IntentIntegrator
        // parses it.
        new IntentIntegrator(this).
                setCaptureActivity(ScanActivity.class).
                initiateScan();
    }

    @Override
    public void onRemoveClick(int position, Order order, View v) {
        Order itemToRemove = null;
        // Orders are matched by id rather than by reference, so the instance from the adapter need
        // not be the one in the list. Only the first match is removed, and an id that is not in
        // the list leaves it unchanged, though the adapter and totals still refresh.
        for (Order orderTemp : orders) {
            if (orderTemp.getId() == order.getId()) {
                itemToRemove = orderTemp;
                break;
            }
        }

        if (itemToRemove != null) {
            orders.remove(itemToRemove);
        }

        itemAdapter.setOrders(orders);
        itemAdapter.notifyDataSetChanged();
        refreshTotals();
    }

    protected void openPackageNote() {
        // The package is saved first so the note screen can load it by id; when a check fails,
        // savePackage returns 0 and nothing opens.
        int packageSaved = savePackage();
        if (packageSaved > 0) {
            Intent detailIntent = new Intent(this, PackageNoteActivity.class);
            detailIntent.putExtra("packageId",packageSaved);
            startActivity(detailIntent);
        }
    }

    // 保存包裹信息
    private int savePackage() {
        // The method returns 0 when a check fails and otherwise whatever save returns, which
        // callers treat as success only above 0 and pass on as the package id.
        int packageSaveRes = 0;
        // Inputs are copied into the package before checking, so even a refused save leaves the
        // typed values on the package object.
        shippingPackage.setCustomerName(customerNameInput.getText().toString());
        shippingPackage.setCustomerAddress(addressInput.getText().toString());
        shippingPackage.setCustomerTel(customerTelInput.getText().toString());
        shippingPackage.setMemo(memoInput.getText().toString());

        // The name is checked before the orders, so with both missing only the name message shows.
        if (AppHelper.isNullOrEmpty(shippingPackage.getCustomerName())) {
            showMessage("请填写顾客姓名");
        } else if (orders == null || orders.size() == 0) {
            showMessage("至少添加一个订单");
        } else {
            packageSaveRes = shippingPackage.save();
        }

        return packageSaveRes;
    }

    @Override
    public void onSaveClicked(final MenuItem item) {
        // The base handler runs first; the screen closes only when savePackage reports a value
        // above 0.
        super.onSaveClicked(item);
        if (savePackage() > 0) {
            finish();
        }
    }

    /**
     * There is no duplicate or empty check here; onActivityResult does those checks before calling
     * it.
     */
    protected void addOrder(Order order) {
        orders.add(order);
        itemAdapter.setOrders(orders);
        itemAdapter.notifyDataSetChanged();
        refreshTotals();
    }

    @Override
    public void onShipmentSaved(String logisticCom, String logisticNo) {
        // A tag such as [A:123] is appended right after the current memo with no separator, so a
        // memo of box becomes box[A:123]. The memo field and the package memo get the same string.
        String info = String.format("[%s:%s]", logisticCom, logisticNo);
        StringBuilder sb = new StringBuilder(memoInput.getText());
        sb.append(info);
        String result = sb.toString();
        memoInput.setText(result);
        shippingPackage.setMemo(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 116: 选择订单返回
        if (resultCode == 116) {
            int orderId = data.getIntExtra("orderId", 0);
            final Order selectedOrder = Order.loadById(this, orderId);
            // Orders with no items are refused before the duplicate check.
            if (selectedOrder.getOrderItems().size() == 0) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("空订单不能拼箱")
                        .setPositiveButton("确定", null)
                        .show();
            } else {
                // Duplicates are found by id, as in onRemoveClick.
                boolean orderExisted = false;
                for (Order order : orders) {
                    if (order.getId() == orderId) {
                        orderExisted = true;
                        break;
                    }
                }
                if (orderExisted) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("这个订单已经在这个包裹中")
                            .setPositiveButton("确定", null)
                            .show();
                } else if (selectedOrder.getPackageId() > 0 && selectedOrder.getPackageId() != shippingPackage.getId()) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("这个订单已经在别的包裹中，是否移入此包裹？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addOrder(selectedOrder);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    addOrder(selectedOrder);
                }
            }
        } else if (resultCode == 109) {
            // 109: 选择客户返回
            int customerId = data.getIntExtra("customerId", 0);
            Customer customer = Customer.loadById(this, customerId);
            // A null customer leaves the package and the input fields unchanged.
            if (customer != null) {
                shippingPackage.setCustomerAddress(customer.getAddress());
                shippingPackage.setCustomerName(customer.getCustomerName());
                shippingPackage.setCustomerTel(customer.getTel());

                customerNameInput.setText(shippingPackage.getCustomerName());
                customerTelInput.setText(shippingPackage.getCustomerTel());
                addressInput.setText(shippingPackage.getCustomerAddress());
            }
        } else if (resultCode == 110) {
            // 手动添加
            showShipmentDialog("");
        } else {
            // 扫码返回
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String scanCode = scanResult.getContents();
                if (scanCode != null) {
                    showShipmentDialog(scanCode);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onDatePicked(Date value) {
        // Accepted dates run from one year before now up to now. Both comparisons are strict, so a
        // value exactly at either bound passes. A date 13 months back is refused, and one 11
        // months back is kept.
        Date today = new Date();
        Calendar oneYearBefore = Calendar.getInstance();
        oneYearBefore.add(Calendar.YEAR, -1);

        if (value.after(today)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("不能把日期设置为未来")
                    .setPositiveButton("确定", null)
                    .show();
        } else if (value.before(oneYearBefore.getTime())) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("不能把日期设置在一年以前")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            shippingPackage.setCreatedAt(value);
            updateDateText();
        }
    }

    protected void refreshTotals() {

        double totalMoney = 0;
        double totalBuyMoney = 0;
        int totalOrder = 0;
        int totalAmount = 0;
        // totalAmount adds item quantities over all orders, while the price and cost add each
        // order's buyer and seller totals. With two orders whose items have quantities 2 and 3,
        // and 1, the line reads 6 pieces.
        for (Order order : orders) {
            for (OrderItem item : order.getOrderItems()) {
                totalAmount += item.getQuantity();
            }
            totalOrder += order.getItemCount();
            totalBuyMoney += order.getSellerTotalFee();
            totalMoney += order.getBuyerTotalFee();
        }

        // Both money values are shown with two decimals by AppHelper.formatDecimal.
        statView.setText(String.format("总计 %d件商品,售价:%s 成本:%s ",
                totalAmount,
                AppHelper.formatDecimal(totalMoney, 2),
                AppHelper.formatDecimal(totalBuyMoney, 2)));
    }

    private void updateDateText() {

        // Date.getMonth is zero-based, hence the +1; day 5 of month index 2 gives 5, a newline,
        // then 3月.
        String dateDesc = String.format("%d\n%d月", shippingPackage.getCreatedAt().getDate(), shippingPackage.getCreatedAt().getMonth() + 1);
        SpannableString tvString = new SpannableString(dateDesc);
        int dayOfMonthStart = 0;
        // For that text the day span is 0 to 1 and drawn bold, and the month span is 2 to 4 and
        // drawn at 0.6 size. Because the spans are found from the newline, they fit one- and
        // two-digit days alike.
        int dayOfMonthEnd = dateDesc.indexOf("\n");
        int monthStart = dayOfMonthEnd + 1;
        int monthEnd = dateDesc.length();
        tvString.setSpan(new StyleSpan(Typeface.BOLD),
                dayOfMonthStart, dayOfMonthEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvString.setSpan(new RelativeSizeSpan(0.6f),
                monthStart, monthEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateView.setText(tvString, TextView.BufferType.SPANNABLE);
    }

}
