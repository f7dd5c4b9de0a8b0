package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

/**
 * The order as a text for the buyer: customer, lines with quantity and amount, fees and total;
 * it can be edited, copied or sent to a WeChat chat, as PackageNoteActivity does for packages.
 */
public class CustomerReceiptActivity extends BaseActivity2 {

    private EditText noteEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_note);
        setToolbarTitle("买家订单");
        noteEditText = (EditText) findViewById(R.id.et_note);

        Order order = Order.loadById(this, getIntent().getIntExtra("orderId", 0));
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("姓名:%s\n日期:%s\n电话:%s\n地址:%s\n订单明细:\n",
                order.getCustomerName(),
                DateFormat.format("yyyy年M月d日", order.getOrderDate()),
                order.getCustomerTel(),
                order.getCustomerAddress()));
        int index = 1;
        for (OrderItem item : order.getOrderItems()) {
            String spec = AppHelper.isNullOrEmpty(item.getSpecSelected1()) ? "" : "(" + item.getSpec() + ")";
            sb.append(String.format("%d - %s%s x%d  %s\n", index++, item.getGoods().getProductName(), spec,
                    item.getQuantity(), AppHelper.formatDecimal(item.getAmountBuyer(), 2)));
        }
        sb.append(String.format("运费:%s\n优惠:%s\n合计:%s\n",
                AppHelper.formatDecimal(order.getBuyerShipmentFee(), 2),
                AppHelper.formatDecimal(order.getBuyerBenefit(), 2),
                AppHelper.formatDecimal(order.getBuyerTotalFee(), 2)));
        noteEditText.setText(sb.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_package_note, menu);
        menu.findItem(R.id.action_copy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AppHelper.copyToClipboard(CustomerReceiptActivity.this, "买家订单", noteEditText.getText().toString());
                Toast.makeText(CustomerReceiptActivity.this, "已经拷贝到剪贴板", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        menu.findItem(R.id.action_share2wechat).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                WXMediaMessage msg = new WXMediaMessage(new WXTextObject(noteEditText.getText().toString()));
                msg.description = noteEditText.getText().toString();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "text" + System.currentTimeMillis();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                WXAPIFactory.createWXAPI(CustomerReceiptActivity.this, "YOUR_WECHAT_APP_ID", false).sendReq(req);
                return false;
            }
        });
        return true;
    }
}
