/*
 * Binds the current guest account to a phone number or email entered here, then opens the
 * verification-code page for that address. A tap on the bind button runs checkBindParams on the UI
 * thread, which stores the input and sets isPhone, then starts doVerify on a worker thread.
 * doVerify builds the request from those fields and the guest token and passes handlerMessage to
 * the base class, whose result arrives back on the UI thread as HANDLER_SUCCESS or HANDLER_FAILED.
 * The back button acts on the "target" extra: it either returns RESULT_OK to the caller or clears
 * activities and shows the auto-login page.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuUserDAO;
import com.belvifen.sdk.utility.CheckTool;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuBindAccountActivity extends KiyuBaseActitity implements View.OnClickListener{
	private ImageButton backBtn;
	private Button bindBtn;
	private View waitingLoading;
	private EditText userName;
	/**
	 * Set by checkBindParams before the worker thread starts, then read by doVerify for the
	 * request keys and by the handler to pick the phone or email page.
	 */
	private boolean isPhone = false;
	
	/**
	 * Selects the back-button behaviour; only the two request codes tested in onClick do anything,
	 * so any other value makes back a no-op.
	 */
	private int target;
	
	/* 帳號與幫定目標 */
	private String userNameValue;
	private KiyuUserDAO userDAO;
	
	/* Handler 的What */
	private int HANDLER_SUCCESS = 100;
	private int HANDLER_FAILED = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_bind_account);
		
		/* 開啟鍵盤的Back事件 */
		openKeyCodeBack();
		// The caller must supply extras; getInt returns 0 when the "target" key is absent.
		target = this.getIntent().getExtras().getInt("target");
		
		backBtn = findViewById(R.id.kiyu_bind_back);
		backBtn.setOnClickListener(this);

		//kiyu_bind_username
		userName = findViewById(R.id.kiyu_bind_username);
		
		//kiyu_bind_btn
		bindBtn = findViewById(R.id.kiyu_bind_btn);
		bindBtn.setOnClickListener(this);
		
		waitingLoading =  findViewById(R.id.waitingLoading);

		// Read once here; its token identifies the guest account to bind and is sent by doVerify.
		userDAO = kiyuSDK.getUser();
	}

	@Override
	public void onClick(View v){
		/* 避免重複提交 */
		if( this.isLockRequset ) return;
		
		int id = v.getId();
		if( id == R.id.kiyu_bind_btn ){
			if( checkBindParams() == true ){
				this.isLockRequset = true;
				// The spinner is hidden again only on HANDLER_FAILED; on success the next page
				// opens with it still shown.
				waitingLoading.setVisibility(View.VISIBLE);
				
				new Thread(new Runnable(){
					@Override
					public void run(){
						doVerify();
	
						isLockRequset = false;
					}
				}).start();
			};
			
		}else if( id == R.id.kiyu_bind_back ){
			/* 轉換目標回去 */
			if( target == KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE ){
				// An empty Intent carries no data; the caller only sees RESULT_OK.
				// KiyuBindPageActivity opens this page with this code.
				this.setResult(RESULT_OK, new Intent());
				finish();
				
			}else if( target == KiyuConfig.BIND_GHOST_REQUEST_CODE ){
				kiyuSDK.clearActivity();
				kiyuSDK.showAutoLoginPage(this, KiyuConfig.AUTO_LOGIN_STOP);
			}
		}
	}

	/***
	 * Check Bind Account Params
	 */
	protected boolean checkBindParams(){
		userNameValue = userName.getText().toString();
		
		// A failed account check stops here without changing isPhone; otherwise lastAccountCheck's
		// result is taken as whether the input is a phone number.
		if( CheckTool.account(this, userNameValue) == false ) return false;
		else this.isPhone = CheckTool.lastAccountCheck();

		return true;
	}

	/***
	 * Bind Account By User
	 * @return boolean
	 */
	protected boolean doVerify(){
		JSONObject requestJsonObject;
		
		try{
			requestJsonObject = new JSONObject();
			
			/* 判斷登入是Phone還是Email */
			if( isPhone ){
				requestJsonObject.put("type" , "phone");
				requestJsonObject.put("phone" , userNameValue);
			}else{
				requestJsonObject.put("type" , "email");
				requestJsonObject.put("email" , userNameValue);
			}
			requestJsonObject.put("token" , userDAO.token);
			
			// The base class gets the two message codes so its outcome lands in handlerMessage
			// below.
			return super.doVerify(handlerMessage, requestJsonObject, HANDLER_SUCCESS, HANDLER_FAILED);

		}catch( JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only when building the JSON throws; no handler message is posted in that case.
		return false;
	}

	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler handlerMessage = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			if( msg.what == HANDLER_SUCCESS ){
				/* 轉到註冊Verify Code Page上去 */
				if( isPhone ) kiyuSDK.showRegisterPhone(contentActitity, userNameValue, KiyuConfig.VERIFY_BIND);
				else kiyuSDK.showRegisterEmail(contentActitity, userNameValue, KiyuConfig.VERIFY_BIND);
				
			}else if( msg.what == HANDLER_FAILED ){
				waitingLoading.setVisibility(View.GONE);
				// msg.obj is cast to String, so failure messages must carry their text in obj.
				Toast.makeText(contentActitity, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};
}
