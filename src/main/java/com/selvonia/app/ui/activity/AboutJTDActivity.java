/*
 * Shows details read from a connected recorder device and lets the user save a bundled image and
 * call a support number. initData starts VersionTask, which fetches a device attribute page
 * through ApiHelper.getJTD off the main thread. Its onPostExecute uses dataList to pull the quoted
 * values out of the reply and fills tv_xinhao, tv_version, tv_zhuban and tv_time. Saving needs
 * write access to external storage: without it the tap asks for the grant, and
 * onRequestPermissionsResult repeats the tap once access is granted. The phone entry asks for
 * confirmation before opening the dialer.
 */
package com.selvonia.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.SavePhoto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class AboutJTDActivity extends BaseActivity implements View.OnClickListener{
    private TextView tv_time;
    private TextView tv_xinhao;
    private TextView tv_zhuban;
    private String call = "400-0000-000";
    private TextView tv_call;
    private TextView tv_version;
    Button btn_baocun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutjtd);
        setTitle("关于记录仪");
        initView();
        initData();
    }


    void initView(){
        tv_time = findViewById(R.id.tv_time);
        tv_xinhao = findViewById(R.id.tv_xinhao);
        tv_zhuban = findViewById(R.id.tv_zhuban);
        btn_baocun = findViewById(R.id.btn_baocun);
        tv_version = findViewById(R.id.tv_version);
        tv_call = findViewById(R.id.tv_call);
    }

    void initData(){
        btn_baocun.setOnClickListener(this);
        tv_call.setOnClickListener(this);
        tv_call.setText(call);
        // The path becomes params[0] and is handed to getJTD unchanged.
        new VersionTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdeviceattr.cgi");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_baocun:{
                //判断是否已经赋予权限
                String[] permissions = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
                if (ContextCompat.checkSelfPermission
                        (AboutJTDActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The save runs again from onRequestPermissionsResult once the grant arrives.
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    break;
                }
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.xcx_bg);
                    // The file name is the current local time as a 14-digit yyyyMMddHHmmss string,
                    // so names have one-second resolution.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    SavePhoto savePhoto = new SavePhoto(App.getContext());
                    // saveBitmap returns a boolean that chooses between the saved toast and the
                    // save-failed toast.
                    boolean saved = savePhoto.saveBitmap(bitmap, format.format(new Date()));
                    AbToastUtil.showToast(mContext, saved ? "已保存" : "保存失败");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }

            case R.id.tv_call:{
                final DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("提示", "拨打电话 " + call, "取消", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {

                    @Override
                    public void onRight(DialogInterface dialog) {
                        try {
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
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The tap that asked is saved once write access is granted; a denial saves nothing.
        if (requestCode == 1 && ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onClick(btn_baocun);
        }
    }

   /**
    * Collects every double-quoted substring of result, in order, with the quotes removed and one
    * space appended. For a reply a="X1";b="1.2.3";c="B" it returns X1, 1.2.3 and B, each followed
    * by a space. The reluctant .*? stops at the next quote, so a value cannot contain a quote, and
    * an empty quoted pair yields a single space. A null result throws inside the try, and the
    * method returns an empty list.
    */
   ArrayList<String> dataList( String result){
        ArrayList<String> values = new ArrayList();
       try {
           Pattern p = Pattern.compile("\"(.*?)\"");
           Matcher m = p.matcher(result);
           while (m.find()) {
               values.add(m.group().trim().replace("\"","")+" ");
           }
       }catch (Exception e){}

       return values;
    }
    class VersionTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
           // Each line runs dataList again on the same reply and takes a fixed position: index 1
           // to tv_version, 0 to tv_xinhao and 2 to tv_zhuban. With only two values, tv_version
           // and tv_xinhao are set, then get(2) throws and tv_zhuban and tv_time stay unchanged.
           // With fewer than two values nothing is set. In every case the exception is caught and
           // printed.
           if(result!=null){
               try{
                   Log.i("apih","list---"+dataList(result));
                   tv_version.setText(dataList(result).get(1));
                   tv_xinhao.setText(dataList(result).get(0));
                   tv_zhuban.setText(dataList(result).get(2));
                   // Keeps what follows the last dot of value 1, trailing space included: "1.2.3 "
                   // gives "3 ". With no dot, lastIndexOf returns -1 and the whole value is kept.
                   String banben = dataList(result).get(1).substring(dataList(result).get(1).lastIndexOf(".") + 1);
                   tv_time.setText(banben);
               }catch (Exception e){
                   e.printStackTrace();
               }

           }
        }
    }
}
