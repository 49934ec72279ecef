/*
 * Contract for screens: layout id, setup hooks, and a click callback carrying a position.
 */
package com.selvonia.app.ui.fragment;

import android.view.View;

public interface IUIOperation extends View.OnClickListener {

    int getLayoutRes();
    void initData();
    void initView();
    void initListener();
    void onClick(View view, int position);
}
