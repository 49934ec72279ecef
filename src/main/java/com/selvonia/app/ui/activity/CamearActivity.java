/*
 * Lists the files in three directories on a device reached through ApiHelper.getJTD CGI paths
 * ("norm", "emr" and "photo"), one ViewPager page each, and lets the user select, download, save
 * or delete them. Loading is a chain of AsyncTasks. FileTask asks for directory capability, then
 * FileNUmTask fetches the count for the current directory. FilelistTask then fetches the name list
 * and starts one FileInfoTask per name, each appending a BaseModel to that directory's
 * baseModelList, and after a fixed delay the list is copied into fileList* and a new CamearAdapter
 * is set. The shared field dir decides which lists and views every callback touches, and each
 * onPostExecute reads it when the response arrives rather than capturing it with the request. The
 * adapter reports the selection through onSelectionListener into urldata, which the bottom bar
 * acts on.
 */
package com.selvonia.app.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baselibrary.utils.AbToastUtil;
import com.baselibrary.widget.pulltorefresh.PullToRefreshBase;
import com.baselibrary.widget.pulltorefresh.PullToRefreshScrollView;
import com.selvonia.app.R;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.model.BaseModel;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.utils.CamearAdapter;
import com.selvonia.app.utils.CsGridLayoutManager;
import com.selvonia.app.utils.DialogOrgTwoBtn;
import com.selvonia.app.utils.DownloadFile;
import com.selvonia.app.utils.DownloadImgUtils;
import com.selvonia.app.utils.ViewPagerForScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Relies on BaseActivity for mContext, setHeadVisibility and showLoadDialog/dismissLoadDialog, and
 * acts as the single click listener for the header, the three tab labels and the bottom bar.
 */
