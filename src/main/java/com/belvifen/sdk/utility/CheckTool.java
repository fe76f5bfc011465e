/*
 * Checks login input and shows a toast with the matching message for each rejection. account sorts
 * an accepted account into phone or email and records the result in a static flag that
 * lastAccountCheck returns. That flag only changes when account accepts an input, so it describes
 * the most recent accepted account, not the latest call.
 */
package com.belvifen.sdk.utility;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.belvifen.sdk.config.KiyuMessageCode;

/**
 * 检查格式
 */
public class CheckTool {
    private static boolean isPhone;

    /**
     * 验证账号格式是否正确
     */
    public static boolean account(Activity activity, String account) {

        if (TextUtils.isEmpty(account)) {
            Toast.makeText(activity, KiyuMessageCode.COMMON_ACCOUNT_EMPTY_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Every character must come from this set, and the input must be at least 6 long; for
        // example, "+88612" passes here and then matches the phone form.
        if (!account.matches("[+a-zA-Z0-9@._-]{6,}")) {
            Toast.makeText(activity, KiyuMessageCode.COMMON_ACCOUNT_ERROR_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        // 手机
        if (account.matches("[+0-9]{5,}")) {
            isPhone = true;
        }

        // 邮箱
        else if (account.matches("[a-zA-Z0-9._-]+[@]{1}[a-zA-Z0-9._-]+")) {
            isPhone = false;
        } else {
            // Reached for input such as "abc123", which is neither digits only nor in email form;
            // isPhone keeps its previous value.
            Toast.makeText(activity, KiyuMessageCode.COMMON_ACCOUNT_ERROR_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public static boolean lastAccountCheck() {
        return isPhone;
    }

    /**
     * 验证密码格式是否正确
     */
    public static boolean password(Activity activity, String password) {

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, KiyuMessageCode.COMMON_PWD_EMPTY_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Checks a minimum length of 6 here; the pattern below then allows only ASCII letters and
        // digits, so "abc12!" is rejected.
        if (password.length() < 6) {
            Toast.makeText(activity, KiyuMessageCode.COMMON_PWD_ERROR_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!password.matches("[a-zA-Z0-9]+")) {
            Toast.makeText(activity, KiyuMessageCode.COMMON_PWD_ERROR_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
