/*
 * Verifies the phone number currently bound to the account before the user may rebind it. The
 * number arrives as the "phone" intent extra and is shown read-only. Tapping send first asks
 * LoginHelper whether the number is a VIP number, and only when onIsVIPView sees a status other
 * than "false" does it request a code; a successful send in onSendView starts a 60-second resend
 * lockout. Tapping next runs CodeTask on a background executor with the number and code, and a
 * successful reply opens NewPhoneNextActivity and closes this screen.
 */
package com.selvonia.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.LoginHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.presenters.viewinterface.LoginView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPhoneActivity extends BaseActivity implements View.OnClickListener, LoginView {

    private Button btn_next;
    private TextView tv_send;
    private EditText et_mobile, et_code;


    private LoginHelper loginHelper;//获取网络加载器


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newphone);
        setTitle("验证当前手机");
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so that no later tick touches tv_send after the activity is gone.
        downTimer.cancel();
        super.onDestroy();
    }

    void initView() {
        btn_next = findViewById(R.id.btn_next);
        et_mobile = findViewById(R.id.et_mobile);
        tv_send = findViewById(R.id.tv_send);
        et_code = findViewById(R.id.et_code);
        // The number comes only from the intent, so the field is locked against edits.
        et_mobile.setEnabled(false);
    }

    void initData() {
        loginHelper = new LoginHelper(this);
        btn_next.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        // When the extra is missing or empty, the field stays blank and a tap on send stops at the
        // "enter phone number" toast.
        String phone = getIntent().getStringExtra("phone");
        if (!AbStrUtil.isEmpty(phone)) {
            et_mobile.setText(phone);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The code is trimmed before the check, so input made only of whitespace counts as
                // empty and no request is made.
                if (AbStrUtil.isEmpty(et_code.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请输入验证码");
                    return;
                }
                // CodeTask reads these arguments by position: mobile, then code, then the literal
                // "true" as the third login argument.
                new CodeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, et_mobile.getText().toString().trim(), et_code.getText().toString().trim(), "true");
                break;
            case R.id.tv_send:
                // Sending never requests a code directly here. It starts the VIP check, and
                // onIsVIPView decides whether getSend follows.
                if (AbStrUtil.isEmpty(et_mobile.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请输入手机号");
                    return;
                }

                //判断该手机是否为已注册绑定ETC手机（vip）
                loginHelper.getIsVIP(et_mobile.getText().toString().trim());
                break;
        }
    }


    /**
     * 验证码结果返回值
     */
    @Override
    public void onSendView(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                // Only code 200 starts the lockout. optInt yields 0 when code is absent, so such a
                // reply shows the server message instead.
                if (200 == code) {
                    downTimer.start();
                } else {
                    AbToastUtil.showToast(mContext, message);
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON is only logged; the user sees nothing and the
                // send button stays active.
                e.printStackTrace();
            }
        } else {
            // A null result is treated as a timeout: the "etc_wifi" preference is set to "1" and
            // the time_out string is shown.
            AbSharedUtil.putString(mContext, "etc_wifi", "1");
            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onIsVIPView(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                if (200 == code) {
                    // optString returns an empty string when status is absent, so only an explicit
                    // "false" blocks the code request.
                    String status = jsonObject.optString("status");

                    if (status.equals("false")) {//不是VIP手机
                        AbToastUtil.showToast(mContext, "该手机为非VIP,无法发送验证码");
                        return;
                    } else {
                        loginHelper.getSend(et_mobile.getText().toString().trim());
                    }


                } else {
                    AbToastUtil.showToast(mContext, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AbSharedUtil.putString(mContext, "etc_wifi", "1");
            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onLoginView(String result) {

    }

    /**
     * Runs for 60000 ms with a tick every 1000 ms. It is created with the activity but only
     * started from onSendView, after initView has assigned tv_send.
     */
    private CountDownTimer downTimer = new CountDownTimer(1000 * 60, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds are floored by integer division, so 59999 ms left shows 59. The button is
            // disabled on every tick, so it cannot be tapped again during the countdown.
            tv_send.setText(millisUntilFinished / 1000 + "秒重发");
            tv_send.setTextColor(getResources().getColor(R.color.text_gray));
            tv_send.setEnabled(false);
        }

        @Override
        public void onFinish() {
            tv_send.setText("发送验证码");
            tv_send.setTextColor(getResources().getColor(R.color.main_color));
            tv_send.setEnabled(true);
        }
    };

    /**
     * This is an inner task, so it can call startActivity, finish and mContext on the activity
     * when the login reply comes back.
     */
    class CodeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().login(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String result) {

            // A null or empty reply ends here with no toast and no navigation.
            if (!AbStrUtil.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    String message = jsonObject.optString("message");
                    if (200 == code) {
                        String status = jsonObject.optString("status");
                        // Code 200 alone is not enough: an explicit status of "false" shows the
                        // server message and keeps the user on this screen.
                        if (status.equals("false")) {
                            AbToastUtil.showToast(mContext, message);
                            return;
                        } else {
                            startActivity(new Intent(mContext, NewPhoneNextActivity.class));
                            // Because this screen is closed, going back from NewPhoneNextActivity
                            // does not return to the verification step.
                            finish();
                        }
                    } else {
                        AbToastUtil.showToast(mContext, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
