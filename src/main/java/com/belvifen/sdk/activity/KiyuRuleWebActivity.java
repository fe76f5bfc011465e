/*
 * Shows the terms-of-service page at KiyuConfig.USER_RULE_URL in a WebView, with a close button
 * that finishes the activity.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;

/**
 * 顯示Server端的服務條款
 */
public class KiyuRuleWebActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView kiyuRuleWebView;
    private ImageButton kiyuRuleCloseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_rule_web);

        kiyuRuleWebView = findViewById(R.id.kiyu_rule_web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        kiyuRuleWebView.setWebViewClient(new WebViewClient());
        kiyuRuleWebView.loadUrl(KiyuConfig.USER_RULE_URL);

        kiyuRuleCloseBtn = findViewById(R.id.kiyu_rule_close_btn);
        kiyuRuleCloseBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button is the only view this listener is registered on.
        if (id == R.id.kiyu_rule_close_btn) {
            finish();
        }
    }
}
