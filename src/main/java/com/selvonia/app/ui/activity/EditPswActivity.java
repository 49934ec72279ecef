/*
 * Resets a password by phone number in two steps. Tapping the send label checks the number and
 * asks the helper whether the number is VIP. Only when onIsVIPView gets a positive answer does it
 * ask for a code, and onSendView then starts a 60-second countdown that blocks resending. The next
 * button checks the four fields locally and runs CodeTask on the shared limited executor, which
 * closes the screen when the server answers code 200. The countdown timer is the state shared by
 * these callbacks, and onDestroy cancels it.
 */
package com.selvonia.app.ui.activity;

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

public class EditPswActivity extends BaseActivity implements View.OnClickListener,LoginView{

    /**
     * Counts down 60 s in 1 s steps. onTick shows the whole seconds left, so at 59 000 ms left the
     * label reads 59 followed by the resend text. The label stays disabled until onFinish restores
     * its text, colour and click.
     */
    private CountDownTimer downTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_send.setText(millisUntilFinished/1000+"秒重发");
            tv_send.setTextColor(getResources().getColor(R.color.text_gray));
            tv_send.setEnabled(false);
        }
        @Override public void onFinish() {
            tv_send.setText("发送验证码");
            tv_send.setTextColor(getResources().getColor(R.color.main_color));
            tv_send.setEnabled(true);
        }
    };

    /**
     * Created in initData with this activity passed in, before the listeners are wired, so it
     * exists by the time any click can reach it.
     */
    private LoginHelper loginHelper;
    private Button btn_next;
    private  EditText et_mobile;
    private  TextView tv_send;
    private EditText et_code;
    private EditText et_newpsw;
    private EditText et_newpsw2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editpsw);
        setTitle("重置密码");
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops later ticks from writing to the label after the screen is gone.
        downTimer.cancel();
        super.onDestroy();
    }

    void initView(){
        btn_next=findViewById(R.id.btn_next);
        et_mobile=findViewById(R.id.et_mobile);
        tv_send=findViewById(R.id.tv_send);
        et_code=findViewById(R.id.et_code);
        et_newpsw=findViewById(R.id.et_newpsw);
        et_newpsw2=findViewById(R.id.et_newpsw2);
    }

    void initData(){
        loginHelper=new LoginHelper(EditPswActivity.this);
        btn_next.setOnClickListener(this::onClick);
        tv_send.setOnClickListener(this::onClick);

        // A phone passed in by the caller is filled in and locked, so the code and the reset both
        // use that number; with no extra the field stays editable.
        String phone = getIntent().getStringExtra("phone");
        if(!AbStrUtil.isEmpty(phone))
        {
            et_mobile.setText(phone);
            et_mobile.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                if (AbStrUtil.isEmpty(et_mobile.getText().toString().trim())) {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "请输入手机号");
                    return;
                }
                // Only the VIP check runs here; the code is sent from onIsVIPView when that check
                // passes.
                loginHelper.getIsVIP(et_mobile.getText().toString().trim());


                break;
            case R.id.btn_next:
                if (AbStrUtil.isEmpty(et_mobile.getText().toString().trim())) {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "请输入手机号");
                    return;
                }if (AbStrUtil.isEmpty(et_code.getText().toString().trim())) {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "请输入验证码");
                    return;
                }
                if (AbStrUtil.isEmpty(et_newpsw.getText().toString().trim())) {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "请输入新密码");
                    return;
                }
                if (AbStrUtil.isEmpty(et_newpsw2.getText().toString().trim())) {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "请再次输入新密码");
                    return;
                }

                // Trimmed values are compared, so passwords that differ only by outer spaces count
                // as equal, and the trimmed form is what gets sent.
                if(!et_newpsw.getText().toString().trim().equals(et_newpsw2.getText().toString().trim()))
                {
                    AbToastUtil.showToast(EditPswActivity.this.mContext, "两次密码输入不一致");
                    return;
                }
                // Arguments go in as mobile, new password, code, and doInBackground forwards them
                // to changepassword in that same order, so both places must change together.
                new CodeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR,et_mobile.getText().toString().trim(),
                        et_newpsw.getText().toString().trim(),
                        et_code.getText().toString().trim()

                        );
                break;
        }
    }


    class CodeTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().changepassword(
                    params[0],
                    params[1],
                    params[2]
                    );
        }

        @Override
        protected void onPostExecute(String result) {
            // Only code 200 shows a message and closes the screen; an empty result, another code
            // or unparsable JSON leaves the form as it is with no message.
            if (!AbStrUtil.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.optInt("code");
                    String data = obj.optString("data");
                    if (200 == code) {
                        AbToastUtil.showToast(EditPswActivity.this.mContext, "修改密码成功");
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLoginView(String s) {

    }

    @Override
    public void onSendView(String s) {
        // A null response is treated as a timeout: a flag is stored under etc_wifi, the timeout
        // text is shown and the countdown does not start.
        if (s != null) {
            try {
                JSONObject jo = new JSONObject(s);
                int code = jo.optInt("code");
                String message = jo.optString("message");
                // optInt gives 0 when code is missing, so such replies take the else branch and
                // show the server message.
                if (200 == code) {
                    downTimer.start();
                } else {
                    AbToastUtil.showToast(mContext, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AbSharedUtil.putString(this.mContext, "etc_wifi", "1");
            AbToastUtil.showToast(this.mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onIsVIPView(String s) {
        if (s != null) {
            try {
                JSONObject jo = new JSONObject(s);
                int code = jo.optInt("code");
                String message = jo.optString("message");
                if (200 == code) {
                    // status is compared as a string, and only the exact text false blocks
                    // sending; a missing status, for which optString gives an empty string, goes
                    // on to send the code.
                    if(jo.optString("status").equals("false"))
                    {
                        AbToastUtil.showToast(mContext,"该手机为非VIP,无法发送验证码");
                    }
                    else
                    {
                        loginHelper.getSend(et_mobile.getText().toString().trim());
                    }
                } else {
                    AbToastUtil.showToast(mContext, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AbSharedUtil.putString(this.mContext, "etc_wifi", "1");
            AbToastUtil.showToast(this.mContext, mContext.getResources().getString(R.string.time_out));
        }
    }
}
