/*
 * Shows the remembered account and checks its saved token, either after a three-second countdown
 * or at once, depending on the status extra. The countdown is driven by handler messages that
 * repost themselves once per second. startLogin then runs doTokenCheck on a worker thread, and the
 * result comes back to the same handler as a success or failure code. Success either ends login
 * with loginCallback(0) or hands over to the ghost login page. An expired token sends the user
 * back to the login page, and any other failure reports loginCallback(1). Pressing the
 * change-account button cancels the countdown and opens the normal login page.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuUserDAO;

public class KiyuAutoLoginActivity extends KiyuBaseActitity implements View.OnClickListener {
    private String token = "";
    private String userAccountName = "";
    private int status = 0;
    private Button changeAccountLogin ;
    private TextView currentAccountText;
    /**
     * Seconds left in the countdown. Starting from 3, the button reads (3), (2) and (1) at
     * one-second steps. When the count reaches 0, the next tick calls startLogin, about three
     * seconds after the first tick.
     */
    private int delayCount = 3;
    private int HANDLER_SWITCH_ACCOUNT_CODE = 2;
    private int HANDLER_SUCCESS_CODE = 100;
    private int HANDLER_FAILED_CODE = 200;
    private View waitingLoading;
    private ImageView kiyu_loading_image;

    /**
     * All message codes arrive here: countdown ticks from this class, and success or failure codes
     * posted by doTokenCheck from the worker thread.
     */
    private Handler handlerMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_SWITCH_ACCOUNT_CODE) {
                // Each tick with time left updates the label, decrements the count and queues the
                // next tick one second later.
                if (delayCount > 0) {
                    changeAccountLogin.setText(contentActitity.getString(R.string.kiyu_autologin_change_account) + " ( " + delayCount + " ) ");
                    delayCount--;
                    Message message = new Message();
                    message.what = HANDLER_SWITCH_ACCOUNT_CODE;
                    message.obj = msg.obj;
                    handlerMessage.sendMessageDelayed(message, 1000);
                } else {
                    startLogin();
                }
            } else if (msg.what == HANDLER_SUCCESS_CODE) {
                kiyuSDK.log("自動登入頁面檢驗token成功:" + msg.obj);
                KiyuUserDAO userDAO = kiyuSDK.getUser();
                kiyuSDK.log("自動登入頁面檢驗userPower:" + userDAO.userPower);
                // Login ends here when this page was opened with AUTO_LOGIN_STOP or when the
                // stored user's userPower is "1". Otherwise the ghost login page takes over.
                if ((KiyuConfig.AUTO_LOGIN_STOP == status) || userDAO.userPower.equals("1")) {
                   waitingLoading.setVisibility(View.GONE);
                    kiyuSDK.clearActivity();
                    kiyuSDK.loginCallback(0);
                } else {
                    kiyuSDK.showGhostLoginPageByAutoLogin(contentActitity);
                }
            } else if (msg.what == HANDLER_FAILED_CODE) {
                kiyuSDK.log("自動登入頁面檢驗token失敗:" + msg.obj);
                Toast.makeText(contentActitity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                // The activity finishes first, then the stored error code decides the next step.
                // doTokenCheck calls setErrorCode before posting the failure message, so the value
                // is current here.
                finish();

                // An expired token clears the stored user and reopens the login page without
                // calling loginCallback. Every other failure reports loginCallback(1).
                if (KiyuMessageCode.COMMON_TOKEN_OVER_EXPIRED.equals(KiyuAutoLoginActivity.this.getErrorCode())) {
                    kiyuSDK.clearUser();
                    kiyuSDK.showLoginPage(contentActitity);
                } else {
                    kiyuSDK.loginCallback(1);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_auto_login);

        // The launching intent must carry a token, a userAccountName and an int status; an absent
        // status reads as 0.
        Bundle bd = getIntent().getExtras();
        token = bd.getString("token");
        userAccountName = bd.getString("userAccountName");
        status = bd.getInt("status");

        currentAccountText = findViewById(R.id.kiyu_current_account);
        currentAccountText.setText(userAccountName);

        //動畫效果
        kiyu_loading_image = findViewById(R.id.kiyu_loading_image);        //如果沒有加這個動畫不會 跑動
        final AnimationDrawable animationDrawable = (AnimationDrawable) kiyu_loading_image.getBackground();              //動畫control
        animationDrawable.start();

        changeAccountLogin = findViewById(R.id.kiyu_change_account);
        changeAccountLogin.setOnClickListener(this);

        waitingLoading = findViewById(R.id.waitingLoading);


        // Only AUTO_LOGIN_START shows the countdown. Any other status, including AUTO_LOGIN_STOP,
        // checks the token immediately.
        if (KiyuConfig.AUTO_LOGIN_START == status) {
            sendHandlerMessage(handlerMessage, HANDLER_SWITCH_ACCOUNT_CODE, userAccountName);
        } else {
            startLogin();
        }
        kiyuSDK.log("Start自動登入頁面");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.kiyu_change_account) {
            // Removing pending ticks stops the countdown from later calling startLogin for the
            // account being abandoned.
            handlerMessage.removeMessages(HANDLER_SWITCH_ACCOUNT_CODE);
            finish();
            kiyuSDK.showLoginPage(KiyuAutoLoginActivity.this);
        }
    }

    private void startLogin() {
        // The switch button is disabled and hidden once the check starts, so the user cannot
        // change account halfway.
        changeAccountLogin.setEnabled(false);
        changeAccountLogin.setVisibility(View.GONE);
        waitingLoading.setVisibility(View.VISIBLE);

        // Drops any queued countdown tick, so the check starts only once.
        handlerMessage.removeMessages(HANDLER_SWITCH_ACCOUNT_CODE);
        kiyuSDK.log("自動登入頁面倒數完畢開始登入");
        // The token check runs off the main thread, and its outcome reaches handlerMessage as
        // HANDLER_SUCCESS_CODE or HANDLER_FAILED_CODE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doTokenCheck(handlerMessage, token, HANDLER_SUCCESS_CODE, HANDLER_FAILED_CODE);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the ghost-login request ends login here with loginCallback(0);
        // other results are ignored.
        if (requestCode == KiyuConfig.AUTO_LOGIN_WITH_GHOST_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                kiyuSDK.clearActivity();
                kiyuSDK.loginCallback(0);
                kiyuSDK.log("透過綁定通知KiyuLoginGhostActivity回來, 結束登入處理");
            }
        }
    }
}
