/*
 * Runs a Google purchase inside its own activity. onCreate configures the shared GooglePay
 * instance with this activity, the SDK and its listener, and only then calls pay with the SDK's
 * pending order, so the setters must come first. Purchase results arriving in onActivityResult and
 * the onDestroy call are both forwarded to GooglePay.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belvifen.sdk.R;
import com.belvifen.sdk.utility.GooglePay;

public class KiyuGoogleActivity extends KiyuBaseActitity {

    private GooglePay googlePay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_google);
        googlePay = GooglePay.getInstance();
        googlePay.setActivity(this);
        googlePay.setKiyuSDK(kiyuSDK);
        googlePay.setCallBackListener( kiyuSDK.getListener());
        googlePay.pay(kiyuSDK.getGooglePayOrder());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        kiyuSDK.log("付款完成requestCode:" + requestCode);
        // A false return from handleActivityResult only adds a log line; the activity stays open.
        if (!googlePay.handleActivityResult(requestCode, resultCode, data) )
            kiyuSDK.log("付款完成requestCode: " + requestCode + " 失敗");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googlePay.onDestroy();
    }

}
