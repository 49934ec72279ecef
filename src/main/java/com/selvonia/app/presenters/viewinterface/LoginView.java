/*
 * Main-thread callbacks that receive LoginHelper's raw reply strings.
 */
package com.selvonia.app.presenters.viewinterface;

public interface LoginView extends MvpView {
    void onSendView(String result);
    void onLoginView(String result);
    void onIsVIPView(String result);
}
