/*
 * Error screen that shows the stored ghost id from kiyuSDK.getGhost() in a text view. Its single
 * skip button closes back to KiyuLoginActivity through doCloseBackActivity.
 */
package com.belvifen.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvifen.sdk.R;

public class KiyuErrorMessageActivity extends KiyuBaseActitity implements View.OnClickListener {

    private Button skipBtn;
    private TextView ghostText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiyu_error_message);

        //移除編號
        skipBtn = this.findViewById(R.id.kiyu_error_skip_btn);
        skipBtn.setOnClickListener(this);

        ghostText = this.findViewById(R.id.kiyu_error_msg3);
        ghostText.setText(kiyuSDK.getGhost());
    }

    @Override
    public void onClick(View view) {
        // Only the skip button is registered with this listener, so any other view id falls
        // through with no effect.
        if (view.getId() == R.id.kiyu_error_skip_btn) {
            //移除編號
            kiyuSDK.doCloseBackActivity(this,KiyuLoginActivity.class);
        }
    }
}
