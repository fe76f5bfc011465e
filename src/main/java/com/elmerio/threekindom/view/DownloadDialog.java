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
    private Button noButton;
    private String messageStr;
    private String noStr;
    private onDownloadOnclickListener noOnclickListener;

    public DownloadDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        messageStr = message;
        if (messageTv != null) {
            messageTv.setText(message);
        }
    }

    public void setNoOnclickListener(String str, onDownloadOnclickListener onNoOnclickListener) {
        noStr = str;
        noOnclickListener = onNoOnclickListener;
        if (noButton != null) {
            noButton.setText(str);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        setCancelable(false);
        messageTv = findViewById(R.id.download_message);
        noButton = findViewById(R.id.download_no);
        messageTv.setText(messageStr);
        noButton.setText(noStr);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    public interface onDownloadOnclickListener {
        void onNoClick();
    }
}
