// Stand-in for com.baselibrary's pulltorefresh PullToRefreshBase, which no registry serves: a
// vertical layout holding a scrollable view between a header and a footer label. Pulling down at
// the top (or up at the bottom) past a threshold and letting go calls the OnRefreshListener2.
package com.baselibrary.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls are allowed: START is the pull down at the top, END the pull up at the bottom. */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean start() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean end() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView header, footer;
    private final T refreshableView;
    private final int threshold, touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private float downY;
    private boolean dragging, pullingDown, refreshing;
    private int pull;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = label(context);
        footer = label(context);
        refreshableView = createRefreshableView(context);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static TextView label(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the view shows its top, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its bottom, so a pull up starts a load. */
    protected abstract boolean isReadyForPullEnd();

    /** Children added from XML go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Ends a refresh: hides the header and footer again. */
    public void onRefreshComplete() {
        refreshing = false;
        setPull(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && !refreshing) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && mode.start() && isReadyForPullStart()
                    || dy < -touchSlop && mode.end() && isReadyForPullEnd()) {
                dragging = true;
                pullingDown = dy > 0;
                downY = ev.getY();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - downY) / 2;
                setPull(Math.max(0, (int) (pullingDown ? dy : -dy)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pull >= threshold && listener != null) {
                    refreshing = true;
                    setPull(threshold);
                    if (pullingDown) {
                        listener.onPullDownToRefresh(this);
                    } else {
                        listener.onPullUpToRefresh(this);
                    }
                } else {
                    setPull(0);
                }
                break;
        }
        return true;
    }

    /** Shows the header (pull down) or footer (pull up) at the given height with its hint. */
    private void setPull(int height) {
        pull = height;
        TextView shown = pullingDown ? header : footer;
        TextView hidden = pullingDown ? footer : header;
        shown.setText(refreshing ? (pullingDown ? "正在刷新..." : "正在加载...")
                : height >= threshold ? "松开刷新" : (pullingDown ? "下拉刷新" : "上拉加载更多"));
        shown.getLayoutParams().height = height;
        hidden.getLayoutParams().height = 0;
        requestLayout();
    }
}
