/*
 * Drives phone-number login in two modes chosen by the tab views: SMS code (the default, with
 * ispawlogin false) and password. Both password login and the send-code view first call
 * loginHelper.getIsVIP. onIsVIPView then branches on ispawlogin as it stands when the reply
 * arrives: password mode runs PasswordLoginTask, and code mode calls loginHelper.getSend, whose
 * reply in onSendView starts the 60-second resend countdown. Code login goes through
 * loginHelper.LoginCode to onLoginView, which stores the token, user id and phone in shared
 * preferences and then runs IspswTask to decide whether SetPswActivity opens. A null reply from
 * any helper call sets the "etc_wifi" flag that MainActivity reads on exit.
 */
package com.selvonia.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.LoginHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.presenters.viewinterface.LoginView;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.app.utils.DialogOrgTwoBtn;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginView {

    private TextView tv_left_login,tv_right_login,tv_zhuyi;
    private View v_left,v_right;
    private ImageView iv_eye;
    private LinearLayout lay_eye;
    private Button btn_login;
    private EditText et_mobile,et_psw,et_code;
    private TextView tv_fogetpsw,tv_send,tv_codelogin,tv_xieyi,tv_zhengce;
    private LinearLayout lay_psw,lay_code;
    /**
     * Created in initData with this activity as its LoginView, so its replies come back through
     * onSendView, onLoginView and onIsVIPView.
     */
    private LoginHelper loginHelper;
    private CheckBox cb_box;
    /**
     * Mirrors the agreement checkbox. It starts true and changes only through the listener set in
     * initData, and btn_login refuses to proceed while it is false.
     */
    boolean iscbox = true;

    /**
     * Resend countdown for tv_send: 60000 ms in total, ticking every 1000 ms. It is started only
     * by onSendView on a 200 reply and is cancelled in onDestroy.
     */
    private CountDownTimer downTimer = new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division turns the remaining milliseconds into whole seconds, so 45300 ms
            // shows 45. The view stays disabled so no second request can be sent during the
            // countdown.
            tv_send.setText(millisUntilFinished/1000+"秒重发");
            tv_send.setTextColor(getResources().getColor(R.color.text_gray));
            tv_send.setEnabled(false);
        }

        @Override
        public void onFinish() {
            // Restores the label, the colour and clickability once the full minute has run out.
            tv_send.setText("发送验证码");
            tv_send.setTextColor(getResources().getColor(R.color.main_color));
            tv_send.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView must run first, because initData registers listeners on the views it looks up;
        // in the reverse order those fields would still be null.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super stops pending ticks from writing to tv_send after the activity
        // is destroyed.
        downTimer.cancel();
        super.onDestroy();
    }

    void initView(){
        tv_left_login=findViewById(R.id.tv_left_login);
        tv_right_login=findViewById(R.id.tv_right_login);
        v_left=findViewById(R.id.v_left);
        v_right=findViewById(R.id.v_right);
        lay_eye=findViewById(R.id.lay_eye);
        iv_eye=findViewById(R.id.iv_eye);
        tv_zhuyi=findViewById(R.id.tv_zhuyi);
        btn_login=findViewById(R.id.btn_login);
        et_mobile=findViewById(R.id.et_mobile);
        et_psw=findViewById(R.id.et_psw);
        tv_fogetpsw=findViewById(R.id.tv_fogetpsw);
        tv_codelogin=findViewById(R.id.tv_codelogin);
        tv_send=findViewById(R.id.tv_send);
        et_code=findViewById(R.id.et_code);
        lay_code=findViewById(R.id.lay_code);
        lay_psw=findViewById(R.id.lay_psw);
        tv_xieyi=findViewById(R.id.tv_xieyi);
        cb_box=findViewById(R.id.cb_box);
        tv_zhengce=findViewById(R.id.tv_zhengce);
    }

    void initData(){

        loginHelper = new LoginHelper(this);
        tv_zhengce.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        tv_fogetpsw.setOnClickListener(this);
        tv_codelogin.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);
        tv_zhuyi.setOnClickListener(this);
        lay_eye.setOnClickListener(this);
        tv_left_login.setOnClickListener(this);
        tv_right_login.setOnClickListener(this);
        // Keeps iscbox in step with the checkbox. No initial read is made, so the flag holds true
        // until the first change event.
        cb_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iscbox = isChecked;
            }
        });

    }

    /**
     * False means SMS code mode, the default before any tab is tapped, and true means password
     * mode. onIsVIPView also reads this flag, so switching tabs while a request is pending changes
     * which branch the reply takes.
     */
    boolean ispawlogin;
    /**
     * Tracks whether the password is currently shown in plain text; it starts false.
     */
    boolean iseye;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Left tab selects code mode: the code input group and the left underline are shown.
            case R.id.tv_left_login:
                ispawlogin = false;
                lay_psw.setVisibility(View.GONE);
                lay_code.setVisibility(View.VISIBLE);
                v_left.setVisibility(View.VISIBLE);
                v_right.setVisibility(View.INVISIBLE);
                tv_left_login.setTextColor(getResources().getColor(R.color.main_color));
                tv_right_login.setTextColor(getResources().getColor(R.color.text_main));
                break;
            // Right tab selects password mode, the mirror image of the left tab.
            case R.id.tv_right_login:
                ispawlogin = true;
                lay_psw.setVisibility(View.VISIBLE);
                lay_code.setVisibility(View.GONE);
                v_left.setVisibility(View.INVISIBLE);
                v_right.setVisibility(View.VISIBLE);
                tv_left_login.setTextColor(getResources().getColor(R.color.text_main));
                tv_right_login.setTextColor(getResources().getColor(R.color.main_color));
                break;
            case R.id.lay_eye:
                // When the password is shown in plain text this masks the field again; otherwise
                // it reveals it. The eye icon is swapped to match either way.
                if(iseye){
                    iseye = false;
                    iv_eye.setBackgroundResource(R.mipmap.login_eye);
                    et_psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    iseye = true;
                    iv_eye.setBackgroundResource(R.mipmap.login_eye_close);
                    et_psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.btn_login:

                // Checks run in order and stop at the first failure: mobile, then password or code
                // depending on the mode, then the agreement flag. Inputs are trimmed, so
                // whitespace-only input counts as empty.
                if(AbStrUtil.isEmpty(et_mobile.getText().toString().trim())){
                    AbToastUtil.showToast(mContext,"请输入手机号");
                }else if(ispawlogin && AbStrUtil.isEmpty(et_psw.getText().toString().trim())){
                    AbToastUtil.showToast(mContext,"请输入密码");
                }else if(!ispawlogin && AbStrUtil.isEmpty(et_code.getText().toString().trim())){
                    AbToastUtil.showToast(mContext,"请输入验证码");
                }else if(!iscbox){
                    AbToastUtil.showToast(mContext,"请同意协议");
                }else{
                    // Password mode does not log in directly: getIsVIP runs first, and onIsVIPView
                    // launches PasswordLoginTask. Code mode sends the mobile, the code and the
                    // literal "true" straight to LoginCode.
                    if(ispawlogin){
                        loginHelper.getIsVIP(et_mobile.getText().toString().trim());
                    }else{
                        loginHelper.LoginCode(et_mobile.getText().toString().trim(),et_code.getText().toString().trim(),"true");
                    }
                }
                break;
            case R.id.tv_fogetpsw:
                // Navigation happens only when ClickUtils.isFastClick returns true. The phone
                // extra is passed empty.
                if (ClickUtils.isFastClick()) {
                    Intent intent = new Intent(mContext,EditPswActivity.class);
                    intent.putExtra("phone","");
                    startActivity(intent);
                }
                break;
            case R.id.tv_send:
                // Sending a code also starts with the VIP check. The send request itself is made
                // in onIsVIPView, and only when ispawlogin is false.
                if(AbStrUtil.isEmpty(et_mobile.getText().toString().trim())){
                    AbToastUtil.showToast(mContext,"请输入手机号");
                }else{
                    loginHelper.getIsVIP(et_mobile.getText().toString().trim());
                }
                break;
            case R.id.tv_xieyi:
                WebViewActivity.toWebView(mContext,"http://static.service.example/sla.html","服务协议");
                break;
            case R.id.tv_zhengce:
                WebViewActivity.toWebView(mContext,"http://static.service.example/privacy_policy.html","隐私政策");
                break;
            case R.id.tv_zhuyi:
                // Opens an informational dialog with only a confirm action; both listener
                // callbacks just dismiss it.
                final DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("注意事项", "1.请使用您在\"易行易停\"小程序申办ETC的手机号码进行登录。\n" +
                        "\n" + "2.每个账号只能同时在一台设备登录，其他已登录的设备自动退出。\n" + "\n" +
                        "3.如果您的手机号码没有在\"易行易停\"小程序申办过ETC，则没有权限使用记录仪功能。","", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface instance) {
                        dialogOrgTwoBtn.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface instance) {
                        dialogOrgTwoBtn.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onSendView(String result) {
        if(result!=null){
            try {
                JSONObject jsonObjectReturn=new JSONObject(result);
                Integer returnCode= jsonObjectReturn.optInt("code");
                String returnMassge= jsonObjectReturn.optString("message");

                if(200==returnCode){
                    downTimer.start();
                }else{
                    AbToastUtil.showToast(mContext, returnMassge);
                }

            } catch (JSONException e) {
                // Parse failures are only printed, and the send view is left as it was.
                e.printStackTrace();
            }
        }else{
            // A null reply is treated as a timeout. The "etc_wifi" flag written here makes
            // MainActivity kill the process when the user exits.
            AbSharedUtil.putString(mContext,"etc_wifi","1");

            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    /**
     * Handles the code-login reply. The server message is shown for every parsed reply, before the
     * code is checked.
     */
    @Override
    public void onLoginView(String result) {
        if(result!=null){
            try {
                JSONObject jsonObjectReturn=new JSONObject(result);
                Integer returnCode= jsonObjectReturn.optInt("code");
                String returnMassge= jsonObjectReturn.optString("message");
                AbToastUtil.showToast(mContext, returnMassge);

                if(200==returnCode){
                    // getString throws when token, id or mobile is missing. Any keys written
                    // before the throw stay in preferences, and IspswTask is not started.
                    String returnData= jsonObjectReturn.optString("data");
                    JSONObject jobj_com = new JSONObject(returnData);
                    AbSharedUtil.putString(mContext, "etc_token", jobj_com.getString("token"));
                    AbSharedUtil.putString(mContext, "etc_userid", jobj_com.getString("id"));
                    AbSharedUtil.putString(mContext, "etc_phone", jobj_com.getString("mobile"));
                    // The trimmed mobile number is read again from the field at this point, not
                    // taken from the login request.
                    new IspswTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR,et_mobile.getText().toString().trim());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            AbSharedUtil.putString(mContext,"etc_wifi","1");

            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onIsVIPView(String result) {
        if(result!=null){
            try {
                JSONObject jsonObjectReturn=new JSONObject(result);
                Integer returnCode= jsonObjectReturn.optInt("code");
                String returnMassge= jsonObjectReturn.optString("message");
                if(200==returnCode){
                    if(jsonObjectReturn.optString("status").equals("false")){
                        AbToastUtil.showToast(mContext, "该手机为非VIP,无法登录");
                    }else{
                        if(ispawlogin){
                            new PasswordLoginTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, et_mobile.getText().toString().trim(), et_psw.getText().toString().trim());
                        }else{
                            loginHelper.getSend(et_mobile.getText().toString().trim());
                        }
                    }
                }else{
                    AbToastUtil.showToast(mContext, returnMassge);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            AbSharedUtil.putString(mContext,"etc_wifi","1");

            AbToastUtil.showToast(mContext, mContext.getResources().getString(R.string.time_out));
        }
    }

    /**
     * Runs password login on Presenter.LIMITED_TASK_EXECUTOR, off the UI thread. The params are
     * the mobile number and then the password, as passed from onIsVIPView.
     */
    class PasswordLoginTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().loginbypassword(params[0],params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            // An empty result returns silently here, unlike the helper callbacks, which set
            // "etc_wifi" and show a timeout toast.
            if (AbStrUtil.isEmpty(result)) {
                return;
            }
            try {
                // 返回JSON
                JSONObject jsonObjectReturn = new JSONObject(result);
                Integer returnCode = jsonObjectReturn.optInt("code");
                String returnMassge = jsonObjectReturn.optString("message");
                AbToastUtil.showToast(mContext, returnMassge);
                // On 200 the session is stored under the same keys as in onLoginView and the
                // activity finishes; unlike code login, no password check follows.
                if (200 == returnCode) {
                    String returnData = jsonObjectReturn.optString("data");
                    JSONObject jobj_com = new JSONObject(returnData);
                    AbSharedUtil.putString(mContext, "etc_token", jobj_com.getString("token"));
                    AbSharedUtil.putString(mContext, "etc_userid", jobj_com.getString("id"));
                    AbSharedUtil.putString(mContext, "etc_phone", jobj_com.getString("mobile"));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after a successful code login with the mobile number, and asks whether the account
     * already has a password.
     */
    class IspswTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().checkpassword(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (AbStrUtil.isEmpty(result)) {
                return;
            }
            try {
                // 返回JSON
                JSONObject jsonObjectReturn = new JSONObject(result);
                Integer returnCode = jsonObjectReturn.optInt("code");
                String returnData = jsonObjectReturn.optString("data");
                if (200 == returnCode) {
                    JSONObject jobj_com = new JSONObject(returnData);
                    // Status "0" opens SetPswActivity with the phone and the code still in
                    // et_code, then finishes. Status "1" just finishes, and "2" shows an
                    // account-missing toast and stays; any other value does nothing.
                    if (jobj_com.getString("status").equals("0")) {
                        Intent intent = new Intent(mContext, SetPswActivity.class);
                        intent.putExtra("phone", et_mobile.getText().toString().trim());
                        intent.putExtra("code", et_code.getText().toString().trim());
                        startActivity(intent);
                        finish();
                    } else if (jobj_com.getString("status").equals("1")) {
                        finish();
                    } else if (jobj_com.getString("status").equals("2")) {
                        AbToastUtil.showToast(mContext, "该账号不存在");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
