/*
 * Abstract fragment that inflates getLayoutRes into mRoot, then calls initView, initData and
 * initListener in that order, so each of them can find views through findView. Clicks go through
 * onClick(View) to onClick(View, int) with 0. The loading dialog is shown and dismissed through
 * MyDialog on the host activity.
 */
package com.selvonia.app.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvonia.app.utils.MyDialog;

/**
 * Base of the tab fragments: inflates getLayoutRes(), then runs initView, initData and initListener,
 * and hands clicks to onClick(View, int).
 */
public abstract class BaseFragment extends Fragment implements IUIOperation {

    protected View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(getLayoutRes(), container, false);
        initView();
        initData();
        initListener();
        return mRoot;
    }

    @Override
    public void onClick(View v) {
        onClick(v, 0);
    }

    /**
     * Casts to whatever view type the call site expects, so a wrong type fails there with
     * ClassCastException; calls made before onCreateView find mRoot null.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) mRoot.findViewById(id);
    }

    public void showLoadDialog() {
        MyDialog.show(getActivity(), null);
    }

    public void dismissLoadDialog() {
        MyDialog.dismiss(getActivity());
    }
}
