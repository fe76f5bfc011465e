/*
 * Demo screen that starts the SDK, logs in and out, and buys items from a list. onCreate sets the
 * debug and dev flags, calls initPlatform, and wires the buttons and the list. A successful login
 * callback stores the user in the static userInfo field. pay reads that field to build a
 * KiyuGooglePayDAO for the tapped row, then calls initPay and pay. SDK callbacks post their toasts
 * and view changes through runOnUiThread, so they can arrive on any thread.
 */
package com.belvifen.sdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;
import com.belvifen.sdk.entity.KiyuUserDAO;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private Button loginBtn;
    private Button logoutBtn;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    /**
     * Runs parallel to skuList, and both are indexed by the tapped list position. For example,
     * position 3 gives money "299" and sku "com.belvifen.sdk.demo.item.299", so the two arrays
     * must keep the same length and order.
     */
    private String[] moneyList = {"50", "100", "150", "299", "499", "799", "1499"};
    private String[] skuList = {"com.belvifen.sdk.demo.item.50",
            "com.belvifen.sdk.demo.item.100" ,
            "com.belvifen.sdk.demo.item.150",
            "com.belvifen.sdk.demo.item.299",
            "com.belvifen.sdk.demo.item.499",
            "com.belvifen.sdk.demo.item.799",
            "com.belvifen.sdk.demo.item.1499"
    };
    private KiyuSDK kiyuSDK;
    /**
     * Set only by KiyuLoginListener when login succeeds with a non-null DAO. It is static, so it
     * outlives this activity instance, and pay copies its token and ids into each order.
     */
    private static KiyuUserDAO userInfo;
    public KiyuGooglePayDAO kiyuGooglePayDAO;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both flags are assigned before initPlatform runs on the next lines.
        KiyuConfig.isDebug = true;
        KiyuConfig.isDev = true;

        kiyuSDK = KiyuSDK.getInstance();
        kiyuSDK.initPlatform(this,"YOUR_APP_ID" ,"YOUR_APP_KEY" ,new KiyuPlatformListener());

        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);

        logoutBtn = findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(this);

        listView  = findViewById(R.id.payList);
        // The adapter shows skuList, so the row a user taps has the same index that pay uses in
        // both arrays.
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, skuList);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in skuList and is passed unchanged to pay.
                MainActivity.this.pay(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginBtn) {
            kiyuSDK.login(this, new KiyuLoginListener());
        } else if (id == R.id.logoutBtn) {
            logout();
        }
    }


    private void pay(int position) {
        // When the SDK reports no login, a tap does nothing and shows no message.
        if (kiyuSDK.isLogin()) {
            kiyuGooglePayDAO = new KiyuGooglePayDAO();
            kiyuGooglePayDAO.token = userInfo.token;
            kiyuGooglePayDAO.userId = userInfo.userId;
            kiyuGooglePayDAO.gameUserId = userInfo.gameUserId;
            kiyuGooglePayDAO.money = moneyList[position];
            kiyuGooglePayDAO.sku = skuList[position];
            kiyuGooglePayDAO.gameServerId = "S1";
            kiyuGooglePayDAO.gameRoleId = "S1_000001";
            // The description joins a fixed text with the amount from moneyList, e.g. position 0
            // uses "50".
            kiyuGooglePayDAO.orderDesc = "購買" + moneyList[position] + "勾玉";
            // initPay is called with the user token before every pay call, not once per session.
            kiyuSDK.initPay(this, userInfo.token);
            kiyuSDK.pay(this, kiyuGooglePayDAO, new KiyuGooglePayListener());
        }
    }

    private void logout() {
        if (kiyuSDK.isLogin()) {
            kiyuSDK.logout();
            // Shows the login button again and hides logout, which reverses the switch made on
            // successful login.
            loginBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, "您已登出", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MainActivity.this, "尚未登入", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives the outcome of kiyuSDK.login; resultCode 0 counts as success and any other value as
     * failure.
     */
    private class KiyuLoginListener extends KiyuSDKListener {
        @Override
        public void loginResult(int resultCode, KiyuUserDAO userDAO) {
            super.loginResult(resultCode, userDAO);
            if (resultCode == 0) {
                // If the SDK reports success but passes a null DAO, userInfo and the buttons stay
                // unchanged and no toast appears.
                if (userDAO != null) {
                    userInfo = userDAO;
                    // The callback thread is not known here, so the toast and visibility changes
                    // are posted to the UI thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "登入成功:" + userInfo.gameUserId, Toast.LENGTH_SHORT).show();
                            loginBtn.setVisibility(View.GONE);
                            logoutBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }

            } else {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Shows the order number from the returned DAO on success, or the numeric code on failure,
     * both on the UI thread.
     */
    private class KiyuGooglePayListener extends KiyuSDKListener {
        @Override
        public void onSuccess(int code, final KiyuGooglePayDAO orderInfo) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "付款成功 訂單號碼:" + orderInfo.order, Toast.LENGTH_SHORT).show();
                }
            });
        }
        @Override
        public void onFail(final int code) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "付款失敗 CODE:"+code, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles platform initialization, showing a success or failure toast after running the
     * superclass handler.
     */
    private class KiyuPlatformListener extends KiyuSDKListener {

        @Override
        public boolean initMyCard() {
            // Always answers true to the SDK's initMyCard query.
            return true;
        }

        @Override
        public void onSuccess() {
            super.onSuccess();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "初始化SDK成功", Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onFail() {
            super.onFail();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "初始化SDK失敗", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
