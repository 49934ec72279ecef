/*
 * Empty marker interface that the view callback interfaces extend.
 */
package com.selvonia.app.presenters.viewinterface;

public interface MvpView {
}
