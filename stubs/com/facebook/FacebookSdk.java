/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the entry point the
 * SDK pages call before logging in, and the test for which activity results belong to the sign-in.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    /** Request codes this stand-in starts its pages with (kept within the 16 bits activities allow). */
    static final int REQUEST_CODE_BASE = 0xFB00;
    static final int REQUEST_CODE_COUNT = 16;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookStandIn", "sdkInitialize for " + context.getPackageName());
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_BASE && requestCode < REQUEST_CODE_BASE + REQUEST_CODE_COUNT;
    }

    /** The request code of the sign-in page. */
    public static int getLoginRequestCode() {
        return REQUEST_CODE_BASE;
    }
}
