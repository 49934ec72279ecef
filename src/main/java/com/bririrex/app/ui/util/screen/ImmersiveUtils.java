/*
 * Colours an activity's status bar and, for one platform value in GlobalConfig, switches the
 * status bar to its light style; a fullscreen window is left untouched.
 */
package com.bririrex.app.ui.util.screen;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.bririrex.app.sdk.GlobalConfig;

/**
 * 沉侵式
 * 
 */
public class ImmersiveUtils {
    public static void applyImmersive(Activity act, int color){
    	if(isFullScreen(act)){
    		return;
    	}
    	// setStatusBarColor is only reached on API 21 and up, but the light-bar step below still
    	// runs on any level.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    		StatusBarUtils.setStatusBarColor(act, color);
        }
    	setLightStatusBar(act);
    }
	
    public static boolean isFullScreen(Activity act){
    	return ((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * 该定制版本沉侵状态要求label深色
     */
    private static void setLightStatusBar(Activity act){
    	if(GlobalConfig.platform == GlobalConfig.AppPlatform.Custom_tuhu_app){
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
	    		// The light status-bar flag exists from API 23, hence the M check.
	    		act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);  
	    	}
    	}
    }
   
}
