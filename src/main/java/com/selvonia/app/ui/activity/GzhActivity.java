/*
 * Shows a fixed image and, on a button press, saves a bundled picture to storage under a timestamp
 * name. Read permission is requested while the views are looked up, then write permission on API
 * 26 and above. Refusing either in onRequestPermissionsResult closes the screen, and a granted
 * read result runs the write check again.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.utils.SavePhoto;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GzhActivity extends  BaseActivity {
    private Button btn_ok;
    private ImageView iv_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gzh);
        setTitle("微信公众号");
        initView();
        initData();

    }

    void initView(){
        btn_ok=findViewById(R.id.btn_ok);
        iv_img=findViewById(R.id.iv_img);
        // Both requests are made back to back during setup, before initData attaches the button
        // listener.
        checkReadPermission();
        checkWritePermission();
    }

    void initData(){
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // The bundled resource is decoded again on each press.
                    Bitmap bitmap= BitmapFactory.decodeResource(GzhActivity.this.getResources(),R.mipmap.gzh_bg);
                    // Names the file by the current time to the second, in
                    // year-month-day-hour-minute-second order, so two presses within one second
                    // produce the same name.
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    boolean saved = new SavePhoto(App.getContext()).saveBitmap(bitmap, formatter.format(curDate));
                    AbToastUtil.showToast(GzhActivity.this.mContext,saved ? "已保存" : "保存失败");
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Request codes matched in onRequestPermissionsResult to tell the two requests apart.
     */
    private final int PERMISSION_READ = 1;
    private final int PERMISSION_WRITE = 2;

    private void checkReadPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
        }
    }

    private void checkWritePermission() {
        // Below API 26 no write request is made here, so the write branch of
        // onRequestPermissionsResult is never reached from this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ:
                // Only the first result is checked, since this code requests a single permission.
                // An interrupted request gives no result and closes nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    // The toast still shows after finish, because finish only starts closing the
                    // activity.
                    AbToastUtil.showToast(this, "取消授权无法进入");
                } else if (grantResults.length > 0) {
                    // The write request made while this one was pending was dropped: ask again.
                    checkWritePermission();
                }
                break;
            case PERMISSION_WRITE:
                // Any denied entry closes the screen, and an empty result array closes nothing.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        AbToastUtil.showToast(this, "取消授权无法进入");
                    }
                }
                break;
        }
    }
}
