/*
 * Runs the phone verification-code screen shared by the register, bind and forgotten-password
 * flows. onCreate reads the phone number and flow status from the intent extras and starts a
 * one-second countdown on handlerMessage; when the countdown reaches zero, the retry control
 * replaces it. The check and retry clicks set STATUS_ACTION_CODE and run doRegister on a new
 * thread. doRegister posts the last request JSON, with the code filled in, to the endpoint chosen
 * by status and reports back through handlerMessage. The handler runs on the main thread: it
 * toggles the spinner, shows toasts, restarts the countdown after a resend, or moves on after a
 * verified code.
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
import android.widget.TextView;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.entity.KiyuUserDAO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 註冊手機頁面
 */
public class KiyuRegisterPhoneActivity extends KiyuBaseActitity implements View.OnClickListener  {

    private TextView registerPhoneMsgTitle;
    private TextView registerPhoneMsg;
    private TextView registerPhoneCountDown;
    private TextView registerPhoneCountDownMsg;

    private TextView registerRetryVerifyCodeBtn;
    private Button registerPhoneCheckBtn;
    private ImageButton registerPhoneBackBtn;
    private EditText verifyCodeText;

    //轉圈圈...
    private View waitingLoading;

    /**
     * Countdown length used whenever a resend restarts the timer; the first countdown after
     * onCreate starts from delayCount's initial 60 instead.
     */
    private int delayCountDefault = KiyuConfig.VERIFY_CODE_DELAY_S;
    /**
     * Seconds left in the current countdown, decremented once per HANDLER_COUNT_DOWN tick.
     */
    private int delayCount = 60;

    /**
     * Message what codes dispatched in handlerMessage; they are only compared with each other, so
     * they just need to be distinct.
     */
    private int HANDLER_SUCCESS_CODE = 100;
    private int HANDLER_FAILED_CODE =200;
    private int HANDLER_COUNT_DOWN = 101;
    private int HANDLER_RETRY_CODE  = 102;
    private int HANDLER_VERIFY_CODE = 103;

    //辨識發api 重送驗證碼OR發驗證碼
    private int STATUS_ACTION_CODE = 0;

    //register OR bind OR forget
    private int status = 0;

    /**
     * Keeps VERIFY_GHOST_BIND_FORGET after onCreate folds it into VERIFY_FORGET, so back
     * navigation and the change-password page can still tell that case apart; it stays 0 for every
     * other status.
     */
    private int statusReally = 0;

    private String userPhone;

    /**
     * Set on the UI thread by checkRegisterParams and read later by doRegister on the worker
     * thread.
     */
    private String verifyCode;

