/*
 * Drives the account screen: it shows the login state, the user's profile and the cache size, and
 * opens the settings pages. Control runs from onResume to myHelper.isLogin, and then to
 * onIsLoginView. That callback either clears the stored session or asks myHelper.getUserinfo for
 * the profile, which onUserinfoView then renders. Logout goes from a confirm dialog to
 * myHelper.Logout and then to onLogoutView, which resets the screen. The callbacks share the
 * islogin and phone fields and the stored strings "etc_token", "etc_phone" and "etc_userid".
 * myHelper is assigned only in initData, so initData must run before onResume or any click that
 * uses it.
 */
package com.selvonia.app.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.baselibrary.widget.RoundImageView;
import com.bumptech.glide.Glide;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.presenters.MyHelper;
import com.selvonia.app.presenters.viewinterface.MyView;
import com.selvonia.app.ui.activity.AboutActivity;
import com.selvonia.app.ui.activity.Anquanctivity;
import com.selvonia.app.ui.activity.FankuiActivity;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.PhoneCamearActivity;
import com.selvonia.app.ui.activity.UserinfoActivity;
import com.selvonia.app.ui.activity.WebViewActivity;
import com.selvonia.app.utils.CleanDataUtils;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.DialogShare;
import com.selvonia.app.utils.Util;
import com.selvonia.app.utils.WifiUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseFragment implements MyView {

    private MyHelper myHelper;
    private TextView tv_nike, tv_phone, tv_clear, tv_version;
    private LinearLayout lay_login, lay_logout, lay_about, lay_psw, lay_camear, lay_clear, lay_help, lay_fankui,lay_share;
    private ImageView iv_sex;
    private RoundImageView iv_head;
    private View v_login;
    /**
     * Becomes true only after onUserinfoView gets code 200, and false again after a logout or an
     * expired-session reply; it picks the screen opened from the header.
     */
    boolean islogin;
    /**
     * The profile phone, kept so the password page can receive it; it stays null until user info
     * has loaded.
     */
    private String phone;
    /**
     * Holds the fragment that most recently ran initView; getInstance returns null before any has
     * run.
     */
    private static MyFragment instance;

    public static MyFragment getInstance() {
        return instance;
    }

    @Override
    public void initView() {
        // Any later instance that runs initView replaces this reference.
        instance = this;
        lay_help = findView(R.id.lay_help);
        v_login = findView(R.id.v_login);
        lay_clear = findView(R.id.lay_clear);
        tv_clear = findView(R.id.tv_clear);
        tv_version = findView(R.id.tv_version);
        tv_phone = findView(R.id.tv_phone);
        tv_nike = findView(R.id.tv_nike);
        lay_login = findView(R.id.lay_login);
        lay_logout = findView(R.id.lay_logout);
        lay_about = findView(R.id.lay_about);
        lay_psw = findView(R.id.lay_psw);
        lay_camear = findView(R.id.lay_camear);
        lay_share = findView(R.id.lay_share);
        iv_sex = findView(R.id.iv_sex);
        iv_head = findView(R.id.iv_head);
        lay_fankui = findView(R.id.lay_fankui);
        lay_fankui.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        lay_share.setOnClickListener(this);
        lay_camear.setOnClickListener(this);
        lay_psw.setOnClickListener(this);
        lay_about.setOnClickListener(this);
        lay_login.setOnClickListener(this);
        lay_logout.setOnClickListener(this);
        lay_clear.setOnClickListener(this);
        lay_help.setOnClickListener(this);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
        myHelper = new MyHelper(this);
        // The version label is the version name with a leading "V", for example "V1.2.0".
        tv_version.setText("V" + App.getVersionName());

        try {
            // requireNonNull throws when the fragment has no context, and the catch below takes
            // that along with any sizing error, so the label keeps its layout text.
            String cache = CleanDataUtils.getTotalCacheSize(Objects.requireNonNull(getContext()));
            tv_clear.setText(cache);
        } catch (Exception e) {
            // cache size stays unset when it cannot be computed
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The result is not used here; the call is made only for its side effects.
        WifiUtils.get4G();
        // Without a stored token the session check is skipped, so the screen keeps whatever state
        // it already shows.
        if (!AbStrUtil.isEmpty(AbSharedUtil.getString(App.getContext(), "etc_token"))) {
            myHelper.isLogin(AbSharedUtil.getString(App.getContext(), "etc_token"));
        }


    }

    @Override
    public void onClick(View v, int pos) {
        switch (v.getId()) {
            case R.id.lay_fankui:

                // Each click action below runs only when ClickUtils.isFastClick() returns true, so
                // a click it rejects does nothing.
                if (ClickUtils.isFastClick()) {
                    // A non-empty stored token counts as logged in here, even before the server
                    // has confirmed the session.
                    if (!AbStrUtil.isEmpty(AbSharedUtil.getString(App.getContext(), "etc_token"))) {
                        startActivity(new Intent(getActivity(), FankuiActivity.class));
                    } else {
                        AbToastUtil.showToast(getActivity(), "请先登录");
                    }
                }
                break;

            case R.id.lay_about:

                if (ClickUtils.isFastClick()) {
                    startActivity(new Intent(getActivity(), AboutActivity.class));
                }

                break;

            case R.id.lay_camear:

                if (ClickUtils.isFastClick()) {
                    startActivity(new Intent(getActivity(), PhoneCamearActivity.class));
                }

                break;

            case R.id.lay_clear:

                if (ClickUtils.isFastClick()) {
                    // The label is set to "0KB" directly instead of being measured again after
                    // clearing.
                    CleanDataUtils.clearAllCache(getActivity());
                    AbToastUtil.showToast(getActivity(), "清除成功");
                    tv_clear.setText("0KB");
                }

                break;
            case R.id.lay_help:
                // Opens the help page in the in-app web view; this case has no fast-click guard.
                WebViewActivity.toWebView(getActivity(),"http://static.helpdocs.example/help/","帮助手册");
                break;
            case R.id.lay_share:
                WifiUtils.get4G();
                if (ClickUtils.isFastClick()) {
                    // Share opens only when the package named by that string is installed;
                    // otherwise a toast says the app is missing.
                    boolean isWX = Util.checkPackage(getActivity(), "com.tencent.mm");
                    if (isWX) {
                        new DialogShare(getActivity()).showBitmap();
                    } else {
                        AbToastUtil.showToast(App.getContext(), "未安装微信APP");
                    }
                }
                break;
            case R.id.lay_psw:
                if (ClickUtils.isFastClick()) {
                    if (!AbStrUtil.isEmpty(AbSharedUtil.getString(App.getContext(), "etc_token"))) {
                        Intent intent = new Intent(getActivity(), Anquanctivity.class);
                        // If user info has not loaded yet, phone is null and the extra carries
                        // null.
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                    } else {
                        AbToastUtil.showToast(getActivity(), "请先登录");
                    }


                }

                break;


            case R.id.iv_head:
            case R.id.lay_login:
                if (ClickUtils.isFastClick()) {
                    // This uses islogin rather than the token, so while the session check is still
                    // pending a stored token still opens the login screen.
                    if (islogin) {
                        startActivity(new Intent(getActivity(), UserinfoActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }

                }
                break;

            case R.id.lay_logout:
                if (ClickUtils.isFastClick()) {
                    // Both the token and the phone must be stored; if either is empty the click
                    // shows nothing.
                    if (!AbStrUtil.isEmpty(AbSharedUtil.getString(App.getContext(), "etc_token")) && !AbStrUtil.isEmpty(AbSharedUtil.getString(App.getContext(), "etc_phone"))) {
                        final DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(getActivity());
                        dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                            @Override
                            public void onRight(DialogInterface dialog) {

                                // The phone and token are read when the user confirms, not when
                                // the dialog opened.
                                myHelper.Logout(AbSharedUtil.getString(App.getContext(), "etc_phone"), AbSharedUtil.getString(App.getContext(), "etc_token"));
                                dialogOrgTwoBtn.dismiss();
                            }

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogOrgTwoBtn.dismiss();
                            }
                        });
                        // The last two arguments label the buttons; from the listener, "确定"
                        // triggers onRight, which logs out, and "取消" triggers onCancel, which only
                        // dismisses.
                        dialogOrgTwoBtn.showall("温馨提示", "您要退出登录吗？", "取消", "确定");
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSetinfoView(String result) {

    }

    @Override
    public void onUserinfoView(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optInt gives 0 when "code" is missing, so such a reply takes the error branch
                // and shows the message, which may be empty.
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                if (200 == code) {
                    // The visibility, islogin and phone updates happen before any getString below
                    // can throw, so a reply without one of these keys leaves them set while the
                    // later fields stay unchanged.
                    v_login.setVisibility(View.VISIBLE);
                    lay_logout.setVisibility(View.VISIBLE);
                    islogin = true;
                    String data = jsonObject.optString("data");
                    // "data" holds the user object as text; an empty or non-object value throws
                    // JSONException, which is caught and logged.
                    JSONObject user = new JSONObject(data);

                    phone = user.getString("user_phone");
                    tv_phone.setText(user.getString("user_phone"));
                    // An empty value, a null or the text "null" counts as unset, and the "请设置昵称"
                    // placeholder is shown instead.
                    if (!AbStrUtil.isEmpty(user.getString("nickName")) && user.getString("nickName") != null && !user.getString("nickName").equals("null")) {
                        tv_nike.setText(user.getString("nickName"));
                    } else {
                        tv_nike.setText("请设置昵称");
                    }
                    if (!AbStrUtil.isEmpty(user.getString("user_headimg")) && user.getString("user_headimg") != null && !user.getString("user_headimg").equals("null")) {
                        // The avatar is loaded only when a real URL is present, so an unset value
                        // keeps the current image.
                        Glide.with(getActivity()).load(user.getString("user_headimg")).into(iv_head);
                    }
                    if (!AbStrUtil.isEmpty(user.getString("user_sex")) && user.getString("user_sex") != null && !user.getString("user_sex").equals("null")) {
                        // Sex code "1" sets the male icon and "2" the female icon; any other value
                        // leaves the icon as it was.
                        if (user.getString("user_sex").equals("1")) {
                            iv_sex.setBackgroundResource(R.mipmap.sex_man);
                        } else if (user.getString("user_sex").equals("2")) {
                            iv_sex.setBackgroundResource(R.mipmap.sex_woman);
                        }
                    }
                } else {
                    AbToastUtil.showToast(getActivity(), message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null result is handled as a failed request: "etc_wifi" is set to "1" and the
            // time-out string is shown; the same handling appears in the other two callbacks.
            AbSharedUtil.putString(getActivity(), "etc_wifi", "1");
            AbToastUtil.showToast(getActivity(), getResources().getString(R.string.time_out));
        }
    }


    @Override
    public void onLogoutView(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                if (200 == code) {
                    // The three session keys and the UI reset here match the expired-session
                    // branch in onIsLoginView, so both leave the screen in the same logged-out
                    // state.
                    AbSharedUtil.remove(getActivity(), "etc_token");
                    AbSharedUtil.remove(getActivity(), "etc_phone");
                    AbSharedUtil.remove(getActivity(), "etc_userid");

                    tv_phone.setText("");
                    tv_nike.setText("请登录");
                    islogin = false;
                    v_login.setVisibility(View.GONE);
                    lay_logout.setVisibility(View.GONE);
                    // The default avatar is restored, because Glide may have loaded a user image
                    // into this view.
                    iv_head.setImageResource(R.mipmap.my_head);
                } else {
                    AbToastUtil.showToast(getActivity(), message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AbSharedUtil.putString(getActivity(), "etc_wifi", "1");
            AbToastUtil.showToast(getActivity(), getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onIsLoginView(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                if (200 == code) {
                    // Only the exact text "false" ends the session; a missing status gives "" and
                    // falls through to loading the profile.
                    if (jsonObject.optString("status").equals("false")) {
                        AbSharedUtil.remove(getActivity(), "etc_token");
                        AbSharedUtil.remove(getActivity(), "etc_phone");
                        AbSharedUtil.remove(getActivity(), "etc_userid");

                        tv_phone.setText("");
                        tv_nike.setText("请登录");
                        islogin = false;
                        v_login.setVisibility(View.GONE);
                        lay_logout.setVisibility(View.GONE);
                        iv_head.setImageResource(R.mipmap.my_head);
                    } else {
                        // The stored user id is passed as read, even if it is empty; the profile
                        // reply arrives in onUserinfoView.
                        myHelper.getUserinfo(AbSharedUtil.getString(App.getContext(), "etc_userid"));
                    }
                } else {
                    // A code other than 200 keeps the stored session and only shows the server
                    // message.
                    AbToastUtil.showToast(getActivity(), message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AbSharedUtil.putString(getActivity(), "etc_wifi", "1");
            AbToastUtil.showToast(getActivity(), getResources().getString(R.string.time_out));
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_my;
    }
}
