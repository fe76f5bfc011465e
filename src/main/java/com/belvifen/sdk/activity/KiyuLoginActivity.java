/*
 * Email or phone login screen. A tap on login validates the fields on the UI thread, locks further
 * clicks and shows a spinner. A worker thread then builds the request in doLogin and passes it to
 * the inherited doLogin with codes 100 and 200. Results come back through handlerMessage on the
 * main thread: success saves the user name and opens the auto-login page, and failure hides the
 * spinner and toasts the message. The screen also pre-fills the last saved name and offers back,
 * password reveal and change-password actions.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuUserDAO;
import com.belvifen.sdk.utility.CheckTool;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuLoginActivity extends KiyuBaseActitity implements View.OnClickListener {

    private AutoCompleteTextView userName;
    private EditText password;
    private Button loginBtn;
    private Button changePasswordBtn;
    private ImageView LoginEye;
    private ImageButton loginBackBtn;
    private View waitingLoading;

    private String userNameValue;
    private String passwordValue;
    /**
     * True while the password is masked; the eye button flips it.
     */
    private boolean passwordType = true;
    /**
     * Set by checkLoginParams and read by doLogin to choose between the "phone" and "email" keys.
     */
    private boolean isPhone = false;
    private String loginType;
    private String NORMAL_TYPE = "normal";


    /**
     * Message codes handed to the inherited doLogin and matched in handlerMessage, so the two
     * values must stay distinct.
     */
    private int HANDLER_SUCCESS = 100;
    private int HANDLER_FAILED = 200;

    /**
     * Created during construction on the main thread, so handleMessage runs there even though
     * doLogin is called from a worker thread. This is what makes the view and Toast calls inside
     * it valid.
     */
    protected Handler handlerMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 成功
            if (HANDLER_SUCCESS == msg.what) {
                // The user name from this attempt is stored under tempUserKey, and onCreate reads
                // it back to pre-fill the field next time.
                finish();

                // 保留使用者帳號
                kiyuSDK.setTemp(kiyuSDK.tempUserKey,userNameValue);

                // 登入成功：關閉 Activity，前往自動登入頁
                kiyuSDK.showAutoLoginPage(contentActitity, KiyuConfig.AUTO_LOGIN_STOP);
            }
            // 失敗
            else if (HANDLER_FAILED == msg.what) {
                waitingLoading.setVisibility(View.GONE);
                // ================ 【後端驗證錯誤】 ================
                String message = (String) msg.obj;
                Toast.makeText(contentActitity, message, Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_login);
        openKeyCodeBack();

        userName = this.findViewById(R.id.kiyu_login_username);
        password = this.findViewById(R.id.kiyu_login_password);

        //已暫存使用者名稱
        String temp = kiyuSDK.getTemp(kiyuSDK.tempUserKey);
        // When an earlier login saved a name, focus moves to the password field so the user only
        // has to type the password.
        if (!TextUtils.isEmpty(temp))
        {
            userName.setText(temp);
            userName.clearFocus();
            password.requestFocus();
        }

        loginBtn = findViewById(R.id.kiyu_login_btn);
        loginBtn.setOnClickListener(this);

        loginBackBtn = findViewById(R.id.game_login_back);
        loginBackBtn.setOnClickListener(this);

        LoginEye = findViewById(R.id.kiyu_login_eye);
        LoginEye.setOnClickListener(this);

        changePasswordBtn = findViewById(R.id.login_changepassword_btn);
        changePasswordBtn.setOnClickListener(this);


        waitingLoading = this.findViewById(R.id.waitingLoading);


        KiyuUserDAO user = kiyuSDK.getUser();
        // Logs only whether a token is present, never its value.
        kiyuSDK.log("Start目前使用者資料:" + (user.token != null && !user.token.isEmpty() ? "token set" : "no token"));
    }

    @Override
    public void onClick(View view) {
        // 開鎖後才能按
        if (isLockRequset)
            return;

        int id = view.getId();
        if (id == R.id.kiyu_login_btn) {
            // =================== 【會員登入字串驗證】 ===================
            boolean check = this.checkLoginParams();
            if (check) {
                // 關鎖 與 打開等待圖示
                isLockRequset = true;
                waitingLoading.setVisibility(View.VISIBLE);

                // 連線中...
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginType = NORMAL_TYPE;
                        // =================== 【一般登入】 ===================
                        doLogin();
                        // =================== 【開鎖】 ===================
                        isLockRequset = false;
                    }
                }).start();
            }
        }
        else if (id == R.id.game_login_back) {
            finish();
            kiyuSDK.showMainPage(this);
        }
        else if (id == R.id.kiyu_login_facebook_btn) {
            kiyuSDK.showCheckAreementPage(this, KiyuConfig.AREEMENT_WITH_FACEBOOK_REQUEST_CODE);
        }
        else if (id == R.id.login_changepassword_btn) {
            kiyuSDK.showChangePasswordPage(this);
        }
        else if (id == R.id.kiyu_login_eye) {
            // After the transformation changes, the selection is moved back to the end of the text
            // so the cursor stays at the end.
            if (passwordType) {
                LoginEye.setBackgroundResource(R.drawable.iqiyi_password_eyes_opened);
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordType = false;
                Editable editable = password.getEditableText();
                Selection.setSelection(editable, editable.length());
            }
            else {
                LoginEye.setBackgroundResource(R.drawable.iqiyi_password_eyes);
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordType = true;
                Editable editable = password.getEditableText();
                Selection.setSelection(editable, editable.length());
            }
        }
    }

    /**
     * 一般登入：檢查使用者帳號、密碼字串
     */
    protected boolean checkLoginParams()
    {
        // 帳號
        userNameValue = userName.getText().toString();
        // 密碼
        passwordValue = password.getEditableText().toString();

        boolean checkAccount = CheckTool.account(this, userNameValue);
        if (!checkAccount) {
            return false;
        }

        // Read only after the account check passes; it decides whether doLogin sends the name as a
        // phone number or an email.
        isPhone = CheckTool.lastAccountCheck();
        boolean checkPassword = CheckTool.password(this, passwordValue);
        if (!checkPassword) {
            return false;
        }

        return true;
    }

    /**
     * 一般登入
     */
    protected boolean doLogin() {
        try {
            // Builds, for example, {"type":"normal","email":name,"pwd":password}, using "phone"
            // instead of "email" when isPhone is set. On a JSONException the method returns false
            // without calling the inherited doLogin.
            JSONObject data = new JSONObject();
            // 重點：String loginType 必須設定的。預設是一般登入 = normal。
            data.put("type", loginType);
            if (isPhone) {
                data.put("phone", userNameValue);
            }
            else {
                data.put("email", userNameValue);
            }
            data.put("pwd", passwordValue);
            // 打API
            return super.doLogin(handlerMessage, data, HANDLER_SUCCESS, HANDLER_FAILED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 註冊同意: ghost
        if (requestCode == KiyuConfig.AREEMENT_WITH_GHOST_REQUEST_CODE && resultCode == RESULT_OK) {
            // Reads the "agree" boolean set by KiyuCheckAreementActivity. The ghost login page
            // opens only when it is true; other request codes or results are ignored.
            Bundle extras = data.getExtras();
            boolean agree = extras.getBoolean("agree");
            // 同意
            if (agree) {
                kiyuSDK.showGhostLoginPage(this);
            }
        }
    }
}
