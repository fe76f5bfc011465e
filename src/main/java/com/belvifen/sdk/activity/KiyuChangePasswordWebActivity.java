/*
 * Shows a web page in a WebView and decides where its back button leads. onCreate reads the "url"
 * and "status" extras, loads the URL with caching off and JavaScript on, and wires the back
 * button. onClick then uses the stored status to pick the return route.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.belvifen.sdk.R;
import com.belvifen.sdk.config.KiyuConfig;

public class KiyuChangePasswordWebActivity extends KiyuBaseActitity implements View.OnClickListener {

    private WebView webView;
    private String url;
    private ImageButton closeBtn;
    /**
     * Launch status from the "status" extra. getInt yields 0 when the key is absent, and the value
     * is only compared in onClick.
     */
    private int statusReally = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kiyu_change_password_web);

        // The launching intent must carry extras, because the result is dereferenced with no null
        // check.
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        statusReally = extras.getInt("status");

        webView = findViewById(R.id.kiyu_changepassword_web_view);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        closeBtn = findViewById(R.id.kiyu_changepassword_back);
        closeBtn.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.kiyu_changepassword_back) {
            if (statusReally == KiyuConfig.VERIFY_GHOST_BIND_FORGET)  {
                kiyuSDK.doCloseBackActivity(this,KiyuBindExistAccountActivity.class);
            }
            else {
                kiyuSDK.clearActivity();
                kiyuSDK.showLoginPage(this);
            }
        }
    }

}
