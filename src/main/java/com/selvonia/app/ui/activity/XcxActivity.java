/*
 * Activity that shows a fixed image with a save button. On Android O and later it asks for the
 * write-storage permission when it is not granted yet, and closes if the permission is denied.
 * Saving decodes xcx_bg, hands it to SavePhoto under a timestamp name, and toasts the result.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.utils.SavePhoto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The WeChat mini program's code (xcx_bg), with a button that saves it to the gallery.
 * Twin of GzhActivity.
 */
public class XcxActivity extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult to pick out this request's answer.
     */
    private static final int PERMISSION_WRITE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_xcx);
        setTitle("微信小程序");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE);
        }
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.xcx_bg);
                // A 14-digit name from year down to second, so two saves within the same second
                // produce the same name.
                String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                boolean saved = new SavePhoto(App.getContext()).saveBitmap(bitmap, name);
                AbToastUtil.showToast(mContext, saved ? "已保存" : "保存失败");
            }
        });
    }

    /** A denied write permission closes the screen, as on GzhActivity. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_WRITE) {
            // One denied permission is enough to close the screen. An empty result array, as after
            // an interrupted request, leaves the screen open.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    finish();
                    AbToastUtil.showToast(this, "取消授权无法进入");
                    return;
                }
            }
        }
    }
}
