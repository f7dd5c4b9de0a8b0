/*
 * Decides whether the locally stored user's membership has lapsed by comparing the user's expiry
 * date with ApiConfig.baseDate.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;

import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;

/**
 * 在线账号过期核查工具类
 */

public class AccountExpiryChecker {

    /**
     * The comparison is strict, so an expiry date equal to baseDate is not treated as expired.
     */
    public static boolean isAccountExpired(Context context){

        // 本地没有登录用户，或用户从未开通会员时视为未过期
        User user = User.loadCurrent(context);
        if (user == null || user.getExpDate() == null) {
            return false;
        }

        // 用户会员到期时间早于基准时间即为过期
        return user.getExpDate().before(ApiConfig.baseDate);
    }
}
