package com.selvonia.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baselibrary.utils.AbToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.api.Constants;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.DownloadImgUtils;
import com.selvonia.app.utils.SDPathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class ImgLookActivity extends BaseActivity implements View.OnClickListener {

    View v_down;
    ImageView iv_back, iv_img;
    TextView top_title;
    LinearLayout lay_more, lay_view, lay_down, lay_save, lay_del, lay_share;
    /**
     * url is a server path when type is "0" and a local file path otherwise; every action in
     * onClick branches on type to choose how to use it.
     */
    String url, type;
    /**
     * True while the lay_view menu is shown; each menu action resets it to false as it hides
     * lay_view, so the next lay_more tap opens the menu again.
     */
    boolean ismore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imglook);
        setHeadVisibility(false);
        // initView must run first, because initData writes into top_title, iv_img, lay_down and
        // v_down.
        initView();
        initData();
    }

    void initView() {
        v_down = findViewById(R.id.v_down);
        iv_img = findViewById(R.id.iv_img);
        iv_back = findViewById(R.id.iv_back);
        top_title = findViewById(R.id.top_title);
        lay_more = findViewById(R.id.lay_more);
        lay_view = findViewById(R.id.lay_view);
        lay_down = findViewById(R.id.lay_down);
        lay_save = findViewById(R.id.lay_save);
        lay_del = findViewById(R.id.lay_del);
        lay_share = findViewById(R.id.lay_share);
        iv_back.setOnClickListener(this);
        lay_more.setOnClickListener(this);
        lay_down.setOnClickListener(this);
        lay_save.setOnClickListener(this);
        lay_del.setOnClickListener(this);
        lay_share.setOnClickListener(this);
    }

    void initData() {
        url = getIntent().getStringExtra("url");
        if (url == null) return;
        // The title is the text after the last "/", so "/photos/a.jpg" gives "a.jpg"; with no
        // slash, lastIndexOf returns -1 and the whole url is used.
        String name = url.substring(url.lastIndexOf("/") + 1, url.length()).trim();
        top_title.setText(name);
        type = getIntent().getStringExtra("type");
        if (type.equals("0")) {
            // The path is joined directly onto the host, so a server url is expected to begin with
            // "/".
            Glide.with(mContext).load("http://" + Constants.JTD_HOST + url).into(iv_img);
        } else {
            iv_img.setImageURI(Uri.parse(url));
            // A local image is already on the device, so the download entry and its divider v_down
            // are hidden.
            lay_down.setVisibility(View.GONE);
            v_down.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.lay_del:
                final DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("温馨提示", "您确定要删除此文件吗？", "取消", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface dialog) {
                        if (type.equals("0")) {
                            DelFileTask delFileTask = new DelFileTask();
                            // substring(1) drops the leading "/", so url "/photos/a.jpg" sends
                            // "-name=photos/a.jpg"; the task runs in the background while the
                            // activity finishes at once, so its toast and event come later from
                            // onPostExecute.
                            delFileTask.executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/deletefile.cgi?-name=" + url.substring(1, url.length()));
                        } else {
                            deleteSingleFile(url);
                        }
                        dialogOrgTwoBtn.dismiss();
                        // Both delete paths close the viewer straight away, without waiting for
                        // the result.
                        finish();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn.dismiss();
                    }
                });
                break;
            case R.id.lay_down:
                if (type.equals("0")) {
                    // Download passes 1 as the third argument where save and share pass 0, and
                    // only share passes true as the last one; what these flags change lies inside
                    // DownloadImgUtils.
                    Glide.with(mContext)
                            .asBitmap()
                            .load("http://" + Constants.JTD_HOST + url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null)
                                        DownloadImgUtils.saveImageToGallery(mContext, resource, 1, url, false);
                                }
                            });
                } else {
                    // A local file already exists on the device, so this branch only shows the
                    // success toast.
                    AbToastUtil.showToast(mContext, "下载成功");
                }
                ismore = false;
                lay_view.setVisibility(View.GONE);
                break;
            case R.id.lay_more:
                if (ismore) {
                    ismore = false;
                    lay_view.setVisibility(View.GONE);
                } else {
                    ismore = true;
                    lay_view.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.lay_save:
                if (type.equals("0")) {
                    Glide.with(mContext)
                            .asBitmap()
                            .load("http://" + Constants.JTD_HOST + url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        DownloadImgUtils.saveImageToGallery(mContext, resource, 0, url, false);
                                    }
                                }
                            });
                } else {
                    copyFile(url, false);
                }
                ismore = false;
                lay_view.setVisibility(View.GONE);
                break;
            case R.id.lay_share:
                // Share hides the menu before the load starts; save and download hide it after
                // starting their load, which has the same visible result.
                ismore = false;
                lay_view.setVisibility(View.GONE);
                if (type.equals("0")) {
                    Glide.with(mContext)
                            .asBitmap()
                            .load("http://" + Constants.JTD_HOST + url)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        DownloadImgUtils.saveImageToGallery(mContext, resource, 0, url, true);
                                    }
                                }
                            });
                } else {
                    copyFile(url, true);
                }
                break;
        }
    }


    /**
     * 复制单个文件
     *
     * @param oldPath  String 原文件路径
     * @param isshare  是分享实现的保存，则保存成功后自动跳转微信
     */
    public void copyFile(String oldPath, boolean isshare) {
        try {
            int bytesum = 0;
            int byteread = 0;
            // fileName keeps its leading "/" because the substring starts at the slash, e.g.
            // "/x/y/a.jpg" gives "/a.jpg", so newPath ends in "/DCIM/Camera/a.jpg".
            String fileName = oldPath.substring(oldPath.lastIndexOf("/"), oldPath.length()).trim();
            String newPath = SDPathUtils.getSDPath(mContext) + File.separator + "/DCIM/Camera" + fileName;
            File oldfile = new File(oldPath);
            // If the source file is missing, nothing is copied and no toast is shown.
            if (oldfile.exists()) { //文件存在时
                // Both streams are closed when the copy ends, also when it fails.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1024];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
                // Asks the media scanner to index the new copy so it shows up in the gallery.
                Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(newPath);
                Uri uri = Uri.fromFile(file);
                intentBc.setData(uri);
                this.sendBroadcast(intentBc);
                // When isshare is true, the copy is followed by launching the app checked in
                // openwchat.
                if (isshare) {
                    AbToastUtil.showToast(mContext, "已保存到相册,去分享吧");
                    openwchat();
                } else {
                    AbToastUtil.showToast(mContext, "保存成功");
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    /**
     * Launches the app with the package name below through its launch intent if checkPackInfo
     * finds it installed, otherwise shows a long toast.
     */
    void openwchat() {
        PackageManager packageManager = mContext.getPackageManager();
        //判断是否安装
        if (checkPackInfo("com.tencent.mm")) {
            Intent intent = packageManager
                    .getLaunchIntentForPackage("com.tencent.mm");
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "没有安装微信", Toast.LENGTH_LONG).show();
        }
    }

    //检查包是否存在
    private boolean checkPackInfo(String packname) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed;
        // packageInfo then stays null and the method returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 删除单个文件
     *
     * @param filePath 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String filePath) {
        // Returns false with no toast when the path is missing, names a directory, or File.delete
        // fails; only a real deletion shows the toast.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                AbToastUtil.showToast(App.getContext(), "删除成功");
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the delete request: params[0] is the CGI path built in onClick, fetched with
     * ApiHelper.getJTD on the background executor, and the reply is handled on the main thread.
     */
    class DelFileTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // Success is judged only by the reply containing "Success"; a null or any other
                // reply is dropped without a message.
                if (result.contains("Success")) {
                    AbToastUtil.showToast(mContext, "删除成功");
                    // Posted as a sticky event, so a subscriber that registers after this point
                    // still receives "del_file".
                    EventBus.getDefault().postSticky("del_file");
                }
            }
        }
    }
}
