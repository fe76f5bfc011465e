package com.belvifen.sdk.entity;

/**
 * 用戶JSON DAO
 */

public class KiyuUserDAO  {

    /**
     * 用戶 API token
     */
    public String token = "";

    /**
     * 用戶 ID
     */
    public String userId = "";

    /**
     * CP用戶 ID
     */
    public String gameUserId = "";

    /**
     * 遊客id
     */
    public String ghostId = "";

    /**
     * 用戶 Phone
     */
    public String userPhone = "";

    /**
     * 用戶 Email
     */
    public String userEmail = "";

    /**
     * 用戶 Account
     */
    public String userAccountName = "";

    /**
     * 用戶 name
     */
    public String userName = "";

    /**
     * 用戶 isType
     */
    public String isType = "";

    /**
     * 用戶 power
     */
    public String userPower = "";

    /**
     * Starts false. The string fields above default to empty strings rather than null, so they can
     * be compared without null checks.
     */
    public boolean isLogin = false;
}
