/*
 * Hosts three tab fragments through BottomBar, checks the server for a newer app version on
 * creation, and handles the double-back exit. AppVersionTask compares the server's dotted version
 * with App.getVersionName and, when the server's is newer, opens the update dialog. Confirming the
 * dialog clears the internal cache and then either downloads at once or first requests install
 * permission; onRequestPermissionsResult resumes the download or sends the user to the
 * unknown-sources settings. downloadApk reads updateUrl, set by AppVersionTask, and isEnf, set by
 * initAppUpdateDialog. On exit, the "etc_wifi" flag written by LoginActivity decides whether the
 * process is also killed.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.ui.fragment.ETCFragment;
import com.selvonia.app.ui.fragment.HomeFragment;
import com.selvonia.app.ui.fragment.MyFragment;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.app.utils.DataCleanManager;
import com.selvonia.app.utils.UpdateService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{

    BottomBar bottomBar;
    /**
     * Set by the first back press and cleared by a TimerTask 2000 ms later; a second press while
     * it is true exits.
     */
    private boolean isExit = false;
    /**
     * Stays empty unless the version reply carries a non-empty url other than the text "null".
     * downloadApk uses this field, not the url argument of the dialog.
     */
    String updateUrl ="";

    /**
     * Code 7 is matched in onRequestPermissionsResult; code 8 is passed when the unknown-sources
     * settings screen is opened.
     */
    public static final int INSTALL_PACKAGES_REQUEST_CODE = 7;
    public static final int INSTALL_PERMISS_CODE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setHeadVisibility(false);
        initView();
    }

    void initView(){

        bottomBar = findViewById(R.id.bottom_bar);

        // Tabs in order: devices, ETC and me, each with an off and an on icon. Titles switch
        // between the two hex colours when selected.
        bottomBar.setContainer(R.id.fl_container)
                .setTitleBeforeAndAfterColor("#333333", "#16C88B")
                .addItem(HomeFragment.class, "设备", R.mipmap.home_off,R.mipmap.home_on)
                .addItem(ETCFragment.class, "ETC", R.mipmap.etc_off,R.mipmap.etc_on)
                .addItem(MyFragment.class, "我", R.mipmap.my_off,R.mipmap.my_on)
                .build();

        // The version check runs on every creation of this activity.
        new AppVersionTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, back included, returns false without calling super, so this activity does no
        // default key handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) { //只有返回键退出程序
            return false;
        }
        if (isExit == false) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // The TimerTask runs on the Timer's background thread and clears the flag after 2000
            // ms. Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the toast
            // twice.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);

        } else {
            // Finishes this and every activity App tracks. The process is killed only when the
            // "etc_wifi" flag equals "1".
            this.finish();
            App.getInstance().exitAllActivity();
            if("1".equals(AbSharedUtil.getString(App.getContext(), "etc_wifi"))){
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        return false;
    }

    /**
     * Builds a dialog that ignores back presses and outside touches. With isEnf true the cancel
     * button is hidden, so confirm is the only way out.
     */
    private void initAppUpdateDialog(String versionName, String content, final String url, boolean isEnf) {
        final Dialog dialog = new Dialog(this,R.style.dialog);
        dialog.setContentView(R.layout.dialog_updata);
        // Stored in the field because downloadApk, which may run later from the permission
        // callback, uses it to decide whether to finish.
        this.isEnf = isEnf;
        TextView txt_title = dialog.findViewById(R.id.txt_title);
        TextView txt_content = dialog.findViewById(R.id.txt_content);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        Button btn_confirm = dialog.findViewById(R.id.btn_confirm);
        txt_title.setText("V"+versionName+"更新啦!");
        txt_content.setText(content);
        txt_content.setGravity(Gravity.LEFT);

        if (isEnf) {
            btn_cancel.setVisibility(View.GONE);
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The internal cache is cleared before any download or permission request.
                DataCleanManager.cleanInternalCache(mContext);
                // From Android O (API 26), installing packages needs the user's permission, so
                // canRequestPackageInstalls decides between downloading now and asking first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        downloadApk();
                        dialog.dismiss();
                    } else {
                        // the dialog stays open while the install permission is requested
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUEST_CODE);
                    }
                } else {
                    downloadApk();
                    dialog.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    boolean isEnf;
    private void checkIsAndroidO(final String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                downloadApk();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUEST_CODE);

            }
        } else {
            downloadApk();
        }
    }

    /**
     * Starts UpdateService with updateUrl, storing under "update/flag" and passing -1 for both
     * notification flags. For a forced update the activity then finishes.
     */
    void downloadApk() {
        AbToastUtil.showToast(mContext, getString(R.string.downloading_apk));
        UpdateService.Builder.create(updateUrl).setStoreDir("update/flag")
                .setDownloadSuccessNotificationFlag(-1)
                .setDownloadErrorNotificationFlag(-1).build(this);

        if (isEnf) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUEST_CODE:
                // If permission is granted, the download starts. If it is denied or grantResults
                // is empty, a toast is shown and the unknown-sources settings page for this
                // package opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //同意允许安装第三方
                   downloadApk();
                } else {// 拒绝安装第三方
                    AbToastUtil.showToast(mContext, "请允许易行易停应用安装");
                    //去允许应用安装
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    startActivityForResult(intent, INSTALL_PERMISS_CODE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Fetches version info off the UI thread; an empty reply ends silently.
     */
    class AppVersionTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().appversion();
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
                    // Two status fields are read. The top-level one must be "true", and the one
                    // inside data then picks a forced ("2") or optional ("1") update; any other
                    // value shows nothing.
                    if(jsonObjectReturn.optString("status").equals("true")){
                        JSONObject jobj_com = new JSONObject(returnData);
                        String content = jobj_com.optString("content");
                        if(!AbStrUtil.isEmpty(jobj_com.optString("url")) && !jobj_com.optString("url").equals("null")) {
                            updateUrl = jobj_com.optString("url");
                        }
                        String versionName = jobj_com.optString("versionName");
                        // 逐段比较版本号: 2.0 比 1.9.9 新
                        String[] version=jobj_com.optString("version").split("\\.");
                        String[] systemversion= App.getVersionName().split("\\.");
                        int compare=0;
                        // Segments are compared as numbers from the left, with missing ones taken
                        // as 0, and the loop stops at the first difference. "1.10" against "1.9"
                        // gives 10>9, so compare=1, and "1.2" against "1.2.0" ends at 0 with no
                        // dialog. A non-numeric segment throws NumberFormatException, which is
                        // caught below.
                        for (int i = 0; compare == 0 && i < Math.max(version.length, systemversion.length); i++) {
                            compare=Integer.compare(i < version.length ? Integer.parseInt(version[i]) : 0,
                                    i < systemversion.length ? Integer.parseInt(systemversion[i]) : 0);
                        }

                        if(compare>0){
                         if(jobj_com.optString("status").equals("2")){
                             initAppUpdateDialog(versionName,content,updateUrl, true);
                        } else if(jobj_com.optString("status").equals("1")){
                             initAppUpdateDialog(versionName, content, updateUrl, false);
                         }
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // Parse and number errors are only printed, and no update prompt appears.
                e.printStackTrace();
            }
        }
    }


}
