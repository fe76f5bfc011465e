/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): its sign-in page,
 * built in code. It shows the permissions asked for, takes an account (tag "fb_account") and ends
 * with that account on "log in" (tag "fb_login"), or cancelled on "cancel" (tag "fb_cancel") or Back.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SignInActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    static final String EXTRA_ACCOUNT = "com.facebook.login.account";

    private EditText accountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("使用 Facebook 登入");
        root.addView(title);

        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        TextView asked = new TextView(this);
        asked.setText("要求權限: " + (permissions == null ? "" : TextUtils.join(", ", permissions)));
        root.addView(asked);

        accountField = new EditText(this);
        accountField.setHint("帳號");
        accountField.setTag("fb_account");
        root.addView(accountField);

        Button login = new Button(this);
        login.setText("登入");
        login.setTag("fb_login");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_ACCOUNT, accountField.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(login);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTag("fb_cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);

        setContentView(root);
    }
}
