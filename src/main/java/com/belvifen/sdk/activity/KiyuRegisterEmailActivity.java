/*
 * Email verification notice that shows the address passed as userEmail; the status extra decides
 * where both buttons lead. VERIFY_REGISTER: back finishes, and confirm finishes and opens login.
 * VERIFY_BIND: both buttons call clearActivity and open auto-login. VERIFY_FORGET: both go through
 * backSourcePageByForget. Any other status leaves both buttons doing nothing.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;

public class KiyuRegisterEmailActivity extends KiyuBaseActitity implements
		View.OnClickListener {

	/** 帳號EMAIL */
	private TextView emailTextView;

	/** 返回註冊頁面鈕 */
	private ImageButton registerEmailBackBtn;

	/** 認證頁面鈕 */
	private Button registerEmailCheckBtn;

	/** EMAIL */
	private String userEmail;

	/** 當前身分認證狀態 */
	private int status = 0;

	/** 場景判別，因為被綁定|忘記密碼會需要直接使用註冊頁面的功能，但是判定失敗回退就要退兩頁 */
	private int statusReally = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_register_email);
		Bundle bundle = getIntent().getExtras();
		userEmail = bundle.getString("userEmail");
		status = bundle.getInt("status");

		// 場景判別，因為被綁定|忘記密碼會需要直接使用註冊頁面的功能，但是判定失敗回退就要退兩頁
		if (status == KiyuConfig.VERIFY_GHOST_BIND_FORGET) {
			status = KiyuConfig.VERIFY_FORGET;
			statusReally = KiyuConfig.VERIFY_GHOST_BIND_FORGET;
		}

		registerEmailBackBtn = findViewById(R.id.kiyu_register_email_back_btn);
		registerEmailBackBtn.setOnClickListener(this);

		registerEmailCheckBtn = findViewById(R.id.kiyu_register_email_check_btn);
		registerEmailCheckBtn.setOnClickListener(this);

		emailTextView = findViewById(R.id.kiyu_register_email_msg2);
		emailTextView.setText(userEmail);

		kiyuSDK.log("Start註冊Email驗證頁面:");
	}

	@Override
	public void onClick(View v) {
		int buttonID = v.getId();

		if (buttonID == R.id.kiyu_register_email_back_btn) {
			if (status == KiyuConfig.VERIFY_REGISTER) {
				finish();
			} else if (status == KiyuConfig.VERIFY_BIND) {
				kiyuSDK.clearActivity();
				kiyuSDK.showAutoLoginPage(this, KiyuConfig.AUTO_LOGIN_STOP);
			} else if (status == KiyuConfig.VERIFY_FORGET) {
				backSourcePageByForget();
			}
		} else if (buttonID == R.id.kiyu_register_email_check_btn) {
			if (status == KiyuConfig.VERIFY_REGISTER) {
				finish();
				kiyuSDK.showLoginPage(this);
			} else if (status == KiyuConfig.VERIFY_BIND) {
				kiyuSDK.clearActivity();
				kiyuSDK.showAutoLoginPage(this, KiyuConfig.AUTO_LOGIN_STOP);
			} else if (status == KiyuConfig.VERIFY_FORGET) {
				backSourcePageByForget();
			}
		}
	}

	/**
	 * 由忘記密碼頁面返回
	 */
	private void backSourcePageByForget() {
		// The guest-bind case closes back to KiyuBindExistAccountActivity. A plain forgot-password
		// flow clears activities and reopens login.
		if (statusReally == KiyuConfig.VERIFY_GHOST_BIND_FORGET) {
			kiyuSDK.doCloseBackActivity(KiyuRegisterEmailActivity.this, KiyuBindExistAccountActivity.class);
		} else {
			kiyuSDK.clearActivity();
			kiyuSDK.showLoginPage(this);
		}
	}
}
