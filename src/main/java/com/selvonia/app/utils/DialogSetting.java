/*
 * Full-width dialog anchored to the bottom of the screen, offering a title, up to four options and
 * a cancel entry. Every entry is wired to this dialog's onClick, which forwards the tap to the
 * matching OnAlertDialogListener method. The dialog does not dismiss itself, so the listener
 * decides what happens next.
 */
package com.selvonia.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baselibrary.utils.AbStrUtil;
import com.selvonia.app.R;

public class DialogSetting extends Dialog implements View.OnClickListener {
    private TextView tv_title, tv_one, tv_two, tv_three, tv_four, tv_cancel;

    private OnAlertDialogListener listener;

    public DialogSetting(Context context) {
        super(context, R.style.dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting);
        // Window settings come after setContentView so they apply to the inflated dialog. The
        // width is set to match the parent and the height to wrap, giving a sheet that spans the
        // screen.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        tv_title = findViewById(R.id.tv_title);

        tv_one = findViewById(R.id.tv_one);
        tv_one.setOnClickListener(this);
        tv_two = findViewById(R.id.tv_two);
        tv_two.setOnClickListener(this);
        tv_three = findViewById(R.id.tv_three);
        tv_three.setOnClickListener(this);
        tv_four = findViewById(R.id.tv_four);
        tv_four.setOnClickListener(this);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
    }

    // 接口的回调
    public interface OnAlertDialogListener {
        void onCancel(DialogInterface dialog);
        void onOne(DialogInterface dialog);
        void onTwo(DialogInterface dialog);
        void onThree(DialogInterface dialog);
        void onFour(DialogInterface dialog);
    }


    @Override
    public void onClick(View view) {
        // Each entry calls the listener without a null check, so a listener must be set before the
        // dialog is shown.
        switch (view.getId()) {
            case R.id.tv_cancel:
                listener.onCancel(this);
                break;
            case R.id.tv_one:
                listener.onOne(this);
                break;
            case R.id.tv_two:
                listener.onTwo(this);
                break;
            case R.id.tv_three:
                listener.onThree(this);
                break;
            case R.id.tv_four:
                listener.onFour(this);
                break;
        }
    }

    /**
     * The title and first option are always set. Options two to four are set and shown only when
     * their text is non-empty.
     */
    public void showall(String title, String one, String two, String three, String four) {
        tv_title.setText(title);
        tv_one.setText(one);
        // Visibility is only ever switched on here, so calling showall again with fewer options
        // leaves earlier ones showing with their old text.
        if (!AbStrUtil.isEmpty(two)) {
            tv_two.setVisibility(View.VISIBLE);
            tv_two.setText(two);
        }
        if (!AbStrUtil.isEmpty(three)) {
            tv_three.setVisibility(View.VISIBLE);
            tv_three.setText(three);
        }
        if (!AbStrUtil.isEmpty(four)) {
            tv_four.setVisibility(View.VISIBLE);
            tv_four.setText(four);
        }
        show();
    }


    // 将回调传进来
    public void setOnAlertDialogListener(OnAlertDialogListener listener) {
        // Replaces any earlier listener. Every option and cancel go to this one.
        this.listener = listener;
    }
}
