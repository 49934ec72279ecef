/*
 * Grid layout manager whose vertical scrolling can be switched off at runtime. The flag is
 * combined with the base answer, so it can only block scrolling, never add it to a horizontal
 * grid.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class CsGridLayoutManager extends GridLayoutManager {

    /**
     * Starts true for every constructor, including the XML one.
     */
    private boolean canScrollVertically = true;//是否可以滚动

    public CsGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CsGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public CsGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        // Both must hold, so setting the flag true restores the base behaviour.
        return canScrollVertically && super.canScrollVertically();
    }

    /*是否允许竖直滚动*/
    public void setCanScrollVertically(boolean canScrollVertically) {
        this.canScrollVertically = canScrollVertically;
    }
}
