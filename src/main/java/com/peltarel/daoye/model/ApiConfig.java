/*
 * Collects the server endpoint addresses the app calls, built once when the class loads by
 * appending fixed paths to two base addresses, along with a few shared constants.
 */
package com.peltarel.daoye.model;

import java.util.Date;

public class ApiConfig {
    /** The API server and the captcha service; the system properties point them elsewhere. */
    private static final String apiBase = System.getProperty("daoye.api", "https://api.shop.example/");
    private static final String captchaBase = System.getProperty("daoye.captcha", "https://captcha.shop.example/");
    /** Where photos are uploaded for Qiniu; without the setting, Qiniu's own upload hosts. */
    public static final String qiniuUploadHost = System.getProperty("daoye.qiniu");

    /**
     * Static fields initialise in declaration order, so apiBase is already set when these
     * concatenations run.
     */
    public static final String loginOrRegisterUrl =
            apiBase + "api/v1/login_or_register";

    public static final String retrieveDbFileUrl =
            apiBase + "api/v1/retrive_db_file";

    public static final String qiniuTokenUrl =
            apiBase + "api/v1/qiniu_token";

    public static final String backupDbFileUrl =
            apiBase + "api/v1/backup_db_file";

    public static final String lastSyncInfoUrl =
            apiBase + "api/v1/last_sync_info";

    public static final String getWeixinUserUrl =
            apiBase + "api/v1/get_weixin_user";

    public static final String currentClientVersionUrl =
            apiBase + "api/v1/current_client_version";

    public static final String membershipAlipayUrl =
            apiBase + "api/v1/get_membership_alipay_url";

    public static final String userInfoWithTokenUrl =
            apiBase + "api/v1/get_user_info_with_token";

    public static final String loginOrRegisterByTelUrl =
            apiBase + "api/v1/login_or_register_by_tel";

    public static final String sendVerifyCodeUrl =
            apiBase + "api/v1/send_verify_code";

    public static final String uploadAvatarUrl =
            apiBase + "api/v1/upload_avatar";

    public static final String changeNicknameUrl =
            apiBase + "api/v1/change_nickname";

    /**
     * Unlike the others, this path sits outside the api/v1 prefix.
     */
    public static final String vipUpdateUrl =
            apiBase + "user/vip_update";

    /**
     * The deprecated Date constructor counts the year from 1900 and the month from zero.
     */
    public static final Date baseDate = new Date(116, 11, 1);

    // color palette
    public static int[] colorPalette = {
            0xfff44336,
            0xff9c27b0,
            0xffe91e63,
            0xff673ab7,
            0xff3f51b5,
            0xff2196f3
    };

    /**
     * Neither this nor colorPalette is final, so any code can reassign them.
     */
    public static String dailyOrderLimitKey = "LIMIT_DAILY_NEW_ORDER_COUNT_FOR_NONE_VIP_KEY";

    /**
     * These two are built from captchaBase instead of apiBase.
     */
    public static final String smsRegisterCaptchaUrl =
            captchaBase + "sms_register";

    public static final String smsValidateCaptchaUrl =
            captchaBase + "sms_validate";
}
