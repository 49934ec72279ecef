/*
 * Horizontal layout that builds a tab bar from items given to addItem: a fragment class, a title,
 * an unselected icon and a selected icon. The setters chain, then build creates one equal-width
 * item view per entry and selects the first. select swaps the visible fragment in the container in
 * one FragmentTransaction and recolours every item. Fragments are created by reflection on first
 * selection and afterwards only hidden or shown, so each keeps its state. The context must be an
 * Activity, and setContainer must come before build.
 */
package com.selvonia.app.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom tab bar: one item (icon + title) per fragment class. Selecting an item shows its fragment in the
 * container and hides the others; each fragment is created on its first selection.
 */
public class BottomBar extends LinearLayout {

    /**
     * Id of the view that fragments are added to; it stays 0 until setContainer is called.
     */
    private int containerId;
    private int colorBefore = Color.GRAY;
    private int colorAfter = Color.BLACK;
    /**
     * classes, titles and icons are parallel lists: index i of each one describes tab i.
     */
    private final List<Class<?>> classes = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<int[]> icons = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();
    private final List<TextView> titleViews = new ArrayList<>();
    /**
     * One slot per tab, sized by build; a slot stays null until its tab is first selected.
     */
    private Fragment[] fragments;
    /**
     * -1 means nothing is selected yet, so the first select has no fragment to hide.
     */
    private int current = -1;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar setContainer(int containerId) {
        this.containerId = containerId;
        return this;
    }

    /** Title colours ("#RRGGBB") of an item that is not / is selected. */
    public BottomBar setTitleBeforeAndAfterColor(String before, String after) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        colorBefore = Color.parseColor(before);
        colorAfter = Color.parseColor(after);
        return this;
    }

    public BottomBar addItem(Class<?> fragmentClass, String title, int iconBefore, int iconAfter) {
        classes.add(fragmentClass);
        titles.add(title);
        icons.add(new int[]{iconBefore, iconAfter});
        return this;
    }

    /** Creates the item views and selects the first item. */
    public void build() {
        removeAllViews();
        // Sized from the items added so far, so all addItem calls must come before build.
        fragments = new Fragment[classes.size()];
        int iconSize = dp(24);
        for (int i = 0; i < classes.size(); i++) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            item.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            item.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            // A width of 0 with weight 1 splits the bar evenly; e.g. four tabs each take a
            // quarter.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            iconViews.add(icon);
            titleViews.add(title);
        }
        if (!classes.isEmpty()) {
            select(0);
        }
    }

    private void select(int index) {
        // Tapping the tab that is already selected does nothing.
        if (index == current) {
            return;
        }
        // Casts the view's context to Activity, so the bar works only when inflated with an
        // activity context.
        FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(fragments[current]);
        }
        if (fragments[index] == null) {
            try {
                // Needs an accessible no-argument constructor; a reflective failure is rethrown as
                // IllegalStateException.
                fragments[index] = (Fragment) classes.get(index).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ft.add(containerId, fragments[index]);
        } else {
            ft.show(fragments[index]);
        }
        // Lets a tab switch made after the activity has saved its state go through instead of
        // throwing, though that change may be lost on restore.
        ft.commitAllowingStateLoss();
        current = index;
        for (int i = 0; i < iconViews.size(); i++) {
            boolean on = i == index;
            // Slot 1 holds the selected icon and slot 0 the plain one; e.g. selecting tab 2 of 3
            // gives tab 2 its after icon and colour, and tabs 0 and 1 their before ones.
            iconViews.get(i).setImageResource(icons.get(i)[on ? 1 : 0]);
            titleViews.get(i).setTextColor(on ? colorAfter : colorBefore);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; e.g. 24 dp at density 1.33 is 31.92, and adding 0.5 then
        // truncating gives 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
