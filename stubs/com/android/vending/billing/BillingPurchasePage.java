/*
 * Stand-in for Google Play's purchase screen (part of the billing service stand-in, BillingStandIn).
 * It shows the item asked for and takes no payment: "取消" (tag "billing_cancel") or Back finishes
 * it with the user-cancelled answer (RESULT_CANCELED, RESPONSE_CODE 1).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BillingPurchasePage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Google Play");
        title.setTag("billing_title");
        root.addView(title);

        TextView item = new TextView(this);
        item.setText("商品：" + getIntent().getStringExtra(BillingStandIn.EXTRA_SKU));
        item.setTag("billing_sku");
        root.addView(item);

        TextView note = new TextView(this);
        note.setText("此環境無法完成付款");
        root.addView(note);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTag("billing_cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        Intent answer = new Intent();
        answer.putExtra("RESPONSE_CODE", 1);
        setResult(RESULT_CANCELED, answer);
        finish();
    }
}
