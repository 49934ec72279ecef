/*
 * Lists camera files held as BaseModel items, loading each row's thumbnail over HTTP from
 * Constants.JTD_HOST and showing its time, size and whether a copy already exists on the device.
 * Tapping the thumbnail opens a video or image viewer chosen by the path's extension. In choice
 * mode each row shows a checkbox, and choiselist is the one shared state: the constructor seeds
 * it, row clicks add or remove paths, and the same list object is handed to OnSelectionListener on
 * every change and on every bind.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvonia.app.R;
import com.selvonia.app.api.Constants;
import com.selvonia.app.model.BaseModel;
import com.selvonia.app.ui.activity.ImgLookActivity;
import com.selvonia.app.ui.activity.VedioPayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相机文件列表adapter
 */

public class CamearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnSelectionListener onSelectionListener;
    private Context mContext;
    /**
     * When true, rows show the checkbox area and report the selection on every bind.
     */
    boolean ischoice;
    boolean isall;
    /**
     * Remote paths of the selected rows, in the order they were selected.
     */
    private List<String> choiselist = new ArrayList<String>();
    private List<BaseModel> dataList;

    public CamearAdapter(Context context, List<BaseModel> data, boolean ischoice, boolean isall, OnSelectionListener onSelectionListener) {
        this.mContext = context;
        this.dataList = data;
        this.ischoice = ischoice;
        this.isall = isall;
        this.onSelectionListener = onSelectionListener;
        // Select-all starts with every path checked once; binds only show the selection.
        if (isall && data != null) {
            for (BaseModel model : data) {
                choiselist.add(model.getPath());
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate
                (R.layout.item_camear, parent, false);
        return new ViewHolder(view);

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Any exception while binding, such as from a null model field, is caught and dropped, so
        // the rest of that row keeps whatever it showed before.
        try {
            final BaseModel baseModel = dataList.get(position);//当前model

            String path = "";

            {
                // Only the upper-case extensions are swapped, so "/DCIM/A001.MP4" becomes
                // "/DCIM/A001.THM", while a lower-case ".mp4" passes through unchanged.
                path = baseModel.getPath().replace(".MP4", ".THM");
                path = path.replace(".JPG", ".THM");
            }
            // No separator is added between host and path, so the path supplies its own leading
            // slash.
            Glide.with(mContext).load("http://" + Constants.JTD_HOST + path).into(((ViewHolder) holder).iv_img);
            int spaceIndex = baseModel.getCreate().indexOf(" ");
            // Keeps the text after the first space, so "DAY 12:30:05" becomes "12:30:05". With no
            // space, indexOf gives -1 and substring(0) keeps the whole string.
            String time = baseModel.getCreate().substring(spaceIndex + 1);
            ((ViewHolder) holder).tv_time.setText(time);
            // Sizes longer than seven characters lose their last seven, so "123456789" shows as
            // "12MB". Shorter sizes are shown as given.
            if (baseModel.getSize().length() > 7) {
                ((ViewHolder) holder).tv_size.setText(baseModel.getSize().substring(0, baseModel.getSize().length() - 7) + "MB");
            } else {
                ((ViewHolder) holder).tv_size.setText(baseModel.getSize());
            }

            ((ViewHolder) holder).iv_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ".MP4" is tested first, so a path containing both extensions opens the video
                    // viewer. Paths with neither ignore the tap.
                    if (baseModel.getPath().contains(".MP4")) {
                        Intent mIntent = new Intent(mContext, VedioPayActivity.class);
                        mIntent.putExtra("type", "0");
                        mIntent.putExtra("url", baseModel.getPath());
                        mContext.startActivity(mIntent);
                    } else if (baseModel.getPath().contains(".JPG")) {
                        Intent intent = new Intent(mContext, ImgLookActivity.class);
                        intent.putExtra("type", "0");
                        intent.putExtra("url", baseModel.getPath());
                        mContext.startActivity(intent);
                    }
                }
            });
            // This is a one-element array so the click listener below can flip it, since captured
            // locals must be effectively final. It starts as the item's current selection.
            final boolean[] checked = new boolean[]{choiselist.contains(baseModel.getPath())};
            ((ViewHolder) holder).lay_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checked[0]) {
                        checked[0] = false;
                        ((ViewHolder) holder).iv_cb.setImageResource(R.mipmap.gray_yuan);
                        // remove(Object) drops only the first matching entry.
                        choiselist.remove(baseModel.getPath());
                    } else {
                        checked[0] = true;
                        ((ViewHolder) holder).iv_cb.setImageResource(R.mipmap.cam_on);
                        choiselist.add(baseModel.getPath());
                    }

                    Log.i("apih", "choiselist==" + String.valueOf(choiselist));
                    if (onSelectionListener != null) {
                        // The listener receives the live list, not a copy, so later clicks change
                        // what it holds.
                        onSelectionListener.onSelectionChanged(choiselist);
                    }
                }
            });
            // In choice mode every bind shows the item's selection on the icon, then reports the
            // selection.
            if (ischoice) {
                ((ViewHolder) holder).lay_cb.setVisibility(View.VISIBLE);
                if (checked[0]) {  //选中
                    ((ViewHolder) holder).iv_cb.setImageResource(R.mipmap.cam_on);
                } else {
                    ((ViewHolder) holder).iv_cb.setImageResource(R.mipmap.gray_yuan);
                }
                // This runs on each bind, so the listener is also called while scrolling, with no
                // change in selection.
                if (onSelectionListener != null) {
                    onSelectionListener.onSelectionChanged(choiselist);
                }
            } else {
                ((ViewHolder) holder).lay_cb.setVisibility(View.GONE);
            }

            String localPath = "";
            if (baseModel.getPath().contains(".MP4")) {
                localPath = SDPathUtils.getSDPath(mContext) + File.separator
                        + mContext.getPackageName() + "/" + "video";
            } else {
                localPath = SDPathUtils.getSDPath(mContext) + File.separator
                        + mContext.getPackageName() + "/" + "image";
            }
            int slashIndex = baseModel.getPath().lastIndexOf("/");
            // The remote name from its last slash onward is appended, so "/DCIM/A001.MP4" maps to
            // "<sd>/<package>/video/A001.MP4". A path with no slash makes substring(-1) throw,
            // which the catch absorbs.
            localPath += baseModel.getPath().substring(slashIndex, baseModel.getPath().length()).trim();

            File localFile = new File(localPath);//判断本地是否存在
            // The marker shows only when that local file is already present.
            if (localFile.exists()) {
                ((ViewHolder) holder).tv_isdown.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).tv_isdown.setVisibility(View.GONE);
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * The click handlers read this field at click time, so a replacement applies to rows that are
     * already bound.
     */
    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.onSelectionListener = onSelectionListener;
    }

    /**
     * This adapter only ever calls onSelectionChanged.
     */
    public interface OnSelectionListener {
        void onLocateClick();

        void onSelectionChanged(List<String> path); //选中的文件路径
    }


    /**
     * lay_cb is the tappable selection area, iv_cb its icon and tv_isdown the already-saved
     * marker.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_img, iv_cb;
        public TextView tv_time, tv_size, tv_isdown;
        private LinearLayout lay_cb;

        public ViewHolder(View view) {
            super(view);
            iv_img = view.findViewById(R.id.iv_img);
            tv_time = view.findViewById(R.id.tv_time);
            tv_size = view.findViewById(R.id.tv_size);
            lay_cb = view.findViewById(R.id.lay_cb);
            iv_cb = view.findViewById(R.id.iv_cb);
            tv_isdown = view.findViewById(R.id.tv_isdown);
        }
    }

}
