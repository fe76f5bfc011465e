/*
 * Stand-in for the Helpshift SDK (a customer support service that can't be had here): showFAQs opens
 * a plain page (FaqActivity) with the FAQ title and the metadata it was given.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

public final class Support {
    private Support() {
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        Intent intent = new Intent(activity, FaqActivity.class);
        if (config != null && config.customMetadata != null) {
            intent.putExtra(FaqActivity.EXTRA_METADATA, config.customMetadata.describe());
        }
        activity.startActivity(intent);
    }
}
