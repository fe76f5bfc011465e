/*
 * Requests a password reset for a phone number or email, then opens the verification-code page for
 * that address. The button validates the input on the UI thread and runs doForget on a worker
 * thread, which posts to the forget API and reports through handlerMessage. The "target" extra
 * sets the verification mode: 2, which KiyuBindExistAccountActivity passes, selects
 * VERIFY_GHOST_BIND_FORGET and saves the account to temp storage. Any other value uses
 * VERIFY_FORGET.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.utility.CheckTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入失敗 顯示遺忘密碼的動作
 */
public class KiyuChangePasswordActivity extends KiyuBaseActitity implements View.OnClickListener{
	private ImageButton backBtn;
	private Button bindBtn;
	private View waitingLoading;
	private EditText userName;
	private boolean isPhone = false;

	/**
	 * Read in onCreate and used only by the success branch of the handler.
	 */
	private int target;

	/* 帳號與幫定目標 */
	private String userNameValue;

	/* Handler 的What */
	private int HANDLER_SUCCESS = 100;
	private int HANDLER_FAILED = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_change_password);

		/* 開啟鍵盤的Back事件 */
		openKeyCodeBack();
		// Extras must be present; a missing "target" key reads as 0 and takes the VERIFY_FORGET
		// path.
		target =this.getIntent().getExtras().getInt("target");

		backBtn = findViewById(R.id.kiyu_changepassword_back);
		backBtn.setOnClickListener(this);

		// kiyu_changepassword_username
		userName = findViewById(R.id.kiyu_changepassword_username);
		
		/* 檢查Temp User**/
		String tempUserName = this.kiyuSDK.getTemp(kiyuSDK.tempUserKey);
		// The name is prefilled from temp storage; focus is only cleared, not moved.
		if( TextUtils.isEmpty(tempUserName) == false) {
			userName.setText(tempUserName);
			userName.clearFocus();
		}

		// kiyu_changepassword_btn
		bindBtn = findViewById(R.id.kiyu_changepassword_btn);
		bindBtn.setOnClickListener(this);

		waitingLoading = findViewById(R.id.waitingLoading);
	}

	@Override
	public void onClick(View v){
		/* 避免重複提交 */
		if (this.isLockRequset) return;

		int id = v.getId();
		if( id == R.id.kiyu_changepassword_btn ){
			if( checkBindParams() == true ){
				// Set before the thread starts and cleared after doForget returns, so repeated
				// taps and back are ignored meanwhile.
				isLockRequset = true;
				waitingLoading.setVisibility(View.VISIBLE);
				new Thread(new Runnable(){
					@Override
					public void run(){
						doForget();
						
						isLockRequset = false;
					}
				}).start();
			}

		}else if( id == R.id.kiyu_changepassword_back ){
			finish();
		}
	}

	/***
	 * Check Bind Account Params
	 */
	protected boolean checkBindParams(){
		userNameValue = userName.getText().toString();

		// A failed account check returns early and leaves isPhone as it was; otherwise
		// lastAccountCheck decides phone versus email.
		if (CheckTool.account(this, userNameValue) == false) return false;
		else isPhone = CheckTool.lastAccountCheck();

		return true;
	}

	/**
	 * Forget Password By User
	 * 
	 * @return boolean
	 */
	protected boolean doForget(){
		try{
			// The request is the base data with "data" added, for example
			// {"type":"email","email":<input>} when isPhone is false.
			JSONObject resultJson = kiyuSDK.getRequestBaseData();

			JSONObject jsonData = new JSONObject();

			/* 判斷Reigster是Email還是Phone */
			if( isPhone ){
				jsonData.put("type", "phone");
				jsonData.put("phone", userNameValue );
			}else{
				jsonData.put("type", "email");
				jsonData.put("email", userNameValue );
			}

			resultJson.put("data", jsonData);
			
			/* 設定該次的JSON物件 */
			super.setLastRequestJsonObject(resultJson);
			
			KiyuApiBaseData resultData = this.httpRequest.postJSON( KiyuConfig.CompositionUrl( KiyuConfig.FORGET_API ) , resultJson );
			// Success needs both the transport flag and the FORGET_SUCCESS code; otherwise
			// HANDLER_FAILED carries the server message.
			if( resultData.success == true && KiyuMessageCode.FORGET_SUCCESS.equals( resultData.code ) == true ){
				kiyuSDK.log("忘記密碼成功:" + resultData.result);
				sendHandlerMessage(handlerMessage, HANDLER_SUCCESS, resultData.message );
				
				return true;
				
			}else{
				sendHandlerMessage(handlerMessage, HANDLER_FAILED, resultData.message );
				kiyuSDK.log("忘記密碼失敗:" + resultData.result );
			}
			
			
		}catch( JSONException e){ e.printStackTrace(); }
		
		return false;
	}

	private Handler handlerMessage = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);

			if( msg.what == HANDLER_SUCCESS ){
				/* 轉到註冊Verify Code Page上去 */
				int tempTarget = KiyuConfig.VERIFY_FORGET;
				/* 2: 由遊客綁定頁面進入 */
				if( target == 2 ){
					// Uses the ghost-bind verify mode so the flow can return to guest binding
					// rather than to the plain forget flow.
					tempTarget = KiyuConfig.VERIFY_GHOST_BIND_FORGET;
					
					/** 儲存帳號TEMP */
					kiyuSDK.setTemp(kiyuSDK.tempUserKey, userNameValue );
					
				}
				
				
				// isPhone, set by checkBindParams, chooses the phone or email verification page;
				// tempTarget passes the chosen mode.
				if( isPhone ) kiyuSDK.showRegisterPhone(contentActitity, userNameValue, tempTarget);
				else kiyuSDK.showRegisterEmail(contentActitity, userNameValue, tempTarget);

			}else if( msg.what == HANDLER_FAILED ){
				waitingLoading.setVisibility(View.GONE);
				Toast.makeText(contentActitity, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
