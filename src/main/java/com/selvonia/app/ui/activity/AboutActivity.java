/*
 * Shows the about screen: app version, a support phone number and several links. onCreate sets the
 * layout, then initView looks up the views and initData makes this activity their click listener
 * and fills in the version and phone text, so initView must run first. onClick dispatches on the
 * view id. Two entries open WebViewActivity pages, two start other activities, and one opens a
 * browser on tv_web's text. The phone entry asks for confirmation before opening the dialer.
 */
package com.selvonia.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.utils.DialogOrgTwoBtn;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_web;
    /**
     * Used three times: shown in tv_call, in the dialog message and in the tel: URI, so a change
     * here changes all three.
     */
    private String call = "400-0000-000";
    private TextView tv_call;
    private TextView tv_version;
    private LinearLayout lay_gzh;
    private LinearLayout lay_xcx;
    private TextView tv_zhengce;
    private TextView tv_xieyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("关于");
        initView();
        initData();
    }


    void initView() {
        tv_xieyi = findViewById(R.id.tv_xieyi);
        lay_gzh = findViewById(R.id.lay_gzh);
        lay_xcx = findViewById(R.id.lay_xcx);
        tv_version = findViewById(R.id.tv_version);
        tv_call = findViewById(R.id.tv_call);
        tv_zhengce = findViewById(R.id.tv_zhengce);
        tv_web = findViewById(R.id.tv_web);

    }

    void initData() {
        tv_web.setOnClickListener(this);
        tv_zhengce.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);
        lay_xcx.setOnClickListener(this);
        lay_gzh.setOnClickListener(this);
        tv_call.setOnClickListener(this);
        tv_version.setText("APP版本V" + App.getVersionName());
        tv_call.setText(call);
    }

    @Override
    public void onClick(View v) {
        // Clicks from a view whose id is not listed fall to default and do nothing.
        switch (v.getId()) {
            case R.id.tv_xieyi:
                WebViewActivity.toWebView(mContext,"http://static.app.example/sla.html", "服务协议");
                break;
            case R.id.tv_zhengce:
                WebViewActivity.toWebView(mContext,"http://static.app.example/privacy_policy.html", "隐私政策");
                break;
            case R.id.lay_gzh:
                startActivity(new Intent(mContext, GzhActivity.class));
                break;
            case R.id.lay_xcx:
                startActivity(new Intent(mContext, XcxActivity.class));
                break;
            case R.id.tv_web:
                Intent intent  = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://"+tv_web.getText().toString()));
                startActivity(intent);
                break;
            case R.id.tv_call:
                final DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("提示", "拨打电话 " + call, "取消", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {

                    @Override
                    public void onRight(DialogInterface dialog) {
                        try {
                            // ACTION_DIAL only fills the number into a dialer without placing the
                            // call. Any exception from startActivity, such as no app handling the
                            // intent, is ignored, so the dialog still closes.
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                            dialIntent.setData(Uri.parse("tel:" + call));
                            startActivity(dialIntent);
                        } catch (Exception e) {
                        }
                        dialogOrgTwoBtn.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

}
