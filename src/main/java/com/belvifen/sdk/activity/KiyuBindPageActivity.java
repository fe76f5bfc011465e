/*
 * Guest binding page with four choices: open the phone/email bind page, open the account bind
 * page, link a Facebook account, or skip. The Facebook path sets the lock and opens the Facebook
 * login; onActivityResult forwards the result to callbackManager, and onSuccess keeps the access
 * token and asks the Graph "me" endpoint for the user id. A worker thread then runs
 * doBindFacebook, which posts directly to the verify API. On success the handler runs
 * doLoginFacebook on another thread; HANDLER_FB_SUCCESS clears the guest user and shows the
 * auto-login page, while HANDLER_FAILED hides the spinner and shows the message.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 遊客綁定 看有按Facebook按鈕壹键綁定,爲了綁定到現有帳號，進行登入.
 */
public class KiyuBindPageActivity extends KiyuBaseActitity implements View.OnClickListener{
	private ImageButton skipBtn;
	private Button bindKiyuBtn, bindAccountBtn,bindFacebookBtn;
	
	private View waitingLoading;

	/* Handler 的What */
	private int HANDLER_SUCCESS = 100;
	/**
	 * Marks the login that follows a successful bind, as distinct from the bind itself.
	 */
	private int HANDLER_FB_SUCCESS = 101;
	private int HANDLER_FAILED = 200;
	
	/* Facebook Callback Manager */
	private CallbackManager callbackManager;
	
	/* 綁定FB用的 Facebook Token */
	private String facebookToken;
	private String facebookUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Facebook is initialised before CallbackManager and LoginManager are used below.
		FacebookSdk.sdkInitialize(getApplicationContext());
	
		setContentView(R.layout.activity_kiyu_bind_page);
		
		bindAccountBtn = findViewById(R.id.kiyu_bind_account_btn);
		bindAccountBtn.setOnClickListener(this);

		bindKiyuBtn = findViewById(R.id.kiyu_bind_kiyu_btn);
		bindKiyuBtn.setOnClickListener(this);
		
		waitingLoading =  findViewById(R.id.waitingLoading);

		skipBtn = findViewById(R.id.kiyu_bind_page_skip);
		skipBtn.setOnClickListener(this);
		
		//kiyu_bind_facebook_btn
		bindFacebookBtn = findViewById(R.id.kiyu_bind_facebook_btn);
		bindFacebookBtn.setOnClickListener(this);


		/**********************Facebook 登入初始設定*********************/
        callbackManager = CallbackManager.Factory.create();
        // Registered once per activity instance; callbacks fire only because onActivityResult
        // hands results to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

				@Override
				public void onSuccess(final LoginResult loginResult){
					AccessToken accessToken = loginResult.getAccessToken();
					
					kiyuSDK.log("FB onSuccess");
					
					facebookToken = accessToken.getToken();
					// Shown before the Graph call; it is hidden again only by HANDLER_FAILED.
					waitingLoading.setVisibility(View.VISIBLE);
					
					GraphRequest request = GraphRequest.newMeRequest( loginResult.getAccessToken() , new GraphRequest.GraphJSONObjectCallback(){
						public void onCompleted(JSONObject object, GraphResponse response){
							try{
								// "id" is the only field requested (see the parameters below) and
								// is sent as facebookUserId by both the bind and the login
								// request.
								facebookUserId = object.getString("id");

								/* 之前遊戲登入了，現在綁定FB帳號 */
								isLockRequset = true;
								
								new Thread(new Runnable(){
									@Override
									public void run(){
										doBindFacebook();

										isLockRequset = false;
									}
								}).start();

							}catch( JSONException e ) { e.printStackTrace(); }
						}
					});
					Bundle parameters = new Bundle();
					// Limits the Graph response to the id field.
					parameters.putString("fields", "id");
					request.setParameters(parameters);
					request.executeAsync();
				}

				@Override
				public void onCancel(){
					kiyuSDK.log("FB onCancel");
					// Releases the lock the Facebook button set, so the page accepts taps again.
					isLockRequset = false;
				}