public class CamearActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout top_left;
    private TextView top_title;
    private TextView top_right;
    private TextView tv_left;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private ViewPagerForScrollView viewPager;
    /**
     * Per-page views: the suffix-free, 2 and 3 versions belong to the norm, emr and photo pages,
     * in that order. tv_num shows the file count, tv_time shows the date of the first parsed
     * entry, and tv_null is the placeholder shown when a list is empty.
     */
    private TextView tv_1, tv_2, tv_3, tv_num, tv_num2, tv_num3, tv_time1, tv_time2, tv_time3, tv_null, tv_null2, tv_null3;
    private View view1, view2, view3;
    private RecyclerView rl_list1, rl_list2, rl_list3;
    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    /**
     * These lists are handed to the adapters. The same instance is passed to every new
     * CamearAdapter for its page, and it is refilled from the matching baseModelList.
     */
    private ArrayList<BaseModel> fileList = new ArrayList<BaseModel>();
    private ArrayList<BaseModel> fileList2 = new ArrayList<BaseModel>();
    private ArrayList<BaseModel> fileList3 = new ArrayList<BaseModel>();
    private CamearAdapter camearAdapter, camearAdapter2, camearAdapter3;
    private int one;
    /**
     * ischoice/2/3 mark selection mode per page: the header button sets all three, but each is
     * cleared only when its own page is selected. isall means select-all is on. istime/1/2/3 mark
     * that a page's date label was set. isphoto routes download and save to the image saver. is2
     * and is3 mark that the emr or photo page has started its first load.
     */
    boolean ischoice, ischoice2, ischoice3, isall, istime1, istime2, istime3, isphoto, is2, is3;
    //底部三个按钮
    private LinearLayout lay_bottom, lay_del, lay_save, lay_down;
    private TextView tv_del, tv_save, tv_down;
    private ImageView iv_del, iv_save, iv_down;
    private MessageReceiver mMessageReceiver;
    /**
     * Request codes passed with the permission requests and matched again in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_READ = 1;
    private final int PERMISSION_WRITE = 2;
    /**
     * Name lists from FilelistTask, one per directory. They stay null until the first list
     * arrives, and getMoreData treats null as nothing to page through.
     */
    String[] norm;
    String[] emr;
    String[] photo;
    /**
     * Number of names from each list already requested. It is reset to 30 whenever a new list
     * arrives, because FilelistTask requests the first 30 itself, and getMoreData advances it only
     * after its delay.
     */
    int total_norm = 30, total_emr = 30, total_photo = 30;
    /**
     * Defaults to "norm" to match page 0. Every task and button branch tests it with contains(),
     * so any value without one of the three keys makes those branches do nothing.
     */
    String dir = "norm";
    /**
     * Entries parsed from info responses, in arrival order. fileList* are the copies handed to
     * the adapters.
     */
    List<BaseModel> baseModelList = new ArrayList<>();
    List<BaseModel> baseModelList2 = new ArrayList<>();
    List<BaseModel> baseModelList3 = new ArrayList<>();
    /**
     * Holds whatever list the adapter last passed to onSelectionListener; the reference is stored
     * as is, not copied. It is cleared when a page that was in selection mode is selected again.
     */
    List<String> urldata = new ArrayList<>();
    /**
     * Page views in fixed order: index 0 is norm, 1 is emr and 2 is photo. The order matches
     * tv_1..tv_3 and the positions handled in onPageSelected.
     */
    private ArrayList<View> pageview;

    /**
     * initView must run before initData, because initData attaches listeners to the views it finds
     * and starts the first network request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camear);
        setHeadVisibility(false);
        // Paired with unregister in onDestroy; while registered, getEventBus receives String
        // events.
        EventBus.getDefault().register(this); //注册
        initView();
        initData();
        // The write request below may be issued while this read request is still pending;
        // onRequestPermissionsResult asks for write again once read is granted.
        checkReadPermission(); //权限检查
        checkWritePermission(); //权限检查
    }

    /**
     * Looks up the header, tab and bottom-bar views, then inflates the three pages and wires a
     * grid RecyclerView inside each one.
     */
    void initView() {
        //底部控制按钮
        iv_del = findViewById(R.id.iv_del);
        iv_save = findViewById(R.id.iv_save);
        iv_down = findViewById(R.id.iv_down);
        tv_del = findViewById(R.id.tv_del);
        tv_save = findViewById(R.id.tv_save);
        tv_down = findViewById(R.id.tv_down);

        lay_bottom = findViewById(R.id.lay_bottom);
        lay_del = findViewById(R.id.lay_del);
        lay_save = findViewById(R.id.lay_save);
        lay_down = findViewById(R.id.lay_down);

        top_left = findViewById(R.id.top_left);
        top_title = findViewById(R.id.top_title);
        top_right = findViewById(R.id.top_right);
        tv_left = findViewById(R.id.tv_left);

        pullToRefreshScrollView = findViewById(R.id.scrollView);
        // BOTH enables the pull-down and pull-up callbacks that initData routes to
        // getMoreData(false) and getMoreData(true).
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);

        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        view1 = findViewById(R.id.view);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        viewPager = findViewById(R.id.viewPager);
        LayoutInflater mInflater = getLayoutInflater();
        // The pages are inflated without a parent; the PagerAdapter attaches each one in
        // instantiateItem.
        View normPage = mInflater.inflate(R.layout.viewpage_camear1, null);
        View emrPage = mInflater.inflate(R.layout.viewpage_camear2, null);
        View photoPage = mInflater.inflate(R.layout.viewpage_camear3, null);
        // All three page layouts use the same ids (rl_list, tv_num, tv_null, tv_time), so the
        // lookup must go through the page view to get that page's copy.
        rl_list1 = normPage.findViewById(R.id.rl_list);
        tv_num = normPage.findViewById(R.id.tv_num);
        tv_null = normPage.findViewById(R.id.tv_null);
        tv_time1 = normPage.findViewById(R.id.tv_time);
        // The grids sit inside the PullToRefreshScrollView, so with nested scrolling turned off
        // the outer view handles the scroll and pull gestures.
        rl_list1.setNestedScrollingEnabled(false);//禁止滚动事件
        CsGridLayoutManager layoutManager = new CsGridLayoutManager(mContext, 3);
        rl_list1.setLayoutManager(layoutManager);

        rl_list2 = emrPage.findViewById(R.id.rl_list);
        tv_null2 = emrPage.findViewById(R.id.tv_null);
        tv_num2 = emrPage.findViewById(R.id.tv_num);
        tv_time2 = emrPage.findViewById(R.id.tv_time);
        rl_list2.setNestedScrollingEnabled(false);//禁止滚动事件
        CsGridLayoutManager layoutManager1 = new CsGridLayoutManager(mContext, 3);
        rl_list2.setLayoutManager(layoutManager1);

        rl_list3 = photoPage.findViewById(R.id.rl_list);
        tv_null3 = photoPage.findViewById(R.id.tv_null);
        tv_num3 = photoPage.findViewById(R.id.tv_num);
        tv_time3 = photoPage.findViewById(R.id.tv_time);
        rl_list3.setNestedScrollingEnabled(false);//禁止滚动事件
        CsGridLayoutManager layoutManager2 = new CsGridLayoutManager(mContext, 3);
        rl_list3.setLayoutManager(layoutManager2);

        // The add order here fixes each page's pager position.
        pageview = new ArrayList<View>();
        pageview.add(normPage);
        pageview.add(emrPage);
        pageview.add(photoPage);

    }

    /**
     * Wires all click listeners, starts the load chain for the default directory, and attaches the
     * pull and pager listeners.
     */
    void initData() {
        lay_del.setOnClickListener(this);
        lay_down.setOnClickListener(this);
        lay_save.setOnClickListener(this);
        top_left.setOnClickListener(this);
        tv_left.setOnClickListener(this);
        top_right.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        // Only "norm" is loaded at start. emr and photo start their own chain the first time their
        // page is selected.
        new FileTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdircapability.cgi");
        /**
         * 刷新数据
         */
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getMoreData(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getMoreData(true);
            }
        });
        // Adapter over the fixed pageview list. Views are never recreated: instantiateItem adds
        // the stored view and returns that same view as the page key, so isViewFromObject compares
        // identity.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Removing the stored view detaches it so instantiateItem can add the same instance
            // again when the pager comes back to that position.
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
        viewPager.setAdapter(pagerAdapter);
        // The change listener is added after this call, so onPageSelected does not run for the
        // first page; the default value of dir covers page 0.
        viewPager.setCurrentItem(currIndex);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());

    }

    /**
     * 检查读权限
     */
    private void checkReadPermission() {
        //判断是否有这个权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //没有这个权，进行申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
        }
    }

    /**
     * 检查写入权限
     */
    private void checkWritePermission() {
        //判断是否是android 8.0及以上系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //判断是否有这个权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Activity.requestPermissions exists from API 23, and the Build.VERSION_CODES.O
                // check above guards this call; on older systems no write request is made here.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE);
            }
        }
    }

    /**
     * 授权被拒绝时提示
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result only produces a toast on denial or a follow-up write request; granting changes
        // nothing else. An empty grantResults array, as from a cancelled request, does nothing in
        // either case.
        switch (requestCode) {
            //读权限
            case PERMISSION_READ:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AbToastUtil.showToast(this, "取消授权无法下载");
                } else if (grantResults.length > 0) {
                    // The write request made while this one was pending was dropped: ask again.
                    checkWritePermission();
                }
                break;
            //写入权限
            case PERMISSION_WRITE:
                // Only one permission is requested under this code, so at most one toast is shown.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        AbToastUtil.showToast(this, "取消授权无法下载");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * First link of the load chain. A null response ends the chain silently. Any non-null body is
     * only logged, and the count request for the current dir follows regardless of its content.
     */
    class FileTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "文件夹---" + s);

                    // dir is read at this moment, so the count is fetched for whichever page is
                    // current when the capability response returns.
                    new FileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * One task per file name. It parses the quoted values of the info response into a BaseModel
     * and appends it to the baseModelList for dir. The first entry handled for a directory also
     * sets that page's date label.
     */
    class FileInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {

                    BaseModel baseModel = new BaseModel();
                    // The response is parsed again for each field and the first four quoted values
                    // are taken in order. A response with fewer than four throws
                    // IndexOutOfBoundsException, which is caught, so nothing is added. Each value
                    // keeps the trailing space that dataList appends.
                    baseModel.setSize(dataList(s).get(0));
                    baseModel.setPath(dataList(s).get(1));
                    baseModel.setTime(dataList(s).get(2));
                    baseModel.setCreate(dataList(s).get(3));
                    // A dir without any of the three keys returns without keeping the entry or
                    // touching any label.
                    if (dir.contains("norm")) {
                        baseModelList.add(baseModel);

                    } else if (dir.contains("emr")) {
                        baseModelList2.add(baseModel);

                    } else if (dir.contains("photo")) {
                        baseModelList3.add(baseModel);
                    } else {
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // The istime flags are only ever set to true, so only the first entry that reaches
                // this point for a directory sets its label, even across refreshes.
                if (dir.contains("norm")) {
                    try {
                        if (!istime1) {
                            // The flag is set before parsing, so a value that fails to parse still
                            // counts as done and is not retried with later entries.
                            istime1 = true;
                            // The text before the first space is split on "/". For a value shaped
                            // "a/b/c hh:mm:ss ", the result is a, b and c joined with the year,
                            // month and day markers. A value with no space makes indexOf return
                            // -1, substring throws, and the empty catch leaves the label
                            // unchanged.
                            String time = dataList(s).get(3).substring(0, dataList(s).get(3).indexOf(" "));
                            String[] split = time.split("/");
                            tv_time1.setText(split[0] + "年" + split[1] + "月" + split[2] + "日");
                        }

                    } catch (Exception ex) {
                    }
                } else if (dir.contains("emr")) {
                    try {
                        if (!istime2) {
                            istime2 = true;
                            String time = dataList(s).get(3).substring(0, dataList(s).get(3).indexOf(" "));
                            String[] split = time.split("/");
                            tv_time2.setText(split[0] + "年" + split[1] + "月" + split[2] + "日");
                        }

                    } catch (Exception ex) {
                    }
                } else if (dir.contains("photo")) {
                    try {
                        if (!istime3) {
                            istime3 = true;
                            String time = dataList(s).get(3).substring(0, dataList(s).get(3).indexOf(" "));
                            String[] split = time.split("/");
                            tv_time3.setText(split[0] + "年" + split[1] + "月" + split[2] + "日");
                        }

                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Second link: reads the file count, starts the list request for the full range, and writes
     * the count label for dir.
     */
    class FileNUmTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "文件夹数量---" + s);
                    // A body without "count" shows a toast asking the user to leave and re-enter,
                    // and ends the chain.
                    if (s.contains("count")) {
                        // split[1] is the text between the first pair of double quotes. For a body
                        // whose first quoted value is 12, split[1] is "12", so both the list end
                        // and the label use 12. A body with no quote character throws here and the
                        // exception is only printed.
                        String[] split = s.split("\"");
                        // The whole range from 0 to the count is requested at once; paging is done
                        // locally over the returned names with total_*.
                        new FilelistTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilelist.cgi?-dir=" + dir + "&-start=0&-end=" + split[1]);

                        if (dir.contains("norm")) {
                            tv_num.setText("内存卡共有" + split[1] + "个视频");
                        } else if (dir.contains("emr")) {
                            tv_num2.setText("内存卡共有" + split[1] + "个紧急视频");
                        } else if (dir.contains("photo")) {
                            tv_num3.setText("内存卡共有" + split[1] + "张照片");
                        }

                    } else {
                        AbToastUtil.showToast(mContext, "获取数据异常,请退出页面重新进入试试");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Pull-up requests info for up to 30 more names of the current directory. Pull-down clears
     * that directory's lists and restarts the chain from the capability request.
     */
    public void getMoreData(boolean isPullUp) {
        //上拉加载
        if (isPullUp) {
            if (dir.contains("norm")) {
                // null means no name list has arrived yet, so the only action is to stop the
                // refresh indicator.
                if (norm == null) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    return;
                }
                // Every name has already been requested, so a finished toast is shown instead.
                if (norm.length <= total_norm) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    AbToastUtil.showToast(mContext, "已加载完!");
                    return;
                }
                int t;
                try {
                    // The end index t is capped at 30 past the previous total. With 75 names and
                    // total_norm 30, t is 60 and indexes 30..59 are requested; the next pull gives
                    // t 75 for 60..74; the pull after that hits the length check above.
                    if (norm.length > total_norm + 30) {
                        t = total_norm + 30;
                    } else {
                        t = norm.length;
                    }
                    showLoadDialog();
                    for (int i = total_norm; i < t; i++) {
                        new FileInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getfileinfo.cgi?-name=" + norm[i]);

                    }
                    int finalT = t;

                    // There is no tracking of when the FileInfoTasks finish; the rebuild waits
                    // t*230 ms. t is the end index, not the batch size, so the second page in the
                    // example waits 60*230 = 13800 ms. Entries that arrive later stay in
                    // baseModelList and show up at the next rebuild.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadDialog();
                            if (pullToRefreshScrollView != null) {//停止刷新
                                pullToRefreshScrollView.onRefreshComplete();
                            }

                            // Unlike FilelistTask, this path clears fileList and copies the whole
                            // baseModelList in, so earlier pages are not doubled. The new adapter
                            // starts outside selection mode.
                            fileList.clear();
                            fileList.addAll(baseModelList);
                            camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                            rl_list1.setAdapter(camearAdapter);
                            rl_list1.setVisibility(View.VISIBLE);
                            tv_null.setVisibility(View.GONE);
                            total_norm = finalT;
                            Log.i("apih", fileList.toString());
                        }
                    }, t * 230);

                } catch (Exception e) {
                }
            } else if (dir.contains("emr")) {
                if (emr == null) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    return;
                }
                if (emr.length <= total_emr) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    AbToastUtil.showToast(mContext, "已加载完!");
                    return;
                }
                int t;
                try {
                    if (emr.length > total_emr + 30) {
                        t = total_emr + 30;
                    } else {
                        t = emr.length;
                    }
                    showLoadDialog();
                    for (int i = total_emr; i < t; i++) {
                        new FileInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getfileinfo.cgi?-name=" + emr[i]);

                    }
                    int finalT = t;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadDialog();
                            if (pullToRefreshScrollView != null) {//停止刷新
                                pullToRefreshScrollView.onRefreshComplete();
                            }
                            fileList2.clear();
                            fileList2.addAll(baseModelList2);
                            camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                            rl_list2.setAdapter(camearAdapter2);
                            rl_list2.setVisibility(View.VISIBLE);
                            tv_null2.setVisibility(View.GONE);
                            total_emr = finalT;

                        }
                    }, t * 230);

                } catch (Exception e) {
                }
            } else if (dir.contains("photo")) {
                if (photo == null) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    return;
                }
                if (photo.length <= total_photo) {
                    if (pullToRefreshScrollView != null) {//停止刷新
                        pullToRefreshScrollView.onRefreshComplete();
                    }
                    AbToastUtil.showToast(mContext, "已加载完!");
                    return;
                }
                int t;
                try {
                    if (photo.length > total_photo + 30) {
                        t = total_photo + 30;
                    } else {
                        t = photo.length;
                    }
                    showLoadDialog();
                    for (int i = total_photo; i < t; i++) {
                        new FileInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getfileinfo.cgi?-name=" + photo[i]);

                    }
                    int finalT = t;

                    // Same paging as the norm branch, but the photo wait is 200 ms per index
                    // rather than 230.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadDialog();
                            if (pullToRefreshScrollView != null) {//停止刷新
                                pullToRefreshScrollView.onRefreshComplete();
                            }
                            fileList3.clear();
                            fileList3.addAll(baseModelList3);
                            camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                            rl_list3.setAdapter(camearAdapter3);
                            rl_list3.setVisibility(View.VISIBLE);
                            tv_null3.setVisibility(View.GONE);
                            total_photo = finalT;

                        }
                    }, t * 200);

                } catch (Exception e) {
                }
            }
        } else {
            //下拉刷新
            if (dir.contains("norm")) {
                // Both lists must be cleared here because the list task appends baseModelList into
                // fileList without clearing it.
                fileList.clear();
                // The refresh indicator is stopped right after the restart, not when the reload
                // finishes.
                baseModelList.clear();
            } else if (dir.contains("emr")) {
                fileList2.clear();
                baseModelList2.clear();
            } else if (dir.contains("photo")) {
                fileList3.clear();
                baseModelList3.clear();
            }
            // Stopping here lets the pull gesture end at once; the reload runs under the load
            // dialog that FilelistTask shows.
            if (pullToRefreshScrollView != null) {//停止刷新
                pullToRefreshScrollView.onRefreshComplete();
            }
            // Restarts from the capability request, exactly as initData does, but for whichever
            // directory is current.
            new FileTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdircapability.cgi");
        }

    }

    /**
     * Marks tv and view as the active tab: all three labels go back to text_main and all three
     * indicators are hidden before the chosen ones are set, so exactly one tab stays highlighted.
     */
    void tab(TextView tv, View view) {
        tv_1.setTextColor(getResources().getColor(R.color.text_main));
        tv_2.setTextColor(getResources().getColor(R.color.text_main));
        tv_3.setTextColor(getResources().getColor(R.color.text_main));
        tv.setTextColor(getResources().getColor(R.color.main_color));
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        view3.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Callback from CamearAdapter whenever its selection changes. The title shows the count, and
     * the bottom icons switch between active and "_off" images. The buttons stay clickable either
     * way, and onClick checks urldata's size instead.
     */
    CamearAdapter.OnSelectionListener onSelectionListener = new CamearAdapter.OnSelectionListener() {
        @Override
        public void onSelectionChanged(List<String> urlList) {
            // The adapter's list is kept by reference; the delete, download and save branches all
            // iterate this field.
            urldata = urlList;
            top_title.setText("已选择(" + urlList.size() + ")");
            if (urlList.size() > 0) {
                tv_del.setTextColor(getResources().getColor(R.color.text_main));
                iv_del.setBackgroundResource(R.mipmap.cam_del);
                tv_save.setTextColor(getResources().getColor(R.color.text_main));
                iv_save.setBackgroundResource(R.mipmap.cam_seve);
                tv_down.setTextColor(getResources().getColor(R.color.text_main));
                iv_down.setBackgroundResource(R.mipmap.cam_down);
            } else {
                tv_del.setTextColor(getResources().getColor(R.color.text_gray));
                iv_del.setBackgroundResource(R.mipmap.cam_del_off);
                tv_save.setTextColor(getResources().getColor(R.color.text_gray));
                iv_save.setBackgroundResource(R.mipmap.cam_seve_off);
                tv_down.setTextColor(getResources().getColor(R.color.text_gray));
                iv_down.setBackgroundResource(R.mipmap.cam_down_off);
            }
        }

        // Locate clicks from the adapter have no handling on this screen.
        @Override
        public void onLocateClick() {

        }
    };

    /**
     * Each branch that changes selection state builds a new CamearAdapter for the current page
     * instead of updating the old one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_left:
                finish();
                break;
            // Toggles selection mode. Entering sets all three ischoice flags but rebuilds only the
            // current page's adapter in selection mode. Leaving also resets the title, select-all
            // flag and select-all text.
            case R.id.top_right:
                //选择
                if (!ischoice) {
                    ischoice = true;
                    ischoice2 = true;
                    ischoice3 = true;
                    top_right.setText("取消");
                    tv_left.setVisibility(View.VISIBLE);
                    top_left.setVisibility(View.GONE);
                    lay_bottom.setVisibility(View.VISIBLE);
                    if (dir.contains("norm")) {
                        // As this class passes them, the third CamearAdapter argument is true in
                        // selection mode and the fourth is true when everything is selected.
                        camearAdapter = new CamearAdapter(mContext, fileList, true, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("emr")) {
                        camearAdapter2 = new CamearAdapter(mContext, fileList2, true, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    } else if (dir.contains("photo")) {
                        camearAdapter3 = new CamearAdapter(mContext, fileList3, true, false, onSelectionListener);
                        rl_list3.setAdapter(camearAdapter3);
                    }
                } else {
                    ischoice = false;
                    ischoice2 = false;
                    ischoice3 = false;
                    top_right.setText("选择");
                    tv_left.setVisibility(View.GONE);
                    top_left.setVisibility(View.VISIBLE);
                    top_title.setText("记录仪相册");
                    lay_bottom.setVisibility(View.GONE);
                    if (dir.contains("norm")) {
                        camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("emr")) {
                        camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    } else if (dir.contains("photo")) {
                        camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                        rl_list3.setAdapter(camearAdapter3);
                    }
                    isall = false;
                    tv_left.setText("全选");
                }


                break;
            // Toggles select-all by rebuilding the current page's adapter with the fourth argument
            // set or cleared. urldata changes here only through what the new adapter reports to
            // onSelectionListener.
            case R.id.tv_left:
                if (!isall) {
                    isall = true;
                    tv_left.setText("反选");

                    if (dir.contains("norm")) {
                        camearAdapter = new CamearAdapter(mContext, fileList, true, true, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("emr")) {
                        camearAdapter2 = new CamearAdapter(mContext, fileList2, true, true, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    } else if (dir.contains("photo")) {
                        camearAdapter3 = new CamearAdapter(mContext, fileList3, true, true, onSelectionListener);
                        rl_list3.setAdapter(camearAdapter3);
                    }

                } else {
                    isall = false;
                    tv_left.setText("全选");
                    if (dir.contains("norm")) {
                        camearAdapter = new CamearAdapter(mContext, fileList, true, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    } else if (dir.contains("emr")) {
                        camearAdapter2 = new CamearAdapter(mContext, fileList2, true, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    } else if (dir.contains("photo")) {
                        camearAdapter3 = new CamearAdapter(mContext, fileList3, true, false, onSelectionListener);
                        rl_list3.setAdapter(camearAdapter3);
                    }
                }

                break;
            // Tab labels only move the pager; dir, isphoto, the highlight and first-time loading
            // are handled in onPageSelected.
            case R.id.tv_1:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_2:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_3:
                viewPager.setCurrentItem(2);
                break;
            case R.id.lay_down:
                // An empty selection only produces a toast, and selection mode stays on.
                if (urldata.size() < 1) {
                    AbToastUtil.showToast(mContext, "请选择要下载的文件");
                    return;
                }
                // isphoto routes photo entries to the image saver and the other pages to the file
                // downloader; download passes 1 and save passes 0 as the last argument.
                if (isphoto) {
                    DownloadImgUtils.saveMoreImage(mContext, urldata, 1);
                } else {
                    DownloadFile.DownloadMore(mContext, urldata, 1);
                }
                // After starting the transfer, the current page goes back to a normal adapter and
                // the header and bottom bar leave selection mode.
                if (dir.contains("norm")) {
                    camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                    rl_list1.setAdapter(camearAdapter);
                } else if (dir.contains("emr")) {
                    camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                    rl_list2.setAdapter(camearAdapter2);
                } else if (dir.contains("photo")) {
                    camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                    rl_list3.setAdapter(camearAdapter3);
                }
                //选择
                ischoice = false;
                top_right.setText("选择");
                tv_left.setVisibility(View.GONE);
                top_left.setVisibility(View.VISIBLE);
                top_title.setText("记录仪相册");
                lay_bottom.setVisibility(View.GONE);
                tv_left.setText("全选");
                break;
            case R.id.lay_del:

                if (urldata.size() < 1) {
                    AbToastUtil.showToast(mContext, "请选择要删除的文件");
                    return;
                }
                // Confirmation dialog showing the number of selected files; nothing is deleted
                // until its right button is pressed.
                DialogOrgTwoBtn dialogOrgTwoBtn = new DialogOrgTwoBtn(mContext);
                dialogOrgTwoBtn.showall("温馨提示", "您确定要删除这" + urldata.size() + "个文件吗？", "取消", "确定");
                dialogOrgTwoBtn.setOnAlertDialogListener(new DialogOrgTwoBtn.OnAlertDialogListener() {
                    @Override
                    public void onRight(DialogInterface dialog) {

                        // One DelFileTask per selected entry. Their responses are ignored, and the
                        // follow-up below runs after a fixed 1000 ms whether or not the deletes
                        // have finished.
                        showLoadDialog();
                        for (int i = 0; i < urldata.size(); i++) {
                            // substring(1, length) drops only the first character, so "/a/b.mp4"
                            // is sent as "a/b.mp4". An empty entry would throw
                            // StringIndexOutOfBoundsException.
                            new DelFileTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/deletefile.cgi?-name=" + urldata.get(i).substring(1
                                    , urldata.get(i).length()));

                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadDialog();
                                AbToastUtil.showToast(mContext, "删除成功");
                                //选择
                                ischoice = false;
                                top_right.setText("选择");
                                tv_left.setVisibility(View.GONE);
                                top_left.setVisibility(View.VISIBLE);
                                top_title.setText("记录仪相册");
                                lay_bottom.setVisibility(View.GONE);
                                tv_left.setText("全选");
                                // Both lists are cleared before reloading because FilelistTask
                                // appends into fileList*. norm restarts from the capability
                                // request, while emr and photo go straight to the count request.
                                if (dir.contains("norm")) {
                                    fileList.clear();
                                    baseModelList.clear();
                                    new FileTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdircapability.cgi");

                                } else if (dir.contains("emr")) {
                                    fileList2.clear();
                                    baseModelList2.clear();
                                    new FileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);
                                } else if (dir.contains("photo")) {
                                    fileList3.clear();
                                    baseModelList3.clear();
                                    new FileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);
                                }

                            }
                        }, 1000);
                        // The dialog is dismissed immediately; the delayed reload is queued on the
                        // Handler and runs on its own.
                        dialogOrgTwoBtn.dismiss();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogOrgTwoBtn.dismiss();

                    }
                });
                break;
            // Same flow as download, but passes 0 as the mode to the saver or downloader.
            case R.id.lay_save:
                if (urldata.size() < 1) {
                    AbToastUtil.showToast(mContext, "请选择要保存的文件");
                    return;
                }
                if (isphoto) {
                    DownloadImgUtils.saveMoreImage(mContext, urldata, 0);
                } else {
                    DownloadFile.DownloadMore(mContext, urldata, 0);
                }

                if (dir.contains("norm")) {
                    camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                    rl_list1.setAdapter(camearAdapter);
                } else if (dir.contains("emr")) {
                    camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                    rl_list2.setAdapter(camearAdapter2);
                } else if (dir.contains("photo")) {
                    camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                    rl_list3.setAdapter(camearAdapter3);
                }
                //选择
                ischoice = false;
                top_right.setText("选择");
                tv_left.setVisibility(View.GONE);
                top_left.setVisibility(View.VISIBLE);
                top_title.setText("记录仪相册");
                lay_bottom.setVisibility(View.GONE);
                tv_left.setText("全选");
                break;
        }

    }

    @Override
    protected void onStart() {// 注册广播
        // A new receiver is registered on each start and unregistered in onStop, so at most one
        // registration is active. onReceive reads the "data" extra but does not act on it.
        mMessageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter("com.hisilicon.CAMERA_DEVICE.MESSAGE_ACTION");
        registerReceiver(mMessageReceiver, intentFilter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The null check plus reset pairs every unregister with exactly one earlier register.
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        super.onStop();
    }

    /**
     * Sends one delete request. The response is not read; the delete flow relies on its fixed 1000
     * ms delay instead.
     */
    class DelFileTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Returns every double-quoted value in s, in order, each with one space appended. The lazy
     * group stops at the next quote, so a="x",b="y z" gives "x " and "y z ". A null s throws
     * inside the try and yields an empty list.
     */
    ArrayList<String> dataList(String s) {
        ArrayList<String> data = new ArrayList<>();

        try {
            Pattern p = Pattern.compile("\"(.*?)\"");
            Matcher m = p.matcher(s);
            while (m.find()) {
                // trim runs while the quotes are still attached, so spaces inside the quotes
                // survive; after the quotes are removed a single space is appended to every value.
                data.add(m.group().trim().replace("\"", "") + " ");
            }
        } catch (Exception e) {
        }
        return data;
    }


    /**
     * Third link. It turns the list response into the name array for dir, resets that directory's
     * paging, requests info for the first 30 names, and after a delay copies the parsed entries
     * into the page's list.
     */
    class FilelistTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            String[] split;
            if (s != null) {
                try {
                    // All spaces are removed from the body, then the last two characters are
                    // dropped before splitting on ";". For example, "n1;n2;n3;\n" becomes
                    // "n1;n2;n3", giving three names. A body shorter than two characters throws,
                    // is caught, and ends the task.
                    s = s.replace(" ", "");
                    s = s.substring(0, s.length() - 2);
                    split = s.split(";");
                    // A new name list restarts paging after the first 30 requested below.
                    if (dir.contains("norm")) {
                        norm = split;
                        total_norm = 30;
                    } else if (dir.contains("emr")) {
                        emr = split;
                        total_emr = 30;
                    } else if (dir.contains("photo")) {
                        photo = split;
                        total_photo = 30;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {

                    // split always has at least one element here, and an empty remainder still
                    // yields one empty name, so the guard always passes.
                    if (split.length > 0) {
                        int t;
                        // The first page is capped at 30 to match the reset total_* values; the
                        // rest are left for pull-up in getMoreData.
                        if (split.length > 30) {
                            t = 30;
                        } else {
                            t = split.length;
                        }
                        showLoadDialog();
                        for (int i = 0; i < t; i++) {

                            new FileInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getfileinfo.cgi?-name=" + split[i]);
                        }
                        // Waits t*230 ms for the info tasks, with no completion tracking; a full
                        // first page of 30 waits 6900 ms. Entries that arrive later are picked up
                        // by the next rebuild.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadDialog();
                                if (dir.contains("norm")) {
                                    // fileList is appended to, not cleared, so it must be empty
                                    // when this chain starts. Pull-down and delete clear it
                                    // beforehand.
                                    fileList.addAll(baseModelList);
                                    camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                                    rl_list1.setAdapter(camearAdapter);
                                    // An empty result hides the grid and shows the placeholder for
                                    // that page.
                                    if (fileList.size() > 0) {
                                        rl_list1.setVisibility(View.VISIBLE);
                                        tv_null.setVisibility(View.GONE);
                                    } else {
                                        rl_list1.setVisibility(View.GONE);
                                        tv_null.setVisibility(View.VISIBLE);
                                    }
                                } else if (dir.contains("emr")) {
                                    fileList2.addAll(baseModelList2);
                                    camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                                    rl_list2.setAdapter(camearAdapter2);
                                    if (fileList2.size() > 0) {
                                        rl_list2.setVisibility(View.VISIBLE);
                                        tv_null2.setVisibility(View.GONE);
                                    } else {
                                        rl_list2.setVisibility(View.GONE);
                                        tv_null2.setVisibility(View.VISIBLE);
                                    }
                                } else if (dir.contains("photo")) {
                                    fileList3.addAll(baseModelList3);
                                    camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                                    rl_list3.setAdapter(camearAdapter3);
                                    if (fileList3.size() > 0) {
                                        rl_list3.setVisibility(View.VISIBLE);
                                        tv_null3.setVisibility(View.GONE);
                                    } else {
                                        rl_list3.setVisibility(View.GONE);
                                        tv_null3.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }, t * 230);

                    }

                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Parses the count response the same way as FileNUmTask, but only updates the count label. It
     * does not start a list request, because its caller in getEventBus reloads through
     * getMoreData.
     */
    class ShareFileNUmTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getJTD(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    Log.i("apih", "文件夹数量---" + s);
                    // A body without "count" is ignored here without a toast.
                    if (s.contains("count")) {
                        String[] split = s.split("\"");


                        if (dir.contains("norm")) {
                            tv_num.setText("内存卡共有" + split[1] + "个视频");
                        } else if (dir.contains("emr")) {
                            tv_num2.setText("内存卡共有" + split[1] + "个紧急视频");
                        } else if (dir.contains("photo")) {
                            tv_num3.setText("内存卡共有" + split[1] + "张照片");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Receiver registered in onStart for the intent action given there.
     */
    class MessageReceiver extends BroadcastReceiver {

        public MessageReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");

        }
    }

    /**
     * Per-page switching: it leaves selection mode if the newly selected page had it on, sets dir
     * and isphoto, highlights the tab, and starts the load chain the first time emr or photo is
     * shown.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                // Page 0 starts no load here, because initData already loaded norm at startup.
                case 0:
                    animation = new TranslateAnimation(one, 0, 0, 0);
                    // Only this page's flag is checked, so the reset runs when this page is
                    // entered while its flag is set. urldata is cleared so the bottom bar cannot
                    // act on files from another page.
                    if (ischoice) {
                        ischoice = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("记录仪相册");
                        lay_bottom.setVisibility(View.GONE);
                        isall = false;
                        tv_left.setText("全选");
                        urldata.clear();
                        camearAdapter = new CamearAdapter(mContext, fileList, false, false, onSelectionListener);
                        rl_list1.setAdapter(camearAdapter);
                    }
                    isphoto = false;
                    dir = "norm";

                    tab(tv_1, view1);


                    break;
                // dir is set before the request below is built, so the count and the list it
                // triggers target emr.
                case 1:
                    animation = new TranslateAnimation(offset, one, 0, 0);

                    if (ischoice2) {
                        ischoice2 = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("记录仪相册");
                        lay_bottom.setVisibility(View.GONE);
                        isall = false;
                        tv_left.setText("全选");
                        urldata.clear();
                        camearAdapter2 = new CamearAdapter(mContext, fileList2, false, false, onSelectionListener);
                        rl_list2.setAdapter(camearAdapter2);
                    }

                    isphoto = false;
                    dir = "emr";

                    tab(tv_2, view2);
                    // Later visits return here, so switching back to a page shows its existing
                    // list without reloading; pull-down is the way to refresh it.
                    if (is2) {
                        return;
                    }
                    is2 = true;
                    try {
                        // The count request starts the rest of the chain (list, then info) for
                        // emr, just as FileTask does for norm.
                        new FileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);

                    } catch (Exception ex) {

                    }
                    break;
                case 2:
                    animation = new TranslateAnimation(offset, one, 0, 0);

                    if (ischoice3) {
                        ischoice3 = false;
                        top_right.setText("选择");
                        tv_left.setVisibility(View.GONE);
                        top_left.setVisibility(View.VISIBLE);
                        top_title.setText("记录仪相册");
                        lay_bottom.setVisibility(View.GONE);
                        isall = false;
                        tv_left.setText("全选");
                        urldata.clear();
                        camearAdapter3 = new CamearAdapter(mContext, fileList3, false, false, onSelectionListener);
                        rl_list3.setAdapter(camearAdapter3);
                    }
                    // Photo is the only page that sets isphoto, which switches download and save
                    // to DownloadImgUtils.saveMoreImage.
                    isphoto = true;
                    dir = "photo";
                    tab(tv_3, view3);
                    // As with emr, only the first visit starts a load.
                    if (is3) {
                        return;
                    }
                    is3 = true;
                    try {
                        dir = "photo";
                        tab(tv_3, view3);
                        new FileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);

                    } catch (Exception ex) {

                    }
                    break;
            }
            currIndex = position;
            animation.setFillAfter(true);// true表示图片停在动画结束位置
            animation.setDuration(200);
        }

        //页面状态改变
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    /**
     * Receives every String posted on the default EventBus while the activity is registered. With
     * the default posting thread mode it runs on the poster's thread, and getMoreData touches
     * views and starts AsyncTasks, so the event should be posted from the main thread.
     */
    @Subscribe
    public void getEventBus(String event) {
        Log.i("linky", "s-----" + event);
        // "del_file" reloads the current directory as a pull-down would, and separately refreshes
        // its count label.
        if (event.equals("del_file")) {
            getMoreData(false);
            new ShareFileNUmTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, "/cgi-bin/hisnet/getdirfilecount.cgi?-dir=" + dir);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to this
        // activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
