package com.belvifen.sdk;

import com.belvifen.sdk.entity.KiyuGooglePayDAO;
import com.belvifen.sdk.entity.KiyuUserDAO;

/**
 * SDK callbacks. A host overrides only the ones it needs: init (initMyCard, onSuccess, onFail),
 * login (loginResult) or pay (onSuccess, onFail with a code).
 */
public class KiyuSDKListener {

    /**
     * 登入結果: 0 with the logged-in user, anything else is a failure with no user.
     */
    public void loginResult(int resultCode, KiyuUserDAO userDAO) {
    }

    /**
     * 付款成功
     */
    public void onSuccess(int code, KiyuGooglePayDAO orderInfo) {
    }

    /**
     * 付款失敗
     */
    public void onFail(int code) {
    }

    /**
     * Asked once by initPlatform: true makes later purchases use MyCard instead of Google Play.
     */
    public boolean initMyCard() {
        return false;
    }

    /**
     * 初始化成功
     */
    public void onSuccess() {
    }

    /**
     * 初始化失敗
     */
    public void onFail() {
    }
}
