/*
 * Handles JPush custom-message broadcasts. The message text is parsed as JSON, and when its "type"
 * field is non-empty and the React Native bridge instance exists, the whole object is forwarded to
 * JavaScript as an event named by that type. For five known types it also stores a badge text
 * through AppHelper, using the context it was given. Any parse or lookup failure is swallowed by
 * the catch, so a malformed message is dropped without notice.
 */
package com.peltarel.daoye.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.peltarel.daoye.Utility.RNBridge;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.JsonConverter;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    String logTag = "JPush Test Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

            Log.d(logTag, "收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);

            try {
                // Text that is not a JSON object throws here and ends in the empty catch below.
                JSONObject msgJSONObject = new JSONObject(msg);

                // A missing "type" key makes getString throw, so such a message also ends in the
                // catch.
                if(!AppHelper.isNullOrEmpty(msgJSONObject.getString("type"))) {
                    RNBridge bridge = RNBridge.getInstance();

                    // When the bridge instance is null, the message is dropped entirely and no
                    // badge text is saved either.
                    if(bridge!=null) {
                        String type = msgJSONObject.getString("type");

                        // The event is sent before any badge text is saved, and for every type,
                        // not only the five matched below.
                        bridge.sendEvent(type, JsonConverter.toWritableMap(msgJSONObject));

                        // A type that matches no branch still reaches JavaScript but stores no
                        // badge text.
                        if(type.equals(RNBridge.kNewFriendRequest)) {
                            AppHelper.saveBangBadgeMessage(context, "有新好友请求");

                        } else if(type.equals(RNBridge.kNewSharedQuotation)) {
                            AppHelper.saveBangBadgeMessage(context, "有新报价单");

                        } else if(type.equals(RNBridge.kOrderShared)) {
                            AppHelper.saveBangBadgeMessage(context, "有新订单");

                        } else if(type.equals(RNBridge.kOrderConfirmed)) {
                            AppHelper.saveBangBadgeMessage(context, "有订单被确认，请付款");

                        } else if(type.equals(RNBridge.kOrderPaid)) {
                            AppHelper.saveBangBadgeMessage(context, "有订单以付款，请发货");
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

}
