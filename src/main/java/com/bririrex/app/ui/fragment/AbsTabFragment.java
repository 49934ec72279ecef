/*
 * Gives every tab of the main screen three things: the host activity, the SDK's network manager
 * and message centre, and the visibility flag that the screen sets. The two SDK fields are read
 * from the SdkContext singleton when the tab object is built, so SdkContext must be ready before
 * any tab is created.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.msg.MsgCenter;
import com.bririrex.app.sdk.network.wifi.NetworkManager;

/**
 * Base of a tab of the SDK's main screen. The screen tells the tab when it is shown
 * (setUserVisible); the tab hears the SDK's messages through msgCenter.
 */
public abstract class AbsTabFragment extends Fragment {
    protected Activity activity;
    protected NetworkManager networkManager = SdkContext.getInstance().networkDelegate.networkManager;
    protected MsgCenter msgCenter = SdkContext.getInstance().msgCenter;
    protected boolean userVisible;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // activity is only assigned here, so getStr and getRes throw NullPointerException if they
        // are called before the tab is attached.
        this.activity = activity;
    }

    /**
     * refreshPage calls this again with the unchanged value, so an override that reloads when
     * shown reloads again.
     */
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    /** Whether the tab keeps the screen's title instead of giving its own. */
    protected abstract boolean isFixedTitle();

    public abstract String getTitleText();

    public String getStr(int resId) {
        return activity.getString(resId);
    }

    public Resources getRes() {
        return activity.getResources();
    }

    /** Shows the tab again as it is now, so that it reads its state afresh. */
    public void refreshPage() {
        setUserVisible(userVisible);
    }
}
