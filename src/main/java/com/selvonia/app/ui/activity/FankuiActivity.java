/*
 * Collects feedback text, a name, a phone and up to three pictures, and posts them to the server.
 * Tapping an image view records its slot in imageSlot, checks read permission and opens the
 * gallery. The picked image is decoded, shrunk by imageZoom, saved to a file and uploaded by
 * upImgTask, whose returned URL is stored in that slot's field and shown in its view. Submit
 * checks the three text fields, joins the stored URLs and sends everything through FankuiTask,
 * closing the screen on success. imageSlot and the three URL fields are shared between the clicks
 * and the background replies.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baselibrary.utils.AbSharedUtil;
import com.baselibrary.utils.AbStrUtil;
import com.baselibrary.utils.AbToastUtil;
import com.bumptech.glide.Glide;
import com.selvonia.app.App;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.api.Constants;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.ImageUtils;
import com.selvonia.app.utils.SDPathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FankuiActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_contentnum;
    private TextView tv_img_num;
    private EditText et_phone;
    private EditText et_content;
    private ImageView iv_img1;
    private ImageView iv_img2;
    private ImageView iv_img3;
    private Button btn_ok;
    private EditText et_name;

    /**
     * Request codes that let onActivityResult tell a gallery pick from a crop result.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    /**
     * Set by cropRawPhoto to the file the crop activity writes to, and read back when the crop
     * result arrives.
     */
    private Uri mUriPath ;
    /**
     * The slot (1 to 3) that the next finished upload fills. It is read when the upload completes,
     * so it holds the slot tapped last, not necessarily the one tapped before that upload started.
     */
    int imageSlot=1;

    /**
     * Uploaded image URLs per slot. Empty means no picture, and a slot is replaced only by a later
     * successful upload to it.
     */
    String img_url1="";
    String img_url2="";
    String img_url3="";
    private String mFileName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fankui);
        setTitle("问题反馈");
        initView();
        initData();
    }

    void initView(){
        tv_contentnum=findViewById(R.id.tv_contentnum);
        tv_img_num=findViewById(R.id.tv_img_num);
        et_phone=findViewById(R.id.et_phone);
        et_content=findViewById(R.id.et_content);
        et_name =findViewById(R.id.et_name);
        iv_img1 =findViewById(R.id.iv_img1);
        iv_img2 =findViewById(R.id.iv_img2);
        iv_img3 =findViewById(R.id.iv_img3);
        btn_ok =findViewById(R.id.btn_ok);
    }

    void initData(){
        btn_ok.setOnClickListener(this);
        iv_img1.setOnClickListener(this);
        iv_img2.setOnClickListener(this);
        iv_img3.setOnClickListener(this);
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current character count against 300, so 12 characters give 12/300; the
                // limit is displayed here, not applied.
                tv_contentnum.setText(s.toString().length()+"/300");

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_img1:
                imageSlot=1;
                checkReadPermission();
                break;
            case R.id.iv_img2:
                imageSlot=2;
                checkReadPermission();
                break;
            case R.id.iv_img3:
                imageSlot=3;
                checkReadPermission();
                break;
            case R.id.btn_ok:
                // Fields are checked in the order content, name, phone; only the first empty one
                // is reported and nothing is sent.
                if (AbStrUtil.isEmpty(et_content.getText().toString())) {
                    AbToastUtil.showToast(this.mContext, "请输入反馈内容");
                    return;
                }
                if (AbStrUtil.isEmpty(et_name.getText().toString())) {
                    AbToastUtil.showToast(this.mContext, "请输入名字");
                    return;
                }
                if (AbStrUtil.isEmpty(et_phone.getText().toString())) {
                    AbToastUtil.showToast(this.mContext, "请输入手机号");
                    return;
                }
                // Stays empty when no slot has a picture, and is sent as such.
                String url="";
                // Every filled slot is joined in slot order, e.g. slots 1+3 or slot 2 alone.
                for (String img_url : new String[]{img_url1, img_url2, img_url3}) {
                    if (!AbStrUtil.isEmpty(img_url)) {
                        url = AbStrUtil.isEmpty(url) ? img_url : url + "," + img_url;
                    }
                }

                // Parameter order is content, URLs, name, phone, stored user id, matching
                // params[0] to params[4] in FankuiTask.
                new FankuiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR,
                        et_content.getText().toString(),
                        url,
                        et_name.getText().toString(),
                        et_phone.getText().toString(),
                        AbSharedUtil.getString(App.getContext(), "etc_userid")
                        );
                break;
            default:
                break;
        }
    }
    private final int PERMISSION_READ = 1;
    /**
     * When the permission is denied this only asks for it and returns; the gallery opens only when
     * the permission is already held.
     */
    private void checkReadPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);

        } else {
            choseHeadImageFromGallery();
        }
    }
    private void choseHeadImageFromGallery() {
        // Picks one image from external media, and the result comes back to onActivityResult under
        // CODE_GALLERY_REQUEST.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancel from either request returns here without reaching super.
        if (resultCode == RESULT_CANCELED){
            Toast.makeText(getApplication(), "取消", Toast.LENGTH_LONG).show();
            return;
        }else{
            switch (requestCode) {
                case CODE_GALLERY_REQUEST://从相册选取
                    // The picked content URI is opened and decoded in place, and
                    // try-with-resources closes the stream afterwards.
                    try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                        setImageToHeadView(intent,BitmapFactory.decodeStream(in));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case CODE_RESULT_REQUEST://裁剪返回，图片
                    // The crop branch reads the file named by mUriPath rather than the intent's
                    // data, so cropRawPhoto must have run first to set it.
                    try (InputStream in = mContext.getContentResolver().openInputStream(mUriPath)) {
                        setImageToHeadView(intent,BitmapFactory.decodeStream(in));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Asks a crop activity for a 3:4 crop scaled to 600 by 800, written as JPEG to a timestamped
     * file under the SD path instead of being returned in the intent; mUriPath remembers that file
     * for the result.
     */
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop","true");
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 800);
        String fileName = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        File file = new File(SDPathUtils.getSDPath(mContext), fileName);
        mUriPath = Uri.parse("file://" + file.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }
    /**
     * 保存裁剪之后的图片数据
     */
    private void setImageToHeadView(Intent intent,Bitmap photo) {
        try{
            Bitmap newBit = imageZoom(photo);
            if(newBit!=null) {
                // Each save uses a new millisecond-timestamp name, so successive uploads do not
                // overwrite one another's file.
                File file = ImageUtils.saveFile(newBit, mFileName = System.currentTimeMillis() + ".jpg");
                Log.i("apih", "getPath----" + file.getPath());
                // The load dialog shown here is dismissed in upImgTask.onPostExecute.
                showLoadDialog();
                new upImgTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR,file.getPath(), AbSharedUtil.getString(App.getContext(), "etc_userid"));
            }
        }
        catch (Exception e)
        {
            // Any failure here is only printed, including a null bitmap from an undecodable
            // picture that reaches compress in imageZoom, so no dialog opens and no upload starts.
            e.printStackTrace();
        }
    }
    private Bitmap imageZoom(Bitmap bitMap) {
        double maxSize = Constants.SQ_PIC_SIZE;
        // The size is measured by compressing at full quality into memory, and nothing is written
        // to disk here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // Integer division truncates before the conversion to double, so 2047 bytes count as 1 KB.
        double sizeKb = bytes.length / 1024;
        if (sizeKb > maxSize) {
            // Dividing each side by sqrt(ratio) cuts the pixel count by about ratio. With a limit
            // of 200 KB and an 800 KB JPEG, ratio = 4 and both sides are halved.
            double ratio = sizeKb / maxSize;
            // The image is scaled once without being measured again, so the result is only near
            // the limit.
            bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(ratio),
                    bitMap.getHeight() / Math.sqrt(ratio));
        }
        return bitMap;
    }
    /**
     * Scale factors are target size over current size, so going from 1000 by 800 to 500 by 400
     * gives 0.5 on both axes; filtering is on for smoother output.
     */
    public static Bitmap zoomImage(final Bitmap bgimage, final double newWidth, final double newHeight) {
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        final Matrix matrix = new Matrix();
        final float scaleWidth = (float) newWidth / width;
        final float scaleHeight = (float) newHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
    }

    class upImgTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // params are the local file path and the stored user id, in that order.
            return ApiHelper.getInstance().uploadsingleimage(params[0],params[1]
            );
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the dialog opened in setImageToHeadView, whatever the outcome.
            dismissLoadDialog();
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.optInt("code");
                    String message = jo.optString("msg");
                    // Only code 200 with status text true stores the returned data URL; any other
                    // reply leaves the slot's URL and image unchanged and shows no message.
                    if (200 == code) {
                        if (jo.optString("status").equals("true")) {
                            // A slot outside 1 to 3 would store nothing, but the field starts at 1
                            // and the click handler only sets 1, 2 or 3.
                            if(imageSlot==1)
                            {
                                img_url1= jo.optString("data");
                                Glide.with(App.getContext()).load(img_url1).into(iv_img1);
                            }
                            else if(imageSlot==2)
                                {
                                img_url2= jo.optString("data");
                                Glide.with(App.getContext()).load(img_url2).into(iv_img2);
                            }
                            else if(imageSlot==3)
                                {
                                img_url3= jo.optString("data");
                                Glide.with(App.getContext()).load(img_url3).into(iv_img3);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class FankuiTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().userfeedback(
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    params[4]
            );
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoadDialog();
            // A null result shows no message and keeps the screen open.
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.optInt("code");
                    String message = jo.optString("message");
                    if (200 == code) {
                        // Success needs both code 200 and status text true; if either fails, the
                        // server's message field is shown.
                        if (jo.optString("status").equals("true")) {
                            AbToastUtil.showToast(FankuiActivity.this.mContext,"反馈成功");
                            FankuiActivity.this.finish();
                        } else {
                            AbToastUtil.showToast(FankuiActivity.this.mContext,message);
                        }
                    } else {
                        AbToastUtil.showToast(FankuiActivity.this.mContext,message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
    }
}
