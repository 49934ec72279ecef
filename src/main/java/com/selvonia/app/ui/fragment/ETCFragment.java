/*
 * Opens a WeChat mini program from a single button, first checking the current Wi-Fi address to
 * decide whether it can. A click that passes ClickUtils.isFastClick goes straight to gowechat when
 * the device is not on Wi-Fi. On Wi-Fi, getlocalip formats the address and stores it under
 * "etc_ip", and two prefixes get special handling: 193.168.0 shows a timeout toast, and 192.168.0
 * waits 500 ms behind a loading dialog and launches only if NetworkDetector.detect passes.
 * getInstance returns null until initView has run once.
 */
package com.selvonia.app.ui.fragment;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baselibrary.utils.AbAppUtil;
import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.app.utils.NetworkDetector;
import com.selvonia.app.utils.Util;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ETCFragment extends BaseFragment {
    private TextView btn_etc;
    /**
     * Set in initView, so it holds the most recently initialised fragment, or null before any.
     */
    private static ETCFragment instance;

    public static ETCFragment getInstance() {
        return instance;
    }
    @Override
    public int getLayoutRes() {
        return R.layout.fragment_etc;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        instance = this;
        btn_etc=findView(R.id.btn_etc);
        btn_etc.setOnClickListener(this);
    }

    @Override
    public void onClick(View view, int position) {
        // The click is handled only when it comes from btn_etc and ClickUtils.isFastClick returns
        // true.
        if(R.id.btn_etc==view.getId()&&ClickUtils.isFastClick()){
            if(!AbAppUtil.isWifi(getActivity())) {
                gowechat();
            }else {

                Log.i("linky", "getlocalip():"+getlocalip());
                if (getlocalip().contains("193.168.0")){
                    AbToastUtil.showToast(App.getContext(), getResources().getString(R.string.time_out));
                    return;
                }
                if (getlocalip().contains("192.168.0")){
                    showLoadDialog();
                    // A Handler built without a looper binds to the calling thread, and clicks
                    // arrive on the main thread, so the delayed check also runs there and can
                    // touch the dialog.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is left to do once the screen has gone with its activity.
                            if (!isAdded()) {
                                return;
                            }
                            // The loading dialog is dismissed on both outcomes, before launching
                            // or before showing the timeout toast.
                            if (NetworkDetector.detect(getActivity())){
                                dismissLoadDialog();
                                gowechat();
                            }else {
                                dismissLoadDialog();
                                AbToastUtil.showToast(App.getContext(), getResources().getString(R.string.time_out));
                            }
                        }
                    }, 500);
                }else {
                    gowechat();
                }
            }
        }
    }
    void gowechat(){
        try{
            // The mini program is launched only when Util.checkPackage reports the WeChat package
            // installed; otherwise a toast is shown and nothing is sent.
            if(Util.checkPackage(getActivity(),"com.tencent.mm")) {
                IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "WECHAT_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "MINI_PROGRAM_ID"; // 填小程序原始id
                req.path = "";   //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            }else {
                AbToastUtil.showToast(App.getContext(),"未安装微信APP");
            }
        }catch (Exception e){

        }
    }
    @Override
    public void initListener() {

    }
    private String getlocalip() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        // Zero means there is no IPv4 address. The placeholder is returned without being stored,
        // and it contains neither prefix, so onClick falls through to gowechat.
        if (ipAddress == 0) return "未连接记录仪WiFi";
        String ip = ((ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff)
                + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff));
        AbSharedUtil.putString(getActivity(),"etc_ip",ip);
        return ip;
    }
}
