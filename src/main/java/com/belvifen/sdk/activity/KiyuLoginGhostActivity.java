/*
 * Guest (ghost) login screen. Unless it is started with isAutoLogin 1, onCreate registers a guest
 * on a worker thread: doRegisterGhost posts to the register API only when no ghost id is stored,
 * saves the returned id and reports through handlerMessage. The bind and skip buttons then log in
 * with that id through doLoginGhost, and the outcome picks the next page. In auto-login mode the
 * buttons instead open the bind page for a retry result or end this screen with RESULT_OK.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuLoginGhostActivity extends KiyuBaseActitity implements View.OnClickListener {

    /**
     * Read from the "isAutoLogin" extra. With 1, registration is skipped and both buttons act
     * locally; any other value runs the network flows.
     */
    private int isAutoLogin;    // 0:正常登入 1:自動登入
    private Button bindBtn;
    private ImageButton skipBtn;
    private View waitingLoading;

    /**
     * Codes sent from the worker threads and dispatched in handlerMessage. Each login mode has its
     * own success code (skip reports 102, bind 103), while every failure uses 200.
     */
    private int HANDLER_SUCCESS = 100;      // 之前註冊成功
    private int HANDLER_LOGIN = 101;        // 新註冊成功
    private int HANDLER_SKIP = 102;         // skip 成功
    private int HANDLER_BIND = 103;         // 綁定帳號 成功
    private int HANDLER_FAILED = 200;


    /**
     * Created on the main thread, so handleMessage runs there and can update views with results
     * from the worker threads.
     */
    protected Handler handlerMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (HANDLER_SUCCESS == msg.what) {
                // 之前已註冊成功
            }
            else if (HANDLER_FAILED == msg.what) {
                // 遊客帳號不存在, 需要重新註冊
                if(KiyuMessageCode.COMMON_GHOST_EXCEPTION.equals(getErrorCode())){
                    kiyuSDK.showErrorPage(contentActitity);
                }
                 else{
                     // 註冊錯誤
                     waitingLoading.setVisibility(View.GONE);
                     // ================ 【後端驗證錯誤】 ================
                     String message = (String) msg.obj;
                     Toast.makeText(contentActitity, message, Toast.LENGTH_SHORT).show();
                 }
            }
            else if (HANDLER_LOGIN == msg.what) {
                //做loading UI 消除
                waitingLoading.setVisibility(View.GONE);
                // 註冊新遊客帳號
                kiyuSDK.log("遊客註冊完成");
            }
            // 執行登入
            else if (HANDLER_SKIP == msg.what) {
                // Both login outcomes clear the SDK's activities before opening the next page:
                // skip leads to auto-login, and bind leads to the bind page with
                // BIND_GHOST_REQUEST_CODE.
                kiyuSDK.clearActivity();
                kiyuSDK.log("遊客登入SKIP完成");
                kiyuSDK.showAutoLoginPage(contentActitity, KiyuConfig.AUTO_LOGIN_STOP);
            }
            else if (HANDLER_BIND == msg.what) {
                kiyuSDK.clearActivity();
                kiyuSDK.log("遊客登入BIND完成");
                kiyuSDK.showBindPage(contentActitity,KiyuConfig.BIND_GHOST_REQUEST_CODE);

            }


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_login_ghost);
        // Status code : 0:正常登入 1:自動登入
        Bundle extras = getIntent().getExtras();
        //Bundle數據
        isAutoLogin = extras.getInt("isAutoLogin");

        // 綁定原本帳號
        bindBtn = this.findViewById(R.id.kiyu_ghost_check_btn);
        bindBtn.setOnClickListener(this);
        // 略過
        skipBtn = this.findViewById(R.id.kiyu_ghost_skip);
        skipBtn.setOnClickListener(this);

        waitingLoading = this.findViewById(R.id.waitingLoading);

        // 自動
        if (isAutoLogin == 1) {
            // 不註冊，隱藏等待圖示
            waitingLoading.setVisibility(View.GONE);
        }
        // 表示有選補登入遊客
        else {
            // Clicks stay locked until the registration thread finishes, so bind or skip cannot
            // start before the ghost id has been checked or created.
            isLockRequset = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 表示有註冊遊客帳號
                    doRegisterGhost();
                    // 開鎖
                    isLockRequset = false;
                }
            }).start();
        }

    }

    @Override
    public void onClick(View view) {
        // 開鎖後才能按
        if (isLockRequset)
            return;

        int id = view.getId();
        if (id == R.id.kiyu_ghost_check_btn) {
            if (isAutoLogin == 1) {
                // The bind page is opened with the retry code, and its RESULT_OK is handled in
                // onActivityResult.
                kiyuSDK.showBindPage(contentActitity, KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE);
            }
            else {
                // 關鎖 與 打開等待圖示
                waitingLoading.setVisibility(View.VISIBLE);
                isLockRequset = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 登入遊客：綁定
                        doLoginGhost(0);
                        // 開鎖
                        isLockRequset = false;
                    }
                }).start();
            }
        }
        // 略過
        else if (id == R.id.kiyu_ghost_skip) {
            if (isAutoLogin == 1) {
                // 結束 activity
                setResult(RESULT_OK, new Intent());
                finish();

            }
            else {
                // 關鎖 與 打開等待圖示
                waitingLoading.setVisibility(View.VISIBLE);
                isLockRequset = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 登入遊客：略過
                        doLoginGhost(1);
                        // 開鎖
                        isLockRequset = false;
                    }
                }).start();
            }
        }
    }

    /**
     * 註冊遊客
     */
    private boolean doRegisterGhost() {
        try {
            // 檢查 File 是否有存
            String ghost = kiyuSDK.getGhost();
            // 沒資料
            if (ghost == null || TextUtils.isEmpty(ghost))
            {
                JSONObject jsonObject = kiyuSDK.getRequestBaseData();
                JSONObject data = new JSONObject();
                // 遊客登入
                data.put("type", "ghost");
                jsonObject.put("data", data);
                // 最後打API紀錄
                setLastRequestJsonObject(jsonObject);
                // 註冊打API
                KiyuApiBaseData apiData = httpRequest.postJSON( KiyuConfig.CompositionUrl(KiyuConfig.REGISTER_API), jsonObject);
                if (apiData.success && KiyuMessageCode.REGISTER_SUCCESS.equals(apiData.code)) {
                    kiyuSDK.log("註冊成功:" + apiData.result);
                    // 儲存遊客編號
                    kiyuSDK.setGhost(apiData.jsonDataString);
                    sendHandlerMessage(handlerMessage, HANDLER_LOGIN, apiData.message);
                    return true;
                }
                else {
                    sendHandlerMessage(handlerMessage, HANDLER_FAILED, apiData.message);
                    kiyuSDK.log("註冊失敗:" + apiData.result);
                    return false;
                }
            }
            // 有資料：登入
            else
            {
                sendHandlerMessage(handlerMessage, HANDLER_LOGIN, KiyuMessageCode.GHOST_ALREADY_MSG);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 登入遊客
     * skip 1:略過登入 0:綁定帳號
     */
    private boolean doLoginGhost(int skip) {
        try {
            JSONObject data = new JSONObject();
            // 遊客登入
            data.put("type", "ghost");
            // The request is {"type":"ghost","ghost_id":<stored id>}. Only the success code
            // differs: skip=1 gives HANDLER_SKIP, and 0 gives HANDLER_BIND.
            data.put("ghost_id", kiyuSDK.getGhost());
            // 略過
            if (skip == 1) {
                return doLogin(handlerMessage, data, HANDLER_SKIP, HANDLER_FAILED);
            }
            // 因應後端ghost 綁定
            else {
                return doLogin(handlerMessage, data, HANDLER_BIND, HANDLER_FAILED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 遊客ghost:失敗重試 -> 移除編號 or 綁定帳號
        if (requestCode == KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE && resultCode == RESULT_OK) {
            //結束他自己
            setResult(RESULT_OK, new Intent());
            finish();
            kiyuSDK.log("透過綁定通知KiyuLoginGhostActivity回來, 結束登入處理");
        }
    }

}
