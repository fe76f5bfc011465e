/*
 * Stand-in for the MyCard payment SDK (a billing service that can't be had here). It opens its pay
 * page (MyCardPayPage) for the trade's authCode, for result with request code 9999. It never takes
 * a payment: the page answers that the trade was not paid.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {
    private static final int PAY_REQUEST_CODE = 9999;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(final boolean isDev, final String authCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MyCardPayPage.class);
                intent.putExtra(MyCardPayPage.EXTRA_DEV, isDev);
                intent.putExtra(MyCardPayPage.EXTRA_AUTH_CODE, authCode);
                activity.startActivityForResult(intent, PAY_REQUEST_CODE);
            }
        });
    }
}
