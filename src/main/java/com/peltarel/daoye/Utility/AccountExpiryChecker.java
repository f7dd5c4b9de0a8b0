package com.peltarel.daoye.Utility;

import android.content.Context;

import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;

/**
 * 在线账号过期核查工具类
 */

public class AccountExpiryChecker {

    public static boolean isAccountExpired(Context context){

        // 本地不存在订单记录时视为未过期
        User order = User.loadCurrent(context);
        // With no logged-in user, or one who never had a membership, the account counts as not
        // expired.
        if (order == null || order.getExpDate() == null) {
            return false;
        }

        // 订单到期时间早于基准时间即为过期
        return order.getExpDate().before(ApiConfig.baseDate);
    }
}
