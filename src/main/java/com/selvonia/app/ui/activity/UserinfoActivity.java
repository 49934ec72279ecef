/*
 * Runs a screen for editing a user profile: nickname, sex, city, birthday and head image. On start
 * it fetches the current profile through MyHelper. The reply comes back in onUserinfoView, which
 * fills the views and the fields user_sex and head_url. The submit button later sends those same
 * values through MyHelper, and onSetinfoView handles the reply. A new head image goes from a
 * gallery pick to a system crop that writes to mUriPath, then it is decoded, saved locally and
 * uploaded by upImgTask. The upload reply replaces head_url, so the next submit carries the new
 * image URL.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.baselibrary.widget.RoundImageView;
import com.bigkoo.pickerview.TimePickerView;
import com.bumptech.glide.Glide;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.MyHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.presenters.viewinterface.MyView;
import com.selvonia.app.utils.ImageUtils;
import com.selvonia.app.utils.SDPathUtils;
import com.smarttop.library.bean.City;
import com.smarttop.library.bean.County;
import com.smarttop.library.bean.Province;
import com.smarttop.library.bean.Street;
import com.smarttop.library.utils.LogUtil;
import com.smarttop.library.widget.AddressSelector;
import com.smarttop.library.widget.BottomDialog;
import com.smarttop.library.widget.OnAddressSelectedListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener for its views and also receives the address picker's
 * selection, close and position callbacks.
 */
