/*
 * Lists the files kept in the video and image subfolders under the storage root from
 * SDPathUtils.getSDPath, shown as two swipeable three-column grids, and lets the user select some
 * of them to delete or to copy into DCIM/Camera. onCreate builds both pages in initView, then
 * initData asks for storage permissions, wires the click handlers and attaches a pager adapter
 * over the two prebuilt pages. getFilesAllName turns a folder into BaseModel entries and also
 * writes the date heading through the static tv_time and tv_time2 views, so it needs initView to
 * have run first. The dir string records which tab is showing and decides which list onResume,
 * delete, save and the mode buttons reload, while ischoice, isall and urldata hold the selection
 * state. A non-empty reload or a mode change is applied by building a new PhoneCamearAdapter for
 * the affected grid rather than updating the existing one.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.R;
import com.selvonia.app.model.BaseModel;
import com.selvonia.app.utils.CsGridLayoutManager;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.PhoneCamearAdapter;
import com.selvonia.app.utils.SDPathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册
 */
public class PhoneCamearActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Indicator bars under the two tab titles; tab() makes the one for the chosen page visible and
     * hides the other.
     */
    private View view1, view2;
    /**
     * offset and one are read only as the x start and end values of the TranslateAnimation built
     * in onPageSelected; no statement in this class assigns them, so both hold 0.
     */
    private int offset = 0;
    private LinearLayout top_left;
    private TextView top_title;
    private TextView top_right,tv_left, tv_1, tv_2;
    private ViewPager viewPager;
    /**
     * Pages are numbered by their order in pageview: 0 is the video grid and 1 the image grid.
     */
    private int currIndex = 0;// 当前页卡编号
    private int one;
    /**
     * Holds the two inflated page roots, video first, for the PagerAdapter to index by position;
     * the same View instances are reused each time a page is attached.
     */
    private ArrayList<View> pageview;
    /**
     * camearAdapter drives the video grid and camearAdapter2 the image grid; each is replaced by a
     * new instance when the mode, the select-all state or the list changes.
     */
    private PhoneCamearAdapter camearAdapter, camearAdapter2;
    private RecyclerView rl_list1, rl_list2;
    /**
     * Assigned from getFilesAllName, so it can become null when the folder cannot be listed; each
     * load replaces the whole list.
     */
    private List<BaseModel> videoList = new ArrayList<>();
    private List<BaseModel> imageList = new ArrayList<>();
    private ImageView iv_del, iv_save;
    private TextView tv_del, tv_save;
    private LinearLayout lay_del, lay_save;
    /**
     * Per page, tv_num shows the item count and tv_null is the empty-folder label shown instead of
     * the grid when the list is empty; the versions ending in 2 belong to the image page.
     */
    private TextView tv_num, tv_null, tv_num2, tv_null2;
    private LinearLayout lay_bottom;
    /**
     * ischoice and ischoice2 mark selection mode and are set and cleared together by the top-right
     * button; onPageSelected tests ischoice when entering page 0 and ischoice2 when entering page
     * 1. isall tracks select-all, and is2 becomes true after the image page is first loaded so
     * later visits skip the reload.
     */
    boolean ischoice, ischoice2, isphoto, isall, is2;
    /**
     * Static so that the static getFilesAllName can write the date heading; initView points them
     * at the views of the page layouts inflated in the latest onCreate.
     */
    static TextView tv_time;
    static TextView tv_time2;

    /**
     * The steps must run in this order: the layout before initView looks up its views, and
     * initView before initData, which attaches listeners to those views and a pager adapter over
     * pageview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonecamear);
        setHeadVisibility(false);
        initView();
        initData();
    }

    /**
     * Finds the activity views, then inflates the two page layouts with no parent, because the
     * ViewPager attaches them later in instantiateItem.
     */
    void initView() {
        iv_del = findViewById(R.id.iv_del);
        iv_save = findViewById(R.id.iv_save);
        tv_del = findViewById(R.id.tv_del);
        tv_save = findViewById(R.id.tv_save);
        lay_bottom = findViewById(R.id.lay_bottom);
        lay_del = findViewById(R.id.lay_del);
        lay_save = findViewById(R.id.lay_save);
        top_left = findViewById(R.id.top_left);
        top_title = findViewById(R.id.top_title);
        top_right = findViewById(R.id.top_right);
        tv_left = findViewById(R.id.tv_left);
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        view1 = findViewById(R.id.view);
        view2 = findViewById(R.id.view2);
        viewPager = findViewById(R.id.viewPager);
        LayoutInflater inflater = getLayoutInflater();
        View videoPage = inflater.inflate(R.layout.viewpage_phonecamear1, null);
        View imagePage = inflater.inflate(R.layout.viewpage_phonecamear2, null);
        // Both page layouts reuse the ids rl_list, tv_num, tv_null and tv_time, so each lookup
        // goes through its own page root to get that page's copy.
        rl_list1 = videoPage.findViewById(R.id.rl_list);
        tv_num = videoPage.findViewById(R.id.tv_num);
        tv_null = videoPage.findViewById(R.id.tv_null);
        tv_time = videoPage.findViewById(R.id.tv_time);
        // Turns off nested scrolling for this list, and the manager below lays items out three per
        // row; the image grid gets the same setup.
        rl_list1.setNestedScrollingEnabled(false);
        CsGridLayoutManager layoutManager = new CsGridLayoutManager(mContext, 3);
        rl_list1.setLayoutManager(layoutManager);

        rl_list2 = imagePage.findViewById(R.id.rl_list);
        tv_null2 = imagePage.findViewById(R.id.tv_null);
        tv_num2 = imagePage.findViewById(R.id.tv_num);
        tv_time2 = imagePage.findViewById(R.id.tv_time);
        rl_list2.setNestedScrollingEnabled(false);
        CsGridLayoutManager layoutManager2 = new CsGridLayoutManager(mContext, 3);
        rl_list2.setLayoutManager(layoutManager2);


        // The order of these adds fixes the page positions that onPageSelected, tv_1 and tv_2 rely
        // on.
        pageview = new ArrayList<>();
        pageview.add(videoPage);
        pageview.add(imagePage);
    }

    /**
     * Request codes passed with each permission request and matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_READ = 1;
    private final int PERMISSION_WRITE = 2;

    /**
     * Asks for read access only when it is currently denied; if it is already granted no callback
     * follows, and the video list is loaded by onResume instead.
     */
    private void checkReadPermission() {
        //获取读取文件权限
        //判断是否已经赋予权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // The answer arrives later in onRequestPermissionsResult under PERMISSION_READ; this
            // method returns at once.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_READ);
        }
    }

    /**
     * Requests write access only on API level 26 or higher and only when not yet granted; on lower
     * levels this method does nothing.
     */
    private void checkWritePermission() {
        //判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //判断是否已经赋予权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE);
            }
        }
    }

    /**
     * A read grant loads the video list; a read denial or any denied write result closes the
     * screen with a toast; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ:
                //比较PERMISSION数组中的权限，赋予读取权限成功
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The write request made while this one was pending was dropped: ask again.
                    checkWritePermission();
                    // Loads the video folder as soon as read access is granted instead of waiting
                    // for the next onResume; the null check covers a folder that cannot be listed,
                    // in which case the page is left as it was.
                    videoList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/video", true);
                    if (videoList != null) {
                        // A non-empty list hides the empty label and shows a normal-mode grid; an
                        // empty one shows the label and hides the date heading. The count text is
                        // set either way, e.g. 4 files give 共有视频4个.
                        if (videoList.size() > 0) {
                            tv_null.setVisibility(View.GONE);
                            rl_list1.setVisibility(View.VISIBLE);
                            tv_num.setText("共有视频" + videoList.size() + "个");
                            camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                            rl_list1.setAdapter(camearAdapter);
                        } else {
                            tv_null.setVisibility(View.VISIBLE);
                            rl_list1.setVisibility(View.GONE);
                            tv_num.setText("共有视频" + videoList.size() + "个");
                            tv_time.setVisibility(View.GONE);
                        }
                    }
                } else if (grantResults.length > 0) {
                    // Denying read access closes this screen; an interrupted request gives no
                    // result and closes nothing.
                    finish();
                    AbToastUtil.showToast(this, "取消授权无法进入");
                }
                break;
            case PERMISSION_WRITE:
                // Each denied entry finishes the activity; an empty array, as from an interrupted
                // request, finishes nothing. Only one permission is requested with this code, so
                // the loop sees at most one entry.
                for (int i = 0; i < grantResults.length; i++) {
                    //如果没有写的权限，提示用户并退出当前界面
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        AbToastUtil.showToast(this, "取消授权无法进入应用");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Names the tab on show: norm for videos, photo for images. It starts as norm to match page 0,
     * is set in onPageSelected, and is tested with contains by onResume, the delete and save
     * refreshes and the two selection buttons to pick which list and adapter to rebuild.
     */
    String dir = "norm";

    /**
     * Both permission requests go out before the views are wired; their answers are handled later
     * in onRequestPermissionsResult.
     */
    void initData() {
        checkReadPermission();
        checkWritePermission();
        lay_del.setOnClickListener(this);
        lay_save.setOnClickListener(this);
        top_left.setOnClickListener(this);
        tv_left.setOnClickListener(this);
        top_right.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        // Pages are the prebuilt Views in pageview, and the object returned for each position is
        // that View itself, which is why isViewFromObject compares by identity.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Removes the page from the pager but keeps it in pageview, so instantiateItem can add
            // the same instance back with its grid and labels intact.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageview.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageview.get(position));

                return pageview.get(position);
            }
        };
        viewPager.setAdapter(mPagerAdapter);//给ViewPager设置适配器
        viewPager.setCurrentItem(currIndex);//设置当前显示标签页为第一页
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());//页面变化时的监听器

    }

    /**
     * Reloads only the tab named by dir, so files added or removed while the screen was hidden
     * show up; the image tab is refreshed here only after it has been selected once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // getFilesAllName returns null for a folder it cannot list, and size() on null throws; the
        // empty catch absorbs that and leaves the page as it was.
        try {
            if (dir.contains("norm")) {
                videoList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/video", true);
                if (videoList.size() > 0) {
                    tv_null.setVisibility(View.GONE);
                    rl_list1.setVisibility(View.VISIBLE);
                    tv_num.setText("共有视频" + videoList.size() + "个");
                    camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                    rl_list1.setAdapter(camearAdapter);
                } else {
                    tv_null.setVisibility(View.VISIBLE);
                    rl_list1.setVisibility(View.GONE);
                    tv_num.setText("共有视频" + videoList.size() + "个");
                    tv_time.setVisibility(View.GONE);
                }
            } else {
                imageList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/image", false);
                if (imageList.size() > 0) {
                    tv_null2.setVisibility(View.GONE);
                    rl_list2.setVisibility(View.VISIBLE);
                    camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                    rl_list2.setAdapter(camearAdapter2);
                    tv_num2.setText("共有照片" + imageList.size() + "张");
                } else {
                    tv_null2.setVisibility(View.VISIBLE);
                    rl_list2.setVisibility(View.GONE);
                    tv_num2.setText("共有照片" + imageList.size() + "张");
                    tv_time2.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Switching tabs leaves selection mode on the page being entered: its grid gets a
         * normal-mode adapter, the title and buttons return to browsing, and urldata is cleared so
         * delete and save see nothing selected. Then the chosen title is highlighted and dir is
         * updated.
         */
        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                case 0:
                    animation = new TranslateAnimation(one, 0, 0, 0);
                    // Only ischoice is tested and cleared here; ischoice2 keeps its value until
                    // page 1 is entered.
                    if (ischoice) {
                        ischoice = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("本地相册");
                        lay_bottom.setVisibility(View.GONE);
                        isall = false;
                        tv_left.setText("全选");
                        urldata.clear();
                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    }
                    isphoto = true;
                    tab(tv_1, view1);
                    dir = "norm";
                    break;
                case 1:
                    animation = new TranslateAnimation(offset, one, 0, 0);
                    // Page 1 tests ischoice2, which the top-right button sets together with
                    // ischoice, and clears both.
                    if (ischoice2) {
                        ischoice = false;
                        ischoice2 = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("本地相册");
                        lay_bottom.setVisibility(View.GONE);
                        isall = false;
                        tv_left.setText("全选");
                        urldata.clear();
                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }
                    isphoto = true;
                    dir = "photo";
                    tab(tv_2, view2);
                    // The image folder is read only on the first visit to page 1; later visits
                    // return here, which also skips the currIndex update and animation setup
                    // below.
                    if (is2) {
                        return;
                    }
                    is2 = true;
                    // First load of the image list; onResume does not read this folder until dir
                    // has been set to photo above.
                    imageList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/image", false);
                    if (imageList != null) {
                        if (imageList.size() > 0) {
                            tv_null2.setVisibility(View.GONE);
                            rl_list2.setVisibility(View.VISIBLE);
                            camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                            rl_list2.setAdapter(camearAdapter2);
                            tv_num2.setText("共有照片" + imageList.size() + "张");
                        } else {
                            tv_null2.setVisibility(View.VISIBLE);
                            rl_list2.setVisibility(View.GONE);
                            tv_num2.setText("共有照片" + imageList.size() + "张");
                            tv_time2.setVisibility(View.GONE);
                        }
                    }

                    break;
            }
            currIndex = position;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * 头部两个按钮交互的效果
     *
     * @param selectedTitle 选中的textview
     * @param selectedIndicator 选中的指示条
     */
    void tab(TextView selectedTitle, View selectedIndicator) {
        // Resets both titles to the normal color and hides both indicators before marking the
        // chosen pair, since the chosen pair is one of the two just reset.
        tv_1.setTextColor(getResources().getColor(R.color.text_main));
        tv_2.setTextColor(getResources().getColor(R.color.text_main));
        selectedTitle.setTextColor(getResources().getColor(R.color.main_color));
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        selectedIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Paths of the selected items; replaced by the list the adapter reports on each change,
     * cleared on a tab switch, and iterated by delete and save.
     */
    List<String> urldata = new ArrayList<>();
    /**
     * One listener shared by every adapter this class builds, so both grids report into the same
     * urldata and title.
     */
    PhoneCamearAdapter.OnSelectionListener onSelectionListener = new PhoneCamearAdapter.OnSelectionListener() {
        @Override
        public void onSelectionChanged(List<String> urladdress) {
            // The title shows the count, e.g. three picks give 已选择(3); a count of 0 greys the
            // delete and save icons and labels, and any other count shows them active.
            urldata = urladdress;
            top_title.setText("已选择(" + urladdress.size() + ")");
            if (urladdress.size() > 0) {
                tv_del.setTextColor(getResources().getColor(R.color.text_main));
                iv_del.setBackgroundResource(R.mipmap.cam_del);
                tv_save.setTextColor(getResources().getColor(R.color.text_main));
                iv_save.setBackgroundResource(R.mipmap.cam_seve);
            } else {
                tv_del.setTextColor(getResources().getColor(R.color.text_gray));
                iv_del.setBackgroundResource(R.mipmap.cam_del_off);
                tv_save.setTextColor(getResources().getColor(R.color.text_gray));
                iv_save.setBackgroundResource(R.mipmap.cam_seve_off);
            }
        }

        // Left empty; this screen takes no action on this event.
        @Override
        public void onLocateClick() {

        }
    };

    /**
     * 获取文件夹里所有视频或图片文件，并用第一个文件名中的日期设置日期标题
     *
     * @param dirPath 文件夹路径
     * @param isvideo true 取视频，false 取图片
     * @return 文件夹不存在时返回 null
     */
    public static List<BaseModel> getFilesAllName(String dirPath, boolean isvideo) {
        // Lists the folder once, sets the date heading from the first entry, then keeps the
        // entries whose extension matches the requested type. listFiles gives null when the path
        // is not a readable directory, and that null is passed on to the caller.
        File file = new File(dirPath);
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        } else {
            List<BaseModel> fileList = new ArrayList<>();
            try {
                // The heading uses the first listed entry whatever its type, and listFiles gives
                // no fixed order. A name A_B_C_D.mp4 yields A年B月C日. An empty folder or a name with
                // fewer than three underscore parts throws here, and the catch leaves the heading
                // unchanged.
                String filepath = files[0].getPath();
                filepath = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length()).trim();
                String[] split = filepath.split("_");
                if (isvideo) {
                    tv_time.setText(split[0] + "年" + split[1] + "月" + split[2] + "日");
                } else {
                    tv_time2.setText(split[0] + "年" + split[1] + "月" + split[2] + "日");
                }

            } catch (Exception e) {

            }
            // Each match becomes a BaseModel with its path, a time parsed from its name and its
            // byte count as a decimal string; a failure while reading the time or size is logged
            // and the entry is still kept.
            for (int i = 0; i < files.length; i++) {

                if (isvideo) {
                    if (PhoneCamearActivity.checkIsVideoFile(files[i].getPath())) {
                        BaseModel bean = new BaseModel();
                        try {
                            bean.setCreate(PhoneCamearActivity.getFileTime(files[i].getPath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bean.setPath(files[i].getPath());
                        try {
                            bean.setSize("" + PhoneCamearActivity.getFileSize(files[i]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileList.add(bean);
                    }
                } else {
                    if (PhoneCamearActivity.checkIsImageFile(files[i].getPath())) {
                        BaseModel bean = new BaseModel();
                        try {
                            bean.setCreate(PhoneCamearActivity.getFileTime(files[i].getPath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bean.setPath(files[i].getPath());
                        try {
                            bean.setSize("" + PhoneCamearActivity.getFileSize(files[i]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileList.add(bean);
                    }
                }
            }
            // An empty list means the folder exists but holds no matching file; null comes only
            // from the listFiles check above.
            return fileList;
        }
    }

    /**
     * 判断是否图片文件
     *
     * @param path
     * @return
     */
    public static boolean checkIsImageFile(String path) {
        // The extension is everything after the last dot, lowercased, so photo.JPG passes. A path
        // with no dot gives lastIndexOf -1, and the whole path is compared instead.
        String extension = path.substring(path.lastIndexOf(".") + 1,
                path.length()).toLowerCase();
        if (extension.equals("jpg") || extension.equals("png") || extension.equals("gif")
                || extension.equals("jpeg") || extension.equals("bmp")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否视频文件
     *
     * @param path
     * @return
     */
    public static boolean checkIsVideoFile(String path) {
        // Lowercases the extension first, so both clip.mp4 and clip.MP4 pass; no other video
        // extension is accepted.
        String extension = path.substring(path.lastIndexOf(".") + 1,
                path.length()).toLowerCase();
        if (extension.equals("MP4") || extension.equals("mp4")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取文件大小，文件不存在时创建空文件并返回 0
     *
     * @param f
     * @return
     * @throws Exception
     */
    private static long getFileSize(File f) throws Exception {
        // The size is available() on a freshly opened stream, an int widened to long. An open
        // failure is thrown to the caller, which getFilesAllName catches and logs.
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else {
            f.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * 从文件名（以 _ 分隔的第四段）解析时间，格式为 HH:mm:ss
     *
     * @param filepath
     * @return
     * @throws Exception
     */
    private static String getFileTime(String filepath) throws Exception {
        // Takes the fourth underscore-separated part of the file name. For a_b_c_123456_x.mp4 that
        // part is 123456 and the result is 12:34:56; a part of five characters or fewer is
        // returned as it is. A name with fewer than four parts, or any exception, falls through to
        // 00:00:00, so the method returns a value rather than throwing.
        try {
            filepath = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length()).trim();
            String[] split = filepath.split("_");
            if (split.length > 3) {
                if (split[3].length() > 5) {
                    return split[3].substring(0, 2) + ":" + split[3].substring(2, 4) + ":" + split[3].substring(4, split[3].length());
                } else {
                    return split[3];
                }
            }
        } catch (Exception e) {

        }
        return "00:00:00";
    }

    /**
     * Handles the back button, the two tab titles, the select and select-all toggles in the title
     * bar, and the delete and save buttons at the bottom.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_left:
                finish();
                break;
            // Delete needs at least one selected path and asks for confirmation before touching
            // any file.
            case R.id.lay_del:
                if (urldata.size() < 1) {
                    AbToastUtil.showToast(mContext, "请选择要删除的文件");
                    return;
                }
                DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("温馨提示", "您确定要删除这" + urldata.size() + "个文件吗？", "取消", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn.dismiss();
                    }

                    @Override
                    public void onRight(DialogInterface dialog) {
                        // Files are deleted synchronously on this thread; the grid refresh is
                        // delayed by 500 ms per selected file, e.g. 4 files give 2000 ms, while
                        // the title bar and bottom bar return to browsing at once.
                        showLoadDialog();
                        for (int i = 0; i < urldata.size(); i++) {
                            // The result of each delete is ignored; a file that could not be
                            // removed reappears after the refresh.
                            deleteSingleFile(urldata.get(i));
                        }
                        // A Handler built without a looper uses the current thread's looper, here
                        // the main thread, so run() may touch views.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadDialog();
                                // dir is read when the delay ends, so if the tab changed
                                // meanwhile, the newly shown tab is the one refreshed.
                                if (dir.contains("norm")) {
                                    videoList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/video", true);
                                    if (videoList.size() > 0) {
                                        tv_null.setVisibility(View.GONE);
                                        rl_list1.setVisibility(View.VISIBLE);
                                        tv_num.setText("共有视频" + videoList.size() + "个");
                                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                                        rl_list1.setAdapter(camearAdapter);
                                    } else {
                                        tv_null.setVisibility(View.VISIBLE);
                                        rl_list1.setVisibility(View.GONE);
                                        tv_num.setText("共有视频" + videoList.size() + "个");
                                        tv_time.setVisibility(View.GONE);
                                    }
                                } else {
                                    imageList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/image", false);
                                    if (imageList.size() > 0) {
                                        tv_null2.setVisibility(View.GONE);
                                        rl_list2.setVisibility(View.VISIBLE);
                                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                                        rl_list2.setAdapter(camearAdapter2);
                                        tv_num2.setText("共有照片" + imageList.size() + "张");
                                    } else {
                                        tv_null2.setVisibility(View.VISIBLE);
                                        rl_list2.setVisibility(View.GONE);
                                        tv_num2.setText("共有照片" + imageList.size() + "张");
                                        tv_time2.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }, urldata.size() * 500);
                        // Selection mode ends right after confirmation, before the delayed refresh
                        // runs.
                        ischoice = false;
                        ischoice2 = false;
                        isall = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("本地相册");
                        lay_bottom.setVisibility(View.GONE);
                        tv_left.setText("全选");
                        dialogOrgTwoBtn.dismiss();
                    }
                });
                break;
            // Save also needs a selection; the copies start 500 ms after the progress dialog
            // appears.
            case R.id.lay_save:
                if (urldata.size() < 1) {
                    AbToastUtil.showToast(mContext, "请选择要保存的文件");
                    return;
                }
                showLoadDialog("保存中...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // saved &= does not short-circuit, so every selected file is still copied
                        // after a failure; with 3 files and one failure the toast reports failure.
                        boolean saved = true;
                        for (int i = 0; i < urldata.size(); i++) {
                            // The copies run on the main thread once the fixed 500 ms has passed.
                            // copyFile catches its own errors and reports them as false.
                            saved &= copyFile(urldata.get(i).trim());
                        }
                        dismissLoadDialog();
                        AbToastUtil.showToast(mContext, saved ? "保存成功" : "保存失败");
                        // The refresh reloads the tab named by dir, as after a delete, and
                        // selection mode then ends.
                        if (dir.contains("norm")) {
                            videoList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/video", true);
                            if (videoList.size() > 0) {
                                tv_null.setVisibility(View.GONE);
                                rl_list1.setVisibility(View.VISIBLE);
                                tv_num.setText("共有视频" + videoList.size() + "个");
                                camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                                rl_list1.setAdapter(camearAdapter);
                            } else {
                                tv_null.setVisibility(View.VISIBLE);
                                rl_list1.setVisibility(View.GONE);
                                tv_num.setText("共有视频" + videoList.size() + "个");
                                tv_time.setVisibility(View.GONE);
                            }
                        } else {
                            imageList = getFilesAllName(SDPathUtils.getSDPath(mContext) + "/com.selvonia.app/image", false);
                            if (imageList.size() > 0) {
                                tv_null2.setVisibility(View.GONE);
                                rl_list2.setVisibility(View.VISIBLE);
                                camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                                rl_list2.setAdapter(camearAdapter2);
                                tv_num2.setText("共有照片" + imageList.size() + "张");
                            } else {
                                tv_null2.setVisibility(View.VISIBLE);
                                rl_list2.setVisibility(View.GONE);
                                tv_num2.setText("共有照片" + imageList.size() + "张");
                                tv_time2.setVisibility(View.GONE);
                            }
                        }

                        ischoice = false;
                        ischoice2 = false;
                        isall = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("本地相册");
                        lay_bottom.setVisibility(View.GONE);
                        tv_left.setText("全选");
                    }
                }, 500);

                break;
            // Toggles selection mode. Entering it shows the select-all label, hides the back
            // button, shows the bottom bar and rebuilds the current grid with the third adapter
            // argument true; leaving reverses this, rebuilds with false and resets select-all.
            case R.id.top_right:
                if (ischoice) {
                    ischoice = false;
                    ischoice2 = false;
                    top_right.setText("选择");
                    tv_left.setVisibility(View.GONE);
                    top_left.setVisibility(View.VISIBLE);
                    top_title.setText("本地相册");
                    lay_bottom.setVisibility(View.GONE);
                    if (dir.contains("norm")) {
                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, false, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("photo")) {
                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, false, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }
                    isall = false;
                    tv_left.setText("全选");
                } else {
                    ischoice = true;
                    ischoice2 = true;
                    top_right.setText("取消");
                    tv_left.setVisibility(View.VISIBLE);
                    top_left.setVisibility(View.GONE);
                    lay_bottom.setVisibility(View.VISIBLE);
                    if (dir.contains("norm")) {
                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, true, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("photo")) {
                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, true, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }
                }
                break;
            // Tab titles only move the pager; the tab state is updated by onPageSelected, which
            // ViewPager does not call when the page already shown is chosen again.
            case R.id.tv_1:
                viewPager.setCurrentItem(0);
                break;

            case R.id.tv_2:
                viewPager.setCurrentItem(1);
                break;
            // Toggles select-all within selection mode: the label switches between 全选 and 反选, and
            // the current grid is rebuilt in selection mode with the fourth adapter argument
            // following isall.
            case R.id.tv_left:
                if (isall) {
                    isall = false;
                    tv_left.setText("全选");
                    if (dir.contains("norm")) {
                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, true, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("photo")) {
                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, true, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }
                } else {
                    isall = true;
                    tv_left.setText("反选");
                    if (dir.contains("norm")) {
                        camearAdapter = new PhoneCamearAdapter(mContext, videoList, true, true, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("photo")) {
                        camearAdapter2 = new PhoneCamearAdapter(mContext, imageList, true, true, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除单个文件
     */
    public static boolean deleteSingleFile(String filePath) {
        // Returns true only when the path names an existing regular file and delete() succeeds;
        // directories and missing paths give false without any change.
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 复制单个文件到系统相册目录
     *
     * @param oldPath String 原文件路径
     * @return 复制成功时为 true
     */
    public boolean copyFile(String oldPath) {
        // Copies one file into DCIM/Camera under the same storage root and asks the media scanner
        // to index the copy; returns true only when the source existed and the copy finished
        // without an exception.
        try {
            // bytesum counts the bytes copied so far and is used only for the progress print
            // inside the loop.
            int bytesum = 0;
            int byteread = 0;

            String fileName = oldPath.substring(oldPath.lastIndexOf("/"), oldPath.length()).trim();
            // fileName keeps its leading "/". "…/video/x.mp4" is therefore copied to a path
            // ending in "/DCIM/Camera/x.mp4" on the same storage root.
            String newPath = SDPathUtils.getSDPath(mContext) + File.separator + "/DCIM/Camera" + fileName;

            File oldfile = new File(oldPath);
            // A missing source path is skipped without any message, and counts as not saved.
            if (oldfile.exists()) { //文件存在时
                // A file of the same name in the target folder is overwritten. If DCIM/Camera does
                // not exist the open throws, and the exception is caught below. Both streams are
                // closed either way.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    // A 1 KB buffer; only the byteread bytes filled by each read are written, so
                    // the last partial chunk is not padded.
                    byte[] buffer = new byte[1024];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
                //通知图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(newPath)));
                sendBroadcast(intent);
                return true;
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }
}