    /**
     * Filled by doRegister from a successful forget-flow code submission, then handed to the
     * change-password web page.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_register_phone);

        // The extras are used without a null check, so the starting intent must carry a bundle
        // with userPhone and status.
        Bundle bundle = this.getIntent().getExtras();
        userPhone = bundle.getString("userPhone");
        status =  bundle.getInt("status");

        if(status == KiyuConfig.VERIFY_GHOST_BIND_FORGET){
            status =  KiyuConfig.VERIFY_FORGET;
            statusReally = KiyuConfig.VERIFY_GHOST_BIND_FORGET;
        }

        registerPhoneMsg = findViewById(R.id.kiyu_register_phone_msg_text);
        registerPhoneMsg.setText(userPhone);

        registerPhoneBackBtn = findViewById(R.id.kiyu_register_phone_back_btn);
        registerPhoneBackBtn.setOnClickListener(this);

        registerPhoneCheckBtn = findViewById(R.id.kiyu_register_phone_check_btn);
        registerPhoneCheckBtn.setOnClickListener(this);

        registerRetryVerifyCodeBtn = findViewById(R.id.kiyu_register_phone_msg_retry);
        registerRetryVerifyCodeBtn.setOnClickListener(this);

        registerPhoneCountDown   = findViewById(R.id.kiyu_register_phone_countdown);
        registerPhoneCountDownMsg   = findViewById(R.id.kiyu_register_email_countdown_msg);

        verifyCodeText = findViewById(R.id.kiyu_register_phone_verify_code);
        waitingLoading = findViewById(R.id.waitingLoading);

        // Starts the first countdown at once; each tick queues the next one a second later.
        sendHandlerMessage(handlerMessage,HANDLER_COUNT_DOWN);
        kiyuSDK.log("Start註冊Phone驗證頁面:");

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kiyu_register_phone_back_btn) {
            // Drops queued ticks so the handler stops updating this screen's views once the user
            // leaves.
            handlerMessage.removeMessages(HANDLER_COUNT_DOWN);
            if(status == KiyuConfig.VERIFY_REGISTER){
                finish();
            }
            else if(status == KiyuConfig.VERIFY_BIND){
                kiyuSDK.clearActivity();
                kiyuSDK.showAutoLoginPage(this,KiyuConfig.AUTO_LOGIN_STOP);
            }
            else if(status == KiyuConfig.VERIFY_FORGET){
                // The forget flow returns to either the bind-existing-account screen or the login
                // page, depending on statusReally.
                backSourcePageByForget();
            }
        } else if (id == R.id.kiyu_register_phone_check_btn) {
                //註冊處理
                if(checkRegisterParams()){
                    waitingLoading.setVisibility(View.VISIBLE);
                    // Code 2 means submit the typed code; doRegister and the success handler both
                    // branch on this value.
                    STATUS_ACTION_CODE = 2;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doRegister();
                        }
                    }).start();
                }

        } else if (id == R.id.kiyu_register_phone_msg_retry) {
                //手機重送驗證碼處理
                waitingLoading.setVisibility(View.VISIBLE);
                // Code 1 means resend: doRegister sends an empty code, and success restarts the
                // countdown instead of navigating.
                STATUS_ACTION_CODE = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doRegister();
                    }
                }).start();
        }
    }

    /**
     * 檢查註冊串數的有效性
     */
    protected boolean checkRegisterParams(){

        // Only emptiness is checked here; the code's format is left for the server to judge.
        verifyCode = verifyCodeText.getEditableText().toString();
        if(TextUtils.isEmpty(verifyCode)){
            Toast.makeText(this, KiyuMessageCode.LOGIN_VERIFY_ERROR_MSG, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 註冊相關 逇動作 (會被獨立thread執行)
     */
    protected boolean doRegister(){

        try{

            // Reuses the most recently sent request body and rewrites only data.code, so the other
            // fields must already hold what the opening screen sent.
            JSONObject requestJsonObject = KiyuBaseActitity.getLastRequestJsonObject();
            JSONObject data = requestJsonObject.getJSONObject("data");

            if(STATUS_ACTION_CODE == 2){
                data.put("code", verifyCode);
            }
            else {
                data.put("code", "");
            }

            String resultCode = "";
            String apiUrl = "";
            // status picks both the endpoint and the result code that counts as success; a reply
            // with success true but any other code takes the failure branch.
            if(status == KiyuConfig.VERIFY_REGISTER){
                apiUrl = KiyuConfig.CompositionUrl(KiyuConfig.REGISTER_API);
                resultCode = KiyuMessageCode.REGISTER_SUCCESS;
            }
            else if(status == KiyuConfig.VERIFY_BIND){
                apiUrl = KiyuConfig.CompositionUrl(KiyuConfig.VERIFY_API);
                resultCode = KiyuMessageCode.VERIFY_SUCCESS;
            }
            else if(status == KiyuConfig.VERIFY_FORGET){
                apiUrl = KiyuConfig.CompositionUrl(KiyuConfig.FORGET_API);
                resultCode = KiyuMessageCode.FORGET_SUCCESS;
            }

            requestJsonObject.put("data",data);
            KiyuApiBaseData apiBaseData = httpRequest.postJSON(apiUrl,requestJsonObject);

            if( apiBaseData.success && resultCode.equals(apiBaseData.code )){

                kiyuSDK.log(STATUS_ACTION_CODE+"手機註冊成功:"+apiBaseData.result);

                if(STATUS_ACTION_CODE == 2){
                    if(status == KiyuConfig.VERIFY_BIND){
                        KiyuUserDAO kiyuUserDAO = kiyuSDK.getUser();
                        // In the bind flow, a verified code stores the phone on the SDK's user
                        // record.
                        kiyuUserDAO.userPhone = userPhone;
                        kiyuSDK.setUser(kiyuUserDAO);
                    }
                    else if(status == KiyuConfig.VERIFY_FORGET){
                        try {
                            // In the forget flow, the response JSON must contain url, which the
                            // VERIFY step opens later.
                            JSONObject result = new JSONObject(apiBaseData.jsonDataString);
                            url = result.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                // Stops the countdown before reporting success; for a resend, HANDLER_RETRY_CODE
                // restarts it 1500 ms later.
                handlerMessage.removeMessages(HANDLER_COUNT_DOWN);
                sendHandlerMessage(handlerMessage,HANDLER_SUCCESS_CODE, apiBaseData.message);
                return true;
            }
            else{

                // On failure the countdown keeps running, so the user can still retry once it
                // ends.
                sendHandlerMessage(handlerMessage,HANDLER_FAILED_CODE, apiBaseData.message);
                kiyuSDK.log(STATUS_ACTION_CODE+"手機註冊失敗:"+apiBaseData.result);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 倒數與重送
     */
    private Handler handlerMessage =  new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // For example, with delayCount 60 the label shows 59, delayCount becomes 59, and the
            // next tick is queued. When a tick finds delayCount at 0, ticking stops and the retry
            // control appears, so the label counts 59 down to 0.
            if(msg.what  == HANDLER_COUNT_DOWN){

                if(delayCount > 0){
                    registerPhoneCountDown.setText(String.valueOf(delayCount-1));
                    delayCount --;

                    Message message = new Message();
                    message.what = HANDLER_COUNT_DOWN;
                    handlerMessage.sendMessageDelayed(message, 1000);
                }
                else{
                    handlerMessage.removeMessages(HANDLER_COUNT_DOWN);
                    showRetryContentArea(true);
                }
            }
            else if(msg.what  == HANDLER_RETRY_CODE){
                //step1 轉圈圈停止
                //step2 顯示倒數
                //step3 重新開始倒數

                waitingLoading.setVisibility(View.GONE);
                // Hides retry and shows the countdown again, resets delayCount to the default and
                // ticks at once, so a resend gives a full new wait.
                showRetryContentArea(false);
                delayCount  = delayCountDefault;

                Message message = new Message();
                message.what = HANDLER_COUNT_DOWN;
                handlerMessage.sendMessage(message);
            }
            else if(msg.what  == HANDLER_VERIFY_CODE){
                if(status == KiyuConfig.VERIFY_REGISTER) {
                    //手機要完成註冊
                    KiyuRegisterPhoneActivity.this.finish();
                    // After a verified registration, this screen closes and the login page opens.
                    KiyuBaseActitity.kiyuSDK.showLoginPage(KiyuRegisterPhoneActivity.this.contentActitity);
                }
                else if(status == KiyuConfig.VERIFY_BIND){
                    //鬼用戶綁定 手機要完成註冊
                    KiyuBaseActitity.kiyuSDK.clearActivity();
                    // In the bind flow, the activity stack is cleared and auto-login is shown
                    // stopped, the same as the back button's bind branch.
                    KiyuBaseActitity.kiyuSDK.showAutoLoginPage(KiyuRegisterPhoneActivity.this.contentActitity,KiyuConfig.AUTO_LOGIN_STOP);
                }
                else if(status == KiyuConfig.VERIFY_FORGET) {
                    //忘記密碼功能送出簡訊 要導向Web 設定頁面
                    KiyuBaseActitity.kiyuSDK.showChangePasswordWebPage(KiyuRegisterPhoneActivity.this.contentActitity,url,statusReally);

                }
            }
            else if(msg.what  == HANDLER_SUCCESS_CODE){
                // Both success branches show the server message and wait 1500 ms before sending
                // the follow-up message.
                if (STATUS_ACTION_CODE == 1){
                    Toast.makeText(KiyuRegisterPhoneActivity.this.contentActitity, (String)msg.obj, Toast.LENGTH_SHORT).show();

                    Message message = new Message();
                    message.what = HANDLER_RETRY_CODE;
                    handlerMessage.sendMessageDelayed(message, 1500);
                }
                else if (STATUS_ACTION_CODE == 2){
                    Toast.makeText(KiyuRegisterPhoneActivity.this.contentActitity, (String)msg.obj, Toast.LENGTH_SHORT).show();
                    Message message = new Message();
                    message.what = HANDLER_VERIFY_CODE;
                    handlerMessage.sendMessageDelayed(message, 1500);
                }
            }
            else if(msg.what  == HANDLER_FAILED_CODE){
                // Failure only hides the spinner and shows the server message; the countdown or
                // retry state is left as it was.
                waitingLoading.setVisibility(View.GONE);
                Toast.makeText(KiyuRegisterPhoneActivity.this.contentActitity, (String)msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * True swaps the countdown label and its caption for the retry control; false does the
     * reverse.
     */
    private void showRetryContentArea(boolean display){

        if(display){
            registerRetryVerifyCodeBtn.setVisibility(View.VISIBLE);
            registerPhoneCountDown.setVisibility(View.GONE);
            registerPhoneCountDownMsg.setVisibility(View.GONE);

        }
        else{
            registerRetryVerifyCodeBtn.setVisibility(View.GONE);
            registerPhoneCountDown.setVisibility(View.VISIBLE);
            registerPhoneCountDownMsg.setVisibility(View.VISIBLE);
        }
    }

    private void backSourcePageByForget(){

        // Only the ghost-bind variant goes back to the bind-existing-account screen; a plain
        // forget flow clears the stack and opens login.
        if(statusReally == KiyuConfig.VERIFY_GHOST_BIND_FORGET){
            kiyuSDK.doCloseBackActivity(this, KiyuBindExistAccountActivity.class);
        }
        else{
            kiyuSDK.clearActivity();
            kiyuSDK.showLoginPage(this);
        }
    }

}
