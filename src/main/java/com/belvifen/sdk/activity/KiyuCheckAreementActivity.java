/*
 * Asks the user to accept an agreement and reports the choice back to the caller. The close button
 * and the agree button both end the screen through setBundleGoBack with RESULT_OK, so the caller
 * must read the "agree" boolean, not the result code. The agreement link opens the rule page and
 * leaves this screen open.
 */
package com.belvifen.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvifen.sdk.R;

public class KiyuCheckAreementActivity extends KiyuBaseActitity implements View.OnClickListener {

    private ImageButton closeBtn;
    private TextView showAgreementBtn;
    private Button checkAgreementBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_check_areement);
        openKeyCodeBack();

        //關閉按鈕
        closeBtn = this.findViewById(R.id.kiyu_agreement_close);
        closeBtn.setOnClickListener(this);

        //跳到 WebView -> 有關 同意書
        showAgreementBtn = this.findViewById(R.id.kiyu_agreement);
        showAgreementBtn.setOnClickListener(this);

        //同意按鈕
        checkAgreementBtn = this.findViewById(R.id.kiyu_agreement_check_btn);
        checkAgreementBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.kiyu_agreement_close) {
            setBundleGoBack(false); //強迫，沒勾選
        }
        else if (id == R.id.kiyu_agreement) {
            kiyuSDK.showRuleWebPage(this);
        }
        else if (id == R.id.kiyu_agreement_check_btn) {
            setBundleGoBack(true);  //同意
        }
    }

    /**
     * Packs the choice as the "agree" extra, sets it as the result and finishes: close gives
     * agree=false and agree gives true. KiyuLoginActivity.onActivityResult reads this key.
     */
    private void setBundleGoBack(boolean agree) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("agree", agree);
        Intent intent =  new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        finish();
    }

}
