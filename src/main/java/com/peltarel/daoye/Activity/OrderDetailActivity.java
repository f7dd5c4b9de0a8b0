/*
 * Edits one order (customer, date, colour flag, line items, fees, memo, and shipped and paid
 * states) and saves it along with its customer record. onCreate loads the order or creates one,
 * fills the inputs, and wires the toggles and fee watchers. Dialog fragments and picker or scanner
 * activities report back through the listener callbacks and onActivityResult, which change the
 * shared order and item list. recalculateTotals and the three update*State methods then rebuild
 * the totals and the header icons from that list. Saving copies the text inputs into the order,
 * saves the customer first to get its id, and then saves the order.
 */
package com.peltarel.daoye.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.FullyLinearLayoutManager;
import com.peltarel.daoye.adapter.OrderItemAdapter;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Customer;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.User;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the listener interfaces so that each dialog fragment and the item adapter can call
 * back into this activity. The order and its item list are the single state that every callback
 * reads and changes.
 */
public class OrderDetailActivity extends BaseActivity2
        implements DatePickerDialog.DatePickerListener,
        GoodsItemDialog.GoodsItemDialogListener,
        OrderFlagColorDialog.FlagColorListener,
        ShipmentDialogFragment.OnShipmentSaveListener,
        OrderItemAdapter.OrderItemListener
{
    /**
     * The order being edited. It is loaded when the intent carries an orderId above zero;
     * otherwise it is a new unsaved order whose getId() is 0.
     */
    private Order currentOrder;
    /**
     * The same list reference is given to the order and to the adapter, so edits made here are the
     * ones the adapter shows and the totals loop sums.
     */
    private ArrayList<OrderItem> orderItems;

    protected EditText sellerTotalFeeNetText;
    protected EditText buyerTotalFeeNetText;
    protected EditText sellerTotalFeeInput;
    protected EditText buyerTotalFeeInput;
    protected EditText sellerShipmentFeeInput;
    protected EditText buyerShipmentFeeInput;
    protected EditText sellerBenefitInput;
    protected EditText buyerBenefitInput;
    protected EditText memoInput;
    protected EditText addressInput;
    protected EditText customerNameInput;
    protected EditText customerTelInput;
    protected TextView dateText;
    protected TextView orderFlagNameText;
    protected ImageView orderFlagImage;
    protected TextView goodsQuantityText;
    protected ImageView shipmentImage;
    protected ImageView buyerPaidImage;
    protected ImageView sellerPaidImage;
    private ContextMenuRecyclerView itemsRecyclerView;
    private OrderItemAdapter orderItemAdapter;
    /**
     * A single watcher instance shared by the four fee inputs, so a change in any of them triggers
     * the same full recalculation.
     */
    private TotalsWatcher totalsWatcher = new TotalsWatcher();

    /**
     * Name and colour pairs for the order flags, indexed by the order's flag index; the name
     * becomes the label and the colour tints the flag icon.
     */
    private ArrayList<Pair<String, Integer>> orderFlags;
    /**
     * Rebuilt each time the tracking dialog opens, in the same order as the options shown, so the
     * selected index maps straight to a pair.
     */
    private ArrayList<Pair<String, String>> trackingPairs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderFlags = AppHelper.getColorOptions(this);
        setContentView(R.layout.activity_order_detail);
        setToolbarTitle("订单详情");
        // A missing extra gives 0, which skips the load and leads to a new order.
        int orderId = getIntent().getIntExtra("orderId", 0);
        if (orderId > 0) {
            currentOrder = Order.loadById(this, orderId);
        }
        // Also covers an orderId that loadById could not find, so the rest of the activity can
        // assume currentOrder is never null.
        if (currentOrder == null) {
            currentOrder = new Order(this);
        }
        // Guarantees a non-null item list, which the adapter, the totals loop and every toggle
        // iterate without null checks.
        if (currentOrder.getOrderItems() == null) {
            orderItems = new ArrayList<>();
            currentOrder.setOrderItems(orderItems);
        } else {
            orderItems = currentOrder.getOrderItems();
        }

        dateText = (TextView) findViewById(R.id.tv_date);
        goodsQuantityText = (TextView) findViewById(R.id.tv_goods_quantity);
        orderFlagNameText = (TextView) findViewById(R.id.tv_order_flag_name);
        orderFlagImage = (ImageView) findViewById(R.id.iv_order_flag);
        shipmentImage = (ImageView) findViewById(R.id.iv_shipment);
        buyerPaidImage = (ImageView) findViewById(R.id.iv_buyer_paid);
        sellerPaidImage = (ImageView) findViewById(R.id.iv_seller_paid);

        sellerTotalFeeNetText = (EditText) findViewById(R.id.et_seller_total_fee_net);
        sellerShipmentFeeInput = (EditText) findViewById(R.id.et_seller_shipment_fee);
        sellerBenefitInput = (EditText) findViewById(R.id.et_seller_benefit);
        sellerTotalFeeInput = (EditText) findViewById(R.id.et_seller_total_fee);

        buyerTotalFeeNetText = (EditText) findViewById(R.id.et_buyer_total_fee_net);
        buyerShipmentFeeInput = (EditText) findViewById(R.id.et_buyer_shipment_fee);
        buyerBenefitInput = (EditText) findViewById(R.id.et_buyer_benefit);
        buyerTotalFeeInput = (EditText) findViewById(R.id.et_buyer_total_fee);
        memoInput = (EditText) findViewById(R.id.et_memo);
        addressInput = (EditText) findViewById(R.id.et_customer_address);
        customerNameInput = (EditText) findViewById(R.id.et_customer_name);
        customerTelInput = (EditText) findViewById(R.id.et_customer_tel);

        itemsRecyclerView = (ContextMenuRecyclerView) findViewById(R.id.recycler_order_items);
        FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
        layoutManager.setExpanded(true);
        itemsRecyclerView.setLayoutManager(layoutManager);
        orderItemAdapter = new OrderItemAdapter(this);
        orderItemAdapter.setItems(orderItems);
        orderItemAdapter.setListener(this);

        itemsRecyclerView.setAdapter(orderItemAdapter);
        itemsRecyclerView.addItemDecoration(new SpaceItemDecoration(5));

        // Only a saved order has stored field values, so a new order leaves the inputs blank.
        if (currentOrder.getId() > 0) {
            customerNameInput.setText(currentOrder.getCustomerName());
            customerTelInput.setText(currentOrder.getCustomerTel());
            addressInput.setText(currentOrder.getCustomerAddress());
            memoInput.setText(currentOrder.getMemo());

            sellerShipmentFeeInput.setText(AppHelper.formatDecimal(currentOrder.getSellerShipmentFee(), 2));
            sellerBenefitInput.setText(AppHelper.formatDecimal(currentOrder.getSellerBenefit(), 2));
            sellerTotalFeeInput.setText(AppHelper.formatDecimal(currentOrder.getSellerTotalFee(), 2));

            buyerShipmentFeeInput.setText(AppHelper.formatDecimal(currentOrder.getBuyerShipmentFee(), 2));
            buyerBenefitInput.setText(AppHelper.formatDecimal(currentOrder.getBuyerBenefit(), 2));
            buyerTotalFeeInput.setText(AppHelper.formatDecimal(currentOrder.getBuyerTotalFee(), 2));

            // A package id above zero changes only the toolbar title here; editing stays allowed.
            if (currentOrder.getPackageId() > 0) {
                setToolbarTitle("订单详情(已经拼箱)");
            }
        }

        // These run after the inputs are filled, so the totals are computed from the loaded fee
        // texts and the header icons from the loaded items.
        updateDateText();
        updateOrderFlag();
        recalculateTotals();

        shipmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header toggle flips the order flag, copies it to every item, and then
                // recomputes the flag from the items. With no items the recompute sets it back to
                // false, so the header cannot stay on for an empty order.
                currentOrder.setHasShipped(!currentOrder.getHasShipped());

                for (OrderItem item : orderItems) {
                    item.setHasShipped(currentOrder.getHasShipped());
                }

                orderItemAdapter.notifyDataSetChanged();
                updateShipmentState();
            }
        });

        buyerPaidImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip, copy to every item, and recompute pattern as the shipment toggle,
                // applied to buyer payment.
                currentOrder.setHasBuyerPaid(!currentOrder.getHasBuyerPaid());

                for (OrderItem item : orderItems) {
                    item.setHasBuyerPaid(currentOrder.getHasBuyerPaid());
                }

                orderItemAdapter.notifyDataSetChanged();
                updateBuyerPaidState();
            }
        });

        sellerPaidImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip, copy to every item, and recompute pattern, applied to seller payment.
                currentOrder.setHasSellerPaid(!currentOrder.getHasSellerPaid());

                for (OrderItem item : orderItems) {
                    item.setHasSellerPaid(currentOrder.getHasSellerPaid());
                }

                orderItemAdapter.notifyDataSetChanged();
                updateSellerPaidState();
            }
        });

        // Watchers are attached after the initial setText calls, so filling a loaded order does
        // not trigger a recalculation per field. Only the benefit and shipment inputs are watched,
        // and recalculateTotals writes only to other fields, so its output never feeds back into
        // the watcher.
        sellerBenefitInput.addTextChangedListener(totalsWatcher);
        sellerShipmentFeeInput.addTextChangedListener(totalsWatcher);
        buyerBenefitInput.addTextChangedListener(totalsWatcher);
        buyerShipmentFeeInput.addTextChangedListener(totalsWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);

        MenuItem copyBuyerOrderMenuItem = menu.findItem(R.id.action_copy_buyer_order);
        // Returning false from these click listeners lets Android continue its normal menu item
        // handling after the action runs.
        copyBuyerOrderMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openCustomerReceipt();
                return false;
            }
        });

        MenuItem trackingPackageMenuItem = menu.findItem(R.id.action_tracking_package);
        trackingPackageMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showTrackingPackageDialog();
                return false;
            }
        });

        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    // Collects "[company:number]" entries from the memo and lets the user pick one to track
    private void showTrackingPackageDialog() {
        // Reads the memo as currently typed, not the saved one, so entries appended by
        // onShipmentSaved are found before the order is saved.
        String memo = memoInput.getText().toString();
        trackingPairs = new ArrayList<>();
        // The lazy groups stop at the first colon and the first closing bracket. For example,
        // "note [SF:123][YT:456-7]" yields (SF, 123) and (YT, 456-7); a bracket with no colon is
        // not matched.
        Pattern pattern = Pattern.compile("\\[(.+?):(.+?)\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(memo);
        // Each search restarts at the end of the previous match, so matches never overlap and each
        // bracket pair is read once.
        int start = 0;
        while (matcher.find(start)) {
            start = matcher.end();
            String logisticCom = matcher.group(1);
            String logisticNo = matcher.group(2);
            trackingPairs.add(new Pair<>(logisticCom, logisticNo));
        }

        // When no entry is found only a message is shown, and the selection dialog is not opened.
        if (trackingPairs.size() == 0) {
            showMessage("此订单不包含物流信息");
        } else {
            // Any earlier dialog with the same tag is removed in the same transaction and the
            // transaction goes on the back stack, so at most one tracking dialog exists and Back
            // closes it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("trackingPackageDialog");
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);

            FilterDialogFragment dialogFragment = new FilterDialogFragment();
            dialogFragment.setTitle("请选择要跟踪的包裹");
            ArrayList<String> options = new ArrayList<>();
            for (Pair<String, String> p : trackingPairs) {
                options.add(String.format("%s:%s", p.first, p.second));
            }

            dialogFragment.setItems(options);
            dialogFragment.setAllowUnselect(false);
            dialogFragment.setSelectListener(trackingPackageListener);
            dialogFragment.show(ft, "trackingPackageDialog");
        }
    }

    /**
     * Opens the tracking screen for the chosen pair, passing the company under "logisticCom" and
     * the number under "packageNO".
     */
    protected FilterDialogFragment.FilterSelectListener trackingPackageListener = new FilterDialogFragment.FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterDialogFragment dialog, int selectedIndex) {
            // Checks the index against the list built when the dialog opened, so an index past its
            // end starts nothing.
            if (trackingPairs != null && trackingPairs.size() > selectedIndex) {
                Pair<String, String> p = trackingPairs.get(selectedIndex);
                Intent i = new Intent(OrderDetailActivity.this, PackageTrackingActivity.class);
                i.putExtra("logisticCom", p.first);
                i.putExtra("packageNO", p.second);
                OrderDetailActivity.this.startActivity(i);
            }
        }
    };

    /**
     * The chosen goods come back in onActivityResult, which branches on the result code rather
     * than on this request code.
     */
    public void onItemNewClicked(View view) {
        Intent i = new Intent(this, GoodsPickerActivity.class);
        startActivityForResult(i, 209);
    }

    /**
     * The picked customer returns through onActivityResult and fills both the order and the three
     * customer inputs.
     */
    public void onCustomerPickerClicked(View v) {
        Intent i = new Intent(this, CustomerPickerActivity.class);
        startActivityForResult(i, 210);
    }

    /**
     * Uses the same remove-previous and back-stack pattern as the other dialogs; the choice comes
     * back through onFlagSelected.
     */
    public void onOrderFlagPickerBtnClicked(View v) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("orderFlagPickerDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        OrderFlagColorDialog dialog = new OrderFlagColorDialog();
        dialog.show(ft, "orderFlagPickerDialog");
    }

    /**
     * The picked date comes back through onDatePicked, which checks its range before storing it.
     */
    public void onDatePickerBtnClicked(View v) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("datePickerDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DatePickerDialog dialog = new DatePickerDialog();
        dialog.show(ft, "datePickerDialog");
    }

    /**
     * Stores the index and redraws at once; updateOrderFlag ignores an index outside orderFlags.
     */
    @Override
    public void onFlagSelected(int index) {
        currentOrder.setFlagIndex(index);
        updateOrderFlag();
    }

    @Override
    public void onDatePicked(Date date) {
        // Valid dates lie between exactly one year before now and now. Today minus one year minus
        // a day is rejected, and so is tomorrow; in both cases the order date stays unchanged.
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);

        if (date.after(today)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("不能把订单日期设置为未来")
                    .setPositiveButton("确定", null)
                    .show();
        } else if (date.before(calendar.getTime())) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("不能把订单日期设置在一年以前")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            currentOrder.setOrderDate(date);
            updateDateText();
        }
    }

    /**
     * Renders the day in bold on the first line and the month at 0.6 size on the second. For March
     * 5 the text is "5\n3月", with the bold span over [0,1) and the small span over [2,4).
     */
    private void updateDateText() {
        String dateString = String.format("%d\n%d月", currentOrder.getOrderDate().getDate(), currentOrder.getOrderDate().getMonth() + 1);
        SpannableString ss = new SpannableString(dateString);
        // The split is taken from the formatted string, so a two-digit day such as 15 moves the
        // bold span to [0,2).
        int d = dateString.indexOf("\n");
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, d, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), d + 1, dateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateText.setText(ss, TextView.BufferType.SPANNABLE);
    }

    private void updateOrderFlag() {
        // An index outside the loaded options leaves the previous icon and label in place, so
        // nothing is read past the list.
        if (currentOrder.getFlagIndex() < orderFlags.size()) {
            AppHelper.showFilteredBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_flag_white), orderFlagImage,
                    orderFlags.get(currentOrder.getFlagIndex()).second);
            orderFlagNameText.setText(orderFlags.get(currentOrder.getFlagIndex()).first);
            // Flag index 0 gets the normal circle background and every other index the highlighted
            // one.
            if (currentOrder.getFlagIndex() != 0) {
                orderFlagImage.setBackground(getResources().getDrawable(R.drawable.circle_button_shape));
            } else {
                orderFlagImage.setBackground(getResources().getDrawable(R.drawable.circle_button_normal_shape));
            }
        }
    }

    /**
     * Opens the item dialog on the existing item object, so edits made there change the instance
     * already held in orderItems.
     */
    @Override
    public void onEditClick(int position, OrderItem item, View view) {
        showGoodsItemDialog(item, false);
    }

    /**
     * Called by the item dialog. The contains check stops an edited item from being added twice,
     * while a new item from the goods picker is appended.
     */
    @Override
    public void onSaveRequested(OrderItem item) {
        if (!orderItems.contains(item)) {
            orderItems.add(item);
        }

        orderItemAdapter.setItems(orderItems);
        orderItemAdapter.notifyDataSetChanged();
        recalculateTotals();
    }

    /**
     * Removes the item, refreshes the list, and recalculates, which also updates the header icons
     * for the shorter list.
     */
    @Override
    public void onRemoveRequested(OrderItem item) {
        orderItems.remove(item);
        orderItemAdapter.setItems(orderItems);
        orderItemAdapter.notifyDataSetChanged();
        recalculateTotals();
    }

    /**
     * Toggles a single item and then recomputes the order-level flag from all items; the index
     * check skips positions beyond the current list.
     */
    @Override
    public void onShipmentClick(int index, OrderItem item, View view) {
        if (index < orderItems.size()) {
            item.setHasShipped(!item.getHasShipped());
            orderItemAdapter.notifyItemChanged(index);
            updateShipmentState();
        }
    }

    /**
     * Same per-item toggle and recompute, applied to buyer payment.
     */
    @Override
    public void onBuyerPayClick(int index, OrderItem item, View view) {
        if (index < orderItems.size()) {
            item.setHasBuyerPaid(!item.getHasBuyerPaid());
            orderItemAdapter.notifyItemChanged(index);
            updateBuyerPaidState();
        }
    }

    /**
     * Same per-item toggle and recompute, applied to seller payment.
     */
    @Override
    public void onSellerPayClick(int index, OrderItem item, View view) {
        if (index < orderItems.size()) {
            item.setHasSellerPaid(!item.getHasSellerPaid());
            orderItemAdapter.notifyItemChanged(index);
            updateSellerPaidState();
        }
    }

    /**
     * Reloads the goods by id and opens its detail screen only if it still exists, passing a flag
     * that asks the detail screen to show its warning about existing orders.
     */
    @Override
    public void onProductClick(int index, OrderItem item, View view) {
        if (index < orderItems.size()) {
            Goods goods = Goods.queryById(this, item.getGoods().getId());
            if (goods != null) {
                Intent intent = new Intent(this, GoodsDetailActivity.class);
                intent.putExtra("goodsId", goods.getId());
                intent.putExtra("showWontChangeExistOrderWarning", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Sets up a single image pick with camera enabled, JPEG compression at quality 80 and a 750
     * maximum bitmap size. The PICK_REQUEST_CODE branch of onActivityResult hands the chosen file
     * to the open item dialog.
     */
    @Override
    public void onEditRequested(OrderItem item) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(80);
        options.setMaxBitmapSize(750);
        new PickConfig.Builder(this)
                .maxPickSize(1)
                .isneedcamera(true)
                .spanCount(4)
                .actionBarcolor(Color.parseColor("#E91E63"))
                .statusBarcolor(Color.parseColor("#D81B60"))
                .isneedcrop(false)
                .setUropOptions(options)
                .isSqureCrop(true)
                .pickMode(PickConfig.MODE_SINGLE_PICK)
                .build();
    }


    /**
     * The fromNewItem flag goes to the dialog, so it can tell a freshly picked goods line from an
     * edit of an existing item.
     */
    private void showGoodsItemDialog(OrderItem item, boolean fromNewItem) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("goodsItemDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        GoodsItemDialog dialog = GoodsItemDialog.newInstance(item, fromNewItem);
        dialog.show(ft, "goodsItemDialog");
    }

    /**
     * Starts the scanner with manual input allowed. Where the result goes depends on whether the
     * item dialog is visible when it returns, not on which button started the scan.
     */
    public void onScanBtnClicked(View v) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCaptureActivity(ScanActivity.class)
                .addExtra("showManuallyInput", true)
                .addExtra("title", "扫描快递单号")
                .initiateScan();
    }

    /**
     * Starts a plain scan for the item dialog; the result is routed by the same visibility check
     * in onActivityResult.
     */
    @Override
    public void onScanRequested() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCaptureActivity(ScanActivity.class)
                .initiateScan();
    }

    /**
     * Prefills the dialog with a scanned number; an empty string opens it with no number.
     */
    private void showShipmentDialog(String trackingNumber) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("shipmentDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ShipmentDialogFragment dialogFragment = new ShipmentDialogFragment();
        dialogFragment.setPresetShipmentNo(trackingNumber);
        dialogFragment.show(ft, "shipmentDialog");
    }

    /**
     * Appends the entry in the same "[company:number]" form that showTrackingPackageDialog parses,
     * so a saved shipment can be tracked at once, and updates both the input and the order.
     */
    @Override
    public void onShipmentSaved(String logisticCom, String logisticNo) {
        String memo = new StringBuilder(memoInput.getText()).append(String.format("[%s:%s]", logisticCom, logisticNo)).toString();
        memoInput.setText(memo);
        currentOrder.setMemo(memo);
    }

    /**
     * The order is saved first so the receipt screen gets a stored id. When saving fails, for
     * example because the customer name is empty, nothing is opened.
     */
    private void openCustomerReceipt() {
        int orderId = saveOrderFromInputs();
        if (orderId > 0) {
            Intent intent = new Intent(OrderDetailActivity.this, CustomerReceiptActivity.class);
            intent.putExtra("orderId", orderId);
            startActivity(intent);
        }
    }

    // Keeps the ten most recent order-creation dates
    private void saveRecentOrderDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        ArrayList<String> dates = AppHelper.getStringList(this, ApiConfig.dailyOrderLimitKey);
        // Today's date goes first and the loop keeps the first ten, so with ten dates already
        // stored the oldest is dropped. A second order on the same day adds a second copy of that
        // date.
        dates.add(0, sdf.format(new Date()));
        ArrayList<String> recentDates = new ArrayList<>();
        for (int i = 0; i < 10 && i < dates.size(); i++) {
            recentDates.add(dates.get(i));
        }

        AppHelper.saveStringList(this, ApiConfig.dailyOrderLimitKey, recentDates);
    }

    /**
     * The id is read before saving because saving a new order gives it an id, and only the 0
     * captured beforehand shows that this was a creation.
     */
    @Override
    public void onSaveClicked(MenuItem item) {
        super.onSaveClicked(item);
        int result;
        int existingOrderId = currentOrder.getId();
        result = saveOrderFromInputs();
        if (result > 0) {
            // Dates are recorded only for newly created orders, and only when there is no current
            // user or the user is not VIP. The activity closes only after a save that returns an
            // id above zero.
            if (existingOrderId == 0) {
                User currentUser = User.loadCurrent(this);
                if (currentUser == null || !currentUser.isVip()) {
                    saveRecentOrderDates();
                }
            }
            finish();
        }
    }

    /**
     * Returns the order's save result, or 0 when the customer name is empty, in which case nothing
     * is saved and a toast is shown.
     */
    private int saveOrderFromInputs() {
        int result = 0;
        currentOrder.setCustomerName(customerNameInput.getText().toString());
        currentOrder.setCustomerAddress(addressInput.getText().toString());
        currentOrder.setCustomerTel(customerTelInput.getText().toString());
        currentOrder.setMemo(memoInput.getText().toString());

        if (AppHelper.isNullOrEmpty(currentOrder.getCustomerName())) {
            Toast.makeText(this, "请填写顾客姓名", Toast.LENGTH_SHORT).show();
        } else {
            Customer customer = null;
            // Reuses the linked customer when it still loads, and otherwise creates a new one; a
            // customerId of 0 always creates one.
            if (currentOrder.getCustomerId() > 0) {
                customer = Customer.loadById(this, currentOrder.getCustomerId());
            }
            if (customer == null) {
                customer = new Customer(this);
            }

            // The customer record is overwritten with whatever is in the order's inputs, so
            // editing the name here also changes the stored customer.
            customer.setCustomerName(currentOrder.getCustomerName());
            customer.setAddress(currentOrder.getCustomerAddress());
            customer.setTel(currentOrder.getCustomerTel());
            int customerId = customer.save();
            currentOrder.setCustomerId(customerId);

            // The customer is saved before the order so that the order is stored with the returned
            // customer id.
            result = currentOrder.save();
        }

        return result;
    }

    /**
     * The order counts as shipped only if the list is not empty and every item is shipped. With
     * three items of which two are shipped the result is false, and with no items it is false.
     */
    private void updateShipmentState() {
        boolean shipped = orderItems.size() != 0;
        for (OrderItem item : orderItems) {
            shipped = item.getHasShipped() && shipped;
        }

        // Writes the derived flag back to the order, so the stored order-level flag always follows
        // the items rather than the last header tap.
        currentOrder.setHasShipped(shipped);
        if (shipped) {
            shipmentImage.setBackground(getResources().getDrawable(R.drawable.circle_button_shape));
            shipmentImage.setImageDrawable(getResources().getDrawable(R.drawable.shipment_selected));
        } else {
            shipmentImage.setBackground(getResources().getDrawable(R.drawable.circle_button_normal_shape));
            shipmentImage.setImageDrawable(getResources().getDrawable(R.drawable.shipment_normal));
        }
    }

    /**
     * Same rule as shipment: true only for a non-empty list in which every item has been paid by
     * the buyer.
     */
    private void updateBuyerPaidState() {
        boolean paid = orderItems.size() != 0;
        for (OrderItem item : orderItems) {
            paid = item.getHasBuyerPaid() && paid;
        }

        currentOrder.setHasBuyerPaid(paid);
        if (paid) {
            buyerPaidImage.setBackground(getResources().getDrawable(R.drawable.circle_button_shape));
            buyerPaidImage.setImageDrawable(getResources().getDrawable(R.drawable.buyer_paid_selected));
        } else {
            buyerPaidImage.setBackground(getResources().getDrawable(R.drawable.circle_button_normal_shape));
            buyerPaidImage.setImageDrawable(getResources().getDrawable(R.drawable.buyer_paid_normal));
        }
    }

    /**
     * Same rule again for the seller-paid flag and its icon.
     */
    private void updateSellerPaidState() {
        boolean paid = orderItems.size() != 0;
        for (OrderItem item : orderItems) {
            paid = item.getHasSellerPaid() && paid;
        }

        currentOrder.setHasSellerPaid(paid);
        if (paid) {
            sellerPaidImage.setBackground(getResources().getDrawable(R.drawable.circle_button_shape));
            sellerPaidImage.setImageDrawable(getResources().getDrawable(R.drawable.seller_paid_selected));
        } else {
            sellerPaidImage.setBackground(getResources().getDrawable(R.drawable.circle_button_normal_shape));
            sellerPaidImage.setImageDrawable(getResources().getDrawable(R.drawable.seller_paid_normal));
        }
    }

    /**
     * Parses the four fee inputs into the order, sums the items, and writes the derived values
     * back. For example, buyer shipment 10, item buyer amounts 50 and 30, and buyer benefit 5 give
     * a net of 80 and a total of 85.
     */
    private void recalculateTotals() {
        currentOrder.setBuyerShipmentFee(AppHelper.parseNumber(buyerShipmentFeeInput.getText().toString()));
        currentOrder.setBuyerBenefit(AppHelper.parseNumber(buyerBenefitInput.getText().toString()));

        currentOrder.setSellerShipmentFee(AppHelper.parseNumber(sellerShipmentFeeInput.getText().toString()));
        currentOrder.setSellerBenefit(AppHelper.parseNumber(sellerBenefitInput.getText().toString()));

        // Sums are rebuilt from zero on each call, so repeated watcher calls never accumulate.
        double buyerFeeTotal = 0;
        double sellerFeeTotal = 0;
        int totalQuantity = 0;

        for (OrderItem item : orderItems) {
            buyerFeeTotal += item.getAmountBuyer();
            sellerFeeTotal += item.getAmountSeller();
            totalQuantity += item.getQuantity();
        }

        // Total is shipment plus the item sum minus the benefit. A benefit larger than the rest
        // gives a negative total, which is stored and shown as is.
        currentOrder.setBuyerTotalFee(currentOrder.getBuyerShipmentFee() + buyerFeeTotal - currentOrder.getBuyerBenefit());
        currentOrder.setSellerTotalFee(currentOrder.getSellerShipmentFee() + sellerFeeTotal - currentOrder.getSellerBenefit());

        buyerTotalFeeNetText.setText(AppHelper.formatDecimal(buyerFeeTotal, 2));
        sellerTotalFeeNetText.setText(AppHelper.formatDecimal(sellerFeeTotal, 2));
        buyerTotalFeeInput.setText(AppHelper.formatDecimal(currentOrder.getBuyerTotalFee(), 2));
        sellerTotalFeeInput.setText(AppHelper.formatDecimal(currentOrder.getSellerTotalFee(), 2));
        // The summed quantity goes through the same two-decimal formatter as the money fields.
        goodsQuantityText.setText(AppHelper.formatDecimal(totalQuantity, 2));

        // The header icons are refreshed here as well, so adding or removing items through the
        // dialogs keeps them in step with the list.
        updateShipmentState();
        updateBuyerPaidState();
        updateSellerPaidState();
    }

    /**
     * Result codes are checked before request codes, so the three custom result codes take
     * precedence over the image picker and scanner branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 108 carries goodsId, price and purchasePrice. The item is built with
        // quantity 1 but is not added to the list until the dialog calls onSaveRequested.
        if (resultCode == 108) {
            int goodsId = data.getIntExtra("goodsId", 0);
            double price = data.getDoubleExtra("price", 0.0d);
            double purchasePrice = data.getDoubleExtra("purchasePrice", 0.0d);
            Goods goods = Goods.queryById(this, goodsId);
            OrderItem newItem = new OrderItem(this);
            newItem.setGoods(goods);
            newItem.setPurchasePrice(purchasePrice);
            newItem.setPrice(price);
            newItem.setQuantity(1);
            showGoodsItemDialog(newItem, true);
        } else if (resultCode == 109) {
            int customerId = data.getIntExtra("customerId", 0);
            Customer customer = Customer.loadById(this, customerId);
            if (customer != null) {
                currentOrder.setCustomerId(customerId);
                currentOrder.setCustomerAddress(customer.getAddress());
                currentOrder.setCustomerName(customer.getCustomerName());
                currentOrder.setCustomerTel(customer.getTel());

                customerNameInput.setText(currentOrder.getCustomerName());
                customerTelInput.setText(currentOrder.getCustomerTel());
                addressInput.setText(currentOrder.getCustomerAddress());
            }
        } else if (resultCode == 110) {
            showShipmentDialog("");
        } else if (resultCode == RESULT_OK && requestCode == PickConfig.PICK_REQUEST_CODE) {
            GoodsItemDialog goodsItemDialog = (GoodsItemDialog) getFragmentManager().findFragmentByTag("goodsItemDialog");
            if (goodsItemDialog != null && goodsItemDialog.isVisible()) {
                ArrayList<String> files = data.getStringArrayListExtra("data");
                if (files != null && files.size() > 0) {
                    try {
                        Asset asset = new Asset(this, files.get(0));
                        goodsItemDialog.onImageSelected(asset);
                    } catch (IOException e) {
                        showMessage("图片读取失败");
                    }
                }
            }
        } else {
            // Any other result is offered to the scanner parser, and only results it does not
            // recognise go to the base class.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                String scanContent = intentResult.getContents();
                if (scanContent != null) {
                    GoodsItemDialog goodsItemDialog = (GoodsItemDialog) getFragmentManager().findFragmentByTag("goodsItemDialog");
                    // A visible item dialog takes the scanned text into its memo; otherwise the
                    // text is treated as a tracking number for a new shipment entry.
                    if (goodsItemDialog != null && goodsItemDialog.isVisible()) {
                        goodsItemDialog.appendMemo(scanContent);
                    } else {
                        showShipmentDialog(scanContent);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only onTextChanged does work, recalculating on every keystroke in a watched fee input.
     */
    class TotalsWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            recalculateTotals();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
