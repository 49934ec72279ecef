/*
 * Main-thread callbacks that receive the raw reply strings of the device queries JTDHelper runs.
 */
package com.selvonia.app.presenters.viewinterface;

public interface JTDView extends MvpView {

    void onVersionView(String result);//设备版本
    void onSDCardView(String result);//SD卡存储状态
    void onZhuangtaiView(String result);//工作状态
    void onMoshiView(String result);//工作模式
    void onPiazhaoView(String result);//拍照功能
    void onResigView(String result);//上报状态
    void onJihuoView(String result);//激活命令
}
