/*
 * Entry screen of the SDK login flow, offering register, account login, guest and Facebook
 * sign-in, plus a hidden debug switch on the logo. Guest and Facebook taps first open an agreement
 * page, and its result comes back through onActivityResult, which starts the guest page or a
 * Facebook login. A Facebook success fetches the user id with a Graph request, then a worker
 * thread calls doLogin, whose outcome reaches handlerMessage on the main thread as HANDLER_SUCCESS
 * or HANDLER_FAILED. isLockRequset is set from the Facebook success until the worker, onCancel or
 * onError clears it.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.belvifen.sdk.utility.HttpRequest;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuMainPage extends KiyuBaseActitity implements
		View.OnClickListener {

	/**
	 * Button-註冊帳號
	 */
	private Button registerBtn;

	/**
	 * Button-登入帳號
	 */
	private Button loginBtn;

	/**
	 * Facebook-LoginBtn
	 */
	private ImageView loginFacebookBtn;

	/**
	 * Ghost-LoginBtn
	 */
	private ImageView loginGhostBtn;

	/**
	 * 關閉按鈕
	 */
	private ImageButton loginCloseBtn;

	/**
	 * facebook-token取得後，登入時要用的參數
	 */
	private String facebookToken;
	/**
	 * Filled by the Graph callback before doLogin runs, and sent alongside facebookToken.
	 */
	private String facebookUserId;
	/**
	 * Sent as "type" by doLogin; it is set on the worker thread just before that call.
	 */
	private String loginType;
	private String FACEBOOK_TYPE = "facebook";

	/**
	 * setting,SDK的logo
	 */
	private ImageView mainBtn;

	/**
	 * Loading,加載
	 */
	private View waitingLoading;

	/**
	 * facebookCallback
	 */
	private CallbackManager callbackManager;

	/**
	 * HANDLER常數
	 */
	private int HANDLER_SUCCESS = 100;

	/**
	 * HANDLER常數
	 */
	private int HANDLER_FAILED = 200;

	/**
	 * setting點擊計數，用來開啟Debug/Dev模式
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the layout and before CallbackManager and LoginManager are used
		// below.
		FacebookSdk.sdkInitialize(getApplicationContext());
		openKeyCodeBack();
		setContentView(R.layout.activity_kiyu_main_page);

		loginCloseBtn = findViewById(R.id.kiyu_login_close);
		loginCloseBtn.setOnClickListener(this);

		mainBtn = findViewById(R.id.kiyu_main_open);
		mainBtn.setOnClickListener(this);

		waitingLoading = findViewById(R.id.waitingLoading);

		registerBtn = findViewById(R.id.kiyu_main_register_btn);
		registerBtn.setOnClickListener(this);

		loginBtn = findViewById(R.id.kiyu_main_login_btn);
		loginBtn.setOnClickListener(this);

		loginFacebookBtn = findViewById(R.id.kiyu_login_facebook_btn);
		loginFacebookBtn.setOnClickListener(this);

		loginGhostBtn = findViewById(R.id.kiyu_login_ghost_btn);
		loginGhostBtn.setOnClickListener(this);

		// callbackManager only receives the Facebook activity result that onActivityResult
		// forwards; without that forwarding none of the callbacks below fire.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult result) {
						final AccessToken accessToken = result
								.getAccessToken();

						KiyuBaseActitity.kiyuSDK.log("FB onSuccess"
								+ accessToken.getToken());

						/** 拿到FB的TOKEN */
						facebookToken = accessToken.getToken();

						// Marks a request in progress and shows the spinner while the id is
						// fetched and the server login runs.
						isLockRequset = true;
						waitingLoading.setVisibility(View.VISIBLE);
						// 有了token之後，再拿ID
						GraphRequest request = GraphRequest.newMeRequest(
								result.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject me,
															GraphResponse response) {
										try {
											// Only the id field is requested (see the parameters
											// below); if it is missing, the JSONException is
											// printed and no login starts.
											facebookUserId = me.getString("id");

											isLockRequset = true;
											// doLogin runs off the main thread, and its result
											// comes back through handlerMessage; the lock is
											// released whatever doLogin returns.
											new Thread(new Runnable() {
												@Override
												public void run() {
													loginType = FACEBOOK_TYPE;
													doLogin();
													isLockRequset = false;
												}
											}).start();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

								});
						Bundle parameters = new Bundle();
						// 「id」為必抓資訊，這裡僅列出屬於public_profile的部分
						parameters.putString("fields", "id");
						request.setParameters(parameters);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						KiyuBaseActitity.kiyuSDK.log("FB onCancel");
						isLockRequset = false;
					}

					@Override
					public void onError(FacebookException e) {
						KiyuBaseActitity.kiyuSDK.log("FB onError:"
								+ e.getMessage());

						// An authorization error while a token is cached logs that session out and
						// shows a toast, so the next tap begins a new Facebook login.
						if (e instanceof FacebookAuthorizationException) {
							if (AccessToken.getCurrentAccessToken() != null) {
								LoginManager.getInstance().logOut();

								Toast.makeText(contentActitity,
										KiyuMessageCode.COMMON_FB_LOGIN_DIFF_MSG,
										Toast.LENGTH_SHORT).show();
							}
						}
						isLockRequset = false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		int buttonID = v.getId();
		if (buttonID == R.id.kiyu_login_close) {
			finish();
		} else if (buttonID == R.id.kiyu_main_register_btn) {
			kiyuSDK.showRegister(this);
		} else if (buttonID == R.id.kiyu_main_login_btn) {
			kiyuSDK.showLoginPage(this);
		} else if (buttonID == R.id.kiyu_login_ghost_btn) {
			kiyuSDK.showCheckAreementPage(this,
					KiyuConfig.AREEMENT_WITH_GHOST_REQUEST_CODE);
		} else if (buttonID == R.id.kiyu_login_facebook_btn) {
			kiyuSDK.showCheckAreementPage(this,
					KiyuConfig.AREEMENT_WITH_FACEBOOK_REQUEST_CODE);
		} else if (buttonID == R.id.kiyu_main_open) {
			// count only grows, so the 10th tap turns on debug for both KiyuConfig and
			// HttpRequest, the 15th turns on dev, and every other tap, including all after the
			// 15th, does nothing.
			count++;

			if (count == 10) {
				KiyuConfig.isDebug = true;
				HttpRequest.isDebug = true;
				Toast.makeText(this, "Debug模式已開啟", Toast.LENGTH_SHORT).show();
			} else if (count == 15) {
				KiyuConfig.isDev = true;
				Toast.makeText(this, "Dev模式已開啟", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds {type} plus facebookToken and facebookUserId for the Facebook type, and hands it to
	 * the inherited doLogin with this page's handler and codes; a JSON error returns false and
	 * nothing is sent.
	 */
	protected boolean doLogin() {
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("type", loginType);

			// Facebook 需額外塞入參數
			if (loginType.equals(FACEBOOK_TYPE)) {
				jsonParam.put("facebookToken", facebookToken);
				jsonParam.put("facebookUserId", facebookUserId);
			}

			return doLogin(handlerMessage, jsonParam, HANDLER_SUCCESS,
					HANDLER_FAILED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * HandlerMessage
	 */
	protected Handler handlerMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Built at field initialisation with the no-argument constructor on the main thread,
			// so messages posted from the worker are handled on the UI thread. Success clears the
			// temp user key and opens the auto-login page with AUTO_LOGIN_STOP. Failure hides the
			// spinner and shows msg.obj, which must be a String.
			if (HANDLER_SUCCESS == msg.what) {
				// 登入成功、清tmp
				kiyuSDK.setTemp(kiyuSDK.tempUserKey, "");

				// 開啟自動登入頁面
				kiyuSDK.showAutoLoginPage(contentActitity, KiyuConfig.AUTO_LOGIN_STOP);
			} else if (HANDLER_FAILED == msg.what) {
				waitingLoading.setVisibility(View.GONE);

				Toast.makeText(contentActitity, (String) msg.obj,
						Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Agreement codes are matched first, so only a code equal to neither reaches the Facebook
		// branch; the agreement codes must therefore not coincide with Facebook request codes.
		if (requestCode == KiyuConfig.AREEMENT_WITH_FACEBOOK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A RESULT_OK intent is expected to carry an "agree" boolean; a refusal does
				// nothing and leaves the user on this page.
				boolean isAgree = intent.getExtras().getBoolean("agree");
				if (isAgree) {
					/** 登入FB取得Token */
					LoginManager.getInstance().logInWithReadPermissions(this,
							Arrays.asList("public_profile", "email"));
				}
			}
		} else if (requestCode == KiyuConfig.AREEMENT_WITH_GHOST_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				boolean isAgree = intent.getExtras().getBoolean("agree");
				if (isAgree) {
					// 開啟遊客頁面
					kiyuSDK.showGhostLoginPage(this);
				}
			}
		} else if (FacebookSdk.isFacebookRequestCode(requestCode)) {// Facebook
			// Forwarding the login result here is what triggers onSuccess, onCancel or onError
			// above.
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}

	}
}
