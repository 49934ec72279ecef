/*
 * Home screen that shows the current Wi-Fi address, a carousel of three banner images, and a
 * button for entering the recorder. A click needs a stored "etc_token", otherwise LoginActivity
 * opens. It then asks for read and then write storage permission and calls MyHelper.isLogin. The
 * reply comes back in onIsLoginView, which parses the JSON and chooses the next screen by the
 * prefix of the stored "etc_ip". getlocalip refreshes that stored address and relabels the button.
 * It runs in onResume and again in onIsLoginView, so routing uses the latest address.
 */
package com.selvonia.app.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.presenters.MyHelper;
import com.selvonia.app.presenters.viewinterface.MyView;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.PinActivity;
import com.selvonia.app.ui.activity.VedioActivity;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.app.utils.ImageCycleView;
import com.selvonia.app.utils.WifiUtils;
import com.bririrex.app.ui.util.BelteTixSDK;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements MyView {
    /**
     * Assigned in initView; getInstance returns null until a view has been initialised.
     */
    private static HomeFragment instance;
    private Button btn_vedio;
    private TextView tv_top,tv_wifi;
    ImageCycleView iv_topimg;
    /**
     * Drawable resource ids handed to the carousel in the order they were added.
     */
    ArrayList<Integer> bannerIds = new ArrayList<Integer>();
    private MyHelper myHelper;
    /**
     * Both callbacks are empty, so tapping a banner does nothing and displayImage adds no drawing
     * of its own.
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

        @Override
        public void onImageClick(int position, View imageView) {//点击图片事件
        }
        @Override
        //轮播图图片设置
        public void displayImage(int position, ImageView view) {
        }
    };
    public static HomeFragment getInstance() {
        return instance;
    }
    @Override
    public int getLayoutRes() {
        return R.layout.fragment_home;
    }

    @Override
    public void initData() {
        // MyHelper receives this fragment as its MyView, so its results return through the
        // on...View callbacks below.
        myHelper=new MyHelper(this);
        //轮播图渲染
        bannerIds.add(R.mipmap.banner01);
        bannerIds.add(R.mipmap.banner02);
        bannerIds.add(R.mipmap.bann03);
        // iv_topimg is assigned in initView, so initView must have run before this call.
        iv_topimg.setImageResources(bannerIds, mAdCycleViewListener);
    }

    @Override
    public void initView() {
        instance = this;
        btn_vedio=findView(R.id.btn_vedio);
        tv_top=findView(R.id.tv_top);
        tv_top.setText("行车记录仪");
        iv_topimg=findView(R.id.iv_topimg);
        tv_wifi=findView(R.id.tv_wifi);
        btn_vedio.setOnClickListener(this);
    }


    @Override
    public void initListener() {

    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground re-reads the address, rewrites "etc_ip" and updates the
        // button label through getlocalip.
        tv_wifi.setText(getlocalip());
        WifiUtils.get4G();
    }

    @Override
    public void onClick(View view, int position) {
        if(R.id.btn_vedio==view.getId()&&ClickUtils.isFastClick()){
            WifiUtils.get4G();
            // A non-empty stored token only counts as signed in locally; the server confirms it
            // later through isLogin.
            if (!AbStrUtil.isEmpty( AbSharedUtil.getString(App.getContext(),"etc_token"))){
                checkReadPermission();
            }else {
                startActivity(new Intent(getActivity(),LoginActivity.class));
            }
        }
    }
    //权限验证
    private void checkReadPermission() {
        // Read permission is requested first. The answer arrives in onRequestPermissionsResult
        // under PERMISSION_READ, and the flow continues to the write check only when access is
        // granted.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_DENIED) {
            String[] strings = { Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(strings, PERMISSION_READ);
        }else {
            checkWritePermission();
        }
    }
    private void checkWritePermission() {
        //检查写存储卡的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] writepermission={Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(writepermission,PERMISSION_WRITE);
                // Returning here holds back isLogin until the write grant comes back through
                // PERMISSION_WRITE.
                return;
            }
        }
        showLoadDialog();
        // The loading dialog shown here is dismissed first thing in onIsLoginView, whatever the
        // reply.
        myHelper.isLogin(AbSharedUtil.getString(App.getContext(), "etc_token"));
    }
    /**
     * Request codes that tell the two prompts apart in onRequestPermissionsResult, so they must
     * differ.
     */
    private final int PERMISSION_READ = 1;
    private final int PERMISSION_WRITE = 2;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ:
                // An empty result array, as when the prompt is cancelled, counts as a denial and
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkWritePermission();
                }else {
                    AbToastUtil.showToast(getActivity(),"取消授权无法进入记录仪");
                }
                break;
            case PERMISSION_WRITE:
                try{
                    // There is one entry per requested permission, so this is normally a single
                    // pass. An empty array does nothing.
                    for (int i=0;i<grantResults.length;i++){
                        if (grantResults[i]==PackageManager.PERMISSION_DENIED){
                            AbToastUtil.showToast(getActivity(),"取消授权无法进入记录仪");
                        }else {
                            showLoadDialog();
                            myHelper.isLogin(AbSharedUtil.getString(App.getContext(), "etc_token"));
                        }
                    }
                }catch (Exception e){

                }
                break;
        }
    }

    private String getlocalip() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        if (ipAddress == 0) return "未连接记录仪WiFi";
        String ip = ((ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff)
                + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff));
        AbSharedUtil.putString(getActivity(),"etc_ip",ip);
        if (ip.contains("192.168.0")||(ip.contains("193.168.0"))){
            btn_vedio.setText("进入记录仪");
        }else {
            btn_vedio.setText("+ 连接记录仪");
        }
        return ip;
    }
    @Override
    public void onIsLoginView(String data) {
        dismissLoadDialog();
        // A null reply counts as a failed request: it sets "etc_wifi" to "1" and shows the timeout
        // toast.
        if (data!=null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // optInt gives 0 when "code" is missing, so such a reply shows "message", or an
                // empty string if that is missing too.
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("message");
                if (200 == code) {
                    // Only the exact string "false" blocks entry; a missing status reads as "" and
                    // lets the flow continue.
                    String status = jsonObject.optString("status");
                    if (status.equals("false")) {
                        AbToastUtil.showToast(getActivity(), "请先登录");
                    } else if ((getlocalip().contains("未连接"))) {
                        startActivity(new Intent(getActivity(), PinActivity.class));
                    }
                    else {
                        // 192.168.0 opens VedioActivity, 193.168.0 hands over to BelteTixSDK, and any
                        // other address opens PinActivity.
                        if (AbSharedUtil.getString(App.getContext(),"etc_ip").contains("192.168.0")){
                            startActivity(new Intent(getActivity(), VedioActivity.class));
                        }else if(AbSharedUtil.getString(App.getContext(),"etc_ip").contains("193.168.0")){
                            WifiUtils.getWIFI();
                            BelteTixSDK.startCameraMoudule(App.getInstance());
                        }else {
                            startActivity(new Intent(getActivity(), PinActivity.class));
                        }
                    }
                } else {
                    AbToastUtil.showToast(getActivity(), msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            AbSharedUtil.putString(getActivity(),"etc_wifi","1");
            AbToastUtil.showToast(getActivity(),getResources().getString(R.string.time_out));
        }
    }

    /**
     * The remaining MyView callbacks are empty; this screen only uses the isLogin result.
     */
    @Override
    public void onLogoutView(String data) {

    }

    @Override
    public void onSetinfoView(String data) {

    }

    @Override
    public void onUserinfoView(String data) {

    }

}
