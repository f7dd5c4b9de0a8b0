/*
 * Builds an editable text summary of one shipment package and lets the user copy it to the
 * clipboard or send it as a WeChat text message. The summary lists the customer name, creation
 * date, phone, address and memo, then one numbered line per item group. onCreate loads the package
 * from the "packageId" intent extra and fills the EditText once. Both menu actions read the
 * EditText's current text, so any edits the user makes after loading are what gets copied or
 * shared.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.ShipPackage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.List;

public class PackageNoteActivity extends BaseActivity2 {

    protected EditText noteEditText;
    protected ShipPackage packageRecord;

    /**
     * The id is the prefix followed by the current epoch millisecond count, so "text" gives "text"
     * plus those digits, and a null prefix gives the digits alone. Two calls in the same
     * millisecond with the same prefix produce equal ids.
     */
    private String buildTransactionId(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        }

        return prefix + System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_package_note);
        setToolbarTitle("装箱清单");

        noteEditText = (EditText) findViewById(R.id.et_note);

        // A missing extra falls back to id 0, and the lines below dereference packageRecord
        // directly, so the lookup is expected to return a record.
        packageRecord = ShipPackage.findById(this, getIntent().getIntExtra("packageId", 0));
        StringBuilder stringBuilder = new StringBuilder();
        // Each header field gets its own line, and the creation date is rendered by DateFormat as
        // year, month and day.
        stringBuilder.append(String.format("姓名:%s\n日期:%s\n电话:%s\n地址:%s\n备注:%s\n",
                packageRecord.getCustomerName(),
                DateFormat.format("yyyy年M月d日", packageRecord.getCreatedAt()),
                packageRecord.getCustomerTel(),
                packageRecord.getCustomerAddress(),
                packageRecord.getMemo()
        ));
        stringBuilder.append("装箱清单:\n");

        // Each element of the grouped list produces exactly one output line, carrying that
        // element's quantity.
        List<OrderItem> groupedItems = packageRecord.groupItemsBySpec();

        // Numbering starts at 1 and rises by one per group, so the second group prints as "2 -
        // name x3".
        int groupIndex = 1;
        for (OrderItem orderItem : groupedItems) {
            // The spec is printed in parentheses only when the first selected spec is non-empty;
            // otherwise the line is just "1 - name x2".
            if (!AppHelper.isNullOrEmpty(orderItem.getSpecSelected1())) {
                stringBuilder.append(String.format("%d - %s(%s) x%d\n",
                        groupIndex,
                        orderItem.getGoods().getProductName(),
                        orderItem.getSpec(),
                        orderItem.getQuantity()));
            } else {
                stringBuilder.append(String.format("%d - %s x%d\n",
                        groupIndex,
                        orderItem.getGoods().getProductName(),
                        orderItem.getQuantity()));
            }

            groupIndex++;
        }

        noteEditText.setText(stringBuilder.toString());

        // Keeps the keyboard hidden when the screen opens, and resizes the window when the
        // keyboard does appear so the long text stays reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_package_note, menu);

        MenuItem copyMenuItem = menu.findItem(R.id.action_copy);
        copyMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AppHelper.copyToClipboard(PackageNoteActivity.this, "装箱清单", noteEditText.getText().toString());
                Toast.makeText(PackageNoteActivity.this, "已经拷贝到剪贴板", Toast.LENGTH_SHORT).show();
                // Returning false leaves the click unconsumed, so normal menu dispatch to the
                // activity still runs after the copy.
                return false;
            }
        });

        MenuItem shareMenuItem = menu.findItem(R.id.action_share2wechat);
        shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The same edited text is used both as the text object's body and as the message
                // description.
                String text=noteEditText.getText().toString();
                WXTextObject textObject = new WXTextObject();
                textObject.text = text;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObject;
                msg.title = "分享文字标题";
                msg.description = text;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Each share gets a fresh transaction id of the form "text" plus milliseconds.
                req.transaction = buildTransactionId("text");
                req.message = msg;
                // WXSceneSession sends the message to a chat session.
                req.scene =   SendMessageToWX.Req.WXSceneSession;

//调用api接口发送数据到微信
                IWXAPI api= WXAPIFactory.createWXAPI(PackageNoteActivity.this, "YOUR_WECHAT_APP_ID", false);
                api.sendReq(req);
                return false;
            }
        });
        return true;
    }
}
