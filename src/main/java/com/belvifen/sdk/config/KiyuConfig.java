/*
 * Keeps the SDK's global settings in mutable static fields: the debug and dev switches, the API
 * host, endpoint paths, request codes and verify-mode constants. CompositionUrl builds each
 * request URL by joining a relative path onto the dev host when isDev is true and onto ENV_PATH
 * otherwise, so changing either field affects every URL built afterwards. The singleton from
 * getInstance holds no state of its own, and callers read and write all values statically.
 */
package com.belvifen.sdk.config;

public class KiyuConfig {

    private KiyuConfig() {}

    private static KiyuConfig config;

    public static KiyuConfig getInstance() {
        if(null == config) {
            config = new KiyuConfig();
        }

        return config;
    }

    /**
     * isDebug gates Log.d output in BasePay.log, and isDev picks the host in CompositionUrl; both
     * start false.
     */
    public static boolean isDebug = false;
    public static boolean isDev = false;

    /**
     * Example: with isDev false, CompositionUrl(LANGAUGE_API) returns ENV_PATH followed by
     * /api/language/sdk/android.
     */
    public static String CompositionUrl(String target) {
        if(isDev)
            return "http://dev.gamesdk.example" + target;
        else
            return ENV_PATH + target;
    }

    /**
     * Read on every CompositionUrl call rather than captured once, so reassigning it at runtime
     * redirects later requests.
     */
    public static String ENV_PATH = "https://api.gamesdk.example";

    public static String IMEI = "";
    public static String VERSION_CODE = "1.0";

    /**
     * The request codes 100 through 106 are all distinct, so a new code needs a value outside this
     * set.
     */
    public static int FACEBOOK_REQUEST_CODE = 100;
    public static int GHOST_REQUEST_CODE = 101;
    public static int AREEMENT_WITH_FACEBOOK_REQUEST_CODE = 102;
    public static int AREEMENT_WITH_GHOST_REQUEST_CODE = 103;
    public static int AUTO_LOGIN_WITH_GHOST_REQUEST_CODE = 104;
    public static int BIND_GHOST_REQUEST_CODE = 105;
    public static int BIND_GHOST_RETRY_REQUEST_CODE = 106;

    public static int AUTO_LOGIN_START = 0;
    public static int AUTO_LOGIN_STOP = 1;

    public static String LANGAUGE_API = "/api/language/sdk/android";


    // 一般註冊
    public static int VERIFY_REGISTER = 0;
    // 帳號註冊
    public static int VERIFY_BIND = 1;
    // 忘記密碼
    public static int VERIFY_FORGET = 2;
    // 綁定遊客忘記密碼
    public static int VERIFY_GHOST_BIND_FORGET = 3;

    // 驗證碼倒數時間（秒）
    public static int VERIFY_CODE_DELAY_S = 60;

    // API

    // 創建驗證
    public static String VERIFY_API = "/api/outside/action/v1/verify/create";
    // 註冊
    public static String REGISTER_API = "/api/outside/action/v1/user/register";
    // 登入
    public static String LOGIN_API = "/api/outside/action/v1/user/login";
    // 登入後 Token
    public static String TOKEN_API = "/api/outside/action/v1/user/token";
    // 忘記密碼
    public static String FORGET_API = "/api/outside/action/v1/user/forget";

    // FACEBOOK

    public static String FACEBOOK_LOGIN_API = "/api/user/facebook/login";
    /**
     * These Facebook paths are relative and go through CompositionUrl, while USER_RULE_URL below
     * is already absolute.
     */
    public static String FACEBOOK_SUCCESS_API = "/api/user/facebook/done";
    public static String FACEBOOK_BIND_API = "/api/user/facebook/bindStart";
    public static String FACEBOOK_BIND_FINISHED_API = "/api/user/facebook/bindFinished";

    // 用戶協議 webView url
    public static String USER_RULE_URL = "https://web.gamesdk.example/service/home/userRuleTW";

    // GOOGLE
    // 創建訂單
    public static String CREATE_ORDER_API = "/api/outside/action/v1/order/create";
    // 創建GOOGLE訂單, 得KEY相關資訊
    public static String GOOGLE_KEY_API = "/api/outside/action/v1/order/googleKey";
    // GOOGLE-付款成功驗證
    public static String PAY_ORDER_API = "/api/outside/action/v1/order/pay";
    // 訂單日誌追蹤
    public static String PAY_ORDER_LOG_API = "/api/outside/action/v1/order/log";
}
