/*
 * Main-thread callbacks that receive the raw reply strings of MyHelper's account calls.
 */
package com.selvonia.app.presenters.viewinterface;

public interface MyView extends MvpView {
    void onUserinfoView(String result);
    void onLogoutView(String result);
    void onSetinfoView(String result);
    void onIsLoginView(String result);
}
