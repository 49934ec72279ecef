/*
 * Collects a new password twice and closes the screen once both entries are non-empty and match
 * after trimming. The LoginView callbacks required by the interface do nothing here.
 */
package com.selvonia.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.presenters.LoginHelper;
import com.selvonia.app.presenters.viewinterface.LoginView;

public class NewPswActivity extends BaseActivity implements View.OnClickListener, LoginView {


    private EditText et_newpsw, et_newpsw2;
    private Button btn_next;
    private LoginHelper loginHelper;//获取网络加载器


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newpsw);
        setTitle("重置密码");
        initView();
        initData();
    }

    void initView() {
        btn_next = findViewById(R.id.btn_next);
        et_newpsw = findViewById(R.id.et_newpsw);
        et_newpsw2 = findViewById(R.id.et_newpsw2);
    }

    void initData() {
        loginHelper = new LoginHelper(this);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The checks run in order, so only the first failure shows a toast: first field
                // empty, then second field empty, then mismatch.
                if (AbStrUtil.isEmpty(et_newpsw.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请输入新密码");
                    return;
                }
                if (AbStrUtil.isEmpty(et_newpsw2.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请再次输入新密码");
                    return;
                }
                // Trimmed values are compared, so a trailing space in one entry does not cause a
                // mismatch.
                if (!et_newpsw.getText().toString().trim().equals(et_newpsw2.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "两次密码输入不一致");
                    return;
                }

                // Closing the screen is the only action once validation passes.
                finish();
                break;
        }
    }


    @Override
    public void onSendView(String result) {

    }

    @Override
    public void onIsVIPView(String result) {

    }

    @Override
    public void onLoginView(String result) {

    }
}
