/*
 * Stand-in for the Helpshift SDK (a customer support service that can't be had here): its FAQ page,
 * built in code, showing the title and the metadata the game passed (none: "無").
 */
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FaqActivity extends Activity {
    static final String EXTRA_METADATA = "com.helpshift.support.metadata";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("常見問題 FAQ");
        title.setTag("faq_title");
        root.addView(title);

        String metadata = getIntent().getStringExtra(EXTRA_METADATA);
        TextView details = new TextView(this);
        details.setText(metadata == null ? "無" : metadata);
        details.setTag("faq_metadata");
        root.addView(details);

        setContentView(root);
    }
}
