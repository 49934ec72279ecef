/*
 * A RecyclerView adapter listing media files already on the phone, each row with a thumbnail, its
 * creation text and a size. A tap on the thumbnail opens a viewer for images or a player for
 * videos. In choice mode a checkbox per row toggles the path in one selection list, and that list
 * is reported whole to the listener after every change and once at construction.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvonia.app.R;
import com.selvonia.app.model.BaseModel;
import com.selvonia.app.ui.activity.ImgLookActivity;
import com.selvonia.app.ui.activity.PhoneCamearActivity;
import com.selvonia.app.ui.activity.VedioPayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件列表adapter: the phone-side twin of CamearAdapter, for files already on the phone.
 */
public class PhoneCamearAdapter extends RecyclerView.Adapter<PhoneCamearAdapter.ViewHolder> {

    private final OnSelectionListener onSelectionListener;
    private final Context mContext;
    /** ischoice shows the checkbox on every item; isall starts every item checked (both fixed per adapter). */
    private final boolean ischoice;
    /** Paths of the checked items; the same list is reported on every change. */
    private final List<String> choiselist = new ArrayList<>();
    private final List<BaseModel> dataList;

    public PhoneCamearAdapter(Context context, List<BaseModel> data, boolean ischoice, boolean isall, OnSelectionListener onSelectionListener) {
        this.mContext = context;
        // The caller's list is kept, not copied, so the rows follow later edits once the adapter
        // is notified.
        this.dataList = data;
        this.ischoice = ischoice;
        this.onSelectionListener = onSelectionListener;
        if (ischoice) {
            if (isall && data != null) {
                for (BaseModel model : data) {
                    choiselist.add(model.getPath());
                }
            }
            // Reported once here, even when empty, so the listener starts from the adapter's
            // initial selection.
            report();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.media_item_phonecamear, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String path = dataList.get(position).getPath();
        // Video or image is decided from the path alone, and that choice picks the activity the
        // click starts.
        final boolean video = PhoneCamearActivity.checkIsVideoFile(path);
        // Glide takes a still frame for a video file.
        Glide.with(mContext).load(new File(path)).into(holder.iv_img);
        holder.tv_time.setText(dataList.get(position).getCreate());
        holder.tv_size.setText(showSize(dataList.get(position).getSize()));

        holder.iv_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both screens get type "1" and the local path as url.
                Intent intent = new Intent(mContext, video ? VedioPayActivity.class : ImgLookActivity.class);
                intent.putExtra("type", "1");
                intent.putExtra("url", path);
                mContext.startActivity(intent);
            }
        });

        // Set on every bind because holders are recycled between rows.
        holder.lay_cb.setVisibility(ischoice ? View.VISIBLE : View.GONE);
        // The check mark is looked up by path, so two rows with the same path share one checked
        // state.
        holder.iv_cb.setImageResource(choiselist.contains(path) ? R.mipmap.cam_on : R.mipmap.gray_yuan);
        holder.lay_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles the item and reports the whole selection.
                if (!choiselist.remove(path)) {
                    // remove returns false when the path was not selected, so the path is added
                    // instead.
                    choiselist.add(path);
                }
                holder.iv_cb.setImageResource(choiselist.contains(path) ? R.mipmap.cam_on : R.mipmap.gray_yuan);
                report();
            }
        });
    }

    private void report() {
        // Without a listener the selection is still kept, just not reported.
        if (onSelectionListener != null) {
            onSelectionListener.onSelectionChanged(choiselist);
        }
    }

    /** The byte count as "12MB" or "350KB". */
    private static String showSize(String size) {
        try {
            // Decimal units with integer division: "12345678" gives 12MB, "999999" gives 999KB and
            // "500" gives 0KB.
            long bytes = Long.parseLong(size.trim());
            return bytes >= 1000000 ? bytes / 1000000 + "MB" : bytes / 1000 + "KB";
        } catch (RuntimeException e) {
            // Text that is not a number, or null (whose trim throws), is shown as it came.
            return size;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return dataList != null ? dataList.size() : 0;
    }

    /** Only onSelectionChanged is ever called, with the paths of the checked files. */
    public interface OnSelectionListener {
        void onLocateClick();

        void onSelectionChanged(List<String> path);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_img, iv_cb;
        TextView tv_time, tv_size;
        LinearLayout lay_cb;

        ViewHolder(View view) {
            super(view);
            iv_img = view.findViewById(R.id.iv_img);
            iv_cb = view.findViewById(R.id.iv_cb);
            tv_time = view.findViewById(R.id.tv_time);
            tv_size = view.findViewById(R.id.tv_size);
            lay_cb = view.findViewById(R.id.lay_cb);
        }
    }
}