public class UserinfoActivity extends BaseActivity implements MyView, View.OnClickListener,
        OnAddressSelectedListener,AddressSelector.OnDialogCloseListener,AddressSelector.onSelectorAreaPositionListener{
    private MyHelper myHelper;
    private TextView tv_nike,tv_man,tv_wan,tv_city,tv_day;
    private ImageView iv_man,iv_wan;
    private Button btn_ok;
    private LinearLayout lay_nike,lay_city,lay_day,lay_head;
    TimePickerView pvTime;
    /**
     * Holds "1" or "2" for the two sex options, toggled in onClick and overwritten by the server
     * value; "1" is sent if neither changes it.
     */
    private String user_sex = "1";
    private String provinceCode;
    private String cityCode;
    private String countyCode;
    private String streetCode;
    /**
     * Created on the first city tap and reused afterwards, so later taps show the same picker
     * instance.
     */
    private BottomDialog dialog;
    /**
     * Starts empty, so a submit before any load or upload sends an empty head URL; set by
     * onUserinfoView and upImgTask.
     */
    private String head_url ="";
    RoundImageView iv_head;
    //gallery
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    //裁剪
    private static final int CODE_RESULT_REQUEST = 0xa2;
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    /**
     * Set in cropRawPhoto before the crop starts and read back when its result arrives, because
     * the cropped image is taken from this file, not from the result intent.
     */
    private Uri mUriPath;
    //权限
    private final int PERMISSION_READ =1;
    private String mFileName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        setTitle("编辑个人资料");
        // initView must run first, since initData attaches listeners to the views it finds.
        initView();
        initData();
    }
    void initView(){
        iv_man = findViewById(R.id.iv_man);
        iv_wan = findViewById(R.id.iv_wan);
        tv_nike = findViewById(R.id.tv_nike);
        tv_day = findViewById(R.id.tv_day);
        tv_man = findViewById(R.id.tv_man);
        tv_wan = findViewById(R.id.tv_wan);
        tv_city = findViewById(R.id.tv_city);
        btn_ok = findViewById(R.id.btn_ok);
        lay_nike = findViewById(R.id.lay_nike);
        lay_city = findViewById(R.id.lay_city);
        lay_day = findViewById(R.id.lay_day);
        lay_head = findViewById(R.id.lay_head);
        iv_head = findViewById(R.id.iv_head);
    }
    void initData() {
        myHelper = new MyHelper(this);
        // Requests the stored user's profile; the reply arrives in onUserinfoView.
        myHelper.getUserinfo(AbSharedUtil.getString(App.getContext(), "etc_userid"));

        lay_head.setOnClickListener(this);
        tv_man.setOnClickListener(this);
        tv_wan.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        lay_nike.setOnClickListener(this);
        lay_city.setOnClickListener(this);
        lay_day.setOnClickListener(this);
        iv_man.setOnClickListener(this);
        iv_wan.setOnClickListener(this);
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();//起始时间
        // Calendar months are zero-based, so the range runs from 1 January 1900 to 28 December
        // 2029.
        startDate.set(1900, 0, 1);
        Calendar endDate = Calendar.getInstance();//结束时间
        endDate.set(2029, 11, 28);
        /**
         *时间选择控件
         * */
        pvTime = new TimePickerView
                .Builder(UserinfoActivity.this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                ((TextView) v).setText(getTimes(date));
            }
        }) .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "", "")
                .isCenterLabel(true)
                .setDividerColor(0xFF444444)
                .setContentSize(21)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setDecorView(null)
                .build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lay_head:
                // Opens the gallery only once storage read permission is held.
                checkReadPermission();
                break;
            case R.id.lay_nike:
                NicknameDialog nicknameDialog = new NicknameDialog(mContext);
                nicknameDialog.show();
                break;
            case R.id.btn_ok:

                // Checks run in the order nickname, city, birthday; the first empty one shows a
                // toast and returns without sending anything.
                if(AbStrUtil.isEmpty(tv_nike.getText().toString())){
                    AbToastUtil.showToast(mContext,"请输入昵称");
                    return;
                }
                if(AbStrUtil.isEmpty(tv_city.getText().toString())){
                    AbToastUtil.showToast(mContext,"请选择城市");
                    return;
                }
                if(AbStrUtil.isEmpty(tv_day.getText().toString())){
                    AbToastUtil.showToast(mContext,"请选择生日");
                    return;
                }
                // Sends the displayed city name text together with the stored user id and phone;
                // the reply is handled in onSetinfoView.
                myHelper.setInfo(head_url,tv_nike.getText().toString(),user_sex,
                        tv_city.getText().toString(),tv_day.getText().toString(),
                        AbSharedUtil.getString(App.getContext(), "etc_userid"),AbSharedUtil.getString(App.getContext(), "etc_phone"));
                break;
            // The icon and the label both select the option; each case sets user_sex and swaps the
            // on and off images.
            case R.id.iv_man:
            case R.id.tv_man:
                user_sex = "1";
                iv_man.setBackgroundResource(R.mipmap.u_on);
                iv_wan.setBackgroundResource(R.mipmap.u_off);
                break;
            case R.id.iv_wan:
            case R.id.tv_wan:
                user_sex = "2";
                iv_man.setBackgroundResource(R.mipmap.u_off);
                iv_wan.setBackgroundResource(R.mipmap.u_on);
                break;
            case R.id.lay_city:
                // Reusing the existing dialog keeps the picker's state between openings.
                if (dialog != null) {
                    dialog.show();
                } else {
                    dialog = new BottomDialog(mContext);
                    dialog.setOnAddressSelectedListener(UserinfoActivity.this);
                    dialog.setDialogDismisListener(UserinfoActivity.this);
                    dialog.setTextSize(14);
                    dialog.setIndicatorBackgroundColor(R.color.main_color);
                    dialog.setTextSelectedColor(R.color.main_color);
                    dialog.setTextUnSelectedColor(android.R.color.holo_blue_light);
                    dialog.setSelectorAreaPositionListener(UserinfoActivity.this);
                    dialog.show();
                }
                break;
            case R.id.lay_day:
                pvTime.show(tv_day);
                break;
        }
    }

    /**
     * 关闭地址选择器
     */
    @Override
    public void dialogclose() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 获取当前选中的省、市、镇、街道在列表中的位置
     */
    @Override
    public void selectorAreaPosition(int provincePosition, int cityPosition, int countyPosition, int streetPosition) {
        // The list positions are only logged here.
        LogUtil.d("数据", "省份位置=" + provincePosition);
        LogUtil.d("数据", "城市位置=" + cityPosition);
        LogUtil.d("数据", "乡镇位置=" + countyPosition);
        LogUtil.d("数据", "街道位置=" + streetPosition);
    }

    @Override
    public void onAddressSelected(Province province, City city, County county, Street street) {

        // Any level may be null and is replaced by an empty string, so partial selections are
        // still accepted.
        provinceCode = province == null ? "" : province.code;
        cityCode = city == null ? "" : city.code;
        countyCode = county == null ? "" : county.code;
        streetCode = street == null ? "" : street.code;
        LogUtil.d("数据", "省份id=" + provinceCode);
        LogUtil.d("数据", "城市id=" + cityCode);
        LogUtil.d("数据", "乡镇id=" + countyCode);
        LogUtil.d("数据", "街道id=" + streetCode);

        // Names are joined without separators; with a province and city chosen and county and
        // street null, the label shows the province name followed directly by the city name.
        String str = (province == null ? "" : province.name)
                + (city == null ? "" : city.name)
                + (county == null ? "" : county.name)
                + (street == null ? "" : street.name);
        tv_city.setText(str);
        // Closes the picker as soon as a complete selection arrives.
        if (dialog != null) {
            dialog.dismiss();
        }

    }
    private String getTimes(Date date) {//可根据需要自行截取数据显示
        // A new formatter is built on each call; a date of 5 March 2001 becomes "2001-03-05", the
        // same form the birthday label shows.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    @Override
    public void onUserinfoView(String response) {
        // A null response is treated as a timeout and shows the time_out string.
        if (response != null) {
            try {
                JSONObject json =new JSONObject(response);
                // optInt returns 0 when "code" is absent, which falls through to the toast branch.
                int code= json.optInt("code");
                String msg = json.optString("message");
                if (200 ==code) {
                    // "data" holds a nested object, read as text and parsed a second time.
                    String data = json.optString("data");
                    JSONObject json2 = new JSONObject(data);

                    // A field is copied only when it is non-empty and not the text "null";
                    // getString throws when a key is missing, which jumps to the catch and leaves
                    // every later field unset.
                    if (!AbStrUtil.isEmpty(json2.getString("nickName"))&&!json2.getString("nickName").equals("null")){
                        tv_nike.setText(json2.getString("nickName"));
                    }
                    if (!AbStrUtil.isEmpty(json2.getString("residentCity"))&&!json2.getString("residentCity").equals("null")){
                        tv_city.setText(json2.getString("residentCity"));
                    }
                    if (!AbStrUtil.isEmpty(json2.getString("birthday"))&&!json2.getString("birthday").equals("null")){
                        tv_day.setText(json2.getString("birthday"));
                    }
                    if (!AbStrUtil.isEmpty(json2.getString("user_headimg"))&&!json2.getString("user_headimg").equals("null")){
                        // Keeping the loaded URL means a submit without a new image resends the
                        // existing head image.
                        head_url = json2.optString("user_headimg");
                        Glide.with(App.getContext())
                                .load(head_url)
                                .into(iv_head);
                    }
                    if (!AbStrUtil.isEmpty(json2.getString("user_sex"))&&!json2.getString("user_sex").equals("null")){
                        // A value other than "1" or "2" is stored but leaves both sex images
                        // unchanged.
                        user_sex = json2.getString("user_sex");
                        if (user_sex.equals("1")){
                            iv_man.setBackgroundResource(R.mipmap.u_on);
                            iv_wan.setBackgroundResource(R.mipmap.u_off);
                        }else if(user_sex.equals("2")){
                            iv_man.setBackgroundResource(R.mipmap.u_off);
                            iv_wan.setBackgroundResource(R.mipmap.u_on);
                        }
                    }
                }else {
                    AbToastUtil.showToast(mContext,msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            AbToastUtil.showToast(mContext,getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onSetinfoView(String response) {
        if (response != null) {
            try {
                JSONObject json =new JSONObject(response);
                int code= json.optInt("code");
                String msg = json.optString("message");
                if (200 ==code) {
                    AbToastUtil.showToast(mContext,"修改成功");
                    // On success the screen closes right after the toast.
                    finish();
                }else {
                    AbToastUtil.showToast(mContext,msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            AbToastUtil.showToast(mContext,getResources().getString(R.string.time_out));
        }
    }

    @Override
    public void onLogoutView(String response) {

    }

    @Override
    public void onIsLoginView(String response) {

    }

    /**
     * An inner class so it can read and write tv_nike directly; the edit box starts with the
     * current nickname.
     */
    class NicknameDialog extends Dialog implements View.OnClickListener{
        private EditText et_name;
        private TextView btn_left,btn_right;
        public NicknameDialog(Context context) {
            super(context, R.style.dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_nike);
            et_name = findViewById(R.id.et_name);
            btn_left = findViewById(R.id.btn_left);
            btn_right = findViewById(R.id.btn_right);
            et_name.setText(tv_nike.getText().toString());
            btn_left.setOnClickListener(this);
            btn_right.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_left:
                    dismiss();
                    break;
                case R.id.btn_right:
                    // Input is trimmed; a blank entry shows a toast and keeps the dialog open.
                    if (AbStrUtil.isEmpty(et_name.getText().toString().trim())){
                        AbToastUtil.showToast(UserinfoActivity.this.mContext,"请输入昵称");
                        return;
                    }
                    tv_nike.setText(et_name.getText().toString().trim());
                    dismiss();
                    break;
            }
        }
    }


    /**
     ****************************************** 上传头像*************************************************
     */
    class upImgTask extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread; strings[0] is the saved file path and strings[1] the user
            // id, in the order setImageToHeadView passes them.
            return ApiHelper.getInstance().uploadsingleimage(strings[0],strings[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            // The loading dialog shown before the upload is dismissed first, whatever the outcome.
            dismissLoadDialog();
            if (s != null) {
                try {
                    JSONObject json = new JSONObject(s);
                    int code = json.optInt("code");
                    String msg = json.optString("msg");
                    if (200 == code) {
                        // An upload counts only when "code" is 200 and "status" is "true"; then
                        // "data" is the image URL, shown in the head view and stored for the next
                        // submit.
                        if (json.optString("status").equals("true")) {
                            head_url = json.optString("data");
                            Glide.with(App.getContext())
                                    .load(json.optString("data"))
                                    .into(iv_head);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void checkReadPermission() {
        // When permission is denied, it is requested with PERMISSION_READ and the gallery is not
        // opened from here; otherwise the gallery opens at once.
        int check = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (check == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(UserinfoActivity.this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }

    }

    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from either the gallery or the crop step shows a toast and returns before the
        // super call.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplication(), "取消", Toast.LENGTH_LONG).show();
            return;
        }
        switch (requestCode) {
            case CODE_GALLERY_REQUEST:
                // The picked image's URI goes on to the crop step, whose result comes back under
                // CODE_RESULT_REQUEST.
                Uri uri = data.getData();
                cropRawPhoto(uri);
                break;


            case CODE_RESULT_REQUEST:
                Bitmap bitmap = null;
                // The stream is opened from mUriPath and closed by try-with-resources;
                // decodeStream returns null for unreadable data, which skips the upload.
                try (InputStream in = mContext.getContentResolver().openInputStream(mUriPath)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {

                    // The intent argument is passed on, but the bitmap alone decides whether the
                    // upload runs.
                    setImageToHeadView(data, bitmap);
                }
                break;
        }

        // Reached only for results that were not cancelled.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 裁剪原始的图片
     */
    public void cropRawPhoto(Uri uri) {
        // Asks the system crop activity for a square 1:1 crop scaled to 500 by 500 pixels, written
        // as JPEG to a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX , aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX , outputY 是裁剪图片宽高
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        // The millisecond timestamp prefix gives each crop its own file name, for example the
        // current millis followed by bala_crop.jpg.
        String name = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        mUriPath = Uri.parse("file://" + new File(SDPathUtils.getSDPath(mContext), name).getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // With return-data false the image is not returned in the result intent, which is why the
        // file at mUriPath is read instead.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 使用系统当前日期加以调整作为照片的名称
     */
    private void setImageToHeadView(Intent intent, Bitmap bm) {
        if (bm != null) {
            try {
                // 保存bitmap到本地
                mFileName = System.currentTimeMillis() + ".jpg";
                File file = ImageUtils.saveFile(bm, mFileName);//保存
                Log.i("apih","getPath----"+file.getPath());

                // The loading dialog is shown only after the save succeeds; an exception from
                // saving is caught below, before the dialog or the upload starts.
                showLoadDialog();
                // The upload runs on Presenter.LIMITED_TASK_EXECUTOR with the path first and the
                // stored user id second.
                new upImgTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, file.getPath(), AbSharedUtil.getString(App.getContext(), "etc_userid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
