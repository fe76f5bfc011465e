/*
 * Hosts a MyCard payment. onCreate binds the MyCardPay instance to this activity, the SDK and its
 * listener, then creates an order for the SDK's current order. The payment screen's result returns
 * here with request code 9999.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belvifen.sdk.R;
import com.belvifen.sdk.utility.MyCardPay;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class KiyuMyCardActivity extends KiyuBaseActitity {
	

	private MyCardPay myCardPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_my_card);
		
		this.myCardPay = MyCardPay.getInstance();
		myCardPay.setActivity(this);
		myCardPay.setKiyuSDK(kiyuSDK);
		myCardPay.setCallBackListener(kiyuSDK.getListener());
		
		myCardPay.createOrder(kiyuSDK, kiyuSDK.getGooglePayOrder());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9999) {
			if (RESULT_OK == resultCode) {
				try {
					JSONObject getNewPayResult = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					// A returnCode of "1" with a payResult of "3" pays the same order again. Any
					// other result, unparsable JSON or a non-OK result closes the activity.
					if (getNewPayResult.optString("returnCode").equalsIgnoreCase("1") && getNewPayResult.optString("payResult").equalsIgnoreCase("3")) {
						// 重新支付請求
						myCardPay.payOrder(kiyuSDK, kiyuSDK.getGooglePayOrder());

					} else {
						// 關閉SDK
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			}else{
				// 關閉SDK
				finish();
			}
		}
	}

}
