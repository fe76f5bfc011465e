/*
 * Holds user-facing messages in Chinese, which validation and payment code show through Toast, and
 * server result codes that are compared with KiyuApiBaseData.code. Several success codes share one
 * value: USER100 serves register, login, token and forget, and ORDER100 serves the Google key and
 * order creation. A check against any one of these therefore also accepts the others. The message
 * fields are not final and can be reassigned at runtime, but the code fields are final.
 */
package com.belvifen.sdk.config;

/**
 * 各種消息代號
 */

public class KiyuMessageCode {


    //#region common
    public static String COMMON_ACCOUNT_EMPTY_MSG = "請輸入手機號碼或Email";
    /**
     * CheckTool.account shows this message when input fails the allowed-character pattern and also
     * when it matches neither the phone form nor the email form.
     */
    public static String COMMON_ACCOUNT_ERROR_MSG = "輸入的手機號碼或Email資料格式錯誤";
    public static String COMMON_PWD_EMPTY_MSG = "請輸入密碼";
    /**
     * CheckTool.password shows this message both for length under 6 and for characters other than
     * ASCII letters and digits.
     */
    public static String COMMON_PWD_ERROR_MSG = "密碼錯誤(6-20字元 包含數字、字母的組合)";
    public static String COMMON_LOGIN_MSG = "尚未登入";

    public static String COMMON_FB_LOGIN_DIFF_MSG = "請重新登入";

    public static String COMMON_PAY_STOP_MSG = "暫時無法使用付款功能";

    /**
     * 綁定遊客
     */
    public static final String COMMON_GHOST_EXCEPTION = "USER203";

    /**
     * TOKEN 超時過期
     */
    public static final String COMMON_TOKEN_OVER_EXPIRED = "USER204";

    // endregion




    //#region register

    public static String REGISTER_ACCOUNT_AGREE_MSG = "請勾選同意星河用戶協議";

    /**
     * 註冊成功
     */
    public static final String REGISTER_SUCCESS = "USER100";

    //endregion

    //#region login

    /**
     * 登入成功
     */
    public static final String LOGIN_SUCCESS = "USER100";

    /**
     * token 成功
     */
    public static final String TOKEN_SUCCESS = "USER100";

    /**
     * 忘記密碼
     */
    public static final String FORGET_SUCCESS = "USER100";

    /**
     * 回傳已綁定會員
     */
    public static String GHOST_ALREADY_MSG = "已綁定遊客";


    // endregion

    //#region verify

    /**
     * 驗證成功
     */
    public static final String VERIFY_SUCCESS = "VERIFY100";
    // endregion

    public static String LOGIN_VERIFY_ERROR_MSG = "請輸入驗證碼";


    //#region googlepay

    /**
     * 商品後台配置異常
     */
    public static String GOOGLE_ITEM_ERROR_MSG = "商品後台配置異常";

    /**
     * 您購買的商品無效
     */
    public static String GOOGLE_BUY_NOT_EXIST_MSG = "您購買的商品無效";

    /**
     * 您已經購買
     */
    public static String GOOGLE_PAY_ARLEADY_MSG = "您已經購買";

    /**
     * Google Pay初始化異常
     */
    public static String GOOGLE_INIT_ERROR_MSG = "Google Pay初始化異常";

    /**
     * 您取消支付
     */
    public static String GOOGLE_PAY_CANCEL_MSG = "您取消支付";

    /**
     * 支付失敗
     */
    public static String GOOGLE_PAY_ERROR_MSG = "支付失敗";

    /**
     * 初始化成功
     */
    public static final String GOOGLE_KEY_SUCCESS = "ORDER100";

    //endregion

    //#region create order

    /**
     * 創建訂單成功
     */
    public static final String CREATE_ORDER_SUCCESS = "ORDER100";

    /**
     * 支付成功
     */
    public static final String CREATE_ORDER_PAY_SUCCESS = "ORDER208";

    //endregion

}
