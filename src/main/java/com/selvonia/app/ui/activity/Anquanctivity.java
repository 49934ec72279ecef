/*
 * Shows the account-security screen for the phone number passed in the phone extra. When that
 * number is non-empty, initData starts PasswordStatusTask off the main thread. The reply decides
 * whether the password entry offers to set or to change the login password, or closes the screen
 * when the account does not exist. Both entries pass the same phone extra to their next screen.
 */
package com.selvonia.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.ClickUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Anquanctivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout lay_phone;

    String phone;
    private LinearLayout lay_psw;
    private TextView tv_psw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anquan);
        setTitle("账户安全");
        initView();
        initData();
    }

    void initView() {
        lay_phone = findViewById(R.id.lay_phone);
        lay_psw = findViewById(R.id.lay_psw);
        tv_psw = findViewById(R.id.tv_psw);
    }

    void initData() {
        lay_phone.setOnClickListener(this);
        lay_psw.setOnClickListener(this);
        phone = getIntent().getStringExtra("phone");
        // An empty or missing number skips the status request and leaves tv_psw unchanged.
        if (!AbStrUtil.isEmpty(phone)) {
          new PasswordStatusTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, phone);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.lay_phone:
                // The next screen starts only when ClickUtils.isFastClick returns true; otherwise
                // the tap is dropped.
                if (ClickUtils.isFastClick()) {
                    Intent intent = new Intent(mContext, NewPhoneNextActivity.class);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }
                break;
            case R.id.lay_psw:
                if (ClickUtils.isFastClick()) {
                    Intent intent = new Intent(mContext, EditPswActivity.class);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }
                break;
        }
    }
    class PasswordStatusTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().checkpassword(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Expects an object whose data field holds JSON text carrying a status string; only
            // code 200 is acted on.
            if(!AbStrUtil.isEmpty(result)){
                try {
                    JSONObject jsonObject1 = new JSONObject(result);
                    int code = jsonObject1.optInt("code");
                    String msg = jsonObject1.optString("data");
                    if (200 == code) {
                        JSONObject jsonObject2 = new JSONObject(msg);
                        // Status 0 picks the set-password label and 1 the change-password label.
                        // Status 2 shows a toast and closes the screen, and any other value
                        // changes nothing. A missing data field gives an empty string that fails
                        // to parse, and a missing status makes getString throw; both end in the
                        // JSONException catch.
                        if(jsonObject2.getString("status").equals("0")){
                        tv_psw.setText("设置登录密码");
                        }else if(jsonObject2.getString("status").equals("1")){
                            tv_psw.setText("修改登录密码");
                        }else if(jsonObject2.getString("status").equals("2")){
                            AbToastUtil.showToast(mContext, "该账号不存在");
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
