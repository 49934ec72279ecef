/*
 * Shows a recorder device's settings and sends changes to it, each through a CGI path passed to
 * ApiHelper.getInstance().getJTD inside an AsyncTask. On creation the activity binds its views,
 * starts one read task per setting plus one for SD-card space, and then attaches the switch
 * listeners. Each read task's onPostExecute turns its reply into a label or switch state by
 * substring matching. Tapping a row opens a DialogSetting or DialogOrgTwoBtn. Each choice stores
 * an index in a field such as jinji before a set task starts, so that task can show the matching
 * label once its reply contains "Success". Format and reset replies trigger a fresh SD read, and
 * the nested WifiDialog reads and writes the wifi name and key the same way.
 */
package com.selvonia.app.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.baselibrary.utils.AbDateUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.DialogSetting;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through a newly created inner AsyncTask, because an AsyncTask instance can be
 * executed only once and a second execute throws IllegalStateException. Replies are handled in
 * onPostExecute, which runs on the main thread, so the tasks may write to views and to the int
 * fields directly. The activity is itself the click listener for every settings row.
 */
public class JTDsettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the SD card's total and remaining space in the form "32G/15.5G"; only SdInfoTask
     * writes it.
     */
    private TextView tv_sdinfo;
    /**
     * Mirror the device's FLIP and MIRROR camera parameters, which are read and written as the
     * strings "ON" and "OFF".
     */
    private Switch sw_shangxia, sw_zuoyou;
    /**
     * Labels for the ANTIFLICKER, VOLUME and LOW_FPS_REC_TIME parameters, filled by the matching
     * Get tasks and refreshed by the Set tasks after a "Success" reply.
     */
    private TextView tv_pinlv, tv_yinliang, tv_suoyintime;
    /**
     * Mirrors the LOW_FPS_REC parameter, which this screen reads and writes as 1 or 0.
     */
    private Switch sw_suoyin;
    /**
     * Labels for the GSR_PARKING, GSR_SENSITIVITY and Rec_Split_Time parameters.
     */
    private TextView tv_tingche, tv_jinji, tv_longtime;
    /**
     * Mirrors the AUDIO parameter, which this screen reads and writes as 1 or 0.
     */
    private Switch sw_luyin;
    private TextView tv_bianma;

    /**
     * Each row is bound in initView with this activity as its click listener, and onClick picks
     * the action by the row's view id.
     */
    private LinearLayout lay_time, lay_fenbianlv, lay_bianma, lay_longtime, lay_jinji, lay_tingche, lay_suoyintime, lay_yinliang, lay_pinlv, lay_sd, lay_huifu, lay_settingwifi, lay_about, lay_kongjian;

    /**
     * Each field holds the option last picked in its dialog. It is written just before the
     * matching set task starts and is read in that task's onPostExecute to pick the label. Values
     * run 0 to 3, except longtime, which holds the minute count 1, 3 or 5. The field is read when
     * the reply arrives, so if two picks of the same setting are made before the first reply, both
     * replies display the later pick.
     */
    int bianma, longtime, jinji, tingche, suoyintime, yinliang, pinlv;

    /**
     * Formats the SD sizes with at most two decimals and no trailing zeros: 31.0 prints as "31"
     * and 14.876 prints as "14.88".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jtdsetting);
        setTitle("记录仪设置");
        // initView must run before initData. initData attaches listeners to the switches and its
        // tasks write to the views, and both steps would hit null fields if the views were not
        // bound first.
        initView();
        initData();
    }

    /**
     * Binds every view field. Only the LinearLayout rows get click listeners here; the switches
     * get their change listeners later, in initData.
     */
    void initView() {
        tv_sdinfo = findViewById(R.id.tv_sdinfo);
        sw_shangxia = findViewById(R.id.sw_shangxia);
        sw_zuoyou = findViewById(R.id.sw_zuoyou);
        tv_pinlv = findViewById(R.id.tv_pinlv);
        tv_yinliang = findViewById(R.id.tv_yinliang);
        tv_suoyintime = findViewById(R.id.tv_suoyintime);
        sw_suoyin = findViewById(R.id.sw_suoyin);
        tv_tingche = findViewById(R.id.tv_tingche);
        tv_jinji = findViewById(R.id.tv_jinji);
        tv_longtime = findViewById(R.id.tv_longtime);
        sw_luyin = findViewById(R.id.sw_luyin);
        tv_bianma = findViewById(R.id.tv_bianma);

        lay_time = findViewById(R.id.lay_time);
        lay_time.setOnClickListener(this);
        lay_fenbianlv = findViewById(R.id.lay_fenbianlv);
        lay_fenbianlv.setOnClickListener(this);
        lay_bianma = findViewById(R.id.lay_bianma);
        lay_bianma.setOnClickListener(this);
        lay_longtime = findViewById(R.id.lay_longtime);
        lay_longtime.setOnClickListener(this);
        lay_jinji = findViewById(R.id.lay_jinji);
        lay_jinji.setOnClickListener(this);
        lay_tingche = findViewById(R.id.lay_tingche);
        lay_tingche.setOnClickListener(this);
        lay_suoyintime = findViewById(R.id.lay_suoyintime);
        lay_suoyintime.setOnClickListener(this);
        lay_yinliang = findViewById(R.id.lay_yinliang);
        lay_yinliang.setOnClickListener(this);
        lay_pinlv = findViewById(R.id.lay_pinlv);
        lay_pinlv.setOnClickListener(this);
        lay_sd = findViewById(R.id.lay_sd);
        lay_sd.setOnClickListener(this);
        lay_huifu = findViewById(R.id.lay_huifu);
        lay_huifu.setOnClickListener(this);
        lay_settingwifi = findViewById(R.id.lay_settingwifi);
        lay_settingwifi.setOnClickListener(this);
        lay_about = findViewById(R.id.lay_about);
        lay_about.setOnClickListener(this);
        lay_kongjian = findViewById(R.id.lay_kongjian);
        lay_kongjian.setOnClickListener(this);


    }

    /**
     * Starts one read task for each of the eleven parameters and one for SD status, then attaches
     * the four switch listeners. No task depends on another task's result, and each one writes
     * only its own view.
     */
    void initData() {

        //获取编码格式
        new GetBianmaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparam.cgi?-workmode=NORM_REC&-type=ENC_PAYLOAD_TYPE");
        //获取录音
        new GetLuyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=AUDIO");
        //获取时长
        new GetLongTimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparam.cgi?-workmode=NORM_REC&-type=Rec_Split_Time");
        //获取紧急
        new GetJinjiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=GSR_SENSITIVITY");
        //停车监控
        new GetTingcheTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=GSR_PARKING");
        //获取缩影
        new GetSuoyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=LOW_FPS_REC");
        //获取缩影time
        new GetSuoyintimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=LOW_FPS_REC_TIME");
        //获取音量
        new GetYinliangTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcommparam.cgi?-type=VOLUME");
        //获取频率
        new GetPinlvTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparam.cgi?-workmode=NORM_REC&-type=ANTIFLICKER");
        //获取上下颠倒
        new GetShangxiaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparam.cgi?-workmode=NORM_REC&-type=FLIP");
        //获取左右镜像
        new GetZuoyouTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparam.cgi?-workmode=NORM_REC&-type=MIRROR");

        //获取SD卡信息
        new SdInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getsdstatus.cgi");

        // The read tasks are started before this listener is attached. Their onPostExecute runs on
        // the main thread and cannot run before onCreate returns, so their setChecked calls do
        // reach this listener. The isPressed check below is what separates those calls from a
        // user's tap.
        sw_luyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A setChecked call from GetLuyinTask leaves the button unpressed, so this return
                // stops the device's own value from being sent straight back to it as a set
                // request.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // The checked state is sent as value 1 and the unchecked state as 0, matching the
                // "1" that GetLuyinTask looks for.
                if (isChecked) {//true---开
                    new SetLuyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=AUDIO&-value=1");
                } else {
                    new SetLuyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=AUDIO&-value=0");
                }
            }
        });

        // This listener follows the same pattern as the audio switch, using the LOW_FPS_REC
        // parameter with values 1 and 0.
        sw_suoyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (isChecked) {//true---开
                    new SetSuoyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC&-value=1");
                } else {
                    new SetSuoyinTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC&-value=0");
                }
            }
        });

        // This listener follows the same pattern for the FLIP camera parameter, except that the
        // value is sent as ON or OFF rather than 1 or 0.
        sw_shangxia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (isChecked) {//true---开
                    new SetShangxiaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=FLIP&-value=ON");
                } else {
                    new SetShangxiaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=FLIP&-value=OFF");
                }
            }
        });

        // This listener follows the same pattern for the MIRROR camera parameter, sending ON or
        // OFF.
        sw_zuoyou.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (isChecked) {//true---开
                    new SetZuoyouTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=MIRROR&-value=ON");
                } else {
                    new SetZuoyouTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=MIRROR&-value=OFF");
                }
            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each tap on a choice row builds a new dialog. The callbacks onOne to onFour match the four
     * option labels passed to showall, in that order. Every callback that handles a choice
     * dismisses the dialog itself after starting its task.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_time://同步时间
                // The string from AbDateUtil.getCurrentDate is appended to the query as it is, and
                // TimeTask shows its toast only when the reply contains "Success".
                new TimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setsystime.cgi?-time=" + AbDateUtil.getCurrentDate());
                break;

            case R.id.lay_fenbianlv://分辩率
                DialogSetting dialogSetting = new DialogSetting(mContext);
                // Only one option is offered here; the three empty labels have no action in their
                // callbacks.
                dialogSetting.showall("视频分辨率", "1080P30", "", "", "");
                dialogSetting.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        // This request queries the device's MEDIAMODE capability list.
                        // FenbianlvTask reports success when that list names 1080P30.
                        new FenbianlvTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getcamparamcapability.cgi?-workmode=NORM_REC&-type=MEDIAMODE");
                        dialogSetting.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {

                    }

                    @Override
                    public void onThree(DialogInterface dialog) {

                    }

                    @Override
                    public void onFour(DialogInterface dialog) {

                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting.dismiss();
                    }
                });

                break;
            case R.id.lay_bianma://编码格式
                DialogSetting dialogSetting2 = new DialogSetting(mContext);
                dialogSetting2.showall("视频编码格式", "H264", "H265", "", "");
                dialogSetting2.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        // 0 stands for H264 and 1 for H265, which are the only two values
                        // BianmaTask checks when it picks a label.
                        bianma = 0;
                        new BianmaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=ENC_PAYLOAD_TYPE&-value=H264");
                        dialogSetting2.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        bianma = 1;
                        new BianmaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=ENC_PAYLOAD_TYPE&-value=H265");
                        dialogSetting2.dismiss();
                    }

                    @Override
                    public void onThree(DialogInterface dialog) {

                    }

                    @Override
                    public void onFour(DialogInterface dialog) {

                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting2.dismiss();
                    }
                });

                break;
            case R.id.lay_longtime://时长
                DialogSetting dialogSetting3 = new DialogSetting(mContext);
                // The three options are stored as the minute counts 1, 3 and 5 and sent as 1MIN,
                // 3MIN and 5MIN. The fourth label is empty, and onFour does nothing.
                dialogSetting3.showall("录像时长", "1分钟", "3分钟", "5分钟", "");
                dialogSetting3.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        longtime = 1;
                        new SetLongTimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=Rec_Split_Time&-value=1MIN");
                        dialogSetting3.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        longtime = 3;
                        new SetLongTimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=Rec_Split_Time&-value=3MIN");
                        dialogSetting3.dismiss();

                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        longtime = 5;
                        new SetLongTimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=Rec_Split_Time&-value=5MIN");
                        dialogSetting3.dismiss();
                    }

                    @Override
                    public void onFour(DialogInterface dialog) {

                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting3.dismiss();
                    }
                });

                break;
            case R.id.lay_jinji://紧急
                DialogSetting dialogSetting4 = new DialogSetting(mContext);
                // Options map to indexes 0 to 3 and are sent as OFF, LOW, MIDDLE and HIGH. These
                // are the same words GetJinjiTask searches for in a read reply.
                dialogSetting4.showall("紧急录像触发灵敏度", "关闭", "低", "中", "高");
                dialogSetting4.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        jinji = 0;
                        new SetJinjiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_SENSITIVITY&-value=OFF");
                        dialogSetting4.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        jinji = 1;
                        new SetJinjiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_SENSITIVITY&-value=LOW");
                        dialogSetting4.dismiss();
                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        jinji = 2;
                        new SetJinjiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_SENSITIVITY&-value=MIDDLE");
                        dialogSetting4.dismiss();
                    }

                    @Override
                    public void onFour(DialogInterface dialog) {
                        jinji = 3;
                        new SetJinjiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_SENSITIVITY&-value=HIGH");
                        dialogSetting4.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting4.dismiss();
                    }
                });

                break;
            case R.id.lay_tingche://停车
                DialogSetting dialogSetting5 = new DialogSetting(mContext);
                // This dialog uses the same four-step scale as the emergency sensitivity, but
                // writes to the GSR_PARKING parameter and the tingche field.
                dialogSetting5.showall("停车监控触发灵敏度", "关闭", "低", "中", "高");
                dialogSetting5.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        tingche = 0;
                        new SetTingcheTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_PARKING&-value=OFF");
                        dialogSetting5.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        tingche = 1;
                        new SetTingcheTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_PARKING&-value=LOW");
                        dialogSetting5.dismiss();

                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        tingche = 2;
                        new SetTingcheTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_PARKING&-value=MIDDLE");
                        dialogSetting5.dismiss();

                    }

                    @Override
                    public void onFour(DialogInterface dialog) {
                        tingche = 3;
                        new SetTingcheTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=GSR_PARKING&-value=HIGH");
                        dialogSetting5.dismiss();

                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting5.dismiss();
                    }
                });

                break;
            case R.id.lay_suoyintime://缩影时间
                DialogSetting dialogSetting6 = new DialogSetting(mContext);
                // Here the index itself is sent as the value: 0 means 15分钟, 1 means 12小时, 2 means
                // 24小时 and 3 means 48小时. GetSuoyintimeTask reads the same digits back.
                dialogSetting6.showall("缩影录像时长", "15分钟", "12小时", "24小时", "48小时");
                dialogSetting6.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        suoyintime = 0;
                        new SetSuoyintimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC_TIME&-value=0");
                        dialogSetting6.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        suoyintime = 1;
                        new SetSuoyintimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC_TIME&-value=1");
                        dialogSetting6.dismiss();
                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        suoyintime = 2;
                        new SetSuoyintimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC_TIME&-value=2");
                        dialogSetting6.dismiss();
                    }

                    @Override
                    public void onFour(DialogInterface dialog) {
                        suoyintime = 3;
                        new SetSuoyintimeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=LOW_FPS_REC_TIME&-value=3");
                        dialogSetting6.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting6.dismiss();
                    }
                });

                break;
            case R.id.lay_yinliang://音量
                DialogSetting dialogSetting7 = new DialogSetting(mContext);
                // The volume uses the same OFF, LOW, MIDDLE and HIGH words and the same indexes 0
                // to 3 as the sensitivity dialogs.
                dialogSetting7.showall("记录仪音量", "关闭", "低", "中", "高");
                dialogSetting7.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        yinliang = 0;
                        new SetYinliangTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=VOLUME&-value=OFF");
                        dialogSetting7.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        yinliang = 1;
                        new SetYinliangTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=VOLUME&-value=LOW");
                        dialogSetting7.dismiss();
                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        yinliang = 2;
                        new SetYinliangTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=VOLUME&-value=MIDDLE");
                        dialogSetting7.dismiss();
                    }

                    @Override
                    public void onFour(DialogInterface dialog) {
                        yinliang = 3;
                        new SetYinliangTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcommparam.cgi?-type=VOLUME&-value=HIGH");
                        dialogSetting7.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting7.dismiss();
                    }
                });

                break;
            case R.id.lay_pinlv://频率
                DialogSetting dialogSetting8 = new DialogSetting(mContext);
                // Options are stored as 0, 1 and 2 and sent as NONE, 50 and 60. The fourth label
                // is empty.
                dialogSetting8.showall("光源频率", "NONE", "50", "60", "");
                dialogSetting8.setOnAlertDialogListener(new DialogSetting.OnAlertDialogListener() {
                    @Override
                    public void onOne(DialogInterface dialog) {
                        pinlv = 0;
                        new SetPinlvTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=ANTIFLICKER&-value=NONE");
                        dialogSetting8.dismiss();
                    }

                    @Override
                    public void onTwo(DialogInterface dialog) {
                        pinlv = 1;
                        new SetPinlvTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=ANTIFLICKER&-value=50");
                        dialogSetting8.dismiss();
                    }

                    @Override
                    public void onThree(DialogInterface dialog) {
                        pinlv = 2;
                        new SetPinlvTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=ANTIFLICKER&-value=60");
                        dialogSetting8.dismiss();
                    }

                    @Override
                    public void onFour(DialogInterface dialog) {
                        // Unlike the other dialogs, onFour here closes the dialog without sending
                        // anything.
                        dialogSetting8.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogSetting8.dismiss();
                    }
                });

                break;
            case R.id.lay_kongjian://校准存储空间
                DialogOrgTwoBtn dialogOrgTwoBtn3 = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn3.showall("温馨提示", "校准储存空间将格式化SD卡,并清除所有录制数据?", "取消", "确定");
                // Nothing is sent unless onRight fires; onCancel only closes the dialog.
                dialogOrgTwoBtn3.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface dialog) {
                        // This sends the same format command as lay_sd but does not call
                        // showLoadDialog first. FormatSdTask still calls dismissLoadDialog when the
                        // reply arrives.
                        new FormatSdTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/sdcommand.cgi?-format");
                        dialogOrgTwoBtn3.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn3.dismiss();
                    }
                });
                break;
            case R.id.lay_sd://格式化SD卡
                DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("温馨提示", "确认要格式SD卡?", "取消", "确定");
                // This path sends the same format command as the calibration row, but it shows the
                // loading dialog first.
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface dialog) {
                        // The loading dialog stays up until FormatSdTask gets its reply, null or not.
                        showLoadDialog();
                        new FormatSdTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/sdcommand.cgi?-format");
                        dialogOrgTwoBtn.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn.dismiss();
                    }
                });


                break;
            case R.id.lay_huifu://恢复出厂设置
                DialogOrgTwoBtn dialogOrgTwoBtn2 = new DialogOrgTwoBtn(mContext);
                // reset.cgi takes no parameters, and HuifuTask reports the outcome and then
                // re-reads the SD status.
                dialogOrgTwoBtn2.showall("温馨提示", "恢复出厂设置会将当前设置全部重置,是否继续?", "取消", "确定");
                dialogOrgTwoBtn2.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface dialog) {
                        new HuifuTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/reset.cgi");
                        dialogOrgTwoBtn2.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn2.dismiss();
                    }
                });

                break;
            case R.id.lay_settingwifi://设置wifi名称/密码
                // A new WifiDialog is created on every tap, and its constructor starts the read of
                // the current wifi name.
                WifiDialog dialog = new WifiDialog(mContext);
                dialog.show();
                break;
            case R.id.lay_about://关于设备
                // This only opens AboutJTDActivity; no result is expected back.
                Intent intent = new Intent(mContext, AboutJTDActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * Collects every double-quoted substring of the reply in order of appearance. SdInfoTask and
     * GetWifiTask pick entries from the list by index. If no quotes are found, the list is empty.
     */
    ArrayList<String> dataList(String s) {
        ArrayList<String> values = new ArrayList<String>();

        try {
            // The lazy .*? stops at the next quote, so "a","b" yields two entries instead of one
            // long match running from the first quote to the last.
            String regex = "\"(.*?)\"";//提取双引号内的内容
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(s);
            while (m.find()) {
                // group() includes the quotes, which are then stripped, and a space is appended to
                // each entry. For the reply x="12";y="ab", the list becomes ["12 ", "ab "].
                // Float.valueOf ignores that trailing space when SdInfoTask parses a number.
                values.add(m.group().trim().replace("\"", "") + " ");
            }
        } catch (Exception e) {

        }
        // On any exception, such as a null s making matcher throw, the entries collected so far
        // are returned, which may be none. The callers' own catch blocks then absorb the failed
        // index lookups.
        return values;
    }

    //编码格式
    class BianmaTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // doInBackground runs off the main thread, and each execute passes exactly one request
            // path, which is read from strings[0].
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // The toast and the label change happen only when the reply contains
                    // "Success". Any other reply, or a null one, leaves the label as it was.
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");
                        // bianma is only ever set to 0 or 1, so the else branch means H265.
                        if (bianma == 0) {
                            tv_bianma.setText("H264");
                        } else {
                            tv_bianma.setText("H265");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the current encoder. H264 is checked before H265; if the reply names neither, the
     * label is left unchanged.
     */
    class GetBianmaTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("H264")) {
                        tv_bianma.setText("H264");
                    } else if (reply.contains("H265")) {
                        tv_bianma.setText("H265");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取录音
    class GetLuyinTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // Any "1" anywhere in the reply turns the switch on, and any other non-null
                    // reply turns it off. A null reply leaves the switch as it was.
                    if (reply.contains("1")) {
                        // This setChecked reaches sw_luyin's change listener, but the listener
                        // returns early because the button is not pressed.
                        sw_luyin.setChecked(true);
                    } else {
                        sw_luyin.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置录音
    class SetLuyinTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // No view is updated here because the switch already shows the state the user
                    // picked.
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取时长
    class GetLongTimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // The checks run in the order 1, 3, 5 and the first substring found wins. A
                    // reply containing both "1" and "5" therefore shows 1分钟.
                    if (reply.contains("1")) {
                        tv_longtime.setText("1分钟");
                    } else if (reply.contains("3")) {
                        tv_longtime.setText("3分钟");
                    } else if (reply.contains("5")) {
                        tv_longtime.setText("5分钟");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置时长
    class SetLongTimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");
                        // longtime holds the minute count itself, so the three branches compare
                        // against 1, 3 and 5 rather than against indexes.
                        if (longtime == 1) {
                            tv_longtime.setText("1分钟");
                        } else if (longtime == 3) {
                            tv_longtime.setText("3分钟");
                        } else if (longtime == 5) {
                            tv_longtime.setText("5分钟");
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取紧急
    class GetJinjiTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // The words are tested in the order OFF, LOW, MIDDLE, HIGH and the first one
                    // found sets the label. A reply with none of them leaves the label untouched.
                    if (reply.contains("OFF")) {
                        tv_jinji.setText("关闭");
                    } else if (reply.contains("LOW")) {
                        tv_jinji.setText("低");
                    } else if (reply.contains("MIDDLE")) {
                        tv_jinji.setText("中");
                    } else if (reply.contains("HIGH")) {
                        tv_jinji.setText("高");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置紧急
    class SetJinjiTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                        // The index is translated back to the same label text the dialog offered,
                        // so the row shows what the user picked.
                        if (jinji == 0) {
                            tv_jinji.setText("关闭");
                        } else if (jinji == 1) {
                            tv_jinji.setText("低");
                        } else if (jinji == 2) {
                            tv_jinji.setText("中");
                        } else if (jinji == 3) {
                            tv_jinji.setText("高");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取停车
    class GetTingcheTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // This uses the same first-match order as GetJinjiTask: OFF, then LOW, MIDDLE
                    // and HIGH.
                    if (reply.contains("OFF")) {
                        tv_tingche.setText("关闭");
                    } else if (reply.contains("LOW")) {
                        tv_tingche.setText("低");
                    } else if (reply.contains("MIDDLE")) {
                        tv_tingche.setText("中");
                    } else if (reply.contains("HIGH")) {
                        tv_tingche.setText("高");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置停车监控
    class SetTingcheTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                        // The label is taken from tingche as it stands when the reply arrives,
                        // using the same index order the dialog used.
                        if (tingche == 0) {
                            tv_tingche.setText("关闭");
                        } else if (tingche == 1) {
                            tv_tingche.setText("低");
                        } else if (tingche == 2) {
                            tv_tingche.setText("中");
                        } else if (tingche == 3) {
                            tv_tingche.setText("高");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //是否缩影
    class GetSuoyinTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // As with the audio switch, a "1" anywhere in the reply means on. The
                    // setChecked call is ignored by the listener because the button is not
                    // pressed.
                    if (reply.contains("1")) {
                        sw_suoyin.setChecked(true);
                    } else {
                        sw_suoyin.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置是否缩影
    class SetSuoyinTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // No view is updated here because the switch already shows the user's choice.
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取缩影时间
    class GetSuoyintimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // The digits are tried from 0 to 3 and the first one present wins. For
                    // example, a reply containing "2" but no "0" or "1" shows 24小时.
                    if (reply.contains("0")) {
                        tv_suoyintime.setText("15分钟");
                    } else if (reply.contains("1")) {
                        tv_suoyintime.setText("12小时");
                    } else if (reply.contains("2")) {
                        tv_suoyintime.setText("24小时");
                    } else if (reply.contains("3")) {
                        tv_suoyintime.setText("48小时");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置缩影时间
    class SetSuoyintimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                        // The index-to-label mapping here matches both the dialog order and the
                        // digit test in GetSuoyintimeTask.
                        if (suoyintime == 0) {
                            tv_suoyintime.setText("15分钟");
                        } else if (suoyintime == 1) {
                            tv_suoyintime.setText("12小时");
                        } else if (suoyintime == 2) {
                            tv_suoyintime.setText("24小时");
                        } else if (suoyintime == 3) {
                            tv_suoyintime.setText("48小时");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取音量
    class GetYinliangTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // This uses the same first-match order as the sensitivity readers: OFF, LOW,
                    // MIDDLE, HIGH.
                    if (reply.contains("OFF")) {
                        tv_yinliang.setText("关闭");
                    } else if (reply.contains("LOW")) {
                        tv_yinliang.setText("低");
                    } else if (reply.contains("MIDDLE")) {
                        tv_yinliang.setText("中");
                    } else if (reply.contains("HIGH")) {
                        tv_yinliang.setText("高");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置音量
    class SetYinliangTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                        // The label is chosen from yinliang, which the volume dialog set just
                        // before this request was sent.
                        if (yinliang == 0) {
                            tv_yinliang.setText("关闭");
                        } else if (yinliang == 1) {
                            tv_yinliang.setText("低");
                        } else if (yinliang == 2) {
                            tv_yinliang.setText("中");
                        } else if (yinliang == 3) {
                            tv_yinliang.setText("高");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取频率
    class GetPinlvTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // NONE is tested first, then 50, then 60, and the first substring found
                    // decides the label.
                    if (reply.contains("NONE")) {
                        tv_pinlv.setText("NONE");
                    } else if (reply.contains("50")) {
                        tv_pinlv.setText("50");
                    } else if (reply.contains("60")) {
                        tv_pinlv.setText("60");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置频率
    class SetPinlvTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                        // pinlv 0, 1 and 2 match the NONE, 50 and 60 options of the frequency
                        // dialog.
                        if (pinlv == 0) {
                            tv_pinlv.setText("NONE");
                        } else if (pinlv == 1) {
                            tv_pinlv.setText("50");
                        } else if (pinlv == 2) {
                            tv_pinlv.setText("60");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取上下颠倒
    class GetShangxiaTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // "OFF" does not contain "ON", so an OFF reply falls through to the unchecked
                    // branch.
                    if (reply.contains("ON")) {
                        sw_shangxia.setChecked(true);
                    } else {
                        sw_shangxia.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置上下颠倒
    class SetShangxiaTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // No view is updated here because the switch already reflects the choice.
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取左右镜像
    class GetZuoyouTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // This uses the same ON test as GetShangxiaTask; any other non-null reply
                    // unchecks the mirror switch.
                    if (reply.contains("ON")) {
                        sw_zuoyou.setChecked(true);
                    } else {
                        sw_zuoyou.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置左右镜像
    class SetZuoyouTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // Only a toast is shown, because the switch already shows the new state.
                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "设置成功");

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //格式化SD
    class FormatSdTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            // This runs before the null check, so the loading dialog closes even when reply is
            // null.
            dismissLoadDialog();
            try {
                if (reply != null) {
                    // Only a reply containing "Success" is a done format; ApiHelper gives "" when
                    // the recorder did not answer.
                    AbToastUtil.showToast(mContext, reply.contains("Success") ? "格式化成功" : "格式化失败");
                    // The SD card is read again after any non-null reply, so the space line
                    // reflects the card as the device reports it after the format attempt.
                    new SdInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getsdstatus.cgi");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取SD卡信息
    class SdInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    // The raw reply is logged under the tag apih before parsing.
                    Log.i("apih", "SD卡信息---" + reply);

                    // The third quoted value is the remaining space and the second is the total,
                    // each divided by 1000. For a reply whose quoted values are
                    // "x","32000","15500", zong becomes 32.0 and surplus becomes 15.5.
                    float surplus = Float.valueOf(dataList(reply).get(2)) / 1000;
                    float zong = Float.valueOf(dataList(reply).get(1)) / 1000;


                    // Total comes first and remaining second; the example above prints
                    // "32G/15.5G".
                    tv_sdinfo.setText(decimalFormat.format(zong) + "G/" + decimalFormat.format(surplus) + "G");

                }
            } catch (Exception e) {
                // A reply with fewer than three quoted values raises IndexOutOfBoundsException,
                // and a non-numeric value raises NumberFormatException. Either one lands here and
                // leaves tv_sdinfo unchanged.
                e.printStackTrace();
            }
        }
    }

    //恢复出厂设置
    class HuifuTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                // Only a reply containing "Success" is a done reset; "" means no answer.
                if (reply != null) {
                    AbToastUtil.showToast(mContext, reply.contains("Success") ? "恢复出厂设置成功" : "恢复出厂设置失败");
                    // Only the SD line is read again after a reset; the other setting labels are
                    // not re-read here.
                    new SdInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getsdstatus.cgi");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the reply to the capability query from the resolution dialog. The success toast
     * appears only when the reply lists 1080P30; otherwise nothing is shown.
     */
    class FenbianlvTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    if (reply.contains("1080P30")) {
                        AbToastUtil.showToast(mContext, "设置成功");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the reply to setsystime.cgi. It always logs a non-null reply, and shows the toast
     * only when that reply contains "Success".
     */
    class TimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getJTD(strings[0]);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                if (reply != null) {
                    Log.i("apih", "同步时间---" + reply);

                    if (reply.contains("Success")) {
                        AbToastUtil.showToast(mContext, "时间已同步");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //设置wifi名称/密码的对话框
    class WifiDialog extends Dialog implements View.OnClickListener {

        /**
         * These are the cancel and confirm buttons of dialog_settwifi, and both route to this
         * dialog's onClick.
         */
        private TextView btn_left, btn_right;

        /**
         * et_name is filled from the device by GetWifiTask; et_psw starts empty and is only read
         * when confirming.
         */
        private EditText et_name, et_psw;

        /**
         * As a non-static inner class, the dialog can call the activity's dataList and reach
         * JTDsettingActivity.this.mContext from its tasks.
         */
        public WifiDialog(Context context) {
            super(context, R.style.dialog);
            // requestWindowFeature has to be called before setContentView, or the window throws an
            // AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_settwifi);

            et_name = findViewById(R.id.et_name);
            et_psw = findViewById(R.id.et_psw);

            btn_left = findViewById(R.id.btn_left);
            btn_right = findViewById(R.id.btn_right);
            btn_left.setOnClickListener(this);
            btn_right.setOnClickListener(this);


            // The request is started from the constructor, so each new WifiDialog reads the wifi
            // name again.
            new GetWifiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getwifi.cgi");
        }

        /**
         * The left button only closes the dialog. The right button validates the input and, if
         * both checks pass, sends it and closes.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_left:
                    dismiss();
                    break;
                case R.id.btn_right:
                    // A name that is empty after trimming, such as "   ", stops here with a prompt
                    // and the dialog stays open.
                    if (AbStrUtil.isEmpty(et_name.getText().toString().trim())) {
                        AbToastUtil.showToast(JTDsettingActivity.this.mContext, "请输入wifi名称");
                        return;
                    }
                    // The length is measured after trimming, so " abcdefg " (7 characters once
                    // trimmed) is rejected while "abcdefgh" passes.
                    if (et_psw.getText().toString().trim().length() < 8) {
                        AbToastUtil.showToast(JTDsettingActivity.this.mContext, "请输入8位以上密码");
                        return;
                    }

                    // The SSID and key are inserted into the query after trimming, percent-encoded
                    // so that characters such as & or spaces reach the device as typed.
                    new SetWifiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/setwifi.cgi?-wifissid=" + Uri.encode(et_name.getText().toString().trim()) + "&-wifikey=" + Uri.encode(et_psw.getText().toString().trim()));
                    // The dialog closes without waiting for the reply. SetWifiTask's toasts use
                    // the activity's context, so they still appear after the dialog is gone.
                    dismiss();
                    break;

            }
        }

        //设置wifi账号/密码
        class SetWifiTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... strings) {
                return ApiHelper.getInstance().getJTD(strings[0]);
            }

            @Override
            protected void onPostExecute(String reply) {
                try {
                    if (reply != null) {
                        // Any non-null reply without "Success" gives the failure toast; a null
                        // reply gives no toast at all.
                        if (reply.contains("Success")) {
                            AbToastUtil.showToast(JTDsettingActivity.this.mContext, "设置成功");
                        } else {
                            AbToastUtil.showToast(JTDsettingActivity.this.mContext, "设置失败");

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //获取wifi名称
        class GetWifiTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... strings) {
                return ApiHelper.getInstance().getJTD(strings[0]);
            }

            @Override
            protected void onPostExecute(String reply) {
                try {
                    if (reply != null) {
                        // The second quoted value in the reply becomes the name field, and it
                        // keeps the space that dataList appended. If the reply has fewer than two
                        // quoted values, the exception is caught and the field stays empty.
                        et_name.setText(dataList(reply).get(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