				@Override
				public void onError(FacebookException error){
					kiyuSDK.log("FB onError:" + error.getMessage() );
					
					// For an authorization error while a Facebook token is still held, the SDK
					// logs out so the next attempt starts without it, and the user is told.
					if ( error instanceof FacebookAuthorizationException ) {
						if ( AccessToken.getCurrentAccessToken() != null ) {
							LoginManager.getInstance().logOut();
							
							Toast.makeText(contentActitity, KiyuMessageCode.COMMON_FB_LOGIN_DIFF_MSG, Toast.LENGTH_SHORT).show();
						}
					}
					
					// Every error, authorization or not, ends by releasing the lock.
					isLockRequset = false;
				}
			});
		/**********************Facebook 登入初始設定*********************/
	}

	@Override
	public void onClick(View v){
		/* 避免重複提交 */
		if( this.isLockRequset ) return;
		 	
		int id = v.getId();
		if( id == R.id.kiyu_bind_account_btn ){
			// This code makes the account bind page's back button finish with RESULT_OK and return
			// here instead of jumping to auto-login.
			kiyuSDK.showBindAccountPage(contentActitity, KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE);

		}else if( id == R.id.kiyu_bind_kiyu_btn ){
			kiyuSDK.showBindKiyuPage(contentActitity);

		}else if( id == R.id.kiyu_bind_facebook_btn ){
			/**********************Facebook 登入Dialog****************************/
			this.isLockRequset = true;
			// The lock stays set until onCancel, onError or the bind thread finishes.
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));			
			/**********************Facebook 登入Dialog****************************/

		}else if( id == R.id.kiyu_bind_page_skip ){
			kiyuSDK.log("遊客登入SKIP完成");
			// Skip keeps the guest user; only the Facebook success path calls clearGhostUser.
			this.clearToAutoLogin();
		}
		
	}

	/***
	 * 綁定Facebook用 不用按紐動作
	 * @return boolean
	 */
	public boolean doBindFacebook(){
		try{
			// Builds the full envelope itself instead of using the base doVerify: base data plus
			// "data" = {"type":"facebook","token":<guest
			// token>,"facebookToken":..,"facebookUserId":..}.
			JSONObject requestJsonObject = kiyuSDK.getRequestBaseData();

			JSONObject requestJsonDataObject = new JSONObject();
				
			requestJsonDataObject.put("type", "facebook");
			requestJsonDataObject.put("token", kiyuSDK.getUser().token );
			requestJsonDataObject.put("facebookToken", this.facebookToken);
			requestJsonDataObject.put("facebookUserId", this.facebookUserId);
		
			requestJsonObject.put("data", requestJsonDataObject);
	
			KiyuApiBaseData resultData = this.httpRequest.postJSON( KiyuConfig.CompositionUrl( KiyuConfig.VERIFY_API ) , requestJsonObject );
			// Both the transport flag and a VERIFY_SUCCESS code are required; anything else posts
			// HANDLER_FAILED with the server message.
			if( resultData.success == true && KiyuMessageCode.VERIFY_SUCCESS.equals( resultData.code ) == true ){
				kiyuSDK.log("綁定Facebook成功:" + resultData.result);
				sendHandlerMessage(handlerMessage, HANDLER_SUCCESS, resultData.message );
				
				return true;
				
			}else{
				sendHandlerMessage(handlerMessage, HANDLER_FAILED, resultData.message );
				kiyuSDK.log("綁定Facebook失敗:" + resultData.result );
			}			
		}catch( JSONException e){ e.printStackTrace(); }
		
		return false;
	}
	
	/**
	 * Signs in with the same Facebook token and id that were just bound, through the base login,
	 * and reports HANDLER_FB_SUCCESS.
	 */
	private boolean doLoginFacebook(){
		JSONObject requestJsonObject;
		try{
			requestJsonObject = new JSONObject();
			requestJsonObject.put("type" , "facebook");
			requestJsonObject.put("facebookToken" , this.facebookToken );
			requestJsonObject.put("facebookUserId" , this.facebookUserId );
			
			return super.doLogin(this.handlerMessage, requestJsonObject, HANDLER_FB_SUCCESS, HANDLER_FAILED);

		}catch( JSONException e) { e.printStackTrace(); }

		return false;
	}

	private Handler handlerMessage = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			/* Kiyu的登入綁定FB 取得成功 */
			if( msg.what == HANDLER_SUCCESS ){
				// The handler runs on the UI thread, so the login request is moved to a new
				// thread.
				new Thread(new Runnable(){
					@Override
					public void run(){
						doLoginFacebook();
					}
				}).start();
				
			}else if( msg.what == HANDLER_FB_SUCCESS ){
				kiyuSDK.log("遊客綁定Facebook後登入完成");
				kiyuSDK.clearGhostUser();
				clearToAutoLogin();
				
			}else if( msg.what == HANDLER_FAILED ){
				waitingLoading.setVisibility(View.GONE);
				Toast.makeText(contentActitity, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
			
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only Facebook request codes go to callbackManager; all other results are dropped here.
		if( FacebookSdk.isFacebookRequestCode(requestCode)){
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
