/*
 * Registration screen that reads an account and password, validates them with CheckTool and
 * requires the terms box to be ticked. A valid form locks further clicks, shows the spinner and
 * runs doRegister on a worker thread, and the inherited doRegister reports back through
 * handlerMessage. The account kind found during validation (isPhone) decides both the JSON key
 * sent and which verification page opens on success. On success the account is also saved under
 * the SDK temp user key for that page.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.utility.CheckTool;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuRegisterActivity extends KiyuBaseActitity implements
		View.OnClickListener {

	/**
	 * 帳號輸入
	 */
	private EditText userName;

	/**
	 * 密碼輸入
	 */
	private EditText password;

	/**
	 * 註冊按鈕
	 */
	private Button registerBtn;

	/**
	 * 眼睛
	 */
	private ImageView LoginEye;

	/**
	 * 返回登入頁面按鈕
	 */
	private ImageButton loginBackBtn;

	/**
	 * 規章協議頁面
	 */
	private TextView ruleAgreementBtn;

	/**
	 * 同意條款CheckBox
	 */
	private CheckBox registerCheckBox;

	/**
	 * LoginEye開關
	 */
	private boolean passwordType = true;

	/**
	 * 輸入帳號參數
	 */
	private String userNameValue;

	/**
	 * 輸入密碼參數
	 */
	private String passwordValue;

	/**
	 * Loading,loading
	 */
	private View waitingLoading;

	/** 是否是TEL註冊，否就是信箱註冊 */
	private boolean isPhone = false;

	/**
	 * HANDLER常數
	 */
	private int HANDLER_SUCCESS = 100;

	/**
	 * HANDLER常數
	 */
	private int HANDLER_FAILED = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_register);
		openKeyCodeBack();

		loginBackBtn = findViewById(R.id.register_go_back);
		loginBackBtn.setOnClickListener(this);

		LoginEye = findViewById(R.id.kiyu_login_eye);
		LoginEye.setOnClickListener(this);

		ruleAgreementBtn = findViewById(R.id.kiyu_register_agreement);
		ruleAgreementBtn.setOnClickListener(this);

		registerCheckBox = findViewById(R.id.kiyu_register_agree);

		userName = findViewById(R.id.kiyu_register_username);
		password = findViewById(R.id.kiyu_register_password);

		registerBtn = findViewById(R.id.kiyu_register_btn);
		registerBtn.setOnClickListener(this);

		waitingLoading = findViewById(R.id.waitingLoading);

		kiyuSDK.log("Start註冊頁面:");
	}

	@Override
	public void onClick(View v) {
		// While a register request runs, every click, including back, is ignored; the worker
		// clears the flag after doRegister returns.
		if (isLockRequset) {
			return;
		}

		int buttonID = v.getId();
		if (buttonID == R.id.register_go_back) {
			finish();
		} else if (buttonID == R.id.kiyu_register_btn) {
			if (checkRegisterParams()) {
				isLockRequset = true;
				waitingLoading.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						doRegister();
						isLockRequset = false;
					}
				}).start();
			}
		} else if (buttonID == R.id.kiyu_register_agreement) {
			kiyuSDK.showRuleWebPage(this);
		} else if (buttonID == R.id.kiyu_login_eye) {

			// passwordType true means masked. Each tap swaps the eye icon and the transformation,
			// then moves the cursor to the end so typing continues after the last character.
			if (passwordType == true) {
				LoginEye.setBackgroundResource(R.drawable.iqiyi_password_eyes_opened);
				password.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				passwordType = false;

				Editable editable = password.getEditableText();
				Selection.setSelection(editable, editable.length());
			} else {
				LoginEye.setBackgroundResource(R.drawable.iqiyi_password_eyes);
				password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				passwordType = true;

				Editable editable = password.getEditableText();
				Selection.setSelection(editable, editable.length());
			}
		}
	}

	/**
	 * 檢查註冊參數
	 */
	protected boolean checkRegisterParams() {

		// Values are copied into fields here so the worker thread and the handler use the exact
		// text that passed validation.
		userNameValue = userName.getText().toString();
		passwordValue = password.getEditableText().toString();

		if (!CheckTool.account(this, userNameValue)) {
			return false;
		}

		// Read right after the account check so it describes this account. It then picks the phone
		// or email key in doRegister and the verification page on success.
		isPhone = CheckTool.lastAccountCheck();

		if (!CheckTool.password(this, passwordValue)) {
			return false;
		}

		// Checked last, so account and password errors are shown before the agreement reminder.
		if (!registerCheckBox.isChecked()) {
			Toast.makeText(this, KiyuMessageCode.REGISTER_ACCOUNT_AGREE_MSG,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * 註冊
	 */
	protected boolean doRegister() {
		try {
			JSONObject paramsObj = new JSONObject();
			// The body is {type: "normal", phone or email, pwd}, with only one of phone and email
			// present; a JSON error returns false and nothing is sent.
			paramsObj.put("type", "normal");

			// 手機註冊就塞手機號碼，不能有email的key
			// 信箱註冊反之
			if (isPhone) {
				paramsObj.put("phone", userNameValue);
			} else {
				paramsObj.put("email", userNameValue);
			}

			paramsObj.put("pwd", passwordValue);

			return doRegister(handlerMessage, paramsObj, HANDLER_SUCCESS,
					HANDLER_FAILED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 處理註冊結果
	 */
	private Handler handlerMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_SUCCESS) {
				// On success the terms box and password are both reset, so a return to this page
				// needs them again. The phone or email verification page then opens for
				// userNameValue. On failure the spinner is hidden and msg.obj is shown as a
				// String.
				waitingLoading.setVisibility(View.GONE);

				// 讓使用者再次審視是否忘記勾選同意
				registerCheckBox.setChecked(false);

				// 密碼清空
				password.setText("");

				// 紀錄帳號到tmp底下，讓認證的Activity讀取
				kiyuSDK.setTemp(kiyuSDK.tempUserKey, userNameValue);

				if (isPhone) {
					// 轉到手機驗證頁面
					kiyuSDK.showRegisterPhone(contentActitity, userNameValue);
				} else {
					// 轉到Email驗證頁面
					kiyuSDK.showRegisterEmail(contentActitity, userNameValue);
				}
			} else if (msg.what == HANDLER_FAILED) {
				waitingLoading.setVisibility(View.GONE);

				Toast.makeText(contentActitity, (String) msg.obj,
						Toast.LENGTH_LONG).show();
			}
		};
	};
}
