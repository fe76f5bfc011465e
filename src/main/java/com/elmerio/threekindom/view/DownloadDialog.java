/*
 * Shows an untitled dialog that cannot be cancelled, with one message and one button whose click
 * goes to a listener. The message, button text and listener may be set before or after the dialog
 * is created: the setters store them in fields and touch the views only once onCreate has looked
 * them up. onCreate then copies the stored strings into the views.
 */
package com.elmerio.threekindom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belvifen.ptpt.gp.R;

/**
 * 下载提示对话框：显示OBB大小，按钮开始下载
 */
public class DownloadDialog extends Dialog {

    private TextView messageTv;
    private Button downloadButton;
    private String messageStr;
    private String downloadStr;
    private onDownloadOnclickListener downloadOnclickListener;

    public DownloadDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        messageStr = message;
        // Before onCreate the view is still null, so the text is only stored here and applied when
        // the dialog is created.
        if (messageTv != null) {
            messageTv.setText(message);
        }
    }

    public void setDownloadOnclickListener(String str, onDownloadOnclickListener onDownloadOnclickListener) {
        downloadStr = str;
        downloadOnclickListener = onDownloadOnclickListener;
        if (downloadButton != null) {
            downloadButton.setText(str);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        // Neither a back press nor a touch outside can dismiss the dialog.
        setCancelable(false);
        messageTv = findViewById(R.id.download_message);
        downloadButton = findViewById(R.id.download_no);
        messageTv.setText(messageStr);
        downloadButton.setText(downloadStr);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may still be unset when the button is clicked; in that case the
                // click does nothing.
                if (downloadOnclickListener != null) {
                    downloadOnclickListener.onDownloadClick();
                }
            }
        });
    }

    public interface onDownloadOnclickListener {
        void onDownloadClick();
    }
}
