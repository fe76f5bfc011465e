/*
 * Stand-in for the MyCard payment SDK's pay page (part of the MyCardSDK stand-in). It shows the
 * trade's authCode and the environment and takes no payment: "取消" (tag "mycard_cancel") or Back
 * answers RESULT_OK with Config.PaySDK_Result {"returnCode":"1","payResult":"0",...}, a trade that
 * was not paid.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardPayPage extends Activity {
    static final String EXTRA_DEV = "isDev";
    static final String EXTRA_AUTH_CODE = "authCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getIntent().getBooleanExtra(EXTRA_DEV, false) ? "MyCard 付款（測試環境）" : "MyCard 付款");
        title.setTag("mycard_title");
        root.addView(title);

        TextView trade = new TextView(this);
        trade.setText("交易授權碼：" + getIntent().getStringExtra(EXTRA_AUTH_CODE));
        trade.setTag("mycard_auth_code");
        root.addView(trade);

        TextView note = new TextView(this);
        note.setText("此環境無法完成付款");
        root.addView(note);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTag("mycard_cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerUnpaid();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        answerUnpaid();
    }

    private void answerUnpaid() {
        JSONObject result = new JSONObject();
        try {
            result.put("returnCode", "1");
            result.put("returnMsg", "交易未完成");
            result.put("payResult", "0");
            result.put("authCode", getIntent().getStringExtra(EXTRA_AUTH_CODE));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result.toString()));
        finish();
    }
}
