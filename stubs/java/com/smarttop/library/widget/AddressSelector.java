// Stand-in for com.smarttop.library's AddressSelector, which no registry serves: a view with one
// tab per level (province, city, county, street) over a list of the areas at the current level.
// Picking an area opens the next level; once a level has nothing under it, the listeners get the
// picks. A tab goes back to its level. The areas are a small built-in set.
package com.smarttop.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.smarttop.library.bean.City;
import com.smarttop.library.bean.County;
import com.smarttop.library.bean.Province;
import com.smarttop.library.bean.Street;

import java.util.ArrayList;
import java.util.List;

public class AddressSelector extends LinearLayout {

    public interface OnDialogCloseListener {
        void dialogclose();
    }

    public interface onSelectorAreaPositionListener {
        /** Positions of the picks in their lists, -1 for a level with nothing picked. */
        void selectorAreaPosition(int provincePosition, int cityPosition, int countyPosition, int streetPosition);
    }

    /**
     * "code name" with GB/T 2260 codes: XX0000 province, XXXX00 city, other 6 digits county,
     * 9 digits street. An area's children are the next level's codes that start with its prefix.
     */
    private static final String[] AREAS = {
            "110000 北京市", "110100 北京市", "110101 东城区", "110101001 东华门街道", "110101002 景山街道",
            "110101003 交道口街道", "110102 西城区", "110105 朝阳区", "110108 海淀区",
            "310000 上海市", "310100 上海市", "310101 黄浦区", "310104 徐汇区", "310115 浦东新区",
            "330000 浙江省", "330100 杭州市", "330102 上城区", "330106 西湖区", "330200 宁波市", "330203 海曙区",
            "440000 广东省", "440100 广州市", "440104 越秀区", "440106 天河区", "440300 深圳市",
            "440304 福田区", "440305 南山区",
    };

    float textSize = 14;
    int selectedColor = Color.RED, unselectedColor = Color.BLACK, indicatorColor = Color.RED;
    OnAddressSelectedListener addressListener;
    OnDialogCloseListener closeListener;
    onSelectorAreaPositionListener positionListener;

    private final TextView[] tabs = new TextView[4];
    private final List<String> shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final String[] picked = new String[4];
    private final int[] positions = {-1, -1, -1, -1};
    private int level;

    public AddressSelector(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(12);
        LinearLayout bar = new LinearLayout(context);
        for (int i = 0; i < 4; i++) {
            final int l = i;
            tabs[i] = new TextView(context);
            tabs[i].setPadding(pad, pad, pad, pad);
            tabs[i].setOnClickListener(v -> show(l));
            bar.addView(tabs[i]);
        }
        TextView close = new TextView(context);
        close.setText("关闭");
        close.setGravity(Gravity.END);
        close.setPadding(pad, pad, pad, pad);
        close.setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.dialogclose();
            }
        });
        bar.addView(close, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(bar);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(name(shown.get(position)));
                tv.setTextSize(textSize);
                tv.setTextColor(position == positions[level] ? selectedColor : unselectedColor);
                return tv;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(position));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, dp(300)));
        show(0);
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private static String code(String area) {
        return area.substring(0, area.indexOf(' '));
    }

    private static String name(String area) {
        return area.substring(area.indexOf(' ') + 1);
    }

    private static int levelOf(String code) {
        return code.length() == 9 ? 3 : code.endsWith("0000") ? 0 : code.endsWith("00") ? 1 : 2;
    }

    /** The areas at level l under the pick of level l - 1. */
    private List<String> children(int l) {
        String prefix = l == 0 ? "" : code(picked[l - 1]).substring(0, 2 * l);
        List<String> out = new ArrayList<>();
        for (String area : AREAS) {
            if (levelOf(code(area)) == l && area.startsWith(prefix)) {
                out.add(area);
            }
        }
        return out;
    }

    private void show(int l) {
        if (l > 0 && picked[l - 1] == null) {
            return;
        }
        level = l;
        shown.clear();
        shown.addAll(children(l));
        refresh();
    }

    private void pick(int position) {
        picked[level] = shown.get(position);
        positions[level] = position;
        for (int i = level + 1; i < 4; i++) {
            picked[i] = null;
            positions[i] = -1;
        }
        if (level < 3 && !children(level + 1).isEmpty()) {
            show(level + 1);
            return;
        }
        refresh();
        if (positionListener != null) {
            positionListener.selectorAreaPosition(positions[0], positions[1], positions[2], positions[3]);
        }
        if (addressListener != null) {
            addressListener.onAddressSelected(
                    picked[0] == null ? null : new Province(code(picked[0]), name(picked[0])),
                    picked[1] == null ? null : new City(code(picked[1]), name(picked[1])),
                    picked[2] == null ? null : new County(code(picked[2]), name(picked[2])),
                    picked[3] == null ? null : new Street(code(picked[3]), name(picked[3])));
        }
    }

    /** Redraws tabs and list after a pick, a level change or a style change. */
    void refresh() {
        LayerDrawable indicator = new LayerDrawable(new Drawable[]{new ColorDrawable(indicatorColor)});
        indicator.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        indicator.setLayerHeight(0, dp(2));
        for (int i = 0; i < 4; i++) {
            tabs[i].setVisibility(i <= level || picked[i] != null ? VISIBLE : GONE);
            tabs[i].setText(picked[i] == null ? "请选择" : name(picked[i]));
            tabs[i].setTextSize(textSize);
            tabs[i].setTextColor(i == level ? selectedColor : unselectedColor);
            tabs[i].setBackground(i == level ? indicator : null);
        }
        adapter.notifyDataSetChanged();
    }
}
