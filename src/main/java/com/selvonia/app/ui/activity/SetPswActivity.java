/*
 * Lets the user set a new password for the number passed as the "phone" extra. btn_ok checks that
 * both entries are non-empty and equal after trimming. SetPasswordTask then sends the number and
 * password on a background executor and closes the screen on code 200, while btn_next simply
 * closes it. The onLoginView callback stores the token, user id and mobile from a successful
 * reply's data object in shared preferences.
 */
package com.selvonia.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class SetPswActivity extends BaseActivity implements View.OnClickListener, LoginView {


    private EditText et_newpsw, et_newpsw2;
    private Button btn_next, btn_ok;
    private LoginHelper loginHelper;//获取网络加载器
    /**
     * Both values are read from the intent in initData, and each is null when its extra is absent.
     */
    String phone, v_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpsw);
        setTitle("设置密码");
        initView();
        initData();
    }

    void initView() {
        btn_next = findViewById(R.id.btn_next);
        btn_ok = findViewById(R.id.btn_ok);
        et_newpsw = findViewById(R.id.et_newpsw);
        et_newpsw2 = findViewById(R.id.et_newpsw2);
    }

    void initData() {
        loginHelper = new LoginHelper(this);
        btn_next.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        phone = getIntent().getStringExtra("phone");
        v_code = getIntent().getStringExtra("code");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Leaves the screen without changing anything.
                finish();
                break;
            case R.id.btn_ok:
                if (AbStrUtil.isEmpty(et_newpsw.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请输入新密码");
                    return;
                }
                if (AbStrUtil.isEmpty(et_newpsw2.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "请再次输入新密码");
                    return;
                }
                // Both entries are compared after trimming, so "abc" and "abc " match, and the
                // trimmed value is what gets sent.
                if (!et_newpsw.getText().toString().trim().equals(et_newpsw2.getText().toString().trim())) {
                    AbToastUtil.showToast(mContext, "两次密码输入不一致");
                    return;
                }
                // updatepassword receives its arguments by position: the phone number first, then
                // the new password.
                new SetPasswordTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, phone, et_newpsw.getText().toString().trim());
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
        if (result != null) {
            try {

                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                // The message is shown before the code is checked, so both success and failure
                // display it.
                AbToastUtil.showToast(mContext, message);
                if (200 == code) {
                    String data = jsonObject.optString("data");
                    // data is itself a JSON string; if it is missing or malformed, parsing throws
                    // and both the stores and finish are skipped.
                    JSONObject object = new JSONObject(data);
                    // getString throws when a key is absent, so the preferences are written only
                    // up to the first missing key and finish is skipped.
                    AbSharedUtil.putString(mContext, "etc_token", object.getString("token"));
                    AbSharedUtil.putString(mContext, "etc_userid", object.getString("id"));
                    AbSharedUtil.putString(mContext, "etc_phone", object.getString("mobile"));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null result counts as a timeout: "etc_wifi" is set to "1" and the time_out text is
            // shown.
            AbSharedUtil.putString(mContext, "etc_wifi", "1");
            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    class SetPasswordTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().updatepassword(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {

            // Unlike the other replies, an empty result here shows the timeout toast but does not
            // set "etc_wifi".
            if (!AbStrUtil.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (200 == code) {
                        // Success closes the screen without any confirmation toast.
                        finish();

                    } else {
                        AbToastUtil.showToast(mContext, jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    // Invalid JSON is only logged, and the screen stays open.
                    e.printStackTrace();
                }
            } else {
                AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
            }
        }
    }

}
