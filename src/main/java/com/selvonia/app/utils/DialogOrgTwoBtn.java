/*
 * Two-button dialog with a title and a message. The constructor inflates the layout and routes
 * both buttons to this dialog's onClick, which forwards them to the registered
 * OnAlertDialogListener. The dialog never dismisses itself, so closing is left to the listener.
 */
package com.selvonia.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvonia.app.R;

/**
 * 两个按钮的对话框
 */
public class DialogOrgTwoBtn extends Dialog implements View.OnClickListener {
    private TextView tvContent, txt_title, btn_left, btn_right;
    private OnAlertDialogListener listener;
    /**
     * Nothing shown here changes it, so the left button always forwards while a listener is set.
     */
    private boolean cancelable = true;

    public DialogOrgTwoBtn(Context context) {
        super(context, R.style.dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_orgtwobtn);
        tvContent = findViewById(R.id.txt_content);
        txt_title = findViewById(R.id.txt_title);
        btn_left = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
    }

    // 接口的回调
    public interface OnAlertDialogListener {
        void onCancel(DialogInterface dialog);

        void onRight(DialogInterface dialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                // The left button reaches onCancel only while cancelable holds and a listener
                // exists. Otherwise the tap does nothing.
                if (cancelable) {
                    if (listener != null) {
                        listener.onCancel(this);
                    }
                }
                break;
            case R.id.btn_right:
                // The right button calls the listener without a null check, so
                // setOnAlertDialogListener must run before the dialog can be tapped.
                listener.onRight(this);
                break;
        }
    }

    /**
     * Button labels keep whatever text the layout or an earlier showall gave them.
     */
    public void show(String title, String content) {
        txt_title.setText(title);
        tvContent.setText(content);
        show();
    }

    public void showall(String title, String content, String left, String right) {
        txt_title.setText(title);
        tvContent.setText(content);
        btn_left.setText(left);
        btn_right.setText(right);
        show();
    }

    /**
     * Runs the same steps as showall.
     */
    public void showall_noclose(String title, String content, String left, String right) {
        txt_title.setText(title);
        tvContent.setText(content);
        btn_left.setText(left);
        btn_right.setText(right);
        show();
    }

    // 将回调传进来
    public void setOnAlertDialogListener(OnAlertDialogListener listener) {
        this.listener = listener;
    }
}
