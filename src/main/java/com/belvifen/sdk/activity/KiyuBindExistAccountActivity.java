/*
 * Logs a guest user into an existing account by phone or email and password, then links the guest
 * to that account in a second request. The login button validates input and runs doLogin on a
 * worker thread through the base class. On HANDLER_SUCCESS the handler starts another thread that
 * takes the token from the base class's last response and calls doVerify with it together with the
 * guest token. On HANDLER_VERIFY_SUCCESS the login response becomes the SDK user, the guest is
 * cleared and the auto-login page is shown; a failure in either step hides the spinner and shows
 * the server message.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.entity.KiyuUserDAO;
import com.belvifen.sdk.utility.CheckTool;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 遊客綁定->點綁定帳號->登入到已存在帳號
 */
public class KiyuBindExistAccountActivity extends KiyuBaseActitity implements View.OnClickListener{
	private ImageButton loginBackBtn; //kiyu_bindchange_back
	private Button pwdFindBtn; //kiyu_bindchange_find_btn
	private AutoCompleteTextView userName;//kiyu_bindchange_username
	private EditText password;//kiyu_bindchange_password
	private Button loginBtn;//kiyu_bindchange_login_btn
	private View waitingLoading;
	private boolean isPhone = false;
	
	private String userNameValue;
	private String passwordValue;
	
	private KiyuUserDAO userDAO;
	/**
	 * Written on the verify worker thread and read on the UI thread when HANDLER_VERIFY_SUCCESS
	 * arrives; it holds the login response, not the verify response.
	 */
	private JSONObject verifyLoginUserData; //最後登入結果

	/* Handler 的What */
	private int HANDLER_SUCCESS = 100;
	/**
	 * A separate code lets the single handler tell the second (verify) step apart from the first
	 * (login) step.
	 */
	private int HANDLER_VERIFY_SUCCESS = 101;
	private int HANDLER_FAILED = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiyu_bind_exist_account);
	
		/* 開啟鍵盤的Back事件 */
		openKeyCodeBack();
		
		userName = findViewById(R.id.kiyu_bindchange_username);
		password = findViewById(R.id.kiyu_bindchange_password);
		
		/* 檢查Temp User**/
		String tempUserName = this.kiyuSDK.getTemp(kiyuSDK.tempUserKey);
		// KiyuChangePasswordActivity saves the account under tempUserKey when reached from this
		// page, so returning here refills the name and puts focus on the password.
		if( TextUtils.isEmpty(tempUserName) == false) {
			userName.setText(tempUserName);
			userName.clearFocus();
			password.requestFocus();
		}
		
		loginBtn = findViewById(R.id.kiyu_bindchange_login_btn);
		loginBtn.setOnClickListener(this);
		
		loginBackBtn = findViewById(R.id.kiyu_bindchange_back);
		loginBackBtn.setOnClickListener(this);
		
		pwdFindBtn = findViewById(R.id.kiyu_bindchange_find_btn);
		pwdFindBtn.setOnClickListener(this);
		
		waitingLoading = findViewById(R.id.waitingLoading);
		this.userDAO = this.kiyuSDK.getUser();
		
	}

	@Override
	public void onClick(View v){
		/* 避免重複提交 */
		if( this.isLockRequset ) return;
		
		int id = v.getId();
		if( id == R.id.kiyu_bindchange_login_btn ){
			if( checkLoginParams() == true ){
				// The lock is cleared as soon as doLogin returns; the verify request started later
				// by the handler does not set it.
				this.isLockRequset = true;
				waitingLoading.setVisibility(View.VISIBLE);
				
				new Thread(new Runnable(){
					@Override
					public void run(){
						doLogin();
						
						isLockRequset = false;
					}
				}).start();
			};
			
		}else if( id == R.id.kiyu_bindchange_find_btn ){
			/* 2: 由遊客綁定頁面進入忘記密碼 */
			kiyuSDK.showChangePasswordPage(this, 2);
			
		}else if( id == R.id.kiyu_bindchange_back ){
			finish();
		}
		
	}

	/**
	 * Check Login in Params
	 * @return boolean
	 */
	protected boolean checkLoginParams(){
		userNameValue = userName.getText().toString();
		passwordValue = password.getEditableText().toString();
		
		if( CheckTool.account(this, userNameValue) == false ) return false;
		else this.isPhone = CheckTool.lastAccountCheck();
		
		// The password is checked only after the account passes, so only one check at a time
		// fails.
		if( CheckTool.password(this, passwordValue) == false ) return false;
		
		return true;
	}

	/**
	 * 真的登入動作
	 * @return boolean
	 */
	protected boolean doLogin(){
		JSONObject requestJsonObject;
		
		try{
			requestJsonObject = new JSONObject();
			// For a phone input the body is {"type":"bind","phone":<input>,"pwd":<password>}; an
			// email input uses the "email" key instead.
			requestJsonObject.put("type" , "bind");
				
			/* 判斷登入是Phone還是Email */
			if( isPhone ) requestJsonObject.put("phone" , userNameValue);
			else requestJsonObject.put("email" , userNameValue);
			
			requestJsonObject.put("pwd" , passwordValue);
			
			/* 關閉寫入User Login Value */
			closeWriteUserLoginValue();
			// The base login runs between the close and open calls, so the write switch is off
			// only for this call; the user is stored later, through setUser, once verify succeeds.
			boolean success = super.doLogin(handlerMessage, requestJsonObject, HANDLER_SUCCESS, HANDLER_FAILED);
			/* 恢復寫入User Login Value */
			openWriteUserLoginValue();
			
			return success;

		}catch( JSONException e) { e.printStackTrace(); }

		return false;
	}
	
	protected Handler handlerMessage = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			/* Kiyu的登入Token 取得成功 */
			if( HANDLER_SUCCESS == msg.what ){
				new Thread(new Runnable(){
					@Override
					public void run(){
						try{
							// Read from the base class's static last response, which at this point
							// holds the login reply; a null or missing "token" ends the flow
							// without posting any message.
							verifyLoginUserData = KiyuBaseActitity.getLastResponseJsonObject();
							if( verifyLoginUserData.isNull("token") == false ){
								doVerify( verifyLoginUserData.getString("token") );
							}

						}catch( JSONException e) { e.printStackTrace(); }
					}
				}).start();
				
			}else if( HANDLER_VERIFY_SUCCESS == msg.what ){
				// The stored user is the login response saved above, so the app ends up signed in
				// to the existing account.
				kiyuSDK.setUser(verifyLoginUserData.toString());
				kiyuSDK.clearGhostUser();
				clearToAutoLogin();

			}else if( HANDLER_FAILED == msg.what ){
				waitingLoading.setVisibility(View.GONE);
				
				Toast.makeText(contentActitity, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Verify User to Ghost User
	 * @return boolean
	 */
	protected boolean doVerify(String kiyuToken){
		JSONObject requestJsonObject;
		
		try{
			requestJsonObject = new JSONObject();
			requestJsonObject.put("type" , "kiyu");
			requestJsonObject.put("kiyuToken" , kiyuToken);
			requestJsonObject.put("token" , this.userDAO.token);
			
			return super.doVerify(handlerMessage, requestJsonObject, HANDLER_VERIFY_SUCCESS, HANDLER_FAILED);

		}catch( JSONException e) { e.printStackTrace(); }

		return false;
	}


}
